/*
 * Collects the string keys under SESSION_ names so callers share one spelling; the class is final,
 * so the set can't be extended by subclassing.
 */
package com.welmerix.rubix.user.management;

public final class UMConstants {
	
	public static final String SESSION_LOGIN_NAME = "login";
	public static final String SESSION_LOGIN_SUBJECT = "loginSubject";
	public static final String SESSION_AUTHENTICATED_CURRENT_USER = "sessionAuthenticatedCurrentUser";
	public static final String SESSION_LOGIN_TYPE = "loginType";
	public static final String SESSION_FIRST_TIME_PASS_CHANGE = "firstTimePassChangeForUser";

}
