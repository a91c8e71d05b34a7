/*
 * Caches running-total snapshots per timestamp in epoch seconds, each mapping segment id to tuple
 * id to a measure vector, so the aggregate over [start, end] is the end snapshot minus the start
 * snapshot. Aggregate writes derive a missing endpoint by adding or subtracting; timeseries writes
 * store one snapshot per slot. Reads try the shared pinned-element map from CacheUtils, then
 * segmentData, then disk. Missing-range planning finds the nearest cached neighbours and pins them
 * for later reads. Timeseries reads split slot spans across the RubixThreads pool and merge into
 * one shared map.
 */
package com.welmerix.rubix.cache;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.welmerix.rubix.cache.util.CacheUtils;
import com.welmerix.rubix.cds.ByteBuffer;
import com.welmerix.rubix.cds.Table;
import com.welmerix.rubix.configuration.BinSource;
import com.welmerix.rubix.configuration.ConfigFactory;
import com.welmerix.rubix.configuration.RubixProperties;
import com.welmerix.rubix.core.CacheIdentifier;
import com.welmerix.rubix.core.Controller;
import com.welmerix.rubix.core.DataMergeType;
import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.disk.RubixDiskStoreFacade;
import com.welmerix.rubix.parameters.FilterRequest;
import com.welmerix.rubix.threads.RubixThreads;
import com.welmerix.rubix.transform.AggregatedData;
import com.welmerix.rubix.util.QueryOptionalParam;
import com.welmerix.rubix.util.Utility;
import com.welmerix.rubix.workflow.RequestDataType;

import gnu.trove.map.hash.THashMap;
import gnu.trove.map.hash.TLongObjectHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.aspectj.lang.JoinPoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * N is the stored per-tuple form, read back as ByteBuffer; M is the computed form, a double[] on
 * the double path, the only path add and subtract support.
 */
@SuppressWarnings({"rawtypes"})
public class PointRubixCache<N, M> extends RubixCache<N, M> {

	private static final long serialVersionUID = 1L;
	private static Logger logger = LoggerFactory.getLogger(PointRubixCache.class);
	
	// Keys are Long timestamps kept as decimal strings; toObject yields null instead of throwing
	// for text Long.parseLong rejects, and getTimeStamp casts, so it needs a Long key.
	public static class PointRubixCacheKeySerializer implements CacheKeySerializer {

		@Override
		public String toString(Object key) {
			return key.toString();
		}

		@Override
		public Object toObject(String key) {
			try {
				return Long.parseLong(key);
			} catch (NumberFormatException ex) {
				return null;
			}
		}

		@Override
		public Long getTimeStamp(Object key) {
			return (Long) key;
		}
	}
	
	// Validates the eviction retention maps and, only when CachePersistToDisk is set, builds the
	// disk store facade; any invalid map is logged and then rejected with
	// IllegalArgumentException.
	protected PointRubixCache(CacheIdentifier cacheIdentifier, Collection<IDimension> dimensionNames, 
			TimeGranularity timeGranularity, Collection<IMeasure> measureNames, CacheType type, boolean isNonMemoryCache, boolean isCacheable) {
		super(cacheIdentifier, dimensionNames, timeGranularity, measureNames, type, isNonMemoryCache, isCacheable);
		TimeGranFinder timeGranFinder = new PointRubixCacheTimeGranFinder(
				evictionDetails.getVariableRetentionMap(),
				evictionDetails.getDiskRetentionCombinePointMap());
		
		CacheKeySerializer keySerializer = new PointRubixCacheKeySerializer();
		
		// Each retention level must be at least the base granularity: with base 300, a level of 60
		// throws.
		SortedMap variableRetentionMap = getEvictionDetails().getVariableRetentionMap();
		for (Entry<Long, Integer> entry : (Set<Entry<Long, Integer>>) variableRetentionMap.entrySet()) {
			if(entry.getKey() < timeGranularity.getGranularity()) {
				String errorMsg = ("Error in retention map for cube " + cacheIdentifier + " . Level specified in retention map is smaller than base level");
				logger.error("Error in retention map for cube {} . Level specified in retention map is smaller than base level", cacheIdentifier);
				throw new IllegalArgumentException(errorMsg);
			}
		}
		
		// With persistence off, the disk maps are never checked and no facade is created here.
		if (!RubixProperties.CachePersistToDisk.getBooleanValue()) {
			return;
		}
			// Every in-memory retention level needs both a disk retention entry and a disk
			// combine-point entry; the facade is built only after all levels pass.
			for(long level : evictionDetails.getVariableRetentionMap().keySet()) {
				if(! evictionDetails.getDiskRetentionMap().containsKey(level)) {
					logger.error("Error in disk retention map for cube {} . Level specified in disk retention map does not contains all levels specified in retention level map", cacheIdentifier);
					throw new IllegalArgumentException(new StringBuilder("Error in disk retention map for cube ").append(cacheIdentifier).append(" . ").append("Level ").append(level).append(" is not specified in disk retention map").toString());
				}

				if(! evictionDetails.getDiskRetentionCombinePointMap().containsKey(level)) {
					logger.error("Error in disk retention combine points map for cube {} . Level specified in disk retention combine points map does not contains all levels specified in retention level map", cacheIdentifier);
					throw new IllegalArgumentException(new StringBuilder("Error in disk retention combine points map for cube ").append(cacheIdentifier).append(" . ").append("Level").append(level).append(" is not specified in disk retention combine points map").toString());
				}
			}

			rubixStoreFacade = new RubixDiskStoreFacade(isDoubleDataType, cacheIdentifier,
					parentCacheIdentifier, timeGranFinder, keySerializer);
	}

	// Rebuilds the disk store facade and, unlike the constructor, also hands it binClass and
	// evictionDetails; with persistence off only the superclass setup runs.
	@Override
	public void initTransientFields() {

		super.initTransientFields();
		TimeGranFinder timeGranFinder = new PointRubixCacheTimeGranFinder(
				evictionDetails.getVariableRetentionMap(),
				evictionDetails.getDiskRetentionCombinePointMap());
		
		CacheKeySerializer keySerializer = new PointRubixCacheKeySerializer();
		if (!RubixProperties.CachePersistToDisk.getBooleanValue()) {
			return;
		}
		rubixStoreFacade = new RubixDiskStoreFacade(isDoubleDataType,
				cacheIdentifier, parentCacheIdentifier, timeGranFinder,
				keySerializer);
		rubixStoreFacade.setBinClass(binClass);
		rubixStoreFacade.setEvictionDetails(evictionDetails);
	}

	
	// Holds the cache mutex around the superclass call, the same mutex clear takes, so the two run
	// one at a time.
	@Override
	public boolean addNewSegments(
			Set<Integer> currentAssignedSegmentIds, int newTopologyId,
			Map<CacheIdentifier, ConcurrentSkipListSet<Object>> cacheToCacheTimes, int maxRollSlots) {

		try {
			super.getCacheMutexLock().lock();
			return super.addNewSegments(currentAssignedSegmentIds, newTopologyId, cacheToCacheTimes, maxRollSlots);
		} finally {
			super.getCacheMutexLock().unlock();
		}
	}

	@Override
	public void clear(boolean removeEntries) {
		try {
			super.getCacheMutexLock().lock();
			super.clear(removeEntries);
		} finally {
			super.getCacheMutexLock().unlock();
		}
	}

	// Answers by actually loading the value through checkInCache, so a check may read from disk
	// and may drop a stale cacheTimes entry.
	@Override
	public boolean isInCache(long startTime) {
		if (checkInCache(startTime) == null) {
			return false;
		}
		return true;
	}

	// A time listed in cacheTimes or pinned in the shared element map is loaded through get; if
	// that yields nothing the stale cacheTimes entry is removed and null returned without
	// consulting disk. Any other time comes from fetchDataFromDisk, after the disk facade, when
	// one exists, confirms it for the current segments.
	Map<Integer, Map<Integer, N>> checkInCache(long startTime) {

		if (cacheTimes.contains(startTime) || CacheUtils.getCachedElement().containsKey(startTime)) {
			Map<Integer, Map<Integer, N>> tupleMeasureMap = get(startTime);
			if (tupleMeasureMap != null) {
				return tupleMeasureMap;
			}
			// Removing the stale time keeps ceiling and floor scans from landing on it again.
			if (cacheTimes.contains(startTime)) {
				logger.warn("{} removing time {} that is present in storedTimes having {} entries, while it got evicted from data",
								cacheIdentifier, startTime, cacheTimes.size());
				cacheTimes.remove(startTime);
			}
			return null;
		}
		if(rubixStoreFacade != null) {
			boolean isInCache = rubixStoreFacade.checkInStore(startTime, getSegments());
			if(!isInCache) {
				return null;
			}
		}
		Map<Integer, Map<Integer, N>> cachedValue = null;
		cachedValue = fetchDataFromDisk(startTime, null);

		if (cachedValue == null) {
			return null;
		}
		return cachedValue;
	}
	
