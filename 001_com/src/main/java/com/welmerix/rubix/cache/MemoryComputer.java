/*
 * Estimates the memory held by a segmented cache and its metadata, reported in megabytes, by
 * keeping running byte counters rather than measuring objects. Callers report each put, cache
 * eviction, move to flash, flash eviction and segment removal. The outer class splits each
 * per-segment map value across lazily created per-segment counters and tracks the rehash cost of
 * the segment map. Size queries combine those counters with fixed per-object byte constants and
 * modelled growth of hash maps and trove maps. Per-segment metadata bytes accumulate separately
 * through updateMetData, and static helpers project data and metadata sizes from counts alone, as
 * main shows.
 */
package com.welmerix.rubix.cache;

import com.google.common.base.Function;
import com.google.common.primitives.Ints;
import com.welmerix.rubix.cds.ByteBuffer;
import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.disk.MemoryCompactCacheObject;
import com.welmerix.rubix.util.Utility;

import gnu.trove.impl.PrimeFinder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class MemoryComputer<N,M>  {
	
	/**
	 * Capacity ceiling used by the growth model: once a modelled table reaches it, no further
	 * resize cost is added.
	 */
	public static final int MAP_MAXIMUM_CAPACITY = 1 << 30;
	/**
	 * Bytes charged per bucket slot of a modelled hash table, used for both the initial table and
	 * each resize copy.
	 */
	public static final long MAP_BUCKET_SIZE = 8;
	/**
	 * Modelled resize cost of the segment map, recomputed on each put for the projected segment
	 * count.
	 */
	long segmentMapRehashCost = 0;
	/**
	 * Segment id to net metadata bytes, raised or lowered by updateMetData and dropped by
	 * clearMetaDataSizeForSegment.
	 */
	Map<Integer, Long> metaDataSizeMap;
	
	/**
	 * Per-segment counters are created on the first put or move for a segment; eviction, size and
	 * flash queries look them up without creating one.
	 */
	private Map<Integer, MemoryComputerPerSegment<N, M>> segmentMemoryComputers = new HashMap<Integer, MemoryComputer<N, M>.MemoryComputerPerSegment<N, M>>();
	
	MemoryComputer(){
		metaDataSizeMap = new HashMap<Integer, Long>();
	}
	
	/**
	 * Holds the three running byte counts for one segment: timestamp-map resize cost, in-memory
	 * object bytes and flash buffer bytes.
	 */
	private class MemoryComputerPerSegment<N,M> {
		
		long timeStampMapRehashCost = 0;
		
		long totalTupleIdMapCost = 0;
		
		long flashSize = 0;
		
		/**
		 * A put for a timestamp the segment already holds counts as a replacement, so the old
		 * object's size is subtracted first. Otherwise the segment gains one timestamp and its map
		 * resize cost is recomputed for count + 1 at load factor 1.0. Either way the new object's
		 * size is added and recorded against the timestamp in the data cache.
		 */
		void adjustMemoryComputationForCachePut(
				RubixDataCache<N, M> dataCache, Integer segmentId, Object value, Object timeStamp) {
			
			// Reads the value currently stored under the timestamp, so this must run before the
			// data cache stores the new value; otherwise the new object would be treated as the
			// one being replaced.
			Map<Integer, Map<Integer, N>> segmentData = (Map<Integer, Map<Integer, N>>) dataCache.get(timeStamp);
			
			if(segmentData != null && segmentData.containsKey(segmentId))
			{
				// put replacing old one. Evict old one
				adjustMemoryComputationForCacheEviction(segmentId, segmentData.get(segmentId), timeStamp);
			} else {
				//add timeStamp to segment case
				//The rehash cost
				timeStampMapRehashCost = getMapRehashCost(dataCache.getTotalNoOfTimeStampsInSegment(segmentId) + 1, timeStampMapRehashCost,  dataCache.TIMESTAMP_MAP_INITAL_SIZE, 1.0f);
			}

			totalTupleIdMapCost  += ((MemoryCompactCacheObject) value).getMemoryCompactCacheObjectSize();
			dataCache.setTimeStampMemory(timeStamp, ((MemoryCompactCacheObject) value).getMemoryCompactCacheObjectSize(), segmentId);
		}
		
		/**
		 * A null value leaves the counter unchanged.
		 */
		void adjustMemoryComputationForCacheEviction( Integer segmentId, Object value, Object timeStamp) {
			
			if(value != null)
				totalTupleIdMapCost -= ((MemoryCompactCacheObject)value).getMemoryCompactCacheObjectSize();
		}
		
		/**
		 * Subtracts the buffer limit, the same measure that a move adds to flashSize, so a move
		 * followed by a flash eviction nets to zero.
		 */
		void adjustMemoryComputationForFlashEviction(Integer segmentId, Object value, Object timeStamp) {
			
			if(value != null)
				flashSize -= ((MemoryCompactCacheObject)value).getBufferLimit();
		}

		/**
		 * When movedFromCache is true, the object's data size leaves the in-memory total. Flash
		 * always gains the buffer limit, so with false only the flash side changes.
		 */
		void adjustMemoryComputationForCacheDataMove(
				Integer segmentId, Object value, Object timeStamp,
				boolean movedFromCache) {
			
			if(value != null) {
				if(movedFromCache)
					totalTupleIdMapCost -= ((MemoryCompactCacheObject)value).getDataSize();
				flashSize += ((MemoryCompactCacheObject)value).getBufferLimit();
			}
		}
	}

	/** Value Map
	 *  <Segment, cached object of that segment>
	 * @param value
	 */
	void adjustMemoryComputationForCachePut(RubixDataCache<N, M> dataCache, Object value, Object timeStamp) {
		// Counts segments the data cache does not hold yet, because the cache is updated after
		// this call. For example, with 5 segments cached and a value naming 2 new ones, the
		// segment map cost is computed for 7.
		int newSegmentsCount = 0;
		for(Entry<Integer, Object> segmentEntry : ((Map<Integer, Object>) value).entrySet()) {
			
			MemoryComputerPerSegment<N, M> memoryComputerPerSegment = segmentMemoryComputers.get(segmentEntry.getKey());
			
			if(memoryComputerPerSegment == null) {
				memoryComputerPerSegment = new MemoryComputerPerSegment<N, M>();
				segmentMemoryComputers.put(segmentEntry.getKey(), memoryComputerPerSegment);
			}
			//This change will be reflected later on.
			if(dataCache.containsSegment(segmentEntry.getKey()) == false)
				newSegmentsCount++;
			memoryComputerPerSegment.adjustMemoryComputationForCachePut(dataCache, 
					segmentEntry.getKey(),  segmentEntry.getValue(), timeStamp);
		}
		
		// Uses the default map model of capacity 16 and load factor 0.75.
		segmentMapRehashCost = getMapRehashCost(dataCache.allSegments().size() + newSegmentsCount, segmentMapRehashCost);
		
	}
	
	
	void adjustMemoryComputationForCacheEviction(Object value, Object timeStamp, RubixDataCache<?, ?> dataCache) {
		adjustMemoryComputationForEviction(value, timeStamp, dataCache, false);
	}
	
	void adjustMemoryComputationForCacheDataMove(Object value, Object timeStamp, RubixDataCache<?, ?> dataCache) {
		adjustMemoryComputationForCacheDataMove(value, timeStamp, dataCache, true);
	}
	
	/**
	 * Creates missing per-segment counters just as a put does, so a move can precede any put for a
	 * segment.
	 */
	void adjustMemoryComputationForCacheDataMove(Object value, Object timeStamp, RubixDataCache<?, ?> dataCache, boolean movedFromCache) {
		for(Entry<Integer, ?> segmentEntry : ((Map<Integer, ?>) value).entrySet()) {
			
			MemoryComputerPerSegment<N, M> memoryComputerPerSegment = segmentMemoryComputers.get(segmentEntry.getKey());
			
			if(memoryComputerPerSegment == null) {
				memoryComputerPerSegment = new MemoryComputerPerSegment<N, M>();
				segmentMemoryComputers.put(segmentEntry.getKey(), memoryComputerPerSegment);
			}
			
			memoryComputerPerSegment.adjustMemoryComputationForCacheDataMove(
					segmentEntry.getKey(),  segmentEntry.getValue(), timeStamp, movedFromCache);
		}
		
	}
	
	void adjustMemoryComputationForFlashEviction(Object value, Object timeStamp, RubixDataCache<?, ?> dataCache){
		adjustMemoryComputationForEviction(value, timeStamp, dataCache, true);
	}

	/**
	 * Expects every segment in the value to already have a counter from an earlier put or move.
	 * After adjusting the counters, the timestamp's hit and memory detail is removed from the data
	 * cache.
	 */
	void adjustMemoryComputationForEviction(Object value, Object timeStamp,
			RubixDataCache<?, ?> dataCache, boolean isInFlash) {

		for(Entry<Integer, ?> segmentEntry : ((Map<Integer, ?>) value).entrySet()) {
			
			MemoryComputerPerSegment<N, M> memoryComputerPerSegment = segmentMemoryComputers.get(segmentEntry.getKey());
			
			if(isInFlash)
				memoryComputerPerSegment.adjustMemoryComputationForFlashEviction(
							segmentEntry.getKey(),  segmentEntry.getValue(), timeStamp);
			else
				memoryComputerPerSegment.adjustMemoryComputationForCacheEviction(
						segmentEntry.getKey(),  segmentEntry.getValue(), timeStamp);
			
		}
		
		dataCache.getTsToHitCountMap().remove(timeStamp);
		
	}

	/**
	 * Drops the counters and strips the removed segments from every timestamp's per-segment memory
	 * map, so later queries do not count them. Metadata bytes are cleared separately through
	 * clearMetaDataSizeForSegment.
	 */
	void adjustMemoryComputationForSegmentsRemoval(
			Set<Integer> toBeRemovedSegments, RubixDataCache<?, ?> rubixDataCache) {
		segmentMemoryComputers.keySet().removeAll(toBeRemovedSegments);
		
		for(TimeStampDetail timeStampDetail : rubixDataCache.getTsToHitCountMap().values()){
			for(Integer segmentId : toBeRemovedSegments) {
				timeStampDetail.getSegmentToMemoryMap().remove(segmentId);
			}
		}
	}


	/**
	 * Rounds the requested capacity up to a power of two in the way HashMap sizes its table: 10
	 * gives 16, 16 stays 16, and 0 gives 1. Values above the ceiling are clamped to it, and a
	 * negative value throws.
	 */
	private static int getMapInitCapacity(int initCapacity)  {
		int capacity = 1;
		if (initCapacity > 0) {
			if((initCapacity & (initCapacity - 1)) == 0) {
				capacity = initCapacity;
			} 
			else if (initCapacity > MAP_MAXIMUM_CAPACITY)
		    {
		        capacity = MAP_MAXIMUM_CAPACITY;
		    } else {
		        while (capacity < initCapacity)
		            capacity <<= 1;
		    }
		    
		} else if (initCapacity < 0)
		    throw new IllegalArgumentException("Illegal initial capacity: " +
		                                       initCapacity);
		return capacity;
	}
	
	/*
	 *  Rehash cost of a map created with initCapacity once it holds currSize entries.
	 *  
	 *  This method need to be called with size equals 1,2,3,4..., so do't place in a loop
	 *  pass previous cost and this returns recalculated cost
	 *   
	 */
	public static long getMapRehashCost(int currSize, long prevRehashCost, int initCapacity, float loadFactor) {
		int capacity = 1; 
		capacity = getMapInitCapacity(initCapacity);
		
		// A table that starts at the ceiling never resizes, so 0 is returned and prevRehashCost is
		// ignored.
		if(capacity == MAP_MAXIMUM_CAPACITY)
			return 0;
		
		long rehashCost = 0 ;
		long perLevelRehashCost = 16 * MAP_BUCKET_SIZE;
		
		// One resize copies the current table, costing capacity × 8 bytes, and this doubles with
		// each level.
		perLevelRehashCost = capacity * MAP_BUCKET_SIZE;
		int threshold = (int)(capacity * loadFactor);
		
		/*
		 * While map have initial size and map size becomes more then threshold then increase the size and override
		 * older values in map to new positions in the array.
		 * 
		 * but need to call in a loop with currSize equal to 1, 2, 3, 4, 5...
		 * 
		 * here perLevelRehashCost is of initallize map + old cost from the prevRehashCost 
		 * if map is initall with larger size but he is not filling more items then this check will not break
		 * but its is ok.
		 */
		while(currSize > threshold) { // replicate size optimization check..
			if(capacity == MAP_MAXIMUM_CAPACITY)
				return rehashCost; 
		
			//resize and place override
			rehashCost += perLevelRehashCost;//replicate in new instances
			capacity = capacity << 1;
			threshold = (int)(capacity * loadFactor);
			perLevelRehashCost = perLevelRehashCost << 1;
		}

		// Taking the maximum keeps the cost from falling when the size shrinks, because a table
		// does not shrink back after it has grown.
		return Math.max(rehashCost, prevRehashCost);
	}
	
	public static long getMapRehashCost(int currSize, long prevRehashCost) {
		return getMapRehashCost(currSize, prevRehashCost, 16, 0.75f);
	}

	/**
	 * Charges 88 bytes of fixed map overhead plus the bucket array; the default capacity of 16
	 * gives 88 + 128 = 216 bytes.
	 */
	public static long getMapInitCost(int initCapacity) {
		return 88 + getMapInitCapacity(initCapacity) * MAP_BUCKET_SIZE;
	}
	
	public static long getMapInitCost() {
		return getMapInitCost(16);
	}
	
	/**
	 * Each buffer's capacity is rounded up to a multiple of 8 (13 becomes 16), and the per-entry
	 * byte counts are combined by Utility.size.
	 */
	public static long countByteBuffersLength(Map<Integer, ByteBuffer[]> value) {
		long totalLength =  Utility.size(value.entrySet(), new Function<Entry<Integer, ByteBuffer[]>, Long>() {
			public Long apply(Entry<Integer, ByteBuffer[]> input) {
				long temp = 0;
				ByteBuffer[] byteBuffers = input.getValue();
				for (int i=0; i<byteBuffers.length; ++i)
					temp += (byteBuffers[i].capacity() + 7) & ~7;
				return temp;
			}
		});
		return totalLength;
	}
	

	
	/**
	 * Each timestamp costs 48 bytes plus the timestamp object size, and the segment's stored
	 * object bytes are added to that. The segment's timestamp map adds 48 bytes, its initial cost
	 * and its resize cost. The result is divided by 1048576 to give megabytes. A counter must
	 * exist for the segment.
	 */
	public double getCacheSegmentSize(RubixDataCache<N, M> dataCache, Integer segmentId, RubixCache<N, M> cache) {
		
		MemoryComputerPerSegment<N, M> memoryComputer = segmentMemoryComputers.get(segmentId);
		
		double totalInnerMapMemSize = 
				(( 48+cache.getSizeOfTimeStampObjectInBytes())
						* dataCache.getTotalNoOfTimeStampsInSegment(segmentId)) + memoryComputer.totalTupleIdMapCost;
		
		double cacheMemSize = 48L + getMapInitCost(dataCache.TIMESTAMP_MAP_INITAL_SIZE) + 
				totalInnerMapMemSize + memoryComputer.timeStampMapRehashCost;
		
		cacheMemSize /= 1048576.0;
		
		return cacheMemSize;
	}

	public double getCacheAndMetadataSize(RubixDataCache<N, M> dataCache, RubixCache<N, M> cache) {
		
		double totalCacheSize = 0;
		totalCacheSize += getCacheDataSize(dataCache, cache);
		totalCacheSize += getTotalMetDataCacheSize(cache);
		
		return totalCacheSize;
	}

	/**
	 * Sums every segment, then adds the outer segment map's initial and resize cost once.
	 */
	public double getCacheDataSize(RubixDataCache<N, M> dataCache, RubixCache<N, M> cache) {
		
		double cacheDataSize = 0;
		Set<Integer> segmentsSet = dataCache.allSegments();
		
		for(Integer segmentId : segmentsSet) { 
			cacheDataSize += getCacheSegmentSize(dataCache, segmentId, cache);
		}
		
		cacheDataSize += (getMapInitCost() + segmentMapRehashCost) / 1048576.0;
		
		return cacheDataSize;
	}
	
	/**
	 * Counts only the stored object bytes, without map overheads or resize costs.
	 */
	public double getCacheDataValueSize(RubixDataCache<N, M> dataCache) {
		double cacheDataSize = 0;
		Set<Integer> segmentsSet = dataCache.allSegments();
		
		for(Integer segmentId : segmentsSet) {
			MemoryComputerPerSegment<N, M> memoryComputer = segmentMemoryComputers.get(segmentId);
			cacheDataSize += memoryComputer.totalTupleIdMapCost;
		}
		
		cacheDataSize /= 1048576.0;
		return cacheDataSize;
	}
	
	public void updateMetData(int segmentId, int dimensionSize) {
		updateMetData(segmentId, dimensionSize, true);
	}
	
	/**
	 * For dimensionSize 3, the rounded int array is (12 + 7) & ~7 = 16 bytes, so 120 + 160 + 24 =
	 * 304 bytes are added. A call with isPut false and the same dimensionSize subtracts exactly
	 * that amount. The entry stays in the map even when it returns to zero.
	 */
	public void updateMetData(int segmentId, int dimensionSize, boolean isPut) {
		long inverseSegmentEntrySize = 104 + ((dimensionSize * 4 + 7) & ~7);
		long segmentBiMapSize = 144 + ((dimensionSize * 4 + 7) & ~7);
		long segmentTupleTimestampEntrySize = 24;
		long metadataSize = inverseSegmentEntrySize + segmentBiMapSize + segmentTupleTimestampEntrySize;
		long previousSize = 0l;
		if(metaDataSizeMap.containsKey(segmentId))
			previousSize = metaDataSizeMap.get(segmentId);
		if(!isPut)
			metadataSize = metadataSize * -1;
		metaDataSizeMap.put(segmentId, metadataSize + previousSize);
	}
	
	public void clearMetaDataSizeForSegment(Set<Integer> segmentIds) {
		metaDataSizeMap.keySet().removeAll(segmentIds);
	}
	
	
	/**
	 * Returns 0 for a segment with no recorded metadata. The tuple-dimension map's resize cost is
	 * added only above 3072 entries, which is 0.75 × 4096, the threshold of a map created at 4096;
	 * below it, no resize is modelled.
	 */
	public double getCacheSegmentMetaDataSize(Integer segmentId, RubixCache<N, M> cache) {
		if(!metaDataSizeMap.containsKey(segmentId))
			return 0;
		Long metaDataSize = metaDataSizeMap.get(segmentId);
		metaDataSize += 32768; //adding to bit set
		metaDataSize += 64; //adding to Rubix Cache
		if(cache.tuples.get(segmentId).getTupleDimensions().size() > 3072)
			metaDataSize += getMapRehashCost(cache.tuples.get(segmentId).getTupleDimensions().size(), 0, 4096, 0.75f);
		metaDataSize += getTIntObjectMapRehashCost(cache.tuples.get(segmentId).getTupleTimestamp().size());
		for (Entry<IDimension, Map<Integer, Map<Integer, Set<Integer>>>> dimensionEntry : cache.dimensionTupleMap.entrySet()) {
			int segmentMapSize = dimensionEntry.getValue().get(segmentId).size();
			metaDataSize += getTIntObjectMapRehashCost(segmentMapSize);
			for (Entry<Integer, Set<Integer>> entry : dimensionEntry.getValue().get(segmentId).entrySet()) {
				metaDataSize += getTIntSetRehashCost(entry.getValue().size());
			}
		}
		double cacheMemSize = metaDataSize;
		cacheMemSize /= 1048576.0;
		return cacheMemSize;
	}
	
	/**
	 * Sums the metadata of the segments that have entries in metaDataSizeMap, then adds bytes for
	 * structures shared by all segments: dimension names, inverse segments, the tuple map, cache
	 * times and each dimension's inverse maps.
	 */
	public double getTotalMetDataCacheSize(RubixCache<N, M> cache){
		Double metadataSize = 0d;
		Long adjustSize = 0l;
		for(Entry<Integer, Long> entry : metaDataSizeMap.entrySet()) {
			metadataSize += getCacheSegmentMetaDataSize(entry.getKey(), cache);
		}
		adjustSize += 176 + 64*cache.dimensionNames.size();//dimensionNames
		adjustSize += 128  + getMapRehashCost(cache.inverseSegments.size(), 0); //inverse segments map
		adjustSize += getTIntObjectMapRehashCost(cache.tuples.size());
		adjustSize += 120+ 60*cache.cacheTimes.size();
		for (Entry<IDimension, Map<Integer, Map<Integer, Set<Integer>>>> dimensionEntry : cache.inverseDimensionTupleMap.entrySet()) {
			Map<Integer, Map<Integer, Set<Integer>>> dimension = dimensionEntry.getValue();
			int dimensionSize = dimension.size();
			for(Entry<Integer, Map<Integer, Set<Integer>>> entry : dimension.entrySet()){
				int segmentSize = entry.getValue().size();
				
				adjustSize += getTIntObjectMapRehashCost(segmentSize);
			}
			adjustSize += getTIntObjectMapRehashCost(dimensionSize);
		}
		metadataSize += adjustSize/1048576.0;
		return metadataSize;
	}
	
	/**
	 * With no store facade the disk metadata counts as 0. Each offset entry is charged 3 × 8 bytes
	 * plus the trove map cost of its map.
	 */
	public double getTotalMetDataDiskSize(RubixCache<N, M> cache){
		if(cache.rubixStoreFacade == null)
			return 0;
		Double metadataSize = 0d;
		Long adjustSize = 0l;
		//tupleOffsetMap
		Map<Integer, Map<Integer, Long>> tupleOffsetMap = cache.rubixStoreFacade.getTupleOffsetMap();
		adjustSize += getTIntObjectMapRehashCost(tupleOffsetMap.size());
		for (Entry<Integer, Map<Integer, Long>> entry : tupleOffsetMap.entrySet()) {
			adjustSize += getTIntObjectMapRehashCost(entry.getValue().size());
			adjustSize += 3*8*entry.getValue().size();
		}
		metadataSize += adjustSize/1048576.0;
		return metadataSize;
	}
	
	/**
	 * Sums flash bytes over the given segments, each of which must already have a counter.
	 */
	public double getFlashSize(Set<Integer> segments) {
		double size = 0;
		for(int segment: segments){
			size = size + segmentMemoryComputers.get(segment).flashSize;
		}
		return size / 1048576.0;
	}
	/* Cost of a trove int-object map holding currentSize entries */
	private static long getTIntObjectMapRehashCost(int currentSize) {
		// For 10 entries the capacity stays at 23, giving 13 × 23 + 165 = 464 bytes.
		return 13 * getNextCapacityTInt(currentSize) + 
				28 + //for object 
				25 + // for _keySet 
				24 +  // for _value  
				32 + //for Integer array 
				24 + //for Cacheobject array
				32; //for long array 
	}

	/**
	 * The same sizing as the int-object map with 5 bytes per slot; 10 entries give 5 × 23 + 89 =
	 * 204 bytes.
	 */
	private static long getTIntSetRehashCost(int currentSize) {
		return 5 * getNextCapacityTInt(currentSize) + 
				28 + //for object 
				25 + // for _keySet 
				28 + 
				8;
	}
	
	private static long getTIntIntHashmapCost(int currentSize) {
		return 9L *  getNextCapacityTInt(currentSize, 0.7f) + 
				40;
	}
	
	/**
	 * The needed slots are currentSize / loadFactor rounded up. Capacity starts at 23 and is
	 * doubled and moved to a prime by PrimeFinder until it covers that, so 10 entries at load 0.5
	 * need 20 slots and keep 23.
	 */
	private static int getNextCapacityTInt(int currentSize, float loadFactor){
		currentSize = (int) Math.ceil((double) currentSize / loadFactor);
		int capacity=23;
      	while( currentSize > capacity ){
      		capacity = getDoubleAndNextPrime(capacity);
      	}
      	return capacity;
	}
	
	private static int getNextCapacityTInt(int currentSize){
		return getNextCapacityTInt(currentSize, 0.5f);
	}
	
	public static int getDoubleAndNextPrime(int number) {
		number *= 2;
		return PrimeFinder.nextPrime(number);
	}
	
	
	/* Estimated metadata cost */
	private static double calculateProbableCacheMetadataSize(int segmentsCount, List<Integer> dimensionsCardinality, int distributionKey, int cardinality) {
		
		int dimensionsNames = dimensionsCardinality.size();
		Long adjustSize = 0l;
		adjustSize += 424;
		adjustSize += 64*dimensionsNames; //for one dimension having only one value
		
		adjustSize += getMapRehashCost(cardinality, 0); //inverse segments map
		adjustSize += getTIntObjectMapRehashCost(segmentsCount); //tuples map
		
		//inverseDimensionsTupleMap(Type 2)
		for(Integer x : dimensionsCardinality) {
			if(x != distributionKey) {	//x dimension with segmentsCount number of members each is in cardinality/x bitsets, dimension is repeated x times
				adjustSize += segmentsCount * getTIntObjectMapRehashCost(x); // map size of segment map inside dimension map
				adjustSize += x * getTIntSetRehashCost(cardinality/x); // For inverseMap size in actual 
			} else { //if distribution key
				// The distribution key's values are spread across segments, so each segment map
				// holds x / segmentsCount entries and each value's set holds one tuple.
				adjustSize += segmentsCount * getTIntObjectMapRehashCost(x / segmentsCount); // map size of segment map inside dimension map
				adjustSize += x * getTIntSetRehashCost(1); //since 1 tupleId per tuple in bitset
			}
		}
		
		//dimensionTupleMap (Type 1, inverse is Type2)
		for(Integer x : dimensionsCardinality) {
			if(x != distributionKey) { //x dimension with segmentsCount number of members, dimension is repeated x times
				adjustSize += getTIntObjectMapRehashCost(x); // map size of dimensionTupleMap
				adjustSize += x * getTIntObjectMapRehashCost(segmentsCount); // map size of segment map inside dimension map
			} else { //if distribution key
				//tuple set is the for one value here. it won't be a map.
				adjustSize += getTIntObjectMapRehashCost(x); // map size of dimensionTupleMap
				adjustSize += x * getTIntObjectMapRehashCost(1); //for one tuple only but still a map because of type1
			}
		}
		
		adjustSize += segmentsCount * 32832L; //each segment object size which 32768 from tupledimensions and 64 is one entry from dimension table
		
		
		//tuple which is map, timestamfullySwapMap
		adjustSize += segmentsCount * getMapRehashCost(cardinality / segmentsCount, 0, 4096, 0.75f);
		
		//segmentTupleTimestamp size
		adjustSize += segmentsCount * getTIntObjectMapRehashCost(cardinality / segmentsCount);
		
		// Two rounded int arrays per tuple match the two rounded terms that updateMetData charges
		// per segment.
		adjustSize += cardinality * 272L; //cost of one tuple in Tuple Impl and one entry from dimensionNames
		adjustSize += 2L*cardinality*((dimensionsNames * 4  + 7) & ~7);
		
		return adjustSize/1048576L;
	}
	
	/**
	 * Cardinality is the product of all dimension cardinalities, which is the tuple count passed
	 * to the estimate.
	 */
	private static double calculateCacheMetadata(int segmentsCount, List<Integer> dimensionsCardinality, int distributionKey) {
		int cardinality = 1;
		for(Integer x : dimensionsCardinality) {
			cardinality *= x;
		}
		
		return calculateProbableCacheMetadataSize(segmentsCount, dimensionsCardinality, distributionKey, cardinality);
	}
	 
	/**
	 * Passes 0 as the distribution key, so only a dimension with cardinality 0 would take the
	 * distribution-key branch.
	 */
	private static double calculateCacheMetadata(int segmentsCount, List<Integer> dimensionsCardinality) {
		
		//system generated keys
		int cardinality = 1;
		for(Integer x : dimensionsCardinality) {
			cardinality *= x;
		}
		
		return calculateProbableCacheMetadataSize(segmentsCount, dimensionsCardinality, 0, cardinality);
	}

	/**
	 * Projects data bytes from counts alone. Each segment gets cardinality / segmentsCount tuples,
	 * an index map and an equal share of the measure buffer for every timestamp. The result is
	 * whole megabytes from long division.
	 */
	private static double calculateCacheDataSize(int segmentsCount, int numberOfTimestamps,
			int measuresCount, int averageMeasureSizeInBytes, int cardinality) {
		Long adjustSize = 0l;
		// segmentMap, hash map bucket
		
		long indexMapSize = getTIntIntHashmapCost(cardinality / segmentsCount);
		
		long bufferSize = ((long) cardinality * measuresCount * averageMeasureSizeInBytes);
		
		//dividing in partition
		bufferSize = bufferSize / segmentsCount;
		
		long memoryPerSegment = 0;
		// Models the per-segment timestamp map as created with capacity 3, rounded to 4, at load
		// factor 1.
		memoryPerSegment += getMapRehashCost(numberOfTimestamps, 0, 3, 1);
		memoryPerSegment += 48 + getMapInitCost(3);
		memoryPerSegment += numberOfTimestamps * 72; // arraylist of timestamps memory
		memoryPerSegment += numberOfTimestamps * (indexMapSize + bufferSize);
		
		adjustSize += (getMapInitCost() + getMapRehashCost(segmentsCount, 0));
		adjustSize += segmentsCount * memoryPerSegment;
		
		return adjustSize / 1048576L;
	}
	
	/**
	 * A counter must already exist for the segment.
	 */
	public double getCacheSegmentSizeInFlash(Integer segmentId){
		double cacheFlashSize = (double)segmentMemoryComputers.get(segmentId).flashSize;
		return cacheFlashSize / 1048576.0;
	}
	
	/**
	 * Prints a metadata projection and a data projection for fixed sample counts.
	 */
	public static void main(String[] args) {
		int[] arr = {5300000,1,2,43000,2,7,5,2,3,5};
		
		List<Integer> dimensionsCardinality = Ints.asList(arr);
		
		System.out.println(MemoryComputer.calculateProbableCacheMetadataSize(11, dimensionsCardinality, 5300000, 5300000) + "MB");
		System.out.println(MemoryComputer.calculateCacheDataSize(64, 1, 4, 60, 300000000) + "MB");
	}
}
