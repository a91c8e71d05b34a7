/*
 * Adapts a LoginRequest to Shiro's token interface: the user name is the principal and the
 * encrypted password the credential, while the plain password is exposed separately for realms
 * that must pass it to PAM.
 */
package com.welmerix.rubix.user.shiro;

import com.welmerix.rubix.user.management.vo.LoginRequest;

import org.apache.shiro.authc.AuthenticationToken;

public class LoginRequestToken implements AuthenticationToken {
	
	private static final long serialVersionUID = 1L;

	private LoginRequest loginRequest;

	public LoginRequestToken(LoginRequest loginRequest) {
		this.loginRequest = loginRequest;
	}

	@Override
	public Object getCredentials() {
		return loginRequest.getEncryptedPassword();
	}

	@Override
	public Object getPrincipal() {
		return loginRequest.getUserName();
	}

	public String getUnEncryptedPassword() {
		return loginRequest.getUnEncryptedPassword();
	}

}
