/*
 * Shiro token that carries the raw HTTP request as its credential so a validator can decode the
 * SAML message from it. The principal is unknown until validation.
 */
package com.welmerix.rubix.user.management.sso;

import javax.servlet.http.HttpServletRequest;

import org.apache.shiro.authc.AuthenticationToken;

/**
 * Basic SAML Token carrying the HTTP request.
 */
public class SAMLToken implements AuthenticationToken {

	private HttpServletRequest request;

	public SAMLToken(HttpServletRequest request) {
		this.request = request;
	}

	@Override
	public Object getPrincipal() {
		// The user name only becomes known after the realm validates the request.
		return null;
	}

	@Override
	public Object getCredentials() {
		return this.request;
	}

	@Override
	public String toString() {
		return new StringBuilder("SAMLToken [request=").append(request)
				.append("]").toString();
	}

}
