/*
 * Describes one permission to grant to some users and revoke from others in a single call to
 * PermissionService.updateUserPermissionBulk.
 */
package com.welmerix.rubix.user.permission.service;

import com.welmerix.rubix.user.management.ui.UserManagementUtility;

public class UserPermissionBulkVO {

	private String [] addedUsers;
	private String [] removedUsers;
	private PermissionVO permission;

	public String[] getAddedUsers() {
		return addedUsers;
	}
	
	public void setAddedUsers(String[] addedUsers) {
		this.addedUsers = addedUsers;
	}
	
	public String[] getRemovedUsers() {
		return removedUsers;
	}
	
	public void setRemovedUsers(String[] removedUsers) {
		this.removedUsers = removedUsers;
	}
	
	public PermissionVO getPermission() {
		return permission;
	}
	
	public void setPermission(PermissionVO permission) {
		this.permission = permission;
	}

	/**
	 * The flag goes to UserManagementUtility.printUsers for both user arrays; the no-argument
	 * toString always passes true.
	 */
	public String toString(boolean obfuscate) {
		return String.format("UserPermissionBulkVO [addedUsers=%s, removedUsers=%s, permission=%s]", UserManagementUtility.printUsers(obfuscate, addedUsers), UserManagementUtility.printUsers(obfuscate, removedUsers), permission);
	}

	@Override
	public String toString() {
		return toString(true);
	}

}
