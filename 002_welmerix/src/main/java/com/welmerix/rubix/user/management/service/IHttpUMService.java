/*
 * Declares the HTTP user management operations: login, session validation, password change,
 * profile update and logout. It also declares isValidSession, which decides whether a Shiro
 * session belongs to a logged-in user.
 */
package com.welmerix.rubix.user.management.service;

import com.welmerix.rubix.user.management.vo.ChangePasswordRequest;
import com.welmerix.rubix.user.management.vo.CurrentSessionInfo;
import com.welmerix.rubix.user.management.vo.LoginRequest;
import com.welmerix.rubix.user.management.vo.LoginResponse;
import com.welmerix.rubix.user.management.vo.LogoutRequest;
import com.welmerix.rubix.user.management.vo.LogoutResponse;
import com.welmerix.rubix.user.management.vo.ModifyProfileRequest;
import com.welmerix.rubix.user.management.vo.ValidateSessionRequest;

public interface IHttpUMService {

	LoginResponse login(LoginRequest loginRequest);

	CurrentSessionInfo validateSession(
			ValidateSessionRequest validateSessionRequest);

	void changePassword(ChangePasswordRequest changePasswordRequest);

	void updateUserProfile(ModifyProfileRequest modifyProfileRequest);

	LogoutResponse logout(LogoutRequest logoutRequest);

	/**
	 * Takes the Shiro session itself rather than a request object, so callers can check any
	 * session they hold.
	 */
	boolean isValidSession(org.apache.shiro.session.Session currentSession);

}