	// Pinned elements win and are returned without bumping the hit count; otherwise the time's hit
	// counter is incremented, then segmentData is tried, then disk. Any exception drops the
	// in-memory entry for the time and yields null.
	private Map<Integer, Map<Integer, N>> get(Long startTime) {

		Map<Integer, Map<Integer, N>> cachedValue = null;
		if (CacheUtils.getCachedElement().get(startTime) != null) {
			cachedValue = (Map<Integer, Map<Integer, N>>) CacheUtils.getCachedElement().get(startTime);
			return cachedValue;
		}
		try {
			TimeStampDetail tsDetail = (TimeStampDetail) getTsToHitCountMap().get(startTime);
			if (tsDetail != null) {
				tsDetail.count.incrementAndGet();
			}
			cachedValue = (Map<Integer, Map<Integer, N>>) segmentData.get(startTime);
			if (cachedValue != null) {
				return cachedValue;
			}
			cachedValue = fetchDataFromDisk(startTime, null);
		} catch (Exception e) {
			logger.warn("remvoing the data for cache " + cacheIdentifier
					+ " for key" + Utility.humanReadableTimeStamp(startTime) + " and returning null as got exception", e);
			segmentData.remove(startTime);
		}

		if (cachedValue == null) {
			return null;
		}
		return cachedValue;
	}
	
	// A null map is stored as an empty one so the time still counts as present. Existing data
	// wins: the map is put only when checkInCache finds nothing for the time.
	private void putData(long startTime, Map<Integer, Map<Integer, M>> tupleMeasureMap) {
		
		if(tupleMeasureMap == null) {
			tupleMeasureMap = new HashMap<Integer, Map<Integer, M>>();
		}
		Map<Integer, Map<Integer, N>> orginalTupleMeasureMap = checkInCache(startTime);
		if(orginalTupleMeasureMap == null) {
			put(startTime, tupleMeasureMap);
		}
		
	}

	// Reinterprets each double[] inner map as an M map; the outer map is new but the inner maps
	// are the same objects.
	private Map<Integer, Map<Integer, M>> castDoubleToGeneric(Map<Integer, Map<Integer, double[]>> tupleMeasureMapDouble) {

		Map<Integer, Map<Integer, M>> tupleMeasureMap = null;
		if (tupleMeasureMapDouble != null) {
			tupleMeasureMap = new HashMap<Integer, Map<Integer, M>>();
		}
		for (Entry<Integer, Map<Integer, double[]>> tupleMeasureEntry : tupleMeasureMapDouble
				.entrySet()) {
			tupleMeasureMap.put(tupleMeasureEntry.getKey(),
					(Map<Integer, M>) (Object) tupleMeasureEntry.getValue());
		}
		return tupleMeasureMap;
	}

	// Adds a computed double[] map to a stored ByteBuffer map measure by measure, restricted to
	// tupleIDs when given; non-double caches throw.
	@SuppressWarnings("unchecked")
	private Map<Integer, Map<Integer, M>> add(Map<Integer, Map<Integer, M>> tupleMeasureMap1, Map<Integer, Map<Integer, N>> tupleMeasureMap2, Map<Integer, Set<Integer>> tupleIDs) {
		
		Map<Integer, Map<Integer, M>> tupleMeasureMapGeneric = null;
		Map<Integer, Map<Integer, double[]>> tupleMeasureMapDouble = null;
		if(isDoubleDataType) {
			tupleMeasureMapDouble = operation(add, tupleMeasureMap1, tupleMeasureMap2, tupleIDs);
			tupleMeasureMapGeneric = castDoubleToGeneric(tupleMeasureMapDouble);
		}
		else {
			throw new UnsupportedOperationException("add operation in PointRubixCache is not supported for non-double data types");
		}
		return tupleMeasureMapGeneric;
	}

	// Computes stored ByteBuffer map minus computed double[] map per measure, with the same
	// filtering and double-only rule as add.
	private Map<Integer, Map<Integer, M>> subtract(
			Map<Integer, Map<Integer, N>> tupleMeasureMap1,
			Map<Integer, Map<Integer, M>> tupleMeasureMap2, Map<Integer, Set<Integer>> tupleIDs) {
		
		Map<Integer, Map<Integer, M>> tupleMeasureMapGeneric = null;
		Map<Integer, Map<Integer, double[]>> tupleMeasureMapDouble = null;
		if(isDoubleDataType) {
			tupleMeasureMapDouble = operationSubtract(subtract, tupleMeasureMap1, tupleMeasureMap2, tupleIDs);
			tupleMeasureMapGeneric = castDoubleToGeneric(tupleMeasureMapDouble);
		}
		else {
			throw new UnsupportedOperationException("subtract operation in PointRubixCache is not supported for non-double data types");
		}
		return tupleMeasureMapGeneric;
	}

	// Runs operationNoCopy over the tuples of the first map, then adds tuples present only in the
	// second map as apply(0, second). For add with first {1:{7:[5]}} and second {1:{7:[2],
	// 8:[3]}}, the result is {1:{7:[7], 8:[3]}}.
	private Map<Integer, Map<Integer, double[]>> operation(Operation operation, Map<Integer, Map<Integer, M>> tupleMeasureMap1, Map<Integer, Map<Integer, N>> tupleMeasureMap2, Map<Integer, Set<Integer>> tupleIDs) {

		Map<Integer, Map<Integer, double[]>> tupleMeasureMap = operationNoCopy(operation, tupleMeasureMap1, tupleMeasureMap2, tupleIDs);

		for (Entry<Integer, Map<Integer, N>> tupleMeasureEntry2 : tupleMeasureMap2
				.entrySet()) {
			Integer segmentId = tupleMeasureEntry2.getKey();
			if (!tupleMeasureMap.containsKey(segmentId)) {
				tupleMeasureMap.put(segmentId, new THashMap(tupleMeasureEntry2.getValue()
						.size()));
			}

			Map<Integer, double[]> tupleMeasureMapData = tupleMeasureMap
					.get(segmentId);

			for (Entry<Integer, ByteBuffer> secondMeasureEntry : ((Map<Integer, ByteBuffer>) tupleMeasureEntry2
					.getValue()).entrySet()) {
				ByteBuffer second = secondMeasureEntry.getValue();
				Integer tupleID = secondMeasureEntry.getKey();

				// condition1 skips tuples already produced from the first map; condition2 skips
				// tuples outside a non-null filter, where a segment absent from the filter
				// excludes all its tuples.
				boolean condition1 = (tupleMeasureMap.containsKey(segmentId) && tupleMeasureMap
						.get(segmentId).containsKey(tupleID));

				boolean condition2 = null != tupleIDs
						&& (!tupleIDs.containsKey(segmentId) || !tupleIDs.get(
								segmentId).contains(tupleID));

				if (condition1 || condition2) {
					continue;
				}

				// Each measure takes 8 bytes, so a 24-byte buffer yields three values read at
				// offsets 0, 8 and 16.
				double[] resultValue = new double[second.limit() / 8];
				for (int i = 0; i < resultValue.length; i++) {
					resultValue[i] = operation.apply(0,
							second.getDouble(i * 8));
				}
				tupleMeasureMapData.put(tupleID, resultValue);

			}
		}
		return tupleMeasureMap;
	}

	// Mirror of operation for subtraction: the stored map comes first, and tuples only in the
	// computed map come out as 0 minus second, so a lone [3] becomes [-3].
	private Map<Integer, Map<Integer, double[]>> operationSubtract(Operation operation, Map<Integer, Map<Integer, N>> tupleMeasureMap1, Map<Integer, Map<Integer, M>> tupleMeasureMap2, Map<Integer, Set<Integer>> tupleIDs) {

		Map<Integer, Map<Integer, double[]>> tupleMeasureMap = operationNoCopySubtract(operation, tupleMeasureMap1, tupleMeasureMap2, tupleIDs);

		for (Entry<Integer, Map<Integer, M>> tupleMeasureEntry2 : tupleMeasureMap2
				.entrySet()) {
			Integer segmentId = tupleMeasureEntry2.getKey();
			if (!tupleMeasureMap.containsKey(segmentId)) {
				tupleMeasureMap.put(segmentId, new THashMap(tupleMeasureEntry2.getValue()
						.size()));
			}

			Map<Integer, double[]> tupleMeasureMapData = tupleMeasureMap
					.get(segmentId);

			for (Entry<Integer, double[]> secondMeasureEntry : ((Map<Integer, double[]>) tupleMeasureEntry2
					.getValue()).entrySet()) {
				double[] second = secondMeasureEntry.getValue();
				Integer tupleID = secondMeasureEntry.getKey();

				boolean condition1 = (tupleMeasureMap.containsKey(segmentId) && tupleMeasureMap
						.get(segmentId).containsKey(tupleID));

				boolean condition2 = null != tupleIDs
						&& (!tupleIDs.containsKey(segmentId) || !tupleIDs.get(
								segmentId).contains(tupleID));

				if (condition1 || condition2) {
					continue;
				}

				double[] resultValue = new double[second.length];
				for (int i = 0; i < resultValue.length; i++) {
					resultValue[i] = operation.apply(0, second[i]);
				}
				tupleMeasureMapData.put(tupleID, resultValue);

			}
		}
		return tupleMeasureMap;
	}

