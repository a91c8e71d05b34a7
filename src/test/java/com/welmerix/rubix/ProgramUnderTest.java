package com.welmerix.rubix;

import com.welmerix.rubix.configuration.RubixProperties;

import flex.messaging.io.amf.client.AMFConnection;

import insta.server.InstaServer;
import insta.server.TestInsta;

import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;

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

	private static InstaServer insta;
	private static Server jetty;
	private static String baseUrl;

	private ProgramUnderTest() {
	}

	public static synchronized String start() throws Exception {
		if (baseUrl == null) {
			RubixProperties.ClusterName.setValue("rubix-test-" + ManagementFactory.getRuntimeMXBean().getName().replaceAll("\\W", "-"));
			insta = TestInsta.start(TestInsta.DATA_FILE);
			jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
			WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
			webapp.setParentLoaderPriority(true);
			webapp.setThrowUnavailableOnStartupException(true);
			jetty.setHandler(webapp);
			jetty.start();
			baseUrl = "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
		}
		return baseUrl;
	}

	public static InstaServer insta() {
		return insta;
	}

	/** A new AMF connection to the message broker, as a Flex client makes it. */
	public static AMFConnection amf() throws Exception {
		AMFConnection amf = new AMFConnection();
		amf.connect(start() + "/messagebroker/amf");
		return amf;
	}
}
