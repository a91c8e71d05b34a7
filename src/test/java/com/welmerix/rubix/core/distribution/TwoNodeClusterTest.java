package com.welmerix.rubix.core.distribution;

import static insta.server.TestInsta.T0;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welmerix.rubix.ProgramUnderTest;
import com.welmerix.rubix.query.remote.flex.AggregateResponse;
import com.welmerix.rubix.query.remote.flex.AggregateResultSet;
import com.welmerix.rubix.query.remote.flex.QueryJsonUtil;
import com.welmerix.rubix.query.remote.flex.TimeseriesResponse;
import com.welmerix.rubix.query.remote.flex.TimeseriesResultSet;
import com.welmerix.rubix.user.management.login.LoginRequestVO;

import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.client.AMFConnection;
import flex.messaging.validators.ClassDeserializationValidator;

import java.io.File;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.Test;

/**
 * A cluster of two of the program's own nodes on this machine: each a child JVM whose working
 * directory holds rubix.properties with its node id, both ids as max.cluster.members and JGroups on
 * loopback ports of its own, and both the cluster name rubix.test.cluster. The second node joins the
 * first and takes part of the segments (RubixDistributionStatsMBean over JMX); the aggregate query,
 * which each node computes over its own segments (AggregateExecutorTask), asked on either node equals
 * the one-node answer (ApplicationTest), by id and by name; when a node stops, the other owns every
 * segment and answers the same.
 */
public class TwoNodeClusterTest {

	public static final String ROWS = "{1=[390.0, 39.0], 2=[450.0, 45.0], 3=[110.0, 11.0]}";
	private static final ObjectName STATS = name("com.welmerix.rubix.core.distribution:type=RubixDistributionStatsMBean");

