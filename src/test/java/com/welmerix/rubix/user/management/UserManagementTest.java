/*
 * Exercises user management end to end against the store UmTestSupport prepares, signed in as a
 * user manager whose name carries the run suffix. The VO-level service handles users, groups and
 * roles. The singleton UserManagementServiceF works on stored objects, for publications and for
 * lookups by name. Every created name ends in RUN, so a rerun against a database that keeps
 * earlier rows does not meet its own old entries. Helpers create groups and roles through the
 * service and find them again by scanning the full lists, returning null when a name is absent.
 */
package com.welmerix.rubix.user.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welmerix.rubix.user.management.exceptions.UserManagementException;
import com.welmerix.rubix.user.management.pojo.Group;
import com.welmerix.rubix.user.management.pojo.Publication;
import com.welmerix.rubix.user.management.pojo.Role;
import com.welmerix.rubix.user.management.pojo.UserInfo;
import com.welmerix.rubix.user.management.service.UserManagementService;
import com.welmerix.rubix.user.management.ui.GroupInfoVO;
import com.welmerix.rubix.user.management.ui.GroupVO;
import com.welmerix.rubix.user.management.ui.ModifyUserRequest;
import com.welmerix.rubix.user.management.ui.RoleVO;
import com.welmerix.rubix.user.management.ui.UserInfoVO;
import com.welmerix.rubix.user.permission.impl.ModulePermission;
import com.welmerix.rubix.user.permission.impl.ServicePermission;
import com.welmerix.rubix.user.permission.remote.vo.ModulePermissionVO;
import com.welmerix.rubix.user.permission.remote.vo.ServicePermissionVO;
import com.welmerix.rubix.user.permission.service.FieldValueVO;
import com.welmerix.rubix.user.permission.service.PermissionVO;
import com.welmerix.rubix.user.shiro.LoginTestSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.shiro.util.ThreadContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Users, groups and roles through UserManagementService, publications through
 * UserManagementServiceF.
 */
public class UserManagementTest {

	private static final String RUN = UmTestSupport.RUN;

	/**
	 * Shared by all tests and helpers. It is set in setUp, which must run before any of them.
	 */
	private static UserManagementService service;

	@BeforeClass
	public static void setUp() {
		service = new UserManagementService(UmTestSupport.setUp());
		// Binds a Shiro subject to this thread; signOut unbinds it after the last test.
		LoginTestSupport.signInUserManager("umtest" + RUN);
	}

	@AfterClass
	public static void signOut() {
		ThreadContext.unbindSubject();
	}

	@Test
	public void usersGroupsAndRolesAreCreatedListedModifiedAndDeleted() {
		GroupInfoVO group = group("sales" + RUN);
		RoleVO role = role("analyst" + RUN, "Reports;report.swf");
		// The role's permissions come back holding the module string unchanged.
		assertEquals(Arrays.asList("Reports;report.swf"), modules(role.getPermissions()));

		UserInfoVO user = new UserInfoVO();
		user.setUserName("alice" + RUN);
		user.setPassword("secret");
		user.setEnabled(true);
		user.setEmail("alice@mail.example");
		user.setTimeZone("UTC");
		user.setGroups(new GroupVO[] { group });
		user.setRoles(new RoleVO[] { role });
		service.createUser(user);

		UserInfoVO listed = find(service.getUsers(), "alice" + RUN);
		// Listing returns the stored, encrypted password, not the plain text.
		assertEquals(UserManagementServiceF.getEncryptedValue("secret"), listed.getPassword());
		assertEquals("sales" + RUN, listed.getGroups()[0].getGroupName());
		assertEquals("analyst" + RUN, listed.getRoles()[0].getRoleName());

		// Kept both to build a stale request later and to show that the modification raised the
		// version.
		int oldVersion = listed.getVersion();
		listed.setPassword("changed");
		listed.setEnabled(false);
		listed.setTimeZone("Asia/Kolkata");
		ModifyUserRequest leaveGroup = new ModifyUserRequest();
		leaveGroup.setUserInfo(listed);
		// deleteGroups removes the membership, so the modified user has no groups left.
		leaveGroup.setDeleteGroups(new GroupVO[] { findGroup("sales" + RUN) });
		UserInfoVO modified = service.modifyUser(leaveGroup);
		assertEquals(UserManagementServiceF.getEncryptedValue("changed"), modified.getPassword());
		assertFalse(modified.isEnabled());
		assertEquals("Asia/Kolkata", modified.getTimeZone());
		assertEquals(0, modified.getGroups().length);
		assertTrue(modified.getVersion() > oldVersion);

		// a change made from the old version is refused
		UserInfoVO stale = new UserInfoVO(UserManagementServiceF.getInstance().getUserByName("alice" + RUN));
		// Loaded fresh, then given the old version. The service compares versions and refuses the
		// change with USER_CONCURRENT_MODIFICATION.
		stale.setVersion(oldVersion);
		stale.setEnabled(true);
		ModifyUserRequest staleRequest = new ModifyUserRequest();
		staleRequest.setUserInfo(stale);
		try {
			service.modifyUser(staleRequest);
			fail();
		} catch (UserManagementException e) {
			assertEquals("USER_CONCURRENT_MODIFICATION", e.getCode());
		}
		// The refused request tried to enable the user, so the user stays disabled.
		assertFalse(UserManagementServiceF.getInstance().getUserByName("alice" + RUN).isEnabled());

		service.deleteUser(modified);
		service.deleteGroup(findGroup("sales" + RUN));
		service.deleteRole(findRole("analyst" + RUN));
		try {
			// A deleted user is reported by an exception, not by null.
			UserManagementServiceF.getInstance().getUserByName("alice" + RUN);
			fail();
		} catch (UserManagementException e) {
			assertEquals("INVALID_USER", e.getCode());
		}
		// findGroup and findRole return null once nothing in the lists matches.
		assertNull(findGroup("sales" + RUN));
		assertNull(findRole("analyst" + RUN));
	}

