/*
 * JMX management interface for the Rubix cache. Under standard MBean rules, the no-argument get
 * methods are exposed as read-only attributes. The two-argument setRubixProperties is exposed as
 * an operation, alongside clearing, dumping and flushing.
 */
package com.welmerix.rubix.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface RubixCacheMonitorMBean {

	public Map<String, List<String>> getAllKeys();

	public Map<String, ArrayList<String>> getStats();

	public Map<String, String> getRubixProperties();

	public ArrayList<String> getRubixLocks();

	public Map<String, Map<String, String>> getCacheSegmentsSize();
	
	public Map<String, Map<String, String>> getTimestampStats();

	public Map<String, Map<String, String>> getTreeCacheStats();

	public String getNameIdMapSize();
	
	public void setRubixProperties(String key, String value);
	
	/**
	 * Timestamps arrive here as strings, while dumpRubixCache takes long start and end times.
	 */
	public void clearCache(String cubeName, String cacheTier, String startTimestamp, String endTimestamp);

	public String dumpRubixCache(String cubeName, String attributeName, String timestampKey, long startTime, long endTime,
			String tier, int noOfDataPoints);

	void flushAllCacheToDisk();

}
