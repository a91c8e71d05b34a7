/*
 * Drives SSOServlet.doGet directly, through proxy request and response objects, and checks where
 * it redirects for artifacts the PAM sign-in refuses. Setup creates a user, writes an artifacts
 * file into a temporary directory and points the libpam.dir system property at that directory.
 * Teardown clears the property and deletes the directory.
 */
package com.welmerix.rubix.servlet;

import static org.junit.Assert.assertEquals;

import com.welmerix.rubix.user.management.UmTestSupport;
import com.welmerix.rubix.user.shiro.LoginTestSupport;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sign-ins through PAM (the stand-in, over an artifacts file of the test): SSO artifacts SSOServlet
 * and PamRealm refuse (an SSO sign-in, an unknown artifact and a PAM password from the program's
 * start: usermanagement.ProgramLoginTest).
 */
public class PamLoginTest {

	/**
	 * The run suffix of UmTestSupport keeps this user's name apart from users of earlier runs.
	 */
	private static final String SSO_USER = "sso" + UmTestSupport.RUN;

	private static File pamDir;

	@BeforeClass
	public static void setUp() throws Exception {
		// LoginTestSupport must be set up before createUser can add a user.
		LoginTestSupport.setUp();
		LoginTestSupport.createUser(SSO_USER, "Generated-1");
		pamDir = Files.createTempDirectory("pam").toFile();
		// Two artifacts, both naming SSO_USER; the test expects art-2 to be refused with
		// PAM_AUTHENTICATION_PERMISSION_DENIED.
		write("rubixd.artifacts", "art-1:rubix.1234:" + SSO_USER + "\nart-2:another.issuer:" + SSO_USER);
		System.setProperty("libpam.dir", pamDir.getPath());
	}

	@AfterClass
	public static void tearDown() {
		System.clearProperty("libpam.dir");
		// Files go first, because File.delete does not remove a directory that still has entries.
		for (File file : pamDir.listFiles()) {
			file.delete();
		}
		pamDir.delete();
	}

	@Before
	public void newClient() {
		// A fresh client before each test, so no sign-in carries over between tests.
		LoginTestSupport.newClient();
	}

	@Test
	public void artifactsOfAnotherIssuerOrWithoutPamRedirectToTheErrorPageWithThePamCode() throws Exception {
		assertEquals("/ssoError.html?code=PAM_AUTHENTICATION_PERMISSION_DENIED", sso("art-2"));
		// Points libpam.dir at a directory that does not exist, which the test expects to turn
		// art-1 into PAM_MODULE_UNKNOWN; finally restores the real directory for later tests.
		System.setProperty("libpam.dir", new File(pamDir, "missing").getPath());
		try {
			assertEquals("/ssoError.html?code=PAM_MODULE_UNKNOWN", sso("art-1"));
		} finally {
			System.setProperty("libpam.dir", pamDir.getPath());
		}
	}

	/**
	 * GET /SSOServlet?artifactId=... and gives where the servlet redirects to.
	 */
	private static String sso(final String artifactId) throws Exception {
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(PamLoginTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) {
						// Only getParameter("artifactId") is answered; any other call throws, so
						// the test fails if the servlet reads anything else from the request.
						if (method.getName().equals("getParameter") && "artifactId".equals(args[0])) {
							return artifactId;
						}
						throw new UnsupportedOperationException(method.getName());
					}
				});
		// A one-element array lets the anonymous handler record the redirect; it stays null when
		// the servlet never calls sendRedirect.
		final String[] location = new String[1];
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(PamLoginTest.class.getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) {
						// sendRedirect is the only response call allowed, so any other write to
						// the response fails the test.
						if (method.getName().equals("sendRedirect")) {
							location[0] = (String) args[0];
							return null;
						}
						throw new UnsupportedOperationException(method.getName());
					}
				});
		new SSOServlet().doGet(request, response);
		return location[0];
	}

	private static void write(String name, String content) throws IOException {
		Files.write(new File(pamDir, name).toPath(), content.getBytes(StandardCharsets.UTF_8));
	}
}
