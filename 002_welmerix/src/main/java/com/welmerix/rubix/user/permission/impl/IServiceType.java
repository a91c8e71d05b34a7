package com.welmerix.rubix.user.permission.impl;

/**
 * Interface for expressing different service type available in the system.
 */
public interface IServiceType {

	/**
	 * Gets the value for service type.
	 * 
	 * @return the value
	 */
	String getValue();
}
