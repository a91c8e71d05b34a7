/*
 * Authenticates single sign-on logins: a PamSAMLToken's artifact id and the configured SSO issuer
 * id go to the PAM service "rubixd", which returns a user name that must also exist in the
 * user-management database. The session's login type is recorded as SSO first. Every failure is
 * rethrown as a LoginAuthenticationException carrying a PAM-resolved, user-management or generic
 * code. onInit opens PAM once so that an unavailable service stops startup, and no authorization
 * data is provided.
 */
package com.welmerix.rubix.user.shiro;

import com.welmerix.rubix.user.management.UMProperties;
import com.welmerix.rubix.user.management.UserManagementServiceF;
import com.welmerix.rubix.user.management.exceptions.IExceptionCodeResolver;
import com.welmerix.rubix.user.management.exceptions.RubixExceptionConstants;
import com.welmerix.rubix.user.management.exceptions.UserManagementException;
import com.welmerix.rubix.user.management.login.LoginType;
import com.welmerix.rubix.user.management.pojo.UserInfo;
import com.welmerix.rubix.user.management.sso.PamSAMLToken;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.ShiroException;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.PrincipalCollection;
import org.jvnet.libpam.PAM;
import org.jvnet.libpam.PAMException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.log.LoggerUtils;

public class PamRealm extends AuthorizingRealm {

	private static Logger logger = LoggerFactory.getLogger(PamRealm.class);
	private static UserManagementServiceF ums = UserManagementServiceF.getInstance();
	private static final String RUBIXD_SERVICE = "rubixd";
	private static IExceptionCodeResolver pamExceptionCodeResolver = null;
	
	static {
		try {
			// The resolver class is loaded reflectively from configuration; a failure aborts class
			// initialization, so the realm cannot run without a resolver.
			pamExceptionCodeResolver = (IExceptionCodeResolver) Class.forName(UMProperties.PAM_EXCEPTION_CODE_RESOLVER_CLASS.getValue()).newInstance();
		} catch (Exception e) {
			LoggerUtils.printStackTraceInError(logger, e);
			throw new RuntimeException(e);
		}
	}
	
	@Override
	protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
		return null;
	}

	@Override
	protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {

		PamSAMLToken pamToken = (PamSAMLToken) token;

		String userName;
		
		try {
			WebDelegatingSubjectSerialized currentUser = (WebDelegatingSubjectSerialized) SecurityUtils.getSubject();
			Session currentSession = currentUser.getSession();
			currentSession.setAttribute("loginType", LoginType.SSO.getName());
			
			PAM pam = getPam();
			try {
				// The third argument is passed as false; the returned string becomes both the
				// database lookup key and the principal.
				userName = pam.authenticate(new String(pamToken.getArtifactId()), UMProperties.SSO_ISSUER_ID.getValue(), false);
			} finally {
				// The PAM handle is released before the database lookup, and also when
				// authenticate throws.
				pam.dispose();
			}
			logger.debug(new StringBuilder("User ").append(userName).append(" successfully authenticated by PAM").toString());
			
			// An artifact that PAM accepts is still rejected when its user has no UM record; the
			// IllegalStateException thrown here receives the generic login-error code.
			UserInfo rubixUser = ums.getUserByName(userName);
			if(rubixUser == null) throw new IllegalStateException(new StringBuilder("User authenticated by artifact ").append(pamToken.getArtifactId()).append(" is not present in the UM database!").toString());
		} catch (Exception e) {
			String errorCode = RubixExceptionConstants.UNKNOWN_ERROR_IN_LOGIN.toString();
			if(e instanceof PAMException)
				errorCode = pamExceptionCodeResolver.getExceptionStringCode(((PAMException)e).getErrorCode());
			if(e instanceof UserManagementException)
				errorCode = ((UserManagementException)e).getCode();
			throw new LoginAuthenticationException(e, errorCode);
		}

		// The principal is the PAM-resolved user name rather than anything read from the token,
		// and the credentials are the token's own.
		return new SimpleAuthenticationInfo(userName, pamToken.getCredentials(), getName());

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
        try {
            //Has to try to initialize or else init fails
        	getPam();
        } catch (Exception e) {
            throw new ShiroException("Cannot obtain PAM subsystem with service name " + RUBIXD_SERVICE, e);
        }
    }
	
	protected PAM getPam() throws PAMException {
		return new PAM(RUBIXD_SERVICE);
    }
}
