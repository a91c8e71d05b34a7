/*
 * Supplies the full list of timestamps a time series should cover.
 */
package com.welmerix.rubix.workflow;

import java.util.List;

public interface ITSCompletionStrategy {

	List<Long> getAllTimeStamps();
}
