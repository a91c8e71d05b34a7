package com.welmerix.rubix.user.shiro;

import com.welmerix.rubix.user.management.UmTestSupport;
import com.welmerix.rubix.user.management.UserManagementServiceF;
import com.welmerix.rubix.user.management.pojo.Group;
import com.welmerix.rubix.user.management.pojo.Role;
import com.welmerix.rubix.user.management.pojo.UserInfo;
import com.welmerix.rubix.user.management.sso.SAMLRealm;
import com.welmerix.rubix.user.permission.IPermissionTemplate;

import java.util.Arrays;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.pam.ModularRealmAuthenticator;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;

/**
 * Security manager set up as WEB-INF/shiro.ini sets it (subject factory, strategy, realms in the
 * same order, permission resolver), over the user store of UmTestSupport; the user realm takes the
 * test's permission template where the program's DefaultUserRealm takes the configured one.
 */
public final class LoginTestSupport {

	private static DefaultSecurityManager securityManager;

	private LoginTestSupport() {
	}

	public static synchronized DefaultSecurityManager setUp() {
		final IPermissionTemplate template = UmTestSupport.setUp();
		if (securityManager == null) {
			UserRealm userRealm = new UserRealm() {
				@Override
				public IPermissionTemplate getPermissionTemplate() {
					return template;
				}
			};
			ServicePermissionResolver resolver = new ServicePermissionResolver();
			resolver.setUserRealm(userRealm);
			userRealm.setPermissionResolver(resolver);

			DefaultSecurityManager manager = new DefaultSecurityManager();
			manager.setSubjectFactory(new WebDelegatingSubjectSerializedFactory());
			((ModularRealmAuthenticator) manager.getAuthenticator()).setAuthenticationStrategy(new LoginAuthenticationStrategy());
			manager.setRealms(Arrays.<Realm>asList(new LdapRealm(), userRealm, new SAMLRealm(), new PamRealm()));
			securityManager = manager;
		}
		SecurityUtils.setSecurityManager(securityManager);
		return securityManager;
	}

	/**
	 * A new client on this machine, without a session yet, bound to the thread as the Shiro filter
	 * binds the caller of a request.
	 */
	public static void newClient() {
		ThreadContext.bind(new Subject.Builder(securityManager).host("127.0.0.1").buildSubject());
	}

	/**
	 * Creates a user with a system-generated password, in a new group and role of its own.
	 */
	public static UserInfo createUser(String userName, String password) {
		UserManagementServiceF ums = UserManagementServiceF.getInstance();
		Role role = new Role();
		role.setRoleName(userName + "-role");
		role = ums.createRole(role);
		Group group = new Group();
		group.setGroupName(userName + "-group");
		group = ums.createGroup(group);
		UserInfo user = new UserInfo();
		user.setUserName(userName);
		user.setPassword(password);
		user.setEmail(userName + "@localhost");
		user.setEnabled(true);
		user.setTimeZone("UTC");
		user.addGroup(group);
		user.addRole(role);
		return ums.createUser(user);
	}
}
