/*
 * Declares the user-management operations on groups, users, roles and published reports, plus the
 * revision-version lookups that InitDatabase relies on. UMServiceFactory supplies the
 * implementation.
 */
package com.welmerix.rubix.user.management;

import com.welmerix.rubix.hibernate.SessionContext;
import com.welmerix.rubix.user.management.pojo.Group;
import com.welmerix.rubix.user.management.pojo.Publication;
import com.welmerix.rubix.user.management.pojo.Role;
import com.welmerix.rubix.user.management.pojo.UserInfo;

import java.util.List;
import java.util.Set;

public interface IUMService {

	// UserGroup related functions
	List<Group> getGroups(List<String> names);

	List<UserInfo> getUsersByGroup(List<String> groupNames);
	
	Group createGroup(Group group);

	Group modifyGroup(Group group, List<UserInfo> addedUsers, List<UserInfo> removedUsers);

	void deleteGroup(Group group);

	// PublishedReport Related Functions
    Publication modifyPublication(Publication publication);

    List<Publication> publishReports(List<Publication> publications);

    List<Publication> getPublications(String apName);

    Publication getPublication(int publicationId);

	// User related functions
	UserInfo createUser(UserInfo user);

	UserInfo modifyUser(UserInfo userInfo, List<Group> addedGroups, List<Group> removedGroups, List<Role> addedRoles,  List<Role> removedRoles, boolean updatePassword);

	void deleteUser(UserInfo user);
	
	List<UserInfo> getUsersByName(List<String> names);

	Set<Role> getUserRoles(String userName);

	// Role related functions
	Role createRole(Role role);

	void deleteRole(Role role);

	List<Role> getRoles(List<Integer> roleIds);

	Role modifyRole(Role role, List<UserInfo> addedUsers, List<UserInfo> removedUsers, List<Group> addedGroups, List<Group> removedGroups);

	Role getRole(Integer roleId);
	
	boolean isPasswordSystemGenerated(String userName, String password);
	
	boolean ifNewAndOldPasswordAreDifferent(String userName, String password);
	
	/**
	 * InitDatabase passes null for both the solution name and the cluster id to get the widest
	 * scope. It passes only the solution for a narrower scope and both for this cluster, and it
	 * treats a null return as no recorded version.
	 */
	public String getUmPreviousRevisionVersion(SessionContext database, String solutionName, String rubixClusterId);

	/**
	 * Uses the same scoping as getUmPreviousRevisionVersion, but for the solution schema version.
	 */
	public String getSolutionPreviousRevisionVersion(SessionContext database, String solutionName, String rubixClusterId);
}
