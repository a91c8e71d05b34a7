package com.welmerix.rubix.RubixWebService;

import com.welmerix.rubix.exceptions.RubixExceptionConstants;
import com.welmerix.rubix.user.management.UserManagementServiceF;
import com.welmerix.rubix.user.management.utils.HttpUtils;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks the credentials a REST request carries against the user management. They come either as
 * one "super" parameter in the user-info form "user:password" or as the user and password
 * parameters; the super parameter wins when both are given.
 */
public class Authentication {

	private static Logger logger = LoggerFactory.getLogger(Authentication.class);

	private Authentication() {
	}

	/**
	 * Returns when the user is known, enabled and the password matches, the request then being
	 * served as that user's (HttpUtils); otherwise throws a 401 BadRequestException with the code
	 * INVALID_CREDENTIALS.
	 */
	public static void authenticate(String userinfo, String user, String password) {
		if (userinfo != null) {
			int separator = userinfo.indexOf(':');
			user = separator < 0 ? userinfo : userinfo.substring(0, separator);
			password = separator < 0 ? null : userinfo.substring(separator + 1);
		}
		if (user == null || password == null) {
			throw new BadRequestException(HttpServletResponse.SC_UNAUTHORIZED,
					RubixExceptionConstants.INVALID_CREDENTIALS.name(), "user and password are required", null);
		}
		try {
			UserManagementServiceF.getInstance().authenticate(user, password);
		} catch (RuntimeException e) {
			logger.warn("Authentication failed for user " + user + ": " + e.getMessage());
			throw new BadRequestException(HttpServletResponse.SC_UNAUTHORIZED,
					RubixExceptionConstants.INVALID_CREDENTIALS.name(), "authentication failed for user " + user, null);
		}
		HttpUtils.setLoginInfo(user);
	}
}
