/*
 * Exposes user, group and role administration, with each create, modify, delete and most read
 * methods guarded by Shiro `@RequiresPermissions` checks. Each method unwraps the incoming VO into
 * its domain object and delegates storage to `umService`, then wraps the result in a fresh VO.
 * Role permissions live apart from roles and are read or changed through `permService`, so role
 * and user reads pair each record with its permissions. `permService` is set only by the
 * one-argument constructor, and every method that touches permissions depends on it.
 * `validateResourceAccess` decides whether the current login may fetch the last path element of a
 * URI.
 */
package com.welmerix.rubix.user.management.service;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.welmerix.rubix.user.management.UMProperties;
import com.welmerix.rubix.user.management.UserManagementServiceF;
import com.welmerix.rubix.user.management.exceptions.UserManagementExceptionConstants;
import com.welmerix.rubix.user.management.login.LoginType;
import com.welmerix.rubix.user.management.pojo.Role;
import com.welmerix.rubix.user.management.pojo.UserInfo;
import com.welmerix.rubix.user.management.policy.ICustomUserMgmtPolicies;
import com.welmerix.rubix.user.management.ui.GroupInfoVO;
import com.welmerix.rubix.user.management.ui.GroupVO;
import com.welmerix.rubix.user.management.ui.ModifyGroupRequest;
import com.welmerix.rubix.user.management.ui.ModifyRoleRequest;
import com.welmerix.rubix.user.management.ui.ModifyUserRequest;
import com.welmerix.rubix.user.management.ui.RoleVO;
import com.welmerix.rubix.user.management.ui.UserInfoVO;
import com.welmerix.rubix.user.management.ui.UserManagementUtility;
import com.welmerix.rubix.user.management.ui.UserVO;
import com.welmerix.rubix.user.management.utils.HttpUtils;
import com.welmerix.rubix.user.management.utils.UserManagementUtils;
import com.welmerix.rubix.user.permission.IPermissionTemplate;
import com.welmerix.rubix.user.permission.service.PermissionService;
import com.welmerix.rubix.user.permission.service.PermissionVO;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rubix.exception.RubixException;

public class UserManagementService {

	private Logger logger = LoggerFactory.getLogger(UserManagementService.class);
	
	/**
	 * Holds role and user permissions; stays null unless the `IPermissionTemplate` constructor is
	 * used.
	 */
	private PermissionService permService;
	/**
	 * All persistence of users, groups and roles goes through this instance from the static
	 * `getInstance` accessor.
	 */
	private UserManagementServiceF umService = UserManagementServiceF.getInstance();
	
	/*
	 * initialize custom/customer specific policies
	 * 
	 */
	private static ICustomUserMgmtPolicies customPolicies = UserManagementUtils.getCustomUserMgmtPoliciesInstance();
	
	public UserManagementService(IPermissionTemplate permissionTemplate) {
		this();
		// Building `PermissionService` over the supplied template is what enables the
		// permission-aware methods below.
		permService = new PermissionService(permissionTemplate);
	}
	
	public UserManagementService() {
	}
	
	/**
	 * Creates a new group
	 * 
	 * @param groupInfo
	 * @return GroupInfoVO
	 */
	@RequiresPermissions("UserManagementService:WRITE")
	public GroupInfoVO createGroup(GroupInfoVO groupInfo) {
		return new GroupInfoVO(umService.createGroup(groupInfo.group()));
	}
	
	/**
	 * Creates a new user
	 * 
	 * @param userInfo
	 * @return UserInfoVO
	 */
	@RequiresPermissions("UserManagementService:WRITE")
	public UserInfoVO createUser(UserInfoVO userInfo) {
		return new UserInfoVO(umService.createUser(userInfo.user()));
	}
	
	/**
	 * Creates a new role and assigns the given permissions to it
	 * 
	 * @param roleVO
	 * @return RoleVO
	 */
	@RequiresPermissions("UserManagementService:WRITE")
	public RoleVO createRole(RoleVO roleVO) {
		// The role is stored first because its generated id is needed to attach permissions.
		Role newRole = umService.createRole(roleVO.role());
		// Each permission is written separately; an empty permission list leaves the role with
		// none.
		for (PermissionVO permVO: roleVO.getPermissions()) {
			permService.updateRolePermission(newRole.getId(), permVO);
		}
		// Re-reading through `getRole` makes the returned VO show the permissions as stored rather
		// than as submitted.
		return getRole(newRole.getId());
	}

