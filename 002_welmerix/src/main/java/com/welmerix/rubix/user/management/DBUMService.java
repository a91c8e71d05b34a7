/*
 * Stores user-management data through Hibernate: roles, groups and users with the links between
 * them, report publications for users and groups, password-history checks and revision-version
 * lookups. Most methods get a session from SessionFactory for SessionContext.DISTRIBUTED, begin a
 * transaction and commit on success. Their finally block passes the session to
 * rollbackIfStillOpen, so a thrown exception leaves the open transaction to that call. Writes are
 * guarded by version checks: the caller's copy of a user, group or role must carry the stored
 * version, or the method throws the matching *_CONCURRENT_MODIFICATION code. getUsersByName joins
 * an active transaction, so write methods use it for lookups inside their own work.
 */
package com.welmerix.rubix.user.management;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.welmerix.rubix.hibernate.SessionContext;
import com.welmerix.rubix.hibernate.SessionFactory;
import com.welmerix.rubix.user.management.exceptions.UserManagementException;
import com.welmerix.rubix.user.management.exceptions.UserManagementExceptionConstants;
import com.welmerix.rubix.user.management.login.SessionManager;
import com.welmerix.rubix.user.management.pojo.Group;
import com.welmerix.rubix.user.management.pojo.Publication;
import com.welmerix.rubix.user.management.pojo.Role;
import com.welmerix.rubix.user.management.pojo.UserHistory;
import com.welmerix.rubix.user.management.pojo.UserInfo;
import com.welmerix.rubix.user.management.ui.GroupInfoVO;
import com.welmerix.rubix.user.management.ui.RoleVO;
import com.welmerix.rubix.user.management.ui.UserInfoVO;
import com.welmerix.rubix.user.management.ui.UserManagementUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.hibernate.exception.ConstraintViolationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no per-instance state; every call obtains its session from SessionFactory.
 */
public class DBUMService implements IUMService {

	/**
	 * Used only for the debug row counts written by updatePublicationForDeleteUsersGroups.
	 */
	private static Logger logger = LoggerFactory.getLogger(DBUMService.class);
	
	/**
	 * Inserts the role and adds it to each listed user and group, all in one transaction. It
	 * returns the caller's object after commit.
	 */
	@Override
	public Role createRole(Role roleInfo){

		Session session = com.welmerix.rubix.hibernate.SessionFactory.getInstance(SessionContext.DISTRIBUTED).getSession();
		session.beginTransaction();

		try {

			// The flush sends the insert at once, so a unique-key clash raises
			// ConstraintViolationException here and is reported as ROLE_EXISTS. A violation that
			// surfaces later, at commit, is not translated.
			try {
				session.save(roleInfo);
				session.flush();
			} catch (ConstraintViolationException e) {
				throw new UserManagementException(UserManagementExceptionConstants.ROLE_EXISTS.name(), new RoleVO(roleInfo));
			}

			// Each user is reloaded by name and must still carry the version the caller saw. The
			// role is added to the loaded user, not to the caller's copy. get(0) always has an
			// element, because getUsersByName throws INVALID_USER for a name with no match.
			if (roleInfo.getUsers() != null) {
				for(UserInfo user : roleInfo.getUsers()) {

					UserInfo existUser = getUsersByName(Collections.singletonList(user.getUserName())).get(0);
					if (existUser.getVersion() != user.getVersion()) {
						throw new UserManagementException(UserManagementExceptionConstants.USER_CONCURRENT_MODIFICATION.name(), new UserInfoVO(user));
					}
					existUser.addRole(roleInfo);
					session.update(existUser);
				}
			}

			// Groups are looked up by primary key (the group name). An unknown name throws
			// INVALID_GROUP before any version comparison.
			if (roleInfo.getGroups() != null) {
				for(Group group : roleInfo.getGroups()) {

					Group existGroup = (Group) session.get(Group.class, group.getGroupName());
					if (existGroup == null) {
						throw new UserManagementException(UserManagementExceptionConstants.INVALID_GROUP.name(), new GroupInfoVO(group));
					}
					if (existGroup.getVersion() != group.getVersion()) {
						throw new UserManagementException(UserManagementExceptionConstants.GROUP_CONCURRENT_MODIFICATION.name(), new GroupInfoVO(group));
					}
					existGroup.addRole(roleInfo);
					session.update(existGroup);
				}
			}

			// The change notification runs only after a successful commit. Any exception above
			// skips it and leaves the transaction for the finally block.
			session.getTransaction().commit();
			UserManagementUtility.onUserConfigurationChange();

			return roleInfo;
		} finally {
			rollbackIfStillOpen(session);
		}
	}

	/**
	 * Follows the same steps as createRole, but only users are linked. A duplicate name at the
	 * flush becomes GROUP_EXISTS.
	 */
	@Override
	public Group createGroup(Group groupInfo) {

		Session session = SessionFactory.getInstance(SessionContext.DISTRIBUTED).getSession();
		session.beginTransaction();

		try {
			try {
				session.save(groupInfo);
				session.flush();
			} catch (ConstraintViolationException e) {
				throw new UserManagementException(UserManagementExceptionConstants.GROUP_EXISTS.name(), new GroupInfoVO(groupInfo));
			}

			if (groupInfo.getUsers() != null) {
				for(UserInfo user : groupInfo.getUsers()) {

					UserInfo existUser = getUsersByName(Collections.singletonList(user.getUserName())).get(0);
					if (existUser.getVersion() != user.getVersion()) {
						throw new UserManagementException(UserManagementExceptionConstants.USER_CONCURRENT_MODIFICATION.name(), new UserInfoVO(user));
					}
					existUser.addGroup(groupInfo);
					session.update(existUser);
				}
			}

			session.getTransaction().commit();
			UserManagementUtility.onUserConfigurationChange();

			return groupInfo;
		} finally {
			rollbackIfStillOpen(session);
		}
	}

