/*
 * Group view object that also exposes the group's members as UserVO arrays. It reads from and
 * writes to the wrapped Group.
 */
package com.welmerix.rubix.user.management.ui;

import com.google.common.collect.Sets;
import com.welmerix.rubix.user.management.pojo.Group;
import com.welmerix.rubix.user.management.pojo.UserInfo;

import java.util.Set;

public class GroupInfoVO extends GroupVO {

	private static final long serialVersionUID = 6771532511545884830L;

	public GroupInfoVO () {
		super();
	}
	
	public GroupInfoVO(Group group) {
		super(group);
	}

	public UserVO[] getUsers() {
		Set<UserInfo> users = group.getUsers();
		// Returns null when the group's user set is null.
		return UserManagementUtility.usersToUserVOs(users);
	}

	public void setUsers(UserVO[] users) {
		// Copies the converted users into a new HashSet, so duplicate users collapse. A null array
		// yields an empty set.
		group.setUsers(Sets.newHashSet(UserManagementUtility.userVOsToUsers(users)));
	}

}