	/**
	 * Deletes group given groupInfo object
	 * 
	 * @param groupInfo
	 */
	@RequiresPermissions("UserManagementService:WRITE")
	public void deleteGroup(GroupInfoVO groupInfo) {
		umService.deleteGroup(groupInfo.group());
	}

	/**
	 * Delete user given userInfo
	 * 
	 * @param userInfo
	 */
	@RequiresPermissions("UserManagementService:WRITE")
	public void deleteUser(UserInfoVO userInfo) {
		umService.deleteUser(userInfo.user());
	}
	
	/**
	 * Delete role given roleInfo, after removing its permissions
	 *
	 * @param roleInfo
	 */
	@RequiresPermissions("UserManagementService:WRITE")
	public void deleteRole(RoleVO roleInfo) {
		Role delRole = roleInfo.role();
		// Permissions are detached one at a time before the role is removed, so no permission
		// entry stays keyed to the deleted role's id.
		List<PermissionVO> permissionsVO = permService.getRolePermission(delRole.getId());
		for (PermissionVO permVO: permissionsVO) {
			permService.deleteRolePermission(delRole.getId(), permVO);
		}
		umService.deleteRole(delRole);
	}

	/**
	 * Returns null rather than an empty array when `umService` finds nothing; otherwise one
	 * permission lookup is made per role, in the order `umService` returns them.
	 */
	@RequiresPermissions("UserManagementService:READ")
	public RoleVO[] getRoles(List<Integer> ids) {
		List<Role> foundRoles = umService.getRoles(ids);
		RoleVO[] roleVOs = null;
		if (foundRoles != null) {
			roleVOs = new RoleVO[foundRoles.size()];
			for (int i=0; i<roleVOs.length; i++) {
				Role currRole = foundRoles.get(i);
				RoleVO newRoleVO = new RoleVO(currRole, permService.getRolePermission(currRole.getId()));
				roleVOs[i] = newRoleVO;
			}
		}
		return roleVOs;
	}
	
	/**
	 * Returns role based on Id
	 * 
	 * @param id
	 */
	@RequiresPermissions("UserManagementService:READ")
	public RoleVO getRole(Integer id) {
		Role currRole = umService.getRole(id);
		// The role's own id, not the requested one, keys the permission lookup.
		RoleVO newRoleVO = new RoleVO(currRole, permService.getRolePermission(currRole.getId()));
		return newRoleVO;
	}	

	@RequiresPermissions("UserManagementService:WRITE")
	public RoleVO modifyRole(ModifyRoleRequest modifyRoleRequest) {
		// Add and remove lists for users and groups are converted to domain objects in one call;
		// the returned `RoleVO` is built from the role alone, without a permission lookup.
		return new RoleVO(umService.modifyRole(modifyRoleRequest.getRoleInfo().role(),
				UserManagementUtility.userVOsToUsers(modifyRoleRequest.getAddUsers()),
				UserManagementUtility.userVOsToUsers(modifyRoleRequest.getDeleteUsers()),
				UserManagementUtility.groupVOsToGroups(modifyRoleRequest.getAddGroups()),
				UserManagementUtility.groupVOsToGroups(modifyRoleRequest.getDeleteGroups()))); 
	}
	
	/**
	 * Returns array of all groups
	 * 
	 * @return GroupInfoVO[]
	 */
	@RequiresPermissions("UserManagementService:READ")
	public GroupInfoVO[] getGroups() {
		// A null filter is passed to ask for every group.
		return UserManagementUtility.groupsToGroupInfoVOs(umService.getGroups(null));
	}
	
	/**
	 * Returns array of all roles
	 * 
	 * @return RoleVO[]
	 */
	public RoleVO[] getRoles() {
		// Passing null as the id list is how every role is requested.
		RoleVO[] foundRoles = this.getRoles(null);
		return foundRoles;
	}

