/*
 * Finds the window for a LevelTimestamp key by looking up the point count set for its level and
 * passing it to the inherited start and end rounding.
 */
package com.welmerix.rubix.cache;

import java.util.SortedMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TreeRubixCacheTimeGranFinder extends TimeGranFinder {
	
	private static Logger logger = LoggerFactory.getLogger(TreeRubixCacheTimeGranFinder.class);

	/**
	 * The implicit super() call first loads the map from configuration; this assignment then
	 * replaces it with the given map.
	 */
	public TreeRubixCacheTimeGranFinder(SortedMap<Long, Integer> diskRetentionCombinePointMap) {
		this.diskRetentionCombinePointMap = diskRetentionCombinePointMap;
	}
	
	@Override
	public Long getTimeGranularity(Object key) {
		if(!(key instanceof LevelTimestamp))
			return null;
		LevelTimestamp levelTimestamp = (LevelTimestamp)key;
		return levelTimestamp.level;
	}

	/**
	 * The end is computed from the rounded start rather than the raw time, so both values bound
	 * the same window; keys of other types return null.
	 */
	@Override
	public long[] getStartEndTimeInMillis(Object key) {
		if(key instanceof LevelTimestamp) {
			LevelTimestamp levelTimestamp = (LevelTimestamp)key;
			Long timeStamp = levelTimestamp.time;
			Long level = levelTimestamp.level;
			// A level missing from the map is logged and rejected with IllegalArgumentException
			// rather than given a default.
			if(!diskRetentionCombinePointMap.containsKey(level)) {
				logger.error("Error in disk.persist.granularity.retention.combinepoints map, doesn't contain level " + level);
				throw new IllegalArgumentException("Configuration Error in disk.persist.granularity.retention.combinepoints map, doesn't contain level " + level);
			}
			Integer numPoints = diskRetentionCombinePointMap.get(level);
			Long startTime = super.getStartTime(timeStamp, numPoints, level);
			Long endTime = super.getEndTime(startTime, numPoints, level);
			long[] returnValue = new long[2];
			returnValue[0] = startTime;
			returnValue[1] = endTime;
			return returnValue;
		}
		return null;
	}
	

}
