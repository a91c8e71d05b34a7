package com.welmerix.rubix.cache;

import com.welmerix.rubix.util.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class GeometricProgressionLevelPolicy extends AbstractCacheLevelPolicy {

	//time(in seconds) level to common ratio of level e.g For 5min:15min level, common ratio is 3
	private int commonRatio;

	public GeometricProgressionLevelPolicy(long baseLevel, int commonRatio) {
		
		super(baseLevel);
		//here baseLevel is the smallest level
		this.commonRatio = commonRatio;
	}

	@Override
	public long getParentLevel(long currentLevel) {
		// E.g. level 300 with ratio 3 gives 900.
		return currentLevel * commonRatio;
	}

	@Override
	public long getChildrenLevel(long currentLevel) {
		// -1 marks that the smallest level has nothing below it.
		if (currentLevel == this.getBaseLevel())
			return -1;
		
		return currentLevel / commonRatio;
	}

	@Override
	public long getLowerLevel(long currentLevel) {
		if (currentLevel == this.getBaseLevel())
			return -1;
		
		return currentLevel / commonRatio;
	}

	/**
	 * Returns a map with a single entry. The key is the parent level of the
	 * given level. The value is the list of start times of all intervals of
	 * the given level that lie in the parent interval containing time.
	 */
	@Override
	public Map<Long, List<Long>> getParentSiblingMap(long level, long time) {
		long parent = getParentLevel(level);
		long startTime = Utility.floorFromGranularity(time, parent);
		long endTime;

		// Months differ in length, so the end is found by calendar arithmetic on milliseconds
		// rather than by adding the parent level.
		if (parent == TimeGranularity.MONTH.getGranularity()) {
			Calendar cal = Utility.newCalendar();
			cal.setTimeInMillis(startTime * 1000);
			cal.add(Calendar.MONTH, 1);
			endTime = cal.getTimeInMillis() / 1000;
		} else
			endTime = startTime + parent;

		List<Long> siblingIntervals = new LinkedList<Long>();
		// E.g. level 300, parent 900, start 900 gives end 1800 and siblings [900, 1200, 1500].
		while (startTime < endTime) {
			siblingIntervals.add(startTime);
			startTime += level;
		}
		Map<Long, List<Long>> parentSiblingMap = new HashMap<Long, List<Long>>();
		parentSiblingMap.put(parent, siblingIntervals);

		return parentSiblingMap;
	}

	@Override
	public List<Long> getParentHierarchy(long currentLevel) {
		List<Long> parentHierarchyLevels = new ArrayList<Long>();
		Long parentLevels = getParentLevel(currentLevel);
		// The progression has no top level, so the hierarchy ends at the month.
		if (parentLevels > TimeGranularity.MONTH.getGranularity())
			return parentHierarchyLevels;
		parentHierarchyLevels.add(parentLevels);
		parentHierarchyLevels.addAll(getParentHierarchy(parentLevels));
		return parentHierarchyLevels;
	}
}
