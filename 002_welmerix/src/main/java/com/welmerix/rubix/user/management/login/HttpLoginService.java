/*
 * Passes LoginRequestVO calls to the user management web service and maps its replies into
 * LoginResponseVO. Any HttpUMException it catches becomes a LoginException with the same code.
 * Each instance method follows one pattern. It builds a JoinPoint from its own static descriptor
 * and packs itself, the request and the point into an Object array. It then hands a matching
 * HttpLoginService$AjcClosure to Logger.logApiRequests, whose closure run calls back into the
 * static aroundBody method that holds the real logic. The static initializer fills the descriptors
 * once, before the one shared instance is created.
 */
package com.welmerix.rubix.user.management.login;

import com.welmerix.rubix.aspectj.Logger;
import com.welmerix.rubix.user.management.exceptions.HttpUMException;
import com.welmerix.rubix.user.management.exceptions.LoginException;
import com.welmerix.rubix.user.management.utils.UserManagementUtils;
import com.welmerix.rubix.user.management.vo.ChangePasswordRequest;
import com.welmerix.rubix.user.management.vo.CurrentSessionInfo;
import com.welmerix.rubix.user.management.vo.LoginRequest;
import com.welmerix.rubix.user.management.vo.LoginResponse;
import com.welmerix.rubix.user.management.vo.LogoutRequest;
import com.welmerix.rubix.user.management.vo.ModifyProfileRequest;
import com.welmerix.rubix.user.management.vo.ValidateSessionRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.Session;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;

/**
 * A single eagerly created instance is shared by all callers through getInstance.
 */
@Deprecated
public class HttpLoginService implements LoginService {

	//Creating instance for singleton behavior 
	private static HttpLoginService loginServiceInstance;
	/**
	 * One descriptor per public method, assigned in ajc$preClinit and passed to Factory.makeJP by
	 * that method.
	 */
	private static JoinPoint.StaticPart ajc$tjp_0;
	private static JoinPoint.StaticPart ajc$tjp_1;
	private static JoinPoint.StaticPart ajc$tjp_2;
	private static JoinPoint.StaticPart ajc$tjp_3;
	private static JoinPoint.StaticPart ajc$tjp_4;
	private static JoinPoint.StaticPart ajc$tjp_5;

	static {
		// The descriptors are set before the instance is constructed, so both are ready once class
		// initialization ends.
		ajc$preClinit();
		loginServiceInstance = new HttpLoginService();
	}
	
	/**
	 * The join point has no this or target because the method is static. Only the point is
	 * captured, and logApiRequests' result is cast back to the service.
	 */
	public static HttpLoginService getInstance(){
		try {
			JoinPoint point = Factory.makeJP(ajc$tjp_0, null, null);
			Logger logger = Logger.aspectOf();
			Object[] os = new Object[1];
			os[0] = point;
			return (HttpLoginService) logger.logApiRequests(new HttpLoginService$AjcClosure1(os)
					.linkClosureAndJoinPoint(65536));
		} catch (Throwable undeclared$) {
			// rethrow$ rethrows any Throwable from the aspect or body unchanged, without wrapping,
			// even a checked one.
			throw rethrow$(undeclared$);
		}
	}
	
	@Override
	@Deprecated
	public LoginResponseVO login(LoginRequestVO requestVo) {
		try {
			JoinPoint point = Factory.makeJP(ajc$tjp_1, this, this, requestVo);
			Logger logger = Logger.aspectOf();
			Object[] os = new Object[3];
			os[0] = this;
			os[1] = requestVo;
			os[2] = point;
			return (LoginResponseVO) logger.logApiRequests(new HttpLoginService$AjcClosure3(os)
					.linkClosureAndJoinPoint(69648));
		} catch (Throwable undeclared$) {
			throw rethrow$(undeclared$);
		}
	}

	@Override
	@Deprecated
	public LoginResponseVO validateSession(LoginRequestVO requestVO) {
		try {
			JoinPoint point = Factory.makeJP(ajc$tjp_2, this, this, requestVO);
			Logger logger = Logger.aspectOf();
			Object[] os = new Object[3];
			os[0] = this;
			os[1] = requestVO;
			os[2] = point;
			return (LoginResponseVO) logger.logApiRequests(new HttpLoginService$AjcClosure5(os)
					.linkClosureAndJoinPoint(69648));
		} catch (Throwable undeclared$) {
			throw rethrow$(undeclared$);
		}
	}

