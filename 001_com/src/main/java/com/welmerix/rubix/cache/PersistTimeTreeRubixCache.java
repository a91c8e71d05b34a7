/*
 * Keeps a tree cache in which every entry key is a PersistBinTimeStamp: a LevelTimestamp plus the
 * start and end of the persist bin that produced the data. Scheduler and UI writes go into a
 * separate backup store, and filler writes go into the main segment store.
 * mergeMainCacheWithBackupCache folds backup deltas into main-cache values, stages the results in
 * the backup store and records them in keysToMove. moveFromBackupToMain then copies those staged
 * keys into the main store, syncs them, rebuilds parents and replaces persistBinTimeInterval with
 * schedulerBinTimeInterval. Disk preload widens each key's bin range in tempPersistBinTimeMap, and
 * a widened key is accepted only if its range passes isValidInInterval against
 * persistBinTimeInterval.
 */
package com.welmerix.rubix.cache;

import com.welmerix.rubix.cache.util.CacheUtils;
import com.welmerix.rubix.cds.Table;
import com.welmerix.rubix.cds.TimeseriesTableImpl;
import com.welmerix.rubix.configuration.RubixProperties;
import com.welmerix.rubix.core.CacheIdentifier;
import com.welmerix.rubix.core.DataMergeType;
import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.core.distribution.RubixDistribution;
import com.welmerix.rubix.parameters.FilterRequest;
import com.welmerix.rubix.query.QueryRequestMode;
import com.welmerix.rubix.util.QueryOptionalParam;
import com.welmerix.rubix.util.Utility;

import gnu.trove.map.hash.THashMap;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.collections.Lists;

/**
 * The request mode in QueryOptionalParam selects the store and the lookup for most overrides, so
 * nearly every method here dereferences its param argument and needs it to be non-null.
 */
public class PersistTimeTreeRubixCache<N, M> extends TreeRubixCache<N, M>{

	private static Logger logger = LoggerFactory.getLogger(PersistTimeTreeRubixCache.class);
	
	/**
	 * Persist-bin intervals that merged keys are checked against. It is intersected with new
	 * segment intervals in populatePersistBinTimeInterval, widened in adjustPersistBinTimeInterval
	 * and replaced by the scheduler set in moveFromBackupToMain.
	 */
	private transient Set<Interval> persistBinTimeInterval;
	/**
	 * Intervals the scheduler has already written. findMissingPersistInterval skips any time
	 * inside them, and a successful scheduler put adds its interval here.
	 */
	private transient Set<Interval> schedulerBinTimeInterval;
	/**
	 * Staging store for scheduler and UI writes, and for merged values that wait in keysToMove to
	 * be moved to the main store.
	 */
	transient RubixDataCache<N, M> backupSegmentData;
	/**
	 * Keys staged in backupSegmentData for moveFromBackupToMain. merge and
	 * mergeMainCacheWithBackupCache fill it, and adjustPersistBinTimeInterval and
	 * moveFromBackupToMain clear it.
	 */
	transient List<Object> keysToMove = Lists.newArrayList();
	/**
	 * Maps each key read from disk to a key whose bin range covers every range seen for it. A key
	 * mapped to null stays null, because later updates find containsKey true and return early.
	 */
	private transient Map<Object, Object> tempPersistBinTimeMap;
	
	/**
	 * All other instance fields are transient, so after deserialization they are rebuilt by
	 * initTransientFields rather than read from the stream.
	 */
	private static final long serialVersionUID = 3435930642629726075L;
	
	protected PersistTimeTreeRubixCache(CacheIdentifier cacheIdentifier,
			Collection<IDimension> dimensionNames, 
			TimeGranularity timeGranularity, 
			Collection<IMeasure> measureNames, 
			CacheType type, boolean isNonmemoryCache, ICacheTimeSeriesPolicy timeSeriesPolicy, boolean isCacheble) {
		super(cacheIdentifier, dimensionNames, timeGranularity, measureNames, type, isNonmemoryCache, timeSeriesPolicy, isCacheble);
		// Only when disk persistence is on does the store facade get a serializer and a
		// time-granularity finder that understand PersistBinTimeStamp keys; the finder is built
		// from the disk retention combine points.
		if(RubixProperties.CachePersistToDisk.getBooleanValue()) {
			CacheKeySerializer keySerializer = new PersistTimeTreeRubixCacheKeySerializer();
			TimeGranFinder timeGranFinder = new PersistTimeTreeRubixCacheTimeGranFinder(evictionDetails.getDiskRetentionCombinePointMap());
			rubixStoreFacade.setKeySerializer(keySerializer);
			rubixStoreFacade.setTimeGranFinder(timeGranFinder);
		}
		persistBinTimeInterval = new TreeSet<Interval>();
		schedulerBinTimeInterval = new TreeSet<Interval>();
		// The backup store uses the main cache's memory eviction threshold and buffer counts, and
		// the same removeZeroTuple setting, so zero tuples are treated the same in both stores.
		backupSegmentData = new RubixDataCache<N, M>(measureNames, (int)(evictionDetails.getMemoryEvictionThresholdCount() * 1.0), evictionDetails.getMemoryBufferCount(), this, isCacheble);
		backupSegmentData.setRemoveZeroTuple(removeZeroTuple);
		// updatePreloadMergedKey locks on this map object for its read-then-write, so that
		// method's updates do not interleave.
		tempPersistBinTimeMap = new HashMap<Object, Object>();
	}
	