	@Test
	public void aSecondUserOfTheSameNameIsRefused() {
		UserInfoVO user = new UserInfoVO();
		user.setUserName("carol" + RUN);
		user.setPassword("pw");
		service.createUser(user);
		UserInfoVO again = new UserInfoVO();
		// Differs from carol only in letter case, yet is refused, so user names are compared
		// regardless of case.
		again.setUserName("CAROL" + RUN);
		again.setPassword("pw");
		try {
			service.createUser(again);
			fail();
		} catch (UserManagementException e) {
			assertEquals("USER_EXISTS", e.getCode());
		}
	}

	@Test
	public void aNewMemberOfAGroupKeepsTheGroupsRoles() {
		group("ops" + RUN);
		RoleVO role = new RoleVO();
		role.setRoleName("operator" + RUN);
		// Attaching the group when the role is created is what gives the group this role.
		role.setGroups(new GroupVO[] { findGroup("ops" + RUN) });
		role.setPermissions(permissions("Ops;ops.swf"));
		role = service.createRole(role);

		// the client sends the group by name and version only
		GroupVO sent = new GroupVO();
		// Only name and version are set, so the service has to resolve the stored group from them.
		sent.setGroupName("ops" + RUN);
		sent.setVersion(findGroup("ops" + RUN).getVersion());
		UserInfoVO user = new UserInfoVO();
		user.setUserName("dave" + RUN);
		user.setPassword("pw");
		user.setEnabled(true);
		user.setGroups(new GroupVO[] { sent });
		service.createUser(user);

		// The group now carries the role. The user got no role directly, yet receives it through
		// the group.
		assertEquals("operator" + RUN, findGroup("ops" + RUN).group().getRoles().iterator().next().getRoleName());
		Set<Role> roles = UMServiceFactory.getInstance().getUserRoles("dave" + RUN);
		// role() turns the returned VO into a Role, which is compared with the stored one.
		assertEquals(Collections.singleton(role.role()), roles);
	}

	@Test
	public void reportsArePublishedToUsersAndGroupsAndReadBack() {
		UserManagementServiceF ums = UserManagementServiceF.getInstance();
		Group team = new Group();
		team.setGroupName("team" + RUN);
		ums.createGroup(team);
		UserInfo erin = new UserInfo();
		erin.setUserName("erin" + RUN);
		erin.setPassword("pw");
		erin.setEnabled(true);
		erin.setGroups(new HashSet<Group>(Collections.singleton(team)));
		ums.createUser(erin);
		UserInfo frank = new UserInfo();
		frank.setUserName("frank" + RUN);
		frank.setPassword("pw");
		ums.createUser(frank);

		// The current seconds are reduced below 100000000 and multiplied by 10. The ids therefore
		// stay within int range, and the +1 to +3 offsets of one second never reach the next
		// second's base. A time ending in ...00000042 seconds gives base 420 and ids 421, 422 and
		// 423.
		int base = (int) (System.currentTimeMillis() / 1000 % 100000000) * 10;
		Publication toFrank = publication(base + 1, Collections.singleton(ums.getUserByName("frank" + RUN)), Collections.<Group>emptySet());
		Publication toTeam = publication(base + 2, Collections.<UserInfo>emptySet(), Collections.singleton(team));
		Publication toBoth = publication(base + 3, Collections.singleton(ums.getUserByName("erin" + RUN)), Collections.singleton(team));
		// One saved publication comes back for each of the three sent.
		assertEquals(3, ums.publishReports(Arrays.asList(toFrank, toTeam, toBoth)).size());

		// Erin gets report 2 through the team, and report 3 both directly and through the team,
		// counted once in the set. Frank gets only report 1.
		assertEquals(new HashSet<Integer>(Arrays.asList(base + 2, base + 3)), reportIds(ums.getPublications("erin" + RUN)));
		assertEquals(Collections.singleton(base + 1), reportIds(ums.getPublications("frank" + RUN)));

		// withdrawing every reader deletes the publication
		Publication withdrawn = ums.getPublication(base + 1);
		// Publication 1 had no groups, so clearing its users leaves it with no reader at all.
		withdrawn.getUsers().clear();
		assertNull(ums.modifyPublication(withdrawn));
		assertNull(ums.getPublication(base + 1));

		// a delete refused for a stale version keeps the user's and the group's publication links
		UserInfo staleErin = new UserInfo();
		staleErin.setUserName("erin" + RUN);
		// One above the stored version, so the delete is refused as a concurrent change.
		staleErin.setVersion(ums.getUserByName("erin" + RUN).getVersion() + 1);
		try {
			ums.deleteUser(staleErin);
			fail();
		} catch (UserManagementException e) {
			assertEquals("USER_CONCURRENT_MODIFICATION", e.getCode());
		}
		Group staleTeam = new Group();
		staleTeam.setGroupName("team" + RUN);
		staleTeam.setVersion(findGroup("team" + RUN).getVersion() + 1);
		try {
			ums.deleteGroup(staleTeam);
			fail();
		} catch (UserManagementException e) {
			assertEquals("GROUP_CONCURRENT_MODIFICATION", e.getCode());
		}
		Publication kept = ums.getPublication(base + 3);
		// staleErin holds only the name and a different version. The check therefore passes only
		// if UserInfo equality does not depend on the version.
		assertEquals(Collections.singleton(staleErin), kept.getUsers());
		assertEquals(Collections.singleton(team), kept.getGroups());

		// a deleted user's publication links go with it; the group's stay
		ums.deleteUser(ums.getUserByName("erin" + RUN));
		Publication left = ums.getPublication(base + 3);
		assertTrue(left.getUsers().isEmpty());
		assertEquals(Collections.singleton(team), left.getGroups());
	}

