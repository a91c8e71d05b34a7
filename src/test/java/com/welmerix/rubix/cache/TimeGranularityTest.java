/*
 * Checks the lookups of TimeGranularity: from a length in seconds, given as a long or a string, to
 * its constant, with null for lengths that have none, and between constants and retention names
 * such as "1M", "7d" and "5m".
 */
package com.welmerix.rubix.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TimeGranularityTest {

	@Test
	public void lookupBySecondsGivesNullForLengthsThatAreNoGranularity() {
		assertEquals(TimeGranularity.HOUR, TimeGranularity.getTimeGranularity(3600L));
		// 12 * 1200 is 14400 seconds, which is four hours.
		assertEquals(TimeGranularity.FOUR_HOUR, TimeGranularity.getTimeGranularity(12 * 1200L));
		// Two hours has no constant, so the lookup gives null rather than a nearby granularity.
		assertNull(TimeGranularity.getTimeGranularity(7200L));
		assertEquals(TimeGranularity.DAY, TimeGranularity.getTimeGranularity("86400"));
	}

	@Test
	public void retentionNamesMapBothWays() {
		assertEquals(TimeGranularity.MONTH, TimeGranularity.getTimeGranularityForVariableRetentionName("1M"));
		assertEquals(TimeGranularity.WEEK, TimeGranularity.getTimeGranularityForVariableRetentionName("7d"));
		assertNull(TimeGranularity.getTimeGranularityForVariableRetentionName("15m"));
		assertEquals("5m", TimeGranularity.getGranToVariableRetentionName(300L));
		assertEquals(24, TimeGranularity.DAY.getDurationInHour());
	}
}
