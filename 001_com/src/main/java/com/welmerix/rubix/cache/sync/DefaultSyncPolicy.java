/*
 * Splits a set of segment ids into chunks of at most maxSize, in the set's iteration order, with
 * any remainder as a smaller last chunk. For example, five ids with maxSize 2 give chunks of 2, 2
 * and 1.
 */
package com.welmerix.rubix.cache.sync;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class DefaultSyncPolicy implements ISyncPolicy {

	@Override
	public List<Set<Integer>> breakSegments(Set<Integer> segments, int maxSize){
		
		List<Set<Integer>> returnList = new LinkedList<Set<Integer>>();
		
		int index = 0;
		Set<Integer> set = null;
		
		for (Integer segment : segments) {
			index++;
	        if(index == 1) {
	        	set = new HashSet<Integer>();
	        }
	        set.add(segment);
	        
	        // A maxSize of 0 never closes a chunk, so every id lands in one set. An empty input
	        // leaves set null and returns an empty list.
	        if (maxSize != 0 && index % maxSize == 0) {
	        	
	        	returnList.add(set);
	        	set = new HashSet<Integer>();
	        }
	        
	    }
		
		if (set != null && !set.isEmpty()) {
			returnList.add(set);
		}
		return returnList;
	}
}
