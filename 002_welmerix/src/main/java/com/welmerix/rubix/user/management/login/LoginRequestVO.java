/*
 * Serializable request carrying login credentials, a session id, a time zone, an optional SAML
 * token and a new password. It derives the login type and can print itself with sensitive fields
 * hidden.
 */
package com.welmerix.rubix.user.management.login;

import com.welmerix.rubix.user.management.sso.SAMLToken;
import com.welmerix.rubix.user.management.utils.HttpUtils;

import java.io.Serializable;

public class LoginRequestVO implements Serializable{

	private static final long serialVersionUID = 1857109542220481182L;
	
	private String userName;
	private String password;
	private String sessionId;
	private String timeZone;
	private SAMLToken samlToken;
	private String newPassword;

	public String getUserName() {
		return userName;
	}
	
	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	public String getPassword() {
		return password;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	
	public String getSessionId() {
		return sessionId;
	}
	
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	
	public String getTimeZone() {
		return timeZone;
	}
	
	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public SAMLToken getSamlToken() {
		return samlToken;
	}

	public void setSamlToken(SAMLToken samlToken) {
		this.samlToken = samlToken;
	}

	public String getNewPassword() {
		return newPassword;
	}

	public void setNewPassword(String newPassword) {
		this.newPassword = newPassword;
	}

	public LoginType getLoginType() {
		// Any non-null token selects SSO, even when a password is also set.
		if(getSamlToken() != null) {
			return LoginType.SSO;
		}
		return LoginType.PASSWORD;
	}

	/**
	 * When encrypt is true, the user name is passed through HttpUtils.encrypt and both passwords
	 * are replaced by asterisks. The session id, time zone and token are always printed as they
	 * are.
	 */
	public String toString(boolean encrypt) {
		return String
				.format("LoginRequestVO [userName=%s, password=%s, sessionId=%s, timeZone=%s, samlToken=%s, newPassword=%s]",
						encrypt ? HttpUtils.encrypt(userName) : userName,
						encrypt ? "******" : password,
						sessionId, timeZone, samlToken,
						encrypt ? "******" : newPassword);
	}

	@Override
	public String toString() {
		// The default form masks, so string concatenation or logging of the object hides
		// credentials.
		return toString(true);
	}
	
}
