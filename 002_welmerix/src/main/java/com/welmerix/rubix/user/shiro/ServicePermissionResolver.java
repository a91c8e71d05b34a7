package com.welmerix.rubix.user.shiro;

import com.welmerix.rubix.user.management.utils.ServicePermissionUtil;
import com.welmerix.rubix.user.permission.impl.ServiceOperationConstants;

import org.apache.shiro.authz.Permission;
import org.apache.shiro.authz.permission.PermissionResolver;

/**
 * Resolves the service permissions the services require by name, "ServiceType:OPERATION" (for
 * example "UserManagementService:WRITE"), into the service permission of the current user, built
 * with the permission template of the user realm.
 */
public class ServicePermissionResolver implements PermissionResolver {

	private UserRealm userRealm;

	public void setUserRealm(UserRealm userRealm) {
		this.userRealm = userRealm;
	}

	@Override
	public Permission resolvePermission(String permissionString) {
		int separator = permissionString.lastIndexOf(':');
		if (separator < 0) {
			throw new IllegalArgumentException("Permission " + permissionString + " is not of the form ServiceType:OPERATION");
		}
		String serviceType = permissionString.substring(0, separator);
		ServiceOperationConstants operation = ServiceOperationConstants.valueOf(permissionString.substring(separator + 1));
		return ServicePermissionUtil.getInstance(userRealm.getPermissionTemplate()).resolvePermission(serviceType,
				operation.getValue());
	}
}