	/**
	 * Rebuilds the transient state after deserialization, in the same way as the constructor. Both
	 * interval sets start empty, so every isValidInInterval check in this class fails until
	 * populatePersistBinTimeInterval fills them again.
	 */
	@Override
	public void initTransientFields() {
		super.initTransientFields();
		if(RubixProperties.CachePersistToDisk.getBooleanValue()) {
			CacheKeySerializer keySerializer = new PersistTimeTreeRubixCacheKeySerializer();
			TimeGranFinder timeGranFinder = new PersistTimeTreeRubixCacheTimeGranFinder(evictionDetails.getDiskRetentionCombinePointMap());
			rubixStoreFacade.setKeySerializer(keySerializer);
			rubixStoreFacade.setTimeGranFinder(timeGranFinder);
		}
		persistBinTimeInterval = new TreeSet<Interval>();
		schedulerBinTimeInterval = new TreeSet<Interval>();
		backupSegmentData = new RubixDataCache<N, M>(measureNames, (int)(evictionDetails.getMemoryEvictionThresholdCount() * 1.0), evictionDetails.getMemoryBufferCount(), this, isCacheable);
		backupSegmentData.setRemoveZeroTuple(removeZeroTuple);
		keysToMove = Lists.newArrayList();
		// The synchronized wrapper makes single get, put and clear calls atomic; the compound
		// update in updatePreloadMergedKey still locks the map itself.
		tempPersistBinTimeMap = Collections.synchronizedMap(new HashMap<Object, Object>());
	}	
	
	/**
	 * Returns the gaps the scheduler still has to fill under times. Times covered by
	 * schedulerBinTimeInterval are skipped, and a time with children is resolved by recursing into
	 * them. Leaf times are grouped into runs of consecutive base-level steps, and each run becomes
	 * [first, step after last). Example with an hourly base: missing 0h, 1h, 2h and 5h give
	 * [0h,3h) and [5h,6h).
	 */
	private Intervals findMissingPersistInterval(LinkedHashMap<IDimension, Integer> keyMap, List<Long> times, long currentLevel) {
		
		Intervals allIntervals = new Intervals();
		Interval interval;
		
		// -1 marks that no run is open.
		long missStart = -1, missEnd = -1;
		for(Long time: times) {
		    Boolean checkInCache = checkInCachePersistTime(time);
		    if(checkInCache) {
		        continue;
		    }
		    List<Long> nextLevelIntervals = cacheLevelPolicy.getChildrenIntervals(time, currentLevel);
		    if(!Utility.isNullOrEmpty(nextLevelIntervals)) {
		        Intervals intervals = findMissingPersistInterval(keyMap, nextLevelIntervals, cacheLevelPolicy.getChildrenLevel(currentLevel));
                // No child is missing, so an open run ends at this parent's time, which serves as
                // its exclusive end.
                if(intervals.isEmpty()) {
		            if(missStart != -1) {
		                interval = new Interval(missStart, time);
		                allIntervals.add(interval);
		                missStart = -1;
		            }
		        } else {
		            // Child gaps are added as they are, and an open run at this level is left
		            // open.
		            allIntervals.addAll(intervals);
		        }
		        continue;
		    }
		    if(missStart == -1) {
		        missStart = time;
		        missEnd = time;
		    } else if(time != Utility.getNextTimeFromGranularity(missEnd, cacheLevelPolicy.getBaseLevel(), Utility.newCalendar())) {
		        interval = new Interval(missStart, Utility.getNextTimeFromGranularity(missEnd, cacheLevelPolicy.getBaseLevel(), Utility.newCalendar()));
		        allIntervals.add(interval);
		        missStart = time;
		        missEnd = time;
		    } else {
		        missEnd = time;
		    }
		}
		// Closes the last run, whose exclusive end is one base step past its final missing time.
		if(missStart != -1) {
		    interval = new Interval(missStart, Utility.getNextTimeFromGranularity(missEnd, cacheLevelPolicy.getBaseLevel(), Utility.newCalendar()));
		    allIntervals.add(interval);
		}
		return allIntervals;
	}
	
	/*
	 * Keys carry the persist bin interval. Non-scheduler requests take it from the params when set.
	 */
	@Override
	protected Object getCacheKey(Long level, Long timestamp, Long startPersistTime, Long endPersistTime, QueryOptionalParam params) {
	    LevelTimestamp levelTimestamp = new LevelTimestamp(level, timestamp);
	    if(params != null && params.getQueryRequestMode() != QueryRequestMode.SCHEDULER) {
	        if(params.getPersistBinTimeInterval() != null) {
	            Interval interval = params.getPersistBinTimeInterval();
	            return new PersistBinTimeStamp(levelTimestamp, interval.getStartTime(), interval.getEndTime());
	        }
	    }
		// Used when params is null, when the request is from the scheduler, or when params carries
		// no interval; the key then takes the bin range the caller passes in.
		return new PersistBinTimeStamp(levelTimestamp, startPersistTime, endPersistTime);
	}
	
	private Boolean checkInCachePersistTime(Long time) {
		// The Boolean is unboxed by findMissingPersistInterval.
		return Interval.isInInterval(schedulerBinTimeInterval, time);
	}
	
	@Override
	protected Map<Integer, Map<Integer, N>> checkInCache(Object levelTimestamp,  QueryOptionalParam param, Map<Integer, Map<Integer, ArrayList<Integer>>> tupleIds){
		// Scheduler lookups see only the backup store, and null means the key is absent there. All
		// other modes use the main-cache lookup.
		if(param.getQueryRequestMode() == QueryRequestMode.SCHEDULER) {
			if(backupSegmentData.isInCache(levelTimestamp)) {
				return backupSegmentData.get(levelTimestamp);
			}
			return null;
		}
		return super.checkInCache(levelTimestamp, param, tupleIds);
	}
	
	@Override
	protected Long getTimeFromKey(Object key) {
		if(key instanceof PersistBinTimeStamp) {
			key = ((PersistBinTimeStamp) key).getKey();
			if(key instanceof LevelTimestamp) {
				return ((LevelTimestamp) key).time;
			}
		}
		return null;
	}
	
	@Override
	protected Map<Integer, Map<Integer, N>> get(Object time, QueryOptionalParam param, Map<Integer, Map<Integer, ArrayList<Integer>>> tupleIds) {
		// The scheduler reads the backup value when one exists, and otherwise falls back to the
		// main store, like every other mode.
		if(param.getQueryRequestMode() == QueryRequestMode.SCHEDULER && backupSegmentData.isInCache(time)) {
			return backupSegmentData.get(time);
		}
		return get(time, tupleIds);
	}
	
