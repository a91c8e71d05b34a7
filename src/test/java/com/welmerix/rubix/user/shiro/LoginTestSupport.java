package com.welmerix.rubix.user.shiro;

import com.welmerix.rubix.user.management.UmTestSupport;
import com.welmerix.rubix.user.management.UserManagementServiceF;
import com.welmerix.rubix.user.management.pojo.Group;
import com.welmerix.rubix.user.management.pojo.Role;
import com.welmerix.rubix.user.management.pojo.UserInfo;
import com.welmerix.rubix.user.management.sso.SAMLRealm;
import com.welmerix.rubix.user.management.vo.LoginRequest;
import com.welmerix.rubix.user.permission.IConverter;
import com.welmerix.rubix.user.permission.IPermission;
import com.welmerix.rubix.user.permission.IPermissionTemplate;
import com.welmerix.rubix.user.permission.impl.AbstractPermissionTemplate;
import com.welmerix.rubix.user.permission.impl.DimensionPermission;
import com.welmerix.rubix.user.permission.impl.ModulePermission;
import com.welmerix.rubix.user.permission.impl.ServicePermission;
import com.welmerix.rubix.user.permission.remote.vo.ServiceOperationVO;
import com.welmerix.rubix.user.permission.remote.vo.ServicePermissionConvertor;
import com.welmerix.rubix.user.permission.remote.vo.ServicePermissionVO;
import com.welmerix.rubix.user.permission.service.FieldValueVO;
import com.welmerix.rubix.user.permission.service.PermissionService;
import com.welmerix.rubix.user.permission.service.PermissionVO;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.pam.ModularRealmAuthenticator;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;

/**
 * Security manager set up as WEB-INF/shiro.ini sets it (subject factory, strategy, realms in the
 * same order, permission resolver), over the user store of UmTestSupport; the user realm takes the
 * template below where the program's DefaultUserRealm takes the configured one.
 */
public final class LoginTestSupport {

	private static DefaultSecurityManager securityManager;

	private static IPermissionTemplate template;

	private LoginTestSupport() {
	}

	public static synchronized DefaultSecurityManager setUp() {
		UmTestSupport.setUp();
		if (securityManager == null) {
			template = new ServiceCheckedTemplate();
			UserRealm userRealm = new UserRealm() {
				@Override
				public IPermissionTemplate getPermissionTemplate() {
					return LoginTestSupport.template;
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

	/**
	 * Signs a new user in on this thread whose role may read and change users, groups and roles, as
	 * the schema scripts' admin may: UserManagementService's methods check it
	 * (@RequiresPermissions, Shiro's aspect woven by the build).
	 */
	public static void signInUserManager(String userName) {
		setUp();
		UserInfo user = createUser(userName, "Generated-1");
		ServiceOperationVO operation = new ServiceOperationVO();
		operation.setServiceTypeId("UserManagementService");
		operation.setCanRead(true);
		operation.setCanWrite(true);
		ServicePermissionVO services = new ServicePermissionVO();
		services.setOperations(Arrays.asList(operation));
		FieldValueVO field = new FieldValueVO();
		field.setFieldValue(services);
		PermissionVO permission = new PermissionVO();
		permission.setPermissionName(ServicePermission.SERVICE_PERMISSION);
		permission.setFieldValues(field);
		new PermissionService(template).updateRolePermission(user.getRoles().iterator().next().getId(), permission);
		newClient();
		LoginRequest request = new LoginRequest();
		request.setUserName(userName);
		request.setPassword("Generated-1");
		SecurityUtils.getSubject().login(new LoginRequestToken(request));
	}

	/**
	 * Dimension, module and service permissions all required together, so that a service
	 * permission the user's roles lack refuses the call (OR-ed with another branch, it would be
	 * granted whenever that branch passes).
	 */
	static class ServiceCheckedTemplate extends AbstractPermissionTemplate {

		@Override
		public Map<Class<? extends IPermission>, IConverter> getAdditionalConvertors() {
			Map<Class<? extends IPermission>, IConverter> convertors = new HashMap<Class<? extends IPermission>, IConverter>();
			convertors.put(ServicePermission.class, new ServicePermissionConvertor());
			return convertors;
		}

		@Override
		public Set<Set<Class<? extends IPermission>>> getAdditionalTemplate() {
			Set<Class<? extends IPermission>> all = new LinkedHashSet<Class<? extends IPermission>>();
			all.add(DimensionPermission.class);
			all.add(ModulePermission.class);
			all.add(ServicePermission.class);
			return Collections.<Set<Class<? extends IPermission>>>singleton(all);
		}

		@Override
		public Map<String, Class<? extends IPermission>> getAdditionalPermissions() {
			return Collections.<String, Class<? extends IPermission>>singletonMap(ServicePermission.SERVICE_PERMISSION,
					ServicePermission.class);
		}

		@Override
		public Map<Class<? extends IPermission>, Map> getPermissonConfiguration() {
			Map<String, Object> dimensionConfig = new HashMap<String, Object>();
			dimensionConfig.put(DimensionPermission.DIMENSION_KEY,
					new LinkedHashSet<String>(Arrays.asList("SERVICE_ACCOUNT_NAME", "DEST_DELIVERY_NODE_ID")));
			Map<Class<? extends IPermission>, Map> configuration = new HashMap<Class<? extends IPermission>, Map>();
			configuration.put(DimensionPermission.class, dimensionConfig);
			return configuration;
		}
	}
}
