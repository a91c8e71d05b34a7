/*
 * Drives the last steps of login, session validation and resource checks for each of the three
 * login modes; each constant sends these to a shared private static helper. The database modes
 * load the user's own record, run the custom policy hook at each outcome and store the Shiro
 * subject in the session. LDAP uses one shared database account, "ldapDefaultUser", for time zone,
 * groups, roles and permissions, and caches the built session info in the session. The login
 * helpers write the session attributes that the matching validate helper later reads, so
 * validation only succeeds after a successful login in the same mode.
 */
package com.welmerix.rubix.user.management.login;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.welmerix.rubix.user.management.UserManagementServiceF;
import com.welmerix.rubix.user.management.exceptions.HttpUMException;
import com.welmerix.rubix.user.management.exceptions.RubixExceptionConstants;
import com.welmerix.rubix.user.management.pojo.Group;
import com.welmerix.rubix.user.management.pojo.Role;
import com.welmerix.rubix.user.management.pojo.UserInfo;
import com.welmerix.rubix.user.management.policy.ICustomUserMgmtPolicies;
import com.welmerix.rubix.user.management.policy.PolicyHookInput;
import com.welmerix.rubix.user.management.service.HttpUMServiceImpl;
import com.welmerix.rubix.user.management.utils.UserManagementUtils;
import com.welmerix.rubix.user.management.vo.CurrentSessionInfo;
import com.welmerix.rubix.user.management.vo.LoginRequest;
import com.welmerix.rubix.user.management.vo.LoginResponse;
import com.welmerix.rubix.user.management.vo.UserProfileInfo;
import com.welmerix.rubix.user.permission.impl.ModulePermission;
import com.welmerix.rubix.user.permission.remote.vo.ModulePermissionVO;
import com.welmerix.rubix.user.permission.service.PermissionService;
import com.welmerix.rubix.user.permission.service.PermissionVO;
import com.welmerix.rubix.user.shiro.WebDelegatingSubjectSerialized;

import java.util.Iterator;
import java.util.List;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.log.LoggerUtils;

public enum LoginType {
	
	SSO("SSO") {
		
		@Override
		public LoginResponse finishLoginExecution(LoginRequest loginRequest, Object data) {
			return loginWithDbUser(loginRequest, data);
		}

		@Override
		public CurrentSessionInfo finishValidateSession() {
			return validateSessionWithDbUser();
		}

		@Override
		public boolean isResourceAllowedForUser(String userName,
				String resource, PermissionService permService) {
			 return isResourceAllowed(userName, resource, permService);
		}
	},

	PASSWORD("PASSWORD") {

		@Override
		public LoginResponse finishLoginExecution(LoginRequest loginRequest, Object data) {
			return loginWithDbUser(loginRequest, data);
		}

		@Override
		public CurrentSessionInfo finishValidateSession() {
			return validateSessionWithDbUser();
		}

		@Override
		public boolean isResourceAllowedForUser(String userName,
				String resource, PermissionService permService) {
			return isResourceAllowed(userName, resource, permService);
		}
		
	},
	
	LDAP("LDAP") {

		@Override
		public LoginResponse finishLoginExecution(LoginRequest loginRequest, Object data) {
			return loginWithLdapUser(loginRequest, data);
		}

		@Override
		public CurrentSessionInfo finishValidateSession() {
			return validateSessionWithoutDbUser();
		}

		@Override
		public boolean isResourceAllowedForUser(String userName,
				String resource, PermissionService permService) {
			// The caller's name is ignored: every LDAP user gets the permissions granted to the
			// shared default account.
			return isResourceAllowed(LDAP_DEFAULT_USER_NAME, resource, permService);
		}
		
	};

	/**
	 * Label returned by getName; it equals the constant's own name for all three constants.
	 */
	private String name;

	private static final Logger logger = LoggerFactory.getLogger(HttpUMServiceImpl.class);
	private static final String LDAP_DEFAULT_USER_NAME = "ldapDefaultUser";
	/**
	 * Both static fields are set once, when the enum class is initialised, and are shared by all
	 * constants.
	 */
	private static UserManagementServiceF ums = UserManagementServiceF.getInstance();
	private static ICustomUserMgmtPolicies customPolicies = UserManagementUtils.getCustomUserMgmtPoliciesInstance();
	
	private LoginType(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}

	public abstract LoginResponse finishLoginExecution(LoginRequest loginRequest, Object data);
	public abstract CurrentSessionInfo finishValidateSession();
	public abstract boolean isResourceAllowedForUser(String userName, String resource, PermissionService permService);
	
