/*
 * Drives the running program as its clients do: AMF calls to LoginServiceRubix,
 * UsrManagementService and RubixPermissionService, and plain HTTP requests for .swf files and
 * SSOServlet. Each test creates its own users through ProgramUnderTest, names them with the RUN
 * suffix, and grants role permissions with grant. It then checks the login responses, the session,
 * and the refusal codes that assertRefused reads from the AMF fault data. The browser and AMF
 * sides share one session through Client, which copies Set-Cookie headers into the cookies the AMF
 * connection sends. The SSO and PAM tests point the libpam.dir system property at a directory and
 * clear it again in finally.
 */
package com.welmerix.rubix.usermanagement;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welmerix.rubix.ProgramUnderTest;
import com.welmerix.rubix.user.management.UserManagementServiceF;
import com.welmerix.rubix.user.management.login.LoginRequestVO;
import com.welmerix.rubix.user.management.login.LoginResponseVO;
import com.welmerix.rubix.user.management.ui.GroupInfoVO;
import com.welmerix.rubix.user.management.ui.UserInfoVO;
import com.welmerix.rubix.user.permission.impl.ModulePermission;
import com.welmerix.rubix.user.permission.impl.ServicePermission;
import com.welmerix.rubix.user.permission.remote.vo.ModulePermissionVO;
import com.welmerix.rubix.user.permission.remote.vo.ServiceOperationVO;
import com.welmerix.rubix.user.permission.remote.vo.ServicePermissionVO;
import com.welmerix.rubix.user.permission.service.FieldValueVO;
import com.welmerix.rubix.user.permission.service.PermissionVO;

import flex.messaging.io.amf.client.AMFConnection;
import flex.messaging.io.amf.client.exceptions.ServerStatusException;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Logins, sessions and the user management of the program as the README starts it, called as a
 * Flex client calls them (AMF: LoginServiceRubix, UsrManagementService) and as a browser calls
 * them (HTTP: a protected .swf through SessionFilter, SSOServlet).
 */
public class ProgramLoginTest {

	/**
	 * Millisecond clock in base 36, so each run makes new user names; for example 1000 ms gives
	 * "rs".
	 */
	private static final String RUN = Long.toString(System.currentTimeMillis(), 36);

	@BeforeClass
	public static void start() throws Exception {
		// Starts the program once for the class; ProgramUnderTest.start also returns the base URL
		// that get and the redirect checks build on.
		ProgramUnderTest.start();
	}

	@Test
	public void passwordLoginGivesTheUsersGroupsAndRolesAndAWrongOneItsCode() throws Exception {
		String user = "pwd" + RUN;
		// ProgramUnderTest.createUser gives the user a group and a role named after it with
		// "-group" and "-role", which the login response must list.
		ProgramUnderTest.createUser(user, "Secret-1");
		LoginResponseVO response = (LoginResponseVO) ProgramUnderTest.amf().call("LoginServiceRubix.login", request(user, "Secret-1"));
		assertEquals(user, response.getUserName());
		assertEquals("PASSWORD", response.getLoginType());
		assertArrayEquals(new String[] { user + "-group" }, response.getGroupNames());
		assertArrayEquals(new String[] { user + "-role" }, response.getRoleNames());

		// A wrong password is refused with the INVALID_CREDENTIALS code, not with a generic
		// failure.
		assertRefused("INVALID_CREDENTIALS", ProgramUnderTest.amf(), "LoginServiceRubix.login", request(user, "Secret-2"));
		// the schema scripts' admin: its password was set by the scripts, so its first login asks for a new one
		assertRefused("CHANGE_PASSWORD_PROMPT", ProgramUnderTest.amf(), "LoginServiceRubix.login", request("admin", "admin"));
	}

