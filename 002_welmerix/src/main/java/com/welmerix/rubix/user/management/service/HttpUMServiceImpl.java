/*
 * Implements the HTTP-facing user management operations on top of the current Shiro subject and
 * session. login clears any previous authentication and session, authenticates the request's token
 * and hands off to the configured login type. changePassword and updateUserProfile require a
 * session that isValidSession accepts, and changePassword also allows a pending first-time
 * password change. Login and password change call the policy hooks chosen at class load, passing
 * each pre hook's result on to the matching post hook or login finisher. login, changePassword and
 * updateUserProfile rethrow HttpUMException as is and turn any other exception into a generic
 * HttpUMException code.
 */
package com.welmerix.rubix.user.management.service;

import com.google.common.base.Throwables;
import com.welmerix.rubix.user.management.UserManagementServiceF;
import com.welmerix.rubix.user.management.exceptions.HttpUMException;
import com.welmerix.rubix.user.management.exceptions.RubixExceptionConstants;
import com.welmerix.rubix.user.management.pojo.UserInfo;
import com.welmerix.rubix.user.management.policy.ICustomUserMgmtPolicies;
import com.welmerix.rubix.user.management.policy.PolicyHookInput;
import com.welmerix.rubix.user.management.utils.UserManagementUtils;
import com.welmerix.rubix.user.management.vo.ChangePasswordRequest;
import com.welmerix.rubix.user.management.vo.CurrentSessionInfo;
import com.welmerix.rubix.user.management.vo.LoginRequest;
import com.welmerix.rubix.user.management.vo.LoginResponse;
import com.welmerix.rubix.user.management.vo.LogoutRequest;
import com.welmerix.rubix.user.management.vo.LogoutResponse;
import com.welmerix.rubix.user.management.vo.ModifyProfileRequest;
import com.welmerix.rubix.user.management.vo.ValidateSessionRequest;
import com.welmerix.rubix.user.shiro.LoginAuthenticationException;
import com.welmerix.rubix.user.shiro.WebDelegatingSubjectSerialized;

import org.apache.commons.lang.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.log.LoggerUtils;

public class HttpUMServiceImpl implements IHttpUMService {

	private Logger logger = LoggerFactory.getLogger(HttpUMServiceImpl.class);
	/**
	 * Chosen once at class load and shared by every instance, so all requests use the same policy
	 * object.
	 */
	private static ICustomUserMgmtPolicies customPolicies = 
			UserManagementUtils.getCustomUserMgmtPoliciesInstance();
	
	@Override
	public LoginResponse login(LoginRequest loginRequest) {
		try {
			// Unless validate itself throws HttpUMException, a validation failure reaches the
			// outer catch and is reported as LOGIN_FAILED.
			loginRequest.validate();
			WebDelegatingSubjectSerialized currentUser = (WebDelegatingSubjectSerialized) SecurityUtils.getSubject();
	        // Logging out, stopping the old session and then creating a new one keeps a prior
	        // session's attributes from carrying into the new login.
	        if (currentUser.isAuthenticated()) {
	        	currentUser.logout();
	        } 
	        currentUser.getSession().stop();
	        currentUser.getSession(true);
	        // The pre-login hook runs before authentication, and its result is kept for the
	        // failure hook and for finishLoginExecution.
	        Object data = customPolicies.preLogin(new PolicyHookInput(loginRequest, true, null));
			try {
				currentUser.login(loginRequest.getToken(loginRequest));
				// Requests that authenticate without a user name take it from the subject's
				// principal, which this cast requires to be a String.
				if(StringUtils.isBlank(loginRequest.getUserName())) {
					loginRequest.setUserName((String)currentUser.getPrincipal());
				}
			} catch(Exception e) {
				LoggerUtils.printStackTraceInError(logger, e);
				// Only the failure path calls postLogin here, with status false and the exception.
				customPolicies.postLogin(new PolicyHookInput(loginRequest, false, e), data);
				// A LoginAuthenticationException is wrapped directly; any other failure becomes
				// INVALID_CREDENTIALS.
				if(e instanceof LoginAuthenticationException) {
					throw new HttpUMException((LoginAuthenticationException) e);
				}
				throw new HttpUMException(RubixExceptionConstants.INVALID_CREDENTIALS.name());
			}
			// The configured login type builds the response and receives the pre-login data.
			return UserManagementUtils.getLoginType().finishLoginExecution(loginRequest, data);
		} catch(Exception e) {
			// An HttpUMException from an inner step passes through unchanged; anything else is
			// logged and reported as LOGIN_FAILED.
			Throwables.propagateIfInstanceOf(e, HttpUMException.class);
			LoggerUtils.printStackTraceInError(logger, e);
			throw new HttpUMException(RubixExceptionConstants.LOGIN_FAILED.name());
		}
	}
	
