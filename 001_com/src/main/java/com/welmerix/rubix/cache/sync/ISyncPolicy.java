package com.welmerix.rubix.cache.sync;

import java.util.List;
import java.util.Set;

/**
 * This class defines the interface for sync policy. All the sync policies must
 * implement <i>breakSegments</i> function. This function breaks the given set of
 * segments into sets of at most the given number of segments each, and those
 * sets will be retuned by the function.
 * 
 */
public interface ISyncPolicy {
	/**
	 * Per the contract above, the returned list holds sets of at most maxSize segments drawn from segmentIds.
	 */
	public List<Set<Integer>> breakSegments(Set<Integer> segmentIds, int maxSize);
}
