package com.welmerix.rubix.stats.general;

import com.welmerix.rubix.stats.common.QueryDetails;

/**
 * Cache query statistics; the MXBean suffix lets JMX expose this interface with open types.
 */
public interface GeneralCacheStatsMXBean {

	
	/**
	 * Returns the total count of queries received.
	 * @return
	 */
	long getTotalQueryCount();

	/**
	 * Returns the cache hit ratio till now
	 * @return
	 */
	double getAvgHitRatio();

	/**
	 * Returns details of slowest hit query
	 * @return
	 */
	QueryDetails getSlowestHitQueryDetails();

	/**
	 * Returns details of slowest miss query
	 * @return
	 */
	QueryDetails getSlowestMissQueryDetails();

}
