/*
 * Takes a freshly created user through HttpLoginService's forced password change on first login.
 * It then sends a change request that repeats the current password, which must fail with its own
 * code.
 */
package com.welmerix.rubix.user.management.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.welmerix.rubix.user.management.UmTestSupport;
import com.welmerix.rubix.user.management.exceptions.LoginException;
import com.welmerix.rubix.user.shiro.LoginTestSupport;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Password changes through the login service the Flex destination delegates to, against the user
 * database and the realms of shiro.ini (logins, sessions and logout from the program's start:
 * usermanagement.ProgramLoginTest).
 */
public class PasswordLoginTest {

	private static final HttpLoginService service = HttpLoginService.getInstance();

	@BeforeClass
	public static void setUp() {
		LoginTestSupport.setUp();
	}

	@Before
	public void newClient() {
		// Runs before each test, so tests do not share a client.
		LoginTestSupport.newClient();
	}

	@Test
	public void passwordChangeRefusesTheCurrentPassword() {
		String user = "same" + UmTestSupport.RUN;
		LoginTestSupport.createUser(user, "Generated-1");
		LoginRequestVO request = request(user, "Generated-1");
		// A created password must be changed at first login, so the request is refused until it
		// carries a new one.
		assertLoginRefused(request, "CHANGE_PASSWORD_PROMPT");
		request.setNewPassword("Chosen-2");
		// The same request, now carrying a new password, succeeds and makes Chosen-2 the current
		// password.
		service.login(request);

		LoginRequestVO change = request(user, "Chosen-2");
		change.setNewPassword("Chosen-2");
		try {
			service.resetPassword(change);
			fail("the current password must not be taken as the new one");
		} catch (LoginException e) {
			assertEquals("SAME_OLD_AND_NEW_PASSWORD", e.getCode());
		}
	}

	private static LoginRequestVO request(String user, String password) {
		LoginRequestVO request = new LoginRequestVO();
		request.setUserName(user);
		request.setPassword(password);
		return request;
	}

	private static void assertLoginRefused(LoginRequestVO request, String code) {
		try {
			service.login(request);
			fail("login must be refused with " + code);
		} catch (LoginException e) {
			assertEquals(code, e.getCode());
		}
	}
}
