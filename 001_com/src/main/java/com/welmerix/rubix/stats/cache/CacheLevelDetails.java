/*
 * Adapts one RubixCache to JMX: each getter queries the cache live on every read, and fractional
 * sizes pass through OutputFormatter.
 */
package com.welmerix.rubix.stats.cache;

import com.welmerix.rubix.cache.RubixCache;
import com.welmerix.rubix.stats.common.OutputFormatter;

import java.util.LinkedHashMap;
import java.util.Map;

public class CacheLevelDetails implements CacheLevelDetailsMXBean {

	/**
	 * Set by the constructor; every getter dereferences it, so a null cache makes them throw
	 * NullPointerException.
	 */
	private RubixCache cache = null;
	
	public CacheLevelDetails(RubixCache rubixCache) {
		
		setCache(rubixCache);
	}

	public RubixCache getCache() {
		return cache;
	}

	public void setCache(RubixCache cache) {
		this.cache = cache;
	}

	public long getTuplesCount() {
	
		return cache.getTuplesCount();
	}

	public long getInMemoryTimes() {
		
		return cache.getMemoryStoreSize();
	}

	public long getMaxInMemory() {
		
		return cache.getMaxElementsInMemory();
	}

	public double getMetaDataSize() {

		return OutputFormatter.formatDoubleValue(cache.getMetaDataSizeV2());
	}

	public boolean isDoubleDataType() {

		return cache.isDoubleType();
	}

	public double getCacheSizeInMB() {
		
		return OutputFormatter.formatDoubleValue(cache.getTotalCacheSize());
	}

	public String printSegmentSizesInMB() {
		
		// LinkedHashMap keeps the order in which allSegments returns ids; each id must be an
		// Integer, and the result reads like {1=0.5, 2=1.25}.
		Map<Integer,Double> sizesMap = new LinkedHashMap<>();
		for(Object segmentId : cache.allSegments()) {
			sizesMap.put((Integer) segmentId, cache.getCacheSegmentSize((Integer) segmentId));
		}
		return sizesMap.toString();
	}
}
