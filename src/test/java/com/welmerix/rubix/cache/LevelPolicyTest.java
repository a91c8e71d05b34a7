package com.welmerix.rubix.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

/**
 * The level rules a tree cache rests on: the shortest cover of a range, parent building and the
 * level a time series is served at.
 */
public class LevelPolicyTest {

	private final FixedLevelPolicy policy = new FixedLevelPolicy(new long[] { 300, 3600 }, 300);

	@Test
	public void requiredIntervalsCoverRangeWithFewestPoints() {
		// [3300, 7500): one 5-minute point, one hour, one 5-minute point
		Map<Long, List<Long>> cover = policy.getRequiredIntervals(3300, 7500);
		assertEquals(Arrays.asList(3300L, 7200L), cover.get(300L));
		assertEquals(Arrays.asList(3600L), cover.get(3600L));
		assertEquals(2, cover.size());
	}

	@Test
	public void parentSiblingsListAllChildrenAndStopAtTopLevel() {
		Map<Long, List<Long>> siblings = policy.getParentSiblingMap(300, 3900);
		assertEquals(12, siblings.get(3600L).size());
		assertEquals(Long.valueOf(3600), siblings.get(3600L).get(0));
		// the top level has no parent, so building parents ends there
		assertTrue(policy.getParentSiblingMap(3600, 3600).isEmpty());
		assertEquals(-1, policy.getChildrenLevel(300));
	}

	@Test
	public void geometricParentHierarchyEnds() {
		List<Long> hierarchy = new GeometricProgressionLevelPolicy(300, 3).getParentHierarchy(300);
		assertEquals(Long.valueOf(900), hierarchy.get(0));
		assertTrue(hierarchy.get(hierarchy.size() - 1) <= TimeGranularity.MONTH.getGranularity());
	}

	@Test
	public void timeSeriesLevelIsFinestWhosePointsCoverRange() {
		TreeMap<Long, Integer> levels = new TreeMap<Long, Integer>();
		levels.put(300L, 12);
		levels.put(3600L, 24);
		CacheTimeSeriesLevelPolicy tsPolicy = new CacheTimeSeriesLevelPolicy(levels);
		assertEquals(300, tsPolicy.getLevelToUse(0, 3600, null, null));
		assertEquals(3600, tsPolicy.getLevelToUse(0, 3900, null, null));
		// beyond every level's points the coarsest level serves
		assertEquals(3600, tsPolicy.getLevelToUse(0, 100 * 3600, null, null));
	}
}