	/**
	 * An unknown group name or role id throws INVALID_GROUP or INVALID_ROLE before the user row is
	 * inserted.
	 */
	@Override
	public UserInfo createUser(UserInfo userInfo){
		Session session = SessionFactory.getInstance(SessionContext.DISTRIBUTED).getSession();
		session.beginTransaction();

		try {
			// load the user's groups and roles in this session (the ones sent carry no roles or
			// members, and updating them would drop those links)
			if (userInfo.getGroups() != null) {
				Set<Group> groups = new HashSet<Group>();
				for(Group group : userInfo.getGroups()) {

					Group existGroup = (Group) session.get(Group.class, group.getGroupName());
					if (existGroup == null) {
						throw new UserManagementException(UserManagementExceptionConstants.INVALID_GROUP.name(), new GroupInfoVO(group));
					}
					groups.add(existGroup);
				}
				userInfo.setGroups(groups);
			}

			if (userInfo.getRoles() != null) {
				Set<Role> roles = new HashSet<Role>();
				for(Role role : userInfo.getRoles()) {

					Role existRole = (Role) session.get(Role.class, role.getId());
					if (existRole == null) {
						throw new UserManagementException(UserManagementExceptionConstants.INVALID_ROLE.name(), new RoleVO(role));
					}
					roles.add(existRole);
				}
				userInfo.setRoles(roles);
			}

			// The groups and roles are loaded above, before the save, so the new user's links
			// point at instances bound to this session. The flush turns a duplicate name into
			// USER_EXISTS.
			try {
				session.save(userInfo);
				session.flush();
			} catch (ConstraintViolationException e) {
				throw new UserManagementException(UserManagementExceptionConstants.USER_EXISTS.name(), new UserInfoVO(userInfo));
			}

			session.getTransaction().commit();
			UserManagementUtility.onUserConfigurationChange();
			return userInfo;
		} finally {
			rollbackIfStillOpen(session);
		}
	}

	/**
	 * Removes the role's links from every user and group that still references it, then deletes
	 * the role. Each linked user or group must match the version held in the role's own
	 * collection.
	 */
	@Override
	public void deleteRole(Role roleInfo) {
		Session session = SessionFactory.getInstance(SessionContext.DISTRIBUTED).getSession();
		session.beginTransaction();

		try {
			Role existRole = (Role) session.get(Role.class, roleInfo.getId());
			if (existRole == null) {
				throw new UserManagementException(UserManagementExceptionConstants.INVALID_ROLE.name(), new RoleVO(roleInfo));
			}
			if (existRole.getVersion() != roleInfo.getVersion()) {
				throw new UserManagementException(UserManagementExceptionConstants.ROLE_CONCURRENT_MODIFICATION.name(), new RoleVO(roleInfo));
			}

			if (existRole.getUsers() != null) {
				for(UserInfo user : existRole.getUsers()) {

					// getUsersByName joins this transaction because one is active. Its finally
					// block therefore leaves that transaction alone.
					UserInfo existUser = getUsersByName(Collections.singletonList(user.getUserName())).get(0);
					if (existUser.getVersion() != user.getVersion()) {
						throw new UserManagementException(UserManagementExceptionConstants.USER_CONCURRENT_MODIFICATION.name(), new UserInfoVO(user));
					}
					existUser.removeRole(roleInfo);
				}
			}

			if (existRole.getGroups() != null) {
				for(Group group : existRole.getGroups()) {

					Group existGroup = (Group) session.get(Group.class, group.getGroupName());
					if (existGroup == null) {
						throw new UserManagementException(UserManagementExceptionConstants.INVALID_GROUP.name(), new GroupInfoVO(group));
					}
					if (existGroup.getVersion() != group.getVersion()) {
						throw new UserManagementException(UserManagementExceptionConstants.GROUP_CONCURRENT_MODIFICATION.name(), new GroupInfoVO(group));
					}
					existGroup.removeRole(roleInfo);
				}
			}

			// The delete comes after the unlinking, so no user or group in this session still
			// points at the removed role.
			session.delete(existRole);
			session.getTransaction().commit();
			UserManagementUtility.onUserConfigurationChange();
		} finally {
			rollbackIfStillOpen(session);
		}
	}

