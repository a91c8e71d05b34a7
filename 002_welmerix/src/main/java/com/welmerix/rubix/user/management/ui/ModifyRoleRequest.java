/*
 * Request to update a role: its info plus users and groups to add or remove. Only the role and
 * user accessors are synchronized; the group accessors are not. All arrays are stored by
 * reference.
 */
package com.welmerix.rubix.user.management.ui;

import java.io.Serializable;

public class ModifyRoleRequest implements Serializable {

	private RoleVO roleInfo;
	private UserVO [] addUsers;
	private UserVO [] deleteUsers;
	/**
	 * Converted with UserManagementUtility.groupVOsToGroups, where a null array becomes an empty
	 * list.
	 */
	private GroupVO [] addGroups;
	private GroupVO [] deleteGroups;
	public synchronized RoleVO getRoleInfo() {
		return roleInfo;
	}
	public synchronized void setRoleInfo(RoleVO roleInfo) {
		this.roleInfo = roleInfo;
	}
	public synchronized UserVO[] getAddUsers() {
		return addUsers;
	}
	public synchronized void setAddUsers(UserVO[] addUsers) {
		this.addUsers = addUsers;
	}
	public synchronized UserVO[] getDeleteUsers() {
		return deleteUsers;
	}
	public synchronized void setDeleteUsers(UserVO[] deleteUsers) {
		this.deleteUsers = deleteUsers;
	}
	public GroupVO[] getAddGroups() {
		return addGroups;
	}
	public void setAddGroups(GroupVO[] addGroups) {
		this.addGroups = addGroups;
	}
	public GroupVO[] getDeleteGroups() {
		return deleteGroups;
	}
	public void setDeleteGroups(GroupVO[] deleteGroups) {
		this.deleteGroups = deleteGroups;
	}

}
