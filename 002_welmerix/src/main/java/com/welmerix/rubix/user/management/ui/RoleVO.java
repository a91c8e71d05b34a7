/*
 * Wraps a Role entity for the user interface: id, name and version read and write straight through
 * to it, users and groups are converted to and from arrays through UserManagementUtility on each
 * call, and the permission list lives only in the wrapper, not on the entity.
 */
package com.welmerix.rubix.user.management.ui;

import com.google.common.collect.Sets;
import com.welmerix.rubix.user.management.pojo.Role;
import com.welmerix.rubix.user.permission.service.PermissionVO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RoleVO implements Serializable {

	private static final long serialVersionUID = 8867036418302049870L;
	protected Role role;
	private List<PermissionVO> permissions = new ArrayList<PermissionVO>();

	public RoleVO () {
		role = new Role();
	}
	
	public RoleVO(Role role) {
		this.role = role;
	}

	public RoleVO(Role role, List<PermissionVO> permissions) {
		this.role = role;
		this.permissions = permissions;
	}

	/**
	 * No get prefix, so it is not a bean property; callers reach the wrapped entity explicitly.
	 */
	public Role role() {
		return role;
	}

	public Integer getId() {
		return role.getId();
	}

	public void setId(Integer id) {
		role.setId(id);
	}

	public String getRoleName() {
		return role.getRoleName();
	}

	public void setRoleName(String roleName) {
		role.setRoleName(roleName);
	}

	public void setVersion(int v) {
		role.setVersion(v);
	}

	public int getVersion() {
		return role.getVersion();
	}

	public UserVO[] getUsers() {
		return UserManagementUtility.usersToUserVOs(role.getUsers());
	}

	/**
	 * Replaces the role's user set with a new one, but Role.users is the inverse side, so this
	 * change alone is not saved to user_role.
	 */
	public void setUsers(UserVO[] users) {
		role.setUsers(Sets.newHashSet(UserManagementUtility.userVOsToUsers(users)));
	}

	public GroupVO[] getGroups() {
		return UserManagementUtility.groupsToGroupVOs(role.getGroups());
	}

	public void setGroups(GroupVO[] groups) {
		role.setGroups(Sets.newHashSet(UserManagementUtility.groupVOsToGroups(groups)));
	}

	public List<PermissionVO> getPermissions() {
		return permissions;
	}

	public void setPermissions(List<PermissionVO> permissions) {
		this.permissions = permissions;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("RoleVO [role=");
		builder.append(role);
		builder.append(", permissions=");
		builder.append(permissions);
		builder.append("]");
		return builder.toString();
	}

}
