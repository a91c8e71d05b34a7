/*
 * Login request that carries either a ready Shiro AuthenticationToken or a username and password.
 * The password setter stores an encrypted copy, which is serialized, plus the raw text in a
 * transient field. getToken hands Shiro the supplied token if there is one, otherwise a
 * LoginRequestToken built from a request. validate demands credentials only when no token is set.
 */
package com.welmerix.rubix.user.management.vo;

import com.welmerix.rubix.user.management.UserManagementServiceF;
import com.welmerix.rubix.user.management.utils.HttpUtils;
import com.welmerix.rubix.user.shiro.LoginRequestToken;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;
import org.apache.shiro.authc.AuthenticationToken;

public class LoginRequest implements Serializable, IHttpUMRequest {

	private static final long serialVersionUID = 2954447748150047827L;

	private String userName;
	
	private String password;
	/**
	 * Transient, so it is null after deserialization; only the encrypted password survives.
	 */
	private transient String unEncryptedPassword;
	
	private AuthenticationToken authToken;
			
	public LoginRequest(){ /*NOOP*/ }

	public void validate() {
		// With a token present, the username and password are not checked at all.
		if(authToken == null){
			if (StringUtils.isBlank(userName)) {
				throw new IllegalArgumentException("userName cannot be blank!");
			}
			if (StringUtils.isBlank(password)) {
				throw new IllegalArgumentException("password cannot be blank!");
			}
		}
	}
	/**
	 * The new token wraps the argument rather than this object, so the credentials used come from
	 * whichever request the caller passes.
	 */
	public AuthenticationToken getToken(LoginRequest loginRequest) {
		if(authToken != null){
			return authToken;
		}else{		
			return new LoginRequestToken(loginRequest);
		}
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getEncryptedPassword() {
		return password;
	}

	public String getPassword() {
		return getEncryptedPassword();
	}
	
	@Deprecated
	public String getUnEncryptedPassword() {
		return unEncryptedPassword;
	}

	public void setPassword(String password) {
		// The raw value is recorded before either check, even when the blank check then throws.
		this.unEncryptedPassword = password;
		// Null clears the encrypted value, while blank but non-null text throws.
		if(password == null) {
			this.password = null;
		} else {
			if(StringUtils.isBlank(password)){
				throw new IllegalArgumentException("password cannot be blank!");
			}
			this.password = UserManagementServiceF.getEncryptedValue(password);
		}
	}

	public AuthenticationToken getAuthToken() {
		return authToken;
	}
	
	public void setAuthToken(AuthenticationToken authToken) {
		this.authToken = authToken;
	}

	public String toString(boolean obfuscate) {
		// When masking, the username goes through HttpUtils.encrypt instead of being hidden. The
		// cast gives the ternary type Object, so append(Object) prints the token via its toString.
		return new StringBuilder("LoginRequest [userName=")
				.append(obfuscate ? HttpUtils.encrypt(userName): userName)
				.append(", password=")
				.append(obfuscate ? "******" : password)
				.append(", authToken=")
				.append(obfuscate ? "******" : (Object) authToken)
				.append("]").toString();
	}

	@Override
	public String toString() {
		return this.toString(true);
	}
}
