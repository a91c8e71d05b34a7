package com.welmerix.rubix.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;

/**
 * The JMX beans RubixCacheFactory puts up: the cache monitor and the stats beans.
 */
public class RubixCacheMonitorTest {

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
}