	// Creates a result entry for every segment of the first map, even if all its tuples are
	// filtered out. A tuple without a counterpart is copied with Arrays.copyOf so the result does
	// not share the input array; with one, the length is the second buffer's limit divided by 8
	// and each slot is apply(first[i], second[i]).
	protected Map<Integer, Map<Integer, double[]>> operationNoCopy(
			Operation operation,
			Map<Integer, Map<Integer, M>> tupleMeasureMap1,
			Map<Integer, Map<Integer, N>> tupleMeasureMap2, Map<Integer, Set<Integer>> tupleIDs) {

		Map<Integer, Map<Integer, double[]>> tupleMeasureMap = new HashMap<Integer, Map<Integer, double[]>>();

		for (Entry<Integer, Map<Integer, M>> tupleMeasureEntry1 : tupleMeasureMap1
				.entrySet()) { // {segmentId}

			Map<Integer, double[]> measuresMap = new THashMap(tupleMeasureEntry1
					.getValue().size());
			Integer segmentId = tupleMeasureEntry1.getKey();
			tupleMeasureMap.put(segmentId, measuresMap);
			for (Entry<Integer, double[]> firstMeasureEntry : ((Map<Integer, double[]>) tupleMeasureEntry1
					.getValue()).entrySet()) { // {tupleId}

				Integer tupleID = firstMeasureEntry.getKey();
	
				boolean condition1 = null != tupleIDs
						&& (!tupleIDs.containsKey(segmentId) || !tupleIDs.get(segmentId).contains(tupleID));
	
				if (condition1) {
					continue;
				}
				double[] first = firstMeasureEntry.getValue();
				ByteBuffer second = null;
	
				Map<Integer, ByteBuffer> tupleMeasureEntry2 = (!tupleMeasureMap2
						.containsKey(segmentId) ? null : (Map<Integer, ByteBuffer>) tupleMeasureMap2
						.get(segmentId));
				if (tupleMeasureEntry2 != null) {
					second = tupleMeasureEntry2.get(firstMeasureEntry.getKey());
				}
				double[] resultValue = null;
	
				if (second == null && first != null) {
					resultValue = Arrays.copyOf(first, first.length);
				} else if (second != null) {
					resultValue = new double[second.limit() / 8];
					for (int i = 0; i < resultValue.length; i++) {
						resultValue[i] = operation.apply(first[i],
								second.getDouble(i * 8));
					}
				}
				if (resultValue != null) {
					measuresMap.put(firstMeasureEntry.getKey(), resultValue);
				}
			}
		}
		return tupleMeasureMap;
	}
	
	// Same as operationNoCopy with the sides swapped: the first value is a ByteBuffer and the
	// second a double[]. Without a counterpart the buffer's limit/8 doubles are copied out; with
	// one, the length follows the double[].
	protected Map<Integer, Map<Integer, double[]>> operationNoCopySubtract(
			Operation operation,
			Map<Integer, Map<Integer, N>> tupleMeasureMap1,
			Map<Integer, Map<Integer, M>> tupleMeasureMap2, Map<Integer, Set<Integer>> tupleIDs) {

		Map<Integer, Map<Integer, double[]>> tupleMeasureMap = new HashMap<Integer, Map<Integer, double[]>>();

		for (Entry<Integer, Map<Integer, N>> tupleMeasureEntry1 : tupleMeasureMap1
				.entrySet()) { // {segmentId}

			Map<Integer, double[]> measuresMap = new THashMap(tupleMeasureEntry1
					.getValue().size());
			Integer segmentId = tupleMeasureEntry1.getKey();
			tupleMeasureMap.put(segmentId, measuresMap);
			for (Entry<Integer, ByteBuffer> firstMeasureEntry : ((Map<Integer, ByteBuffer>) tupleMeasureEntry1
					.getValue()).entrySet()) { // {tupleId}
	
				Integer tupleID = firstMeasureEntry.getKey();
	
				boolean condition1 = null != tupleIDs
						&& (!tupleIDs.containsKey(segmentId) || !tupleIDs.get(
								segmentId).contains(tupleID));
	
				if (condition1) {
					continue;
				}
				ByteBuffer first = firstMeasureEntry.getValue();
				double[] second = null;
	
				Map<Integer, double[]> tupleMeasureEntry2 = (!tupleMeasureMap2
						.containsKey(segmentId) ? null : (Map<Integer, double[]>) tupleMeasureMap2
						.get(segmentId));
				if (tupleMeasureEntry2 != null) {
					second = tupleMeasureEntry2.get(firstMeasureEntry.getKey());
				}
				double[] resultValue = null;
	
				if (second == null && first != null) {
					resultValue = new double[first.limit() / 8];
					// copy the buffer's values into the result array
					first.position(0).asDoubleBuffer().get(resultValue);
				} else if (second != null) {
	
					resultValue = new double[second.length];
					for (int i = 0; i < resultValue.length; i++) {
						resultValue[i] = operation.apply(first.getDouble(i * 8),
								second[i]);
					}
				}
				if (resultValue != null) {
					measuresMap.put(firstMeasureEntry.getKey(), resultValue);
				}
			}
		}
		return tupleMeasureMap;
	}	

	// Binary step applied per measure; add and subtract below are the implementations, and their
	// toString gives their names.
	private interface Operation {
		double apply(double a, double b);
	}

	static Operation add = new Operation() {

		@Override
		public String toString() {

			return "add";
		}

		@Override
		public double apply(double a, double b) {

			return a + b;
		}
	};

	static Operation subtract = new Operation() {

		@Override
		public String toString() {

			return "subtract";
		}

		@Override
		public double apply(double a, double b) {

			return a - b;
		}
	};

	// Walks upward through cacheTimes until a time actually loads, stepping one base granularity
	// past each miss. With granularity 300, times {600, 900} and 600 unloadable, ceiling(500)
	// tries 600, then ceiling(900) returns 900; null when none load.
	public Long ceiling(Long timestamp) {
		Long cacheTime = (Long) super.cacheTimes.ceiling(timestamp);
		while(cacheTime != null && !isInCache(cacheTime)) {
			cacheTime = (Long) super.cacheTimes.ceiling(cacheTime + timeGranularity.getGranularity());
		}
		return cacheTime;
	}
	
	// Like ceiling but keeps the loaded value and pins it in the shared element map, so the next
	// get finds it without reloading.
	private Long ceilingWithPinning(Long timestamp) {
		Long cacheTime = (Long) super.cacheTimes.ceiling(timestamp);
		while(cacheTime != null) {
			Map<Integer, Map<Integer, N>> cachedValue = checkInCache(cacheTime);
			if(cachedValue != null) {
				CacheUtils.getCachedElement().put(cacheTime, cachedValue);
				break;
			}
			else {
				cacheTime = (Long) super.cacheTimes.ceiling(cacheTime + timeGranularity.getGranularity());
			}
		}
		return cacheTime;
	}

	// Downward counterpart of ceiling: each miss steps one base granularity below the tried time;
	// null when nothing earlier loads.
	public Long floor(Long timestamp) {

		Long cacheTime = (Long) super.cacheTimes.floor(timestamp);
		while(cacheTime != null && !isInCache(cacheTime)) {
			cacheTime = (Long) super.cacheTimes.floor(cacheTime - timeGranularity.getGranularity());
		}
		return cacheTime;
	}
	
	// Like floor, but pins the found value in the shared element map.
	private Long floorWithPinning(Long timestamp) {

		Long cacheTime = (Long) super.cacheTimes.floor(timestamp);
		while(cacheTime != null) {
			Map<Integer, Map<Integer, N>> cachedValue = checkInCache(cacheTime);
			if(cachedValue != null) {
				CacheUtils.getCachedElement().put(cacheTime, cachedValue);
				break;
			}
			else {
				cacheTime = (Long) super.cacheTimes.floor(cacheTime - timeGranularity.getGranularity());
			}
		}
		return cacheTime;
	}
	
	// Holds the data write lock across the whole store and picks the timeseries or aggregate path
	// by cache type; the lock is released even if either path throws.
	@Override
	protected boolean put(LinkedHashMap<IDimension, Integer> combination, long startTime, long endTime,
			AggregatedData aggregateData, QueryOptionalParam queryOptionalParam, long granularity) {
		try {
			super.getCacheDataReadWriteLock().writeLock().lock();
			boolean isSucceeded = false;
			if (type.isTimeseries()) {
				isSucceeded = putTimeSeries(combination, startTime, endTime,
						(Map<Collection<Integer>, Map<Long, M>>) aggregateData.getTimeseries(),
						granularity);
			} else {
				isSucceeded = putAggregateFor(combination, startTime, endTime,
						(Map<Collection<Integer>, M>) aggregateData.getAggregate());
			}
			return isSucceeded;
		} finally {
			super.getCacheDataReadWriteLock().writeLock().unlock();
		}
	}

	// Stores one aggregate over [startTime, endTime] as snapshot differences. With both endpoints
	// cached nothing is written. With only the start cached, end = aggregate + start, e.g. start
	// [10] and aggregate [4] give end [14]; with only the end cached, start = end minus aggregate.
	// With neither, an ALL-type cache that already has times returns false; otherwise the start is
	// stored empty and the end as the aggregate itself.
	protected boolean putAggregateFor(LinkedHashMap<IDimension, Integer> combination, long startTime, long endTime, Map<Collection<Integer>, M> aggregateValue) {
		Map<Integer, Map<Integer, M>> tupleMeasureMap = resolveDimensionValuesToTupleID(aggregateValue, endTime);
		Map<Integer, Map<Integer, N>> startTimeValue = checkInCache(startTime);
		Map<Integer, Map<Integer, N>> endTimeValue = checkInCache(endTime);
		if (startTimeValue != null && endTimeValue != null) {
			return true;
		}
		if(startTimeValue != null) {
			Map<Integer, Map<Integer, M>> newEndTimeValue = add(tupleMeasureMap, startTimeValue, null);
			putData(endTime, newEndTimeValue);
		} else if(endTimeValue != null) {
			Map<Integer, Map<Integer, M>> newStartTimeValue = subtract(endTimeValue, tupleMeasureMap, null);
			putData(startTime, newStartTimeValue);
		} else {
			if(type.isAll() && cacheTimes.size() > 0) {
				logger.warn("{} Cache entry missing for {} or {}, skipping cache population.", cacheIdentifier, startTime, endTime);
				return false;
			}
			putData(startTime, null);
			putData(endTime, tupleMeasureMap);
		}
		return true;
	}
	
