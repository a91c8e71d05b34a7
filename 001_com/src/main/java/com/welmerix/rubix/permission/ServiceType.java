/*
 * Names three services, each carrying a fixed string that getValue returns to satisfy
 * IServiceType.
 */
package com.welmerix.rubix.permission;

import com.welmerix.rubix.user.permission.impl.IServiceType;

public enum ServiceType implements IServiceType{

	USER_MANAGEMENT_SERVICE("UserManagementService"),
	RUBIX_PERMISSION_SERVICE("RubixPermissionService"),
	FILTER_SERVICE("FilterService");
	
	String value;
	ServiceType(String value) {
		this.value = value;
	}
	@Override
	public String getValue() {
		return value;
	}
}
