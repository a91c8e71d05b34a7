/*
 * Extends UserVO with the rest of a UserInfo's fields, each delegating to the wrapped entity, plus
 * a permission list held only here; last-login host and time have getters only, so this wrapper
 * can't change them.
 */
package com.welmerix.rubix.user.management.ui;

import com.google.common.collect.Sets;
import com.welmerix.rubix.user.management.pojo.UserInfo;
import com.welmerix.rubix.user.permission.service.PermissionVO;

import java.sql.Timestamp;
import java.util.List;

public class UserInfoVO extends UserVO {

	private static final long serialVersionUID = -1802556366549457207L;

	/**
	 * Null unless set, unlike RoleVO, which starts with an empty list.
	 */
	private List<PermissionVO> permissions;

	public UserInfoVO () {
		super();
	}
	
	public UserInfoVO(UserInfo user) {
		super(user);
	}

	/**
	 * Returns whatever the entity stores, with no masking.
	 */
	public String getPassword() {
		return user.getPassword();
	}

	public void setPassword(String password) {
		user.setPassword(password);
	}

	public String getEmail() {
		return user.getEmail();
	}

	public void setEmail(String email) {
		user.setEmail(email);
	}

	public boolean isEnabled() {
		return user.isEnabled();
	}

	public void setEnabled(boolean enabled) {
		user.setEnabled(enabled);
	}

	public String getTimeZone() {
		return user.getTimeZone();
	}

	public void setTimeZone(String timeZone) {
		user.setTimeZone(timeZone);
	}

	public String getLastLoginHost() {
		return user.getLastLoginHost();
	}

	public Timestamp getLastLoginTimeStamp() {
		return user.getLastLoginTimeStamp();
	}

	public GroupVO[] getGroups() {
		return UserManagementUtility.groupsToGroupVOs(user.getGroups());
	}

	/**
	 * Swaps in a new set built from the converted array; UserInfo owns user_group and user_role,
	 * so this and setRoles change what is saved for the user.
	 */
	public void setGroups(GroupVO[] groups) {
		user.setGroups(Sets.newHashSet(UserManagementUtility.groupVOsToGroups(groups)));
	}

	public RoleVO[] getRoles() {
		return UserManagementUtility.rolesToRoleVOs(user.getRoles());
	}

	public void setRoles(RoleVO[] roles) {
		user.setRoles(Sets.newHashSet(UserManagementUtility.roleVOsToRoles(roles)));
	}

	public List<PermissionVO> getPermissions() {
		return permissions;
	}

	public void setPermissions(List<PermissionVO> permissions) {
		this.permissions = permissions;
	}

	/**
	 * Prints the entity through UserInfo.toString, which omits the password.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("UserInfoVO [user=");
		builder.append(user);
		builder.append(", permissions=");
		builder.append(permissions);
		builder.append("]");
		return builder.toString();
	}

}
