/*
 * Splits one logical cache into child RubixCache instances, one for each combination of dimension
 * key values. Each put, get, missing-range or emptiness call turns its field key map into an inner
 * CacheIdentifier, then finds or creates the matching child and delegates to it. Children live in
 * singleEntityCacheMap, keyed by the string form of that identifier. cacheTimestamps records when
 * each child was last used, so checkAndEvict can drop the least recently used children once their
 * count passes a threshold. Child lookups and child puts go through closures handed to aspect
 * advice, which call back into the static helpers here. Structural changes take this cache's mutex
 * and then its write lock, while most size and retention queries throw because this class holds no
 * data of its own.
 */
package com.welmerix.rubix.cache;

import com.google.common.collect.Lists;
import com.welmerix.rubix.cache.util.CacheUtils;
import com.welmerix.rubix.cds.Table;
import com.welmerix.rubix.configuration.RubixProperties;
import com.welmerix.rubix.core.CacheIdentifier;
import com.welmerix.rubix.core.ICube;
import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.disk.RubixDiskStoreFacade;
import com.welmerix.rubix.parameters.FilterRequest;
import com.welmerix.rubix.stats.cache.DynamicCacheMBeanRegister;
import com.welmerix.rubix.transform.AggregatedData;
import com.welmerix.rubix.util.QueryOptionalParam;
import com.welmerix.rubix.workflow.RequestDataType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NavigableMap;
import java.util.Set;
import java.util.SortedMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentSkipListSet;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SingleEntityRubixCache<N, M> extends RubixCache<N, M> {

	private static final long serialVersionUID = -7200447563935864204L;
	private static Logger logger = LoggerFactory.getLogger(SingleEntityRubixCache.class);
	/**
	 * Suffix added to the parent identifier to form the identifier of every child built in
	 * innerCacheIdentifier.
	 */
	public static final String SINGLE_ENTITY_CACHE_IDENTIFIER = "@SEC";
	/**
	 * Child caches keyed by the string form of their inner identifier. Only get inserts entries,
	 * so the keys are Strings even though the map is typed Object. The field is not transient, so
	 * the children are part of this cache's serialized form.
	 */
	Map<Object, Object> singleEntityCacheMap = new HashMap<>();
	/**
	 * Last access time in milliseconds for each child key, and the only input to eviction. It is
	 * transient, so initTransientFields rebuilds it with every child stamped as just used.
	 */
	transient Map<Object, Long> cacheTimestamps = new HashMap<>();

	protected SingleEntityRubixCache(CacheIdentifier cacheIdentifier, Collection<IDimension> dimensionNames, TimeGranularity timeGranularity,
			Collection<IMeasure> measureNames, CacheType type, boolean isNonMemoryCache,  boolean isCacheable) {

		super(cacheIdentifier, dimensionNames, timeGranularity, measureNames, type, isNonMemoryCache, isCacheable);
		cacheTimestamps = new HashMap<Object, Long>();
	}
	
	/* (non-Javadoc)
	 * @see com.welmerix.rubix.cache.RubixCache#stats(java.util.Map, com.welmerix.rubix.cache.TotalStats)
	 */
	@Override
	protected void stats(final Map<String, ArrayList<Object>> map, TotalStats totalStats) {
		// Copies the keys so the loop does not walk the live HashMap. A child removed after the
		// copy comes back as null, and both null checks then skip it, so no unlock ever runs
		// without a matching lock.
		List<Object> keys = Lists.newArrayList(singleEntityCacheMap.keySet());
		for(Object key : keys) {
			RubixCache childCache = (RubixCache) singleEntityCacheMap.get(key);
			try {
				if(childCache != null) {
					// Each child is read-locked only while its own figures are added to the shared
					// map and the totals.
					childCache.getCacheDataReadWriteLock().readLock().lock();
					childCache.stats(map, totalStats);
				}
			} finally {
				if (childCache != null) {
					childCache.getCacheDataReadWriteLock().readLock().unlock();
				}
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.welmerix.rubix.cache.RubixCache#getAllKeys(java.util.Map)
	 */
	@Override
	protected List<Object> getAllKeys(final Map<String, List<Object>> map) {

		// Stores the list of child keys under this cache's identifier string, then lets each child
		// add its own entries to the same map. The list returned is the same one that was stored.
		List<Object> allKeys = Lists.newArrayList(singleEntityCacheMap.keySet());
		map.put(cacheIdentifier.toString(), allKeys);
		for (Object object : allKeys) {
			RubixCache cache = (RubixCache) singleEntityCacheMap.get(object);
			cache.getAllKeys(map);
		}
		return allKeys;
	}
	
	/**
	 * Returns a new list holding the current children in map iteration order. The list holds
	 * references to the children themselves.
	 */
	public Collection<RubixCache> getListOfInternalCaches() {
		Collection<RubixCache> rubixCacheList = new ArrayList<>();
		for (Object object : singleEntityCacheMap.keySet()) {
			rubixCacheList.add((RubixCache) singleEntityCacheMap.get(object));
		}
		return rubixCacheList;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.welmerix.rubix.cache.RubixCache#getMaxElementsInMemory()
	 */
	@Override
	public Long getMaxElementsInMemory() {
		// Always throws, because this aggregate has no size figures of its own. The other size and
		// metadata getters below throw in the same way.
		throw new UnsupportedOperationException("Method not valid for Single entity cache!!");
	}

	/*
	 * (non-Javadoc)
	 * @see com.welmerix.rubix.cache.RubixCache#getMemoryStoreSize()
	 */
	@Override
	public Long getMemoryStoreSize() {
		throw new UnsupportedOperationException("Method not valid for Single entity cache!!");
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.welmerix.rubix.cache.RubixCache#getTotalCacheSize()
	 */
	@Override
	public double getTotalCacheSize() {
		throw new UnsupportedOperationException("Method not valid for Single entity cache!!");
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.welmerix.rubix.cache.RubixCache#getCacheSegmentSize(java.lang.Integer)
	 */
	@Override
	public double getCacheSegmentSize(Integer segmentId) {
		throw new UnsupportedOperationException("Method not valid for Single entity cache!!");
	}
	
	@Override
	public Double getMetaDataSize() {
		throw new UnsupportedOperationException("Method not valid for Single entity cache!!");
	}
	
	@Override
	public Double getMetaDataSizeV2() {
		throw new UnsupportedOperationException("Method not valid for Single entity cache!!");
	}

	@Override
	public int getSizeOfTimeStampObjectInBytes() {
		throw new UnsupportedOperationException("Method not valid for Single entity cache!!");
	}
	
	/* (non-Javadoc)
	 * @see com.welmerix.rubix.cache.RubixCache#clear(boolean)
	 */
	@Override
	public void clear(boolean clearEverything) {
		try {
			// Takes the mutex first and then the write lock, and the finally block releases them
			// in reverse order. addNewSegments, removeSegments and the locking path of get use the
			// same order, so these paths never take the two locks in opposite orders.
			super.getCacheMutexLock().lock();
			super.getCacheDataReadWriteLock().writeLock().lock();
			Iterator<Entry<Object, Object>> iterator = singleEntityCacheMap.entrySet().iterator();
			while (iterator.hasNext()) {
				Entry<Object, Object> entry = iterator.next();
				RubixCache value = (RubixCache) entry.getValue();
				// Each child is also dropped from the factory registry, so the registry does not
				// keep a child that has left this map.
				RubixCacheFactory.caches.remove(value.getCacheIdentifier());
			}
			singleEntityCacheMap.clear();
			// Timestamps are cleared together with the map, so eviction never sees a key whose
			// child is gone.
			cacheTimestamps.clear();
		} finally {
			super.getCacheDataReadWriteLock().writeLock().unlock();
			super.getCacheMutexLock().unlock();
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.welmerix.rubix.cache.RubixCache#addNewSegments(java.util.Set, int, java.util.Map, int)
	 */
	@Override
	public boolean addNewSegments(Set<Integer> currentAssignedSegmentIds,
			final int newTopologyId,
			final Map<CacheIdentifier, ConcurrentSkipListSet<Object>> cacheToCacheTimes, final int noOfPointsOnEachPass) {

		boolean result = true;
		try {
			super.getCacheMutexLock().lock();
			super.getCacheDataReadWriteLock().writeLock().lock();
			Iterator<Entry<Object, Object>> iterator = singleEntityCacheMap.entrySet().iterator();
			while (iterator.hasNext()) {
				Entry<Object, Object> entry = iterator.next();
				RubixCache cache = (RubixCache) entry.getValue();
				// Every child is called and any failure makes the result false. With no children the
				// result stays true.
				result = cache.addNewSegments(currentAssignedSegmentIds, newTopologyId, cacheToCacheTimes, noOfPointsOnEachPass) && result;
			}
			return result;
		} finally {
			super.getCacheDataReadWriteLock().writeLock().unlock();
			super.getCacheMutexLock().unlock();
		}
	}

	/* (non-Javadoc)
	 * @see com.welmerix.rubix.cache.RubixCache#removeSegments(java.util.Set)
	 */
	@Override
	public void removeSegments(Set<Integer> newSegments) {

		try {
			super.getCacheMutexLock().lock();
			super.getCacheDataReadWriteLock().writeLock().lock();
			Set<Object> toBeRemovedKeys = new HashSet<Object>();

			Iterator<Entry<Object, Object>> iterator = singleEntityCacheMap.entrySet().iterator();
			while (iterator.hasNext()) {
				Entry<Object, Object> entry = iterator.next();
				RubixCache value = (RubixCache) entry.getValue();
			}
			singleEntityCacheMap.keySet().removeAll(toBeRemovedKeys);
		} finally {
			super.getCacheDataReadWriteLock().writeLock().unlock();
			super.getCacheMutexLock().unlock();
		}
	}

	/**
	 * Rebuilds the transient timestamp map. Every child restores its own transient fields and is
	 * stamped with the current time, so restored children all start out as recently used.
	 */
	public void initTransientFields() {
		super.initTransientFields();
		cacheTimestamps = new HashMap<Object, Long>();
		Iterator<Entry<Object, Object>> iterator = singleEntityCacheMap.entrySet().iterator();
		for (;iterator.hasNext();) {
			Entry<Object, Object> entry = iterator.next();
			RubixCache cache = (RubixCache) entry.getValue();
			cache.initTransientFields();
			cacheTimestamps.put(entry.getKey(), System.currentTimeMillis());
		}
	}
	

	@Override
	public List<Callable<Object>> init() {
		try {
			// The base cache's tasks come first, followed by the tasks of each child that is not
			// already registered.
			List<Callable<Object>> taskList = new LinkedList<Callable<Object>>();
			taskList.addAll(super.init());
			Iterator<Entry<Object, Object>> iterator = singleEntityCacheMap.entrySet().iterator();
			for (; iterator.hasNext();) {
				Entry<Object, Object> entry = iterator.next();
				RubixCache cache = (RubixCache) entry.getValue();
				// If the registry already holds a cache with this child's identifier, that
				// instance replaces the one in the map and its tasks are not collected. This
				// leaves one instance in use per identifier.
				if (RubixCacheFactory.caches.containsKey(cache.getCacheIdentifier())) {
					entry.setValue(RubixCacheFactory.caches.get(cache.getCacheIdentifier()));
				} else {
					taskList.addAll(cache.init());
				}
			}
			// The dynamic MBean is registered through the aspect with a join point for this init
			// execution, after every child has been resolved.
			DynamicCacheMBeanRegister.aspectOf().registerDynamicMBean(Factory.makeJP(ajc$tjp_0, this, this));
			return taskList;
		} catch (Throwable t) {
			// Any throwable, including a checked one, leaves unchanged through rethrow.
			throw rethrow(t);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.welmerix.rubix.cache.RubixCache#getAllDataFiles()
	 */
	@Override
	public LinkedList<File> getAllDataFiles() {
		// Collects the data files of each child in map iteration order.
		List<File> files = new LinkedList<File>();

		Iterator<Entry<Object, Object>> iterator = singleEntityCacheMap.entrySet().iterator();

		for (;iterator.hasNext();) {
			Entry<Object, Object> entry = iterator.next();
			RubixCache cache = (RubixCache) entry.getValue();
			files.addAll(cache.getAllDataFiles());
		}
		return (LinkedList<File>) files;
	}
	
	
	private CacheIdentifier innerCacheIdentifier(
			LinkedHashMap<IDimension, Integer> fieldKeyMap) {

		CacheIdentifier id = new CacheIdentifier(cacheIdentifier, SINGLE_ENTITY_CACHE_IDENTIFIER);

		for (Entry<IDimension, Integer> e : fieldKeyMap.entrySet()) {
			id.put(e.getKey().getName(), e.getValue());
		}
		id.put(CacheKey.TYPE.toString(), type.getAllCounterPart().ordinal());
		return id;
	}
	
	/*
	 * util function
	 */
	private RubixCache get(CacheIdentifier innerCacheIdentifier) {
		// Returns the child for an identifier and creates it on first use. The caller must hold
		// either this cache's mutex or its read lock. Without the mutex, the read lock is
		// released, then the mutex and the write lock are taken; on exit the write lock and mutex
		// are released and the read lock is taken back, so the caller returns holding the same
		// lock it came in with.
		try {
			// A hit in the cached-element map skips both the child map lookup and the timestamp
			// update.
			if (CacheUtils.getCachedElement().get(innerCacheIdentifier) != null) {
				return (RubixCache) CacheUtils.getCachedElement().get(innerCacheIdentifier);
			}
			RubixCache rubixCache = null;
			String idString = innerCacheIdentifier.toString();
			// Looks the child up by its string form, which matches the key used when a child is
			// stored.
			rubixCache = (RubixCache) singleEntityCacheMap.get(idString);
			
			if (rubixCache == null) {
				boolean isMutexLockAcuried = super.getCacheMutexLock().isHeldByCurrentThread();
				try {
					if (!isMutexLockAcuried) {
						super.getCacheDataReadWriteLock().readLock().unlock();
						super.getCacheMutexLock().lock();
					}
					super.getCacheDataReadWriteLock().writeLock().lock();
					// Looks again under the write lock, because another thread may have created
					// the child between the first check and getting the locks.
					rubixCache = (RubixCache) singleEntityCacheMap.get(idString);
					if (rubixCache == null) {
						// the child cache is created through the tracing aspect
						Object[] getInstanceArgs = new Object[] { innerCacheIdentifier, timeGranularity, type.getAllCounterPart(),
								RubixProperties.DefaultBinSource.getValue(), dimensionNames, measureNames, Conversions.booleanObject(false),
								Conversions.booleanObject(isCacheable), null, null, cacheIdentifier.toString(), distributionKeys, binClass,
								Conversions.booleanObject(_forcePopulationOn), Conversions.booleanObject(loadOnlyMetadataFromDisk) };
						// Children are built as memory caches, with no suffix and no cube, and
						// with this cache's identifier string as the parent. The fifteen arguments
						// go into closure slots 1 to 15 after this cache in slot 0, and the join
						// point goes into slot 16.
						JoinPoint getInstanceJoinPoint = Factory.makeJP(ajc$tjp_1, this, null, getInstanceArgs);
						Object[] closureState = new Object[17];
						closureState[0] = this;
						System.arraycopy(getInstanceArgs, 0, closureState, 1, getInstanceArgs.length);
						closureState[16] = getInstanceJoinPoint;
						rubixCache = (RubixCache) com.welmerix.rubix.aspectj.Logger.aspectOf().traceInput(
								new SingleEntityRubixCache$GetInstanceClosure(closureState).linkClosureAndJoinPoint(4096));
						singleEntityCacheMap.put(idString, rubixCache);
						// When preload and disk persistence are both enabled, the whole parent is
						// serialized after each new child, so the stored copy includes that child.
						if (RubixProperties.CachePreloadEnabled.getBooleanValue() && RubixProperties.CachePersistToDisk.getBooleanValue()) {
							 RubixDiskStoreFacade.serialize(this);
						}
					}
					// The access time is refreshed on both the create path and the
					// found-under-lock path before eviction is checked. This makes the child about
					// to be returned the most recent entry when checkAndEvict picks what to
					// remove.
					cacheTimestamps.put(idString, System.currentTimeMillis());
					checkAndEvict();
				} finally {
					super.getCacheDataReadWriteLock().writeLock().unlock();
					if (!isMutexLockAcuried) {
						super.getCacheMutexLock().unlock();
						super.getCacheDataReadWriteLock().readLock().lock();
					}
				}
			} else {
				// The child already existed, so only its access time is updated and no write lock
				// is taken.
				cacheTimestamps.put(idString, System.currentTimeMillis());
			}
			// The result is remembered in the cached-element map, so later lookups for the same
			// identifier return at the first check, before any lock handling.
			CacheUtils.getCachedElement().put(innerCacheIdentifier, rubixCache);
			return rubixCache;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/*
	 * util function
	 */
	static final RubixCache createRubixCache(SingleEntityRubixCache cache, CacheIdentifier cacheIdentifier,
			TimeGranularity timeGranularity, CacheType type, String binSource, Collection dimensionNames,
			Collection measureNames, boolean isNonMemoryCache, boolean isCacheable, String cacheIdentifierSuffix,
			ICube cube, String parentCacheIdentifier, Set distributedKeys, String binClass, boolean isForcePopulationOn,
			boolean loadOnlyMetadata, JoinPoint joinPoint) {
		// Static target of GetInstanceClosure. It passes every argument except the parent and the
		// join point on to RubixCacheFactory.getInstance.
		return RubixCacheFactory.getInstance(cacheIdentifier, timeGranularity, type, binSource, dimensionNames,
				measureNames, isNonMemoryCache, isCacheable, cacheIdentifierSuffix, cube, parentCacheIdentifier,
				distributedKeys, binClass, isForcePopulationOn, loadOnlyMetadata);
	}

	/*
	 * (non-Javadoc)
	 * @see com.welmerix.rubix.cache.RubixCache#getTimestamp(java.lang.Object)
	 */
	protected Long getTimestamp(Object key) {
		// Always throws; the access times of children are kept in cacheTimestamps instead.
		throw new UnsupportedOperationException("Invalid operation for Single Entity rubix cache");
	}

	/**
	 * Scans linearly for the key with the smallest access time; for {a=100, b=50, c=75} it returns
	 * b. On a tie the first key met in iteration order is kept, and an empty map gives null.
	 */
	private Object getCacheWithMinimumTime() {
		Long earliestTime = Long.MAX_VALUE;
		Object cacheWithElementWithEarliestTime = null;
		
		Iterator<Entry<Object, Long>> iterator = cacheTimestamps.entrySet().iterator();
		for (;iterator.hasNext();) {
			
			Entry<Object, Long> entry = iterator.next();
			if (entry.getValue() < earliestTime) {
				cacheWithElementWithEarliestTime = entry.getKey();
				earliestTime = entry.getValue();
			}
		}
		return cacheWithElementWithEarliestTime;
	}

	/**
	 * Removes the least recently used children until their count is at most the memory threshold.
	 * For example, with a threshold of 2 and four timestamps, the two oldest children are removed.
	 * Returns true only when something had to be evicted.
	 */
	private boolean checkAndEvict() {

		EvictionDetails evictionDetails = getEvictionDetails();
		int thresholdCount = evictionDetails.getMemoryEvictionThresholdCount();
		if (cacheTimestamps.size() > thresholdCount) {
			while (cacheTimestamps.size() > thresholdCount) {
				Object cacheIdentifer = getCacheWithMinimumTime();

				if (cacheIdentifer == null) {
					logger.warn("Single enitity's child cache to be evicted is null ");
					continue;
				}
				// Each child chosen for eviction is removed from the timestamps, the child map and
				// the factory registry.
				cacheTimestamps.remove(cacheIdentifer);
				RubixCache cache = (RubixCache) singleEntityCacheMap.remove(cacheIdentifer);
				RubixCacheFactory.caches.remove(cache.cacheIdentifier);
				logger.info("Evicting single entity's child cache {} ", cacheIdentifer);
			}
			return true;
		} else {
			return false;
		}
	}

	/*
	 *  (non-Javadoc)
	 * @see com.welmerix.rubix.cache.RubixCache#put(java.util.LinkedHashMap, long, long, com.welmerix.rubix.transform.AggregatedData, com.welmerix.rubix.util.QueryOptionalParam, long)
	 */
	@Override
	protected boolean put(LinkedHashMap<IDimension, Integer> fieldKeyMap, long timeStart, long timeEnd,
			AggregatedData datas, QueryOptionalParam param, long lowestGranularityBinTimestamp) {
		try {
			// Resolves the child for this key map through the tracing advice, then holds the
			// child's mutex for both steps below.
			CacheIdentifier innerCacheIdentifier = innerCacheIdentifier(fieldKeyMap); 
			JoinPoint getJoinPoint = Factory.makeJP(ajc$tjp_2, this, this, innerCacheIdentifier);
			RubixCache rubixCache_ = (RubixCache) com.welmerix.rubix.aspectj.Logger.aspectOf().traceInput(
					new SingleEntityRubixCache$GetCacheForPutClosure(new Object[] { this, this, innerCacheIdentifier, getJoinPoint })
							.linkClosureAndJoinPoint(4112));
			try {
				rubixCache_.getCacheMutexLock().lock();
				// Splitting the data into segments and storing it happen under one hold of the
				// child mutex, so no other holder of that mutex can run between the two steps.
				rubixCache_.breakDataToSegments(fieldKeyMap, datas);
				JoinPoint putJoinPoint = Factory.makeJP(ajc$tjp_3, this, rubixCache_, new Object[] { fieldKeyMap,
						Conversions.longObject(timeStart), Conversions.longObject(timeEnd), datas, param,
						Conversions.longObject(lowestGranularityBinTimestamp) });
				// The child put runs through the logging advice via PutClosure, and the boxed
				// boolean that comes back is unboxed here as the result.
				return Conversions.booleanValue(com.welmerix.rubix.aspectj.Logger.aspectOf().logArgsInInfo(
						new SingleEntityRubixCache$PutClosure(new Object[] { this, rubixCache_, fieldKeyMap,
								Conversions.longObject(timeStart), Conversions.longObject(timeEnd), datas, param,
								Conversions.longObject(lowestGranularityBinTimestamp), putJoinPoint })
								.linkClosureAndJoinPoint(4112)));
			} finally {
				rubixCache_.getCacheMutexLock().unlock();
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/*
	 * util function
	 */
	static final boolean putToCache(SingleEntityRubixCache cache, RubixCache rubixCache_, LinkedHashMap<IDimension, Integer> fieldKeyMap, long timeStart, long timeEnd,
			AggregatedData datas, QueryOptionalParam param, long lowestGranularityBinTimestamp, JoinPoint joinPoint) {
		// Static target of PutClosure. The parent cache and the join point are not used.
		return rubixCache_.put(fieldKeyMap, timeStart, timeEnd, datas, param, lowestGranularityBinTimestamp);
	}
	
	/*
	 * util function
	 */
	static final RubixCache getCacheForPut(SingleEntityRubixCache self, SingleEntityRubixCache cache, CacheIdentifier innerCacheIdentifier, JoinPoint joinPoint) {
		// Static target of GetCacheForPutClosure. The self argument and the join point are unused,
		// and the lookup runs on cache.
		return cache.get(innerCacheIdentifier);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.welmerix.rubix.cache.RubixCache#get(java.util.LinkedHashMap, long, long, com.welmerix.rubix.parameters.FilterRequest, java.util.Collection, java.util.Collection, com.welmerix.rubix.workflow.RequestDataType, com.welmerix.rubix.util.QueryOptionalParam)
	 */
	@Override
	protected Table get(LinkedHashMap<IDimension, Integer> fieldKeyMap, long startTime, long endTime,
			FilterRequest filterRequest, Collection<IDimension> queryDimensions, Collection<IMeasure> queryMeasures,
			RequestDataType requestDataType,
			QueryOptionalParam queryOptionalParam) {
		try {
			// The child is resolved the same way as in put, through its own closure and join
			// point.
			CacheIdentifier innerCacheIdentifier = innerCacheIdentifier(fieldKeyMap);
			
			JoinPoint getJoinPoint = Factory.makeJP(ajc$tjp_4, this, this, innerCacheIdentifier);
			RubixCache rubixCache_ = (RubixCache) com.welmerix.rubix.aspectj.Logger.aspectOf().traceInput(
					new SingleEntityRubixCache$GetCacheForGetClosure(new Object[] { this, this, innerCacheIdentifier, getJoinPoint })
							.linkClosureAndJoinPoint(4112));
			
			try {
				// The child's read lock is held only for this read. The child's get also receives
				// the cached-element map.
				rubixCache_.getCacheDataReadWriteLock().readLock().lock();
				return rubixCache_.get(fieldKeyMap, startTime, endTime, filterRequest, queryDimensions, queryMeasures, requestDataType, queryOptionalParam, CacheUtils.getCachedElement());

			} finally {
				rubixCache_.getCacheDataReadWriteLock().readLock().unlock();
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/*
	 * util function
	 */
	static final RubixCache getCacheForGet(SingleEntityRubixCache self, SingleEntityRubixCache cache, CacheIdentifier innerCacheIdentifier, JoinPoint joinPoint) {
		// Static target of GetCacheForGetClosure; only cache and the identifier are used.
		return cache.get(innerCacheIdentifier);
		
	}

	/*
	 * (non-Javadoc)
	 * @see com.welmerix.rubix.cache.RubixCache#getMissingRanges(java.util.LinkedHashMap, long, long, com.welmerix.rubix.workflow.RequestDataType, com.welmerix.rubix.util.QueryOptionalParam, com.welmerix.rubix.parameters.FilterRequest)
	 */
	@Override
	protected Map<Long, Intervals> getMissingRanges(LinkedHashMap<IDimension, Integer> fieldKeyMap, long startTime, long endTime,
			RequestDataType requestDataType,
			QueryOptionalParam queryOptionalParam, FilterRequest filterRequest) {
		try {
			CacheIdentifier innerCacheIdentifier = innerCacheIdentifier(fieldKeyMap);
			
			JoinPoint getJoinPoint = Factory.makeJP(ajc$tjp_5, this, this, innerCacheIdentifier);
			RubixCache rubixCache_ = (RubixCache) com.welmerix.rubix.aspectj.Logger.aspectOf().traceInput(
					new SingleEntityRubixCache$GetCacheForMissingRangesClosure(new Object[] { this, this, innerCacheIdentifier, getJoinPoint })
							.linkClosureAndJoinPoint(4112));
			
			try {
				
				// A thread that already holds this cache's mutex takes the child's mutex, and any
				// other thread takes the child's read lock.
				if (getCacheMutexLock().isHeldByCurrentThread()) {
					rubixCache_.getCacheMutexLock().lock();
				} else {
					rubixCache_.getCacheDataReadWriteLock().readLock().lock();
				}
				
				return rubixCache_.getMissingRanges(fieldKeyMap, startTime, endTime, requestDataType, queryOptionalParam, CacheUtils.getCachedElement(), filterRequest);
			} finally {
				// The same test chooses which lock to release. Nothing inside the try takes or
				// releases the parent mutex, so the test gives the same answer it gave at lock
				// time.
				if (getCacheMutexLock().isHeldByCurrentThread()) {
					rubixCache_.getCacheMutexLock().unlock();
				} else {
					rubixCache_.getCacheDataReadWriteLock().readLock().unlock();
				}
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/*
	 * util function
	 */
	static final RubixCache getCacheForMissingRanges(SingleEntityRubixCache self, SingleEntityRubixCache cache, CacheIdentifier innerCacheIdentifier, JoinPoint joinPoint) {
		// Static target of GetCacheForMissingRangesClosure; only cache and the identifier are
		// used.
		return cache.get(innerCacheIdentifier);
	}

	/*
	 * (non-Javadoc)
	 * @see com.welmerix.rubix.cache.RubixCache#isEmpty(java.util.LinkedHashMap)
	 */
	@Override
	public boolean isEmpty(LinkedHashMap<IDimension, Integer> fieldKeyMap) {
		try {
			CacheIdentifier innerCacheIdentifier = innerCacheIdentifier(fieldKeyMap); 
			
			JoinPoint getJoinPoint = Factory.makeJP(ajc$tjp_6, this, this, innerCacheIdentifier);
			RubixCache rubixCache_ = (RubixCache) com.welmerix.rubix.aspectj.Logger.aspectOf().traceInput(
					new SingleEntityRubixCache$GetCacheForIsEmptyClosure(new Object[] { this, this, innerCacheIdentifier, getJoinPoint })
							.linkClosureAndJoinPoint(4112));
			// Delegates to the child without taking any lock on it.
			return rubixCache_.isEmpty(fieldKeyMap);
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/*
	 * util function
	 */
	static final RubixCache getCacheForIsEmpty(SingleEntityRubixCache self, SingleEntityRubixCache cache, CacheIdentifier innerCacheIdentifier, JoinPoint joinPoint) {
		// Static target of GetCacheForIsEmptyClosure; only cache and the identifier are used.
		return cache.get(innerCacheIdentifier);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.welmerix.rubix.cache.RubixCache#isInCache(long)
	 */
	@Override
	public boolean isInCache(long time) {
		throw new RuntimeException("This method is not defined for SingleEntityRubixCache");
	}
	
	@Override
	public EvictionDetails getEvictionDetails() {
		
        // Looks up per-cache eviction details in CacheUtils, keyed by the first entry of this
        // identifier. If none are found, a new object takes both thresholds from the single-entity
        // properties.
        EvictionDetails evictionDetailsFromCache = CacheUtils.getEvictionDetails(cacheIdentifier.getKeyOfFirstEntry(), isCacheable, Long.valueOf(timeGranularity.getGranularity()), true);
        if (evictionDetailsFromCache == null) {
        	EvictionDetails singleEntityEvictionDetails = new EvictionDetails();
        	int memThreshold = RubixProperties.SingleEntityEvictionThresholdCount.getIntValue();
        	singleEntityEvictionDetails.setMemoryEvictionThresholdCount(memThreshold);
        	singleEntityEvictionDetails.setFlashEvictionThresholdCount(RubixProperties.SingleEntityFlashEvictionThresholdCount.getIntValue());
        	return singleEntityEvictionDetails;
        } else {
        	// Integer.MIN_VALUE counts as unset, and each unset threshold is filled from the
        	// matching property. The object returned by CacheUtils is changed in place.
        	if (evictionDetailsFromCache.getMemoryEvictionThresholdCount() == Integer.MIN_VALUE) {
        		evictionDetailsFromCache.setMemoryEvictionThresholdCount(RubixProperties.SingleEntityEvictionThresholdCount.getIntValue());
        	}
        	if (evictionDetailsFromCache.getFlashEvictionThresholdCount() == Integer.MIN_VALUE) {
        		evictionDetailsFromCache.setFlashEvictionThresholdCount(RubixProperties.SingleEntityFlashEvictionThresholdCount.getIntValue());
        	}
            return evictionDetailsFromCache;
        }
	}
	
	@Override
	public void remove() {
		// Each child is removed through the factory before the base removal runs for this cache.
		for (Object key : singleEntityCacheMap.keySet()) {
			RubixCacheFactory.removeCache(((RubixCache) singleEntityCacheMap.get(key)).getCacheIdentifier());
		}
		super.remove();
	}
	
	/**
	 * This method and the retention and hit-count methods below always throw, because none of them
	 * is defined for this aggregate.
	 */
	@Override
	public SortedMap<Long, Integer> getRetentionMapAsPerNumberOfPoints(
			DataStore dataStore, Map<Long, Integer> levelToNumberOfEvictedPoints) {
		throw new IllegalStateException("getRetentionMapAsPerNumberOfPoints is not defined for SingleEntityRubixCache!");
	}

	@Override
	void setCacheSizeAccordingToRetenionMap(DataStore dataStore) {
		throw new IllegalStateException("setCacheSizeAccordingToRetenionMap is not defined for SingleEntityRubixCache!");
	}

	@Override
	void resetRetentionMapFromUpdatedMasterCopy() {
		throw new IllegalStateException("resetRetentionMapFromMasterCopy is not defined for SingleEntityRubixCache!");
	}
	
	@Override
	public Map<Object, TimeStampDetail> getTsToHitCountMap() {
		throw new IllegalStateException("getTsToHitCountMap is not defined for SingleEntityRubixCache!");
	}
	
	@Override
	public NavigableMap<Object, TimeStampDetail> getTsToHitCountMap(DataStore dataStore) {
		throw new IllegalStateException("getTsToHitCountMap(datastore) is not defined for SingleEntityRubixCache!");
	}
	
	
static {ajc$preClinit();}
    
	
	
	/**
	 * Static join point parts, one per traced site: the init execution, the child factory call,
	 * the four child lookups and the child put. The static block fills all of them through
	 * ajc$preClinit before any instance exists.
	 */
	private static JoinPoint.StaticPart ajc$tjp_0;
    private static JoinPoint.StaticPart ajc$tjp_1;
	private static JoinPoint.StaticPart ajc$tjp_2;
	private static JoinPoint.StaticPart ajc$tjp_3;
	private static JoinPoint.StaticPart ajc$tjp_4;
	private static JoinPoint.StaticPart ajc$tjp_5;
	private static JoinPoint.StaticPart ajc$tjp_6;
	
	/**
	 * Builds each static part from a join point kind and a method signature through the AspectJ
	 * Factory, tied to this class.
	 */
	private static void ajc$preClinit() {
		
		Factory factory = new Factory("SingleEntityRubixCache.java", SingleEntityRubixCache.class);
		ajc$tjp_0 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "init", "com.welmerix.rubix.cache.SingleEntityRubixCache", "", "", "", "java.util.List"), 209);
        ajc$tjp_1 = factory.makeSJP("method-call", factory.makeMethodSig("9", "getInstance", "com.welmerix.rubix.cache.RubixCacheFactory", "com.welmerix.rubix.core.CacheIdentifier:com.welmerix.rubix.cache.TimeGranularity:com.welmerix.rubix.cache.CacheType:java.lang.String:java.util.Collection:java.util.Collection:boolean:boolean:java.lang.String:com.welmerix.rubix.core.ICube:java.lang.String:java.util.Set:java.lang.String:boolean:boolean", "cacheIdentifier:timeGranularity:type:binSource:dimensionNames:measureNames:isNonMemoryCache:isCacheable:cacheIdentifierSuffix:cube:parentCacheIdentifier:distributedKeys:binClass:isForcePopulationOn:loadOnlyMetadata", "", "com.welmerix.rubix.cache.RubixCache"), 270);
        ajc$tjp_2 = factory.makeSJP("method-call", factory.makeMethodSig("2", "get", "com.welmerix.rubix.cache.SingleEntityRubixCache", "com.welmerix.rubix.core.CacheIdentifier", "innerCacheIdentifier", "", "com.welmerix.rubix.cache.RubixCache"), 361);
        ajc$tjp_3 = factory.makeSJP("method-call", factory.makeMethodSig("404", "put", "com.welmerix.rubix.cache.RubixCache", "java.util.LinkedHashMap:long:long:com.welmerix.rubix.transform.AggregatedData:com.welmerix.rubix.util.QueryOptionalParam:long", "arg0:arg1:arg2:arg3:arg4:arg5", "", "boolean"), 365);
        ajc$tjp_4 = factory.makeSJP("method-call", factory.makeMethodSig("2", "get", "com.welmerix.rubix.cache.SingleEntityRubixCache", "com.welmerix.rubix.core.CacheIdentifier", "innerCacheIdentifier", "", "com.welmerix.rubix.cache.RubixCache"), 377);
        ajc$tjp_5 = factory.makeSJP("method-call", factory.makeMethodSig("2", "get", "com.welmerix.rubix.cache.SingleEntityRubixCache", "com.welmerix.rubix.core.CacheIdentifier", "innerCacheIdentifier", "", "com.welmerix.rubix.cache.RubixCache"), 393);
        ajc$tjp_6 = factory.makeSJP("method-call", factory.makeMethodSig("2", "get", "com.welmerix.rubix.cache.SingleEntityRubixCache", "com.welmerix.rubix.core.CacheIdentifier", "innerCacheIdentifier", "", "com.welmerix.rubix.cache.RubixCache"), 413);
    }

	/*
	 * rethrows any throwable unchanged, without wrapping checked exceptions
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast to T lets a checked exception leave without being declared or
		// wrapped. The method never returns normally; its RuntimeException return type only lets
		// callers write throw rethrow(t) as the last statement.
		throw (T) thrown;
	}
	
}
