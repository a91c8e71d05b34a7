/*
 * Answers level-order questions by scanning a sorted copy of the given levels. Calendar stepping
 * and range covering come from AbstractCacheLevelPolicy. Levels below the base level stay in the
 * array but are skipped when looking for a finer level.
 */
package com.welmerix.rubix.cache;

import com.welmerix.rubix.util.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Levels fixed by a list, e.g. the levels of a retention map: 300, 3600, 86400. Each level's
 * parent is the next larger listed level and its child the next smaller one.
 */
public class FixedLevelPolicy extends AbstractCacheLevelPolicy {

	private static final long serialVersionUID = 1L;

	private final long[] levels;

	public FixedLevelPolicy(long[] levels, long baseLevel) {
		super(baseLevel);
		// The array is cloned so that later changes to the caller's array do not reach this
		// policy. It is sorted because every scan relies on ascending order.
		this.levels = levels.clone();
		Arrays.sort(this.levels);
	}

	@Override
	public long getParentLevel(long currentLevel) {
		for (long level : levels) {
			if (level > currentLevel)
				return level;
		}
		return -1;
	}

	@Override
	public long getChildrenLevel(long currentLevel) {
		// The base level has no children, even when smaller levels are listed.
		if (currentLevel == getBaseLevel())
			return -1;
		return getLowerLevel(currentLevel);
	}

	@Override
	public long getLowerLevel(long currentLevel) {
		long lower = -1;
		for (long level : levels) {
			if (level >= currentLevel)
				break;
			// Keeps the largest listed level below currentLevel that is not below the base. For
			// example, levels 60, 300 and 3600 with base 300 give 300 for 3600 and -1 for 300.
			if (level >= getBaseLevel())
				lower = level;
		}
		return lower;
	}

	@Override
	public Map<Long, List<Long>> getParentSiblingMap(long level, long time) {
		Map<Long, List<Long>> parentSiblingMap = new HashMap<Long, List<Long>>();
		long parent = getParentLevel(level);
		if (parent == -1)
			return parentSiblingMap;
		Calendar calendar = Utility.newCalendar();
		// The parent point containing time bounds the siblings. For example, level 300 at time
		// 4000 under parent 3600 lists 3600 to 6900 in steps of 300.
		long startTime = Utility.floorFromGranularity(time, parent);
		long endTime = Utility.getNextTimeFromGranularity(startTime, parent, calendar);
		List<Long> siblingIntervals = new ArrayList<Long>();
		for (long sibling = startTime; sibling < endTime; sibling = Utility.getNextTimeFromGranularity(sibling, level, calendar))
			siblingIntervals.add(sibling);
		parentSiblingMap.put(parent, siblingIntervals);
		return parentSiblingMap;
	}

	@Override
	public List<Long> getParentHierarchy(long currentLevel) {
		List<Long> parentHierarchyLevels = new ArrayList<Long>();
		// Because the levels are in ascending order, the result comes out nearest first.
		for (long level : levels) {
			if (level > currentLevel)
				parentHierarchyLevels.add(level);
		}
		return parentHierarchyLevels;
	}
}
