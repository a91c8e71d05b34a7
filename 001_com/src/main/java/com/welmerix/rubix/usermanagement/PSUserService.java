package com.welmerix.rubix.usermanagement;

import com.welmerix.rubix.cache.Interval;
import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.core.Controller;
import com.welmerix.rubix.scheduler.QueryRequestPrefetchTaskManager;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

/**
 * The data availability the REST and SQL clients see, in seconds: what Insta holds for a bin class
 * (through the Controller and RubixDistribution) and what Rubix has loaded for it (the
 * availability the prefetch scheduler records). A bin source's Insta interval is the one kept under
 * Controller.DEFAULT_AGGR_INTERVAL; its Rubix interval spans those kept per cube granularity.
 */
public class PSUserService {

	/**
	 * The Insta time range of the bin class of this granularity (a number of seconds).
	 */
	public long[] getTimeRange(Long granularity) {
		TimeGranularity timeGranularity = granularity == null ? null : TimeGranularity.getTimeGranularity(granularity.longValue());
		if (timeGranularity == null) {
			throw new IllegalArgumentException("granularity " + granularity + " is not valid");
		}
		return getTimeRangeBinClass(timeGranularity.getName());
	}

	/**
	 * The first and last bin time Insta holds for the bin class, over all its bin sources.
	 */
	public long[] getTimeRangeBinClass(String binClass) {
		Interval interval = span(getAllBinSources(binClass));
		if (interval == null) {
			throw new IllegalArgumentException("no bins available for bin class " + binClass);
		}
		return new long[] { interval.getStartTime(), interval.getEndTime() };
	}

	/**
	 * Each bin source of the bin class with the interval of bins Insta holds for it; empty for an
	 * unknown bin class.
	 */
	public Map<String, Interval> getAllBinSources(String binClass) {
		return intervalsOf(Controller.getInstance().getAllBinSources(binClass));
	}

	/**
	 * The first and last bin time Rubix has loaded for the bin class; both null when it has
	 * loaded none.
	 */
	public Long[] getRubixTimeRange(String binClass) {
		Interval interval = span(loadedIntervalsOf(QueryRequestPrefetchTaskManager.getInstance()
				.getBinclassToBinSourceToRubixAvailability().get(binClass)));
		if (interval == null) {
			return new Long[] { null, null };
		}
		return new Long[] { interval.getStartTime(), interval.getEndTime() };
	}

	/**
	 * The Rubix availability of the bin class: its start and end time and the interval of each
	 * bin source; null when Rubix has loaded nothing for it.
	 */
	public Map<String, Object> getRubixTimeIntervalForBinClass(String binClass) {
		Map<String, Interval> binSources = loadedIntervalsOf(QueryRequestPrefetchTaskManager.getInstance()
				.getBinclassToBinSourceToRubixAvailability().get(binClass));
		Interval interval = span(binSources);
		if (interval == null) {
			return null;
		}
		Map<String, Object> availability = new LinkedHashMap<String, Object>();
		availability.put("startTime", interval.getStartTime());
		availability.put("endTime", interval.getEndTime());
		availability.put("binSources", binSources);
		return availability;
	}

	private static Map<String, Interval> intervalsOf(Map<String, Map<Long, Interval>> binSourceToIntervals) {
		Map<String, Interval> binSources = new HashMap<String, Interval>();
		if (binSourceToIntervals == null) {
			return binSources;
		}
		for (Entry<String, Map<Long, Interval>> entry : binSourceToIntervals.entrySet()) {
			Interval interval = entry.getValue() == null ? null : entry.getValue().get(Controller.DEFAULT_AGGR_INTERVAL);
			if (interval != null) {
				binSources.put(entry.getKey(), interval);
			}
		}
		return binSources;
	}

	// Each bin source with the span of the intervals Rubix holds for it, kept per cube granularity.
	private static Map<String, Interval> loadedIntervalsOf(Map<String, Map<Long, Interval>> binSourceToIntervals) {
		Map<String, Interval> binSources = new HashMap<String, Interval>();
		if (binSourceToIntervals != null) {
			for (Entry<String, Map<Long, Interval>> entry : binSourceToIntervals.entrySet()) {
				binSources.put(entry.getKey(), span(entry.getValue()));
			}
		}
		return binSources;
	}

	// The smallest start and the largest end of the intervals; null when there are none.
	private static Interval span(Map<?, Interval> intervals) {
		Interval span = null;
		for (Interval interval : intervals.values()) {
			span = span == null ? interval
					: new Interval(Math.min(span.getStartTime(), interval.getStartTime()),
							Math.max(span.getEndTime(), interval.getEndTime()));
		}
		return span;
	}
}
