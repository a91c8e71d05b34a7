package com.welmerix.rubix.user.management.vo;

import java.io.Serializable;
import java.util.Arrays;

/**
 * What a login or session check reports: the user's profile, the session id, the user's group and
 * role names, and the login type. An LDAP login keeps it in the session.
 */
public class CurrentSessionInfo implements Serializable {

	private static final long serialVersionUID = 5137466930171528466L;

	private UserProfileInfo userProfileInfo;
	private String sessionId;
	private String[] groupNames;
	private String[] roleNames;
	private String loginType;

	public CurrentSessionInfo() {/*NOOP*/}

	public CurrentSessionInfo(UserProfileInfo userProfileInfo, String sessionId, String[] groupNames,
			String[] roleNames, String loginType) {
		this.userProfileInfo = userProfileInfo;
		this.sessionId = sessionId;
		this.groupNames = groupNames;
		this.roleNames = roleNames;
		this.loginType = loginType;
	}

	public UserProfileInfo getUserProfileInfo() {
		return userProfileInfo;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String[] getGroupNames() {
		return groupNames;
	}

	public String[] getRoleNames() {
		return roleNames;
	}

	public String getLoginType() {
		return loginType;
	}

	@Override
	public String toString() {
		return new StringBuilder("CurrentSessionInfo [userProfileInfo=").append(userProfileInfo)
				.append(", groupNames=").append(Arrays.toString(groupNames))
				.append(", roleNames=").append(Arrays.toString(roleNames))
				.append(", loginType=").append(loginType)
				.append("]").toString();
	}
}