	// Regroups values keyed tuple then timestamp into one segment to tuple map per slot, then
	// passes every slot in [startTime, endTime) to put, empty slots as empty maps. The slot step
	// is the base granularity unless granularity is not -1.
	protected <T extends Map<Long, M>> boolean putTimeSeries(LinkedHashMap<IDimension, Integer> combination, long startTime, long endTime,
					Map<Collection<Integer>, T> aggregateValue, long granularity) {
		
		Map<Integer, Map<Integer, Map<Long, M>>> tupleMeasureMap = (Map) resolveDimensionValuesToTupleID(aggregateValue, endTime);
		
		Calendar calendar = Utility.newCalendar();
		
		long interval = timeGranularity.getGranularity();
		if(granularity != -1L) {
			interval = granularity;
		}
		
		Map<Long, Map<Integer, Map<Integer, M>>> groupedbyTimeAndTuple = new HashMap<Long, Map<Integer,Map<Integer,M>>>();
		
		// Pre-creating a map for every slot lets the loop below reject values off the slot grid:
		// with start 0, end 900 and step 300 the slots are 0, 300 and 600, and a value at 450
		// throws.
		for (long timestamp = startTime; timestamp < endTime; timestamp = Utility.getNextTimeFromGranularity(timestamp, interval, calendar)) {
			groupedbyTimeAndTuple.put(timestamp, new HashMap<Integer, Map<Integer, M>>());
		}
		
		for (Entry<Integer, Map<Integer, Map<Long, M>>> entry1: tupleMeasureMap.entrySet()) {
			Integer segmentId = entry1.getKey();
			for (Entry<Integer, Map<Long, M>> entry2: entry1.getValue().entrySet()) {
				Integer tupleId = entry2.getKey();
				for (Entry<Long, M> entry3 : entry2.getValue().entrySet()) {
					Long ts = entry3.getKey();
					Map<Integer, Map<Integer, M>> innerMap = groupedbyTimeAndTuple.get(ts);
					if (innerMap == null) {
						throw new IllegalArgumentException("Not at " + timeGranularity.getGranularity() + " granularity " 
									+ entry3.getKey());						
					}
					Map<Integer, M> segmentMap = innerMap.get(segmentId);
					if (segmentMap == null) {
						segmentMap = new THashMap(entry1.getValue().size());
						innerMap.put(segmentId, segmentMap);
					}
					segmentMap.put(tupleId, entry3.getValue());
				}
			}
		}
		
		
		Set<Object> timestampsRetained = new HashSet<Object>();
		for (Long timestamp = startTime; timestamp < endTime; timestamp = Utility.getNextTimeFromGranularity(timestamp, interval, calendar)) {
			timestampsRetained.add(timestamp);
			put(timestamp, groupedbyTimeAndTuple.get(timestamp), RubixProperties.CachePersistToDisk.getBooleanValue(), false, true);
		}
		
		// After all slots are put, cacheable caches with a disk facade sync the whole batch of
		// slot times to backup in one call.
		if (isCacheable && rubixStoreFacade != null && !timestampsRetained.isEmpty()) {
			rubixStoreFacade.syncDataToBackupInBulk(timestampsRetained, getSegments());
		}
		
		return true;
	}

	// Caches with no measures return only the matching tuples; otherwise the cache type picks a
	// timeseries or aggregate read.
	@Override
	protected Table get(LinkedHashMap<IDimension, Integer> combination, long startTime, long endTime, FilterRequest filter,
			Collection<IDimension> groupBy, Collection<IMeasure> returnMeasures, RequestDataType dataFetchType,
			QueryOptionalParam optionalParam) {
		if (measureNames.size() == 0) {
			return getTuples(startTime, endTime, filter, groupBy, returnMeasures);
		}
		if (type.isTimeseries()) {
			return getTimeSeries(combination, startTime, endTime, filter, groupBy, returnMeasures);
		} else {
			return getAggregateFor(combination, startTime, endTime, filter, groupBy, returnMeasures);
		}
	}

	// Both endpoints must be cached or IllegalArgumentException is thrown, though their values are
	// not read. Each filtered tuple is paired with an empty double[] so the table lists tuples
	// without measures.
	private Table getTuples(long startTime, long endTime, FilterRequest filter, Collection<IDimension> groupBy, Collection<IMeasure> returnMeasures) {
		Map<Integer, Map<Integer, N>> startTimeValue = checkInCache(startTime);
		if (startTimeValue == null) {
			throw new IllegalArgumentException(
					"No data in cache for " + startTime + ". Check if there is error while populating cache.");
		}
		Map<Integer, Map<Integer, N>> endTimeValue = checkInCache(endTime);
		if (endTimeValue == null) {
			throw new IllegalArgumentException("No data in cache for " + endTime
					+ ". Check if there is error while populating cache.");
		}

		Map<Integer, Set<Integer>> tupleIDs = (Map) Utility.toMapRevert((Map) getTupleIDsFor(filter));
		Map subtractedValue = Utility.toMap(tupleIDs, new double[0]);

		return createAggregateCds((Collection) subtractedValue.entrySet(), groupBy, returnMeasures, startTime, endTime, null);
	}

	// Answers the aggregate over [startTime, endTime] as end snapshot minus start snapshot for the
	// tuples matching the filter, after narrowing the filter by the combination; both endpoints
	// must be cached.
	private Table getAggregateFor(LinkedHashMap<IDimension, Integer> combination, long startTime, long endTime, FilterRequest filter,
			Collection<IDimension> groupBy, Collection<IMeasure> returnMeasures) {
		Map<Integer, Map<Integer, N>> startTimeValue = checkInCache(startTime);
		if (startTimeValue == null) {
			throw new IllegalArgumentException(
					"No data in cache for " + startTime + ". Check if there is error while populating cache.");
		}
		Map<Integer, Map<Integer, N>> endTimeValue = checkInCache(endTime);
		if (endTimeValue == null) {
			throw new IllegalArgumentException("No data in cache for " + endTime
					+ ". Check if there is error while populating cache.");
		}

		filter = getModifiedFilterRequest(combination, filter);
		
		Map<Integer, Set<Integer>> tupleIDs = (Map) Utility.toMapRevert((Map) getTupleIDsFor(filter));
		Collection<Integer> measureIndicesList = new LinkedHashSet<>();
		Collection<Entry<Integer, Map<Integer, M>>> subtractedValueNewDouble = subtractedList(endTimeValue, startTimeValue, tupleIDs, returnMeasures, measureIndicesList);

		return createAggregateCds(subtractedValueNewDouble, groupBy, returnMeasures, startTime, endTime, measureIndicesList);
	}

	// Emits one entry per filtered segment, even when none of its tuples survive. A side missing
	// for a tuple counts as zero, and a tuple missing on both sides is skipped. Only requested
	// measures are read: with measureNames [A, B] and returnMeasures [B], indices is [1], so byte
	// offset 8 is used, and end 20 minus start 5 gives [15].
	private Collection<Entry<Integer, Map<Integer, M>>> subtractedList(Map<Integer, Map<Integer, N>> tupleMeasureMap1,
			Map<Integer, Map<Integer, N>> tupleMeasureMap2, Map<Integer, Set<Integer>> tupleIDs, Collection<IMeasure> returnMeasures,
			Collection<Integer> measureIndicesList) {

		Collection<Entry<Integer, Map<Integer, M>>> tupleMeasureEntries = Lists.newArrayList();

		Map<Integer, ? extends Map<Integer, ?>> minuend = tupleMeasureMap1;
		Map<Integer, ? extends Map<Integer, ?>> subtrahend = tupleMeasureMap2;

		int[] indices = Utility.getIndices(returnMeasures, measureNames);

		for (Entry<Integer, Set<Integer>> entry1 : tupleIDs.entrySet() ) {
			Integer segmentId = entry1.getKey();
			Map<Integer, M> measuresMap = new HashMap<Integer, M>();
			tupleMeasureEntries.add(Maps.<Integer, Map<Integer, M>> immutableEntry(
					segmentId, measuresMap));

			for(int tupleId : entry1.getValue()) {
				ByteBuffer first = null;
				if (minuend.containsKey(segmentId)) {
					first = (ByteBuffer) minuend.get(segmentId).get(tupleId);
				}

				ByteBuffer second = null;
				if (subtrahend.containsKey(segmentId)) {
					second = (ByteBuffer) subtrahend.get(segmentId).get(tupleId);
				}

				double[] m1Value = null;
				if (!(first == null && second == null)) {

					m1Value = new double[returnMeasures.size()];

					for (int i = 0; i < indices.length; i++) {
						// measureIndicesList receives result positions 0 to n-1, not stored
						// indices, and only once some tuple has data; the LinkedHashSet keeps each
						// position once, in order.
						measureIndicesList.add(i);
						int measureIndex = indices[i];
						if (first == null) {
							m1Value[i] = 0 - second.getDouble((measureIndex * 8));
						} else if (second == null) {
							m1Value[i] = first.getDouble((measureIndex * 8)) - 0;
						} else {
							m1Value[i] = first.getDouble((measureIndex * 8)) - second.getDouble((measureIndex * 8));
						}
					}
				}

				// All-zero differences are dropped; a zero-length vector, from an empty
				// returnMeasures, is kept so the tuple still appears.
				if (m1Value != null && (Utility.isAllZero(m1Value) == false || m1Value.length == 0)) {
					measuresMap.put(tupleId, (M) m1Value);
				}
			}
			
		}

		return tupleMeasureEntries;
	}