	@Override
	protected Table getTimeSeriesWithGran(LinkedHashMap<IDimension, Integer> keyMap, long startTime, long endTime, FilterRequest filterRequest,
			Collection<IDimension> dimensionsCollection, Collection<IMeasure> measuresCollection, long timeGranularity, QueryOptionalParam param) {
		// Scheduler and filler requests get a TimeseriesTableImpl built only from the requested
		// columns, granularity and range, without reading any cached data.
		if(param.getQueryRequestMode() == QueryRequestMode.SCHEDULER || param.getQueryRequestMode() == QueryRequestMode.FILLER) {
			return new TimeseriesTableImpl(dimensionsCollection, measuresCollection, TimeGranularity.getTimeGranularity(timeGranularity), 0, startTime, endTime);
		} else {
			return getTimeSeriesWithGran(keyMap, startTime, endTime, filterRequest, dimensionsCollection, measuresCollection, timeGranularity);
		}
	}
	
	@Override
	protected Set<Interval> populatePersistBinTimeInterval(Set<Integer> newSegments) {
		// When persistBinTimeInterval already holds intervals, the new segments' intervals are
		// intersected with them. Both sets are then replaced by copies of the result, so the
		// scheduler set starts out equal to the persist set.
		Set<Interval> finalInterval = super.populatePersistBinTimeInterval(newSegments);
		if(!persistBinTimeInterval.isEmpty()) { //There is already interval map present
			finalInterval = Interval.getIntervalIntersection(finalInterval, persistBinTimeInterval);
		}
		persistBinTimeInterval = new TreeSet<Interval>(finalInterval);
		schedulerBinTimeInterval = new TreeSet<Interval>(finalInterval);
		return finalInterval;
	}
	
	@Override
	protected Object populatePersistBinTimeInterval(Set<Integer> segmentSetT, CountDownLatch putSynchronizingLatch) {
		try {
			return populatePersistBinTimeInterval(segmentSetT);
		} finally {
			// Counting down in finally releases threads waiting on the latch even if populating
			// throws.
			putSynchronizingLatch.countDown();
		}
	}
	
	@Override
	protected Intervals findMissingIntervals(LinkedHashMap<IDimension, Integer> keyMap, 
			List<Long> times, long currentLevel, QueryOptionalParam params, Map<Integer, Map<Integer, ArrayList<Integer>>> tupleIds) {
		// Scheduler gap search uses only the persist intervals and ignores tupleIds.
		if(params.getQueryRequestMode() == QueryRequestMode.SCHEDULER) {
			return findMissingPersistInterval(keyMap, times, currentLevel);
		}
		return super.findMissingIntervals(keyMap, times, currentLevel, params, tupleIds);
	}
	
	/**
	 * Rebuilds the scheduler intervals from persistBinTimeInterval, cutting each one past the data
	 * still staged in the backup store, then merges them into the persist set. It clears the
	 * backup store and keysToMove, so staged deltas that were not moved are dropped.
	 */
	@Override
	protected void adjustPersistBinTimeInterval() {
		long startTime = Long.MIN_VALUE, endTime = Long.MIN_VALUE;
		schedulerBinTimeInterval = new TreeSet<Interval>();
		for(Interval interval: persistBinTimeInterval) {
			startTime = interval.getStartTime();
			endTime = interval.getEndTime();
			// Each backup key timed before the current start moves the start up to that key's bin
			// end. Example: interval [100,200] and a key at time 50 with bin end 150 give
			// [150,200]; a bin end of 250 gives a start past the end, and the interval is dropped.
			for(Object key : backupSegmentData.getAllKeys()) {
				if(key instanceof PersistBinTimeStamp) {
					PersistBinTimeStamp persistKey = (PersistBinTimeStamp) key;
					if(((LevelTimestamp)persistKey.getKey()).getTime() < startTime) {
						startTime = Math.max(startTime, persistKey.getPersistBinEndTime());
					}
				}
			}
			if(startTime <= endTime) {
				schedulerBinTimeInterval.add(new Interval(startTime, endTime));
			}
		}	
		// addAll keeps the existing persist intervals and adds the trimmed ones.
		persistBinTimeInterval.addAll(schedulerBinTimeInterval);
		backupSegmentData.clear();
		keysToMove.clear();
	}

	@Override
	protected Long[] getPersistTimeRange(Object key, QueryOptionalParam param) {
		Object originalKey = null;
		if(param.getQueryRequestMode() == QueryRequestMode.SCHEDULER) {
			originalKey = backupSegmentData.getKeyInPersistBinTimeMap(key);
			if(originalKey == null) {
				originalKey = segmentData.getKeyInPersistBinTimeMap(key);
			}
		} else {
			 originalKey = segmentData.getKeyInPersistBinTimeMap(key);
			 if(originalKey == null) {
				 originalKey = backupSegmentData.getKeyInPersistBinTimeMap(key);
			 }
		}
		PersistBinTimeStamp persistKey = (PersistBinTimeStamp)originalKey;
		return new Long[] {persistKey.getPersistBinStartTime(), persistKey.getPersistBinEndTime()};
	}
	
	@Override
	protected void put(Object key, Object value, boolean putInStore, boolean forcePut, boolean disableSync, QueryOptionalParam param) {
		// Scheduler writes are merged with any backup entry and kept only in memory (putInStore
		// false). If getMergedValueFromBackup returns null because the bins overlap, the write is
		// dropped and its interval is not recorded. Filler writes go to the main store, UI writes
		// go to the backup store, and any other mode stores nothing.
		if(param.getQueryRequestMode() == QueryRequestMode.SCHEDULER) {
			List keyValue = getMergedValueFromBackup(key, value);
			if(keyValue != null) {
				super.put(keyValue.get(0), keyValue.get(1), false, forcePut, disableSync, backupSegmentData, true); 
				// Marks this bin as done for the scheduler, so later findMissingPersistInterval
				// calls skip its times.
				Interval.addInterval(schedulerBinTimeInterval, param.getPersistBinTimeInterval());
			}
		} else if(param.getQueryRequestMode() == QueryRequestMode.FILLER) {
			super.put(key, value, putInStore, forcePut, disableSync, segmentData, true);
		} else if(param.getQueryRequestMode() == QueryRequestMode.UI) {
			super.put(key, value, putInStore, forcePut, disableSync, backupSegmentData, false);
		}
	}
	