	/**
	 * Called only after a login succeeds. It stores the principal under "login", which
	 * validateSessionWithDbUser reads, and clears any pending first-time password change flag left
	 * by an earlier prompted attempt.
	 */
	private static void postLogin(Session currentSession,
			WebDelegatingSubjectSerialized currentUser) {
		currentSession.setAttribute("login",(String)currentUser.getPrincipal());
		currentSession.setAttribute("loginSubject", currentUser);
		currentSession.removeAttribute("firstTimePassChangeForUser");
	}

	/**
	 * Each failed check calls the policy hook with success false before throwing, so the hook sees
	 * every outcome exactly once. Order matters: last-login details are recorded before the
	 * system-generated password check, so a login that ends in a change-password prompt is still
	 * recorded.
	 */
	private static LoginResponse loginWithDbUser(LoginRequest loginRequest, Object data) {
		try {

			WebDelegatingSubjectSerialized currentUser = (WebDelegatingSubjectSerialized) SecurityUtils.getSubject();
			UserInfo user = null;
			Session currentSession = currentUser.getSession();
			String username = (String) currentUser.getPrincipal();
			logger.debug("validated user  " + username);
			user = UserManagementServiceF.getInstance().getUserByName(username);
			// The user is looked up by the Shiro principal, while the later steps use the name
			// from the request.
			if(!user.isEnabled()) {

				customPolicies.postLogin(new PolicyHookInput(loginRequest, false, null), data);
				throw new HttpUMException(RubixExceptionConstants.USER_DISABLED.name());
			}     		
			try {
				UserManagementServiceF.getInstance().changeLastLoginDetails(
						loginRequest.getUserName(), currentSession.getHost(),
						UserManagementUtils.getGMTTimeStamp());
			} catch (Exception e) {
				LoggerUtils.printStackTraceInError(logger, e);
				customPolicies.postLogin(new PolicyHookInput(loginRequest, false, e), data);
				throw new HttpUMException(RubixExceptionConstants.LOGIN_FAILED.name());
			}

			if (UserManagementServiceF.getInstance().isPasswordSystemGenerated(
					loginRequest.getUserName(),
					loginRequest.getEncryptedPassword())) {
				// The session flag is set before throwing so a later password-change step can tell
				// which user is being prompted; postLogin is not reached on this path, so "login"
				// stays unset.
				HttpUMException e = new HttpUMException(RubixExceptionConstants.CHANGE_PASSWORD_PROMPT.name());
				currentSession.setAttribute("firstTimePassChangeForUser",
						loginRequest.getUserName());
				customPolicies.postLogin(new PolicyHookInput(loginRequest, false, e), data);
				throw e;
			}

			customPolicies.postLogin(new PolicyHookInput(loginRequest, true, null), data);


			LoginResponse loginResponse = new LoginResponse();
			UserProfileInfo userProfileInfo = new UserProfileInfo(user.getUserName(), user.getEmail(), user.getTimeZone());
			CurrentSessionInfo currentSessionInfo = new CurrentSessionInfo(userProfileInfo, (String) currentSession.getId(), getGroupNames(user), getRoleNames(user), UserManagementUtils.getLoginType().getName());
			loginResponse.setCurrentSessionInfo(currentSessionInfo);
			postLogin(currentSession, currentUser);

			return loginResponse;
		} catch (Exception e) {
			// Our own exceptions, including the prompt and disabled cases, pass through unchanged;
			// anything else is logged and reported as LOGIN_FAILED.
			Throwables.propagateIfInstanceOf(e, HttpUMException.class);
			LoggerUtils.printStackTraceInError(logger, e);
			throw new HttpUMException(RubixExceptionConstants.LOGIN_FAILED.name());
		}
	}

