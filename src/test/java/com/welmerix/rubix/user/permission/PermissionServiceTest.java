/*
 * Stores dimension permissions for users and module and service permissions for roles through
 * PermissionService, then reads them back by user and by role, and checks what the template builds
 * from them. Each test writes its value objects with the builders at the bottom, which wrap a
 * value in a FieldValueVO under a permission name. Reads come back as PermissionVO lists that
 * fieldValue unwraps, and it asserts that exactly one permission is present. Service checks go
 * through template.buildPermissionForType and implies, with a requested ServicePermission made by
 * request.
 */
package com.welmerix.rubix.user.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welmerix.rubix.user.management.UmTestSupport;
import com.welmerix.rubix.user.management.UserManagementServiceF;
import com.welmerix.rubix.user.management.pojo.Role;
import com.welmerix.rubix.user.management.pojo.UserInfo;
import com.welmerix.rubix.user.permission.impl.DimensionPermission;
import com.welmerix.rubix.user.permission.impl.ModulePermission;
import com.welmerix.rubix.user.permission.impl.ServiceOperationConstants;
import com.welmerix.rubix.user.permission.impl.ServicePermission;
import com.welmerix.rubix.user.permission.pojo.ServicePermissionData;
import com.welmerix.rubix.user.permission.remote.vo.DimensionPermmissionVO;
import com.welmerix.rubix.user.permission.remote.vo.ModulePermissionVO;
import com.welmerix.rubix.user.permission.remote.vo.ServiceOperationVO;
import com.welmerix.rubix.user.permission.remote.vo.ServicePermissionVO;
import com.welmerix.rubix.user.permission.service.FieldValueVO;
import com.welmerix.rubix.user.permission.service.PermissionService;
import com.welmerix.rubix.user.permission.service.PermissionVO;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Dimension permissions of users and module and service permissions of roles through
 * PermissionService, and the permissions the template builds from them.
 */
public class PermissionServiceTest {

	/**
	 * Suffix from UmTestSupport appended to each user and role name the tests create.
	 */
	private static final String RUN = UmTestSupport.RUN;

	/**
	 * Set once before any test and shared by all of them; the service below wraps this same
	 * template, and the tests also call it directly, so both paths read one store.
	 */
	private static IPermissionTemplate template;
	private static PermissionService permissions;

	@BeforeClass
	public static void setUp() {
		// UmTestSupport.setUp prepares the user store and returns the template the service is
		// built on.
		template = UmTestSupport.setUp();
		permissions = new PermissionService(template);
	}

	/**
	 * An update adds its rows to the ones already stored: after two updates both rows are held,
	 * and a delete takes away only the row it names.
	 */
	@Test
	public void dimensionPermissionsOfAUserAreAddedReadAndDeleted() {
		String user = "gina" + RUN;
		permissions.updateUserPermission(user, dimension(new int[][] { { 1, 2 } }));
		permissions.updateUserPermission(user, dimension(new int[][] { { 3, 4 } }));
		// The two stored rows are compared through DimensionPermission's converter against a set
		// of lists, so the order the store returns them in is not asserted; the single-row check
		// after the delete compares the array directly.
		assertEquals(new HashSet<List<Integer>>(Arrays.asList(Arrays.asList(1, 2), Arrays.asList(3, 4))),
				DimensionPermission.dimensionConverter.apply(storedDimensions(user)));

		permissions.deleteUserPermission(user, dimension(new int[][] { { 1, 2 } }));
		assertArrayEquals(new int[][] { { 3, 4 } }, storedDimensions(user));
	}

