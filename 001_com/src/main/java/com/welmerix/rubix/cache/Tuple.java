package com.welmerix.rubix.cache;

import com.google.common.collect.BiMap;
import com.welmerix.rubix.mcds.MemoryCompactIntObjectHashMap;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Keeps two maps keyed by tuple id, for dimensions and timestamps. add, clear and remove change
 * both together.
 */
public class Tuple {

	/**
	 * Maps each tuple id to its collection of dimension ids.
	 * use {@link Tuple#getTupleDimensions()} to access the dimensions map
	 */
	BiMap<Integer, Collection<Integer>> tupleDimensions;

	/**
	 * Tracks the timestamp of each tuple id, so that tuples older than a
	 * given timestamp can be evicted.
	 * 
	 * <p/>
	 * use {@link Tuple#getTupleTimestamp()} to access the timestamp map
	 */

	Map<Integer, Long> tupleTimestamp;

	public Tuple(BiMap<Integer, Collection<Integer>> tupleDimensions) {
		this(tupleDimensions, new MemoryCompactIntObjectHashMap());

	}

	public Tuple(
			BiMap<Integer, Collection<Integer>> tupleDimensions,
			Map<Integer, Long> tupleTimestamp) {
		this.tupleDimensions = tupleDimensions;
		this.tupleTimestamp = tupleTimestamp;
	}

	public void clear() {
		this.tupleDimensions.clear();
		this.tupleTimestamp.clear();
	}

	public void add(Integer tupleId, Collection<Integer> dimensions,
			Long timestamp) {
		// A Guava BiMap rejects dimensions that are already mapped to a different tuple id.
		this.tupleDimensions.put(tupleId, dimensions);
		this.tupleTimestamp.put(tupleId, timestamp);
	}

	/*
	 * Evicts all tuples older than the given timestamp and returns their ids
	 */
	public Set<Integer> remove(Long timestamp,
			Map<Collection<Integer>, Integer> inverseSegments, RubixDataCache dataCache) { 
		// Only tuples strictly older than timestamp are evicted. Each evicted tuple's dimensions
		// must be a key in inverseSegments, because the returned Integer is unboxed to an int.
		// Removing through the iterator keeps the iteration valid.
		Iterator<Map.Entry<Integer, Long>> itr = tupleTimestamp.entrySet()
				.iterator();
		Set<Integer> evictedTuples = new HashSet<Integer>();
		while (itr.hasNext()) {
			Map.Entry<Integer, Long> entry = itr.next();
			if (entry.getValue() < timestamp) {
				evictedTuples.add(entry.getKey());
				int segmentId = inverseSegments.remove(tupleDimensions
						.get(entry.getKey()));
				dataCache
						.updateMetData(
								segmentId,
								tupleDimensions.remove(entry.getKey())
										.size(), false);
				itr.remove();
			}
		}
		return evictedTuples;
	}

	/**
	 * Changes only the timestamp. The dimensions stay as they are.
	 */
	public void update(Integer tupleId, Long timestamp) {
		tupleTimestamp.put(tupleId, timestamp);
	}

	public BiMap<Integer, Collection<Integer>> getTupleDimensions() {
		return tupleDimensions;
	}

	public Map<Integer, Long> getTupleTimestamp() {
		return tupleTimestamp;
	}

}