	/**
	 * Unlinks the group from its users and roles and clears its publication rows, then deletes it.
	 * Every step fails the whole call on a missing entity or a version mismatch.
	 */
	@Override
	public void deleteGroup(Group groupInfo){

		// The helper takes lists, so the single name is wrapped in one. Passing null for users
		// skips the publication_user delete.
		List<String> deleteGroups = new ArrayList<>();
		deleteGroups.add(groupInfo.getGroupName());

		Session session = SessionFactory.getInstance(SessionContext.DISTRIBUTED).getSession();
		session.beginTransaction();

		try {
			Group existGroup = (Group) session.get(Group.class, groupInfo.getGroupName());
			if (existGroup == null) {
				throw new UserManagementException(UserManagementExceptionConstants.INVALID_GROUP.name(), new GroupInfoVO(groupInfo));
			}
			if (existGroup.getVersion() != groupInfo.getVersion()) {
				throw new UserManagementException(UserManagementExceptionConstants.GROUP_CONCURRENT_MODIFICATION.name(), new GroupInfoVO(groupInfo));
			}

			if (existGroup.getUsers() != null) {
				for(UserInfo user : existGroup.getUsers()) {

					UserInfo existUser = getUsersByName(Collections.singletonList(user.getUserName())).get(0);
					if (existUser.getVersion() != user.getVersion()) {
						throw new UserManagementException(UserManagementExceptionConstants.USER_CONCURRENT_MODIFICATION.name(), new UserInfoVO(user));
					}
					existUser.removeGroup(groupInfo);
					session.update(existUser);
				}
			}

			// Role links are dropped from the group side only, after each role is confirmed to
			// exist with its recorded version.
			if (existGroup.getRoles() != null) {
				for(Role role : existGroup.getRoles()) {

					Role existRole = (Role) session.get(Role.class, role.getId());
					if (existRole == null) {
						throw new UserManagementException(UserManagementExceptionConstants.INVALID_ROLE.name(), new RoleVO(role));
					}
					if (existRole.getVersion() != role.getVersion()) {
						throw new UserManagementException(UserManagementExceptionConstants.ROLE_CONCURRENT_MODIFICATION.name(), new RoleVO(role));
					}
					existGroup.removeRole(existRole);
				}
			}

			// The publication links for this group are removed in this transaction, after the
			// checks above, so a failed group delete keeps them.
			updatePublicationForDeleteUsersGroups(null,deleteGroups);
			session.delete(existGroup);
			session.getTransaction().commit();
			UserManagementUtility.onUserConfigurationChange();
		} finally {
			rollbackIfStillOpen(session);
		}
	}

	/**
	 * Detaches the user from groups and roles on both sides of each link, removes the user's
	 * publication rows, then deletes the user.
	 */
	@Override
	public void deleteUser(UserInfo userInfo){
		
		List<String> deleteUsers = new ArrayList<>();
		deleteUsers.add(userInfo.getUserName());
		Session session = SessionFactory.getInstance(SessionContext.DISTRIBUTED).getSession();
		session.beginTransaction();

		try {
			// Unlike the group and role deletes, a missing user is reported by getUsersByName as
			// INVALID_USER.
			UserInfo existUser = getUsersByName(Collections.singletonList(userInfo.getUserName())).get(0);
			if (existUser.getVersion() != userInfo.getVersion()) {
				throw new UserManagementException(UserManagementExceptionConstants.USER_CONCURRENT_MODIFICATION.name(), new UserInfoVO(userInfo));
			}

			Set<Group> groups = existUser.getGroups();
			if (groups != null) {
				// An explicit iterator is needed: removing from the set inside a for-each loop
				// would throw ConcurrentModificationException.
				for(Iterator<Group> itr = groups.iterator() ; itr.hasNext(); ) {

					Group group = itr.next();
					// A group whose users collection is null stays in the user's set. Otherwise
					// the group leaves the user's set and the user leaves the group's set, so
					// neither side keeps a link to the deleted row.
					if (group.getUsers() != null) {
						itr.remove();
						group.getUsers().remove(existUser);
					}
				}
			}

			Set<Role> roles = existUser.getRoles();

			if (roles != null) {
				// Same two-sided removal for roles, with the same null rule.
				for(Iterator<Role> itr = roles.iterator() ; itr.hasNext(); ) {

					Role role = itr.next();
					if (role.getUsers() != null) {
						itr.remove();
						role.getUsers().remove(existUser);
					}
				}
			}

			// Same for the user's publication links: they are removed in this transaction, after
			// the user is looked up and checked.
			updatePublicationForDeleteUsersGroups(deleteUsers,null);
			session.delete(existUser);
			session.getTransaction().commit();
			UserManagementUtility.onUserConfigurationChange();
		} finally {
			rollbackIfStillOpen(session);
		}
	}

	/**
	 * Returns the roles with the given ids. A null or empty list applies no restriction and
	 * returns every role.
	 */
	@Override
	public List<Role> getRoles(List<Integer> roleIds) {

		Session session = SessionFactory.getInstance(SessionContext.DISTRIBUTED).getSession();
		session.beginTransaction();

		try {
			Criteria activeCrit = session.createCriteria(Role.class);
			if (roleIds != null && roleIds.size() > 0) {
				activeCrit.add(Restrictions.in("id", roleIds));
			}
			// SELECT fetch loads the groups and users collections with separate queries, not
			// joins, so each role appears once in the criteria result.
			activeCrit.setFetchMode("groups", FetchMode.SELECT);
			activeCrit.setFetchMode("users", FetchMode.SELECT);

			@SuppressWarnings("unchecked")
			List<Role> activeRoles = activeCrit.list();
			// The result is copied into a new ArrayList before the commit.
			List<Role> foundRoles = new ArrayList<Role>(activeRoles);
			session.getTransaction().commit();
			return foundRoles;
		} finally {
			rollbackIfStillOpen(session);
		}
	}

	/**
	 * Reads one role by primary key. Session.get returns null when no role has that id.
	 */
	@Override
	public Role getRole(Integer roleId) {

		Session session = SessionFactory.getInstance(SessionContext.DISTRIBUTED).getSession();
		session.beginTransaction();

		try {
			Role role = (Role) session.get(Role.class, roleId);
			return role;
		} finally {
			rollbackIfStillOpen(session);
		}
	}