	@Override
	protected LevelTimestamp getLevelTimeStampKey(Object key) {
		// Expects a PersistBinTimeStamp wrapping a LevelTimestamp; any other key fails the cast.
		return (LevelTimestamp) ((PersistBinTimeStamp)key).getKey();
	}

	@Override
	protected Object fetchKeyFromDisk(Object key) {
		if(!(key instanceof PersistBinTimeStamp)) {
			return key;
		}
		List keys = rubixStoreFacade.readKeysForSegments(segments, key);
		// -1 means no key has been seen. If no keys are read, the interval stays (-1,-1).
		long startTime = -1, endTime = -1;
		for(Object curKey : keys) {
			PersistBinTimeStamp persistKey = (PersistBinTimeStamp) curKey;
			if(startTime == -1) {
				startTime = persistKey.getPersistBinStartTime();
			} else {
				startTime = Math.min(startTime, persistKey.getPersistBinStartTime());
			}
			if(endTime == -1) {
				endTime = persistKey.getPersistBinEndTime();
			} else {
				endTime = Math.max(endTime, persistKey.getPersistBinEndTime());
			}
		}
		Interval curInterval = new Interval(startTime, endTime);
		if(!persistBinTimeInterval.isEmpty() && curInterval.isValidInInterval(persistBinTimeInterval)) {
			return new PersistBinTimeStamp(((PersistBinTimeStamp)key).getKey(), startTime, endTime);
		}
		return null;
	}
	
	@Override
	protected void updatePreloadMergedKey(Object key) {
		synchronized(tempPersistBinTimeMap) {
			if(!tempPersistBinTimeMap.containsKey(key)) {
				tempPersistBinTimeMap.put(key, key);
			} else {
				PersistBinTimeStamp curKey = (PersistBinTimeStamp) tempPersistBinTimeMap.get(key);
				if(curKey == null) {
					return;
				}
				PersistBinTimeStamp persistKey = (PersistBinTimeStamp) key;
				long startTime = Math.min(curKey.getPersistBinStartTime(), persistKey.getPersistBinStartTime());
				long endTime = Math.max(curKey.getPersistBinEndTime(), persistKey.getPersistBinEndTime());
				// Min and max can give start > end only when an input range is already inverted;
				// the entry is then set to null for good.
				if(startTime > endTime) {
					tempPersistBinTimeMap.put(curKey, null);
					return;
				}
				curKey.setPersistBinStartTime(startTime);
				curKey.setPersistBinEndTime(endTime);
				tempPersistBinTimeMap.put(curKey, curKey);
			}
		}
	}
	
	@Override
	protected Object getPreloadMergedKey(Object key) {
		PersistBinTimeStamp curKey = (PersistBinTimeStamp) tempPersistBinTimeMap.get(key);
		if(curKey == null) {
			return null;
		}
		Interval curInterval = new Interval(curKey.getPersistBinStartTime(), curKey.getPersistBinEndTime());
		if(!persistBinTimeInterval.isEmpty() && curInterval.isValidInInterval(persistBinTimeInterval)) {
			return curKey;
		}
		return null;
	}
	
	@SuppressWarnings({"unchecked", "rawtypes"})
	@Override
	protected Map<Object, Map<Integer, Object>> readSegmentsFromStore(
			Set<Integer> segments, Set<Object> cacheKeys) {
		// Reads one segment at a time, so every key on disk passes through updatePreloadMergedKey
		// once per segment that holds it.
		Map diskData = new HashMap();
		for(Integer segment: segments) {
			Set segmentSet = new HashSet();
			segmentSet.add(segment);
			Map segmentData = rubixStoreFacade.readSegments(segmentSet, cacheKeys, loadOnlyMetadataFromDisk);
			for(Map.Entry entry: (Set<Map.Entry>)segmentData.entrySet()) {
				Object key = entry.getKey();
				updatePreloadMergedKey(key);
				Map map = (Map)diskData.get(key);
				if(map == null) {
					map = new HashMap();
					diskData.put(key, map);
				}
				// Values for the same key from several segments are combined into one map. On
				// equal inner keys the later segment wins, and segments are visited in HashSet
				// order.
				map.putAll((Map)entry.getValue());
			}
		}
		return diskData;
	}
	
	@Override
	protected void clearPreloadMergedKeyMap() {
		tempPersistBinTimeMap.clear();
	}
	
	@Override
	protected Object getMergedKey(Object key) {
		Object diskCacheKey = tempPersistBinTimeMap.get(key);
		if(diskCacheKey == null) {
			return null;
		}
		PersistBinTimeStamp curCacheKey = (PersistBinTimeStamp) segmentData.getKeyInPersistBinTimeMap(key);
		long startTime = curCacheKey.getPersistBinStartTime(), endTime = curCacheKey.getPersistBinEndTime();
		if(key instanceof PersistBinTimeStamp) {
			PersistBinTimeStamp diskKey = (PersistBinTimeStamp) diskCacheKey;
			startTime = Math.min(startTime, diskKey.getPersistBinStartTime());
			endTime = Math.max(endTime, diskKey.getPersistBinEndTime());
		}
		Interval curInterval = new Interval(startTime, endTime);
		if(!persistBinTimeInterval.isEmpty() && curInterval.isValidInInterval(persistBinTimeInterval)) {
			return new PersistBinTimeStamp(curCacheKey.getKey(), startTime, endTime);
		}
		return null;
	}
	
