/*
 * Orders eviction candidates so that caches and levels take fair turns. For each cache,
 * sortAndTransform groups the candidate keys by the level the cache's eviction policy gives them,
 * then calls addPoints until no level remains. Each call leads with the remaining level that has
 * the most positive configured points and interleaves keys of the other levels by their points
 * ratio, taken from the retention map of the executor's data store. The per-cache queues are then
 * drained one key per cache per pass into a LinkedHashMap, whose insertion order is the eviction
 * order.
 */
package com.welmerix.rubix.adaptive.impl;

import com.welmerix.rubix.cache.EvictionDetails;
import com.welmerix.rubix.cache.RubixCache;
import com.welmerix.rubix.cache.RubixCacheFactory;
import com.welmerix.rubix.cache.TimeStampDetail;
import com.welmerix.rubix.cache.util.CacheUtils;
import com.welmerix.rubix.core.CacheIdentifier;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NavigableMap;
import java.util.Queue;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdaptiveEvictionOptimizationWithFairPolicy extends
		AdaptiveEvictionOptimization {

	private static Logger logger = LoggerFactory
			.getLogger(AdaptiveEvictionOptimizationWithFairPolicy.class);

	/**
	 * @param mergedCacheToDetailsMap - Contains the details of the objects to evict from all the union of gran-level caches.
	 * @return LinkedHashMap<CustomKey<CacheIdentifier, TimeStamp>, TimeStampDetails> sorted map of custom keys, to objects 
	 * held in the cache.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	protected Map<CustomKey, TimeStampDetail> sortAndTransform(
			Map<CacheIdentifier, NavigableMap<Object, TimeStampDetail>> mergedCacheToDetailsMap) {

		logger.debug("Start: AdaptiveEvictionOptimizationWithFairPolicy");
		
		// Holds, for each cache, its keys in the order they should leave that cache.
		Map<CacheIdentifier, Queue<Object>> orderedKeysToEvictPerCache =  new HashMap<CacheIdentifier, Queue<Object>>();

		Iterator<Entry<CacheIdentifier, NavigableMap<Object, TimeStampDetail>>> cacheIdentifierIterator = mergedCacheToDetailsMap
				.entrySet().iterator();

		int size = 0;

		while (cacheIdentifierIterator.hasNext()) {

			Entry<CacheIdentifier, NavigableMap<Object, TimeStampDetail>> cEntry = cacheIdentifierIterator
					.next();

			RubixCache cache = RubixCacheFactory.getExistingInstance(cEntry
					.getKey());

			Queue<Object> keysPerCache = orderedKeysToEvictPerCache.get(cEntry.getKey());
			if (keysPerCache == null) {
				keysPerCache = new ArrayDeque<Object>();;
				orderedKeysToEvictPerCache.put(cEntry.getKey(), keysPerCache);
			}

			NavigableMap<Object, TimeStampDetail> tempMap = cEntry.getValue();
			
			// Counts every candidate key; it is used only in the final log.
			size += tempMap.size();

			SortedMap<Long, Queue<Object>> levelToTimeStamp = new TreeMap<Long, Queue<Object>>();
			
			//Prepare levelToTimeStamp map i.e organize keys having one level as one value in levelToTimeStamp map.(mapped with level as the key in this map)
			
			Iterator<Object> ascKeyItr = tempMap.keySet().iterator();
			// Keys arrive in the navigable map's ascending order, and each level's queue keeps
			// that order.
			while (ascKeyItr.hasNext()) {
				Object key = ascKeyItr.next();
				Long level = cache.getEvictionDetails().getEvictionPolicy().getLevel(key, evictionExecutor.dataStore);
				Queue<Object> keysAtLevel = levelToTimeStamp.get(level);
				if (keysAtLevel == null) {
					keysAtLevel = new ArrayDeque<Object>();
					levelToTimeStamp.put(level, keysAtLevel);
				}
				keysAtLevel.add(key);
			}
			
			// Each call removes at least one level or clears the map, so the loop ends. Levels
			// still left after the lead level's keys run out compete to lead in the next call.
			while(!levelToTimeStamp.isEmpty()) {
				addPoints(levelToTimeStamp, keysPerCache, cEntry.getKey());
			}

			if(logger.isDebugEnabled()){
				logger.debug("Inside AdaptiveEvictionOptimizationWithFairPolicy: map for : " +cEntry.getKey() + " : " + orderedKeysToEvictPerCache.get(cEntry.getKey()));
			}
		}

		LinkedHashMap<CustomKey, TimeStampDetail> resultMap = new LinkedHashMap<AdaptiveEvictionOptimization.CustomKey, TimeStampDetail>(); 

		// Round-robin: each pass takes one key from every non-empty cache queue and drops the
		// empty ones, following HashMap order across caches. For example, X=[x1,x2] and Y=[y1]
		// give x1, y1, x2 when X comes first.
		while (!orderedKeysToEvictPerCache.isEmpty()) {

			Iterator<Entry<CacheIdentifier, Queue<Object>>> orderedKeysToEvictPerCacheIterator = orderedKeysToEvictPerCache.entrySet().iterator();

			while (orderedKeysToEvictPerCacheIterator.hasNext()) {

				Entry<CacheIdentifier, Queue<Object>> orderedKeysToEvictPerCacheEntry = orderedKeysToEvictPerCacheIterator.next();

				if (orderedKeysToEvictPerCacheEntry.getValue().isEmpty()) {
					orderedKeysToEvictPerCacheIterator.remove();
					continue;
				}

				Object currentTs = orderedKeysToEvictPerCacheEntry.getValue().poll();
				// The detail is looked up in the input map of the same cache the key came from.
				resultMap.put(new CustomKey(orderedKeysToEvictPerCacheEntry.getKey(), currentTs), mergedCacheToDetailsMap.get(orderedKeysToEvictPerCacheEntry.getKey()).get(currentTs));
			}
		}

		// A result smaller than size means some keys sat at levels without positive points and
		// were dropped.
		if(logger.isDebugEnabled()){
			logger.info("Inside AdaptiveEvictionOptimizationWithFairPolicy: size combined:" + size
					+ "; final size of result: " + resultMap.size());
			logger.info("Inside AdaptiveEvictionOptimizationWithFairPolicy: final merged map: " + resultMap);
		}
		
		return resultMap;
	}

	/**
	 * @param levelToTimeStamp 
	 * @param keysPerCache
	 * Takes the keys of the level with the most configured points and interleaves keys of the other levels
	 * according to their points ratio. The extracted level is removed from levelToTimeStamp.
	 */
	private void addPoints(SortedMap<Long, Queue<Object>> levelToTimeStamp, Queue<Object> keysPerCache, CacheIdentifier cacheIdentifier) {
		TreeMap<Long, Double> levelToPointsConfiguredRatio = getLevelToPointsConfiguredRatioMap(cacheIdentifier, levelToTimeStamp.keySet());
		// An empty ratio map means no remaining level has positive points; the else branch then
		// clears the map, so those keys never reach keysPerCache or the result.
		if (!levelToPointsConfiguredRatio.isEmpty()) {
			// The comparator puts the most points first, so this lead level has ratio 1.0.
			Long granWithMaxPoints = levelToPointsConfiguredRatio.pollFirstEntry().getKey();
			Queue<Object> keysOfGranWithMaxPoints = levelToTimeStamp.get(granWithMaxPoints);
			levelToTimeStamp.remove(granWithMaxPoints);
			// Number of lead keys still to come after the current one.
			int decreasingCounter = keysOfGranWithMaxPoints.size() - 1;
			int increasingCounter = 1;
				
			for (Object key : keysOfGranWithMaxPoints) {
				//Add key of granularity having max points
				keysPerCache.add(key);
					
				for (Entry<Long, Double> levelRatioEntry : levelToPointsConfiguredRatio.entrySet()) {
					Long level = levelRatioEntry.getKey();
					Double ratioAtThisLevel = levelRatioEntry.getValue();
					// Ratios are the maximum divided by the points, so they are never below 1 and
					// intValue is at least 1. Fractions truncate: points of 4 and 3 give a ratio
					// of 1, so that level is checked on every lead key.
					if (increasingCounter % ratioAtThisLevel.intValue() == 0) {
						Object keyToAdd = null;
						Queue<Object> keysAtCurrentLevel = null;
						// A key is taken only while the level holds more than the remaining lead
						// keys divided by its ratio, which pushes a short level toward the end.
						// For example, lead A with 4 keys and B at ratio 2 with 3 keys give A1 A2
						// B1 A3 A4 B2, and B3 follows in the next call.
						if ((keysAtCurrentLevel = levelToTimeStamp.get(level)) != null && keysAtCurrentLevel.size() > (decreasingCounter / ratioAtThisLevel.intValue())) {
							keyToAdd = keysAtCurrentLevel.poll(); 
						}
						if (keyToAdd != null) {
							keysPerCache.add(keyToAdd);
						}
					}
				}
				decreasingCounter--;
				increasingCounter++;
			}
		} else {
			
			//Can't extract any more points
			levelToTimeStamp.clear();
		}
	}

	/**
	 * HEAP and OS use the variable retention map and FLASH uses the flash map, both read through
	 * CacheUtils for the cache's first entry key.
	 */
	protected TreeMap<Long, Double> getLevelToPointsConfiguredRatioMap(CacheIdentifier cacheIdentifier, Set<Long> levelsToInclude) {
		EvictionDetails evictionDetailsFromFile = CacheUtils
				.getEvictionDetails(cacheIdentifier.getKeyOfFirstEntry(), true, 0L); 
		SortedMap<Long, Integer> retentionMap = null;
		switch (evictionExecutor.dataStore) {
		case HEAP:
		case OS:
			// The map is copied, so the retainAll below trims only the copy.
			retentionMap = new TreeMap<Long, Integer>(evictionDetailsFromFile.getVariableRetentionMap());
			break;
		case FLASH:
			retentionMap = new TreeMap<Long, Integer>(evictionDetailsFromFile.getFlashVariableRetentionMap());
			break;
		default:
			throw new IllegalStateException("Illegal value for dataStore!");
		}
		SortedMap<Long, Integer> tempMap = new TreeMap<Long, Integer>();
		retentionMap.keySet().retainAll(levelsToInclude);
		Iterator<Entry<Long, Integer>> retMapEntryItr = retentionMap.entrySet().iterator();
		long maxPoints = -1;
		while(retMapEntryItr.hasNext()) {
			Entry<Long, Integer> retMapEntry = retMapEntryItr.next();
			Long gran = retMapEntry.getKey();
			Integer granPoints = retMapEntry.getValue();
			// Levels with zero or negative points are left out, so they never lead and are never
			// interleaved.
			if (granPoints > 0) {
				if (maxPoints < granPoints) {
					maxPoints = granPoints;
				}
				tempMap.put(gran, granPoints);
			}
		}
		
		final SortedMap<Long, Integer> finalRetentionMap = tempMap;
		TreeMap<Long, Double> levelToPointsConfiguredRatioMap = new TreeMap<Long, Double>(new Comparator<Long>() {

			@Override
			public int compare(Long o1, Long o2) {
				// This never returns 0, so levels with equal points are all kept and the first
				// entry has the most points.
				return finalRetentionMap.get(o1) > finalRetentionMap.get(o2) ? -1 : 1;
			}
		});
		for (Entry<Long, Integer> retEntry : finalRetentionMap.entrySet()) {
			// For example, points of 6, 3 and 2 give ratios of 1.0, 2.0 and 3.0.
			levelToPointsConfiguredRatioMap.put(retEntry.getKey(), (double)maxPoints/retEntry.getValue());
		}
		
		return levelToPointsConfiguredRatioMap;
	}
}
