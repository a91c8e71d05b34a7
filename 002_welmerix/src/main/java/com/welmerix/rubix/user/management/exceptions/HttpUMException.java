/*
 * Carries a string code in an unchecked exception, taken either directly or from a
 * LoginAuthenticationException's error code, which also becomes the message.
 */
package com.welmerix.rubix.user.management.exceptions;

import com.welmerix.rubix.user.shiro.LoginAuthenticationException;

/**
 * Exceptions due to user management that has to be rendered on the UI.
 */
public class HttpUMException extends RuntimeException {

	private static final long serialVersionUID = 1235463082416981576L;
	
	private String code;

	public HttpUMException(String code) {
		super(code);
		this.code = code;
	}
	
	/**
	 * The login exception is kept as the cause so its stack trace stays attached.
	 */
	public HttpUMException(LoginAuthenticationException e) {
		super(e.getErrorCode(), e);
		this.code = e.getErrorCode();
	}

	public String getCode() {
		return code;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("HttpUMException [code=");
		builder.append(code);
		builder.append("]");
		return builder.toString();
	}
	
}
