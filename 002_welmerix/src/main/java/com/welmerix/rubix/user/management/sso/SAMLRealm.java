/*
 * Shiro realm that authenticates SAMLToken instances by handing them to a validator. The validator
 * class is named by a property and created once at class load. A successful validation yields
 * authentication info whose principal is the returned user name and whose credentials are the
 * token's own credentials. Authorization is not provided, and clearAllCache empties whichever
 * Shiro caches are enabled.
 */
package com.welmerix.rubix.user.management.sso;

import com.welmerix.rubix.user.management.UMProperties;
import com.welmerix.rubix.user.shiro.IUserRealm;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.cache.Cache;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;

/**
 * Shiro Realm for SAML Tokens.
 */
public class SAMLRealm extends AuthorizingRealm implements IUserRealm {

	/**
	 * One validator instance is shared by all realm instances. The class must have a public
	 * no-argument constructor.
	 */
	private static final ISAMLValidator validator;
	
	static {
		try {
			// Any failure to load, instantiate or cast the class aborts class initialisation with
			// the configured name in the message.
			validator = (ISAMLValidator)Class.forName(UMProperties.SAMLValidator.getValue()).newInstance();
		} catch (Throwable e) {
			throw new IllegalArgumentException ("Incorrect SAML Validator " + UMProperties.SAMLValidator.getValue(), e);
		}
	}

	@Override
	public AuthorizationInfo doGetAuthorizationInfo(
			PrincipalCollection principals) {
		// Current use case doesn't require authorization
		return null;
	}

	@Override
	public boolean supports(AuthenticationToken token) {
		// Also accepts subclasses such as PamSAMLToken.
		return token instanceof SAMLToken;
	}

	@Override
	protected AuthenticationInfo doGetAuthenticationInfo(
			AuthenticationToken token) throws AuthenticationException {
		SAMLToken samlToken = (SAMLToken) token;

		// The validator signals failure by throwing, so no null check on the user name follows.
		String username = validator.validateToken(samlToken);

		SimpleAuthenticationInfo info = new SimpleAuthenticationInfo(username,
				token.getCredentials(), getName());
		return info;
	}

	@Override
	public void clearAllCache() {
		Cache<Object, AuthorizationInfo> authorizationCache = getAuthorizationCache();
		// Each cache is cleared only when its caching is enabled and the cache exists.
		if (isAuthorizationCachingEnabled() && authorizationCache != null) {
			authorizationCache.clear();
		}
		Cache<Object, AuthenticationInfo> authenticationCache = getAuthenticationCache();
		if (isAuthenticationCachingEnabled() && authenticationCache != null) {
			authenticationCache.clear();
		}
	}
}