	@Override
	public CurrentSessionInfo validateSession(
			ValidateSessionRequest validateSessionRequest) {
		org.apache.shiro.session.Session currentSession = SecurityUtils
				.getSubject().getSession();
		
		if (!isValidSession(currentSession)) {
			throw new HttpUMException(
					RubixExceptionConstants.INVALID_SESSION.name());
		}
		// The request argument is not read; once the session passes, the login type builds the
		// session info.
		return UserManagementUtils.getLoginType().finishValidateSession();
	}

	@Override
	public void changePassword(ChangePasswordRequest changePasswordRequest) {
		try {
			changePasswordRequest.validate();
			String encryptedCurrentPassword = changePasswordRequest.getEncryptedCurrentPassword();
			String encryptedNewPassword = changePasswordRequest.getEncryptedNewPassword();
			org.apache.shiro.session.Session currentSession = SecurityUtils
					.getSubject().getSession();
			String firstTimePassChangeUserName = (String) currentSession
					.getAttribute("firstTimePassChangeForUser");

			// A user who is not fully logged in may still proceed when the session carries a
			// first-time password change name.
			if (!isValidSession(currentSession)
					&& StringUtils.isBlank(firstTimePassChangeUserName)) {
				throw new HttpUMException(
						RubixExceptionConstants.INVALID_SESSION.name());
			}

			String sessionUsername = (String) currentSession
					.getAttribute("login");
			// The logged-in name takes precedence over the first-time name; prePasswordChange
			// resolves the user the same way.
			String userName = StringUtils.isNotBlank(sessionUsername)?sessionUsername:firstTimePassChangeUserName; 
			UserInfo user = UserManagementServiceF.getInstance().getUserByName(userName);
			// The current password is checked by comparing the encrypted value from the request
			// with the stored one, before any policy hook runs.
			if(!encryptedCurrentPassword.equals(user.getPassword())) {
				throw new HttpUMException(
						RubixExceptionConstants.INVALID_CREDENTIALS.name());
			}
			// The hook may throw HttpUMException, which stops the change before the service is
			// asked to save it.
			Object data = customPolicies.prePasswordChange(new PolicyHookInput(changePasswordRequest, true, null));
			try {
				UserManagementServiceF.getInstance().changePassword(userName,
						encryptedNewPassword);
			} catch(Exception e) {
				LoggerUtils.printStackTraceInError(logger, e);
				// The post hook sees the failure before the exception is rethrown to the outer
				// catch, which reports it as PASSWORD_RESET_FAILED unless it is already an
				// HttpUMException.
				customPolicies.postPasswordChange(new PolicyHookInput(changePasswordRequest, false, e), data);
				throw e;
			}
			customPolicies.postPasswordChange(new PolicyHookInput(changePasswordRequest, true, null), data);
		} catch(Exception e) {
			Throwables.propagateIfInstanceOf(e, HttpUMException.class);
			LoggerUtils.printStackTraceInError(logger, e);
			throw new HttpUMException(RubixExceptionConstants.PASSWORD_RESET_FAILED.name());
		}
	}

	@Override
	public void updateUserProfile(ModifyProfileRequest modifyProfileRequest) {
		try {
			org.apache.shiro.session.Session currentSession = SecurityUtils
					.getSubject().getSession();

			if (!isValidSession(currentSession)) {
				throw new HttpUMException(
						RubixExceptionConstants.INVALID_SESSION.name());
			}

			String sessionUsername = (String) currentSession
					.getAttribute("login");
			// Only the time zone from the request is applied, for the user named in the session.
			UserManagementServiceF.getInstance().changeTimezone(sessionUsername,
					modifyProfileRequest.getTimeZone());
		} catch(Exception e) {
			Throwables.propagateIfInstanceOf(e, HttpUMException.class);
			LoggerUtils.printStackTraceInError(logger, e);
			throw new HttpUMException(RubixExceptionConstants.UPDATE_USER_PROFILE_FAILED.name());
		}
	}

	@Override
	public LogoutResponse logout(LogoutRequest logoutRequest) {
		Subject currentUser = SecurityUtils.getSubject();
        if (currentUser != null) {
        	currentUser.logout();
        }
        // No response object is built; callers receive null.
        return null;
	}
	
	@Override
	public boolean isValidSession(org.apache.shiro.session.Session currentSession) {
		if (currentSession == null) {
			return false;
		}
		
		String sessionUsername = (String) currentSession.getAttribute("login");
		Subject currentUser = (Subject) currentSession.getAttribute("loginSubject");
		
		// A session fails unless it has a login name and an authenticated subject, and a subject
		// that is authenticated but also remembered is rejected too, so remember-me identities do
		// not count.
		if (sessionUsername == null
				|| currentUser == null || !currentUser.isAuthenticated()
				|| (currentUser.isAuthenticated() && currentUser.isRemembered())) {
			return false;
		}
		
		return true;
	}

}
