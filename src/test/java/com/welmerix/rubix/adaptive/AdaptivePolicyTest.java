package com.welmerix.rubix.adaptive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welmerix.rubix.ProgramUnderTest;
import com.welmerix.rubix.adaptive.impl.AdaptiveEvictionOptimization;
import com.welmerix.rubix.core.distribution.TwoNodeClusterTest;

import flex.messaging.io.amf.client.exceptions.ClientStatusException;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.RuntimeMBeanException;

import org.junit.Test;

/**
 * The adaptive eviction service as the program's start sets it up: its MBean, with the
 * optimizations of rubixOptimizations.properties registered and scheduled on it, and the eviction
 * when its threshold is crossed.
 */
public class AdaptivePolicyTest {

	@Test(timeout = 120000)
	public void optimizationsOfThePropertiesFileAreRegisteredAndScheduled() throws Exception {
		ProgramUnderTest.start();
		ObjectName name = new ObjectName("com.welmerix.rubix.adaptive:type=AdaptivePolicyServiceImpl");
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		String registered = (String) mbs.getAttribute(name, "RegisteredOptimizations");
		assertTrue(registered, registered.contains(AdaptiveEvictionOptimization.class.getName()));

		// a second registration under the same name is refused
		try {
			mbs.invoke(name, "registerOptimization", new Object[] { AdaptiveEvictionOptimization.class.getName() },
					new String[] { String.class.getName() });
			fail("registered twice");
		} catch (RuntimeMBeanException expected) {
			assertTrue(expected.getCause().getMessage(), expected.getCause().getMessage().contains("already exists"));
		}

		// scheduled once more, at once
		mbs.invoke(name, "scheduleOptimizationForRunOnce", new Object[] { AdaptiveEvictionOptimization.class.getName(), 0L },
				new String[] { String.class.getName(), long.class.getName() });
	}

	/** An optimization that does nothing when run. */
	public static class Idle implements IOptimization {
		public String getName() { return getClass().getSimpleName(); }
		public void init() { }
		public void shutdown() { }
		public Object call() { return null; }
	}

	/** Its first init fails. */
	public static class InitFailsOnce extends Idle {
		static final AtomicBoolean failed = new AtomicBoolean();
		@Override
		public void init() {
			if (failed.compareAndSet(false, true)) {
				throw new IllegalStateException("first init fails");
			}
		}
	}

	@Test(timeout = 120000)
	public void anOptimizationWhoseInitFailedIsNotKeptAndCanBeRegisteredAgain() throws Exception {
		ProgramUnderTest.start();
		ObjectName name = new ObjectName("com.welmerix.rubix.adaptive:type=AdaptivePolicyServiceImpl");
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		Object[] args = { InitFailsOnce.class.getName() };
		String[] signature = { String.class.getName() };
		try {
			mbs.invoke(name, "registerOptimization", args, signature);
			fail("init failed but registered");
		} catch (RuntimeMBeanException expected) {
			assertEquals("first init fails", expected.getCause().getMessage());
		}
		String registered = (String) mbs.getAttribute(name, "RegisteredOptimizations");
		assertFalse(registered, registered.contains("InitFailsOnce"));
		// the retry is not refused as a duplicate
		mbs.invoke(name, "registerOptimization", args, signature);
		mbs.invoke(name, "removeOptimization", new Object[] { "InitFailsOnce" }, signature);
	}

	@Test(timeout = 120000)
	public void reschedulingWithAZeroDelayIsRefused() throws Exception {
		ProgramUnderTest.start();
		ObjectName name = new ObjectName("com.welmerix.rubix.adaptive:type=AdaptivePolicyServiceImpl");
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		String[] signature = { String.class.getName(), long.class.getName() };
		mbs.invoke(name, "registerOptimization", new Object[] { Idle.class.getName() }, new String[] { String.class.getName() });
		try {
			mbs.invoke(name, "scheduleOptimizationWithFixedDelay", new Object[] { "Idle", 60L }, signature);
			try {
				// the old schedule is cancelled and no new one can be made: that is a failure
				mbs.invoke(name, "scheduleOptimizationWithFixedDelay", new Object[] { "Idle", 0L }, signature);
				fail("a zero delay reported as scheduled");
			} catch (RuntimeMBeanException expected) {
				assertTrue(expected.getCause().getCause() instanceof IllegalArgumentException);
			}
		} finally {
			mbs.invoke(name, "removeOptimization", new Object[] { "Idle" }, new String[] { String.class.getName() });
		}
	}

	/**
	 * The program in a child JVM whose adaptiveEvictionOptimization.properties wants 99.9% of the old
	 * generation free, so its threshold is crossed: once the query's points are put, the eviction
	 * takes the cluster lock, lowers the caches' retention on every node and evicts their points.
	 */
	@Test(timeout = 300000)
	public void evictsWhenTheHeapThresholdIsCrossed() throws Exception {
		String cluster = "rubix-evict-" + ManagementFactory.getRuntimeMXBean().getName().replaceAll("\\W", "-");
		int port = TwoNodeClusterTest.freePort();
		TwoNodeClusterTest.Node node = new TwoNodeClusterTest.Node("node-a", "127.0.0.1", cluster, port, "127.0.0.1[" + port + "]",
				TwoNodeClusterTest.newUser(), true, new String[0][],
				"adaptiveEvictionOptimization.properties", "minFreeOldGenRatioThreshold=0.999\nmaxFreeOldGenRatioThreshold=0.9999\n");
		try {
			node.awaitReady();
			long deadline = System.currentTimeMillis() + 120000;
			while (true) {
				try {
					assertEquals(TwoNodeClusterTest.ROWS, node.aggregate());
					break;
				} catch (ClientStatusException refused) {
					// an eviction run holds the node (its rebalance, then the cluster lock): retry after some time
					assertTrue(node.log(), node.log().matches("(?s).*(CLUSTER_REBALANCE|ADAPTIVE_EVICTION)_IN_PROGRESS.*")
							&& System.currentTimeMillis() < deadline);
					// a run that found no points yet waits for a major GC, which the idle child JVM doesn't make itself
					node.jmx.getMBeanServerConnection().invoke(new ObjectName("java.lang:type=Memory"), "gc", null, null);
					Thread.sleep(2000);
				}
			}
			MBeanServerConnection connection = node.jmx.getMBeanServerConnection();
			ObjectName monitor = new ObjectName("com.welmerix.rubix.cache:type=RubixCacheMonitorMBean");
			while (true) {
				@SuppressWarnings("unchecked")
				Map<String, List<String>> keys = (Map<String, List<String>>) connection.getAttribute(monitor, "AllKeys");
				int caches = 0;
				boolean evicted = true;
				for (Map.Entry<String, List<String>> cache : keys.entrySet()) {
					if (cache.getKey().startsWith("global@")) {
						caches++;
						// a tree cache lists its levels' keys as one text, empty when none is left
						evicted &= String.join("", cache.getValue()).isEmpty();
					}
				}
				if (caches > 0 && evicted) {
					break;
				}
				assertTrue(keys + "\n" + node.log(), System.currentTimeMillis() < deadline);
				Thread.sleep(1000);
			}
			assertTrue(node.log().contains("Going to update retention maps"));
		} finally {
			node.stop();
			node.delete();
		}
	}
}