	/**
	 * With no backup entry, returns the key and value unchanged. Otherwise the stored backup key
	 * and the incoming key must not overlap. The values are then merged vertically under a fresh
	 * key widened over both ranges, and the old backup entry is removed. The result is a
	 * two-element list, key then value; null means the bins overlap.
	 */
	private List<Object> getMergedValueFromBackup(Object key, Object value) {
		PersistBinTimeStamp curKey = (PersistBinTimeStamp) key;
		Object mergedValue = value;
		if(backupSegmentData.isInCache(key)) {
			if(!canMergeWithMainCache((PersistBinTimeStamp) backupSegmentData.getKeyInPersistBinTimeMap(key), curKey)) {
				return null;
			}
			List listToMerge = Lists.newArrayList();
			listToMerge.add(backupSegmentData.get(key));
			// The incoming value is converted to the memory compact form before it is merged with
			// the backup value.
			convertToMemoryCacheCompactObject((Map)value);
			listToMerge.add((Map)value);
			curKey = new PersistBinTimeStamp((PersistBinTimeStamp)backupSegmentData.getKeyInPersistBinTimeMap(key));
			curKey = getMergedKey(curKey, (PersistBinTimeStamp) key);
			mergedValue = mergeWithDelta(listToMerge, (LevelTimestamp) curKey.getKey());
			backupSegmentData.remove(key);
		}
		List keyValue = new LinkedList();
		keyValue.add(curKey);
		keyValue.add(mergedValue);
		return keyValue;
	}
	
	@SuppressWarnings({"unchecked", "rawtypes"})
	@Override
	protected <T extends Map<Long, M>> boolean putTimeSeries(LinkedHashMap<IDimension, Integer> keyMap, long startTime, long endTime,
			Map<Collection<Integer>, T> measures, QueryOptionalParam params, long aggrInterval) {

        // Reorganizes measures that are resolved to tuple ids, nested segment, then measure, then
        // time, into time, then segment, then measure, and writes one cache entry per time bin.
        // Every bin gets a persist range of [startTime,endTime).
        Map inputTupleMeasureMap = resolveDimensionValuesToTupleID(measures, endTime);

        // The grid uses aggrInterval when it is given (not -1), and otherwise the cache's own
        // granularity.
        long dataOnGran = timeGranularity.getGranularity();
        if(aggrInterval != -1) {
        	dataOnGran = aggrInterval;
        }
        Calendar instance = Utility.newCalendar();
		Map resultTupleMeasureMap = new HashMap();
        // Pre-creates an empty map for every grid step in [startTime,endTime), so bins with no
        // data are still written. Example: 0 to 3h on an hourly grid gives bins 0, 1h and 2h.
        for(long time = startTime; time < endTime; time = Utility.getNextTimeFromGranularity(time, dataOnGran, instance)) {
			resultTupleMeasureMap.put(time, new HashMap());
		}

		for(Map.Entry segmentEntry : (Set<Map.Entry>) inputTupleMeasureMap.entrySet()) {
			for(Map.Entry measureEntry : (Set<Map.Entry>) ((Map) segmentEntry.getValue()).entrySet()) {
				for(Map.Entry innerEntry : (Set<Map.Entry>) ((Map) measureEntry.getValue()).entrySet()) {
				    Map tupleMeasureMap = (Map) resultTupleMeasureMap.get(innerEntry.getKey());
				    // A time that is off the grid is an error when aggrInterval is given.
				    // Otherwise it is added as an extra bin and written like any other.
				    if(tupleMeasureMap == null) {
				    	if(aggrInterval != -1) {
				    		throw new IllegalArgumentException("Not at " + dataOnGran + " granularity " + innerEntry.getKey() + " Delta bins should come only on base gran");
				    	}
				    	tupleMeasureMap = new HashMap();
				        resultTupleMeasureMap.put(innerEntry.getKey(), tupleMeasureMap);
				        logger.info("Not at " + dataOnGran + " granularity " + innerEntry.getKey() + " Hence putting as delta point");
				    }
                    Map tempMap = (Map) tupleMeasureMap.get(segmentEntry.getKey());
                    if(tempMap == null) {
                        // Presized to the number of measures in this segment.
                        tempMap = new THashMap(((Map) segmentEntry.getValue()).size());
                        tupleMeasureMap.put(segmentEntry.getKey(), tempMap);
                    }
                    tempMap.put(measureEntry.getKey(), innerEntry.getValue());
				}
			}
		}
		Set<Object> keys = new HashSet<Object>();
        for(Map.Entry entry: (Set<Map.Entry>) resultTupleMeasureMap.entrySet()) {
            Object key = getCacheKey(dataOnGran, (Long) entry.getKey(), startTime, endTime, params);
            keys.add(key);
            // In scheduler mode, put reads this interval to extend schedulerBinTimeInterval.
            params.setPersistBinTimeInterval(new Interval(startTime, endTime));
            put(key, entry.getValue(), RubixProperties.CachePersistToDisk.getBooleanValue(), false, true, params);
        }
        // Only filler writes are bulk-synced to backup nodes, and only when something was written
        // and a store facade exists.
        if(isCacheable && (rubixStoreFacade != null) && !keys.isEmpty() && (params.getQueryRequestMode() == QueryRequestMode.FILLER)) {
            rubixStoreFacade.syncDataToBackupInBulk(keys, getSegments());
        }
        return true;
    
	}
	
