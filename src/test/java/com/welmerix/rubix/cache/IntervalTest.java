/*
 * Checks the static set operations of Interval and the Intervals list on half-open [start, end)
 * ranges: merging, intersecting, adding in place, testing membership and removing through an
 * iterator. Each test builds its sets with set(...), so the ranges come sorted, and compares them
 * with expected sets.
 */
package com.welmerix.rubix.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

public class IntervalTest {

	/**
	 * A TreeSet needs Interval to be comparable, and set equality here is decided by size and by
	 * membership, which a TreeSet looks up through compareTo.
	 */
	private static Set<Interval> set(Interval... intervals) {
		return new TreeSet<Interval>(Arrays.asList(intervals));
	}

	@Test
	public void mergeJoinsOverlappingAndTouchingIntervalsOnly() {
		// [0, 100) and [50, 150) overlap into [0, 150), [150, 200) touches it and extends it to
		// [0, 200), and [300, 400) stays apart across the gap from 200 to 300.
		Set<Interval> merged = Interval.mergeInterval(set(new Interval(0, 100), new Interval(50, 150),
				new Interval(150, 200), new Interval(300, 400)));
		assertEquals(set(new Interval(0, 200), new Interval(300, 400)), merged);
	}

	@Test
	public void intersectionKeepsTimesCoveredByBothSets() {
		Set<Interval> first = set(new Interval(0, 100), new Interval(200, 300));
		Set<Interval> second = set(new Interval(50, 250));
		assertEquals(set(new Interval(50, 100), new Interval(200, 250)), Interval.getIntervalIntersection(first, second));
		// The two ranges share only the instant 100, which is the excluded end of the first, so
		// nothing is covered by both.
		assertTrue(Interval.getIntervalIntersection(set(new Interval(0, 100)), set(new Interval(100, 200))).isEmpty());
	}

	@Test
	public void addedIntervalIsMergedIntoTheSetAndEndsAreHalfOpen() {
		Set<Interval> scheduler = set(new Interval(0, 100));
		// addInterval changes the given set itself; the new range touches the old one at 100, so
		// the two become [0, 200).
		Interval.addInterval(scheduler, new Interval(100, 200));
		assertEquals(set(new Interval(0, 200)), scheduler);
		assertTrue(Interval.isInInterval(scheduler, 0L));
		assertFalse(Interval.isInInterval(scheduler, 200L));
		// [20, 200) lies wholly inside [0, 200), while [150, 250) runs past its end at 200.
		assertTrue(new Interval(20, 200).isValidInInterval(scheduler));
		assertFalse(new Interval(150, 250).isValidInInterval(scheduler));
	}

	@Test
	public void intervalsIteratorRemovesServedRanges() {
		Intervals<Interval> missing = new Intervals<Interval>();
		missing.add(new Interval(100, 200));
		// The index 0 puts this range ahead of [100, 200), so the iterator gives it first.
		missing.add(new Interval(0, 100), 0);
		Iterator<Interval> itr = missing.iterator();
		assertEquals(0, itr.next().getStartTime());
		// Removal through the iterator deletes the range from the list that getRanges returns.
		itr.remove();
		assertEquals(Arrays.asList(new Interval(100, 200)), missing.getRanges());
	}
}
