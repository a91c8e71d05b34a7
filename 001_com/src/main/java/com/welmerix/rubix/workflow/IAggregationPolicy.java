/*
 * An interface with one method, returning an implementation's output TimeGranularity.
 */
package com.welmerix.rubix.workflow;

import com.welmerix.rubix.cache.TimeGranularity;

public interface IAggregationPolicy {

	public TimeGranularity getOutputTimeGran(); 
}
