package com.welmerix.rubix.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Time series level policy from a level to point-count map (the TimeseriesLevelMap property): a
 * level serves a range while the range holds no more than its count of points. E.g. with
 * {300:288, 3600:168, 86400:60} one day is served at 300, one week at 3600, a month at 86400.
 */
public class CacheTimeSeriesLevelPolicy implements ICacheTimeSeriesPolicy {

	private static final long serialVersionUID = 1L;

	private TreeMap<Long, Integer> levelPointMap;

	public CacheTimeSeriesLevelPolicy(SortedMap<Long, Integer> levelPointMap) {
		this.levelPointMap = new TreeMap<Long, Integer>(levelPointMap);
	}

	/**
	 * The finest level whose point count covers the range; the coarsest level when none does.
	 */
	@Override
	public long getLevelToUse(long startTime, long endTime, String desiredGranularity, String entityType) {
		long range = endTime - startTime;
		for (Map.Entry<Long, Integer> entry : levelPointMap.entrySet()) {
			long level = entry.getKey();
			if ((range + level - 1) / level <= entry.getValue())
				return level;
		}
		return levelPointMap.isEmpty() ? -1 : levelPointMap.lastKey();
	}

	/**
	 * For each level, the range lengths [from, to] in seconds that it serves, mapped to the level.
	 */
	@Override
	public Map<List<Long>, Long> getAggregationIntervals(String dataSource, String frontendGran) {
		Map<List<Long>, Long> aggregationIntervals = new LinkedHashMap<List<Long>, Long>();
		long from = 0;
		for (Map.Entry<Long, Integer> entry : levelPointMap.entrySet()) {
			long to = entry.getKey() * entry.getValue();
			List<Long> range = new ArrayList<Long>();
			range.add(from);
			range.add(to);
			aggregationIntervals.put(range, entry.getKey());
			from = to + 1;
		}
		return aggregationIntervals;
	}

	/**
	 * Drops the levels finer than granularity, which a cache of that granularity cannot serve.
	 */
	@Override
	public void filterMap(long granularity) {
		levelPointMap = new TreeMap<Long, Integer>(levelPointMap.tailMap(granularity));
	}

	@Override
	public ICacheTimeSeriesPolicy copy() {
		return new CacheTimeSeriesLevelPolicy(levelPointMap);
	}

	@Override
	public Collection<Long> getAllLevels() {
		return new ArrayList<Long>(levelPointMap.keySet());
	}
}