	@Deprecated
	public void resetPassword(LoginRequestVO requestVo) {
		try {
			JoinPoint point = Factory.makeJP(ajc$tjp_3, this, this, requestVo);
			Logger logger = Logger.aspectOf();
			Object[] os = new Object[3];
			os[0] = this;
			os[1] = requestVo;
			os[2] = point;
			logger.logApiRequests(new HttpLoginService$AjcClosure7(os).linkClosureAndJoinPoint(69648));
		} catch (Throwable undeclared$) {
			throw rethrow$(undeclared$);
		}
	}
	
	@Override
	@Deprecated
	public void signout(LoginRequestVO requestVo) {
		try {
			JoinPoint point = Factory.makeJP(ajc$tjp_4, this, this, requestVo);
			Logger logger = Logger.aspectOf();
			Object[] os = new Object[3];
			os[0] = this;
			os[1] = requestVo;
			os[2] = point;
			logger.logApiRequests(new HttpLoginService$AjcClosure9(os).linkClosureAndJoinPoint(69648));
		} catch (Throwable undeclared$) {
			throw rethrow$(undeclared$);
		}
	}
	
	@Deprecated
	public void setTimeZone(LoginRequestVO requestVo) {
		try {
			JoinPoint point = Factory.makeJP(ajc$tjp_5, this, this, requestVo);
			Logger logger = Logger.aspectOf();
			Object[] os = new Object[3];
			os[0] = this;
			os[1] = requestVo;
			os[2] = point;
			logger.logApiRequests(new HttpLoginService$AjcClosure11(os).linkClosureAndJoinPoint(69648));
		} catch (Throwable undeclared$) {
			throw rethrow$(undeclared$);
		}
	}

	/**
	 * Returns the instance built during class initialization; the join point is not used.
	 */
	static final HttpLoginService getInstance_aroundBody0(JoinPoint point) {
		return loginServiceInstance;
	}

	static final LoginResponseVO login_aroundBody2(HttpLoginService ajc$this, LoginRequestVO requestVo, JoinPoint point) {

		// Only one of the two password paths below sets the password, but both lead to the same
		// login call.
		LoginRequest request = new LoginRequest();
			
		/**
		 * Check if the account is new and password is changed in login page, first change password and 
		 * then invoke the login method on the service.
		 */
		Session session = SecurityUtils.getSubject().getSession();
		// A missing attribute yields null, which isNotBlank rejects, so the plain path is taken.
		String firstTimePassChangeUserName = (String)session.getAttribute("firstTimePassChangeForUser");
		// Example: with the attribute "u1", request user "u1" and new password "p2", the password
		// is changed and login uses "p2". With request user "u2", or a blank new password, login
		// uses the request's current password.
		if(StringUtils.isNotBlank(firstTimePassChangeUserName) && firstTimePassChangeUserName.equals(requestVo.getUserName()) && StringUtils.isNotBlank(requestVo.getNewPassword())) {
			ChangePasswordRequest cpRequest = null;
			try {
				cpRequest = new ChangePasswordRequest();
				cpRequest.setCurrentPassword(requestVo.getPassword());
				cpRequest.setNewPassword(requestVo.getNewPassword());
				// If this throws, the LoginException below ends the call before any login attempt.
				UserManagementUtils.getIWebUMService().changePassword(cpRequest);
				request.setPassword(requestVo.getNewPassword());
			} catch (HttpUMException e) {
				throw new LoginException(e.getCode(), null);
			} 
		}
		else 
			request.setPassword(requestVo.getPassword());

		try {
			// The SAML token is sent along with the password on both paths, so a request may carry
			// both.
			request.setAuthToken(requestVo.getSamlToken());
			request.setUserName(requestVo.getUserName());
			// Reads the session info and its user profile from the reply without null checks, so a
			// reply missing either ends in an exception.
			LoginResponse loginResponse = UserManagementUtils.getIWebUMService().login(request);
			LoginResponseVO response = new LoginResponseVO();
			response.setGroupNames(loginResponse.getCurrentSessionInfo().getGroupNames());
			response.setRoleNames(loginResponse.getCurrentSessionInfo().getRoleNames());
			response.setUserName(loginResponse.getCurrentSessionInfo().getUserProfileInfo().getUserName());
			response.setSessionId(loginResponse.getCurrentSessionInfo().getSessionId());
			response.setTimeZone(loginResponse.getCurrentSessionInfo().getUserProfileInfo().getTimeZone());
			response.setLoginType(loginResponse.getCurrentSessionInfo().getLoginType());
			return response;
		} catch (HttpUMException e) {
			throw new LoginException(e.getCode(), null);
		}
		
	}