	@Override
	public boolean mergeMainCacheWithBackupCache(
			Map<Long, Interval> granToSchedulerAvailabiltyMap) {
		// Merges backup deltas into main-cache values and stages the results; nothing reaches the
		// main store until moveFromBackupToMain runs. It returns false, leaving keysToMove partly
		// filled, when a cluster operation starts during merging.
		long startTime = System.currentTimeMillis();
		Map<Long, Interval> granToAvaMap = new HashMap<Long, Interval>();
		// Builds a per-level availability interval from copies, so the caller's intervals are
		// never changed. Each level's child level also gets the interval, widened to the union if
		// the child already has one.
		for(Long level : granToSchedulerAvailabiltyMap.keySet()) {
			Interval interval = granToAvaMap.get(level);
			Interval intervalInAvaMap = granToSchedulerAvailabiltyMap.get(level);
			if(interval == null) {
				interval = new Interval(intervalInAvaMap.getStartTime(), intervalInAvaMap.getEndTime());
				granToAvaMap.put(level, interval);
			} else {
				interval.startTime = Math.min(interval.startTime, intervalInAvaMap.startTime);
				interval.endTime = Math.max(interval.endTime, intervalInAvaMap.endTime);
			}
			/*
			 * We need avaibility interval on child level. So putting child level interval in map.
			 */
			long childrenLevel = cacheLevelPolicy.getChildrenLevel(level);
			if(childrenLevel != -1) {
				Interval childInterval = granToAvaMap.get(childrenLevel);
				if(childInterval == null) {
					childInterval = new Interval(intervalInAvaMap.getStartTime(), intervalInAvaMap.getEndTime());
					granToAvaMap.put(childrenLevel, childInterval);
				} else {
					childInterval.startTime = Math.min(childInterval.startTime, intervalInAvaMap.startTime);
					childInterval.endTime = Math.max(childInterval.endTime, intervalInAvaMap.endTime);
				}
			}
		}
		Map levelTimestampToPersistTimeBackupCache = backupSegmentData.getAllKeysMap();
		/*
		 * list of keys which are base points and can be directly moved to main cache
		 */
		List basePointsKeys = new ArrayList();
		/*
		 * list of keys which can be merged
		 */
		Set keysToMerge = new HashSet();
		/*
		 * list of base level keys which can be merged
		 */
		List baseLevelKeysToMerge = new ArrayList();
		CacheUtils.setCachedElement(new HashMap<Object, Object>());
		QueryOptionalParam param = new QueryOptionalParam();
		param.setQueryRequestMode(QueryRequestMode.FILLER);
		/*
		 * Filter all keys which can be merged.
		 */
		for(Object key : levelTimestampToPersistTimeBackupCache.keySet()) {
			PersistBinTimeStamp persistKey = (PersistBinTimeStamp) key;
			LevelTimestamp levelTimestampKey = (LevelTimestamp) persistKey.getKey();
			long level = levelTimestampKey.getLevel();
			long timestamp = levelTimestampKey.getTime();
			/*
			 * This condition checks if the delta bin is in the availiblity interval or not
			 * If it is not in the interval so it can not be merged with anything.
			 */
			long availabiltyStartTime = granToAvaMap.containsKey(level) ?
					granToAvaMap.get(level).getStartTime(): granToAvaMap.get(cacheLevelPolicy.getBaseLevel()).getStartTime();
			// Keys timed before availability are left in the backup store untouched.
			if(availabiltyStartTime <= timestamp) {
				/*
				 * Check if Delta bin can be merged with anything in segment data cache.
				 */
				Object cacheValue = checkInCache(key, param, null);
				if(cacheValue != null) {
					CacheUtils.getCachedElement().put(key, cacheValue);//back up cache should not go to disk and fetch it
					if(level == cacheLevelPolicy.getBaseLevel()) {
						baseLevelKeysToMerge.add(key);
					}
					keysToMerge.add(key);
				} else if(persistKey.getPersistBinStartTime() <= timestamp) {//Delta bin overlapping or continuous. Can be directly moved to main cache
					basePointsKeys.add(key);
				} else {// backup node deltabin
					logger.info("{} baseBin doesn't have all deltas appiled to it {}", cacheIdentifier, key);
					keysToMerge.add(key);
				}
			} else {
				logger.info("{} delta bins {}", cacheIdentifier, key);
			}
		}
		logger.info(cacheIdentifier + " mergeMainCacheWithBackupCache keysToMerge {}  {} ", keysToMerge.size(), keysToMerge);
		logger.info(cacheIdentifier + " mergeMainCacheWithBackupCache baseKeys {} {} ", basePointsKeys.size(), basePointsKeys);
		// Groups merge keys under the main-cache parents they feed; base-level keys are merged one
		// by one afterwards.
		Map<Object, List<Object>> parentToBaseChildMap = getParentToChildMap(keysToMerge);
		logger.info(cacheIdentifier + " mergeMainCacheWithBackupCache parentTobeMerged {} {}", parentToBaseChildMap.keySet().size(), parentToBaseChildMap.keySet());
		for(Map.Entry<Object, List<Object>> entry: parentToBaseChildMap.entrySet()) {
			if(RubixDistribution.getInstance().isSomeRubixOperationInProgress()) {
				logger.warn("Cluster operation is in progress. terminating merge task");
				return false;
			}
			merge(entry.getKey(), entry.getValue(), levelTimestampToPersistTimeBackupCache, param);
		}
		/*
		 * Merging base level points
		 */
		for(Object baseLevelKey : baseLevelKeysToMerge) {
			if(RubixDistribution.getInstance().isSomeRubixOperationInProgress()) {
				logger.warn("Cluster operation is in progress. terminating merge task");
				return false;
			}
			List deltas = Lists.newArrayList();
			deltas.add(baseLevelKey);
			// A base key that cannot merge, because its bins overlap the main entry's, is dropped
			// from the backup store.
			if(!merge(baseLevelKey, deltas, levelTimestampToPersistTimeBackupCache, param)) {
				logger.info("Not able to merge originalKey{}, delta{}", segmentData.getKeyInPersistBinTimeMap(baseLevelKey), levelTimestampToPersistTimeBackupCache.get(baseLevelKey));
				backupSegmentData.remove(baseLevelKey);
			}
		}
		/*
		 * Now that all deltas have been applied. We can remove all other points
		 */
		for(Object key : keysToMerge) {
			QueryOptionalParam queryParam = new QueryOptionalParam();
			queryParam.setQueryRequestMode(QueryRequestMode.FILLER);
			// Keys with no main entry are removed from the backup store; keys with one stay until
			// moveFromBackupToMain.
			if(checkInCache(key, queryParam, null) == null) {
				backupSegmentData.remove(key);
			}
		}
		// Direct-move keys go to moveFromBackupToMain with no merging.
		keysToMove.addAll(basePointsKeys);
		logger.info(cacheIdentifier + " Time taken to merge keys {}", System.currentTimeMillis() - startTime);
		return true;
	}
	