	private static ObjectName name(String name) {
		try {
			return new ObjectName(name);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A user name of its own for each cluster, in the user management that all runs share. */
	public static String newUser() {
		return "clu" + Long.toString(System.currentTimeMillis(), 36);
	}

	public static int freePort() throws Exception {
		try (ServerSocket free = new ServerSocket(0)) {
			return free.getLocalPort();
		}
	}

	/**
	 * A node in a child JVM, its JGroups bound to address, with settings added to its rubix.properties;
	 * files, given as name and content, are written to its working directory, which then leads its
	 * class path.
	 */
	public static final class Node {
		final Process process;
		final File dir;
		final int jmxPort;
		String url;
		public JMXConnector jmx;
		final String user;

		public Node(String id, String address, String cluster, int tcpPort, String initialHosts, String user, boolean createUser,
				String[][] settings,
				String... files) throws Exception {
			this.user = user;
			dir = Files.createTempDirectory("cluster-" + id).toFile();
			String properties;
			try (InputStream in = TwoNodeClusterTest.class.getClassLoader().getResourceAsStream("rubix.properties")) {
				properties = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
			}
			// two owners per segment make the sizing rule max = min + owners - 1 hold, so one node may serve alone
			String[][] common = { { "node.unique.identifier", id }, { "max.cluster.members", "node-a;node-b" }, { "max.cluster.size", "2" },
					{ "min.cluster.size", "1" }, { "num.owners", "2" }, { "force.run.in.single.mode", "false" }, { "cluster.check.interval", "1000" },
					{ "cluster.check.count", "60" } };
			for (String[] setting : concat(common, settings)) {
				properties = properties.replaceFirst("(?m)^" + java.util.regex.Pattern.quote(setting[0]) + "=.*$", "");
				properties += "\n" + setting[0] + "=" + setting[1];
			}
			Files.write(new File(dir, "rubix.properties").toPath(), properties.getBytes(StandardCharsets.ISO_8859_1));
			jmxPort = freePort();
			List<String> command = new ArrayList<String>();
			command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
			for (String argument : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
				if (argument.startsWith("--add-")) {
					command.add(argument);
				}
			}
			command.add("-Drubix.test.home=" + System.getProperty("rubix.test.home", "."));
			command.add("-Drubix.test.cluster=" + cluster);
			command.add("-Djgroups.tcp.address=" + address);
			command.add("-Djgroups.tcp.port=" + tcpPort);
			command.add("-Djgroups.tcpping.initial_hosts=" + initialHosts);
			command.add("-Djava.net.preferIPv4Stack=true");
			command.add("-Dcom.sun.management.jmxremote.port=" + jmxPort);
			command.add("-Dcom.sun.management.jmxremote.rmi.port=" + jmxPort);
			command.add("-Dcom.sun.management.jmxremote.host=127.0.0.1");
			command.add("-Djava.rmi.server.hostname=127.0.0.1");
			command.add("-Dcom.sun.management.jmxremote.authenticate=false");
			command.add("-Dcom.sun.management.jmxremote.ssl=false");
			for (int i = 0; i < files.length; i += 2) {
				new File(dir, files[i]).getParentFile().mkdirs();
				Files.write(new File(dir, files[i]).toPath(), files[i + 1].getBytes(StandardCharsets.ISO_8859_1));
			}
			command.add("-cp");
			command.add((files.length > 0 ? dir + File.pathSeparator : "") + System.getProperty("java.class.path"));
			command.add(TwoNodeClusterTest.class.getName());
			if (createUser) {
				command.add(user);
			}
			process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "program.log")).start();
		}

		private static String[][] concat(String[][] first, String[][] second) {
			String[][] both = java.util.Arrays.copyOf(first, first.length + second.length);
			System.arraycopy(second, 0, both, first.length, second.length);
			return both;
		}

		public String log() throws Exception {
			return new String(Files.readAllBytes(new File(dir, "program.log").toPath()), StandardCharsets.UTF_8);
		}

		public void awaitReady() throws Exception {
			long deadline = System.currentTimeMillis() + 150000;
			String log;
			while (!(log = log()).contains(READY)) {
				assertTrue("the node did not start; see " + dir + "/program.log", process.isAlive() && System.currentTimeMillis() < deadline);
				Thread.sleep(500);
			}
			url = log.substring(log.indexOf(READY) + READY.length()).trim().split("\\s")[0];
			jmx = JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + jmxPort + "/jmxrmi"));
		}

		@SuppressWarnings("unchecked")
		Map<String, Set<String>> segmentsPerNode() throws Exception {
			MBeanServerConnection connection = jmx.getMBeanServerConnection();
			Map<String, Set<String>> segments = new TreeMap<String, Set<String>>((Map<String, Set<String>>) connection.getAttribute(STATS, "SegmentsPerNode"));
			segments.remove("Node");
			return segments;
		}

		/** Waits until the node sees members nodes, each with segments, together all of them. */
		Map<String, Set<String>> awaitSegments(int members) throws Exception {
			long deadline = System.currentTimeMillis() + 90000;
			while (true) {
				Map<String, Set<String>> segments = segmentsPerNode();
				Set<String> all = new HashSet<String>();
				boolean eachHasSome = true;
				for (Set<String> owned : segments.values()) {
					all.addAll(owned);
					eachHasSome &= !owned.isEmpty();
				}
				if (segments.size() == members && eachHasSome && all.size() == 64) {
					return segments;
				}
				assertTrue(dir + ": " + segments, System.currentTimeMillis() < deadline);
				Thread.sleep(1000);
			}
		}

		public String aggregate() throws Exception {
			return rows(query("FlexService.servAggregate", "\"sortProperty\":\"SERVICE_ACCOUNT_NAME\",\"sortDirection\":\"ASC\",\"length\":-1", 6));
		}

		/** The distributed time-series of account 1 over three hours: its DownloadVolume per hour. */
		String timeseries() throws Exception {
			TimeseriesResponse series = (TimeseriesResponse) query("FlexService.servTimeseries", "\"filterData\":[{\"filters\":["
					+ "{\"dimension\":\"SERVICE_ACCOUNT_NAME\",\"value\":\"1\",\"condition\":\"EQUAL\"}]}],\"length\":-1", 3);
			List<Double> volume = new ArrayList<Double>();
			for (Object value : series.getResults().get(0).getMeasures().get(0)) {
				volume.add(((Number) value).doubleValue());
			}
			return series.getResults().size() + " " + volume;
		}

		/** The distributed top-K: the one account with the most DownloadVolume. */
		String top() throws Exception {
			return rows(query("FlexService.servAggregate", "\"sortProperty\":\"DownloadVolume\",\"sortDirection\":\"DSC\",\"length\":1", 6));
		}

		private static String rows(Object response) {
			Map<String, List<Double>> rows = new TreeMap<String, List<Double>>();
			for (AggregateResultSet row : ((AggregateResponse) response).getResults()) {
				List<Double> values = new ArrayList<Double>();
				for (Object value : row.getMeasures()) {
					values.add(((Number) value).doubleValue());
				}
				rows.put(String.valueOf(row.getRecord().get(0)), values);
			}
			return rows.toString();
		}

		/** Logs in and asks the query over hours hours from T0, by account, with more (sort, length, filter). */
		public Object query(String operation, String more, int hours) throws Exception {
			AMFConnection amf = new AMFConnection();
			amf.connect(url + "/messagebroker/amf");
			try {
				ClassDeserializationValidator validator = new ClassDeserializationValidator();
				for (String allowed : new String[] { "com\\.welmerix\\..*", "rubix\\..*", "java\\..*", "org\\.apache\\.shiro\\..*", "\\[L.*" }) {
					validator.addAllowClassPattern(allowed);
				}
				SerializationContext.getSerializationContext().setDeserializationValidator(validator);
				LoginRequestVO login = new LoginRequestVO();
				login.setUserName(user);
				login.setPassword("Secret-1");
				amf.call("LoginServiceRubix.login", login);
				return amf.call(operation, QueryJsonUtil.fromJsonToQueryRequest(
						"{\"startTime\":" + T0 + ",\"endTime\":" + (T0 + hours * 3600L) + ",\"timeGranularity\":3600,\"responseDimensions\":[\"SERVICE_ACCOUNT_NAME\"],"
								+ "\"responseMeasures\":[\"DownloadVolume\",\"DownloadVolumePercent\"]," + more + "}"));
			} finally {
				amf.close();
			}
		}

		public void stop() throws Exception {
			if (jmx != null) {
				try {
					jmx.close();
				} catch (Exception ignored) {
					// the node is gone
				}
			}
			process.destroy();
			if (!process.waitFor(30, TimeUnit.SECONDS)) {
				process.destroyForcibly();
			}
		}

		public void delete() throws Exception {
			try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(dir.toPath())) {
				files.sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
			}
		}
	}

	@Test(timeout = 420000)
	public void secondNodeJoinsTakesSegmentsAndTheClusterAnswersAsOneNode() throws Exception {
		String cluster = "rubix-two-" + ManagementFactory.getRuntimeMXBean().getName().replaceAll("\\W", "-");
		int portA = freePort();
		int portB = freePort();
		String hosts = "127.0.0.1[" + portA + "],127.0.0.1[" + portB + "]";
		String user = newUser();
		Node a = new Node("node-a", "127.0.0.1", cluster, portA, hosts, user, true, new String[0][]);
		Node b = null;
		try {
			a.awaitReady();
			assertEquals(1, a.awaitSegments(1).size());
			b = new Node("node-b", "127.0.0.1", cluster, portB, hosts, user, false, new String[0][]);
			b.awaitReady();
			// both see the two members, each owning part of the segments
			assertEquals(a.awaitSegments(2), b.awaitSegments(2));
			assertEquals(ROWS, a.aggregate());
			assertEquals(ROWS, b.aggregate());
			// by a name dimension: the query's copy of it converts the ids on each node
			assertEquals("{acme=[390.0, 39.0], globex=[450.0, 45.0], initech=[110.0, 11.0]}",
					Node.rows(b.query("FlexService.servAggregate", "\"responseDimensions\":[\"SERVICE_ACCOUNT\"],\"length\":-1", 6)));
			// each node's series of a delivery node covers the accounts it holds, the hours they lack unknown (-1)
			Map<Object, Object> byNode = new TreeMap<Object, Object>();
			for (TimeseriesResultSet row : ((TimeseriesResponse) a.query("FlexService.servTimeseries", "\"responseDimensions\":[\"DEST_DELIVERY_NODE\"],\"length\":-1", 3)).getResults()) {
				byNode.put(row.getRecord().get(0), row.getMeasures().get(0));
			}
			assertEquals("{node-east=[300.0, 160.0, 150.0], node-west=[50.0, 80.0, -1.0]}", byNode.toString());
			assertEquals("1 [150.0, 120.0, 90.0]", a.timeseries());
			assertEquals("1 [150.0, 120.0, 90.0]", b.timeseries());
			assertEquals("{2=[450.0, 45.0]}", b.top());

			b.stop();
			Map<String, Set<String>> alone = a.awaitSegments(1);
			assertEquals(64, alone.values().iterator().next().size());
			assertEquals(ROWS, a.aggregate());
		} catch (AssertionError | Exception e) {
			throw new AssertionError(e.getMessage() + "\n--- node-a:\n" + tail(a) + "\n--- node-b:\n" + tail(b), e);
		} finally {
			a.stop();
			if (b != null) {
				b.stop();
			}
			if (!Boolean.getBoolean("keep")) {
				a.delete();
				if (b != null) {
					b.delete();
				}
			}
		}
	}

	/**
	 * Segment sync with the disk store on, node-b's JGroups on 127.0.0.2: node-b fetches its segments
	 * from node-a when it joins (SyncTask), each node pushes the files it persists to the other, its
	 * backup (FileSyncTask), and removes segment folders it doesn't hold (ExtraDiskSegmentDeleteTask).
	 * The transfers go by ssh and rsync to the other address, where no ssh server listens on this
	 * machine: each task runs until that remote host refuses it.
	 */
	@Test(timeout = 420000)
	public void segmentSyncTasksRunBetweenTheNodes() throws Exception {
		String cluster = "rubix-sync-" + ManagementFactory.getRuntimeMXBean().getName().replaceAll("\\W", "-");
		int portA = freePort();
		int portB = freePort();
		String hosts = "127.0.0.1[" + portA + "],127.0.0.2[" + portB + "]";
		String user = newUser();
		String[][] settings = { { "cache.persistToDisk", "true" }, { "sync.task.schedule.interval", "5" } };
		// the disk store's mount marker, and on node-a a folder of no segment
		String store = "rubixdata/diskstore/" + cluster + "/";
		Node a = new Node("node-a", "127.0.0.1", cluster, portA, hosts, user, true, settings, store + "disk_mounted", "", store + "99/stray", "");
		Node b = null;
		try {
			a.awaitReady();
			b = new Node("node-b", "127.0.0.2", cluster, portB, hosts, user, false, settings, store + "disk_mounted", "");
			b.awaitReady();
			assertEquals(a.awaitSegments(2), b.awaitSegments(2));
			assertEquals(ROWS, a.aggregate());
			a.jmx.getMBeanServerConnection().invoke(name("com.welmerix.rubix.cache:type=RubixCacheMonitorMBean"), "flushAllCacheToDisk", null, null);
			long deadline = System.currentTimeMillis() + 60000;
			while (!(a.log().contains("FileSyncTask has failed because SAN is not mounted at /127.0.0.2")
					&& b.log().contains("SyncTask has failed because SAN is not mounted at /127.0.0.1") && !new File(a.dir, store + "99").exists())) {
				assertTrue("no sync tasks", System.currentTimeMillis() < deadline);
				Thread.sleep(1000);
			}
			assertTrue(new File(a.dir, store + "0").isDirectory());
		} catch (AssertionError | Exception e) {
			throw new AssertionError(e.getMessage() + "\n--- node-a:\n" + tail(a) + "\n--- node-b:\n" + tail(b), e);
		} finally {
			a.stop();
			if (b != null) {
				b.stop();
			}
			a.delete();
			if (b != null) {
				b.delete();
			}
		}
	}

	private static String tail(Node node) throws Exception {
		if (node == null) {
			return "";
		}
		String log = node.log();
		return log.substring(Math.max(0, log.length() - 6000));
	}

	static final String READY = "CLUSTER NODE READY";

	/** A node of the cluster in a child JVM: starts the program and, given a name, creates that user (Secret-1). */
	public static void main(String[] args) throws Exception {
		String url = ProgramUnderTest.start();
		if (args.length > 0) {
			ProgramUnderTest.createUser(args[0], "Secret-1");
		}
		System.out.println(READY + " " + url);
		Thread.sleep(TimeUnit.MINUTES.toMillis(7));
		System.exit(1);
	}
}
