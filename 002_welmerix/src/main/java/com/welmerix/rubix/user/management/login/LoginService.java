package com.welmerix.rubix.user.management.login;

/**
 * Deprecated contract for login, session validation, sign-out and password reset, all taking the
 * same request type.
 */
@Deprecated
public interface LoginService {

	public LoginResponseVO login(LoginRequestVO requestVo);
	
	public LoginResponseVO validateSession(LoginRequestVO requestVO);
	
	public void signout(LoginRequestVO requestVo);

	public void resetPassword(LoginRequestVO requestVo);
}
