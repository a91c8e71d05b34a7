/*
 * Holds a user's name, email and time zone, fixed by the three-argument constructor since there
 * are no setters; the no-argument constructor leaves all three null.
 */
package com.welmerix.rubix.user.management.vo;

import java.io.Serializable;

/**
 * The profile of the logged-in user that a login or session check reports.
 */
public class UserProfileInfo implements Serializable {

	private static final long serialVersionUID = -2287415539017733466L;

	private String userName;
	private String email;
	private String timeZone;

	public UserProfileInfo() {/*NOOP*/}

	/**
	 * Takes the values as given, with no check.
	 */
	public UserProfileInfo(String userName, String email, String timeZone) {
		this.userName = userName;
		this.email = email;
		this.timeZone = timeZone;
	}

	public String getUserName() {
		return userName;
	}

	public String getEmail() {
		return email;
	}

	public String getTimeZone() {
		return timeZone;
	}

	/**
	 * Prints all three fields, with nulls shown as "null".
	 */
	@Override
	public String toString() {
		return new StringBuilder("UserProfileInfo [userName=").append(userName)
				.append(", email=").append(email)
				.append(", timeZone=").append(timeZone)
				.append("]").toString();
	}
}