	@Test
	public void aUserTheAdminMakesIsAskedForANewPasswordAtFirstLogin() throws Exception {
		// Logged in with read and write on UserManagementService, so createUser and getUsers over
		// this connection pass the service checks.
		AMFConnection admin = userManager("umadmin" + RUN);
		UserInfoVO made = new UserInfoVO();
		made.setUserName("made" + RUN);
		made.setPassword("Generated-1");
		made.setEnabled(true);
		made.setTimeZone("UTC");
		admin.call("UsrManagementService.createUser", made);
		boolean listed = false;
		// Ors the match over every listed user, so the new user may appear anywhere in the list.
		for (Object listedUser : (List<?>) admin.call("UsrManagementService.getUsers")) {
			listed |= ((UserInfoVO) listedUser).getUserName().equals("made" + RUN);
		}
		assertTrue(listed);

		AMFConnection amf = ProgramUnderTest.amf();
		LoginRequestVO request = request("made" + RUN, "Generated-1");
		// The first login with the password the admin set is refused with CHANGE_PASSWORD_PROMPT,
		// and the same request, sent again with a new password added, then logs the user in.
		assertRefused("CHANGE_PASSWORD_PROMPT", amf, "LoginServiceRubix.login", request);
		request.setNewPassword("Chosen-2");
		assertEquals("made" + RUN, ((LoginResponseVO) amf.call("LoginServiceRubix.login", request)).getUserName());
		// The store must now hold the encrypted form of the chosen password, computed the same way
		// through getEncryptedValue.
		assertEquals(UserManagementServiceF.getEncryptedValue("Chosen-2"),
				UserManagementServiceF.getInstance().getUserByName("made" + RUN).getPassword());
	}

	@Test
	public void userManagementIsRefusedToAUserWithoutItsServicePermission() throws Exception {
		String user = "plain" + RUN;
		ProgramUnderTest.createUser(user, "Secret-1");
		AMFConnection amf = ProgramUnderTest.amf(user, "Secret-1");
		GroupInfoVO group = new GroupInfoVO();
		group.setGroupName("refused" + RUN);
		// Without the service permission, a write is refused with the WRITE code of
		// UserManagementService and a read with its READ code.
		assertRefused("UserManagementService:WRITE", amf, "UsrManagementService.createGroup", group);
		assertRefused("UserManagementService:READ", amf, "UsrManagementService.getUsers");
	}

	@Test
	public void theSessionLastsUntilLogoutAndACallAfterItIsRefused() throws Exception {
		String user = "session" + RUN;
		ProgramUnderTest.createUser(user, "Secret-1");
		AMFConnection amf = ProgramUnderTest.amf(user, "Secret-1");
		// validateSession over the logged-in connection names the session's user.
		assertEquals(user, ((LoginResponseVO) amf.call("LoginServiceRubix.validateSession", new LoginRequestVO())).getUserName());

		// resetPassword takes the current password along with the new one in the same request.
		LoginRequestVO change = request(user, "Secret-1");
		change.setNewPassword("Secret-2");
		amf.call("LoginServiceRubix.resetPassword", change);
		LoginRequestVO timeZone = new LoginRequestVO();
		timeZone.setTimeZone("Asia/Kolkata");
		amf.call("LoginServiceRubix.setTimeZone", timeZone);
		assertEquals(UserManagementServiceF.getEncryptedValue("Secret-2"), UserManagementServiceF.getInstance().getUserByName(user).getPassword());
		assertEquals("Asia/Kolkata", UserManagementServiceF.getInstance().getUserByName(user).getTimeZone());

		// After signout, the same connection's session is no longer valid.
		amf.call("LoginServiceRubix.signout", new LoginRequestVO());
		assertRefused("INVALID_SESSION", amf, "LoginServiceRubix.validateSession", new LoginRequestVO());
	}

	@Test
	public void sessionFilterRefusesAProtectedSwfOutsideTheUsersModules() throws Exception {
		String user = "swf" + RUN;
		ProgramUnderTest.createUser(user, "Secret-1");
		grant(user, ModulePermission.MODULE_PERMISSION, modules("Reports;reports.swf"));
		// A Client, so that the session cookie set by the AMF login can be sent on the plain HTTP
		// requests below.
		Client client = ProgramUnderTest.amf(new Client());
		client.call("LoginServiceRubix.login", request(user, "Secret-1"));

		// past the filter, the files are not there
		assertEquals(404, get("/rubix/reports.swf", client.cookies()).getResponseCode());
		// 404 means SessionFilter passed the request on: reports.swf is in the user's modules, and
		// main.swf is passed too.
		assertEquals(404, get("/rubix/main.swf", client.cookies()).getResponseCode());
		HttpURLConnection refused = get("/rubix/admin.swf", client.cookies());
		// admin.swf is outside the user's modules and is refused with 500, and so is reports.swf
		// without a session cookie.
		assertEquals(500, refused.getResponseCode());
		assertEquals(500, get("/rubix/reports.swf", null).getResponseCode());
	}

