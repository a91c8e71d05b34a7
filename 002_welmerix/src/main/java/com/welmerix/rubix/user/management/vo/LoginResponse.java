/*
 * Serializable response wrapper that carries the CurrentSessionInfo returned after login; toString
 * prints it through that object's own toString.
 */
package com.welmerix.rubix.user.management.vo;

import java.io.Serializable;

public class LoginResponse implements Serializable {

	private static final long serialVersionUID = -7928336358535049892L;

	private CurrentSessionInfo currentSessionInfo;

	public CurrentSessionInfo getCurrentSessionInfo() {
		return currentSessionInfo;
	}

	public void setCurrentSessionInfo(CurrentSessionInfo currentSessionInfo) {
		this.currentSessionInfo = currentSessionInfo;
	}

	@Override
	public String toString() {
		return new StringBuilder("LoginResponse [currentSessionInfo=")
				.append(currentSessionInfo)
				.append("]").toString();
	}
}
