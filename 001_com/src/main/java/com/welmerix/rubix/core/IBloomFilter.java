/*
 * Exposes the dimension and the measure that a bloom filter applies to.
 */
package com.welmerix.rubix.core;

public interface IBloomFilter {
	
	IDimension getFilterDimension();
	
	IMeasure getFilterMeasure();
	
}
