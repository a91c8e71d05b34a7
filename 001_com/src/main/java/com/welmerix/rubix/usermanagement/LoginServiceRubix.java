/*
 * Login service that passes every call to the HttpLoginService singleton from LoginServiceFlex.
 * After login and session validation it replaces the response's time zone with the configured
 * server time zone unless the UserTimezone property is on. main runs a manual check: log in,
 * validate a made-up session id, validate the real one, sign out, then validate again, printing
 * results along the way.
 */
package com.welmerix.rubix.usermanagement;

import com.welmerix.rubix.configuration.ConfigFactory;
import com.welmerix.rubix.configuration.RubixProperties;
import com.welmerix.rubix.user.management.login.HttpLoginService;
import com.welmerix.rubix.user.management.login.LoginRequestVO;
import com.welmerix.rubix.user.management.login.LoginResponseVO;
import com.welmerix.rubix.user.management.login.LoginService;
import com.welmerix.rubix.user.management.login.LoginServiceFlex;

public class LoginServiceRubix implements LoginService{

	/**
	 * Taken at construction from the LoginServiceFlex singleton, so all instances call the same
	 * delegate.
	 */
	private HttpLoginService service = LoginServiceFlex.getInstance();

	@Override
	public LoginResponseVO login(LoginRequestVO request) {
		
		LoginResponseVO response = service.login(request);
		// With UserTimezone off, the server's configured zone overrides whatever the delegate
		// returned; with it on, the response is returned unchanged. The delegate must return a
		// non-null response here.
		if(!RubixProperties.UserTimezone.getBooleanValue())
			response.setTimeZone(ConfigFactory.getInstance().getTimeZone());
		return response;
	}

	@Override
	public void signout(LoginRequestVO request) {
		
		service.signout(request);
	}

	@Override
	public LoginResponseVO validateSession(LoginRequestVO request) {
		
		LoginResponseVO response = service.validateSession(request);
		// Same time-zone rule as login, so a validated session reports the same zone as the login
		// did.
		if(!RubixProperties.UserTimezone.getBooleanValue())
			response.setTimeZone(ConfigFactory.getInstance().getTimeZone());
		return response;
	}

	@Override
	public void resetPassword(LoginRequestVO request) {
		
		service.resetPassword(request);
	}

	/**
	 * Not part of the LoginService interface; it passes the request straight to the delegate with
	 * no time-zone handling.
	 */
	public void setTimeZone(LoginRequestVO request) {
		
		service.setTimeZone(request);
	}

	public static void main(String[] args) {
		
		LoginRequestVO loginRequest = new LoginRequestVO();
		loginRequest.setPassword("ccccc");
		loginRequest.setUserName("adada");
		LoginServiceRubix serviceRubix = new LoginServiceRubix();
		LoginResponseVO loginResponse = serviceRubix.login(loginRequest);
		System.out.println(loginResponse.getSessionId());
		System.out.println(loginResponse.getTimeZone());
		// Validates with a session id that login did not return.
		loginRequest.setSessionId("ssssss");
		LoginResponseVO validateResponse = serviceRubix.validateSession(loginRequest);
		System.out.println(validateResponse.getSessionId());
		// Restores the id from login, so this validation and the ones after sign-out use the real
		// session.
		loginRequest.setSessionId(loginResponse.getSessionId());
		validateResponse = serviceRubix.validateSession(loginRequest);
		System.out.println(validateResponse.getSessionId());
		serviceRubix.signout(loginRequest);
		validateResponse = serviceRubix.validateSession(loginRequest);
		System.out.println(validateResponse.getSessionId());
	}
}
