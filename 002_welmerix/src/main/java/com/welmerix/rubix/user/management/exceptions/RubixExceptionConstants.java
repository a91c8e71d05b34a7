package com.welmerix.rubix.user.management.exceptions;

public enum RubixExceptionConstants {
	USER_DISABLED("USER_DISABLED"),
	INVALID_CREDENTIALS("INVALID_CREDENTIALS"),
	INVALID_SESSION("INVALID_SESSION"),
	PASSWORD_RESET_FAILED("PASSWORD_RESET_FAILED"),
	SAME_OLD_AND_NEW_PASSWORD("SAME_OLD_AND_NEW_PASSWORD"),
	SESSION_EXPIRED("SESSION_EXPIRED"),
	CHANGE_PASSWORD_PROMPT("CHANGE_PASSWORD_PROMPT"),
	USER_NOT_AUTHORIZED("USER_NOT_AUTHORIZED"),
	PASSWORD_EXPIRED("PASSWORD_EXPIRED"),
	LOGIN_FAILED("LOGIN_FAILED"),
	PASSWORD_HISTORY_MATCHED("PASSWORD_HISTORY_MATCHED"),
	
	/**
	 * Thrown when user is trying to login into the RUBIX system but the authentication failed
	 * because of internal PAM error.
	 */
	PAM_AUTHENTICATION_FAILURE("PAM_AUTHENTICATION_FAILURE"),
	
	/**
	 * Thrown when user is trying to login into the RUBIX system but PAM module was not available.
	 */
	PAM_MODULE_UNKNOWN("PAM_MODULE_UNKNOWN"),
	
	/**
	 * Thrown when user is trying to login into the RUBIX system and there was some unknown error in login process.
	 */
	UNKNOWN_ERROR_IN_LOGIN("UNKNOWN_ERROR_IN_LOGIN"),
	
	UPDATE_USER_PROFILE_FAILED("UPDATE_USER_PROFILE_FAILED"),
	/**
	 * Thrown when user is trying to login into the RUBIX system but the authentication failed
	 * because of PAM permission denied.
	 */
	PAM_AUTHENTICATION_PERMISSION_DENIED("PAM_AUTHENTICATION_PERMISSION_DENIED"),
	;
	
	private String name;

	private RubixExceptionConstants(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