	protected Table getTimeSeries(LinkedHashMap<IDimension, Integer> combination, long startTime, long endTime, FilterRequest filter,
			Collection<IDimension> groupBy, Collection<IMeasure> returnMeasures) {
		return getTimeSeriesWithGran(combination, startTime, endTime, filter, groupBy, returnMeasures, timeGranularity.getGranularity());
	}


	// Counts the slots in [startTime, endTime) at interval, splits them into contiguous spans,
	// runs one TimeseriesTask per span on the RubixThreads pool, waits for all, then converts the
	// shared measuresValues map into the table. A failure in any task surfaces as
	// IllegalStateException.
	protected Table getTimeSeriesWithGran(LinkedHashMap<IDimension, Integer> combination, long startTime, long endTime, FilterRequest filter,
			Collection<IDimension> dimensions, Collection<IMeasure> measures, long interval) {
		filter = getModifiedFilterRequest(combination, filter);
		
		Map<Integer, Map<Integer, ArrayList<Integer>>> tupleIDs = getTupleIDsFor(filter);
		Map<Integer, Map<Integer, Collection<Integer>>> tupleId2TrimmedDimsValue = trimmedDimensionsValue(tupleIDs, dimensions); // {SGId , {tupleId, Collection<DimInd>}}

		int[] measureIndices = Utility.getIndices(measures, measureNames);
		final ArrayList<IMeasure> measuresName = Lists.newArrayList(measures);
		final ConcurrentHashMap<Collection<Integer>, Map<Long, M>> measuresValues = new ConcurrentHashMap<Collection<Integer>, Map<Long, M>>();

		Collection<Future<Boolean>> futures = new ArrayList<Future<Boolean>>();
		long previousStartTime = 0;
		long previousEndTime = 0;

		// Count the time slots in the range
		Calendar calendar = Utility.newCalendar();
		long totalSlots = 0;
		long t1 = startTime;
		while (t1 < endTime) {
			t1 = Utility.getNextTimeFromGranularity(t1, interval, calendar);
			totalSlots++;
		}

		long tempSlots = totalSlots;
		int rem = RubixProperties.ThreadPoolSize.getIntValue();

		// Distribute them to threads
		t1 = startTime;
		// Each pass gives the next span tempSlots / rem slots, then lowers rem. With 10 slots and
		// a pool of 4 the spans are 2, 2, 3 and 3; with 2 slots the first two passes get 0 and are
		// skipped, leaving spans of 1 and 1.
		while (tempSlots > 0) {
			long t2 = t1;
			int i = 0;
			for (; i < (tempSlots / rem); i++) {
				t2 = Utility.getNextTimeFromGranularity(t2, interval, calendar);
			}
			// This for handling the case when slots will be less than thread
			// pool size.
			--rem;
			if (i == 0) {
				continue;
			}
			tempSlots -= i;
			previousStartTime = t1;
			previousEndTime = t2;

			// finally call the timeseries task.
			TimeseriesTask timeseriesTask = new TimeseriesTask(previousStartTime, previousEndTime, tupleIDs,
					dimensions, tupleId2TrimmedDimsValue, measuresValues, measuresName, measureIndices, interval,
					CacheUtils.getCachedElement());
			// Each task receives the caller's pinned-element map and installs it on its worker
			// thread for the duration of call.
			futures.add(RubixThreads.getPool().submit(timeseriesTask));
			t1 = t2;
		}
		try {
			for (Future<Boolean> future : futures) {
				future.get();
			}
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		} catch (ExecutionException e) {
			throw new IllegalStateException(e);
		}

		return convertToTimeseriesCds(startTime, endTime, measuresValues, dimensions, measures, interval);
	}


	// Submits one task per calendar month, advancing by calendar month. The task span is that
	// calendar month and its interval the fixed MONTH granularity.
	protected Table getTimeSeriesWithMonthGran(LinkedHashMap<IDimension, Integer> combination, long startTime, long endTime, FilterRequest filter, Collection<IDimension> dimensions, Collection<IMeasure> measures) {

		filter = getModifiedFilterRequest(combination, filter);
		
		Map<Integer, Map<Integer, ArrayList<Integer>>> tupleIDs = getTupleIDsFor(filter);
		Map<Integer, Map<Integer, Collection<Integer>>> tupleId2TrimmedDimsValue = trimmedDimensionsValue(tupleIDs, dimensions);

		int[] measureIndices = Utility.getIndices(measures, measureNames);
		final ArrayList<IMeasure> measuresName = Lists.newArrayList(measures);
		final ConcurrentHashMap<Collection<Integer>, Map<Long, M>> measuresValues = new ConcurrentHashMap<Collection<Integer>, Map<Long, M>>();

		Collection<Future<Boolean>> futures = new ArrayList<Future<Boolean>>();
		long previousStartTime = 0;
		long previousEndTime = 0;
		Calendar cal;
		for (long i = startTime; i < endTime; ) {
			previousStartTime = i;

			cal = Utility.newCalendar();
			// Times are epoch seconds, so they are scaled to milliseconds for Calendar; calendar
			// months have uneven lengths, and the last span can end after endTime.
			cal.setTimeInMillis(i * 1000);
			cal.add(Calendar.MONTH, 1);

			previousEndTime = cal.getTimeInMillis() / 1000;
			// finally call the timeseries task.

			TimeseriesTask timeseriesTask = new TimeseriesTask(previousStartTime, previousEndTime, tupleIDs,
					dimensions, tupleId2TrimmedDimsValue, measuresValues, measuresName, measureIndices, TimeGranularity.MONTH.getGranularity(),
					CacheUtils.getCachedElement());
			futures.add(RubixThreads.getPool().submit(timeseriesTask));
			// The next span starts exactly where this one ended, so spans tile the range without
			// gaps or overlap.
			i = cal.getTimeInMillis()/1000;
		}

		try {
			for (Future<Boolean> future : futures) {
				future.get();
			}
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		} catch (ExecutionException e) {
			throw new IllegalStateException(e);
		}

		return convertToTimeseriesCds(startTime, endTime, measuresValues, dimensions, measures,
				TimeGranularity.MONTH.getGranularity());
	}


	// Projects each filtered tuple's dimension values onto the requested dimensions, giving the
	// grouping key TimeseriesTask uses. Every filtered segment gets a map, but tuples absent from
	// tuples are left out, so the task skips them.
	protected Map<Integer, Map<Integer, Collection<Integer>>> trimmedDimensionsValue(
			Map<Integer, Map<Integer, ArrayList<Integer>>> tupleIDs, Collection<IDimension> dimensions) {

		int[] dimensionIndices = Utility.getIndices(dimensions, dimensionTupleMap.keySet());

		// {SGid , {tupleId, Collection<DimInd>}}
		Map<Integer, Map<Integer, Collection<Integer>>> tupleId2TrimmedDimsValue = new HashMap<Integer, Map<Integer, Collection<Integer>>>();

		for(Entry<Integer, Map<Integer, ArrayList<Integer>>> entry1 : tupleIDs.entrySet()) {
			Map<Integer, Collection<Integer>> tempMap = new HashMap<Integer, Collection<Integer>>();
			tupleId2TrimmedDimsValue.put(entry1.getKey(), tempMap);
			
			for (int tupleId : entry1.getValue().keySet()) {
				if (tuples.containsKey(entry1.getKey()) && tuples.get(entry1.getKey()).getTupleDimensions().containsKey(tupleId)) {
					tempMap.put(tupleId, Utility.getSelectedValues(dimensionIndices, tuples.get(entry1.getKey()).getTupleDimensions().get(tupleId)));
				}
			}
		}
		return tupleId2TrimmedDimsValue;
	}


	// Computes one span of slots. Double caches fold each tuple's buffer straight into the shared
	// measuresValues map keyed by projected dimension values; other caches collect raw values per
	// key and slot locally and merge them once the span is scanned.
	class TimeseriesTask implements Callable<Boolean> {

		private long startTime;
		private long endTime;
		private Map<Integer, Map<Integer, ArrayList<Integer>>> tupleIds;
		private Map<Integer, Map<Integer, Collection<Integer>>> tupleId2TrimmedDimsValue;
		ArrayList<IMeasure> measuresName;
		int[] measureIndices;
		private long timeGranularity;
		private Map<Object, Object> cachedElement;
		private Collection<IDimension> dimensionsCollection;
		/**
		 * Shared by all tasks of one query: the key is the projected dimension values, the value
		 * maps slot time to the merged measure.
		 */
		ConcurrentHashMap<Collection<Integer>, Map<Long, M>> measuresValues;

