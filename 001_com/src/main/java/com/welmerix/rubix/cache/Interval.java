package com.welmerix.rubix.cache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * A time range [startTime, endTime) in seconds. presentTime is the time whose data is already
 * present and from which the range is filled, and granularity the level the range is fetched at
 * (0 when none is given). Intervals are ordered by start time, then end time.
 */
public class Interval implements Serializable, Comparable<Interval> {

	private static final long serialVersionUID = 1L;

	long startTime;
	long endTime;
	private long presentTime;
	private long granularity;

	public Interval(long startTime, long endTime) {
		this(startTime, endTime, startTime);
	}

	public Interval(long startTime, long endTime, long presentTime) {
		this(startTime, endTime, presentTime, 0);
	}

	public Interval(long startTime, long endTime, long presentTime, long granularity) {
		this.startTime = startTime;
		this.endTime = endTime;
		this.presentTime = presentTime;
		this.granularity = granularity;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public long getPresentTime() {
		return presentTime;
	}

	public long getGranularity() {
		return granularity;
	}

	/**
	 * @return true when the range holds no time
	 */
	public boolean isEmpty() {
		return startTime >= endTime;
	}

	/**
	 * @return true when this range lies wholly inside one of the given intervals
	 */
	public boolean isValidInInterval(Set<Interval> intervals) {
		for (Interval interval : intervals) {
			if (interval.startTime <= startTime && endTime <= interval.endTime) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the times covered by both sets, for example [0, 100) and [50, 150) give [50, 100)
	 */
	public static Set<Interval> getIntervalIntersection(Set<Interval> first, Set<Interval> second) {
		Set<Interval> result = new TreeSet<Interval>();
		for (Interval a : mergeInterval(first)) {
			for (Interval b : mergeInterval(second)) {
				long start = Math.max(a.startTime, b.startTime);
				long end = Math.min(a.endTime, b.endTime);
				if (start < end) {
					result.add(new Interval(start, end));
				}
			}
		}
		return result;
	}

	/**
	 * @return the intervals with overlapping or touching ones joined, for example [0, 100) and
	 *         [100, 200) give [0, 200)
	 */
	public static Set<Interval> mergeInterval(Collection<Interval> intervals) {
		Set<Interval> result = new TreeSet<Interval>();
		Interval current = null;
		for (Interval interval : new TreeSet<Interval>(intervals)) {
			if (current == null) {
				current = interval;
			} else if (interval.startTime <= current.endTime) {
				if (interval.endTime > current.endTime) {
					current = new Interval(current.startTime, interval.endTime);
				}
			} else {
				result.add(current);
				current = interval;
			}
		}
		if (current != null) {
			result.add(current);
		}
		return result;
	}

	/**
	 * @return true when time lies in one of the intervals
	 */
	public static boolean isInInterval(Set<Interval> intervals, Long time) {
		for (Interval interval : intervals) {
			if (interval.startTime <= time && time < interval.endTime) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds interval to the set, joining it with the intervals it overlaps or touches.
	 */
	public static void addInterval(Set<Interval> intervals, Interval interval) {
		if (interval == null) {
			return;
		}
		List<Interval> all = new ArrayList<Interval>(intervals);
		all.add(interval);
		Set<Interval> merged = mergeInterval(all);
		intervals.clear();
		intervals.addAll(merged);
	}

	@Override
	public int compareTo(Interval o) {
		if (startTime != o.startTime) {
			return startTime < o.startTime ? -1 : 1;
		}
		if (endTime != o.endTime) {
			return endTime < o.endTime ? -1 : 1;
		}
		if (presentTime != o.presentTime) {
			return presentTime < o.presentTime ? -1 : 1;
		}
		if (granularity != o.granularity) {
			return granularity < o.granularity ? -1 : 1;
		}
		return 0;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Interval)) {
			return false;
		}
		return compareTo((Interval) obj) == 0;
	}

	@Override
	public int hashCode() {
		long h = startTime;
		h = 31 * h + endTime;
		h = 31 * h + presentTime;
		h = 31 * h + granularity;
		return (int) (h ^ (h >>> 32));
	}

	@Override
	public String toString() {
		return "[" + startTime + ", " + endTime + ")";
	}
}
