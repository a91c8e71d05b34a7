/*
 * Subclasses define the order of levels through getParentLevel and getChildrenLevel, and
 * getChildrenIntervals and getRequiredIntervals build on those. Floors and steps go through
 * Utility, with a new Calendar made in each call. No state is shared beyond the fixed base level.
 */
package com.welmerix.rubix.cache;

import com.welmerix.rubix.util.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Level arithmetic shared by the level policies. Steps between points go through the calendar,
 * so months and days follow their real lengths.
 */
public abstract class AbstractCacheLevelPolicy implements ICacheLevelPolicy {

	private static final long serialVersionUID = 1L;

	private final long baseLevel;

	public AbstractCacheLevelPolicy(long baseLevel) {
		this.baseLevel = baseLevel;
	}

	@Override
	public long getBaseLevel() {
		return baseLevel;
	}

	@Override
	public List<Long> getChildrenIntervals(long time, long level) {
		List<Long> childrenIntervals = new ArrayList<Long>();
		long childrenLevel = getChildrenLevel(level);
		// A non-positive children level, such as -1 at the base level, means the point has no
		// children, so the list stays empty.
		if (childrenLevel <= 0)
			return childrenIntervals;
		Calendar calendar = Utility.newCalendar();
		// The point of level ends where its next point starts, and children are stepped from time
		// up to that end. For example, time 3600 at level 3600 with children level 300 gives
		// twelve starts.
		long endTime = Utility.getNextTimeFromGranularity(time, level, calendar);
		for (long child = time; child < endTime; child = Utility.getNextTimeFromGranularity(child, childrenLevel, calendar))
			childrenIntervals.add(child);
		return childrenIntervals;
	}

	@Override
	public long getCeilingToLevel(long timestamp, long level) {
		long floor = Utility.floorFromGranularity(timestamp, level);
		if (floor == timestamp)
			return timestamp;
		return Utility.getNextTimeFromGranularity(floor, level, Utility.newCalendar());
	}

	@Override
	public long getFloorToLevel(long timestamp, long level) {
		return Utility.floorFromGranularity(timestamp, level);
	}

	/**
	 * Walks from the start, each time taking the coarsest level whose point starts there and ends
	 * by endTime. E.g. levels 300 and 3600 over [3300, 7500) give 300:[3300], 3600:[3600],
	 * 300:[7200].
	 */
	@Override
	public Map<Long, List<Long>> getRequiredIntervals(long startTime, long endTime) {
		List<Long> levels = new ArrayList<Long>();
		// Climbs from the base level through the parents while a level still fits in the range
		// length. Each level is inserted at the front, so the coarsest level is tried first.
		for (long level = baseLevel; level > 0 && level <= endTime - startTime; level = getParentLevel(level))
			levels.add(0, level);
		Map<Long, List<Long>> requiredIntervals = new TreeMap<Long, List<Long>>();
		Calendar calendar = Utility.newCalendar();
		// Covering begins at the first base-level boundary. For example, a start of 3250 with base
		// 300 begins at 3300, so 3250 to 3300 stays uncovered.
		long time = getCeilingToLevel(startTime, baseLevel);
		while (time < endTime) {
			long next = -1;
			for (long level : levels) {
				if (Utility.floorFromGranularity(time, level) != time)
					continue;
				long levelEnd = Utility.getNextTimeFromGranularity(time, level, calendar);
				if (levelEnd <= endTime) {
					List<Long> times = requiredIntervals.get(level);
					if (times == null) {
						times = new ArrayList<Long>();
						requiredIntervals.put(level, times);
					}
					times.add(time);
					next = levelEnd;
					break;
				}
			}
			// No level starting at time ends by endTime, so a tail shorter than one base point is
			// left uncovered.
			if (next == -1)
				break;
			time = next;
		}
		return requiredIntervals;
	}
}