	/**
	 * A null or empty list returns every group through getAllGroups.
	 */
	@Override
	public List<Group> getGroups(List<String> groupNames) {
		Session session = com.welmerix.rubix.hibernate.SessionFactory.getInstance(SessionContext.DISTRIBUTED).getSession();
		session.beginTransaction();

		try {
			if (groupNames == null || groupNames.isEmpty()) {
				return getAllGroups();
			} else {
				List<Group> groups = new ArrayList<Group>();
				// Groups are returned in input order, and a name given twice appears twice. The
				// first unknown name stops the loop with INVALID_GROUP; its VO carries only that
				// name.
				for(String groupName : groupNames) {
					Group g = (Group) session.get(Group.class, groupName);
					if (g != null) {
						groups.add(g);
					} else {
						GroupInfoVO groupInfo = new GroupInfoVO();
						groupInfo.setGroupName(groupName);
						throw new UserManagementException(UserManagementExceptionConstants.INVALID_GROUP.name(), groupInfo);
					}
				}
				session.getTransaction().commit();
				return groups;
			}
		} finally {
			rollbackIfStillOpen(session);
		}
	}
	/**
	 * Delegates to SessionManager. The finally blocks call it on both normal and exceptional
	 * exits.
	 */
	private void rollbackIfStillOpen(Session session) {
		SessionManager.rollbackIfStillOpen(session);
	}

	/**
	 * The cacheable criteria may use the query cache. Passing the list through a HashSet removes
	 * repeated entries, so the order is the set's iteration order, not the query's.
	 */
	private List<UserInfo> getAllUsers() {
		Session session = SessionFactory.getInstance(SessionContext.DISTRIBUTED).getSession();
		Criteria criteria = session.createCriteria(UserInfo.class).setCacheable(true);

		try {
			@SuppressWarnings("unchecked")
			List<UserInfo> users = Lists.newArrayList(Sets.newHashSet(criteria.list()));
			session.getTransaction().commit();
			return users;
		} finally {
			rollbackIfStillOpen(session);
		}
	}

	/**
	 * Same deduplication as getAllUsers, applied to groups.
	 */
	private List<Group> getAllGroups() {
		Session session = SessionFactory.getInstance(SessionContext.DISTRIBUTED).getSession();
		Criteria criteria = session.createCriteria(Group.class).setCacheable(true);

		try {
			@SuppressWarnings("unchecked")
			List<Group> grps = Lists.newArrayList(Sets.newHashSet(criteria.list()));
			session.getTransaction().commit();
			return grps;
		} finally {
			rollbackIfStillOpen(session);
		}
	}

	/**
	 * Concatenates the members of each named group, so a user in two of the named groups appears
	 * twice. A null or empty list returns all users.
	 */
	@Override
	public List<UserInfo> getUsersByGroup(List<String> groupNames) {
		Session session = com.welmerix.rubix.hibernate.SessionFactory.getInstance(SessionContext.DISTRIBUTED).getSession();
		session.beginTransaction();

		try {
			if (groupNames == null || groupNames.isEmpty()) {
				return getAllUsers();
			} else {
				List<UserInfo> users = new ArrayList<UserInfo>();
				for(String groupName : groupNames) {
					Group g = (Group) session.get(Group.class, groupName);
					if (g != null) {
						if (g.getUsers() != null) {
							users.addAll(g.getUsers());
						}
					} else {
						GroupInfoVO groupInfo = new GroupInfoVO();
						groupInfo.setGroupName(groupName);
						throw new UserManagementException(UserManagementExceptionConstants.INVALID_GROUP.name(), groupInfo);
					}
				}
				session.getTransaction().commit();
				return users;
			}
		} finally {
			rollbackIfStillOpen(session);
		}
	}

	/**
	 * Lower-cases both sides, so "Alice" and "alice" match the same row.
	 */
	private static final String getUserByNameQuery_caseInsensitive = "from UserInfo where lower(userName) = lower(:userName)";

	/**
	 * Callers in this class pass one name and take get(0). A non-empty input always yields at
	 * least one user per name, or INVALID_USER.
	 */
	@Override
	public List<UserInfo> getUsersByName(List<String> userNames) {
		Session session = com.welmerix.rubix.hibernate.SessionFactory.getInstance(SessionContext.DISTRIBUTED).getSession();
		// When the factory's session already has an active transaction, the lookup runs inside it.
		// Only a transaction begun here is handed to rollbackIfStillOpen at the end, and nothing
		// is committed.
		boolean isTransactionStartedHere = false;
		if (!session.getTransaction().isActive()) {
			session.beginTransaction();
			isTransactionStartedHere = true;
		}

		try {

			List<UserInfo> users = new ArrayList<UserInfo>();
			if (userNames == null || userNames.isEmpty()) {
				return getAllUsers();
			} else {

				for(String userName : userNames) {
					List<UserInfo> internalList = new ArrayList<UserInfo>();
					// The flag is read on every call. In case-insensitive mode one name can return
					// several rows, and all of them are kept.
					if ( UMProperties.IS_CASE_INSENSETIVE.getBooleanValue()) {
						Query query = (session.createQuery(getUserByNameQuery_caseInsensitive));
						query.setParameter("userName", userName);

						@SuppressWarnings("unchecked")
						List<UserInfo> list = query.list();
						internalList.addAll(list);
						
					} else {
						// In case-sensitive mode the name is the primary key, so at most one user
						// matches.
						UserInfo u = (UserInfo) session.get(UserInfo.class, userName);
						if (u != null) {
							internalList.add(u);
						}
					}
					if (!internalList.isEmpty()) {
						users.addAll(internalList);
					} else {
						UserInfoVO userInfo = new UserInfoVO();
						userInfo.setUserName(userName);
						throw new UserManagementException(UserManagementExceptionConstants.INVALID_USER.name(), userInfo);
					}
				}
				return users;
			}
		} finally {
			if (isTransactionStartedHere) {
				rollbackIfStillOpen(session);
			}
		}
	}

