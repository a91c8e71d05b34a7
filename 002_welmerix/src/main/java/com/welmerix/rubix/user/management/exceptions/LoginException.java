package com.welmerix.rubix.user.management.exceptions;

import com.welmerix.rubix.user.management.login.LoginRequestVO;
import com.welmerix.rubix.user.shiro.LoginAuthenticationException;

import rubix.exception.RubixException;

public class LoginException extends RubixException {

	private static final long serialVersionUID = 1L;

	private LoginRequestVO loginRequest;
	
	/**
	 * This code is a string code and supposed to be displayed on UI.
	 * 
	 * @param code
	 *            string code
	 */
	public LoginException(String code, LoginRequestVO loginRequest) {
		super(code);
		this.loginRequest = loginRequest;
	}

	/**
	 * This code is a string code and supposed to be displayed on UI.
	 * 
	 * @param code
	 *            string code
	 * @param cause
	 *            Throwable
	 */
	public LoginException(String code, Throwable cause, LoginRequestVO loginRequest) {
		super(code, cause);
		this.loginRequest = loginRequest;
	}
	
	
	public LoginException(LoginAuthenticationException e, LoginRequestVO loginRequest) {
		super(e.getErrorCode(), e.getCause());
		this.loginRequest = loginRequest;
	}

	public LoginRequestVO getLoginRequest() {
		return loginRequest;
	}

}