	private boolean merge(Object originalkey, List<Object> value, Map<PersistBinTimeStamp, PersistBinTimeStamp> levelTimestampToPersistTimeBackupCache, QueryOptionalParam param) {
		// Merges into the parent's main value every child delta whose bin does not overlap the
		// parent's stored bin. The result is stored in the backup store under the parent key,
		// widened over all accepted bins, and staged in keysToMove. Returns false when no child
		// qualifies. parentKey must be in segmentData, because its stored key is copied.
		Object parentKey = originalkey;
		List childrenList = value;
        List listToMerge = Lists.newArrayList();
        PersistBinTimeStamp newParentKey = new PersistBinTimeStamp((PersistBinTimeStamp) segmentData.getKeyInPersistBinTimeMap(parentKey));
        for(Object key : childrenList) {
        	// Each child is checked against the parent's original stored range, not against the
        	// range widened by earlier children.
        	if(canMergeWithMainCache((PersistBinTimeStamp) segmentData.getKeyInPersistBinTimeMap(parentKey), levelTimestampToPersistTimeBackupCache.get(key))) {
	            listToMerge.add(backupSegmentData.get(key));
	            newParentKey = getMergedKey(newParentKey, levelTimestampToPersistTimeBackupCache.get(key));
        	}
        }
        if(!listToMerge.isEmpty()) {
        	// The parent's own current value is read with the caller's filler param, so it comes
        	// from the main store.
        	listToMerge.add(get(parentKey, param, null));
            Map mergedValue = mergeWithDelta(listToMerge, (LevelTimestamp) newParentKey.getKey());
            super.put(newParentKey, mergedValue, false, false, true, backupSegmentData, true);
            keysToMove.add(newParentKey);
            return true;
        }
        return false;
	}
	
	private Map<Object, List<Object>> getParentToChildMap(Set<Object> keysToMerge) {
		// Maps each main-cache parent to the base-level merge keys under it. Non-base merge keys
		// that are in the main cache map to themselves. Always empty while _forcePopulationOn is
		// set.
		Map<Object, List<Object>> parentToBaseChildMap = new HashMap<Object, List<Object>>();
		if(_forcePopulationOn) {
			return parentToBaseChildMap;
		}
		Set visitedParents = new HashSet();
		/*
		 * Map each cached parent key to its base level children found in keysToMerge
		 */
		for(Object key : keysToMerge) {
			PersistBinTimeStamp persistKey = (PersistBinTimeStamp) key;
			LevelTimestamp levelTimestampKey = (LevelTimestamp) persistKey.getKey();
			if(levelTimestampKey.getLevel() == cacheLevelPolicy.getBaseLevel()) {
				List allParentLevels = cacheLevelPolicy.getParentHierarchy(levelTimestampKey.getLevel());
				for(Long parentLevel : (List<Long>)allParentLevels) {
					// Each ancestor is the base time floored to that level and carries the child's
					// bin range. Example: a daily parent of base key 05:00 is 00:00 of that day.
					long time = Utility.floorFromGranularity(levelTimestampKey.getTime(), parentLevel);
					LevelTimestamp parentLevelTimestamp = new LevelTimestamp(parentLevel, time);
					PersistBinTimeStamp persistParentBinTimestamp = new PersistBinTimeStamp(parentLevelTimestamp, persistKey.getPersistBinStartTime(), persistKey.getPersistBinEndTime());
					if(visitedParents.contains(persistParentBinTimestamp)) {
					    continue;
					}
					visitedParents.add(persistParentBinTimestamp);
					QueryOptionalParam param = new QueryOptionalParam();
					param.setQueryRequestMode(QueryRequestMode.FILLER);
					// Parents with no main entry, or that are merge keys themselves, are skipped.
					if(checkInCache(persistParentBinTimestamp, param, null) == null || keysToMerge.contains(persistParentBinTimestamp)) {
					    continue;
					}
						
					//This is parent. get all basePoints and put it in parent map 
					long endTime = Utility.getNextTimeFromGranularity(time,parentLevel,Utility.newCalendar());
		            List childs = Utility.getAllIntervals(time,endTime,cacheLevelPolicy.getBaseLevel());
		            List baseLevelChildList = new ArrayList();
					for(Long child : (List<Long>)childs) {
						PersistBinTimeStamp childPersistBinTimeStamp = new PersistBinTimeStamp(new LevelTimestamp(cacheLevelPolicy.getBaseLevel(), child), 0L, 0L);
						if(keysToMerge.contains(childPersistBinTimeStamp)) {
							baseLevelChildList.add(childPersistBinTimeStamp);
						}
					}
					if(!baseLevelChildList.isEmpty()) {
						parentToBaseChildMap.put(persistParentBinTimestamp, baseLevelChildList);
					}
				}
			} else {
				QueryOptionalParam param = new QueryOptionalParam();
				param.setQueryRequestMode(QueryRequestMode.FILLER);
				if(checkInCache(key, param, null) == null) {
					continue;
				}
				ArrayList chidrenList = new ArrayList();
				chidrenList.add(persistKey);
				parentToBaseChildMap.put(persistKey, chidrenList);
				visitedParents.add(persistKey);
			}
		}
		return parentToBaseChildMap;
	}
	
	private boolean canMergeWithMainCache(PersistBinTimeStamp original, PersistBinTimeStamp delta) {
		// Returns true when the delta's bin lies wholly at or before the original's start, or
		// wholly at or after its end; touching ends count. Example: with original [100,200],
		// [50,100] and [200,300] pass and [150,250] fails.
		if(delta.getPersistBinStartTime() <= original.getPersistBinStartTime() && delta.getPersistBinEndTime() <= original.getPersistBinStartTime()) {
			return true;
		}
		if(delta.getPersistBinStartTime() >= original.getPersistBinEndTime() && delta.getPersistBinEndTime() >= original.getPersistBinEndTime()) {
			return true;
		}
		return false;
	}
	
	private PersistBinTimeStamp getMergedKey(PersistBinTimeStamp original, PersistBinTimeStamp delta) {
		// Widens original in place to the union of both ranges; callers pass a fresh copy so
		// stored keys keep their range.
		original.setPersistBinStartTime(Math.min(original.getPersistBinStartTime(), delta.getPersistBinStartTime()));
		original.setPersistBinEndTime(Math.max(original.getPersistBinEndTime(), delta.getPersistBinEndTime()));
		return original;
	}
	
