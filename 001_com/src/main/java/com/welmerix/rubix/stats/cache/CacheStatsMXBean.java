/*
 * Read-only JMX view of the cumulative query counters kept by CacheDetailsTemplate.
 */
package com.welmerix.rubix.stats.cache;

public interface CacheStatsMXBean {

	long getTotalQueryCount();
	
	double getAvgCacheAccessRate();
	
	double getAverageResponseSize();
	
	double getAvgHitRatio();
	
	double getAvgRequestTimeRange();
}
