/*
 * Stand-in for org.jvnet.libpam.UnixUser of the patched PAM library (which can't be had): the user
 * a password sign-in through PAM authenticated.
 */
package org.jvnet.libpam;

public class UnixUser {

	private final String userName;

	public UnixUser(String userName) {
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}
}
