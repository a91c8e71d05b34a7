package com.welmerix.rubix.user.management.sso;

/**
 * Interface to validate SAML Tokens
 */
public interface ISAMLValidator {

	/**
	 * Validate Token
	 * @param token
	 * @return User name from User or Application from which the token is received
	 */
	String validateToken(SAMLToken token);
}
