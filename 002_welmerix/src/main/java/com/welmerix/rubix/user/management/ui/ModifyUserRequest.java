/*
 * Request to update a user: the user's info plus groups and roles to add or remove. None of the
 * accessors are synchronized, and the arrays are stored by reference. UserManagementUtility's
 * converters treat a null array as an empty list.
 */
package com.welmerix.rubix.user.management.ui;

import java.io.Serializable;

public class ModifyUserRequest implements Serializable {

	private UserInfoVO userInfo;
	private GroupVO [] addGroups;
	private GroupVO [] deleteGroups;
	private RoleVO [] addRoles;
	private RoleVO [] deleteRoles;
	public UserInfoVO getUserInfo() {
		return userInfo;
	}
	public void setUserInfo(UserInfoVO userInfo) {
		this.userInfo = userInfo;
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
	public RoleVO[] getAddRoles() {
		return addRoles;
	}
	public void setAddRoles(RoleVO[] addRoles) {
		this.addRoles = addRoles;
	}
	public RoleVO[] getDeleteRoles() {
		return deleteRoles;
	}
	public void setDeleteRoles(RoleVO[] deleteRoles) {
		this.deleteRoles = deleteRoles;
	}

}
