/*
 * Combines per-segment tuple id maps used by fetch: it builds them from tuple maps or inverse
 * dimension maps, tags each tuple id with combining dimension values, and intersects the results
 * of composed filters. The maps are keyed by segment id and then by tuple id. Several methods
 * change their first argument in place rather than returning a new map. An empty value list for a
 * tuple id means no restriction: addPerSegmentTuples creates it when no combining value is given,
 * and intersectAllTuples lets it take the other side's values.
 */
package com.welmerix.rubix.util;

import com.welmerix.rubix.cache.Tuple;
import com.welmerix.rubix.mcds.MemoryCompactIntObjectHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class SegmentUtility {

	/**
	 * Groups the inner maps of every input by their outer key, so a segment id seen in three
	 * inputs gets a list of those three maps in input order.
	 */
	public static <M> Map<Integer, List<Map<Integer, M>>> mergeMapBySegmentId(List<Map<Integer, Map<Integer, M>>> tupleMaps) {
		
		Map<Integer, List<Map<Integer, M>>> mergedTupleMaps = new HashMap<Integer, List<Map<Integer, M>>> ();	
		for (Map<Integer, Map<Integer, M>> map : tupleMaps) {
			for (Entry<Integer, Map<Integer, M>> entry : map.entrySet()) {
				// The cast holds because every list stored in this map is created as a LinkedList
				// just below.
				LinkedList<Map<Integer, M>> list = (LinkedList<Map<Integer, M>>) mergedTupleMaps.get(entry.getKey());
				if (list == null) {
					list = new LinkedList<Map<Integer, M>>();
					mergedTupleMaps.put(entry.getKey(), list);
				}
				list.add(entry.getValue());
			}
		}
		return mergedTupleMaps;
	}
	
	public static Map<Integer, Set<Integer>> getPerSegmentTupleIdsForDimValueFromInverseMap(Integer dimensionValue, Map<Integer, Map<Integer, Set<Integer>>> inverseDimensionTuple)
	{
		// Returns the stored inner map itself, or null when the value has no entry, so a caller
		// that changes it also changes the inverse map.
		return inverseDimensionTuple.get(dimensionValue);
	}
	
	/**
	 * Unions, per inner key, the tuple id sets of every dimension value except the given one; for
	 * example, with 5 excluded and values 3 and 7 mapping segment 1 to {1,2} and {2,4}, segment 1
	 * gets {1,2,4}.
	 */
	public static Map<Integer, Set<Integer>> getPerSegmentTupleIdsNotForDimValueFromInverseMap(Integer dimensionValue, Map<Integer, Map<Integer, Set<Integer>>> inverseDimensionTuple)
	{
		Map<Integer, Set<Integer>> segmentTupleIdMap = new HashMap<Integer, Set<Integer>> ();
		for(Entry<Integer, Map<Integer, Set<Integer>>> entry : inverseDimensionTuple.entrySet())
		{
			if(dimensionValue.equals(entry.getKey()))
				continue;
			for(Entry<Integer, Set<Integer>> tupleEntry: entry.getValue().entrySet())
			{
						
				Set<Integer> tupleIds = tupleEntry.getValue();
				
				// Null sets are skipped, so their key appears only if another value supplies a
				// set.
				if(tupleIds != null)
				{
					Set<Integer> existingTupleIds = segmentTupleIdMap.get(tupleEntry.getKey());
					if(existingTupleIds == null)
					{
						existingTupleIds = new HashSet<Integer> ();
						segmentTupleIdMap.put(tupleEntry.getKey(), existingTupleIds);
					}
					existingTupleIds.addAll(tupleIds);
				}		
			}
		}
		return segmentTupleIdMap;	
	}
	
				
	public static void addAllTuples(Map<Integer, Map<Integer, ArrayList<Integer>>> source, Map<Integer, Set<Integer>> toBeAdded, Integer comDimValue) {
		
		// A null map adds nothing and leaves source unchanged.
		if(toBeAdded == null)
			return;
		
		for (Entry<Integer, Set<Integer>> entry : toBeAdded.entrySet()) {
			addPerSegmentTuples(source, entry.getKey(), entry.getValue(), comDimValue);
		}
	}
	
	/* it is used to get the final output of Fetch
	 * in case we have composition of filters then we will do intersection
	 * @Input source (Input for intersection)
	 * @Input toBeAdded ( Input to be intersected)
	 * @Return Intersected output
	 * Eg. When you are doing f1 and f2
	 */
	public static Map<Integer, Map<Integer, ArrayList<Integer>>> intersectAllTuples(Map<Integer, Map<Integer, ArrayList<Integer>>> source, Map<Integer, Map<Integer, ArrayList<Integer>>> toBeAdded) {
		
		// With nothing to intersect against, source is returned as it is.
		if(toBeAdded == null)
			return source;
		
		Iterator<Entry<Integer, Map<Integer, ArrayList<Integer>>>> segIterator = source.entrySet().iterator();

		while (segIterator.hasNext()) {

			Entry<Integer, Map<Integer, ArrayList<Integer>>> segEntry = segIterator.next();
			// check if segment is present in the later set
			if (!toBeAdded.containsKey(segEntry.getKey())) {
				segIterator.remove();
				continue;
			}
			Map<Integer, ArrayList<Integer>> sourceSegmentMap = segEntry.getValue();
			Map<Integer, ArrayList<Integer>> segmentMap = toBeAdded.get(segEntry.getKey());
			Iterator<Entry<Integer, ArrayList<Integer>>> tidIterator = sourceSegmentMap.entrySet().iterator();

			while (tidIterator.hasNext()) {
				Entry<Integer, ArrayList<Integer>> tidEntry = tidIterator.next();
				Integer tid = tidEntry.getKey();
				ArrayList<Integer> sourceList = tidEntry.getValue();
				ArrayList<Integer> toBeAddedList = segmentMap.get(tid);
				// A tuple id missing on the other side drops out of the result.
				if (toBeAddedList == null) {
					tidIterator.remove();
					continue;
				}
				// An empty list on the other side, or a null source list, leaves the entry
				// unchanged, so an empty list acts as unrestricted.
				if (toBeAddedList.isEmpty() || sourceList == null) {
					continue;
				}
				// An empty source list takes the other side's values; otherwise only shared values
				// stay, so [1,2] with [2,3] leaves [2], and [1] with [3] removes the tuple id.
				if (sourceList.isEmpty()) {
					sourceList.addAll(toBeAddedList);
				}
				else {
					sourceList.retainAll(toBeAddedList);
				    if(sourceList.isEmpty()) {
					    tidIterator.remove();
				    }
				}
			}
		}
		return source;
	}
	/* It is used to get intersection of 2 dimension filters on  of list of tuple id's
	 * Basically we will do intersection of the 2 dimension values
	 */
	public static void segmentTupleIntersection(Map<Integer, Set<Integer>> source1, Map<Integer, Set<Integer>> source2) {

		if (source1 == null) {
			return;
		}

		// An absent or empty second side empties the first, since no segment can match.
		if (Utility.isNullOrEmpty(source2)) {
			source1.clear();
			return;
		}

		// Segments missing from source2 are dropped first; tuple sets left empty by retainAll stay
		// in the map.
		source1.keySet().retainAll(source2.keySet());
		if (source1.isEmpty()) {
			return;
		}

		for (Entry<Integer, Set<Integer>> entry : source2.entrySet()) {
			if (source1.containsKey(entry.getKey())) {
				source1.get(entry.getKey()).retainAll(entry.getValue());
			}
		}
	}
	
	/**
	 * Uses the keys of each tuple's dimension map as that segment's tuple ids.
	 */
	public static void getTupleMapFromAllTuples(Map<Integer, Map<Integer, ArrayList<Integer>>> finalTupleIDs, Map<Integer, Tuple> tuples, Integer comDimValue) {
		
		if(tuples == null)
			return;
		
		for (Entry<Integer, Tuple> entry : tuples.entrySet()) {
			addPerSegmentTuples(finalTupleIDs, entry.getKey(), entry.getValue().getTupleDimensions().keySet(), comDimValue);
		}
	}
	
	private static void addPerSegmentTuples(Map<Integer, Map<Integer, ArrayList<Integer>>> finalTupleIDs, Integer segmentId, Set<Integer> tupleIds, Integer comDimValue) {
		
		Map<Integer, ArrayList<Integer>> sourceTupleIds = finalTupleIDs.get(segmentId);
		if (sourceTupleIds == null) {
			// The capacity fits the ids at a 0.75 load factor, e.g. 3 ids give (int)(4.0 + 1) = 5.
			sourceTupleIds = new MemoryCompactIntObjectHashMap<ArrayList<Integer>>((int) (tupleIds.size() / 0.75f + 1));
			finalTupleIDs.put(segmentId, sourceTupleIds);
		}
		
		for (Integer tid : tupleIds) {
			/*
			 * it adds the combining dimension for which we are doing the union
			 * so in case we have like g1,g2 for given tid we will add value for g1 and g2
			 */
			ArrayList<Integer> sourceList = sourceTupleIds.get(tid);
			if (sourceList == null) {
				// A new tuple id starts with the combining value, or empty when that value is
				// null.
				sourceList = new ArrayList<Integer>(1);
				if (comDimValue != null) {
					sourceList.add(comDimValue);
				}
				sourceTupleIds.put(tid, sourceList);
			} else if (!sourceList.isEmpty()) {
				if (comDimValue != null) {
					sourceList.add(comDimValue);
				} else {
					sourceList.clear();
				}
			}
		}
	}
	
	public static  long getTotalNoOfTuples(Map<Integer, Set<Integer>> tupleIDs) {
		long count = 0;
		for (Entry<Integer, Set<Integer>> segmentEntry : tupleIDs.entrySet()) {
			count += segmentEntry.getValue().size();
		}
		return count;
	}
		
}