	static final LoginResponseVO validateSession_aroundBody4(HttpLoginService ajc$this, LoginRequestVO requestVO,
			JoinPoint point) {
		try {
			// Sends an empty ValidateSessionRequest, so the result reflects only the session that
			// the web service associates with this call.
			CurrentSessionInfo sessionInfo = UserManagementUtils.getIWebUMService().validateSession(new ValidateSessionRequest());
			LoginResponseVO response = new LoginResponseVO();
			response.setGroupNames(sessionInfo.getGroupNames());
			response.setRoleNames(sessionInfo.getRoleNames());
			response.setUserName(sessionInfo.getUserProfileInfo().getUserName());
			response.setSessionId(sessionInfo.getSessionId());
			response.setTimeZone(sessionInfo.getUserProfileInfo().getTimeZone());
			response.setLoginType(sessionInfo.getLoginType());
			return response;
		} catch (HttpUMException e) {
			throw new LoginException(e.getCode(), null);
		}
	}

	static final void resetPassword_aroundBody6(HttpLoginService ajc$this, LoginRequestVO requestVo, JoinPoint point) {
		// The request's password is sent as the current password and its new password as the
		// replacement.
		ChangePasswordRequest request = new ChangePasswordRequest();
		request.setCurrentPassword(requestVo.getPassword());
		request.setNewPassword(requestVo.getNewPassword());
		try {
			UserManagementUtils.getIWebUMService().changePassword(request);
		} catch (HttpUMException e) {
			throw new LoginException(e.getCode(), null);
		}
	}
	
	static final void signout_aroundBody8(HttpLoginService ajc$this, LoginRequestVO requestVo, JoinPoint point) {
		// Sends an empty LogoutRequest; nothing from the request is passed on.
		UserManagementUtils.getIWebUMService().logout(new LogoutRequest());
	}
	
	static final void setTimeZone_aroundBody10(HttpLoginService ajc$this, LoginRequestVO requestVo, JoinPoint point) {
		ModifyProfileRequest request = new ModifyProfileRequest();
		// Only the time zone is set on the profile update; no other field of the request is
		// copied.
		request.setTimeZone(requestVo.getTimeZone());
		try {
			UserManagementUtils.getIWebUMService().updateUserProfile(request);
		} catch (HttpUMException e) {
			throw new LoginException(e.getCode(), null);
		}
	}

	private static void ajc$preClinit() {
		// The names and types given here must stay in step with the methods whose join points they
		// describe.
		Factory factory = new Factory("HttpLoginService.java", HttpLoginService.class);
		ajc$tjp_0 = factory.makeSJP("method-execution",
				factory.makeMethodSig("9", "getInstance", "com.welmerix.rubix.user.management.login.HttpLoginService", "",
				"", "", "com.welmerix.rubix.user.management.login.HttpLoginService"), 24);
		ajc$tjp_1 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "login", "com.welmerix.rubix.user.management.login.HttpLoginService",
				"com.welmerix.rubix.user.management.login.LoginRequestVO", "request", "",
				"com.welmerix.rubix.user.management.login.LoginResponseVO"), 29);
		ajc$tjp_2 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "validateSession", "com.welmerix.rubix.user.management.login.HttpLoginService",
				"com.welmerix.rubix.user.management.login.LoginRequestVO", "request", "",
				"com.welmerix.rubix.user.management.login.LoginResponseVO"), 67);
		ajc$tjp_3 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "resetPassword", "com.welmerix.rubix.user.management.login.HttpLoginService",
				"com.welmerix.rubix.user.management.login.LoginRequestVO", "request", "", "void"), 84);
		ajc$tjp_4 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "signout", "com.welmerix.rubix.user.management.login.HttpLoginService",
				"com.welmerix.rubix.user.management.login.LoginRequestVO", "request", "", "void"), 96);
		ajc$tjp_5 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "setTimeZone", "com.welmerix.rubix.user.management.login.HttpLoginService",
				"com.welmerix.rubix.user.management.login.LoginRequestVO", "request", "", "void"), 101);
	}

	/**
	 * The unchecked cast to T lets any Throwable escape without being declared. The method never
	 * returns normally; its return type lets callers write throw rethrow$(e).
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
