/*
 * Stores per-segment values under timestamp keys, tracking each timestamp in either a memory list
 * or a flash list, and moves or frees entries when those lists outgrow their point limits. A put
 * writes one value into each segment's timestamp map, appends the timestamp to the memory list,
 * then asks the eviction policy which timestamps to move to flash or free. Every move, free and
 * removal is reported to a MemoryComputer for size accounting and, for evictions, to the cache
 * listener. Eviction runs only once an eviction policy is set, and the listener must then be
 * non-null because put calls it.
 */
package com.welmerix.rubix.cache;

import com.welmerix.rubix.cache.flash.FlashInternalFragmentationError;
import com.welmerix.rubix.cache.flash.FlashOutOfSpaceError;
import com.welmerix.rubix.cache.flash.FlashWriteError;
import com.welmerix.rubix.cache.policy.EvictionPolicy;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.core.distribution.RubixDistribution;
import com.welmerix.rubix.core.distribution.ViewChangeInProgressException;
import com.welmerix.rubix.disk.MemoryCompactCacheObject;
import com.welmerix.rubix.exceptions.RubixExceptionConstants;
import com.welmerix.rubix.util.Utility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

import org.aspectj.lang.JoinPoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RubixDataCache<N, M> {

    private static Logger logger = LoggerFactory.getLogger(RubixDataCache.class);
    /**
     * Last-access time in milliseconds per tracked timestamp; isInCache and get refresh it, and
     * every eviction path removes it.
     */
    private Map<Object, Long> elementAccessTime;
    /**
     * Limits are counts of timestamps, not bytes: put evicts while the memory list holds more than
     * PRIMARY_CACHE_SIZE entries.
     */
    private int PRIMARY_CACHE_SIZE = 1;
    private int FLASH_CACHE_SIZE = 1;
    /**
     * Initial capacity for each segment's timestamp map, used with load factor 1; for sizes 10 and
     * 5 it is 10 + 5 + 1 = 16.
     */
    int TIMESTAMP_MAP_INITAL_SIZE;
    /**
     * Timestamps whose data sits in memory (HEAP or OS store), in insertion order; eviction scans
     * from the front, so older puts are offered to the policy first.
     */
    private List<Object> primaryCacheList;
    /**
     * Timestamps whose data has been moved to flash; their objects stay in the segment maps, so
     * get still finds them.
     */
    private List<Object> flashCacheList;
    private EvictionPolicy evictionPolicy;
    private boolean isDoubleDataType;
    private final int SAMPLE_SIZE = 200;
    /**
     * Number of full scans an eviction makes, each with fresh policy metadata, before reporting
     * that nothing could be evicted.
     */
    private final int MAX_EVICTION_TRY = 5;
    /**
     * Bounds the eviction calls in one put; because the loop tests totalEvict++ <= 5, up to six
     * calls can run.
     */
    private final int MAX_EVICT = 5;

    private Collection<IMeasure> measures;
    /**
     * Told of each completed put and of each eviction together with the evicted segment values.
     */
    private CacheListener cacheListener;
    private boolean removeZeroTuple;
    /**
     * When false, memory evictions always free data instead of moving it to flash.
     */
    private boolean isCacheable;
    /**
     * Maps each timestamp to itself; put records a timestamp here before the evictability check,
     * so even timestamps that are never stored appear.
     */
    private Map<Object,Object> persistBinTimeMap;
    /**
     * Replaced by a fresh instance in clear, which discards all sizes it had accumulated.
     */
    transient MemoryComputer<N,M> memoryComputer;
    /**
     * Per-timestamp detail holding memory sizes by segment; concurrent so setTimeStampMemory can
     * create entries with putIfAbsent.
     */
    ConcurrentHashMap<Object, TimeStampDetail> tsToHitCountMap = new ConcurrentHashMap<Object, TimeStampDetail>();
    /**
     * Segment id to (timestamp to stored object); one timestamp's data is spread over every
     * segment that received a value for it.
     */
    private Map<Integer, Map<Object, Object>> cache;
    
    /**
     * No eviction policy is set here, so puts store data but never evict until setEvictionPolicy
     * is called.
     */
    public RubixDataCache(Collection<IMeasure> measures, int primaryCacheSize, int flashCacheSize, 
            CacheListener cacheListener, boolean isCacheable) {
        this.measures = measures;
        this.PRIMARY_CACHE_SIZE = primaryCacheSize;
        this.FLASH_CACHE_SIZE = flashCacheSize;
        
        TIMESTAMP_MAP_INITAL_SIZE = PRIMARY_CACHE_SIZE+FLASH_CACHE_SIZE+1;
        cache = new HashMap<Integer, Map<Object,Object>>();
        primaryCacheList = new ArrayList<Object>();
        flashCacheList = new ArrayList<Object>();
        
        isDoubleDataType = Utility.isDoubleDataType(measures);
        elementAccessTime = new HashMap<Object, Long>(TIMESTAMP_MAP_INITAL_SIZE, 1F);
        this.cacheListener = cacheListener;
        this.isCacheable = isCacheable;
        removeZeroTuple = true;
        persistBinTimeMap =  new HashMap<Object, Object>();
        memoryComputer = new MemoryComputer<N, M>();
    }
    
    public void setRemoveZeroTuple(boolean removeZeroTuple) {
        this.removeZeroTuple = removeZeroTuple;
    }
    
    /**
     * Only changes the limit; nothing is evicted until the next put or initPut runs its eviction
     * loop.
     */
    public void setPrimaryCacheSize(int primaryCacheSize) {
    	PRIMARY_CACHE_SIZE = primaryCacheSize;
    }
    
    public void setFlashCacheSize(int flashCacheSize) {
    	FLASH_CACHE_SIZE = flashCacheSize;
    }
    
    public void setEvictionPolicy(EvictionPolicy policy) {
        this.evictionPolicy = policy;
    }
    
    public EvictionPolicy getEvictionPolicy() {
    	return evictionPolicy;
    }
    
    /**
     * Passes forcePut false, so this put is refused while a cluster view change is in progress.
     */
    public void put(Object timestamp, Map<Integer, Object> val) {
    	put(timestamp, val, false);
    }
    
    public Object getKeyInPersistBinTimeMap(Object timeStamp){
    	return persistBinTimeMap.get(timeStamp);
    }
    
    public Boolean containsKeyInPersistBinTimeMap(Object timeStamp){
    	return persistBinTimeMap.containsKey(timeStamp);
    }
    
    /**
     * Rejects unforced puts during a view change, skips timestamps the policy already marks
     * evictable, stores each segment's value, tracks the timestamp in the memory list and then
     * evicts until both lists fit their limits.
     */
    public void put(Object timestamp, Map<Integer, Object> val, boolean forcePut) {
    	
    	if(!forcePut && RubixDistribution.getInstance().isRubixClusterViewChangeInProgress()) {
    		throw new ViewChangeInProgressException(RubixExceptionConstants.VIEW_CHANGE_IN_PROGRESS.toString(), 
    				"Cluster view change is in progress. Stale queries won't be served");
    	}
    	// Recorded before the evictability check below, so a skipped timestamp is still listed in
    	// persistBinTimeMap.
    	persistBinTimeMap.put(timestamp, timestamp);
    	if(evictionPolicy != null && evictionPolicy.isEvictiable(timestamp)) {
    		return;
    	}

    	// Size accounting runs before the values are written into the segment maps.
    	adjustMemoryComputationForCachePut(val,timestamp);

        for (Map.Entry<Integer, Object> segmentIdEntryValue : val.entrySet()) {
            Map<Object, Object> segmentTimeStampKeyMap = cache.get(segmentIdEntryValue.getKey());
            // A segment id seen for the first time gets its own timestamp map, sized from
            // TIMESTAMP_MAP_INITAL_SIZE.
            if (segmentTimeStampKeyMap == null) {
            	segmentTimeStampKeyMap = new HashMap<Object, Object>(TIMESTAMP_MAP_INITAL_SIZE, 1F);
                cache.put(segmentIdEntryValue.getKey(), segmentTimeStampKeyMap);
            }
            Object var = segmentIdEntryValue.getValue();
            segmentTimeStampKeyMap.put(timestamp, var);
        }

        // A timestamp already in either list keeps its position; isInCache only refreshes its
        // access time, so re-putting does not move it to the end.
        if (!isInCache(timestamp)) {
            elementAccessTime.put(timestamp, System.currentTimeMillis());
            primaryCacheList.add(timestamp);
        }

        if (evictionPolicy != null) {
        	// The listener hears of the put before any eviction it may trigger.
        	cacheListener.putCompleted(timestamp);
            int totalEvict = 0;
            // evictFromPrimaryCache can return false without removing anything, so the counter is
            // what ends this loop when the policy refuses every point.
            while(primaryCacheList.size() > PRIMARY_CACHE_SIZE && 
            		totalEvict++ <= MAX_EVICT) {
                evictFromPrimaryCache();
            }
            if (RubixCacheFactory.useFlash()) {
                // Stops as soon as one flash eviction finds nothing evictable; without the break
                // this loop would never end while the list stays too large.
                while (flashCacheList.size() > FLASH_CACHE_SIZE) {
                    if (!evictFromFlashCache()) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Same storage and eviction path as put, but with no view-change check and no skip for
     * evictable timestamps, and persistBinTimeMap is filled only after the values are stored.
     */
    public void initPut(Object timeStamp, Map<Integer, Object> val) {

        adjustMemoryComputationForCachePut(val,timeStamp);
    	
        for (Map.Entry<Integer, Object> segmentIdEntryValue : val.entrySet()) {
            Map<Object, Object> segmentTimeStampKeyMap = cache.get(segmentIdEntryValue.getKey());
            if (segmentTimeStampKeyMap == null) {
                segmentTimeStampKeyMap = new HashMap<Object, Object>(TIMESTAMP_MAP_INITAL_SIZE, 1F);
                cache.put(segmentIdEntryValue.getKey(), segmentTimeStampKeyMap);
            }
            Object var = segmentIdEntryValue.getValue();
            segmentTimeStampKeyMap.put(timeStamp, var);
        }

        persistBinTimeMap.put(timeStamp, timeStamp);
        if (!isInCache(timeStamp)) {
            elementAccessTime.put(timeStamp, System.currentTimeMillis());
            primaryCacheList.add(timeStamp);
        }

        if (evictionPolicy != null) {
            cacheListener.putCompleted(timeStamp);

            int totalEvict = 0;
            while (primaryCacheList.size() > PRIMARY_CACHE_SIZE && totalEvict++ <= MAX_EVICT) {
                evictFromPrimaryCache();
            }
            
            if(RubixCacheFactory.useFlash()) {
                while(flashCacheList.size() > FLASH_CACHE_SIZE) {
                    if (!evictFromFlashCache()) {
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Checks both lists with linear contains calls; a hit also refreshes the access time, so
     * merely checking counts as an access.
     */
    public boolean isInCache(Object timeStamp) {
        boolean found = primaryCacheList.contains(timeStamp) || flashCacheList.contains(timeStamp);
        if (found) {
            elementAccessTime.put(timeStamp, System.currentTimeMillis());
        }
        return found;
    }

    /**
     * Builds a segment-to-value map for segments that hold the timestamp, returning null if the
     * timestamp is in neither list or no segment holds a value for it.
     */
    public Map<Integer, Map<Integer, N>> get(Object timeStamp) {
        if (!isInCache(timeStamp)) {
            return null;
        }
        elementAccessTime.put(timeStamp, System.currentTimeMillis());
        
        Map<Integer, Map<Integer, N>> result = new HashMap<Integer, Map<Integer, N>>();
        for (Map.Entry<Integer, Map<Object, Object>> segmentTimeStampKeyMapEntry : cache.entrySet()) {
            Map<Object, Object> segmentTimeStampKeyMap = (Map<Object, Object>) segmentTimeStampKeyMapEntry
                    .getValue();
            if (segmentTimeStampKeyMap == null) {
                continue;
            }
            Map<Integer, N> tupleMap = (Map) segmentTimeStampKeyMap.get(timeStamp);
            if (tupleMap != null) {
                result.put((Integer) segmentTimeStampKeyMapEntry.getKey(), tupleMap);
            }
        }
        // Only the first value's flash flag is checked, and only to log; this cast assumes stored
        // values are MemoryCompactCacheObject instances.
        if(!result.isEmpty() && ((MemoryCompactCacheObject) result.values().iterator().next()).isInFlash()) {
            logger.info("Fetched data from Flash for key {}", timeStamp);
        }
        return result.isEmpty() ? null : result;
    }
    
    private boolean evictFromFlashCache() {
    	return evictFromFlashCache(1); 
    }
    
    /**
     * Scans the flash list in order with fresh policy metadata and evicts the first
     * flash-evictable timestamp; with none, it recurses with tried+1, so passes 1 to 5 run before
     * false. Callers reach it only with a non-null eviction policy.
     */
    private boolean evictFromFlashCache(int tried) {
        if (tried > MAX_EVICTION_TRY) {
            return false;
        }
        Object metaData = evictionPolicy.intializeMetaData();
        Iterator iterator = flashCacheList.iterator();
        while (iterator.hasNext()) {
            Object timeStamp = iterator.next();
            boolean isFlashEvictiable = evictionPolicy.isFlashEvictiable(timeStamp, metaData);
            if (isFlashEvictiable) {
                // Removing through the iterator before evicting keeps the ongoing iteration valid.
                iterator.remove();
                evictFromFlash(timeStamp);
                elementAccessTime.remove(timeStamp);
                return true;
            }
        }
        return evictFromFlashCache(tried+1);
    }

    private boolean evictFromPrimaryCache() {
    	return evictFromPrimaryCache(1);
    }
    
    /**
     * Scans the memory list in order and removes the first memory-evictable timestamp, moving it
     * to flash or freeing it; after five passes without a hit it returns false.
     */
    private boolean evictFromPrimaryCache(int tried) {
        if (evictionPolicy == null) {
            return false;
        }
        if (tried > MAX_EVICTION_TRY) {
            return false;
        }
        Object metaData = evictionPolicy.intializeMetaData();
        Iterator iterator = primaryCacheList.iterator();
        while (iterator.hasNext()) {
            Object timeStamp = iterator.next();
            boolean isMemoryEvictiable = evictionPolicy.isMemoryEvictable(timeStamp, metaData);
            if (isMemoryEvictiable) {
                iterator.remove();
                // Moves to flash only when caching is allowed, flash is on and the policy would
                // not evict the point from flash anyway; otherwise the data is freed.
                if (isCacheable && RubixCacheFactory.useFlash() && !evictionPolicy.isFlashEvictiable(timeStamp, metaData)) {
                    tryMovingObjectToFlash(timeStamp);
                } else {
                    evictFromMemory(timeStamp);
                }
                return true;
            }
        }
        return evictFromPrimaryCache(tried + 1);
    }


	/**
	 * Sweeps a whole store at once with one metadata object, unlike the bounded evictions used by
	 * put; OS and HEAP both map to the memory list. Requires a non-null eviction policy.
	 */
	void evictAllPossibleEvictablePoints(DataStore dataStore) {
		Object metaData = evictionPolicy.intializeMetaData();
		switch(dataStore) {
			case OS:
			case HEAP:
				Iterator<Object> iterator = primaryCacheList.iterator();
		        while(iterator.hasNext()) {
		            Object timeStamp = iterator.next();
		            boolean isMemoryEvictiable = evictionPolicy.isMemoryEvictable(timeStamp, metaData);
		            if(isMemoryEvictiable) {
		            	iterator.remove();
		            	if(isCacheable && RubixCacheFactory.useFlash() && !evictionPolicy.isFlashEvictiable(timeStamp, metaData)) {
		            		logger.info("Moving " + timeStamp + " into flash!");
		            		tryMovingObjectToFlash(timeStamp);
		            	} else {
		            		logger.info("Evicting " + timeStamp + " from memory!");
		            		evictFromMemory(timeStamp);
		            	}
		            }
		        }
				break;
			// Every flash-evictable timestamp is removed from the flash list and freed;
			// evictFromFlash also drops its access time.
			case FLASH:
				iterator = flashCacheList.iterator();
		        while(iterator.hasNext()) {
		            Object timeStamp = iterator.next();
		            boolean isFlashEvictiable = evictionPolicy.isFlashEvictiable(timeStamp, metaData);
		            if(isFlashEvictiable) {
		            	logger.info("Evicting " + timeStamp + " from flash!");
		                iterator.remove();
		                evictFromFlash(timeStamp);
		            }
		        }
				break;
		}
	}
	
	/**
	 * Adds the timestamp to the flash list only after evictToFlash succeeds. Fragmentation and
	 * out-of-space errors log, sleep ten seconds and end the process with status 0; a write error
	 * disables flash and is rethrown.
	 */
	private void tryMovingObjectToFlash(Object timeStamp) {
		try {
			evictToFlash(timeStamp);
            flashCacheList.add(timeStamp);
        } catch(FlashInternalFragmentationError e) {
            logger.error("Flash has fregmented "+e);
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            } 
            System.exit(0);
        } catch (FlashOutOfSpaceError e) {
            logger.error("Flash Out of space "+e);
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            } 
            System.exit(0);
        } catch (FlashWriteError e) {
            logger.error("Disabling flash ");
			// Disabling runs on its own thread, so this method rethrows without waiting for it to
			// finish.
			Thread flashRemovalThread = new Thread() {
				@Override
				public void run() {
					RubixCacheFactory.disableFlash();
				}
			};
			flashRemovalThread.start();
			throw e;
        }
	}

    /**
     * Frees and unlinks the timestamp's object in every segment, then reports the collected
     * objects to the listener and the memory computer, which therefore receive objects already
     * freed.
     */
    private void evictFromMemory(Object timeStamp) {
    	logger.info("Evicting " + timeStamp + " from memory!");
        Map<Integer, Object> value = new HashMap<Integer, Object>();
        for (Map.Entry<Integer, Map<Object, Object>> segmentTimeStampKeyMapEntry : cache.entrySet()) {
            Object object = segmentTimeStampKeyMapEntry.getValue().get(timeStamp);
            if(object!=null) {
            	value.put((Integer) segmentTimeStampKeyMapEntry.getKey(), (MemoryCompactCacheObject) object);
            	((MemoryCompactCacheObject) object).free();
            	segmentTimeStampKeyMapEntry.getValue().remove(timeStamp);
            }
        }
        cacheListener.evicted(timeStamp, value);
        memoryComputer.adjustMemoryComputationForCacheEviction(value, timeStamp, this);
        elementAccessTime.remove(timeStamp);
    }

    /**
     * Moves each segment's object to the flash store but leaves it in the segment maps, so the
     * data stays reachable under the same key; only the accounting treats it as moved.
     */
    private void evictToFlash(Object timeStamp) {
        Map<Integer, Object> value = new HashMap<Integer, Object>();
        for (Map.Entry<Integer, Map<Object, Object>> segmentTimeStampKeyMapEntry : cache.entrySet()) {
            MemoryCompactCacheObject object = (MemoryCompactCacheObject) segmentTimeStampKeyMapEntry.getValue().get(timeStamp);
            if(object != null) {
            	value.put((Integer) segmentTimeStampKeyMapEntry.getKey(), object);
	            object.moveDataStore(DataStore.FLASH);
            }
        }
        memoryComputer.adjustMemoryComputationForCacheDataMove(value, timeStamp,this);
    }

    /**
     * Unlike evictFromMemory, the listener and size accounting see the objects before they are
     * freed; the second loop frees and unlinks them afterwards.
     */
    private void evictFromFlash(Object timeStamp) {
        Map<Integer, Object> value = new HashMap<Integer, Object>();
        for (Map.Entry<Integer, Map<Object, Object>> segmentTimeStampKeyMapEntry : cache.entrySet()) {
            MemoryCompactCacheObject mco = (MemoryCompactCacheObject) segmentTimeStampKeyMapEntry.getValue().get(timeStamp);
            if(mco != null) {
            	value.put((Integer) segmentTimeStampKeyMapEntry.getKey(), mco);
            }
        }
        cacheListener.evicted(timeStamp, value);
        memoryComputer.adjustMemoryComputationForFlashEviction(value, timeStamp,this);
        elementAccessTime.remove(timeStamp);
        
        for (Map.Entry<Integer, Map<Object, Object>> segmentTimeStampKeyMapEntry : cache.entrySet()) {
            MemoryCompactCacheObject mco = (MemoryCompactCacheObject) segmentTimeStampKeyMapEntry.getValue().get(timeStamp);
            if(mco != null) {
	            mco.free();
	            segmentTimeStampKeyMapEntry.getValue().remove(timeStamp);
            }
        }
    }

    /**
     * Unlinks every flash timestamp from every segment map and reports it, without calling free; a
     * segment lacking the timestamp contributes a null value to the reported map.
     */
    public void emptyFlash() {
        for(Object flashElement : flashCacheList) {
            Map<Integer, Object> value = new HashMap<Integer, Object>();
            for (Map.Entry<Integer, Map<Object, Object>> segmentTimeStampKeyMapEntry : cache.entrySet()) {
                MemoryCompactCacheObject object = (MemoryCompactCacheObject) segmentTimeStampKeyMapEntry.getValue().get(flashElement);
                value.put((Integer) segmentTimeStampKeyMapEntry.getKey(), (MemoryCompactCacheObject) object);
                segmentTimeStampKeyMapEntry.getValue().remove(flashElement);
            }
            cacheListener.evicted(flashElement, value);
            memoryComputer.adjustMemoryComputationForFlashEviction(value, flashElement,this);
            elementAccessTime.remove(flashElement);
        }
    }
    
    /**
     * Segments that do not hold timeStamp are skipped.
     * inFlash is true if any segment's copy is in flash.
     */
    protected void remove(Object timeStamp) {
        Map<Integer, Object> value = new HashMap<Integer, Object>();
        // Becomes true if at least one segment's copy is in flash, and the accounting call below
        // uses it.
        boolean inFlash = false;
        for (Map.Entry<Integer, Map<Object, Object>> segmentTimeStampKeyMapEntry : cache.entrySet()) {
        	MemoryCompactCacheObject object = (MemoryCompactCacheObject) segmentTimeStampKeyMapEntry.getValue().get(timeStamp);
        	if(object == null) {
        		continue;
        	}
        	value.put((Integer)segmentTimeStampKeyMapEntry.getKey(), object);
            if(!inFlash && object.isInFlash()) {
            	inFlash = true;
            }
        }
        elementAccessTime.remove(timeStamp);
        // The timestamp leaves both lists and the access-time map before accounting, and its
        // objects are freed only afterwards in the second loop.
        primaryCacheList.remove(timeStamp);
        flashCacheList.remove(timeStamp);
        memoryComputer.adjustMemoryComputationForEviction(value, timeStamp,this, inFlash);
        
        for (Map.Entry<Integer, Map<Object, Object>> segmentTimeStampKeyMapEntry : cache.entrySet()) {
        	MemoryCompactCacheObject object = (MemoryCompactCacheObject) segmentTimeStampKeyMapEntry.getValue().get(timeStamp);
            if(object != null) {
                object.free();
            }
            segmentTimeStampKeyMapEntry.getValue().remove(timeStamp);
        }
    }
    
    public boolean containsSegment(Integer segmentId) {
        return cache.containsKey(segmentId);
    }

    /**
     * Returns the live key set of the segment map, so removing from it removes whole segments from
     * the cache.
     */
    public Set<Integer> allSegments() {
    	return (Set<Integer>) cache.keySet();
    }

    /**
     * Frees every object of each listed segment and drops the segment; ids not present are
     * ignored, and the timestamp lists are left unchanged.
     */
    public void removeSegments(Set<Integer> segments) {
        for (Integer segId : segments) {
        	Map<Object, Object> ts = cache.get(segId);
            if (ts != null) {
                for (Map.Entry<Object, Object> entry : ts.entrySet()) {
                    ((MemoryCompactCacheObject) entry.getValue()).free();
                }
                cache.remove(segId);
            }
        }
    } 

    public boolean isEmpty() {
        return cache.isEmpty();
    }

    /**
     * Frees every stored object, empties all maps and lists, and starts a fresh MemoryComputer;
     * the eviction policy and listener stay in place.
     */
    public void clear() {
        for (Map.Entry<Integer, Map<Object, Object>> segmentTimeStampKeyMapEntry : cache.entrySet()) {
            for (Map.Entry<Object, Object> entry : segmentTimeStampKeyMapEntry.getValue().entrySet()) {
            	MemoryCompactCacheObject object = (MemoryCompactCacheObject) entry.getValue();
                object.free();
            }
        }
        cache.clear();
        
        elementAccessTime.clear();
        primaryCacheList.clear();
        flashCacheList.clear();
        persistBinTimeMap.clear();
        memoryComputer = new MemoryComputer<N, M>();
    }

    /**
     * Returns the field itself, not a copy; changes made through it alter which timestamps the
     * cache tracks in memory.
     */
    public List<Object> getMemoryKeys() {
        return primaryCacheList;
    }
    
    public List<Object> getFlashKeys() {
        return flashCacheList;
    }
    
    /**
     * Union of timestamps over all segments, in no particular order, with duplicates across
     * segments collapsed.
     */
    public List<Object> getAllKeys() {
    	Set<Object> keySet = new HashSet<Object>();
    	
    	for(Map.Entry<Integer, Map<Object,Object>> segmentTimeStampKeyMapEntry : cache.entrySet()) {
    		keySet.addAll(segmentTimeStampKeyMapEntry.getValue().keySet());
    	}
    	
    	return new ArrayList<Object>(keySet);
    }
    
    /**
     * Same union as getAllKeys, but as a map from each timestamp to itself.
     */
    public Map<Object,Object> getAllKeysMap() {
    	Map<Object,Object> keySet = new HashMap<Object,Object>();
    	
    	for(Map.Entry<Integer, Map<Object,Object>> segmentTimeStampKeyMapEntry : cache.entrySet()) {
    		for(Object timeStamp : segmentTimeStampKeyMapEntry.getValue().keySet())
    		keySet.put(timeStamp,timeStamp);
    	}
    	
    	return keySet;
    }

    public int getTotalNoOfTimeStampsInSegment(Integer segmentId) {
    	Map<Object,Object> ts = cache.get(segmentId);
		return ts != null ? ts.size() : 0;
    }

    /**
     * Flash and memory points outside cacheTimes are freed and dropped from the maps. The free
     * pass is skipped entirely when no such points exist.
     */
    public void retainTimeStamps(ConcurrentSkipListSet<Object> cacheTimes) {
    	// Collects every tracked timestamp, in flash or memory, that cacheTimes does not hold;
    	// lists {1, 2} and {3} with cacheTimes {2, 3} give {1}.
    	Set<Object> flashRemovedPoints = new HashSet<Object>(flashCacheList);
    	flashRemovedPoints.addAll(primaryCacheList);
    	flashRemovedPoints.removeAll(cacheTimes);
    	// Free points that are not retained, then drop all non-retained time bins
        for (Map.Entry<Integer, Map<Object, Object>> segmentTimeStampKeyMapEntry : cache.entrySet()) {
        	if(!flashRemovedPoints.isEmpty()) {
	        	for (Map.Entry<Object, Object> entry : segmentTimeStampKeyMapEntry.getValue().entrySet()) {
	        		if(flashRemovedPoints.contains(entry.getKey())) {
	        			MemoryCompactCacheObject object = (MemoryCompactCacheObject) entry.getValue();
	        			object.free();
	        		}
	        	}
        	}	
            // retainAll on the key set view removes the map entries themselves.
            segmentTimeStampKeyMapEntry.getValue().keySet().retainAll(cacheTimes);
        }
        elementAccessTime.keySet().retainAll(cacheTimes);
        primaryCacheList.retainAll(cacheTimes);
        flashCacheList.retainAll(cacheTimes);
        // The same filter is applied to every index so they stay in step with the segment maps.
        persistBinTimeMap.keySet().retainAll(cacheTimes);
    }

	/**
	 * Objects for the removed keys are freed and then dropped from the maps.
	 */
	public void removeTimeStamps(ConcurrentSkipListSet<Object> cacheTimes) {

    	// Remove all removed time bins from memory
        for (Map.Entry<Integer, Map<Object, Object>> segmentTimeStampKeyMapEntry : cache.entrySet()) {
        	// cacheTimes does not change inside the loop, so this test is the same for every
        	// segment; with an empty set nothing is freed or removed.
        	if(!cacheTimes.isEmpty()) {
	        	for (Map.Entry<Object, Object> entry : segmentTimeStampKeyMapEntry.getValue().entrySet()) {
	        		if(cacheTimes.contains(entry.getKey())) {
	        			MemoryCompactCacheObject object = (MemoryCompactCacheObject) entry.getValue();
	        			object.free();
	        		}
	        	}
        	}	
            // removeAll on the key set view deletes the entries from the segment map.
            segmentTimeStampKeyMapEntry.getValue().keySet().removeAll(cacheTimes);
        }
        elementAccessTime.keySet().removeAll(cacheTimes);
        primaryCacheList.removeAll(cacheTimes);
        flashCacheList.removeAll(cacheTimes);
        persistBinTimeMap.keySet().removeAll(cacheTimes);
	}

	/**
	 * True only when the cache holds exactly this node's primary segments and every segment holds
	 * the same number of timestamps; segments {1, 2} holding 3 and 3 give true, 3 and 2 give
	 * false.
	 */
	public boolean checkIfCorrect() {
    	RubixDistribution rubixDistribution = RubixDistribution.getInstance();
        
        // Segments must match this node's primary segments and every segment must hold the same number of keys
        Set<Integer> toBeSegments = rubixDistribution.getPrimarySegmentsForNode();
        Set<Integer> presentSegments = (Set<Integer>) cache.keySet();
        // containsAll plus equal sizes means the two segment sets are equal; an empty cache
        // matches an empty primary set and then returns true.
        if(toBeSegments.containsAll(presentSegments) && presentSegments.size() == toBeSegments.size()){
            // Integer.MIN_VALUE marks that no segment has been counted yet, so the first segment's
            // size becomes the value the others must match.
            int totalKeys = Integer.MIN_VALUE;
            for(Map.Entry<Integer, Map<Object,Object>> segmentTimeStampKeyMapEntry : cache.entrySet()) {
                if(totalKeys == Integer.MIN_VALUE) {
                    totalKeys = segmentTimeStampKeyMapEntry.getValue().keySet().size();
                }
                
                if(segmentTimeStampKeyMapEntry.getValue().keySet().size() != totalKeys) {
                    return false;
                }
            }
            return true;
        }
        
        return false;
    }

	public void putInPersisTimeKeyMap(Object timeStamp) {
		persistBinTimeMap.put(timeStamp, timeStamp);	
	}


	/**
	 * These size methods delegate to memoryComputer, so every value they give is lost when clear
	 * replaces that object.
	 */
	public void adjustMemoryComputationForCachePut(Map<Integer, Object> val, Object timeStamp) {
		memoryComputer.adjustMemoryComputationForCachePut(this, val, timeStamp);
	
	}

	public void updateMetData(Integer segmentId,int noOfTuples) {
		memoryComputer.updateMetData(segmentId, noOfTuples);
	}
	
	public void updateMetData(Integer segmentId,int noOfTuples,boolean isOveriteWithGivenValue) {
		memoryComputer.updateMetData(segmentId, noOfTuples, isOveriteWithGivenValue);
	}
	
	public void adjustMemoryComputationForSegmentsRemoval(Set<Integer> rubixSegmentsToBeRemoved) {
		memoryComputer.adjustMemoryComputationForSegmentsRemoval( rubixSegmentsToBeRemoved, this);		
	}
	
	public void clearMetaDataSizeForSegment(Set<Integer> rubixSegmentsToBeRemoved) {
		memoryComputer.clearMetaDataSizeForSegment(rubixSegmentsToBeRemoved);
	}

	public double getCacheSegmentSize(Integer segmentId, RubixCache<N,M> rubixCache) {
		return memoryComputer.getCacheSegmentSize(this, segmentId, rubixCache);
	}

	public double getTotalMetDataCacheSize(RubixCache<N,M> rubixCache) {
		return memoryComputer.getTotalMetDataCacheSize(rubixCache);
	}
	
	public double getTotalMetDataDiskSize(RubixCache<N,M> rubixCache) {
		return memoryComputer.getTotalMetDataDiskSize(rubixCache);
	}
	public double getCacheSegmentMetaDataSize(Integer segmentId, RubixCache<N,M> rubixCache) {
		return memoryComputer.getCacheSegmentMetaDataSize(segmentId, rubixCache);
	}

	public double getCacheAndMetadataSize(RubixCache<N, M> rubixCache) {
		return memoryComputer.getCacheAndMetadataSize(this, rubixCache);
	}
	public double getCacheDataSize(RubixCache<N, M> rubixCache) {
		return memoryComputer.getCacheDataSize(this, rubixCache);
	}
	
	/**
	 * Passes the live segment key set, so the result covers segments present at call time.
	 */
	public double getFlashSize() {
		return memoryComputer.getFlashSize(allSegments());
	}

    public double getCacheDataValueSize() {
        return memoryComputer.getCacheDataValueSize(this);
    }
	
	/**
	 * Returns the live concurrent map rather than a copy.
	 */
	public Map<Object, TimeStampDetail> getTsToHitCountMap() {
		return tsToHitCountMap;
	}
	
	public NavigableMap<Object, TimeStampDetail> getTsToHitCountMap(DataStore dataStore) {
		// Copies into a TreeMap so filtering does not touch the shared map; the natural ordering
		// requires timestamp keys that are mutually comparable.
		NavigableMap<Object, TimeStampDetail> tempMap = new TreeMap<Object, TimeStampDetail>(tsToHitCountMap);
		switch(dataStore){
		case FLASH:
			tempMap.keySet().retainAll(flashCacheList);
			break;
		case OS:
		case HEAP:
			tempMap.keySet().retainAll(primaryCacheList);
			break;
		}
		return tempMap;
	}
	
	/**
	 * Used by rubix internally. Update memory size for a timestamp for a segment
	 * @param timeStamp
	 * @param dataSizeInMb
	 * @param rubixDataCacheSegmentId
	 */
    public void setTimeStampMemory(Object timeStamp, double dataSizeInMb, Integer rubixDataCacheSegmentId) {
        // putIfAbsent makes sure a detail exists before the size is set, even when two threads
        // reach a new timestamp at once.
        tsToHitCountMap.putIfAbsent(timeStamp, new TimeStampDetail(0));
        tsToHitCountMap.get(timeStamp).setMemory(dataSizeInMb, rubixDataCacheSegmentId);
    }
    
    /**
     * Counts the store's timestamps per policy level, then, for each level in the retention map,
     * subtracts points already evicted, floors at zero and caps at the retention value. Eight
     * points at a level with 3 evicted and retention 4 give min(5, 4) = 4; with 10 evicted they
     * give 0. Levels absent from the store get 0, and store levels missing from the retention map
     * keep their raw count.
     */
    SortedMap<Long, Integer> getRetentionMapAsPerNumberOfPoints(SortedMap<Long, Integer> retenionMapInSeconds,Map<Long, Integer> currentEvictedPoints, DataStore dataStore) {
        SortedMap<Long, Integer> retentionMap = new TreeMap<Long, Integer>();
        List<Object> listForFindingRetention;
        switch(dataStore){
        case FLASH:
        	listForFindingRetention = flashCacheList;
        	break;
        case HEAP:
        case OS:
        	listForFindingRetention = primaryCacheList;
        	break;
        	// Any store other than FLASH, HEAP or OS is refused here.
        	default: throw new IllegalArgumentException("Unexpected value for dataStore!");
        }
        for (Object timeStamp : listForFindingRetention) {
            Long level = getEvictionPolicy().getLevel(timeStamp, dataStore);
            Integer numberOfPoints = 1;
            Integer previousNumberOfPoints = retentionMap.get(level);
            if (previousNumberOfPoints != null) {
                numberOfPoints += previousNumberOfPoints;
            }
            retentionMap.put(level, numberOfPoints);
        }
        
        for (Map.Entry<Long, Integer> currVarMapEntry : retenionMapInSeconds.entrySet()) {
            Integer numberOfPoints = retentionMap.get(currVarMapEntry.getKey());
            if (numberOfPoints == null) {
                retentionMap.put(currVarMapEntry.getKey(), 0);
            } else {
                Integer currentEvictedVal = null;
                int finalNumber;
                if(currentEvictedPoints != null) {
                    currentEvictedVal = (Integer) currentEvictedPoints.get(currVarMapEntry.getKey());
                }
                if(currentEvictedVal == null) {
                    finalNumber = numberOfPoints;
                } else if(currentEvictedVal > numberOfPoints) {
                    finalNumber = 0;
                } else {
                    finalNumber = numberOfPoints - currentEvictedVal;
                }
                retentionMap.put(currVarMapEntry.getKey(), Math.min(finalNumber, currVarMapEntry.getValue()));
            }
        }

        return retentionMap;
    }

	/**
	 * Only changes the limit; no eviction runs until the next put.
	 */
	void setSizeAccordingToRetenionMap(int maxNoOfPoints, DataStore dataStore) {
        switch(dataStore){
        case FLASH:
        	FLASH_CACHE_SIZE = maxNoOfPoints;
        	break;
        case HEAP:
        case OS:
        	PRIMARY_CACHE_SIZE = maxNoOfPoints;
        	break;
        }
	}
	
	public Map<Object, Double> getCacheTimestampSize() {
		// Each timestamp's recorded memory is divided by 1024 * 1024, so 3145728 becomes 3.0.
		Double one_mb = 1024 * 1024D;

        Map<Object, Double> downloadedsize = new HashMap<Object, Double>();
        for (Map.Entry<Object, TimeStampDetail> e : tsToHitCountMap.entrySet()) {
            Object time = e.getKey();
            TimeStampDetail detail = e.getValue();
            double size = detail.getMemory();
            Double original = downloadedsize.get(time);
            if (original != null) {
                size += original;
            }
            size = size / one_mb;
            downloadedsize.put(time, size);
        }
        return downloadedsize;
	}

    public double getCacheSegmentSizeInFlash(Integer segmentId) {
        return memoryComputer.getCacheSegmentSizeInFlash(segmentId);
    }

    // Bodies invoked by the around-closures of the tracing aspect
    static final void put_aroundBody0(RubixDataCache dataCache, RubixDataCache target, Object timestamp, Map val,
            boolean forcePut, JoinPoint joinPoint) {
        // Ignores dataCache and the join point and runs the three-argument put on target, which is
        // the cache the closure captured as its second state element.
        target.put(timestamp, val, forcePut);
    }

    /**
     * Each of these bodies ignores its first argument and the join point and forwards to the
     * matching private eviction method on target.
     */
    static final boolean evictFromPrimaryCache_aroundBody2(RubixDataCache dataCache, RubixDataCache target, JoinPoint joinPoint) {
        return target.evictFromPrimaryCache();
    }

    static final boolean evictFromFlashCache_aroundBody4(RubixDataCache dataCache, RubixDataCache target, JoinPoint joinPoint) {
        return target.evictFromFlashCache();
    }

    static final boolean evictFromPrimaryCache_aroundBody6(RubixDataCache dataCache, RubixDataCache target, JoinPoint joinPoint) {
        return target.evictFromPrimaryCache();
    }

    static final boolean evictFromFlashCache_aroundBody8(RubixDataCache dataCache, RubixDataCache target, JoinPoint joinPoint) {
        return target.evictFromFlashCache();
    }

    static final boolean evictFromFlashCache_aroundBody10(RubixDataCache dataCache, RubixDataCache target, int tried,
            JoinPoint joinPoint) {
        // The try count is passed through unchanged, so the five-pass limit still applies when a
        // retry goes through the advice.
        return target.evictFromFlashCache(tried);
    }

    static final boolean evictFromFlashCache_aroundBody12(RubixDataCache dataCache, RubixDataCache target, int tried,
            JoinPoint joinPoint) {
        return target.evictFromFlashCache(tried);
    }

    static final boolean evictFromPrimaryCache_aroundBody14(RubixDataCache dataCache, RubixDataCache target, int tried,
            JoinPoint joinPoint) {
        // As with the flash bodies, tried is forwarded so the retry bound holds.
        return target.evictFromPrimaryCache(tried);
    }

    static final boolean evictFromPrimaryCache_aroundBody16(RubixDataCache dataCache, RubixDataCache target, int tried,
            JoinPoint joinPoint) {
        return target.evictFromPrimaryCache(tried);
    }
}