	@Test
	public void aUsersPermissionsCombineThoseOfItsRoles() {
		// Two roles, each given one module and one service: reader may read UserManagementService
		// only, and filterer may write FilterService only.
		Role reader = role("reader" + RUN);
		Role filterer = role("filterer" + RUN);
		permissions.updateRolePermission(reader.getId(), modules("Reports;report.swf"));
		permissions.updateRolePermission(reader.getId(), service("UserManagementService", true, false));
		permissions.updateRolePermission(filterer.getId(), modules("Filters;filter.swf"));
		permissions.updateRolePermission(filterer.getId(), service("FilterService", false, true));

		// Asking for the role's permissions filtered to the service permission name gives one
		// entry, whose first operation must keep the read and write flags exactly as they were
		// stored.
		ServiceOperationVO stored = ((ServicePermissionVO) fieldValue(permissions.getRolePermission(reader.getId(),
				Arrays.asList(ServicePermission.SERVICE_PERMISSION)))).getOperations().get(0);
		assertTrue(stored.isCanRead());
		assertFalse(stored.isCanWrite());

		UserInfo user = new UserInfo();
		user.setUserName("hank" + RUN);
		user.setPassword("pw");
		// The user holds both roles, so the permissions read for it must be the union of theirs.
		user.setRoles(new HashSet<Role>(Arrays.asList(reader, filterer)));
		UserManagementServiceF.getInstance().createUser(user);

		ModulePermissionVO userModules = (ModulePermissionVO) fieldValue(permissions.getPermissionForUser("hank" + RUN,
				Arrays.asList(ModulePermission.MODULE_PERMISSION)));
		// Compared as sets because the order in which the two roles' modules are merged is not
		// asserted.
		assertEquals(new HashSet<String>(Arrays.asList("Reports;report.swf", "Filters;filter.swf")),
				new HashSet<String>(userModules.getModules()));

		// Read and write are checked for each service on its own: read on UserManagementService
		// must not imply write, and write on FilterService must not imply read.
		ServicePermission held = template.buildPermissionForType("hank" + RUN, ServicePermission.class);
		assertTrue(held.implies(request("UserManagementService", ServiceOperationConstants.READ)));
		assertFalse(held.implies(request("UserManagementService", ServiceOperationConstants.WRITE)));
		assertTrue(held.implies(request("FilterService", ServiceOperationConstants.WRITE)));
		assertFalse(held.implies(request("FilterService", ServiceOperationConstants.READ)));

		// Removing a module from the role changes what the user is given at once, so the user's
		// module list drops to the reader's single module.
		permissions.deleteRolePermission(filterer.getId(), modules("Filters;filter.swf"));
		userModules = (ModulePermissionVO) fieldValue(permissions.getPermissionForUser("hank" + RUN,
				Arrays.asList(ModulePermission.MODULE_PERMISSION)));
		assertEquals(Arrays.asList("Reports;report.swf"), userModules.getModules());

		// the permissions of a user without roles take those of a role combined into them
		UserInfo roleless = new UserInfo();
		roleless.setUserName("ivy" + RUN);
		roleless.setPassword("pw");
		roleless.setRoles(new HashSet<Role>());
		UserManagementServiceF.getInstance().createUser(roleless);
		ModulePermission noModules = template.buildPermissionForType("ivy" + RUN, ModulePermission.class);
		noModules.combinePermission(template.buildPermissionForType(reader.getId(), ModulePermission.class));
		assertEquals(Collections.singleton("Reports;report.swf"), noModules.getPermissionData().getModules());
		ServicePermission noServices = template.buildPermissionForType("ivy" + RUN, ServicePermission.class);
		noServices.combinePermission(template.buildPermissionForType(reader.getId(), ServicePermission.class));
		assertTrue(noServices.implies(request("UserManagementService", ServiceOperationConstants.READ)));
	}

	private static Role role(String name) {
		Role role = new Role();
		role.setRoleName(name);
		// createRole returns the stored role, and its id is what the permission calls take.
		return UserManagementServiceF.getInstance().createRole(role);
	}

	private static int[][] storedDimensions(String user) {
		// Called without permission names, so the single entry fieldValue requires shows that the
		// user has nothing stored but its dimension permission.
		List<PermissionVO> found = permissions.getPermissionForUser(user);
		return ((DimensionPermmissionVO) fieldValue(found)).getDimensionFilter();
	}

	private static Object fieldValue(List<PermissionVO> found) {
		assertEquals(1, found.size());
		return found.get(0).getFieldValues().getFieldValue();
	}

	private static ServicePermission request(String serviceType, ServiceOperationConstants operation) {
		// A requested permission for one service and operation, passed to implies of a held
		// permission.
		return new ServicePermission(new ServicePermissionData(-1, serviceType, operation.getValue()), null);
	}

	private static PermissionVO dimension(int[][] rows) {
		DimensionPermmissionVO vo = new DimensionPermmissionVO();
		vo.setDimensionFilter(rows);
		return permission(DimensionPermission.DIMENSION_PERMISSION, vo);
	}

	private static PermissionVO modules(String module) {
		ModulePermissionVO vo = new ModulePermissionVO();
		vo.setModules(Arrays.asList(module));
		return permission(ModulePermission.MODULE_PERMISSION, vo);
	}

	private static PermissionVO service(String serviceType, boolean read, boolean write) {
		ServiceOperationVO operation = new ServiceOperationVO();
		operation.setServiceTypeId(serviceType);
		operation.setCanRead(read);
		operation.setCanWrite(write);
		ServicePermissionVO vo = new ServicePermissionVO();
		vo.setOperations(Arrays.asList(operation));
		return permission(ServicePermission.SERVICE_PERMISSION, vo);
	}

	/**
	 * The shape every update and delete call here takes: the value object goes in a FieldValueVO,
	 * and that goes in a PermissionVO under the permission's name.
	 */
	private static PermissionVO permission(String name, Object value) {
		FieldValueVO field = new FieldValueVO();
		field.setFieldValue(value);
		PermissionVO permission = new PermissionVO();
		permission.setPermissionName(name);
		permission.setFieldValues(field);
		return permission;
	}
}
