/*
 * Serializable result of login or session validation. It carries the user, session, group and role
 * names, optional permissions, login type and time zone, and has a string form that can hide the
 * user name.
 */
package com.welmerix.rubix.user.management.login;

import com.welmerix.rubix.user.management.utils.HttpUtils;
import com.welmerix.rubix.user.permission.service.PermissionVO;

import java.io.Serializable;
import java.util.Arrays;

public class LoginResponseVO implements Serializable{

	private static final long serialVersionUID = 3363996861403383460L;

	private String userName;
	private String sessionId;
	/**
	 * Group and role arrays are stored and returned by reference, so changes made through a
	 * getter's array show up in this object.
	 */
	private String[] groupNames;
	private String[] roleNames;
	/**
	 * HttpLoginService fills every field except the two permissions, which stay null unless a
	 * caller sets them.
	 */
	private PermissionVO modulePermission;
	private PermissionVO dimensionPermission;
	private String loginType;
	private String timeZone;
	
	public String getSessionId() {
		return sessionId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	
	public String[] getGroupNames() {
		return groupNames;
	}
	
	public void setGroupNames(String[] groupNames) {
		this.groupNames = groupNames;
	}
	
	public String[] getRoleNames() {
		return roleNames;
	}
	
	public void setRoleNames(String[] roleNames) {
		this.roleNames = roleNames;
	}
	
	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public PermissionVO getModulePermission() {
		return modulePermission;
	}

	public void setModulePermission(PermissionVO modulePermission) {
		this.modulePermission = modulePermission;
	}

	public PermissionVO getDimensionPermission() {
		return dimensionPermission;
	}

	public void setDimensionPermission(PermissionVO dimensionPermission) {
		this.dimensionPermission = dimensionPermission;
	}

	public String getLoginType() {
		return loginType;
	}

	public void setLoginType(String loginType) {
		this.loginType = loginType;
	}

	/**
	 * Only the user name is passed through HttpUtils.encrypt. Session id, permissions and time
	 * zone appear as they are, and null arrays print as "null" through Arrays.toString.
	 */
	public String toString(boolean encrypt) {
		return String
				.format("LoginResponseVO [userName=%s, sessionId=%s, groupNames=%s, roleNames=%s, modulePermission=%s, dimensionPermission=%s, loginType=%s, timeZone=%s]",
						encrypt ? HttpUtils.encrypt(userName) : userName,
						sessionId, Arrays.toString(groupNames),
						Arrays.toString(roleNames), modulePermission,
						dimensionPermission, loginType, timeZone);
	}

	@Override
	public String toString() {
		// The default form encrypts the user name.
		return toString(true);
	}

}
