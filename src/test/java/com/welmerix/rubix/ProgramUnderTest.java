package com.welmerix.rubix;

import com.welmerix.rubix.configuration.RubixProperties;
import com.welmerix.rubix.user.management.UserManagementServiceF;
import com.welmerix.rubix.user.management.login.LoginRequestVO;
import com.welmerix.rubix.user.management.pojo.Group;
import com.welmerix.rubix.user.management.pojo.Role;
import com.welmerix.rubix.user.management.pojo.UserInfo;

import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.client.AMFConnection;
import flex.messaging.validators.ClassDeserializationValidator;

import insta.server.InstaServer;
import insta.server.TestInsta;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;

import org.apache.shiro.util.ThreadContext;
import org.apache.shiro.web.util.WebUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The program as the README starts it: the web application of src/main/webapp in Jetty (run mode of
 * rubix.properties) against the Insta replacement, both on loopback ports of their own. Started once
 * per test JVM, since the engine's configuration and cluster are held statically; a cluster name of
 * its own keeps it apart from other test JVMs on the machine.
 */
public final class ProgramUnderTest {

	/** The work tree, for a program started in a working directory of its own (rubix.test.home). */
	private static final File HOME = new File(System.getProperty("rubix.test.home", "."));

	private static InstaServer insta;
	private static Server jetty;
	private static String baseUrl;

	private ProgramUnderTest() {
	}

	public static synchronized String start() throws Exception {
		if (baseUrl == null) {
			// nodes of one cluster in several JVMs share the name given as rubix.test.cluster
			RubixProperties.ClusterName.setValue(System.getProperty("rubix.test.cluster", "rubix-test-" + ManagementFactory.getRuntimeMXBean().getName().replaceAll("\\W", "-")));
			insta = TestInsta.start(TestInsta.DATA_FILE);
			// the SQL interface's server socket, on a free loopback port of its own
			try (java.net.ServerSocket free = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
				RubixProperties.SqlServerPort.setValue(String.valueOf(free.getLocalPort()));
			}
			RubixProperties.startSqlServer.setValue("true");
			jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
			WebAppContext webapp = new WebAppContext(new File(HOME, "src/main/webapp").getPath(), "/");
			webapp.setParentLoaderPriority(true);
			webapp.setThrowUnavailableOnStartupException(true);
			jetty.setHandler(webapp);
			jetty.start();
			baseUrl = "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
		}
		// a test class of the same JVM may have pointed PSHost/PSPort at an Insta of its own since
		TestInsta.pointAt(insta);
		return baseUrl;
	}

	public static InstaServer insta() {
		return insta;
	}

	/**
	 * Creates an enabled user (time zone UTC) in a group and a role of its own (name-group,
	 * name-role; a test may give the role permissions) in the program's user management, under the
	 * program's security manager as its administration does. It is made with a password set for it
	 * and takes password as its own (a password history row), as at the first login, so that
	 * amf(name, password) is not asked for a new one (CHANGE_PASSWORD_PROMPT).
	 */
	public static void createUser(String name, String password) throws Exception {
		start();
		ThreadContext.bind(WebUtils.getRequiredWebEnvironment(((WebAppContext) jetty.getHandler()).getServletContext()).getWebSecurityManager());
		try {
			UserInfo user = new UserInfo();
			user.setUserName(name);
			user.setPassword(password + "-set");
			user.setEnabled(true);
			user.setTimeZone("UTC");
			UserManagementServiceF ums = UserManagementServiceF.getInstance();
			Group group = new Group();
			group.setGroupName(name + "-group");
			user.addGroup(ums.createGroup(group));
			Role role = new Role();
			role.setRoleName(name + "-role");
			user.addRole(ums.createRole(role));
			ums.createUser(user);
			ums.changePassword(name, UserManagementServiceF.getEncryptedValue(password));
		} finally {
			ThreadContext.unbindSecurityManager();
		}
	}

	/** A new AMF connection to the message broker, as a Flex client makes it. */
	public static AMFConnection amf() throws Exception {
		return amf(new AMFConnection());
	}

	/**
	 * Connects amf to the message broker. Like a Flex client, it takes back the application's
	 * objects and the errors the program answers with (BlazeDS's client takes only its own and the
	 * JDK's value types by default).
	 */
	public static <T extends AMFConnection> T amf(T amf) throws Exception {
		amf.connect(start() + "/messagebroker/amf");
		// the client reads with the validator of the calling thread's context
		ClassDeserializationValidator validator = new ClassDeserializationValidator();
		for (String allowed : new String[] { "com\\.welmerix\\..*", "rubix\\..*", "java\\..*", "org\\.apache\\.shiro\\..*", "\\[L.*" }) {
			validator.addAllowClassPattern(allowed);
		}
		SerializationContext.getSerializationContext().setDeserializationValidator(validator);
		return amf;
	}

	/** A new AMF connection signed in through LoginServiceRubix.login; it keeps the session cookie. */
	public static AMFConnection amf(String userName, String password) throws Exception {
		AMFConnection amf = amf();
		LoginRequestVO login = new LoginRequestVO();
		login.setUserName(userName);
		login.setPassword(password);
		amf.call("LoginServiceRubix.login", login);
		return amf;
	}
}