	/**
	 * Checks the role's version, then adds or removes it on the listed users and groups. Each list
	 * may be null to skip it.
	 */
	@Override
	public Role modifyRole(Role roleInfo, List<UserInfo> addUsers, List<UserInfo> deleteUsers, List<Group> addGroups, List<Group> deleteGroups) {
		Session session = com.welmerix.rubix.hibernate.SessionFactory.getInstance(SessionContext.DISTRIBUTED).getSession();
		session.beginTransaction();

		// Declared outside the try so the id is still available after the finally block.
		Role existRole;

		try {

			existRole = (Role) session.get(Role.class, roleInfo.getId());
			if (existRole == null) {
				throw new UserManagementException(UserManagementExceptionConstants.INVALID_ROLE.name(), new RoleVO(roleInfo));
			}
			if (existRole.getVersion() != roleInfo.getVersion()) {
				throw new UserManagementException(UserManagementExceptionConstants.ROLE_CONCURRENT_MODIFICATION.name(), new RoleVO(roleInfo));
			}

			if (addUsers != null) {
				for(UserInfo user : addUsers) {

					// Each user must match the caller's version. The concurrency exception carries
					// the loaded user, not the caller's copy.
					UserInfo existUser = getUsersByName(Collections.singletonList(user.getUserName())).get(0);
					if (existUser.getVersion() != user.getVersion()) {
						throw new UserManagementException(UserManagementExceptionConstants.USER_CONCURRENT_MODIFICATION.name(), new UserInfoVO(existUser));
					}
					existUser.addRole(existRole);
					session.update(existUser);
				}
			}
			if (deleteUsers != null) {
				for(UserInfo user : deleteUsers) {

					UserInfo existUser = getUsersByName(Collections.singletonList(user.getUserName())).get(0);
					if (existUser.getVersion() != user.getVersion()) {
						throw new UserManagementException(UserManagementExceptionConstants.USER_CONCURRENT_MODIFICATION.name(), new UserInfoVO(existUser));
					}
					existUser.removeRole(existRole);
					session.update(existUser);
				}
			}

			if (addGroups != null) {
				for(Group group : addGroups) {

					// Group additions and removals follow the same pattern as users: look up by
					// name, check the version, update.
					Group existGroup = (Group) session.get(Group.class, group.getGroupName());
					if (existGroup == null) {
						throw new UserManagementException(UserManagementExceptionConstants.INVALID_GROUP.name(), new GroupInfoVO(group));
					}
					if (existGroup.getVersion() != group.getVersion()) {
						throw new UserManagementException(UserManagementExceptionConstants.GROUP_CONCURRENT_MODIFICATION.name(), new GroupInfoVO(existGroup));
					}
					existGroup.addRole(existRole);
					session.update(existGroup);
				}
			}

			if (deleteGroups != null) {
				for(Group group : deleteGroups) {

					Group existGroup = (Group) session.get(Group.class, group.getGroupName());
					if (existGroup == null) {
						throw new UserManagementException(UserManagementExceptionConstants.INVALID_GROUP.name(), new GroupInfoVO(group));
					}
					if (existGroup.getVersion() != group.getVersion()) {
						throw new UserManagementException(UserManagementExceptionConstants.GROUP_CONCURRENT_MODIFICATION.name(), new GroupInfoVO(existGroup));
					}
					existGroup.removeRole(existRole);
					session.update(existGroup);
				}
			}

			session.getTransaction().commit();
			UserManagementUtility.onUserConfigurationChange();
		} finally {
			rollbackIfStillOpen(session);
		}
		// Re-reads the role in a fresh transaction after the commit, so the caller gets the stored
		// state.
		return getRole(existRole.getId());
	}

	/**
	 * Adds or removes the listed users to or from the group after a version check, then returns
	 * the session-loaded group.
	 */
	@Override
	public Group modifyGroup(Group groupInfo, List<UserInfo> addUsers, List<UserInfo> deleteUsers) {
		Session session = SessionFactory.getInstance(SessionContext.DISTRIBUTED).getSession();
		session.beginTransaction();

		try {

			Group existGroup = (Group) session.get(Group.class, groupInfo.getGroupName());
			if (existGroup == null) {
				throw new UserManagementException(UserManagementExceptionConstants.INVALID_GROUP.name(), new GroupInfoVO(groupInfo));
			}
			if (existGroup.getVersion() != groupInfo.getVersion()) {
				throw new UserManagementException(UserManagementExceptionConstants.GROUP_CONCURRENT_MODIFICATION.name(), new GroupInfoVO(groupInfo));
			}

			if (addUsers != null) {
				for(UserInfo user : addUsers) {

					UserInfo existUser = getUsersByName(Collections.singletonList(user.getUserName())).get(0);
					if (existUser.getVersion() != user.getVersion()) {
						throw new UserManagementException(UserManagementExceptionConstants.USER_CONCURRENT_MODIFICATION.name(), new UserInfoVO(existUser));
					}
					existUser.addGroup(existGroup);
					session.update(existUser);
				}
			}

			if (deleteUsers != null) {
				for(UserInfo user : deleteUsers) {

					UserInfo existUser = getUsersByName(Collections.singletonList(user.getUserName())).get(0);
					if (existUser.getVersion() != user.getVersion()) {
						throw new UserManagementException(UserManagementExceptionConstants.USER_CONCURRENT_MODIFICATION.name(), new UserInfoVO(existUser));
					}
					existUser.removeGroup(existGroup);
					session.update(existUser);
				}
			}

			session.getTransaction().commit();
			UserManagementUtility.onUserConfigurationChange();
			return existGroup;
		} finally {
			rollbackIfStillOpen(session);
		}
	}

