package com.welmerix.rubix.user.shiro;

import org.apache.shiro.authc.AuthenticationException;

/**
 * A failed sign-in inside a realm, carrying the error code the UI shows.
 */
public class LoginAuthenticationException extends AuthenticationException {

	private static final long serialVersionUID = -1618283429245316934L;

	private final String errorCode;

	public LoginAuthenticationException(Throwable cause, String errorCode) {
		super(errorCode, cause);
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
