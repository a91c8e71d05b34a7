/*
 * Flex variant of the login service that invalidates any existing Flex client on a still valid
 * session, then performs the inherited login. Its own singleton and getInstance hide the parent's.
 */
package com.welmerix.rubix.user.management.login;

import com.welmerix.rubix.aspectj.Logger;

import flex.messaging.FlexContext;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class LoginServiceFlex extends HttpLoginService{
	
	/**
	 * Kept separate from the parent's instance field, so each class's getInstance returns an
	 * object of its own type.
	 */
	private static LoginServiceFlex loginServiceInstance;
	private static JoinPoint.StaticPart ajc$tjp_0;

	static {
		ajc$preClinit();
		loginServiceInstance = new LoginServiceFlex();
	}
	
	/**
	 * Unlike the parent's getInstance, this one does not pass through the Logger.
	 */
	public static LoginServiceFlex getInstance() {
		return loginServiceInstance;
	}
	
	@Override
	public LoginResponseVO login(LoginRequestVO requestVo) {
		try {
			JoinPoint point = Factory.makeJP(ajc$tjp_0, this, this, requestVo);
			Logger logger = Logger.aspectOf();
			Object[] os = new Object[3];
			os[0] = this;
			os[1] = requestVo;
			os[2] = point;
			return (LoginResponseVO) logger.logApiRequests(new LoginServiceFlex$AjcClosure1(os)
					.linkClosureAndJoinPoint(69648));
		} catch (Throwable undeclared$) {
			throw rethrow$(undeclared$);
		}
	}

	/**
	 * Runs inside the Logger's around handling set up by login.
	 */
	static final LoginResponseVO login_aroundBody0(LoginServiceFlex ajc$this, LoginRequestVO requestVo, JoinPoint point) {
		
		// a still valid session drops its Flex client before the new login (an AMF remoting call
		// without the Flex handshake has none)
		if (FlexContext.getFlexSession().isValid() && FlexContext.getFlexClient() != null) {
			FlexContext.getFlexClient().invalidate();
		}
		
		// Delegates through super$login to HttpLoginService.login, which calls logApiRequests
		// again with its own join point.
		return ajc$this.super$login(requestVo);
	}

	private static void ajc$preClinit() {
		Factory factory = new Factory("LoginServiceFlex.java", LoginServiceFlex.class);
		ajc$tjp_0 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "login", "com.welmerix.rubix.user.management.login.LoginServiceFlex",
				"com.welmerix.rubix.user.management.login.LoginRequestVO", "request", "",
				"com.welmerix.rubix.user.management.login.LoginResponseVO"), 14);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Exists because the static body cannot call super.login on ajc$this; this private bridge does
	 * it.
	 */
	private LoginResponseVO super$login(LoginRequestVO requestVo) {
		return super.login(requestVo);
	}
}