	/**
	 * Applies the group and role edits, login data, password and profile fields to the stored
	 * user, then writes them with one update.
	 */
	@Override
	public UserInfo modifyUser(UserInfo userInfo, List<Group> addGroups, List<Group> deleteGroups, List<Role> addRoles, List<Role> deleteRoles, boolean createHistory) {

		Session session = SessionFactory.getInstance(SessionContext.DISTRIBUTED).getSession();
		session.beginTransaction();

		try {

			UserInfo existUser = getUsersByName(Collections.singletonList(userInfo.getUserName())).get(0);
			if (existUser.getVersion() != userInfo.getVersion()) {
				throw new UserManagementException(UserManagementExceptionConstants.USER_CONCURRENT_MODIFICATION.name(), new UserInfoVO(userInfo));
			}

			// The group and role changes only modify existUser's sets. They reach the database
			// through the update at the end.
			if (addGroups != null) {
				for(Group group : addGroups) {

					Group existGroup = (Group) session.get(Group.class, group.getGroupName());
					if (existGroup == null) {
						throw new UserManagementException(UserManagementExceptionConstants.INVALID_GROUP.name(), new GroupInfoVO(group));
					}
					if (existGroup.getVersion() != group.getVersion()) {
						throw new UserManagementException(UserManagementExceptionConstants.GROUP_CONCURRENT_MODIFICATION.name(), new GroupInfoVO(existGroup));
					}
					existUser.addGroup(existGroup);
				}
			}

			if (deleteGroups != null) {
				for(Group group : deleteGroups) {

					Group existGroup = (Group) session.get(Group.class, group.getGroupName());
					if (existGroup == null) {
						throw new UserManagementException(UserManagementExceptionConstants.INVALID_GROUP.name(), new GroupInfoVO(group));
					}
					if (existGroup.getVersion() != group.getVersion()) {
						throw new UserManagementException(UserManagementExceptionConstants.GROUP_CONCURRENT_MODIFICATION.name(), new GroupInfoVO(existGroup));
					}
					existUser.removeGroup(existGroup);
				}
			}

			if (addRoles != null) {
				for(Role role : addRoles) {

					Role existRole = (Role) session.get(Role.class, role.getId());
					if (existRole == null) {
						throw new UserManagementException(UserManagementExceptionConstants.INVALID_ROLE.name(), new RoleVO(role));
					}
					if (existRole.getVersion() != role.getVersion()) {
						throw new UserManagementException(UserManagementExceptionConstants.ROLE_CONCURRENT_MODIFICATION.name(), new RoleVO(existRole));
					}
					existUser.addRole(existRole);
				}
			}

			if (deleteRoles != null) {
				for(Role role : deleteRoles) {

					Role existRole = (Role) session.get(Role.class, role.getId());
					if (existRole == null) {
						throw new UserManagementException(UserManagementExceptionConstants.INVALID_ROLE.name(), new RoleVO(role));
					}
					if (existRole.getVersion() != role.getVersion()) {
						throw new UserManagementException(UserManagementExceptionConstants.ROLE_CONCURRENT_MODIFICATION.name(), new RoleVO(existRole));
					}
					existUser.removeRole(existRole);
				}
			}

			// A login timestamp must come with a host; a missing host throws IllegalStateException
			// and the transaction is left open for rollback.
			if (userInfo.getLastLoginTimeStamp() != null) {
				if (userInfo.getLastLoginHost() == null) {
					throw new IllegalStateException();
				}
				existUser.setLastLoginHost(userInfo.getLastLoginHost());
				existUser.setLastLoginTimeStamp(userInfo.getLastLoginTimeStamp());
			}

			// A null password keeps the stored one. With createHistory, a password that differs
			// from the stored one is also saved as a UserHistory row.
			if (userInfo.getPassword() != null) {
				if (createHistory) {
					if (!userInfo.getPassword().equals(existUser.getPassword())) {
						UserHistory userHistory = new UserHistory(userInfo.getUserName(), userInfo.getPassword());
						session.save(userHistory);
					}
				}

				existUser.setPassword(userInfo.getPassword());
			}
			// These three fields are always copied, so a null email or time zone in userInfo
			// replaces the stored value.
			existUser.setEmail(userInfo.getEmail());
			existUser.setEnabled(userInfo.isEnabled());
			existUser.setTimeZone(userInfo.getTimeZone());
			session.update(existUser);
			session.getTransaction().commit();
			UserManagementUtility.onUserConfigurationChange();
			return existUser;
		} finally {
			rollbackIfStillOpen(session);
		}

	}

