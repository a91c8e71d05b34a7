package com.welmerix.rubix.stats.cache;

/**
 * Per-cache statistics exposed over JMX.
 */
public interface CacheLevelDetailsMXBean {

	
	/** Returns the total number of tuples stored in the cache.
	 */
	long getTuplesCount();
	
	/** Returns the number of time segments held in memory.
	 */
	long getInMemoryTimes();
	
	/** Returns the maximum number of in-memory entries.
	 */
	long getMaxInMemory();
	
	/** Returns the size of the metadata.
	 */
	double getMetaDataSize();
	
	/** Returns whether this cache can hold only double values.
	 */
	boolean isDoubleDataType();
	
	/**
	 * Returns the size of the cache in MB
	 */
	double getCacheSizeInMB();
	
	/**
	 * Returns segment sizes in MB of all the segments in the cache.
	 */
	String printSegmentSizesInMB();
}
