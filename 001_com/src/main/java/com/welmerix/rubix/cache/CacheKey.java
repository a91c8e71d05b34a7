/*
 * Fixed cache-key dimensions, each with a string name. Every constant returns null for its
 * annotator, relational dimension and bloom filters, so callers that treat these as ordinary
 * dimensions must handle those nulls.
 */
package com.welmerix.rubix.cache;

import com.welmerix.rubix.core.IAnnotator;
import com.welmerix.rubix.core.IBloomFilter;
import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.core.IRelationalDimension;

import java.util.List;

public enum CacheKey implements IDimension{
	TIME_GRANULARITY("timeGranularity"), TYPE("type"), MEASURE_TYPE("measureType");
	
	private String name;
	private CacheKey(String name) {
		this.name = name; 
	}
	
	public String getName() {
		return name;
	}

	@Override
	public IAnnotator getAnnotator() {
		return null;
	};
	
	public IRelationalDimension getRelationalDimension() {
		return null;
	}
	
	public List<IBloomFilter> getBloomFilters() {
		return null;
	}
}