	/**
	 * A publication with no groups and no users is deleted; otherwise its state is written.
	 */
	@Override
	public Publication modifyPublication(Publication publication) {

		Session session = SessionFactory.getInstance(SessionContext.DISTRIBUTED).getSession();
		session.beginTransaction();

		try {
			if (publication.getGroups().size() == 0 && publication.getUsers().size() == 0) {
				session.delete(publication);
			} else {
				session.update(publication);
			}

			session.getTransaction().commit();

			// Re-read after the commit. After a delete, Session.get finds nothing and null is
			// returned.
			publication = getPublication(publication.getReportId());
			UserManagementUtility.onUserConfigurationChange();
		} finally {
			rollbackIfStillOpen(session);
		}
		return publication;
	}

	/**
	 * Saves or updates each publication, then reloads them by report id in a second transaction.
	 */
	@Override
	public List<Publication> publishReports(List<Publication> publications) {
		Session session = SessionFactory.getInstance(SessionContext.DISTRIBUTED).getSession();
		session.beginTransaction();

		try {
			for (Publication publication : publications) {
				session.saveOrUpdate(publication);
			}
			session.getTransaction().commit();
			// session is reassigned so the finally block acts on the second transaction, not the
			// committed one.
			session = SessionFactory.getInstance(SessionContext.DISTRIBUTED).getSession();
			session.beginTransaction();
			// Collections2.transform gives a view of the inputs' report ids, used as the IN list
			// below.
			Function<Publication, Integer> function = new Function<Publication, Integer>() {

				@Override
				public Integer apply(Publication input) {
					return input.getReportId();
				}
			};

			Criteria criteria = session.createCriteria(Publication.class).add(Restrictions.in("reportId", Collections2.transform(publications, function)));
			@SuppressWarnings("unchecked")
			List<Publication> results = criteria.list();

			// The reloaded list replaces the input, in the order the query returns.
			publications = results;
			session.getTransaction().commit();
		} finally {
			rollbackIfStillOpen(session);
		}
		return publications;
	}

	/**
	 * Returns the publications addressed to the user directly or to any of the user's groups.
	 */
	@Override
	public List<Publication> getPublications(String userName) {
		Session session = SessionFactory.getInstance(SessionContext.DISTRIBUTED).getSession();
		session.beginTransaction();
		List<Publication> validUserPublications = new ArrayList<Publication>();
		List<Publication> validGroupPublications = new ArrayList<Publication>();
		try { 
			UserInfo loggedUser = getUsersByName(Collections.singletonList(userName)).get(0);
			Set<Group> groups = loggedUser.getGroups();
			String[] groupNames = new String[groups.size()];
			int i=0;
			for (Group grp:groups) {
				groupNames[i++] = grp.getGroupName();
			}
			// Joins publications to their users and keeps those linked to this user name.
			Criteria usersCriteria = session.createCriteria(Publication.class).createCriteria("users").add(Restrictions.in("userName", new String[] { userName }));

			validUserPublications = usersCriteria.list();

			// The group query runs only when the user belongs to at least one group, so no empty
			// IN list is issued.
			if (groupNames.length != 0) {
				Criteria groupsCriteria = session.createCriteria(Publication.class).createCriteria("groups").add(Restrictions.in("groupName", groupNames));

				validGroupPublications = groupsCriteria.list();
			}
			// The HashSet merges the two results, so a publication reached both directly and
			// through a group appears once.
			Set<Publication> allValidPublications = new HashSet<Publication>();
			allValidPublications.addAll(validUserPublications);
			allValidPublications.addAll(validGroupPublications);
			List<Publication> publications = new ArrayList<Publication>();

			publications.addAll(allValidPublications);
			session.getTransaction().commit();
			return publications;
		} finally {
			rollbackIfStillOpen(session);
		}
	}

	/**
	 * Either list may be null to skip that kind. Rows are removed from the join tables by native
	 * SQL in the caller's transaction when one is active, otherwise in one committed here.
	 */
	private void updatePublicationForDeleteUsersGroups(List<String> userNames, List<String> groupNames) {
		Session session = SessionFactory.getInstance(SessionContext.DISTRIBUTED).getSession();
		boolean isTransactionStartedHere = false;
		if (!session.getTransaction().isActive()) {
			session.beginTransaction();
			isTransactionStartedHere = true;
		}
		
		if(userNames != null){
			for(String userName : userNames){
				// Native SQL removes the join rows directly, without loading any Publication. The
				// affected-row count is logged and may be zero.
				Query query = session.createSQLQuery("delete from publication_user where userName= :userName");
				query.setString("userName", userName);
				int rowCount = query.executeUpdate();
				logger.debug(rowCount + " number of records got deleted from table publication_user for userName="+userName);
			}
		}
		if(groupNames != null){
			for(String groupName : groupNames){
				Query query = session.createSQLQuery("delete from publication_group where groupName= :groupName");
				query.setString("groupName", groupName);
				int rowCount = query.executeUpdate();
				logger.debug(rowCount + " number of records got deleted from table publication_group for groupName="+groupName);
			}
		}
		// Commits only a transaction it began. Inside a caller's transaction, these deletes commit
		// or roll back with the caller's work.
		if (isTransactionStartedHere) {
			session.getTransaction().commit();
		}
	}

	/**
	 * Session.get returns null for an unknown report id.
	 */
	@Override
	public Publication getPublication(int reportID) {
		Session session = SessionFactory.getInstance(SessionContext.DISTRIBUTED).getSession();
		session.beginTransaction();

		try {
			Publication publication = (Publication) session.get(Publication.class, reportID);

			session.getTransaction().commit();
			return publication;
		} finally {
			rollbackIfStillOpen(session);
		}
	}