	/**
	 * Returns array of all Users. Additionally returns permission details of the user.
	 * 
	 * @return UserInfoVO[]
	 */
	@RequiresPermissions("UserManagementService:READ")
	public UserInfoVO[] getUsers() {
		List<UserInfo> users = umService.getUsersByGroup(null);
		// `Collections2.transform` yields a lazy view; `toArray` materialises it once, so each
		// `UserInfoVO` is created a single time before permissions are filled in.
		UserInfoVO[] userInfoVOs = Collections2.transform(users, new Function<UserInfo, UserInfoVO>() {
			@Override
			public UserInfoVO apply(UserInfo userInfo) {
				return new UserInfoVO(userInfo);
			}
		}).toArray(new UserInfoVO[users.size()]);
		for (UserInfoVO uvo: userInfoVOs) {
			// Permissions are looked up by user name, one call per user.
			uvo.setPermissions(permService.getPermissionForUser(uvo.getUserName()));
		}
		return userInfoVOs;
	}
	
	/**
	 * Returns the logged-in user along with its permissions
	 * 
	 * @return UserInfoVO
	 */
	public UserInfoVO getUserInfo() 
	{
		// The Shiro principal is cast to a String; a null or blank name means nobody is logged in
		// and raises `USER_NOT_AUTHORIZED`.
		String username = (String) SecurityUtils.getSubject().getPrincipal();
		if (StringUtils.isBlank(username)) {
			throw new RubixException(UserManagementExceptionConstants.USER_NOT_AUTHORIZED.name());
		}
		
		UserInfoVO userInfo = new UserInfoVO(umService.getUserByName(username));
		// Permissions are keyed by the name held in the returned record rather than the principal
		// string.
		userInfo.setPermissions(permService.getPermissionForUser(userInfo.getUserName()));
		return userInfo;
	}

	/**
	 * Modifies the existing group. Allow addition and/or deletion of users to the group.
	 * 
	 * @param modifyGroupRequest
	 * @return GroupInfoVO
	 */
	@RequiresPermissions("UserManagementService:WRITE")
	public GroupInfoVO modifyGroup(ModifyGroupRequest modifyGroupRequest) {
		// Only users are added or removed here; group membership of roles is handled by
		// `modifyRole`.
		return new GroupInfoVO(umService.modifyGroup(modifyGroupRequest.getGroupInfo().group(), 
				UserManagementUtility.userVOsToUsers(modifyGroupRequest.getAddUsers()), 
				UserManagementUtility.userVOsToUsers(modifyGroupRequest.getDeleteUsers())));
	}
	
	/**
	 * Modifies the existing user. Allow addition and/or deletion of groups and roles to the user.
	 * 
	 * @param modifyUserRequest
	 * @return UserInfoVO
	 */
	@RequiresPermissions("UserManagementService:WRITE")
	public UserInfoVO modifyUser(ModifyUserRequest modifyUserRequest) {
		// Group and role memberships of the user are changed in one delegated call.
		return new UserInfoVO(umService.modifyUser(modifyUserRequest.getUserInfo().user(), 
				UserManagementUtility.groupVOsToGroups(modifyUserRequest.getAddGroups()), 
				UserManagementUtility.groupVOsToGroups(modifyUserRequest.getDeleteGroups()),
				UserManagementUtility.roleVOsToRoles(modifyUserRequest.getAddRoles()),
				UserManagementUtility.roleVOsToRoles(modifyUserRequest.getDeleteRoles()))); 
	}
	