	static GroupInfoVO group(String name) {
		GroupInfoVO group = new GroupInfoVO();
		group.setGroupName(name);
		return service.createGroup(group);
	}

	static RoleVO role(String name, String module) {
		RoleVO role = new RoleVO();
		role.setRoleName(name);
		role.setPermissions(permissions(module));
		return service.createRole(role);
	}

	/**
	 * A role's permissions as the client sends them: one entry per role permission type.
	 */
	static List<PermissionVO> permissions(String module) {
		// Builds one module permission holding the given module string and one service permission
		// with no operations.
		ModulePermissionVO modules = new ModulePermissionVO();
		modules.setModules(Arrays.asList(module));
		ServicePermissionVO services = new ServicePermissionVO();
		services.setOperations(new ArrayList<com.welmerix.rubix.user.permission.remote.vo.ServiceOperationVO>());
		return Arrays.asList(permission(ModulePermission.MODULE_PERMISSION, modules),
				permission(ServicePermission.SERVICE_PERMISSION, services));
	}

	static PermissionVO permission(String name, Object value) {
		FieldValueVO field = new FieldValueVO();
		// The value is wrapped as the field value of a permission carrying the given name.
		field.setFieldValue(value);
		PermissionVO permission = new PermissionVO();
		permission.setPermissionName(name);
		permission.setFieldValues(field);
		return permission;
	}

	private static List<String> modules(List<PermissionVO> permissions) {
		// Takes the modules from the first entry named as a module permission, or returns null
		// when there is none.
		for (PermissionVO permission : permissions) {
			if (ModulePermission.MODULE_PERMISSION.equals(permission.getPermissionName())) {
				return ((ModulePermissionVO) permission.getFieldValues().getFieldValue()).getModules();
			}
		}
		return null;
	}

	private static UserInfoVO find(UserInfoVO[] users, String name) {
		for (UserInfoVO user : users) {
			if (user.getUserName().equals(name)) {
				return user;
			}
		}
		return null;
	}

	/**
	 * Linear scan by exact name. A null result means no match, which the deletion checks rely on.
	 */
	static GroupInfoVO findGroup(String name) {
		for (GroupInfoVO group : service.getGroups()) {
			if (group.getGroupName().equals(name)) {
				return group;
			}
		}
		return null;
	}

	static RoleVO findRole(String name) {
		for (RoleVO role : service.getRoles()) {
			if (role.getRoleName().equals(name)) {
				return role;
			}
		}
		return null;
	}

	private static Publication publication(int reportId, Set<UserInfo> users, Set<Group> groups) {
		Publication publication = new Publication();
		publication.setReportId(reportId);
		// Both sets are copied into new HashSets, so the publication holds changeable sets rather
		// than the caller's immutable singletons or empty sets.
		publication.setUsers(new HashSet<UserInfo>(users));
		publication.setGroups(new HashSet<Group>(groups));
		return publication;
	}

	private static Set<Integer> reportIds(List<Publication> publications) {
		// Collected into a set, so the order of the returned list does not affect the comparisons.
		Set<Integer> ids = new HashSet<Integer>();
		for (Publication publication : publications) {
			ids.add(publication.getReportId());
		}
		return ids;
	}
}