		public TimeseriesTask(
				long startTime,
				long endTime,
				Map<Integer, Map<Integer, ArrayList<Integer>>> tupleIds,
				Collection<IDimension> dimensionsCollection, 
				Map<Integer, Map<Integer, Collection<Integer>>> tupleId2TrimmedDimsValue,
				ConcurrentHashMap<Collection<Integer>, Map<Long, M>> measures,
				ArrayList<IMeasure> measuresName, int[] measureIndices,
				long timeGranularity, Map<Object, Object> cachedElement) {
			this.startTime = startTime;
			this.endTime = endTime;
			this.tupleIds = tupleIds;
			this.tupleId2TrimmedDimsValue = tupleId2TrimmedDimsValue;
			this.measuresValues = measures;
			this.measuresName = measuresName;
			this.measureIndices = measureIndices;
			this.timeGranularity = timeGranularity;
			this.cachedElement = cachedElement;
			this.dimensionsCollection = dimensionsCollection;
		}

		@SuppressWarnings("unchecked")
		@Override
		public Boolean call() throws Exception {
			// Installs the caller's pinned elements for this thread so getValue finds them; the
			// finally block clears them so nothing is left on the pooled thread.
			CacheUtils.setCachedElement(cachedElement);

			try {
				Calendar calendar = Utility.newCalendar();

				THashMap<Collection<Integer>, TLongObjectHashMap<List<N>>> dimValuesToTsToMeasures = new THashMap<Collection<Integer>, TLongObjectHashMap<List<N>>>();
				THashMap<Collection<Integer>, List<ArrayList<Integer>>> dimValuesToCompDimFilterValues = new THashMap<Collection<Integer>, List<ArrayList<Integer>>>();
				for (long startTime = this.startTime; startTime < endTime; startTime = Utility
						.getNextTimeFromGranularity(startTime, timeGranularity, calendar)) {

					Long startTimeWrapped = startTime;
					Map<Integer, Map<Integer, N>> tupleId2measureMap = getValue(startTimeWrapped, timeGranularity);
					// A slot that cannot be loaded fails the task and, through future.get, the
					// whole query.
					if (tupleId2measureMap == null) {
						throw new IllegalStateException(cacheIdentifier + " Missing data for time " + startTime + " gran " + timeGranularity);
					}

					for(Entry<Integer, Map<Integer, N>> tupleId2measureEntry : tupleId2measureMap.entrySet()) {
						for(int tupleId : tupleId2measureEntry.getValue().keySet()) {
							Integer segmentId = tupleId2measureEntry.getKey();
							if (tupleId2TrimmedDimsValue.containsKey(segmentId) && tupleId2TrimmedDimsValue.get(segmentId).containsKey(tupleId)) {
								// Returns named dimension values for tupleId
								Collection<Integer> iDs = tupleId2TrimmedDimsValue.get(segmentId).get(tupleId);

								Map<Long, M> sample2MeasureMap = measuresValues.get(iDs);

								// putIfAbsent followed by get settles a race where two tasks
								// create the same key at once; both then use the map that won.
								if (sample2MeasureMap == null) {
									measuresValues.putIfAbsent(iDs, new ConcurrentHashMap<Long, M>());
									sample2MeasureMap = measuresValues.get(iDs);
								}
								
								N m = tupleId2measureEntry.getValue().get(tupleId);
								
								// Slot keys lie within this task's span, which no other task's
								// span overlaps, so each per-slot double[] is updated by a single
								// task.
								if(isDoubleDataType) {
									M aggrVal = sample2MeasureMap.get(startTimeWrapped);
									if (aggrVal == null) {
										aggrVal = (M) Utility.createInitialisedDoubleArray(measuresName);
										sample2MeasureMap.put(startTimeWrapped, aggrVal);
									}
									// Tuples sharing a projected key are combined into the same
									// per-slot array by computeDoubleMeasures.
									computeDoubleMeasures((double[])aggrVal, (ByteBuffer)m, measureIndices, measuresName,
											dimensionsCollection, iDs, DataMergeType.VERTICAL);
								}
								else {
									TLongObjectHashMap<List<N>> tsToMeasureMap = dimValuesToTsToMeasures.get(iDs);
									if (tsToMeasureMap == null) {
										tsToMeasureMap = new TLongObjectHashMap<List<N>>();
										dimValuesToTsToMeasures.put(iDs, tsToMeasureMap);
									}
									List<N> aggrM = tsToMeasureMap.get(startTimeWrapped);
									if (aggrM == null) {
										aggrM = (List<N>) new ArrayList<N>();
										tsToMeasureMap.put(startTimeWrapped, aggrM);
									}
									aggrM.add(m);
									
									// Each tuple's composite-dimension filter values from the
									// filter result are gathered per key; empty or missing ones
									// are not recorded.
									ArrayList<Integer> compDimFilterValues = null;
									if (tupleIds != null) {
										Map<Integer, ArrayList<Integer>> segmentIdToCompDimFilterValues = tupleIds.get(segmentId);
										if (segmentIdToCompDimFilterValues != null) {
											compDimFilterValues = segmentIdToCompDimFilterValues.get(tupleId);
										}
									}									
									List<ArrayList<Integer>> existingCompDimFilterValues = dimValuesToCompDimFilterValues.get(iDs);
									if (org.apache.commons.collections.CollectionUtils.isNotEmpty(compDimFilterValues)) {
										if (existingCompDimFilterValues == null) {
											existingCompDimFilterValues = new ArrayList<ArrayList<Integer>>();
											dimValuesToCompDimFilterValues.put(iDs, existingCompDimFilterValues);
										}
										existingCompDimFilterValues.add(compDimFilterValues);
									}									
								}
							}
						}
					}
				}

				if (!isDoubleDataType) {
					// Non-double values are merged per key only after every slot of the span is
					// gathered, together with that key's filter-value lists.
					dimValuesToTsToMeasures.forEachEntry(new TimeseriesKeyMergeProcedure(this, dimValuesToCompDimFilterValues));
				}
			} finally {
				CacheUtils.setCachedElement(null);
			}
			return true;
		}

		/**
		 * Intersects the non-empty filter lists in order: [1,2,3], [2,3,4] and [] give [2,3]; [1]
		 * and [2] give null as soon as the intersection empties; all empty or null, or a null
		 * list, give a new empty list. The first non-empty list is itself narrowed by retainAll
		 * and returned.
		 */
		final ArrayList<Integer> merge(List<ArrayList<Integer>> listOfCompDimFilterValues) {
			boolean isAllEmptyOrNull = true;
			ArrayList<Integer> result = null;
			
			if (listOfCompDimFilterValues != null) {
				for (ArrayList<Integer> currFilter : listOfCompDimFilterValues) {
					if (org.apache.commons.collections.CollectionUtils.isNotEmpty(currFilter)) {
						isAllEmptyOrNull = false;
						
						if (result == null) {
							result = currFilter;
						}
						else {
							result.retainAll(currFilter);
						}
						if (result.isEmpty()) {
							return null;
						}
					}
				}			
			}
			
			if (isAllEmptyOrNull) {
				return new ArrayList<Integer>(1);
			}
			return result;
		}
	}

	// Returns an empty map when nothing is missing, otherwise one entry under
	// Controller.DEFAULT_AGGR_INTERVAL; timeseries caches are checked slot by slot, aggregate
	// caches by neighbour lookup and retention levels.
	@Override
	public Map<Long, Intervals> getMissingRanges(LinkedHashMap<IDimension, Integer> combination, long startTime, long endTime, RequestDataType requestDataType, 
			QueryOptionalParam optionalParam, FilterRequest filterRequest) {
		
		Map<Long, Intervals> granToIntervals = new HashMap<Long, Intervals>();
		Intervals missingRanges = null;
		if (type.isTimeseries()) {
			missingRanges = getMissingTimeseriesRanges(combination, startTime, endTime, timeGranularity.getGranularity());
		} else {
			missingRanges = getMissingIntermediaryAggregateRanges(combination, startTime, endTime);
		}
		if (missingRanges.isEmpty()) {
			return granToIntervals;
		}
		
		granToIntervals.put(Controller.DEFAULT_AGGR_INTERVAL, missingRanges);
		return granToIntervals;
	}

	// Each cached slot is pinned and recorded in ranges, and each run of missing slots becomes one
	// interval ending at the next cached slot or at endTime. With step 300, end 1200 and only 0
	// and 900 cached, the result is the single interval [300, 900).
	protected Intervals getMissingTimeseriesRanges(LinkedHashMap<IDimension, Integer> combination, long startTime, long endTime, long timeGranularity) {
		Intervals ranges = new Intervals();

		long rangeStartTime = -1;
		Calendar calendar = Utility.newCalendar();
		for(long i = startTime; i < endTime; i = Utility.getNextTimeFromGranularity(i, timeGranularity, calendar)) {
			Long timestamp = (Long) i;
			Map<Integer, Map<Integer, N>> tupleMeasureMap = checkInCache(timestamp);
			if(tupleMeasureMap != null) {
				CacheUtils.getCachedElement().put(i, tupleMeasureMap);
				ranges.put(timestamp, tupleMeasureMap);
				if(rangeStartTime != -1) {
					ranges.add(new Interval(rangeStartTime, timestamp, rangeStartTime, timeGranularity));
					rangeStartTime = -1;
				}
			}
			else {
				if(rangeStartTime == -1) {
					rangeStartTime = timestamp;
				}
			}
		}
		if(rangeStartTime != -1 ) {
			ranges.add(new Interval(rangeStartTime,endTime, rangeStartTime, timeGranularity));
		}
		ranges.setGranularity((int)timeGranularity);
		return ranges;
	}

