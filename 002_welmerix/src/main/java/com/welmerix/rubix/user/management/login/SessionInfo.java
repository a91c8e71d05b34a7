/*
 * Keeps the user name, password and session id of one login, all fixed at construction since the
 * fields are final and there are no setters; the password is held exactly as passed in.
 */
package com.welmerix.rubix.user.management.login;

import java.io.Serializable;

/**
 * A login session SessionManager keeps, keyed by its session id.
 */
public class SessionInfo implements Serializable {

	private static final long serialVersionUID = -4468317385906316651L;

	private final String userName;
	private final String password;
	private final String sessionId;

	public SessionInfo(String userName, String password, String sessionId) {
		this.userName = userName;
		this.password = password;
		this.sessionId = sessionId;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public String getSessionId() {
		return sessionId;
	}
}
