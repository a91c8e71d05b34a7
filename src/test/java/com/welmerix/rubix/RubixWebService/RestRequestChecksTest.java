package com.welmerix.rubix.RubixWebService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.welmerix.rubix.query.DummyRequestValidator;
import com.welmerix.rubix.query.remote.flex.QueryRequest;
import com.welmerix.rubix.user.management.UmTestSupport;
import com.welmerix.rubix.user.management.UserManagementServiceF;
import com.welmerix.rubix.user.management.pojo.UserInfo;

import java.util.Map;

import org.junit.Test;

/**
 * The checks every REST request passes first: its credentials against the user management and
 * its query against the request validator.
 */
public class RestRequestChecksTest {

	@Test
	public void badUserOrPasswordIsRefusedWith401() {
		UmTestSupport.setUp();
		UserInfo user = new UserInfo();
		user.setUserName("rest" + UmTestSupport.RUN);
		user.setPassword("secret");
		user.setEnabled(true);
		user.setTimeZone("UTC");
		UserManagementServiceF.getInstance().createUser(user);

		Authentication.authenticate(null, "rest" + UmTestSupport.RUN, "secret");
		Authentication.authenticate("rest" + UmTestSupport.RUN + ":secret", null, null);
		assertRefused(null, "rest" + UmTestSupport.RUN, "wrong");
		assertRefused(null, "nobody" + UmTestSupport.RUN, "secret");
		assertRefused("rest" + UmTestSupport.RUN + ":wrong", "rest" + UmTestSupport.RUN, "secret");
	}

	@Test
	public void invalidRequestGetsItsValidationError() {
		QueryRequest query = new QueryRequest();
		query.setStartTime(7200);
		query.setEndTime(3600);
		ValidationResponse response = new DummyRequestValidator().validateRequest(new RequestValidationParams(query));
		assertFalse(response.isValidated());
		assertEquals("end time 3600 is not after start time 7200", response.getErrorMsg());
	}

	private static void assertRefused(String userinfo, String user, String password) {
		try {
			Authentication.authenticate(userinfo, user, password);
			fail("authenticated " + user + " with a wrong password");
		} catch (BadRequestException e) {
			assertEquals(401, e.getResponse().getStatus());
			assertEquals("INVALID_CREDENTIALS", ((Map<?, ?>) e.getResponse().getEntity()).get("code"));
		}
	}
}
