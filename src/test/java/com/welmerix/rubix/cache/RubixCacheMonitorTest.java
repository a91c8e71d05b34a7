package com.welmerix.rubix.cache;

import static insta.server.TestInsta.T0;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.welmerix.rubix.core.distribution.TwoNodeClusterTest;
import com.welmerix.rubix.core.distribution.TwoNodeClusterTest.Node;
import com.welmerix.rubix.disk.DiskDataReader;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The JMX beans RubixCacheFactory puts up: the cache monitor and the stats beans.
 */
public class RubixCacheMonitorTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	@SuppressWarnings("unchecked")
	public void monitorAnswersStatsOverJmxAndStatsBeansAreRegistered() throws Exception {
		RubixCacheFactory.useFlash();
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		ObjectName monitor = new ObjectName("com.welmerix.rubix.cache:type=RubixCacheMonitorMBean");

		// the total row mixes blanks and sizes, all given back as strings
		Map<String, List<String>> stats = (Map<String, List<String>>) mbs.getAttribute(monitor, "Stats");
		List<String> total = stats.get("total");
		assertEquals(" ", total.get(0));
		assertTrue(Double.parseDouble(total.get(5)) >= 0);

		assertTrue(mbs.isRegistered(new ObjectName("com.welmerix.rubix.stats:type=cache,name=TreeRubixCacheStats")));
		assertTrue(mbs.isRegistered(new ObjectName("com.welmerix.rubix.stats:type=insta,name=AggregateStats")));
	}

	/**
	 * A node of the program (TwoNodeClusterTest.Node) with the disk store and preload on, whose store
	 * is away while the queries load its caches: flushAllCacheToDisk, once the store is back, writes
	 * what they hold there (DiskDataReader lists the day file's hours), and the node started again on
	 * that store preloads the same points of the tree cache and of the search cube's cache (its bit
	 * array measure, UniqueSubscribers, included) and answers from them.
	 */
	@Test(timeout = 420000)
	public void flushAllCacheToDiskWritesTheCachesForARestartToPreload() throws Exception {
		String cluster = "rubix-flush-" + ManagementFactory.getRuntimeMXBean().getName().replaceAll("\\W", "-");
		File store = folder.newFolder();
		File mounted = new File(store, cluster + "/disk_mounted");
		mounted.getParentFile().mkdirs();
		mounted.createNewFile();
		String[][] settings = { { "cache.persistToDisk", "true" }, { "cache.preload.enabled", "true" }, { "cache.diskstore", store.getPath() } };
		String user = TwoNodeClusterTest.newUser();
		ObjectName monitor = new ObjectName("com.welmerix.rubix.cache:type=RubixCacheMonitorMBean");
		String tree = "global@DS=1_SERVICE_SE_BIN=1_TYPE=0_TIME_GRANULARITY=3600";
		String search = "global@BNS=1_SERVICE_SE_BIN=1_TYPE=1_TIME_GRANULARITY=3600";
		int port = TwoNodeClusterTest.freePort();
		Node node = new Node("node-a", "127.0.0.1", cluster, port, "127.0.0.1[" + port + "]", user, true, settings);
		Map<?, ?> keys;
		try {
			node.awaitReady();
			// the store away (no marker), the queries' puts leave the points in memory only
			mounted.delete();
			assertEquals(TwoNodeClusterTest.ROWS, node.aggregate());
			// the bit array measure fills the search cube's cache
			node.query("FlexService.servAggregate", "\"responseMeasures\":[\"UniqueSubscribers\"],\"length\":-1", 6);
			mounted.createNewFile();
			node.jmx.getMBeanServerConnection().invoke(monitor, "flushAllCacheToDisk", null, null);
			// the tree cache's day file in segment 0: a marker for each of the six hours queried
			File day = new File(store, cluster + "/0/" + tree + "/3600_" + T0 + "_" + (T0 + 86400));
			File text = folder.newFile();
			DiskDataReader.main(new String[] { day.getPath(), text.getPath() });
			String dump = new String(Files.readAllBytes(text.toPath()), "ISO-8859-1");
			for (long hour = T0; hour < T0 + 6 * 3600; hour += 3600) {
				assertTrue(dump, dump.contains(">" + hour + ";"));
			}
			keys = (Map<?, ?>) node.jmx.getMBeanServerConnection().getAttribute(monitor, "AllKeys");
			assertNotNull(keys.get(tree));
		} finally {
			node.stop();
			node.delete();
		}
		port = TwoNodeClusterTest.freePort();
		node = new Node("node-a", "127.0.0.1", cluster, port, "127.0.0.1[" + port + "]", user, false, settings);
		try {
			node.awaitReady();
			Map<?, ?> preloaded = (Map<?, ?>) node.jmx.getMBeanServerConnection().getAttribute(monitor, "AllKeys");
			assertEquals(keys.get(tree), preloaded.get(tree));
			assertEquals(keys.get(search), preloaded.get(search));
			assertEquals(TwoNodeClusterTest.ROWS, node.aggregate());
		} finally {
			node.stop();
			node.delete();
		}
	}
}