	/**
	 * Access is checked only for resources whose name ends with a protected extension and that are
	 * not listed as unrestricted; anything else returns without a check. For example,
	 * "/app/reports/q1.xls" yields the resource "q1.xls".
	 */
	public void validateResourceAccess(String uri) {
		// `split` drops trailing empty strings, so "a/b/" gives resource "b", while "/" yields an
		// empty array and returns at once.
		String[] pathElements = uri.split("/");
		
		// Do nothing if no path elements are present
		if (pathElements.length == 0) {
			return;
		}
		
		String resource = pathElements[pathElements.length - 1];
		
		// Entries are compared exactly as configured, with no trimming, so a space after a comma
		// becomes part of the name.
		String[] unrestrictedResources = UMProperties.UNRESTRICTED_RESOURCES.getValue().split(",");
		boolean isUnrestricted = false;
		
		/* Check if the resource is unrestricted */
		for (String unrestrictedResource : unrestrictedResources) {
			// An unrestricted match wins even when the name also carries a protected extension.
			if (resource.equals(unrestrictedResource)) {
				isUnrestricted = true;
				break;
			}
		}
		
		// Return if the resource is unrestricted
		if (isUnrestricted) {
			return;
		}
		
		boolean isResourceProtected = false;
		// Check if the resource is protected
		String[] protectedFileExtensions = UMProperties.PROTECTED_FILE_EXTENSIONS.getValue().split(",");
		for (String fileExtension : protectedFileExtensions) {
			// A plain suffix test: the entry ".xls" matches "q1.xls".
			if (resource.endsWith(fileExtension)) {
				isResourceProtected = true;
				break;
			}
		}
		
		// Resources with no protected extension need no login at all.
		if (!isResourceProtected) {
			return;
		}
		
		// A protected resource requested without a login name is refused before any permission
		// check.
		String name = HttpUtils.getLoginInfo();
		if (name == null) {
			throw new RubixException(UserManagementExceptionConstants.USER_NOT_AUTHORIZED.name());
		}
		
		LoginType loginType = UserManagementUtils.getLoginType();
		// The active login type makes the final decision, given the user name, the resource name
		// and the permission service.
		boolean isAllowed = loginType.isResourceAllowedForUser(name, resource, permService);
		
		// A false answer is reported with the same `USER_NOT_AUTHORIZED` code as a missing login.
		if (!isAllowed) {
			throw new RubixException(UserManagementExceptionConstants.USER_NOT_AUTHORIZED.name());
		}
	}
	
	//Just for testing
	public static void main(String[] args) {
		// Walks through the main flows with the no-argument constructor: list users and groups,
		// create a group with one member, create a user in that group, then modify the group and
		// the user.
		UserManagementService ums = new UserManagementService();
		System.out.println(Arrays.toString(ums.getUsers()));
		System.out.println(Arrays.toString(ums.getGroups()));
		GroupInfoVO groupInfo = new GroupInfoVO();
		groupInfo.setGroupName("Sales");
		UserVO user = new UserVO();
		user.setUserName("reportuser");
		// Members referenced inside a request carry version 0 here.
		user.setVersion(0);
		groupInfo.setUsers(new UserVO[]{user});
		groupInfo = ums.createGroup(groupInfo);
		
		System.out.println(groupInfo);
		
		UserInfoVO userInfo = new UserInfoVO();
		userInfo.setUserName("reportUser2");
		userInfo.setEnabled(true);
		userInfo.setPassword("123");
		userInfo.setEmail("user@mail.example");
		GroupVO group = new GroupVO();
		group.setGroupName("Sales");
		group.setVersion(0);
		userInfo.setGroups(new GroupVO[]{group});
		userInfo = ums.createUser(userInfo);
		
		System.out.println(userInfo);
		
		// The group being modified is given version 1 before `modifyGroup` is called; the user
		// gets the same treatment below.
		groupInfo.setVersion(1);
		
		ModifyGroupRequest modifyGroupRequest = new ModifyGroupRequest();
		modifyGroupRequest.setGroupInfo(groupInfo);
		// The created `UserInfoVO` is passed where a `UserVO` is expected, adding the new user to
		// the group.
		modifyGroupRequest.setAddUsers(new UserVO[]{userInfo});
		modifyGroupRequest.setDeleteUsers(new UserVO[0]);
		groupInfo = ums.modifyGroup(modifyGroupRequest);
		
		System.out.println(groupInfo);
		
		userInfo.setVersion(1);
		
		ModifyUserRequest modifyUserRequest = new ModifyUserRequest();
		modifyUserRequest.setUserInfo(userInfo);
		// The modified `GroupInfoVO` serves as the `GroupVO` to add, so the user is linked to the
		// same group from its own side.
		modifyUserRequest.setAddGroups(new GroupVO[]{groupInfo});
		modifyUserRequest.setDeleteGroups(new GroupVO[0]);
		userInfo = ums.modifyUser(modifyUserRequest);
		
		System.out.println(userInfo);
	}
}
