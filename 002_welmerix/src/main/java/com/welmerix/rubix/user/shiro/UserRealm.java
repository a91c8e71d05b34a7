package com.welmerix.rubix.user.shiro;

import com.welmerix.rubix.user.management.UserManagementServiceF;
import com.welmerix.rubix.user.management.login.LoginType;
import com.welmerix.rubix.user.management.pojo.UserInfo;
import com.welmerix.rubix.user.permission.IPermission;
import com.welmerix.rubix.user.permission.IPermissionTemplate;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AccountException;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.cache.Cache;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.PrincipalCollection;

/**
 * Abstract base realm for password logins. Authentication looks up the stored user name and
 * password in the user-management service and returns them, so that Shiro's credentials matcher
 * can compare them with the token's credentials, which are the encrypted password. Authorization
 * builds one object permission per user name through the template that a subclass supplies.
 * clearAllCache empties whichever of the realm's two Shiro caches is enabled, so the next lookup
 * loads fresh data.
 */
public abstract class UserRealm extends AuthorizingRealm implements IUserRealm {
	
	private static UserManagementServiceF ums = UserManagementServiceF.getInstance();
	
	public AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        //null check on principals 
        if (principals == null) {
            throw new AuthorizationException("PrincipalCollection method argument cannot be null.");
        }
        
        // The cast expects the principal to be the user-name String that doGetAuthenticationInfo
        // placed in the info.
        String username = (String) getAvailablePrincipal(principals);
        
        IPermissionTemplate template = getPermissionTemplate();
        // All of the user's rights travel in this single permission object built for the name.
        IPermission permission = template.buildPermission(username);
        
        SimpleAuthorizationInfo authorizationInfo = new SimpleAuthorizationInfo();
        authorizationInfo.addObjectPermission(permission);
        
        return authorizationInfo;
    }
	
	
	protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken authcToken) throws AuthenticationException{
		
		LoginRequestToken loginReqToken = (LoginRequestToken) authcToken;
		
		// Null user names not allowed
		String username = (String)loginReqToken.getPrincipal();
		
		if (username == null) {
			throw new AccountException("Null usernames are not allowed by this realm.");
		}

		WebDelegatingSubjectSerialized currentUser = (WebDelegatingSubjectSerialized) SecurityUtils.getSubject();
		Session currentSession = currentUser.getSession();
		// The login type is recorded before the lookup, so the session shows a password login even
		// if authentication then fails.
		currentSession.setAttribute("loginType", LoginType.PASSWORD.getName());
		
		SimpleAuthenticationInfo info = null;
		
		//find the user for the user name provided 
		UserInfo user = ums.getUserByName(username);
		// Whether the password matches is decided afterwards by Shiro's credentials matcher, not
		// here.
		info = new SimpleAuthenticationInfo(user.getUserName(), user.getPassword(), getName());
		
		return info; 
	}
	
	@Override
	public boolean supports(AuthenticationToken token) {
		if(token instanceof LoginRequestToken)
			return true;
		return false;
	}
	
	/**
	 * Returns the template object that is used to build a user's permissions.
	 */
	public abstract IPermissionTemplate getPermissionTemplate();
	
	@Override
	public void clearAllCache() {
		Cache<Object, AuthorizationInfo> authorizationCache = getAuthorizationCache();
		// Each cache is cleared only when that kind of caching is on and the cache exists; a
		// disabled or absent cache is skipped.
		if(isAuthorizationCachingEnabled() && authorizationCache != null)
			authorizationCache.clear();
				
		Cache<Object, AuthenticationInfo> authenticationCache = getAuthenticationCache(); 
		if(isAuthenticationCachingEnabled() && authenticationCache != null)
			authenticationCache.clear();
	}
}