	@Test
	public void ssoArtifactSignsInAndRedirectsAndAnUnknownOneGoesToTheErrorPage() throws Exception {
		String user = "sso" + RUN;
		ProgramUnderTest.createUser(user, "Secret-1");
		File pamDir = Files.createTempDirectory("pam").toFile();
		File artifacts = new File(pamDir, "rubixd.artifacts");
		// One artifact line of the form artifact:value:user; the SSO servlet looks the artifact up
		// in the rubixd.artifacts file under libpam.dir.
		Files.write(artifacts.toPath(), ("art-" + RUN + ":rubix.1234:" + user).getBytes(StandardCharsets.UTF_8));
		System.setProperty("libpam.dir", pamDir.getPath());
		try {
			HttpURLConnection known = get("/SSOServlet?artifactId=art-" + RUN, null);
			// Redirects are not followed by get, so the 302 and its Location can be checked; the
			// Set-Cookie headers of this response carry the SSO session.
			assertEquals(302, known.getResponseCode());
			assertEquals(ProgramUnderTest.start() + "/", known.getHeaderField("Location"));
			Client amf = ProgramUnderTest.amf(new Client());
			amf.take(known.getHeaderFields().get("Set-Cookie"));
			LoginResponseVO session = (LoginResponseVO) amf.call("LoginServiceRubix.validateSession", new LoginRequestVO());
			assertEquals(user, session.getUserName());
			assertEquals("SSO", session.getLoginType());

			HttpURLConnection unknown = get("/SSOServlet?artifactId=unknown-" + RUN, null);
			// An artifact missing from the file is redirected to the error page, with the failure
			// code in the query string.
			assertEquals(ProgramUnderTest.start() + "/ssoError.html?code=PAM_AUTHENTICATION_FAILURE", unknown.getHeaderField("Location"));
			assertEquals(200, get("/ssoError.html?code=PAM_AUTHENTICATION_FAILURE", null).getResponseCode());
		} finally {
			System.clearProperty("libpam.dir");
			// The file is deleted before its directory, because a directory that still holds a
			// file cannot be deleted.
			artifacts.delete();
			pamDir.delete();
		}
	}

	/** ldapuser of the PAM stand-in's shipped users (stubs/pam) takes the schema scripts' ldapDefaultUser's group, role and time zone. */
	@Test
	public void pamLoginTakesTheDefaultUsersGroupsAndTimeZoneAndAWrongPasswordIsRefused() throws Exception {
		// The stub users under stubs/pam, found below the rubix.test.home property or the working
		// directory when that property is unset.
		System.setProperty("libpam.dir", new File(System.getProperty("rubix.test.home", "."), "stubs/pam").getPath());
		try {
			LoginResponseVO response = (LoginResponseVO) ProgramUnderTest.amf().call("LoginServiceRubix.login", request("ldapuser", "ldap-secret"));
			assertEquals("ldapuser", response.getUserName());
			// PAM logins report the LDAP login type and take the group, role and time zone of
			// ldapDefaultUser.
			assertEquals("LDAP", response.getLoginType());
			assertArrayEquals(new String[] { "ldapDefaultUser" }, response.getGroupNames());
			assertArrayEquals(new String[] { "ldapDefaultUser" }, response.getRoleNames());
			assertEquals("UTC", response.getTimeZone());
			assertRefused("INVALID_CREDENTIALS", ProgramUnderTest.amf(), "LoginServiceRubix.login", request("ldapuser", "wrong"));
		} finally {
			System.clearProperty("libpam.dir");
		}
	}