	// Walks one retention level including endTime itself; a missing run starts at the last cached
	// slot, presentTime, rather than at the first missing one, so each interval begins at a usable
	// snapshot. When presentTimeInput differs from startTime, closed runs go through the
	// two-argument add with 0.
	private Intervals getMissingIntermediaryAggregateRangesForDuration(LinkedHashMap<IDimension, Integer> combination, long startTime, long endTime, long timeGranularity, long presentTimeInput) {
		Intervals ranges = new Intervals();

		long rangeStartTime = -1;
		long presentTime = startTime;
		Calendar calendar = Utility.newCalendar();
		long i;
		for(i = startTime; i <= endTime; i = Utility.getNextTimeFromGranularity(i, timeGranularity, calendar)) {

			Map<Integer, Map<Integer, N>> tupleMeasureMap = checkInCache(i);

			if(tupleMeasureMap != null) {
				CacheUtils.getCachedElement().put(i, tupleMeasureMap);
				if(rangeStartTime != -1  ) {
					if(presentTimeInput == startTime)
						ranges.add(new Interval(rangeStartTime, i,i, timeGranularity));
					else
						ranges.add(new Interval(rangeStartTime, i,i, timeGranularity), 0);
					rangeStartTime = -1;
				}
				presentTime = i;
			}
			else {
				if(rangeStartTime == -1) {
					rangeStartTime = presentTime;
				}
			}
		}

		// An open run not starting at endTime closes at endTime using presentTimeInput. Otherwise,
		// when endTime is not the last visited slot, it is checked on its own; if missing, or
		// cached with at least one whole slot between the last cached slot and it, an interval
		// from the last cached slot to endTime is added.
		if(rangeStartTime != -1 && rangeStartTime != endTime) {
			ranges.add(new Interval(rangeStartTime,endTime, presentTimeInput, timeGranularity));
		}
		else if (endTime != Utility.getPreviousTimeForGranularity(i, timeGranularity, calendar)){

			Map<Integer, Map<Integer, N>> tupleMeasureMap = checkInCache(endTime);
			if(tupleMeasureMap == null){
				ranges.add(new Interval(presentTime,endTime, presentTime, timeGranularity));
			}
			else if(Utility.ceilingFromGranularity(presentTime, timeGranularity) < Utility.floorFromGranularity(endTime, timeGranularity)){
				CacheUtils.getCachedElement().put(endTime, tupleMeasureMap);
				ranges.add(new Interval(presentTime,endTime, presentTime, timeGranularity));
			}
		}
		ranges.setGranularity((int)timeGranularity);
		
		return ranges;
	}

	// Finds the endpoint intervals first, then expands each through the retention levels; when
	// both endpoints are cached the whole range is expanded once with startTime as present time.
	// Results accumulate in one Intervals object, since createRangesForDuration returns the one it
	// is given.
	private Intervals<Interval> getMissingIntermediaryAggregateRanges(LinkedHashMap<IDimension, Integer> combination, long startTime, long endTime) {
		Intervals missingAgrregateRanges = getMissingAgrregateRanges(combination, startTime, endTime);
		Intervals ranges = new Intervals();
		if(!missingAgrregateRanges.isEmpty()) {
			for(Interval interval : (List<Interval>) missingAgrregateRanges.getRanges()) {
				Long st = interval.getStartTime();
				Long et = interval.getEndTime();
				Long pt = interval.getPresentTime();
				ranges = createRangesForDuration(combination, st, et, pt, ranges);
			}
		}
		else {
			ranges = createRangesForDuration(combination, startTime, endTime, startTime, ranges);
		}
		return ranges;
	}

	// For each retention level, coarsest first, computes a window of numberOfSlotsRequired slots
	// ending at the slot holding the last persisted bin time, and scans that part of the range for
	// missing slots at that level. The coarsest level always scans from startTime; finer levels
	// whose window starts after endTime are skipped, and the rest start no earlier than startTime.
	private Intervals<Interval> createRangesForDuration(
		LinkedHashMap<IDimension, Integer> combination, long startTime,
		long endTime, long presentTime, Intervals<Interval> intervals) {
		SortedMap variableRetentionMapForCube = null;
		if (RubixCacheFactory.useFlash()) {
			variableRetentionMapForCube = getEvictionDetails().getMemAndFlashVariableRetentionMap();
		} else {
			variableRetentionMapForCube = getEvictionDetails().getVariableRetentionMap();
		}
		// levels ordered from the coarsest to the finest
		SortedMap variableRetentionMap = new TreeMap(Collections.reverseOrder());
		variableRetentionMap.putAll(variableRetentionMapForCube);
		
		Iterator retentionIter = variableRetentionMap.entrySet().iterator();
		Calendar calendar = Utility.newCalendar();
		
		// Window ends are anchored to the last persisted bin of the configured TimeGranularity
		// bean and the default bin source.
		long lastBinPersistedTime = (Long) Controller.getInstance().getLastBinPersistedTime(ConfigFactory.getInstance().getBean(TimeGranularity.class).getName(), BinSource.getDefault().name(), 4);

		
		while(retentionIter.hasNext()) {
			long presentTimeForRange = presentTime;
			Entry e= (Entry) retentionIter.next();
			Integer numberOfSlotsRequired = (Integer) e.getValue();
			Long level = (Long) e.getKey();
			
			Long endSlotStartTime = Utility.floorFromGranularity(lastBinPersistedTime, level);
			Long startTimeStart = null;
			
			// Month, day and week windows step with Calendar so they follow real calendar lengths;
			// other levels step by fixed seconds, e.g. level 3600 with 24 slots and a last slot at
			// 86400 starts at 86400 - 23 * 3600 = 3600.
			if(level == TimeGranularity.MONTH.getGranularity()) {
				calendar.setTimeInMillis(endSlotStartTime * 1000);
				calendar.add(Calendar.MONTH, -1 * (numberOfSlotsRequired-1));
				startTimeStart = calendar.getTimeInMillis() / 1000;
			} else if(level == TimeGranularity.DAY.getGranularity()) {
				calendar.setTimeInMillis(endSlotStartTime * 1000);
				calendar.add(Calendar.DAY_OF_MONTH, -1 * (numberOfSlotsRequired -1));
				startTimeStart = calendar.getTimeInMillis() / 1000;
			} else if(level ==  TimeGranularity.WEEK.getGranularity()) {
				calendar.setTimeInMillis(endSlotStartTime * 1000);
				calendar.add(Calendar.DAY_OF_MONTH, -1 * (numberOfSlotsRequired -1) * 7);
				startTimeStart = calendar.getTimeInMillis() / 1000;
			} else {
				startTimeStart = endSlotStartTime - (numberOfSlotsRequired - 1) * level;
			}
			
			if(endTime < startTimeStart && !variableRetentionMap.firstKey().equals(e.getKey())) {
				continue;
			}
			else if(startTimeStart < startTime) {
				startTimeStart = startTime;
			}
			
			
			// The caller's present time is kept when the window starts at it or for the coarsest
			// level; otherwise endTime serves as the present time for this level.
			if(startTimeStart == presentTime || variableRetentionMap.firstKey().equals(e.getKey())) {
				presentTimeForRange = presentTime;
			}
			else {
				presentTimeForRange = endTime;
			}
			if(! variableRetentionMap.firstKey().equals(e.getKey())) {
				Intervals missingIntermediaryAggregateRangesForDuration = getMissingIntermediaryAggregateRangesForDuration(combination, startTimeStart, endTime, level, presentTimeForRange);
				if(!missingIntermediaryAggregateRangesForDuration.isEmpty()) {
					intervals.addAll(missingIntermediaryAggregateRangesForDuration);
				}
			}
			else {
				Intervals missingIntermediaryAggregateRangesForDuration = getMissingIntermediaryAggregateRangesForDuration(combination, startTime, endTime, level, presentTimeForRange);
				if(!missingIntermediaryAggregateRangesForDuration.isEmpty()) {
					intervals.addAll(missingIntermediaryAggregateRangesForDuration);
				}
			}
		}
		return intervals;
	}