	/**
	 * No database record is read for the user itself. The profile takes the principal's name, an
	 * empty email and the default account's time zone, and groups and roles come from that account
	 * too.
	 */
	private static LoginResponse loginWithLdapUser(LoginRequest loginRequest, Object data) {
		try {

			WebDelegatingSubjectSerialized currentUser = (WebDelegatingSubjectSerialized) SecurityUtils.getSubject();

			Session currentSession = currentUser.getSession();
			String username = (String) currentUser.getPrincipal();
			logger.debug("validated user  " + username);

			UserInfo ldapDefaultUser = ums.getUserByName(LDAP_DEFAULT_USER_NAME);

			LoginResponse loginResponse = new LoginResponse();
			UserProfileInfo userProfileInfo = new UserProfileInfo(username, "" , ldapDefaultUser.getTimeZone());
			CurrentSessionInfo currentSessionInfo = new CurrentSessionInfo(userProfileInfo, (String) currentSession.getId(), getGroupNames(ldapDefaultUser), getRoleNames(ldapDefaultUser), UserManagementUtils.getLoginType().getName());
			loginResponse.setCurrentSessionInfo(currentSessionInfo);
			postLogin(currentSession, currentUser);
			// Stored so validateSessionWithoutDbUser can return it without a lookup; the stored
			// object has the same group and role arrays as the login response.
			currentSession.setAttribute("sessionAuthenticatedCurrentUser", currentSessionInfo);

			return loginResponse;
		} catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, HttpUMException.class);
			LoggerUtils.printStackTraceInError(logger, e);
			throw new HttpUMException(RubixExceptionConstants.LOGIN_FAILED.name());
			}
	}

	/**
	 * Reloads the user on every call, so disabling an account ends existing sessions at their next
	 * validation with USER_DISABLED. The login type in the result comes from the session's
	 * "loginType" attribute, not from the enum.
	 */
	private static CurrentSessionInfo validateSessionWithDbUser(){
		WebDelegatingSubjectSerialized currentUser = (WebDelegatingSubjectSerialized) SecurityUtils.getSubject();
		Session currentSession = currentUser.getSession();

		String sessionUsername =(String) currentSession.getAttribute("login");	
		UserInfo user = UserManagementServiceF.getInstance().getUserByName(sessionUsername);
		if(!user.isEnabled()) {
			throw new HttpUMException(RubixExceptionConstants.USER_DISABLED.name());
		}

		UserProfileInfo userProfileInfo = new UserProfileInfo(user.getUserName(), user.getEmail(), user.getTimeZone());
		CurrentSessionInfo currentSessionInfo = new CurrentSessionInfo(userProfileInfo, (String) currentSession.getId(), getGroupNames(user), getRoleNames(user), (String) currentSession.getAttribute(("loginType")));

		return currentSessionInfo;
	}

	private static CurrentSessionInfo validateSessionWithoutDbUser(){
		WebDelegatingSubjectSerialized currentUser = (WebDelegatingSubjectSerialized) SecurityUtils.getSubject();
		Session currentSession = currentUser.getSession();

		CurrentSessionInfo currentSessionInfo = (CurrentSessionInfo) currentSession.getAttribute("sessionAuthenticatedCurrentUser");
		// Absent when the session never finished an LDAP login, and that case is reported as
		// INVALID_SESSION.
		if(null == currentSessionInfo) {
			throw new HttpUMException(RubixExceptionConstants.INVALID_SESSION.name());
		}

		return currentSessionInfo;
	}

	/**
	 * Fetches only module permissions for the user and returns true on the first module entry
	 * whose second ';'-separated field equals the resource. For example "m;reports;x" splits to
	 * [m, reports, x], so it matches "reports". Each module entry needs at least one ';'.
	 */
	private static boolean isResourceAllowed(String userName, String resourceName, PermissionService permService) {
		List<PermissionVO> permissionVOs = permService.getPermissionForUser(userName, Lists.newArrayList(ModulePermission.MODULE_PERMISSION));
		for(PermissionVO permissionVO :permissionVOs){
			ModulePermissionVO modulePermissionVO = ((ModulePermissionVO)permissionVO.getFieldValues().getFieldValue());
			for(String module : modulePermissionVO.getModules()){
				String accessibleResource = module.split(";")[1];
				if(resourceName.equals(accessibleResource))
					return true;
			}
		}
		return false;
	}
	
	/**
	 * The array is sized to the group count and filled in iteration order; a user with no groups
	 * gives an empty array, not null.
	 */
	private static String[] getGroupNames(UserInfo user) {
		String[] groupNames = new String[user.getGroups().size()];
		int i = 0;
		Iterator<Group> groupItr = user.getGroups().iterator();
		while(groupItr.hasNext()) {
			groupNames[i++] = groupItr.next().getGroupName();
		}
		return groupNames;
	}

	/**
	 * Same as getGroupNames, but for role names.
	 */
	private static String[] getRoleNames(UserInfo user) {
		String[] roleNames = new String[user.getRoles().size()];
		int i = 0;
		Iterator<Role> roleItr = user.getRoles().iterator();
		while(roleItr.hasNext()) {
			roleNames[i++] = roleItr.next().getRoleName();
		}
		return roleNames;
	}
}