	/** An AMF client that shares its session cookie with a browser of the same user. */
	static class Client extends AMFConnection {
		/**
		 * Keeps the name and value of each Set-Cookie header: the part before the first ";" is
		 * split at the first "=" only, so a value holding "=" stays whole; a cookie with Max-Age=0
		 * is not stored.
		 */
		void take(List<String> setCookies) {
			if (cookies == null) {
				cookies = new HashMap<String, String>();
			}
			for (String setCookie : setCookies) {
				String[] cookie = setCookie.split(";")[0].split("=", 2);
				if (!setCookie.contains("Max-Age=0")) {
					cookies.put(cookie[0], cookie[1]);
				}
			}
		}

		/**
		 * Joins the stored cookies into one Cookie header, for example "a=1; b=2".
		 */
		String cookies() {
			StringBuilder header = new StringBuilder();
			for (Map.Entry<String, String> cookie : cookies.entrySet()) {
				header.append(header.length() == 0 ? "" : "; ").append(cookie.getKey()).append('=').append(cookie.getValue());
			}
			return header.toString();
		}
	}

	/** A logged-in user whose role may read and change users, groups and roles, as the scripts' admin may. */
	private static AMFConnection userManager(String user) throws Exception {
		// The user's role gets read and write on UserManagementService before the login, so the
		// session returned already holds them.
		ProgramUnderTest.createUser(user, "Secret-1");
		ServiceOperationVO operation = new ServiceOperationVO();
		operation.setServiceTypeId("UserManagementService");
		operation.setCanRead(true);
		operation.setCanWrite(true);
		ServicePermissionVO services = new ServicePermissionVO();
		services.setOperations(Arrays.asList(operation));
		grant(user, ServicePermission.SERVICE_PERMISSION, services);
		return ProgramUnderTest.amf(user, "Secret-1");
	}

	/** Gives the user's role a permission, over AMF as the administration does (RubixPermissionService). */
	private static void grant(String user, String permissionName, Object value) throws Exception {
		FieldValueVO field = new FieldValueVO();
		field.setFieldValue(value);
		PermissionVO permission = new PermissionVO();
		permission.setPermissionName(permissionName);
		permission.setFieldValues(field);
		// Users made by ProgramUnderTest.createUser have their own single role, so the first role
		// is the one to change.
		int roleId = UserManagementServiceF.getInstance().getUserByName(user).getRoles().iterator().next().getId();
		ProgramUnderTest.amf().call("RubixPermissionService.updateRolePermissionBulk", roleId, Arrays.asList(permission));
	}

	private static ModulePermissionVO modules(String... modules) {
		ModulePermissionVO vo = new ModulePermissionVO();
		vo.setModules(Arrays.asList(modules));
		return vo;
	}

	private static HttpURLConnection get(String path, String cookies) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL(ProgramUnderTest.start() + path).openConnection();
		// Redirects are not followed, so tests can read the 302 status and the Location header;
		// the connect and read timeouts keep a stalled server from hanging the test.
		http.setInstanceFollowRedirects(false);
		http.setConnectTimeout(10000);
		http.setReadTimeout(30000);
		// With null no Cookie header is sent, which is how the tests make a request without a
		// session.
		if (cookies != null) {
			http.setRequestProperty("Cookie", cookies);
		}
		return http;
	}

	private static LoginRequestVO request(String user, String password) {
		LoginRequestVO request = new LoginRequestVO();
		request.setUserName(user);
		request.setPassword(password);
		return request;
	}

	/** The refusal as a Flex client reads it: an error whose root cause (an ASObject here) names the code. */
	private static void assertRefused(String code, AMFConnection amf, String operation, Object... arguments) throws Exception {
		// Turned off for this call and back on in finally, because the same connection is used for
		// later calls. A call that succeeds reaches fail, whose AssertionError is not a
		// ServerStatusException and so is not caught here.
		amf.setInstantiateTypes(false);
		try {
			amf.call(operation, arguments);
			fail(operation + " must be refused with " + code);
		} catch (ServerStatusException e) {
			assertTrue(String.valueOf(e.getData()), String.valueOf(e.getData()).contains(code));
		} finally {
			amf.setInstantiateTypes(true);
		}
	}
}