	// Plans up to two intervals that let a query for [startTime, endTime] be answered from cached
	// snapshots, pinning every neighbour it finds. A missing endpoint is bridged from the nearer
	// of its cached floor and ceiling, and each three-argument Interval gets the time it builds
	// from as its present time.
	protected Intervals<Interval> getMissingAgrregateRanges(LinkedHashMap<IDimension, Integer> combination, long startTime, long endTime) {
		Intervals intervals = new Intervals();
		Interval interval1 = null;
		Interval interval2 = null;
		
		Map<Integer, Map<Integer, N>> tupleMeasureMap = checkInCache(startTime);
		if(tupleMeasureMap == null) {
			Long ceiling = ceilingWithPinning(startTime);
			Long floor = floorWithPinning(startTime);
			
			// No earlier cached time: with no later one either, the whole range is missing; with
			// the ceiling past endTime, [endTime, ceiling] is built from the ceiling and
			// [startTime, endTime] from endTime; otherwise startTime is bridged from the ceiling
			// and endTime resolved separately.
			if(floor == null) {
				if(ceiling == null) {
					interval1 = new Interval(startTime,endTime);
				}
				else if(ceiling > endTime) {
					interval1 = new Interval(endTime, ceiling, ceiling);
					interval2 = new Interval(startTime, endTime, endTime);
				}
				else	 {
					interval1 = new Interval(startTime,ceiling, ceiling);
					
					tupleMeasureMap = checkInCache(endTime);
					if(tupleMeasureMap != null) {
						CacheUtils.getCachedElement().put(endTime, tupleMeasureMap);
					}
					else {
						ceiling = ceilingWithPinning(endTime);
						floor = floorWithPinning(endTime);
						//handle null ceilings
						if(ceiling != null && endTime - floor >= ceiling - endTime) {
							interval2 = new Interval(endTime, ceiling, ceiling);
						}
						else {
							interval2 = new Interval(floor,endTime, floor);
						}
					}
				}
			}
			else {
				// Only a floor: [floor, startTime] from the floor, then [startTime, endTime] from
				// startTime.
				if(ceiling == null) {
					interval1 = new Interval(floor,startTime, floor);
					interval2 = new Interval(startTime, endTime, startTime);
				}
				else if(ceiling > endTime) { 
					//conclude which one is closer.
					if(startTime - floor < ceiling - endTime) {
						// Floor is nearer: with floor 900, start 1000, end 1200 and ceiling 1500,
						// 100 < 300 picks [900, 1000]; the range length 200 is below 300, so
						// [1000, 1200] follows from startTime.
						interval1 = new Interval(floor,startTime, floor );
						if(endTime - startTime < ceiling - endTime) {
							interval2 = new Interval(startTime, endTime, startTime);
						}
						else {
							interval2 = new Interval(endTime, ceiling, ceiling );
						}
					}
					else {
						interval1 = new Interval(endTime, ceiling, ceiling );
						if(endTime - startTime < startTime - floor) {
							interval2 = new Interval(startTime, endTime, endTime);
						}
						else {
							interval2 = new Interval(floor,startTime, floor );
						}
					}
				}
				else {
					// Ceiling inside the range: startTime is bridged from the closer neighbour,
					// ties going to the ceiling, then endTime is resolved separately.
					if(startTime - floor < ceiling - startTime) {
						interval1 = new Interval(floor,startTime, floor);
					}
					else {
						interval1 = new Interval(startTime, ceiling, ceiling );
					}
					
					tupleMeasureMap = checkInCache(endTime);
					if(tupleMeasureMap != null) {
						CacheUtils.getCachedElement().put(endTime, tupleMeasureMap);
					}
					else {
						ceiling = ceilingWithPinning(endTime);
						floor = floorWithPinning(endTime);
						// A missing endTime is bridged from the ceiling when it is at least as
						// close as the floor; floor 1800, end 2000 and ceiling 2100 give [2000,
						// 2100].
						if(ceiling != null && endTime - floor >= ceiling - endTime) {
							interval2 = new Interval(endTime, ceiling, ceiling);
						}
						else {
							interval2 = new Interval(floor,endTime, floor);
						}
					}
				}
			}
		}
		else	 {
			// startTime is cached: it is pinned and only endTime may need bridging; a missing
			// floor for endTime falls back to startTime.
			CacheUtils.getCachedElement().put(startTime, tupleMeasureMap);
			
			tupleMeasureMap = checkInCache(endTime);
			if(tupleMeasureMap != null) {
				CacheUtils.getCachedElement().put(endTime, tupleMeasureMap);
			}
			else {
				Long ceiling = ceilingWithPinning(endTime);
				Long floor = floorWithPinning(endTime);
				if(floor == null)
				{
					floor= (long) startTime;
				}
				if(ceiling != null && endTime - floor >= ceiling - endTime) {
					interval2 = new Interval(endTime, ceiling, ceiling);
				}
				else {
					interval2 = new Interval(floor,endTime, floor);
				}
			}
		}
		if(interval1 != null) {
			intervals.add(interval1);
		}
		if(interval2 != null) {
			intervals.add(interval2);
		}
		return intervals;
	}
	
	// Emptiness is judged by stored times alone; the combination is ignored.
	@Override
	public boolean isEmpty(LinkedHashMap<IDimension, Integer> combination) {
		return cacheTimes.isEmpty();
	}
	
	// Appends the cube's estimates in a fixed order; the two flash slots are filled with 0 when
	// flash is off so every later value keeps its position. The sizes are also added into
	// totalStats, and the list is stored under the cache identifier.
	@Override
	protected void stats(Map<String, ArrayList<Object>> cubeMemoryEstimateMetadata, TotalStats totalStats) {
		ArrayList<Object> cubeEstimates = Lists.newArrayList();
		cubeEstimates.add(getTuplesCount());
		cubeEstimates.add(getMemoryStoreSize());
		cubeEstimates.add(getMaxElementsInMemory());
		
		if(RubixCacheFactory.useFlash()) {
			cubeEstimates.add(getFlashStoreSize());
			cubeEstimates.add(getMaxElementsInFlash());
		}
		else {
			cubeEstimates.add(0);
			cubeEstimates.add(0);
		}
				
		double metaDataMemSize = getMetaDataSize();
		double metaDataDiskSize  = getMetaDataDiskSize();
		cubeEstimates.add(metaDataMemSize);
		
		double actualBackupCacheDataSize = getBackupCacheSize();
		cubeEstimates.add(actualBackupCacheDataSize);
		
		double actualCacheDataSize = getTotalCacheSize();
		cubeEstimates.add(actualCacheDataSize);
		
		double totalFlashSize = getFlashSize();
		cubeEstimates.add(totalFlashSize);
		
		cubeEstimates.add(getCardinality());
		
		cubeEstimates.add(isDoubleType());
		
		
		double theoreticalDoubleDataSize = getDoubleDataTypeSize();
		double theoreticalByteBufferDataSize = getByteBufferDataTypeSize();
		double actualCacheDataStructureSize = getCacheDataValueSize();
		cubeEstimates.add(theoreticalDoubleDataSize);
		cubeEstimates.add(theoreticalByteBufferDataSize);
		cubeEstimates.add(actualCacheDataStructureSize);
		
		totalStats.add(metaDataMemSize, metaDataDiskSize, actualCacheDataSize, totalFlashSize, theoreticalDoubleDataSize, theoreticalByteBufferDataSize, actualCacheDataStructureSize);
		
		cubeMemoryEstimateMetadata.put(cacheIdentifier.toString(), cubeEstimates);
	}
	
	@Override
	public int getSizeOfTimeStampObjectInBytes() {
		return 24;
	}
	
	@Override
	protected Long getTimestamp(Object key) {
		return (Long)key;
	}
	
	// Sorts the key list in place, so the list stored in result and the one returned are the same
	// sorted object.
	@Override
	protected List<Object> getAllKeys(Map<String, List<Object>> result) {
		List allTimeBins = segmentData.getAllKeys();
		Collections.sort(allTimeBins);
		result.put(cacheIdentifier.toString(), allTimeBins);
		return allTimeBins;
	}
	

	// Lazily builds this cache's own copy of the master eviction details for its first key and
	// refreshes the retention map from it; a missing policy name is filled in with the configured
	// default.
	@Override
	public EvictionDetails getEvictionDetails() {
		if(evictionDetails == null)
		{
			EvictionDetails masterEvictionDetails = CacheUtils.getEvictionDetails(cacheIdentifier.getKeyOfFirstEntry(),
			isCacheable, timeGranularity.getGranularity());
			evictionDetails = new EvictionDetails(masterEvictionDetails);
			resetRetentionMapFromUpdatedMasterCopy();
		}
		if(evictionDetails.getEvictionPolicyName() == null) {
			evictionDetails.setEvictionPolicyName(RubixProperties.PointRubixCacheDefaultEvictionPolicy.getValue());
		}
		return evictionDetails;
	}

	
	// Reads through get; the granularity argument is not used here, and TimeseriesTask loads every
	// slot through this method.
	protected Map<Integer, Map<Integer, N>> getValue(Long timeWrapped, Long timeGranularity) {
		return get(timeWrapped);
	}

	// Static bodies the around closures forward to: each calls the target's method directly, and
	// caller and joinPoint are not used.
	static final Map getTupleIDsFor_aroundBody0(PointRubixCache caller, PointRubixCache target, FilterRequest filter,
			JoinPoint joinPoint) {
		return target.getTupleIDsFor(filter);
	}

	static final Map getTupleIDsFor_aroundBody2(PointRubixCache caller, PointRubixCache target, FilterRequest filter,
			JoinPoint joinPoint) {
		return target.getTupleIDsFor(filter);
	}

	static final Map getTupleIDsFor_aroundBody4(PointRubixCache caller, PointRubixCache target, FilterRequest filter,
			JoinPoint joinPoint) {
		return target.getTupleIDsFor(filter);
	}

	static final Table convertToTimeseriesCds_aroundBody6(PointRubixCache caller, PointRubixCache target, long startTime,
			long endTime, Map input, Collection dimensions, Collection measures, long granularity, JoinPoint joinPoint) {
		return target.convertToTimeseriesCds(startTime, endTime, input, dimensions, measures, granularity);
	}

	static final Map getTupleIDsFor_aroundBody8(PointRubixCache caller, PointRubixCache target, FilterRequest filter,
			JoinPoint joinPoint) {
		return target.getTupleIDsFor(filter);
	}

	static final Table convertToTimeseriesCds_aroundBody10(PointRubixCache caller, PointRubixCache target, long startTime,
			long endTime, Map input, Collection dimensions, Collection measures, long granularity, JoinPoint joinPoint) {
		return target.convertToTimeseriesCds(startTime, endTime, input, dimensions, measures, granularity);
	}

}