	/**
	 * Unions the user's direct roles with the roles of each of the user's groups. A role reached
	 * more than once appears once in the set.
	 */
	@Override
	public Set<Role> getUserRoles(String userName) {
		Set<Role> roles = new HashSet<Role>();
		List<String> users = new ArrayList<String>();
		users.add(userName);
		List<UserInfo> userVOs = getUsersByName(users);
		UserInfo user = userVOs.get(0);
		roles.addAll(user.getRoles());
		Set<Group> groups = user.getGroups();
		for (Group group : groups) {
			roles.addAll(group.getRoles());
		}
		return roles;
	}

	/**
	 * Chosen once, when the class is initialised. Unlike getUsersByName, this query does not
	 * follow later changes to the case-insensitivity flag.
	 */
	private static final String getPasswordHistoryQuery = UMProperties.IS_CASE_INSENSETIVE.getBooleanValue() ?
			"select password from UserHistory where lower(userName) = lower(:userName) order by creationTimeStamp desc" :
				"select password from UserHistory where userName = :userName order by creationTimeStamp desc";

	/**
	 * Compares the password with the newest history entry only; setMaxResults(1) after the
	 * descending sort picks it. modifyUser with createHistory records each newly set password, so
	 * the newest entry is the last password set that way.
	 */
	@Override
	public boolean isPasswordSystemGenerated(String userName, String password) {

		Session session = SessionFactory.getInstance(SessionContext.DISTRIBUTED).getSession();
		session.beginTransaction();
		try {
			Query query = session.createQuery(getPasswordHistoryQuery);
			query.setParameter("userName", userName);
			query.setMaxResults(1);
			@SuppressWarnings("unchecked")
			List<String> list = query.list();
			session.getTransaction().commit();
			// Returns true when the user has no history or the password differs from the newest
			// entry. With a newest entry "b", password "b" gives false and "a" gives true.
			return (list.size() == 0 || !password.equals(list.get(0)));
		} finally {
			rollbackIfStillOpen(session);
		}
	}

	/**
	 * Returns true only when a non-empty password differs from the password stored on the user.
	 */
	@Override
	public boolean ifNewAndOldPasswordAreDifferent(String userName, String password) {
		// Null or empty input returns false without opening a session.
		if (password == null || password.equals("")) {
			return false;
		}
		Session session = SessionFactory.getInstance(SessionContext.DISTRIBUTED).getSession();
		session.beginTransaction();

		try {
			// getUsersByName joins this transaction, and the commit here ends it before the
			// comparison.
			UserInfo userInfo = getUsersByName(Collections.singletonList(userName)).get(0);
			session.getTransaction().commit();
			if (!password.equals(userInfo.getPassword())) {
				return true;
			}
		} finally {
			SessionManager.rollbackIfStillOpen(session);
		}
		return false;
	}

	/**
	 * Returns the greatest value of the given column, as ordered by InitDatabase.verCompareTo, or
	 * null when no row matches.
	 */
	private String getPreviousRevisionVersion(SessionContext context, String column, String solutionName, String rubixClusterId) {

		// The cluster filter is only added inside the solutionName branch, so a cluster id without
		// a solution name is rejected.
		if (solutionName == null && rubixClusterId != null) 
			throw new IllegalArgumentException("'solutionName' can't be null when 'rubixClusterId' is not");

		// Uses the caller's context, not DISTRIBUTED, and joins an active transaction the same way
		// getUsersByName does.
		Session session = SessionFactory.getInstance(context).getSession();
		boolean isTransactionStartedHere = false;
		if (!session.getTransaction().isActive()) {
			session.beginTransaction();
			isTransactionStartedHere = true;
		}

		try {
			StringBuilder str = new StringBuilder();
			// The column name is inserted into the HQL text, while the filter values are bound as
			// parameters. With no solutionName, every row is read.
			str.append("select " + column + " from UserManagementRevisionHistory");
			if (solutionName != null) {
				str.append( " where solutionName = :solutionName");
				if (rubixClusterId != null) {
					str.append(" and rubixClusterId = :rubixClusterId");
				}
			}

			Query query = session.createQuery(str.toString());

			if (solutionName != null) {
				query.setParameter("solutionName", solutionName);
				if (rubixClusterId != null) {
					query.setParameter("rubixClusterId", rubixClusterId);
				}
			}

			@SuppressWarnings("unchecked")
			List<String> list = query.list();

			if (!CollectionUtils.isNotEmpty(list)) {
				return null;
			}

			// The sort is ascending under verCompareTo, so the last element is the greatest. For
			// example, if that method orders "1.2" after "1.10", "1.2" is returned.
			Collections.sort(list, new Comparator<String>() {

				@Override
				public int compare(String s1, String s2) {
					return InitDatabase.verCompareTo(s1, s2);
				}
			});

			return list.get(list.size()-1);
		} finally {
			if (isTransactionStartedHere) {
				rollbackIfStillOpen(session);
			}
		}
	}

	/**
	 * Reads the previous user-management version column.
	 */
	@Override
	public String getUmPreviousRevisionVersion(SessionContext context, String solutionName, String rubixClusterId) {
		return getPreviousRevisionVersion(context, "umVersionPreviousVersion", solutionName, rubixClusterId);
	}

	/**
	 * Reads the previous solution version column.
	 */
	@Override
	public String getSolutionPreviousRevisionVersion(SessionContext context, String solutionName, String rubixClusterId) {
		return getPreviousRevisionVersion(context, "solutionPreviousVersion", solutionName, rubixClusterId);
	}
}
