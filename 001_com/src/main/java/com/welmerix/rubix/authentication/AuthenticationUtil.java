package com.welmerix.rubix.authentication;

import org.apache.shiro.authz.annotation.RequiresAuthentication;

public class AuthenticationUtil {

	/**
	 * Eagerly created single instance; the private constructor keeps it the only one.
	 */
	private static AuthenticationUtil instance = new AuthenticationUtil();

	private AuthenticationUtil() {

	}

	public static AuthenticationUtil getInstance() {

		return instance;
	}

	// The check is performed by the Shiro aspect woven around this method.
	@RequiresAuthentication
	public void authenticate() {
	}

}
