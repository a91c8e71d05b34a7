/*
 * Finds the granularity level of a Long timestamp key by testing it against every level in the
 * variable retention map. It then turns that level into a start and end window, using the point
 * count set for the level in the disk combine-point map and the inherited TimeGranFinder start and
 * end helpers. A level that is not configured raises IllegalArgumentException.
 */
package com.welmerix.rubix.cache;

import com.welmerix.rubix.util.Utility;

import java.util.SortedMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PointRubixCacheTimeGranFinder extends TimeGranFinder
{
	private static Logger logger = LoggerFactory.getLogger(PointRubixCacheTimeGranFinder.class);

	/**
	 * Keys are granularity levels; this class reads only the key set.
	 */
	protected SortedMap<Long, Integer> variableRetentionMap;
	
	public PointRubixCacheTimeGranFinder(SortedMap<Long, Integer> variableRetentionMap, SortedMap<Long, Integer> diskRetentionCombinePointMap) 
	{
		this.variableRetentionMap = variableRetentionMap;
		// This field is not declared in this class and is filled here for the inherited helpers.
		this.diskRetentionCombinePointMap = diskRetentionCombinePointMap;
	}
	
	@Override
	public Long getTimeGranularity(Object key)
	{
		Long level = null;
		if(key instanceof Long)
		{
			Long timeStamp = (Long)key;
			// A level matches when flooring the timestamp to it leaves the timestamp unchanged.
			// The loop does not stop at a match, so the last matching level in the map's key order
			// wins.
			for(Long timeGran: variableRetentionMap.keySet())
			{
				if(timeStamp == Utility.floorFromGranularity(timeStamp, timeGran))
				{
					level = timeGran;
				}
			}
		}
		// Level is still null when the key is not a Long or when no level matched; both cases log
		// and throw.
		if(level == null)
		{
			logger.error(""+key + " key doesn't map to any level mention in retention map " + variableRetentionMap);
			throw new IllegalArgumentException(key + " key doesn't map to any level mention in retention map " + variableRetentionMap);
		}
		return level;
	}
	
	@Override
	public long[] getStartEndTimeInMillis(Object key)
	{
		if(key instanceof Long){
			Long timeStamp = (Long)key;
			Long level = getTimeGranularity(key);
			// Every level a timestamp can resolve to needs a point count here, or the window
			// cannot be built.
			if(!diskRetentionCombinePointMap.containsKey(level))
			{
				logger.error("Error in disk.persist.granularity.retention.combinepoints map, doesn't contain level " + level);
				throw new IllegalArgumentException("Configuration Error in disk.persist.granularity.retention.combinepoints map, doesn't contain level " + level);
			}
			Integer numPoints = diskRetentionCombinePointMap.get(level);
			// The start comes from the timestamp, and the end is built from that start, using the
			// same point count and level.
			Long startTime = super.getStartTime(timeStamp, numPoints, level);
			Long endTime = super.getEndTime(startTime, numPoints, level);
			long returnValue[] = new long[2];
			returnValue[0] = startTime;
			returnValue[1] = endTime;
			return returnValue;
		}
		else
		{
			return null;
		}
	}
}
