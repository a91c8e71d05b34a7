/*
 * Exposes user and role permission updates, deletions and lookups by passing each call unchanged
 * to one PermissionService. That service is built once when the class loads, from the
 * IPermissionTemplate bean obtained through ConfigFactory, and every instance shares it.
 * ConfigFactory must therefore be able to supply that bean before this class is first touched, or
 * class initialization fails.
 */
package com.welmerix.rubix.permission;

import com.welmerix.rubix.configuration.ConfigFactory;
import com.welmerix.rubix.user.permission.IPermissionTemplate;
import com.welmerix.rubix.user.permission.service.PermissionService;
import com.welmerix.rubix.user.permission.service.PermissionVO;
import com.welmerix.rubix.user.permission.service.UserPermissionBulkVO;

import java.util.List;

public class RubixPermissionService {

	/**
	 * Static, so it is created on first use of the class and shared by all instances.
	 */
	private static PermissionService permissionService = new PermissionService(
			ConfigFactory.getInstance().getBean(IPermissionTemplate.class));
	
	public void updateUserPermissionBulk(UserPermissionBulkVO userPermissionBulkVO) {

		permissionService.updateUserPermissionBulk(userPermissionBulkVO);
	}

	public void deleteUserPermission(String userName, PermissionVO permissionVO) {
		permissionService.deleteUserPermission(userName, permissionVO);
	}

	public void deleteRolePermission(int roleId, PermissionVO permissionVO) {
		permissionService.deleteRolePermission(roleId, permissionVO);
	}

	public void updateUserPermission(String userName, PermissionVO permissionVO) {
		permissionService.updateUserPermission(userName, permissionVO);
	}

	public List<PermissionVO> getPermissionForUser(String userName, List<String> permissions) {
		return permissionService.getPermissionForUser(userName, permissions);
	}

	public void updateRolePermissionBulk(int roleId, List<PermissionVO> permissionVOs) {
		permissionService.updateRolePermissionBulk(roleId, permissionVOs);
		
	}

}
