package com.welmerix.rubix.user.shiro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welmerix.rubix.user.management.UmTestSupport;
import com.welmerix.rubix.user.management.UserManagementServiceF;
import com.welmerix.rubix.user.management.service.UserManagementService;
import com.welmerix.rubix.user.management.utils.HttpUtils;
import com.welmerix.rubix.user.management.vo.LoginRequest;
import com.welmerix.rubix.user.permission.IPermissionTemplate;
import com.welmerix.rubix.user.permission.impl.ModulePermission;
import com.welmerix.rubix.user.permission.impl.ServicePermission;
import com.welmerix.rubix.user.permission.remote.vo.ModulePermissionVO;
import com.welmerix.rubix.user.permission.remote.vo.ServiceOperationVO;
import com.welmerix.rubix.user.permission.remote.vo.ServicePermissionVO;
import com.welmerix.rubix.user.permission.service.FieldValueVO;
import com.welmerix.rubix.user.permission.service.PermissionService;
import com.welmerix.rubix.user.permission.service.PermissionVO;

import java.util.Arrays;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import rubix.exception.RubixException;

/**
 * What a signed-in user may call and open: service permissions by name through the permission
 * resolver, and protected .swf files by the module permissions of the user's role, checked as
 * SessionFilter has the user management service check each request.
 */
public class AuthorizationTest {

	private static IPermissionTemplate template;

	@BeforeClass
	public static void setUp() {
		LoginTestSupport.setUp();
		template = LoginTestSupport.template();
	}

	@After
	public void endRequest() {
		HttpUtils.recycle();
	}

	@Test
	public void userManagementWriteNeedsTheRolesWritePermission() {
		String admin = "umadmin" + UmTestSupport.RUN;
		String reader = "umreader" + UmTestSupport.RUN;
		// the template grants services together with modules: both roles hold one
		userWith(admin, modules("Admin;admin.swf"), service("UserManagementService", true, true));
		userWith(reader, modules("Admin;admin.swf"), service("UserManagementService", true, false));

		Subject subject = signIn(admin);
		assertTrue(subject.isPermitted("UserManagementService:WRITE"));

		subject = signIn(reader);
		assertTrue(subject.isPermitted("UserManagementService:READ"));
		assertFalse(subject.isPermitted("UserManagementService:WRITE"));
	}

	@Test
	public void protectedSwfNeedsTheModuleThatNamesIt() {
		String user = "swf" + UmTestSupport.RUN;
		userWith(user, modules("Reports;reports.swf"));
		signIn(user);
		HttpUtils.setLoginInfo(user);
		UserManagementService um = new UserManagementService(template);

		um.validateResourceAccess("/rubix/reports.swf");
		um.validateResourceAccess("/rubix/main.swf");
		try {
			um.validateResourceAccess("/rubix/admin.swf");
			fail("a protected .swf outside the user's modules must be refused");
		} catch (RubixException e) {
			assertEquals("USER_NOT_AUTHORIZED", e.getCode());
		}
	}

	private static void userWith(String userName, PermissionVO... permissions) {
		LoginTestSupport.createUser(userName, "Generated-1");
		int roleId = UserManagementServiceF.getInstance().getUserByName(userName).getRoles().iterator().next().getId();
		for (PermissionVO permission : permissions) {
			new PermissionService(template).updateRolePermission(roleId, permission);
		}
	}

	private static Subject signIn(String userName) {
		LoginTestSupport.newClient();
		LoginRequest request = new LoginRequest();
		request.setUserName(userName);
		request.setPassword("Generated-1");
		Subject subject = SecurityUtils.getSubject();
		subject.login(new LoginRequestToken(request));
		return subject;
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

	private static PermissionVO permission(String name, Object value) {
		FieldValueVO field = new FieldValueVO();
		field.setFieldValue(value);
		PermissionVO permission = new PermissionVO();
		permission.setPermissionName(name);
		permission.setFieldValues(field);
		return permission;
	}
}
