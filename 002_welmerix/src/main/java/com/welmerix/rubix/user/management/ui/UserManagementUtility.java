/*
 * Static helpers for the user-management UI. They build bounded text listings of roles, groups and
 * users, and convert between pojo objects and their view wrappers in both directions.
 * Array-to-list conversions return lazy Guava views and map null to an empty list.
 * Collection-to-array conversions copy eagerly and map null to null. onUserConfigurationChange
 * clears the caches of the matching realms in Shiro's security manager.
 */
package com.welmerix.rubix.user.management.ui;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.welmerix.rubix.user.management.pojo.Group;
import com.welmerix.rubix.user.management.pojo.Role;
import com.welmerix.rubix.user.management.pojo.UserInfo;
import com.welmerix.rubix.user.management.utils.HttpUtils;
import com.welmerix.rubix.user.shiro.IUserRealm;
import com.welmerix.rubix.user.shiro.UserRealm;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.mgt.RealmSecurityManager;
import org.apache.shiro.realm.Realm;

public class UserManagementUtility {

	
	/**
	 * Prints at most maxLen roles as name and id. For example, with maxLen 2 and roles A(1), B(2),
	 * C(3) it gives "[A,id=1, B,id=2]". A maxLen of zero or less gives "[]".
	 */
	public static String printRoles(Collection<Role> collection, int maxLen){
		
		StringBuilder builder = new StringBuilder();
		builder.append("[");
		int i=0;
		// The counter is checked before next() is called, so no element past the limit is
		// consumed.
		for (Iterator<Role> iterator = collection.iterator(); iterator.hasNext() && i< maxLen;i++) {
			if (i > 0)
				builder.append(", ");
			Role currRole = (Role) iterator.next();
			builder.append(currRole.getRoleName());
			builder.append(",id=");
			builder.append(currRole.getId());
		}

		builder.append("]");
		return builder.toString();
	
	}
	
	/**
	 * Same bounded listing as printRoles, but with group names only.
	 */
	public static String printGroups(Collection<Group> collection, int maxLen){

		StringBuilder builder = new StringBuilder();
		builder.append("[");
		int i=0;
		for (Iterator<Group> iterator = collection
				.iterator(); iterator.hasNext() && i< maxLen;i++) {
			if (i > 0)
				builder.append(", ");
			Group currGroup = (Group) iterator.next();
			builder.append(currGroup.getGroupName());
		}
		builder.append("]");
		return builder.toString();
	}
	
	
	public static String printUsers(boolean obfuscate, Collection<UserInfo> collection, int maxLen){

		StringBuilder builder = new StringBuilder();
		builder.append("[");
		int i=0;
		for (Iterator<UserInfo> iterator = collection
				.iterator(); iterator.hasNext() && i< maxLen;i++) {
			if (i > 0)
				builder.append(", ");
			UserInfo currUser = iterator.next();
			String userName = currUser.getUserName();
			builder.append(obfuscate ? HttpUtils.encrypt(userName) : userName );
		}
		builder.append("]");
		return builder.toString();
	}
	
	
	
	
	/**
	 * This overload has no length limit, and a null array throws NullPointerException.
	 */
	public static String printUsers(boolean obfuscate, String[] collection){

		StringBuilder builder = new StringBuilder();
		builder.append("[");
		
		for (int i =0 ;i < collection.length;i++) {
			if (i > 0)
				builder.append(", ");
			String userName = collection[i];
			builder.append(obfuscate ? HttpUtils.encrypt(userName) : userName );
		}
		builder.append("]");
		return builder.toString();
	}
	
	public static List<Group> groupVOsToGroups(GroupVO []  groups) {
		// Lists.transform returns a view backed by the array: each access re-applies the function.
		// A null input instead gets a new mutable empty list.
		return groups ==null ? (List<Group>)Lists.<Group>newArrayList() : Lists.transform(Arrays.asList(groups), new Function<GroupVO, Group> () {
			@Override
			public Group apply (GroupVO arg0) {
				return arg0.group();
			}
		});
	}
	
	
	public static List<Role> roleVOsToRoles(RoleVO []  roles) {
		// Same lazy view as groupVOsToGroups; every element access calls role() on the matching
		// array entry.
		return roles ==null ? (List<Role>)Lists.<Role>newArrayList() : Lists.transform(Arrays.asList(roles), new Function<RoleVO, Role> () {
			@Override
			public Role apply (RoleVO arg0) {
				return arg0.role();
			}
		});
	}
	
	
	public static GroupVO [] groupsToGroupVOs(Collection<Group>  groups) {
		// toArray copies the transformed view, so the result is a fresh array of new wrappers that
		// share the underlying Group objects.
		return groups == null ? null : Collections2.transform(groups, new Function<Group, GroupVO> () {
			@Override
			public GroupVO apply (Group arg0) {
				return new GroupVO(arg0);
			}
		}).toArray(new GroupVO[groups.size()]);
	}
	
	public static GroupInfoVO [] groupsToGroupInfoVOs(Collection<Group>  groups) {
		return groups == null ? null : Collections2.transform(groups, new Function<Group, GroupInfoVO> () {
			@Override
			public GroupInfoVO apply (Group arg0) {
				return new GroupInfoVO(arg0);
			}
		}).toArray(new GroupInfoVO[groups.size()]);
	}
	
	public static RoleVO [] rolesToRoleVOs(Collection<Role>  groups) {
		// Despite the parameter name this takes roles. A null collection yields null rather than
		// an empty array.
		return groups == null ? null : Collections2.transform(groups, new Function<Role, RoleVO> () {
			@Override
			public RoleVO apply (Role arg0) {
				return new RoleVO(arg0);
			}
		}).toArray(new RoleVO[groups.size()]);
	}
	
	
	public static List<UserInfo> userVOsToUsers(UserVO []  users) {
		// Lazy view like the other array-to-list helpers; each element is the UserInfo already
		// wrapped by its UserVO.
		return users == null ? (List<UserInfo>)Lists.<UserInfo>newArrayList() : Lists.transform(Arrays.asList(users), new Function<UserVO, UserInfo> () {
			@Override
			public UserInfo apply (UserVO arg0) {
				return arg0.user();
			}
		});
	}

	
	public static UserVO [] usersToUserVOs(Collection<UserInfo>  users) {
		// Each call creates new UserVO wrappers. A null collection yields null, which
		// GroupInfoVO.getUsers passes on.
		return users == null ? null : Collections2.transform(users, new Function<UserInfo, UserVO> () {
			@Override
			public UserVO apply (UserInfo arg0) {
				return new UserVO(arg0);
			}
		}).toArray(new UserVO[users.size()]);
	}

	public static void onUserConfigurationChange() {
		// Assumes the installed Shiro security manager is a RealmSecurityManager; any other kind
		// fails this cast.
		RealmSecurityManager securityManager = (RealmSecurityManager) SecurityUtils.getSecurityManager();
		Collection<Realm> realms = securityManager.getRealms();
		// Only realms that are instances of UserRealm have their caches cleared; every other realm
		// is skipped.
		for (Realm  realm : realms) {
			if (realm instanceof UserRealm) {
				((IUserRealm)realm).clearAllCache();
			}
		}
	}

}
