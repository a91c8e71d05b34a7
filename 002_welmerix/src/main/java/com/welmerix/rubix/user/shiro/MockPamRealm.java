/*
 * Accepts PamSAMLTokens and authenticates each one as the principal "admin" without contacting PAM
 * or inspecting the artifact, returning null authorization info so that no roles or permissions
 * come from this realm.
 */
package com.welmerix.rubix.user.shiro;

import com.welmerix.rubix.user.management.sso.PamSAMLToken;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;

public class MockPamRealm extends AuthorizingRealm {

	@Override
	protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
		return null;
	}

	@Override
	protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {

		PamSAMLToken pamToken = (PamSAMLToken) token;

		// Every supported token yields the same principal, paired with the token's own credentials
		// rather than any stored value.
		return new SimpleAuthenticationInfo("admin", pamToken.getCredentials(), getName());

	}

	@Override
	public boolean supports(AuthenticationToken token) {
		if (token instanceof PamSAMLToken) {
			return true;
		}
		return false;
	}

	@Override
    protected void onInit() {
        super.onInit();
    }
}
