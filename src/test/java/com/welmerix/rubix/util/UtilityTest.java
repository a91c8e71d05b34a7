/*
 * Checks Utility's time arithmetic on fixed epoch-second instants. It covers floors and ceilings
 * by granularity and by zone, steps across a month end and a daylight saving change, and interval
 * lists that leave out their end. It also covers the parsing of retention level strings, shifts to
 * a later weekday, and the merging of sample times and Bloom filters.
 */
package com.welmerix.rubix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welmerix.rubix.cache.TimeGranularity;

import java.util.Arrays;
import java.util.Calendar;
import java.util.SortedMap;
import java.util.TimeZone;

import org.junit.Test;

/**
 * The time arithmetic the caches and queries rest on (the configured zone is UTC in
 * rubix.properties), and the merges of measure values.
 */
public class UtilityTest {

	/** 2013-05-08 11:38:14 UTC, a Wednesday. */
	private static final long TIME = 1368013094L;

	/**
	 * Granularities in seconds; HOUR is 3600, as the ceiling of TIME, 1368010800 + HOUR =
	 * 1368014400, and the "3600:4" key lookup both show.
	 */
	private static final long HOUR = TimeGranularity.HOUR.getGranularity();
	private static final long DAY = TimeGranularity.DAY.getGranularity();
	private static final long WEEK = TimeGranularity.WEEK.getGranularity();
	private static final long MONTH = TimeGranularity.MONTH.getGranularity();

	@Test
	public void floorAndCeilingFollowCalendarUnits() {
		// TIME minus its hour floor is 2294 s, that is 38 min 14 s; minus its day floor it is
		// 41894 s, that is 11:38:14.
		assertEquals(1368010800L, Utility.floorFromGranularity(TIME, HOUR));
		assertEquals(1367971200L, Utility.floorFromGranularity(TIME, DAY));
		// weeks start on Monday, months on the 1st, not at multiples of their nominal lengths
		assertEquals(1367798400L, Utility.floorFromGranularity(TIME, WEEK));
		// TIME minus the month floor is 7 days and 11:38:14, that is 2013-05-01 00:00; the ceiling
		// is the next 1st, 2013-06-01.
		assertEquals(1367366400L, Utility.floorFromGranularity(TIME, MONTH));
		assertEquals(1370044800L, Utility.ceilingFromGranularity(TIME, MONTH));
		// an aligned time is its own floor and ceiling
		assertEquals(1367366400L, Utility.ceilingFromGranularity(1367366400L, MONTH));
		assertEquals(1368010800L + HOUR, Utility.ceilingFromGranularity(TIME, HOUR));
		// The int overload with a TimeGranularity gives the same next hour, 1368010800 + 3600.
		assertEquals(1368014400, Utility.ceiling((int) TIME, TimeGranularity.HOUR));
	}

	@Test
	public void floorInAnotherZoneUsesItsLocalTime() {
		TimeZone kolkata = TimeZone.getTimeZone("Asia/Kolkata");
		// 17:08:14 local time: the local hour and midnight, half an hour off the UTC ones
		assertEquals(Long.valueOf(1368012600L), Utility.floorFromGranularityAndTimeZone(TIME, HOUR, kolkata));
		assertEquals(Long.valueOf(1367951400L), Utility.floorFromGranularityAndTimeZone(TIME, DAY, kolkata));
		// no zone given: the configured one
		assertEquals(Long.valueOf(1367971200L), Utility.floorFromGranularityAndTimeZone(TIME, DAY, null));
		assertEquals(Long.valueOf(1368012600L),
				Utility.floorToTimezone(TIME, TimeGranularity.HOUR, Utility.newCalendar(kolkata)));
	}

	@Test
	public void nextAndPreviousBinStepCalendarUnits() {
		Calendar calendar = Utility.newCalendar();
		long jan31 = 1359590400L;
		long mar1 = 1362096000L;
		// Stepping a month from 31 January adds 28 days, 2419200 s, to the last day of February
		// rather than overflowing into March; stepping back from 1 March also takes 28 days.
		assertEquals(1362009600L, Utility.getNextTimeFromGranularity(jan31, MONTH, calendar)); // Feb 28
		assertEquals(1359676800L, Utility.getPreviousTimeForGranularity(mar1, MONTH, calendar)); // Feb 1
		// A granularity that is not a calendar unit, here 300 s, steps by exactly that many
		// seconds each way.
		assertEquals(TIME + 300, Utility.getNextTimeFromGranularity(TIME, 300, calendar));
		assertEquals(TIME - 300, Utility.getPreviousTimeForGranularity(TIME, 300, calendar));

		// the day of the daylight saving change in New York lasts 23 hours
		Calendar newYork = Utility.newCalendar(TimeZone.getTimeZone("America/New_York"));
		// From New York midnight on 10 March the next day starts 82800 s, 23 hours, later, not
		// 86400 s.
		assertEquals(1362974400L, Utility.getNextTimeFromGranularity(1362891600L, DAY, newYork));
		// The end time is exactly one 24-hour day after the second start and is left out of the
		// list.
		assertEquals(Arrays.asList(1362891600L, 1362974400L),
				Utility.getAllIntervalsAtTZ(1362891600L, 1363060800L, DAY, TimeZone.getTimeZone("America/New_York")));
	}

