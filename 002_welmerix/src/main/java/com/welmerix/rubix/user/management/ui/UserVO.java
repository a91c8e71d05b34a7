/*
 * Wraps a UserInfo so the name and version can be read and set as bean properties; the no-argument
 * constructor makes an empty entity, and subclasses reach it through the protected field.
 */
package com.welmerix.rubix.user.management.ui;

import com.welmerix.rubix.user.management.pojo.UserInfo;

import java.io.Serializable;

public class UserVO implements Serializable {

	private static final long serialVersionUID = -3916573917180624520L;
	protected UserInfo user;

	public UserVO () {
		user = new UserInfo();
	}
	
	/**
	 * Keeps the given entity, not a copy, so the setters change it directly.
	 */
	public UserVO(UserInfo user) {
		this.user = user;
	}

	public UserInfo user() {
		return user;
	}

	public void setUserName(String n) {
		user.setUserName(n);
	}

	public String getUserName() {
		return user.getUserName();
	}

	public void setVersion(int v) {
		user.setVersion(v);
	}

	public int getVersion() {
		return user.getVersion();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("UserVO [user=");
		builder.append(user);
		builder.append("]");
		return builder.toString();
	}

}
