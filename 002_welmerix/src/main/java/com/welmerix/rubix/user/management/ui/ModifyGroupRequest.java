/*
 * Request to update a group: its new info plus the users to add and the users to remove. Every
 * accessor is synchronized on the instance. The arrays are stored and returned as the same
 * references.
 */
package com.welmerix.rubix.user.management.ui;

import java.io.Serializable;

public class ModifyGroupRequest implements Serializable {

	private GroupInfoVO groupInfo;
	/**
	 * UserManagementUtility.userVOsToUsers turns a null array into an empty list.
	 */
	private UserVO [] addUsers;
	private UserVO [] deleteUsers;
	
	public synchronized GroupInfoVO getGroupInfo() {
		return groupInfo;
	}
	public synchronized void setGroupInfo(GroupInfoVO groupInfo) {
		this.groupInfo = groupInfo;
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

}