	@Test
	public void intervalsBetweenTwoTimes() {
		// Intervals run from the start up to but not including the end, so 0 to 10800 gives three
		// hours, and an equal start and end gives none.
		assertEquals(Arrays.asList(0L, 3600L, 7200L), Utility.getAllIntervals(0, 10800, HOUR));
		// Months are stepped by calendar: 1 May to 1 July gives 1 May and 1 June.
		assertEquals(Arrays.asList(1367366400L, 1370044800L), Utility.getAllIntervals(1367366400L, 1372636800L, MONTH));
		assertTrue(Utility.getAllIntervals(3600, 3600, HOUR).isEmpty());
		assertEquals(31, Utility.daysBetween(1367366400L, 1370044800L, Utility.newCalendar()));
		// For a time in May the previous month runs from 1 April to 1 May, 30 days apart.
		assertArrayEquals(new long[] { 1364774400L, 1367366400L }, Utility.getPreviousMonthStartEndTime(TIME));
		// The level count multiplies the granularity, here forward from a start and backward from
		// an end.
		assertEquals(1367366400L + 3 * DAY, Utility.getEndTimeFromLevel(1367366400L, DAY, 3));
		assertEquals(1367366400L - 2 * HOUR, Utility.getStartTimeFromLevel(1367366400L, HOUR, 2));
	}

	@Test
	public void levelPointMapsParseRetentionNames() {
		// Names such as 5m, 1h and 1M become their seconds, and the map is sorted by them; a bare
		// number such as 3600 is taken as seconds, and a trailing ";" is accepted.
		SortedMap<Long, Integer> map = Utility.getLevelPointMap("5m:26000;1h:100;1M:12");
		assertEquals(Arrays.asList(300L, HOUR, MONTH), Arrays.asList(map.keySet().toArray()));
		assertEquals(Arrays.asList(26000, 100, 12), Arrays.asList(map.values().toArray()));
		assertEquals(Integer.valueOf(4), Utility.getLevelPointMap("3600:4;").get(HOUR));
	}

	@Test(expected = IllegalArgumentException.class)
	public void levelPointMapRejectsUnknownLevel() {
		Utility.getLevelPointMap("5x:10");
	}

	@Test(expected = IllegalArgumentException.class)
	public void diskPersistMapRejectsPointsThatDoNotCombine() {
		// 5 hours don't divide a day
		Utility.getDiskPersistLevelPointMap("1h:5");
	}

	@Test
	public void weekendShiftsMoveToTheNextWeekday() {
		Calendar saturday = Utility.newCalendar();
		saturday.setTimeInMillis(1368270000L * 1000); // Sat 2013-05-11 11:00 UTC
		// A Saturday is 2 days from Monday, and a full week from itself rather than 0.
		assertEquals(2, Utility.getFutureDayShift(saturday, Calendar.MONDAY));
		assertEquals(7, Utility.getFutureDayShift(saturday, Calendar.SATURDAY));
		// Two days after Saturday 11:00 is Monday at midnight, 37 hours on, so the result is
		// truncated to the start of the day.
		Calendar monday = Utility.getDayAfterGivenTime(saturday, 2);
		assertEquals(1368403200000L, monday.getTimeInMillis()); // Mon 2013-05-13 00:00
		assertEquals(11, Utility.getHour(1368270000L, saturday));
	}

	@Test
	public void sampleTimesAndBloomFilters() {
		// The merge keeps time order and keeps the shared time 3 only once.
		assertArrayEquals(new long[] { 1, 2, 3, 5 }, Utility.mergeSampleTimes(new long[] { 1, 3, 5 }, new long[] { 2, 3 }));
		assertTrue(Utility.isAllZero(new double[] { 0, 0 }));
		assertTrue(!Utility.isCompleteTimeSeries(new java.util.HashSet<Long>(Arrays.asList(1L, 2L)), new long[] { 1 }));

		// an element set in one of two merged filters is still present after the merge
		java.nio.ByteBuffer first = java.nio.ByteBuffer.allocate(64);
		long bits = 64 * 8;
		// Sets each of the hash bits of 42 in a 64-byte filter: byte bit/8, position bit%8 within
		// it.
		for (int k = 0; k < Utility.BloomFilterOperator.HASH_COUNT; k++) {
			long bit = Utility.BloomFilterOperator.hash(42, k, bits);
			first.put((int) (bit / 8), (byte) (first.get((int) (bit / 8)) | (1 << (bit % 8))));
		}
		// Merging the filled filter with an empty one still reports 42, and an empty filter on its
		// own reports nothing.
		java.nio.ByteBuffer merged = Utility.BLOOM_FILTER_OP.aggregate(
				Arrays.asList(first, java.nio.ByteBuffer.allocate(64)));
		assertEquals(new java.util.HashSet<Integer>(Arrays.asList(42)),
				Utility.BLOOM_FILTER_OP.getPresentElements(merged, Arrays.asList(42)));
		assertTrue(Utility.BLOOM_FILTER_OP.getPresentElements(java.nio.ByteBuffer.allocate(64), Arrays.asList(42)).isEmpty());
	}
}
