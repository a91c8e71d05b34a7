package com.welmerix.rubix.core.distribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welmerix.rubix.ProgramUnderTest;
import com.welmerix.rubix.configuration.RubixProperties;

import java.io.File;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The cluster's management as the started program serves it: JConsoleServlet's rebalance
 * operations, the rebalance and stats MBeans over JMX, and a graceful shutdown of a cluster of its
 * own, run by the same program in a child JVM and asked through its RubixGracefulShutdown MBean.
 */
public class ClusterJobsTest {

	private static String base;

	@BeforeClass
	public static void start() throws Exception {
		base = ProgramUnderTest.start();
		// the MBeans reach this program's own JConsoleServlet
		RubixProperties.JConsoleRedirectPorts.setValue(base.substring(base.lastIndexOf(':') + 1));
	}

	private static String get(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setReadTimeout(60000);
		assertEquals(url, 200, connection.getResponseCode());
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
		}
	}

	@Test(timeout = 120000)
	public void jconsoleServletRunsTheRebalanceOperations() throws Exception {
		for (String operation : new String[] { "minorRebalanceDryRun", "majorRebalanceDryRun", "minorRebalance", "majorRebalance" }) {
			assertEquals(operation, "Cluster is already balanced", get(base + "/JConsoleServlet?" + operation + "=true"));
		}
		// no known operation
		assertEquals("false", get(base + "/JConsoleServlet"));
	}

	@Test(timeout = 120000)
	public void rebalanceAndStatsMBeansOverJmx() throws Exception {
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		ObjectName rebalance = new ObjectName("com.welmerix.rubix.rebalance:type=RubixRebalanceMBean");
		assertEquals("Cluster is already balanced", ((String) mbs.invoke(rebalance, "minorRebalanceDryRun", null, null)).trim());
		assertEquals("Cluster is already balanced", ((String) mbs.invoke(rebalance, "minorRebalanceExecute", null, null)).trim());

		@SuppressWarnings("unchecked")
		Map<String, Set<String>> segments = (Map<String, Set<String>>) mbs.getAttribute(
				new ObjectName("com.welmerix.rubix.core.distribution:type=RubixDistributionStatsMBean"), "SegmentsPerNode");
		// the header and this one node, owning every segment
		assertEquals(segments.toString(), 2, segments.size());
		String node = RubixDistribution.getInstance().getNodeAddress().toString();
		assertEquals(RubixProperties.NumSegments.getIntValue(), segments.get(node).size());
	}

	/**
	 * A second program in a child JVM forms a cluster of its own (ProgramUnderTest names it after
	 * the JVM); its RubixGracefulShutdown MBean sends graceful=true to its JConsoleServlet, which
	 * shuts every member down.
	 */
	@Test(timeout = 240000)
	public void gracefulShutdownMBeanStopsTheCluster() throws Exception {
		int jmxPort;
		try (ServerSocket free = new ServerSocket(0)) {
			jmxPort = free.getLocalPort();
		}
		File log = File.createTempFile("cluster-node-", ".log");
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + "/bin/java");
		for (String argument : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
			if (argument.startsWith("--add-")) {
				command.add(argument);
			}
		}
		command.add("-Drubix.test.home=" + System.getProperty("rubix.test.home", "."));
		command.add("-Dcom.sun.management.jmxremote.port=" + jmxPort);
		command.add("-Dcom.sun.management.jmxremote.host=127.0.0.1");
		command.add("-Djava.rmi.server.hostname=127.0.0.1");
		command.add("-Dcom.sun.management.jmxremote.authenticate=false");
		command.add("-Dcom.sun.management.jmxremote.ssl=false");
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add(Node.class.getName());
		Process node = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
		try {
			long deadline = System.currentTimeMillis() + 150000;
			while (!new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains(Node.READY)) {
				assertTrue("the child node did not start; see " + log, node.isAlive() && System.currentTimeMillis() < deadline);
				Thread.sleep(500);
			}
			JMXConnector jmx = JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + jmxPort + "/jmxrmi"));
			MBeanServerConnection connection = jmx.getMBeanServerConnection();
			Object answer;
			try {
				answer = connection.invoke(new ObjectName("com.welmerix.rubix.core.distribution:type=RubixGracefulShutdownMBean"),
						"graceFullClusterShutdown", null, null);
			} catch (java.io.IOException exited) {
				// the node may exit before the JMX answer leaves it
				answer = Boolean.TRUE;
			}
			assertEquals(Boolean.TRUE, answer);
			assertTrue("the child node did not exit", node.waitFor(60, TimeUnit.SECONDS));
			assertEquals(0, node.exitValue());
			assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("shutting down with gracefull option true"));
		} finally {
			node.destroyForcibly();
			log.delete();
		}
	}

	/** The program started in a child JVM, its JConsoleServlet as its MBeans' redirect port. */
	public static class Node {

		static final String READY = "CLUSTER NODE READY";

		public static void main(String[] args) throws Exception {
			String url = ProgramUnderTest.start();
			RubixProperties.JConsoleRedirectPorts.setValue(url.substring(url.lastIndexOf(':') + 1));
			System.out.println(READY + " " + url);
			Thread.sleep(TimeUnit.MINUTES.toMillis(5));
			System.exit(1);
		}
	}
}