	@SuppressWarnings({"unchecked", "rawtypes"})
	private Map<Integer, Map<Integer, M>> mergeWithDelta(List<Map<Integer, Map<Integer, N>>> values, LevelTimestamp key) {
		// Merges the value maps vertically at the key's level over all measures.
		return (Map) mergePathValuesHelper((List) values, null, measureNames, key.getLevel(), DataMergeType.VERTICAL);
	}
	
	@Override
	public double getBackupCacheSize() {
		// Size of the staged backup data only.
		return backupSegmentData.getCacheDataSize(this);
	}
	
	@Override
	public Set<Object> moveFromBackupToMain() {
		logger.info(cacheIdentifier +"moving key to main cache {} {} ", keysToMove.size(), keysToMove);
		long startTime = System.currentTimeMillis();
		CacheUtils.setCachedElement(new HashMap<Object, Object>());
		//Check in cache function internally looks for elements in CacheUtils as well.
		QueryOptionalParam param = new QueryOptionalParam();
		param.setQueryRequestMode(QueryRequestMode.FILLER);
		Set keysMoved = new HashSet();
		for(Object key: keysToMove) {
			if(segmentData.isInCache(key)) {
				segmentData.remove(key);
				cacheTimes.remove(key);
			}
			super.put(key, backupSegmentData.get(key), RubixProperties.CachePersistToDisk.getBooleanValue(), true, true);
			keysMoved.add(key);
			backupSegmentData.remove(key);
		}
		logger.info(cacheIdentifier +"moved key to main cache {} {} ", keysMoved.size(), keysMoved);
		if(!keysMoved.isEmpty() && (rubixStoreFacade != null) && !RubixDistribution.getInstance().isSomeRubixOperationInProgress()) {
			rubixStoreFacade.syncDataToBackupInBulk(keysMoved, getSegments());
        }
		for(Object key: keysToMove) {
			PersistBinTimeStamp persistBinKey = (PersistBinTimeStamp) key;
			LevelTimestamp levelTime = (LevelTimestamp) persistBinKey.getKey();
			if(levelTime.getLevel() == cacheLevelPolicy.getBaseLevel()) {
				populateParent(levelTime.getTime(), levelTime.getLevel(), null, param, persistBinKey.getPersistBinStartTime(), persistBinKey.getPersistBinEndTime());
			}
		}
		logger.info(cacheIdentifier +"Time taken to move keys {}", System.currentTimeMillis() - startTime);
		// Once keys are moved, the scheduler's intervals become the persist intervals and are
		// pushed to backup nodes. An empty scheduler set leaves the persist set unchanged.
		if(!schedulerBinTimeInterval.isEmpty()) {
			persistBinTimeInterval.clear();
			persistBinTimeInterval.addAll(schedulerBinTimeInterval);
			if(rubixStoreFacade != null) {
				rubixStoreFacade.setAndsyncPersistBinTimestampToBackupNodes(segments, persistBinTimeInterval);
			}
		}
		// Cleared even if some puts were skipped, so the next merge starts with no staged keys.
		keysToMove.clear();
		return keysMoved;
	}
	
	@Override
	protected Long getTimestamp(Object key) {
		// Unwraps the PersistBinTimeStamp; any other key type fails the cast.
		return super.getTimestamp(((PersistBinTimeStamp) key).getKey());
	}
	
	/**
	 * Writes keys as "level=L,time=T:start:end", for example level=1,time=60 with bin 0 to 120
	 * gives "level=1,time=60:0:120". toString returns null for keys it does not handle.
	 */
	public static class PersistTimeTreeRubixCacheKeySerializer implements CacheKeySerializer {
		private static final String LEVEL_TIME_SEPARATOR = ",";
		private static final String ENTRY_SEPARATOR = ":";
		public PersistTimeTreeRubixCacheKeySerializer() {}
		
		@Override
		public String toString(Object key) {
			String stringValue = null;
			if(key instanceof PersistBinTimeStamp) {
				PersistBinTimeStamp persistBinTimestamp = (PersistBinTimeStamp)key;
				Object persistBinTSKey = persistBinTimestamp.getKey();
				if(persistBinTSKey instanceof LevelTimestamp) {
					LevelTimestamp levelTimestamp = (LevelTimestamp) persistBinTSKey;
					return (new StringBuilder()).append("level=").append(levelTimestamp.level).append(LEVEL_TIME_SEPARATOR).append("time=").append(levelTimestamp.time).append(ENTRY_SEPARATOR).append(persistBinTimestamp.getPersistBinStartTime()).append(ENTRY_SEPARATOR).append(persistBinTimestamp.getPersistBinEndTime()).toString(); 
				}
			}
			return stringValue;
		}

		@Override
		public Object toObject(String key) {
			// The text must split on ':' into exactly three parts; any other count, or any parse
			// error, returns null instead of throwing.
			String[] splitKeys = key.split(ENTRY_SEPARATOR);
			if(splitKeys.length != 3) {
				return null;
			}
			try {
				String[] levelInfo = splitKeys[0].split(LEVEL_TIME_SEPARATOR);
				long level = Long.parseLong(levelInfo[0].split("=")[1]);
				long time = Long.parseLong(levelInfo[1].split("=")[1]);
				LevelTimestamp levelTimestamp = new LevelTimestamp(level, time);
				Long persistStartTime = Long.parseLong(splitKeys[1]);
				Long persistEndTime = Long.parseLong(splitKeys[2]);
				return new PersistBinTimeStamp(levelTimestamp, persistStartTime, persistEndTime);
			} catch (Exception e) {return null;}
		}
		
		@Override
		public Long getTimeStamp(Object key) {
			// Returns the LevelTimestamp time, or null for other key shapes.
			if(key instanceof PersistBinTimeStamp) {
				PersistBinTimeStamp persistBinTimeStamp = (PersistBinTimeStamp) key;
				if(persistBinTimeStamp.getKey() instanceof LevelTimestamp) {
					LevelTimestamp levelTimestamp = (LevelTimestamp) persistBinTimeStamp.getKey() ;
					return levelTimestamp.getTime();
				}
			}
			return null;
		}
	}
	
}
