package com.welmerix.rubix.user.permission.impl;

/**
 * The operations a role may hold on a service type, each one bit of ServiceOperation's permission
 * mask.
 */
public enum ServiceOperationConstants {

	READ(1),
	WRITE(2);

	private final int value;

	ServiceOperationConstants(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
