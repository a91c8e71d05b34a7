package com.welmerix.rubix.cache;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Cache policy basically provides certain cache system behaviour
 */
public interface ICacheTimeSeriesPolicy extends Serializable {
	/**
	 * Given the start time, end time and desired granularity, 
	 * this method returns the correct level.
	 * @param startTime
	 * @param endTime
	 * @param desiredGranularity
	 * @return best applicable Granularity
	 */
	long getLevelToUse(long startTime, long endTime, String desiredGranularity, String entityType);

	Map<List<Long>, Long> getAggregationIntervals(String dataSource, String frontendGran);
	void filterMap(long granularity);
	
	/**
	 * The interface is Serializable, so any state an implementation or its copy holds must be
	 * serializable or transient.
	 */
	ICacheTimeSeriesPolicy copy();

	public Collection<Long> getAllLevels();
}
