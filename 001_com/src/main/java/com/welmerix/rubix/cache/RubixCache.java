/*
 * Abstract cache that keeps data and per-segment tuple metadata side by side. A cache point key
 * maps, in a RubixDataCache, to segment id → tuple id → measure object. Each segment's Tuple maps
 * tuple ids to and from dimension-value lists, and two indexes map dimension values to tuple ids.
 * setCubeProperties runs init on a one-thread executor: per-segment disk reads fill a staging map,
 * tuple info fills the indexes, and putInit waits on a shared latch before loading the staged
 * data. Writes assign each dimension-value list a segment and a tuple id, then store under the
 * write lock. Reads turn filters into segment-to-tuple-id maps through the inverse index and a
 * filter cache, then aggregate measures into tables. Segment additions and removals rebuild this
 * state and bump version, so a put carrying an older version is rejected.
 */
package com.welmerix.rubix.cache;

import com.google.common.base.Function;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Lists;
import com.google.common.primitives.Ints;
import com.welmerix.rubix.cache.flash.FlashInternalFragmentationError;
import com.welmerix.rubix.cache.flash.FlashOutOfSpaceError;
import com.welmerix.rubix.cache.util.CacheUtils;
import com.welmerix.rubix.cds.AggrTableImpl;
import com.welmerix.rubix.cds.ByteBuffer;
import com.welmerix.rubix.cds.Table;
import com.welmerix.rubix.cds.TimeseriesTableImpl;
import com.welmerix.rubix.configuration.BinSource;
import com.welmerix.rubix.configuration.ConfigFactory;
import com.welmerix.rubix.configuration.IGenericConfig;
import com.welmerix.rubix.configuration.RubixProperties;
import com.welmerix.rubix.core.AggregationContext;
import com.welmerix.rubix.core.CacheIdentifier;
import com.welmerix.rubix.core.Controller;
import com.welmerix.rubix.core.DataMergeType;
import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.core.distribution.RubixDistribution;
import com.welmerix.rubix.core.distribution.TopologyChangeEventExecutor;
import com.welmerix.rubix.core.distribution.ViewChangeInProgressException;
import com.welmerix.rubix.disk.MemoryCompactCacheObject;
import com.welmerix.rubix.disk.RubixStoreFacade;
import com.welmerix.rubix.exceptions.RubixExceptionConstants;
import com.welmerix.rubix.mcds.MemoryCompactIntObjectHashMap;
import com.welmerix.rubix.mcds.MemoryCompactIntSet;
import com.welmerix.rubix.parameters.FilterObject;
import com.welmerix.rubix.parameters.FilterObject.BloomFilter;
import com.welmerix.rubix.parameters.FilterObject.Condition;
import com.welmerix.rubix.parameters.FilterObject.SingleFilter;
import com.welmerix.rubix.parameters.FilterRequest;
import com.welmerix.rubix.query.IGenericDimension;
import com.welmerix.rubix.rebalance.SegmentRebalanceHandler;
import com.welmerix.rubix.threads.NamedThreadPoolFactory;
import com.welmerix.rubix.stats.cache.CacheDetailsTemplate;
import com.welmerix.rubix.stats.cache.DynamicCacheMBeanRegister;
import com.welmerix.rubix.stats.cache.PointRubixCacheStats;
import com.welmerix.rubix.stats.cache.SingleEntityRubixCacheStats;
import com.welmerix.rubix.stats.cache.TreeRubixCacheStats;
import com.welmerix.rubix.transform.AggregatedData;
import com.welmerix.rubix.util.FastInts;
import com.welmerix.rubix.util.QueryOptionalParam;
import com.welmerix.rubix.util.SegmentUtility;
import com.welmerix.rubix.util.Utility;
import com.welmerix.rubix.workflow.RequestDataType;

import gnu.trove.map.hash.THashMap;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NavigableMap;
import java.util.Observer;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.collections.CollectionUtils;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rubix.exception.RubixException;

import util.log.LoggerUtils;

/**
 * The annotations register each instance as a dynamic MBean through CacheLevelDetails. The class
 * is handed to its RubixDataCache as the CacheListener, and the evicted and putCompleted callbacks
 * below keep cacheTimes in step with the keys that data cache reports as stored or evicted.
 */
@Instrument("instrumentRubixCacheLevel")
@DynamicMBeanAspect(className = "com.welmerix.rubix.stats.cache.DynamicCacheMBeanRegister", methodName = "getMBeanObject", registerNotification = false, mbeanObject = com.welmerix.rubix.stats.cache.CacheLevelDetails.class)
public abstract class RubixCache<N, M> implements Serializable, CacheListener {

	private static final long serialVersionUID = -2137754347421739331L;
	private static Logger logger = LoggerFactory.getLogger(RubixCache.class);
	
	CacheIdentifier cacheIdentifier;
	Collection<IMeasure> measureNames;
	/**
	 * isDoubleDataType is derived from the measures in the constructor. It decides throughout
	 * whether a tuple's measures are handled as double[] or ByteBuffer[]. isCacheable gates every
	 * disk read and write through rubixStoreFacade.
	 */
	boolean isDoubleDataType, isNonMemoryCache, isCacheable;
	boolean removeZeroTuple, loadOnlyMetadataFromDisk;

	/**
	 * Multiplies the eviction thresholds into data-cache capacities; at 1.0 a memory threshold of
	 * 500 gives a capacity of 500.
	 */
	protected static final double CACHE_BUFFUR_FACTOR = 1.0;
	/**
	 * Transient, so it is rebuilt by the constructor or by initTransientFields. Maps a cache point
	 * key to segment id → tuple id → measure object, with each segment's tuple map wrapped as a
	 * MemoryCompactCacheObject once convertToMemoryCacheCompactObject has run.
	 */
	protected transient RubixDataCache<N, M> segmentData;

	protected Collection<IDimension> dimensionNames;
	protected transient RubixStoreFacade rubixStoreFacade;
	
	protected String parentCacheIdentifier;
	/**
	 * Static and so shared by every cache; each initSingleThread call replaces it with a fresh
	 * one-thread pool, and getSingleThreadExecutor returns whichever pool was created last.
	 */
	private static ExecutorService singleThreadexecutor;
	/**
	 * Static and shared by all caches; a copy-on-write list lets notifyObservers iterate while
	 * other threads register or remove observers.
	 */
	private static Collection<Observer> observers = new CopyOnWriteArrayList<Observer>();
	
	/*
	 * To keep track of values of this dimension to all its related tuples 
	 */
	transient LinkedHashMap<IDimension, Map<Integer, Map<Integer, Set<Integer>>>> dimensionTupleMap;
	/**
	 * dimensionTupleMap is keyed dimension → segment → dimension value → tuple ids, and the
	 * inverse map is keyed dimension → dimension value → segment → tuple ids. When an inverse
	 * entry is first created it reuses the forward set, so adding a tuple id to one view also
	 * shows it in the other.
	 */
	transient LinkedHashMap<IDimension, Map<Integer, Map<Integer, Set<Integer>>>> inverseDimensionTupleMap;
	/*
	 * To keep track of value of tuple to dimensionValues 
	 */
	transient Map<Integer, Tuple> tuples;
	/**
	 * Maps a full dimension-value list to the segment that owns it. breakDataToSegments and
	 * populateCacheMaps fill it, and resolveDimensionValuesToTupleID reads it to route incoming
	 * rows to a segment.
	 */
	transient Map<Collection<Integer>, Integer> inverseSegments;

	/**
	 * Staging area used only during initialization: key → segment id → raw disk data. The
	 * initSegmentDataFromStore tasks fill it concurrently, and putInit drains it and then clears
	 * it.
	 */
	transient Map<Object, Map<Integer, Object>> concurrentMap = new ConcurrentHashMap<Object, Map<Integer,Object>>();
	
	/**
	 * Holds the keys currently stored in the data cache: putCompleted adds and evicted removes.
	 * evictTuples uses its oldest timestamp, and addNewSegments compares its size with the
	 * caller's copy.
	 */
	ConcurrentSkipListSet<Object> cacheTimes;
	
	/**
	 * The single segment a cache without distribution keys uses. breakDataToSegments maps rows of
	 * a non-distributed cache to the same Integer.MAX_VALUE.
	 */
	public static final int LOCAL_SEGMENT_ID = Integer.MAX_VALUE;
	public static final int CACHE_OBJECT_SEGMENT_ID = Integer.MAX_VALUE - 1;
	
	public boolean isCacheable() {
		return isCacheable;
	}
	
	public CacheIdentifier getCacheIdentifier() {
		return cacheIdentifier;
	}

	
	String binSource;
	
	CacheType type;
	TimeGranularity timeGranularity;
	transient Map<Integer, Integer> nextTupleID;
	/**
	 * nextTupleID holds the last tuple id issued per segment, as getNextTupleID reads it. version
	 * is bumped whenever the segment layout or tuple indexes are reset.
	 */
	transient int version;
	
	public boolean isNonMemoryCache() {
		return isNonMemoryCache;
	}
	
	public void setNonMemoryCache(boolean isNonMemoryCache) {
		this.isNonMemoryCache = isNonMemoryCache;
	}

	private transient ReentrantLock cacheMutexLock;
	/**
	 * cacheMutexLock is held for the whole of initialization; put checks whether the current
	 * thread holds it to decide whether it must give up a read lock first. The read-write lock
	 * guards the indexes, tuples and data.
	 */
	private transient ReentrantReadWriteLock cacheDataReadWriteLock;
	transient boolean terminated;
	
	public ReentrantLock getCacheMutexLock() {
		return cacheMutexLock;
	}
	
	public ReentrantReadWriteLock getCacheDataReadWriteLock() {
		return cacheDataReadWriteLock;
	}
	
	/**
	 * Set in setCubeProperties to true exactly when distributionKeys is non-empty.
	 */
	private boolean isDistributedCache;
	protected transient Set<Integer> segments;
	
	transient protected EvictionDetails evictionDetails;
	
	/**
	 * Dimensions whose values choose a segment; empty means a local, single-segment cache. It must
	 * be set through setCubeProperties before init runs, since init reads it.
	 */
	protected Set<IDimension> distributionKeys;
	
	protected String binClass;
	
	/**
	 * Key in the cachedElement map under which put keeps the set of keys that were recorded with
	 * filtered data instead of full data.
	 */
	protected final static String filter_key = "filterKeys";

	protected RubixCache(CacheIdentifier cacheIdentifier,
			Collection<IDimension> dimensionNames,
			TimeGranularity timeGranularity,
			Collection<IMeasure> measureNames, CacheType type,
			boolean isNonMemoryCache) {
		// Delegates with isCacheable true, so disk persistence stays available whenever a store is
		// set.
		this(cacheIdentifier,dimensionNames,timeGranularity,measureNames,type,isNonMemoryCache,true);
	}
	
	/**
	 * Recreates the transient structures the full constructor builds, with version reset to zero.
	 * It leaves removeZeroTuple, segments, concurrentMap and filterMap as they are.
	 * getEvictionDetails is abstract and is called here, so whatever it reads must already be set.
	 */
	protected void initTransientFields() {
		// Insertion order (accessOrder false) keeps keySet in dimensionNames order. Values in
		// tuple lists are paired with dimensions by position in this order, by
		// fillDimensionTupleMap, aggregate and aggregateOneDimension.
		dimensionTupleMap = new LinkedHashMap<IDimension, Map<Integer, Map<Integer, Set<Integer>>>>(15, .9f, false);
		inverseDimensionTupleMap = new LinkedHashMap<IDimension, Map<Integer, Map<Integer, Set<Integer>>>>(15, .9f, false);
		for(IDimension dimensionName: dimensionNames) {
			dimensionTupleMap.put(dimensionName, new MemoryCompactIntObjectHashMap<Map<Integer, Set<Integer>>>());
			inverseDimensionTupleMap.put(dimensionName, new MemoryCompactIntObjectHashMap<Map<Integer, Set<Integer>>>());
		}
		tuples = new MemoryCompactIntObjectHashMap<Tuple>();
		inverseSegments = new HashMap<Collection<Integer>, Integer>();
		nextTupleID = new ConcurrentHashMap<Integer, Integer>();
		version = 0;
		cacheMutexLock = new ReentrantLock();
		cacheDataReadWriteLock = new ReentrantReadWriteLock();
		evictionDetails = getEvictionDetails();
		// Capacities are the eviction thresholds times the buffer factor, truncated to int; for
		// example, memory threshold 1000 and flash threshold 4000 give 1000 and 4000.
		segmentData = new RubixDataCache<N, M>(measureNames, (int)(evictionDetails.getMemoryEvictionThresholdCount() * CACHE_BUFFUR_FACTOR), (int)(evictionDetails.getFlashEvictionThresholdCount() * CACHE_BUFFUR_FACTOR), this, isCacheable);
		segmentData.setEvictionPolicy(evictionDetails.getEvictionPolicy());
		cacheTimes = new ConcurrentSkipListSet<Object>();
	}

	protected RubixCache(CacheIdentifier cacheIdentifier,
			Collection<IDimension> dimensionNames,
			TimeGranularity timeGranularity,
			Collection<IMeasure> measureNames, CacheType type,
			boolean isNonMemoryCache, boolean isCacheable) {
		
		this.cacheIdentifier = cacheIdentifier;
		this.parentCacheIdentifier = "";
		// Copied into a new list, so the order breakDataToSegments uses to index row values is
		// fixed at construction and does not follow later changes to the caller's collection.
		this.dimensionNames = new LinkedList<IDimension>(dimensionNames);
		this.timeGranularity = timeGranularity;
		this.measureNames = measureNames;
		this.isDoubleDataType = Utility.isDoubleDataType(measureNames);
		dimensionTupleMap = new LinkedHashMap<IDimension, Map<Integer, Map<Integer, Set<Integer>>>>(15, .9f, false);
		inverseDimensionTupleMap = new LinkedHashMap<IDimension, Map<Integer, Map<Integer, Set<Integer>>>>(15, .9f, false);
		for(IDimension dimensionName: dimensionNames) {
			dimensionTupleMap.put(dimensionName, new MemoryCompactIntObjectHashMap<Map<Integer, Set<Integer>>>());
			inverseDimensionTupleMap.put(dimensionName, new MemoryCompactIntObjectHashMap<Map<Integer, Set<Integer>>>());
		}
		tuples = new MemoryCompactIntObjectHashMap<Tuple>();
		inverseSegments = new HashMap<Collection<Integer>, Integer>();
		nextTupleID = new ConcurrentHashMap<Integer, Integer>();
		version = 0;
		
		this.type = type;
		this.isCacheable = isCacheable;
		this.isNonMemoryCache = isNonMemoryCache;
		cacheMutexLock = new ReentrantLock();
		cacheDataReadWriteLock = new ReentrantReadWriteLock();
		
		// getEvictionDetails is abstract and runs here, before any subclass field initializer, so
		// an override must not depend on subclass instance fields.
		evictionDetails = getEvictionDetails();
		segmentData = new RubixDataCache<N, M>(measureNames, (int)(evictionDetails.getMemoryEvictionThresholdCount() * CACHE_BUFFUR_FACTOR), (int)(evictionDetails.getFlashEvictionThresholdCount() * CACHE_BUFFUR_FACTOR), this, isCacheable);
		segmentData.setEvictionPolicy(evictionDetails.getEvictionPolicy());
		cacheTimes = new ConcurrentSkipListSet<Object>();
		
		/*
		 * if removeZeroTuple is true, then tuples having measures with value zero will be removed from cache. 
		 */
		removeZeroTuple = true;
	}
	
	protected List<Callable<Object>> init() {
		
		// Builds the owned segment set and returns the initialization tasks without running them;
		// initSingleThread runs them while holding both locks. A local cache owns only
		// LOCAL_SEGMENT_ID, and a distributed one owns this node's primary segments. Each segment
		// gets an empty Tuple and an empty per-dimension map in dimensionTupleMap. Without a
		// store, or when not cacheable, the list comes back empty.
		segments = new HashSet<Integer>();
		final List<Callable<Object>> taskList = new LinkedList<Callable<Object>>();
		// The staging map is replaced, so a second init starts from nothing.
		concurrentMap = new ConcurrentHashMap<Object, Map<Integer,Object>>();

		//if the cache is local then put only segment Id 
		if(distributionKeys.isEmpty()) {
			BiMap tupleDimensions = HashBiMap.create(1000);
			tuples.put(LOCAL_SEGMENT_ID, new Tuple(tupleDimensions));
			segments.add(LOCAL_SEGMENT_ID);
			for(IDimension dimensionName: dimensionTupleMap.keySet()) {
				dimensionTupleMap.get(dimensionName).put(LOCAL_SEGMENT_ID, new MemoryCompactIntObjectHashMap<Set<Integer>>());
			}			
		} else {
			final Set<Integer> segmentsT = RubixDistribution.getInstance().getPrimarySegmentsForNode();
			segments.addAll(segmentsT);
			for(Integer segment: segmentsT) {
				BiMap tupleDimensions = HashBiMap.create(1000);
				tuples.put(segment, new Tuple(tupleDimensions));
				for(IDimension dimensionName: dimensionTupleMap.keySet()) {
					dimensionTupleMap.get(dimensionName).put(segment, new MemoryCompactIntObjectHashMap<Set<Integer>>());
				}
			}
		}
		logger.info("Initializing cache {} with segments {}", cacheIdentifier, segments);
		if (rubixStoreFacade != null && isCacheable) {
			InitializeDiskForSegments(segments);
			//synchronize population of cache using a latch
			final CountDownLatch putSynchronizingLatch = new CountDownLatch(segments.size() + 2);
			for(Integer seg : segments) {
				// Each read task gets its own one-element set, so each disk read covers a single
				// segment and the reads can proceed independently.
				final Set<Integer> currentSegmentSet = new HashSet<Integer>();
				currentSegmentSet.add(seg);
				Callable<Object> initTask = new Callable<Object>() {
					@Override
					public Object call() throws Exception {
						return initSegmentDataFromStore(currentSegmentSet, putSynchronizingLatch);
					}				
				};
				taskList.add(initTask);
			}
			// A snapshot, so the two shared tasks see the segment set as it was at init, even if
			// segments changes before they run.
			final Set<Integer> segmentSetT = new HashSet<Integer>(segments);
			Callable<Object> task1 = new Callable<Object>() {
				@Override
				public Object call() throws Exception {
					return populateCacheMapsForSegment(segmentSetT, putSynchronizingLatch);
				}
			};
			
			taskList.add(task1);
			
			Callable<Object> task2 = new Callable<Object>() {
				@Override
				public Object call() throws Exception {
					return populatePersistBinTimeInterval(segmentSetT, putSynchronizingLatch);
				}
			};

			taskList.add(task2);
			
			/**
			 * Run put in a single threaded executor after tasks submitted above complete
			 */
			Callable<Object> put = new Callable<Object>() {
				@Override
				public Object call() throws Exception {
					return putInit(putSynchronizingLatch);
				}				
			};
			taskList.add(put);
		}
		// The dynamic MBean aspect registers this cache's CacheLevelDetails once init returns.
		try {
			// Any exception passes out unchanged through rethrow, so no task list is returned; the
			// finally in initSingleThread still releases both locks.
			DynamicCacheMBeanRegister.aspectOf().registerDynamicMBean(Factory.makeJP(ajc$tjp_1, this, this));
		} catch (Exception e) {
			throw rethrow(e);
		}
		return taskList;
	}

	protected boolean putInit(CountDownLatch putSynchronizingLatch) {
		try {
			// Interruption while waiting abandons the load and returns false, leaving the staged
			// data in place.
			putSynchronizingLatch.await();
		} catch (InterruptedException e) {
			logger.error("Recieved InterruptedException while waiting for initSegmentDataFromStore to finish", e);
			return false;
		}
		if(concurrentMap == null) {
			return false;
		}
		Set<Object> removeKeys = new HashSet<Object>();
		Map<Object, Set<Integer>> diskEvictionMapDeltaMap = new HashMap<Object, Set<Integer>>();
		// Each staged key is mapped through getPreloadMergedKey. A null mapping, tuple ids unknown
		// to that segment's Tuple, or a missing owned segment queues the key for removal from
		// disk. Valid entries go to segmentData.initPut, and nextTupleID is raised past their ids.
		for (Entry<Object, Map<Integer, Object>> entry : concurrentMap.entrySet()) {
			Object key = entry.getKey();
			key = getPreloadMergedKey(key);
			if(key == null) {
				logger.warn("Key returned is null for key {} " + entry.getKey() + " cache:" + cacheIdentifier.toString());
				removeKeys.add(entry.getKey());
				continue;
			}
			Map<Integer, Object> val = entry.getValue();

			// Segments whose staged value is null are dropped by the cast, so they then count as
			// missing in the coverage check below.
			Map<Integer, Map<Integer, N>> castedVal = castDiskDataToCacheData(val);
			if (!segmentDataSyncWithTupleInfo(castedVal)) {
				logger.warn(
						"Segment Data is not in sync with Tuple-Info hence clearing disk data for cache point {} cache:{}",
						key, cacheIdentifier.toString());
				removeKeys.add(key);
				continue;
			}

			Set<Integer> segmentsInData = val.keySet();
			// Every owned segment must be present. With owned segments {1,2,3}, a value holding
			// only {1,2} is rejected and its key is queued for disk removal.
			if (segmentsInData.containsAll(segments)) {
				segmentData.initPut(key, val);
				// Raises each segment's counter past the largest id in the loaded data, so tuples
				// created later cannot reuse an id that already has stored measures.
				adjustNextTupleId(castedVal);
			} else {
				logger.warn(
						"Cache Data is not present for all segments {} segments present in value are {}cache point {} cache:{}",
						segments, val.keySet(), key,
						cacheIdentifier.toString());
				removeKeys.add(key);
			}
			// Interruption stops the scan but does not skip the cleanup below, so keys already
			// collected are still removed and the staging map is still cleared.
			if (Thread.currentThread().isInterrupted()) {
				logger.error("Recieved InterruptedException while going through putInit!");
				break;
			}
		}
		if (!removeKeys.isEmpty()) {
			rubixStoreFacade.removeCorruptDataForKeys(removeKeys);
		}
		
		if(!diskEvictionMapDeltaMap.isEmpty()) {
			rubixStoreFacade.removeMetaData(diskEvictionMapDeltaMap);
		}
		// Runs whether or not anything was removed, so the store rebuilds its eviction bookkeeping
		// after every preload.
		rubixStoreFacade.populateDiskEvicitonMap();
		concurrentMap.clear();
		clearPreloadMergedKeyMap();
		return true;
	}
	

	/**
	 * Cleans the map used during preload to handle merged keys
	 */
	protected void clearPreloadMergedKeyMap() {
		//Do Nothing for point & tree
	}

	/**
	 * Returns the key to be used for a key read during preload
	 */
	protected Object getPreloadMergedKey(Object key) {
		//Do Nothing for point, single & tree
		return key;
	}

	/**
	 * This Method is used for Creating directories which are a must according
	 * to creation of segment Id's.
	 * 
	 * @param segmentSetT
	 *            its a set of mutually exclusive segment Id's
	 */
	private void InitializeDiskForSegments(Set<Integer> segmentSetT) {
		// Returns without effect on a null set, a missing store or a non-cacheable cache. A
		// failure on one segment is logged, and the remaining segments are still initialized.
		if (segmentSetT == null || rubixStoreFacade == null || isCacheable == false) {
			return;
		}
		for (Integer segment : segmentSetT) {
			try {
				rubixStoreFacade.initializeSegmentStore(segment);
			} catch (IOException e) {
				logger.error("Exception recieved while initializing segment store for segment " + segment, e);
			}
		}
		
	}
	
	
	/**
	 * This is called to check if the actual cache file is existing or not on disk.
	 */
	public abstract boolean isInCache(long timeStamp);
	
	/**
	 * This is called to check if the given key is present in the cache data
	 */
	public boolean isInCache(Object key) {
		// Looks only at the data cache, not at disk; the abstract timestamp overload covers the
		// on-disk check.
		return segmentData.isInCache(key);
	}
	
	/**
	 * Returns the tuple info and segment data files of the local segments.
	 * @return List<File>
	 */
	public List<File> getAllDataFiles() {
		List<File> allDataFiles = new LinkedList<File>();
		Set<Integer> segments = null;
		// Segments are computed fresh from the distribution, not read from the segments field.
		// With no store, the result is an empty list.
		if(distributionKeys.isEmpty()) {
			segments = new HashSet<Integer>();
			segments.add(RubixCache.LOCAL_SEGMENT_ID);
		} else {
			segments = RubixDistribution.getInstance().getPrimarySegmentsForNode();
		}
		if (rubixStoreFacade != null) {
			allDataFiles.addAll(rubixStoreFacade.getTupleInfoFiles(segments));
			allDataFiles.addAll(rubixStoreFacade.getAllSegmentDataFiles(segments)); 
		}
		return allDataFiles;
	}
	
	/**
	 * Transfers data for new segments into Cache.
	 * 
	 * @param newSegments
	 * @param newTopologyId
	 * @param cacheToCacheTimes
	 * @param memCacheEvictionVariable number of cache points handled in one pass
	 * @return
	 */
	public boolean addNewSegments(Set<Integer> newSegments, int newTopologyId, Map<CacheIdentifier, ConcurrentSkipListSet<Object>> cacheToCacheTimes, int memCacheEvictionVariable) {
		// With the memory-rebalance topology id, the method returns false without changes while a
		// cluster view change is in progress.
		if(newTopologyId == SegmentRebalanceHandler.MEMORY_REBALANCE_TOPOLOGY_ID && RubixDistribution.getInstance().isRubixClusterViewChangeInProgress()) {
			logger.warn("Exiting from addNewSegments because of RehashInProgress");
			return false;
		}
		
		//For segment rebalance the memory rebalance topologyId is used. So allowing addNewSegments
		if(newTopologyId != SegmentRebalanceHandler.MEMORY_REBALANCE_TOPOLOGY_ID && newTopologyId < TopologyChangeEventExecutor.getInstance().getCurMaxTopologyId()) {
			logger.info("New TopologyId " +TopologyChangeEventExecutor.getInstance().getCurMaxTopologyId() +
					" is pending. Hence ignoring topology Id " + newTopologyId +" in addNewSegments for " + " cache " + cacheIdentifier);	
			return false;
		}
		
		int size = 0;
		Set<Integer> segmentAdded = new HashSet<Integer>();
		long startTime = 0, endTime = 0;
		try {
			// Under the write lock, a distributed cache takes up to memCacheEvictionVariable of
			// the newest keys from the caller's per-cache set. On the first pass it also registers
			// and indexes the new segments. It then loads the picked keys' data for those segments
			// from disk. Callers repeat the call to drain the set; once it is empty, the cache's
			// entry is removed from cacheToCacheTimes.
			cacheDataReadWriteLock.writeLock().lock();			
			boolean createNewTables = false;
			startTime = System.currentTimeMillis();
			
			Set<Object> filteredCacheKeyList = new HashSet<Object>();
			
			ConcurrentSkipListSet<Object> customCacheTimes = cacheToCacheTimes.get(cacheIdentifier);
			
			// Compares sizes: a caller's set that still has as many keys as cacheTimes counts as
			// the first pass. Clearing cacheTimes below makes later calls see different sizes
			// while the caller's set is non-empty.
			boolean isFirstTimeRun = (cacheTimes.size() == customCacheTimes.size());
			
			if(!distributionKeys.isEmpty()) {
				logger.info("AddNewSegments-> "+cacheIdentifier+";isFirstTimeRun:"+isFirstTimeRun+"; ts left: "+customCacheTimes);

				segmentAdded.addAll(newSegments);
				int x=0;
				Object lastTs = null;
				int oldSegmentSize = -1;
				Set<Integer> oldSegments=null;
				// Walks from the newest key and stops early when a key's segment count differs
				// from the previous one. Example with limit 2 and keys t3 and t2 at four segments
				// each: both are picked and polled. Keys missing from segmentData are polled
				// without counting. If t2 had three segments, the loop breaks before polling it,
				// so t2 stays in the set for the next call.
				while(x < memCacheEvictionVariable && !customCacheTimes.isEmpty() ) {
					lastTs = customCacheTimes.last();
					Map<Integer, Map<Integer, N>> data = segmentData.get(lastTs);
					if (data != null) {
						oldSegments = data.keySet();
						if (oldSegmentSize >= 0
								&& oldSegmentSize != oldSegments.size()) {
							break;
						}
						oldSegmentSize = oldSegments.size();
						filteredCacheKeyList.add(lastTs);
						x++;
					}
					customCacheTimes.pollLast();
				}//last while ends

				logger.info("AddNewSegments-> "+cacheIdentifier+";oldSegmentIds:"+oldSegments+";filteredCacheKeyList:"+filteredCacheKeyList);

				// oldSegments holds the segment ids of the last key examined; removing them leaves
				// only segments whose data is not already in memory for the disk load below.
				if(oldSegments!=null){
					segmentAdded.removeAll(oldSegments);
				}

				/* if lastTs value remains null, it means there is nothing left in segmentData
				 * hence retain lastTs in main copy and remove the custom cacheTimes entry
				 */
				if(lastTs==null){
					//this method removes all those entries in cacheTimes whose tsValue is not present in segmentData
					//Retain only timestamps which are in segmentData in main copy
					segmentData.retainTimeStamps(cacheTimes);
					//remove all entries corresponding to any cache entry from main copy
					cacheToCacheTimes.remove(cacheIdentifier);
					logger.info("AddNewSegments-> finished for cache "+ cacheIdentifier);
				}

				// First pass only: create segment directories, add the segments, and give each new
				// segment a Tuple filled from its tuple info. A segment that fails to load has its
				// tuple_info.txt handed to syncDiskEvictionToBackupNodes.
				if(isFirstTimeRun){
					InitializeDiskForSegments(segmentAdded);
					Set<Integer> segmentsToBeRemoved = new HashSet<Integer>();
					Set<String> filesToBeRemoved = new HashSet<String>();
					filesToBeRemoved.add("tuple_info.txt");
					segments.addAll(segmentAdded);

					for (Integer segment : segmentAdded) {
						// Segments that already have a Tuple keep their indexes, so repeated calls
						// do not reload their tuple info.
						if (tuples.containsKey(segment)) {
							continue;
						}
						logger.debug("Adding segment info in rubix cache for segment {}", segment);
						try {
							BiMap tupleDimensions = HashBiMap.create(1000);
							tuples.put(segment, new Tuple(tupleDimensions));
							size += populateCacheMaps(segment);
						} catch (Exception e) {
							logger.error("Recieved error while populatingCacheMaps for segment" + segment + " with exception", e);
							segmentsToBeRemoved.add(segment);
						}
						createNewTables = true;
					}
					if (rubixStoreFacade != null && isCacheable && !segmentsToBeRemoved.isEmpty()) {
						rubixStoreFacade.syncDiskEvictionToBackupNodes(segmentsToBeRemoved, filesToBeRemoved);
					}		
					
					adjustPersistBinTimeInterval();
					
					if(!segmentAdded.isEmpty()) {
						populatePersistBinTimeInterval(segmentAdded);
					}
					
					// cacheTimes is emptied only when at least one new segment got a Tuple in this
					// pass.
					if (createNewTables) {
						cacheTimes.clear();
					}
				}
				// Disk data is read only when there are both picked keys and segments not already
				// present in those keys' data.
				if(CollectionUtils.isNotEmpty(filteredCacheKeyList)
						&& CollectionUtils.isNotEmpty(segmentAdded)){
					logger.info("AddNewSegments-> "+cacheIdentifier+";populateSegmentDataFromStore: "+segmentAdded
							+" ; "+filteredCacheKeyList);
					populateSegmentDataFromStore(segmentAdded, filteredCacheKeyList);
				}

				// Returning from inside the try still runs the finally block below, which updates
				// the state and releases the write lock.
				return true;
			}
			// A local cache has nothing to redistribute; it only adjusts the persisted intervals
			// and drops its entry from the caller's map.
			adjustPersistBinTimeInterval();
			cacheToCacheTimes.remove(cacheIdentifier);
		} catch (Throwable t) {
			// Any Throwable is logged and swallowed, and the method still reports true.
			LoggerUtils.printStackTraceInError(logger, t);                    
		}
		finally {
			// For distributed caches the added segments are recorded, and the filter cache is
			// cleared because its tuple-id sets were computed over the old segment set. The
			// version bump makes puts that carry the previous version fail.
			if(!distributionKeys.isEmpty()) {
				segments.addAll(segmentAdded);
				filterMap.clear();
				version++;
			}
			endTime = System.currentTimeMillis();
			logger.debug("Time Taken to populate cache for tuple count " + size + " with new segment data is = " + (endTime - startTime));
			
			cacheDataReadWriteLock.writeLock().unlock();
		}
		return true;
	}
	
	/**
	 * Hook run after the segment set changes; it does nothing by default.
	 */
	protected void adjustPersistBinTimeInterval() {
		//Do Nothing for point & tree
	}

	
	protected Object populatePersistBinTimeInterval(final Set<Integer> segmentSetT,
			CountDownLatch putSynchronizingLatch) {
		// Counts the latch down in finally, so putInit is released even if reading the intervals
		// throws.
		try {
			return populatePersistBinTimeInterval(segmentSetT);
		}
		finally {
			putSynchronizingLatch.countDown();
		}
	}

	/**
	 * Returns the intersection of the persisted bin time intervals of the given segments
	 * @param segmentSetT
	 */
	protected Set<Interval> populatePersistBinTimeInterval(Set<Integer> segmentSetT) {
		// With BinReplay off or no store, the result is an empty set. Otherwise the first
		// segment's set seeds the result and each further set is combined with it through
		// Interval.getIntervalIntersection. With a single segment, that segment's own set is
		// returned.
		Set<Interval> finalInterval = new TreeSet<Interval>();
		if(! RubixProperties.BinReplay.getBooleanValue() ) {
			return finalInterval;
		}
		if(rubixStoreFacade == null) {
			return finalInterval;
		}
		
		Map<Integer, Set<Interval>> persistTimeIntervalPerSegment = rubixStoreFacade.readPersistBinTimeInterval(segmentSetT);
		
		boolean isFirst = true;
		for(Set<Interval> curInterval : persistTimeIntervalPerSegment.values()) {
			if(isFirst) {
				finalInterval = curInterval;
			} else {
				finalInterval = Interval.getIntervalIntersection(finalInterval, curInterval);
			}
			isFirst = false;
		}
		
		return finalInterval;
	}
	
	/**
	 * Reads the data of the given segments from the store into the preload map
	 * 
	 * @param segmentsT
	 *            a Set of segmentsId
	 * @param putSynchronizingLatch 
	 * @return always true
	 */
	
	private Boolean initSegmentDataFromStore(Set<Integer> segmentsT, CountDownLatch putSynchronizingLatch) {
		// Reads every key (a null key filter) for this task's segment and merges it into the
		// staging map. The latch is counted down in finally, so putInit is not left waiting after
		// a failed read.
		try {
			//after loading cache maps for tupleInfo information populate disk data for these segmentTs
			Map<Object, Map<Integer, Object>> persistedTimestampToData = rubixStoreFacade.readSegments(segmentsT, null, loadOnlyMetadataFromDisk);

			for (Entry<Object, Map<Integer, Object>> entry : persistedTimestampToData.entrySet()) {
				Object key = entry.getKey();
				// Hook called for each key read, before staging; it does nothing by default.
				updatePreloadMergedKey(key);
				Map<Integer, Object> preloadTuple = concurrentMap.get(key);
				// Double-checked creation under a lock on the staging map, so read tasks for
				// different segments of the same key end up sharing one inner map.
				if (preloadTuple == null) {
					synchronized (concurrentMap) {
						preloadTuple = concurrentMap.get(key);
						if (preloadTuple == null) {
							preloadTuple = new ConcurrentHashMap<Integer, Object>();
							concurrentMap.put(key, preloadTuple);
						}
					}
				}
				// The inner map is keyed by segment id and is a ConcurrentHashMap, so tasks for
				// different segments can add to the same key's map at the same time without
				// overwriting each other.
				preloadTuple.putAll(entry.getValue());
				// An interrupt stops reading further keys; the keys already staged stay in place
				// for putInit.
				if (Thread.currentThread().isInterrupted()) {
					logger.error("Recieved InterruptedException while going through initSegmentDataFromStore!");
    				break;
    			}
			}
		}
		finally {
			putSynchronizingLatch.countDown();
		}
		return true;
    }
	
	/**
	 * Hook for handling merged keys during preload
	 * @param key
	 */
	protected void updatePreloadMergedKey(Object key) {
		//Do Nothing for point, tree & single
	}
	
	/**
	 * Reads the data of the given segments and keys from the store
	 * @param segmentIds
	 * @param timestamps
	 */
	protected Map<Object, Map<Integer, Object>> readSegmentsFromStore(
			Set<Integer> segmentIds, Set<Object> timestamps) {
		// Reads only the given keys of the given segments, passing loadOnlyMetadataFromDisk
		// through to the store.
		return rubixStoreFacade.readSegments(segmentIds, timestamps, loadOnlyMetadataFromDisk);
	}

	private void populateSegmentDataFromStore(Set<Integer> segmentSet, Set<Object> filteredCacheKeyList) {
		// Does nothing when not cacheable or without a store. For each read key in the requested
		// list: if memory has no data for it, the whole entry is read through fetchDataFromDisk.
		// Otherwise the new segments' disk data is merged with the segments already in memory.
		// Entries passing the sync and coverage checks are stored with forcePut and taken off the
		// list; keys still on the list at the end are removed from disk.
		if (!isCacheable || rubixStoreFacade == null) {
			return;
		}
			//after loading cache maps for tupleInfo information populate disk data for these segmentTs
			try {
				Map<Object, Map<Integer, Object>> persistedTimestampToData = readSegmentsFromStore(segmentSet, filteredCacheKeyList);
				for (Entry<Object, Map<Integer, Object>> entry : persistedTimestampToData.entrySet()) {
					Object newSegmentKey = entry.getKey();
					// The store may return keys beyond those asked for; only keys still in the
					// list are processed.
					if(!filteredCacheKeyList.contains(newSegmentKey)){
						continue;
					}
					Object key = getMergedKey(newSegmentKey);
					if (key == null) {
						logger.warn("Merged key returned null for key {}", newSegmentKey );
						continue;
					}
					Map<Integer, Object> diskData = entry.getValue();
					if(diskData == null || diskData.isEmpty()) {
						continue;
					}
					Map<Integer, Map<Integer, N>> output = null;
					Map<Integer, Map<Integer, N>> existingData = segmentData.get(key);
					if (existingData == null) {
							
						// fetchDataFromDisk reads all owned segments for the key and stores them
						// itself; a null result skips the key further down.
						output = fetchDataFromDisk(key, null);
						key = fetchKeyFromDisk(key);
						
						if(key == null) {
							logger.warn("Fetched key returned null for key {}", newSegmentKey );
							continue;
						}
						
					} else {
						output = castDiskDataToCacheData(diskData);
						// The first segment's object decides whether the existing data lives in
						// flash. If it does, the newly read segment parts are moved to flash too,
						// so one key's data is not split across stores.
						MemoryCompactCacheObject obj = ((MemoryCompactCacheObject) existingData.entrySet().iterator().next().getValue());
						
						if(obj.isInFlash()) {
							Map<Integer, MemoryCompactCacheObject> value = new HashMap<Integer, MemoryCompactCacheObject>();
							for(Entry<Integer, Map<Integer, N>> innerEntry : output.entrySet()) {
								try {
									((MemoryCompactCacheObject) innerEntry.getValue()).moveDataStore(DataStore.FLASH);
									value.put(innerEntry.getKey(), (MemoryCompactCacheObject)innerEntry.getValue());
									
								} catch (FlashInternalFragmentationError e) {
									logger.error("Flash has fregmented " + e);
									try {
										Thread.sleep(10000);
									} catch (InterruptedException e1) {
										e1.printStackTrace();
									}
									System.exit(0);
								} catch (FlashOutOfSpaceError e) {
									logger.error("Flash Out of space " + e);
									try {
										Thread.sleep(10000);
									} catch (InterruptedException e1) {
										e1.printStackTrace();
									}
									System.exit(0);
								}
							}
							// Reports the parts moved into flash to segmentData's memory computer.
							segmentData.memoryComputer.adjustMemoryComputationForCacheDataMove((Map)value, key, segmentData, false);
						}
						// Existing entries overwrite output entries for the same segment id, so
						// for segments present both in memory and on disk the in-memory data is
						// kept.
						output.putAll((Map) existingData);
					}
					if(output == null){
						continue;
					}
					//Sanity check to see tupleInfo is in sync with segmentData
					//If it is not remove it since it will lead to errors in cache
					if (!segmentDataSyncWithTupleInfo(output)) {
						logger.warn(
								"Segment Data is not in sync with Tuple-Info hence clearing disk data for segments {} with cache point {} cache:{}",
								segmentSet, key, cacheIdentifier.toString());	
						continue;
					}
					

					Set<Integer> segmentsInData = output.keySet();
					// The merged value must cover every owned segment; for example, owned {1,2,5}
					// with data for {1,2} is logged and left on the list for removal.
					if (segmentsInData.containsAll(segments)) {
						put(key, output, false, true);
						filteredCacheKeyList.remove(key);
						adjustNextTupleId(output);
					} else {
						logger.warn(
								"Cache Data is not present for all segments {} segments present in value are {}cache point {} cache:{}",
								segments, output.keySet(), key, cacheIdentifier.toString());
					}
				}
			}
			finally {
				// Runs even when reading throws, so the preload key mapping is always cleared.
				clearPreloadMergedKeyMap();
			}
			// Reached only without an exception; keys never stored in memory are treated as
			// corrupt and deleted from disk.
			if(!filteredCacheKeyList.isEmpty()) {
				logger.info("Removing corrupt keys from disk for cache " + cacheIdentifier + " : " + filteredCacheKeyList);
				rubixStoreFacade.removeCorruptDataForKeys(filteredCacheKeyList);	
			}
		
	}
	
	protected Object fetchKeyFromDisk(Object key) {
		//Do Nothing for point & tree
		return key;
	}

	/**
	 * Used to get valid key after reading index from disk
	 * @param key
	 */
	protected Object getMergedKey (Object key) {
		//Do Nothing for point & tree
		return key;
	}

	/**
	 * used SanityCheck to check tuple info with cache segment
	 * 
	 * @param output
	 * @return boolean
	 */
	private boolean segmentDataSyncWithTupleInfo(Map<Integer, Map<Integer, N>> output) {
		// Every tuple id in the data must exist in the Tuple of the same segment. For example,
		// segment 4 knowing ids {1,2,3} with data for {2,5} fails, because id 5 has no dimension
		// values.
		for(Entry<Integer, Map<Integer, N>> entry: output.entrySet()) {
			int segmentId = entry.getKey();
			Map<Integer, N> tupleMeasures = entry.getValue();
			Set<Integer> tupleIDs = tuples.get(segmentId).getTupleDimensions().keySet();
			Set<Integer> tupleIDsCacheData = tupleMeasures.keySet();
			if(!tupleIDs.containsAll(tupleIDsCacheData)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * adjustNextTupleId for new segment
	 * 
	 * @param segmentTupleMap
	 */
	private void adjustNextTupleId(Map<Integer, Map<Integer, N>>  segmentTupleMap) {
		// Each segment's counter becomes max(current counter or 0, largest id in the data) + 1.
		// For example, counter 7 with ids {3,12} gives 13, and counter 20 with ids {3} gives 21.
		for(Entry<Integer, Map<Integer, N>> entry: segmentTupleMap.entrySet()) {
			Integer segmentId = entry.getKey();
			Map<Integer, N> tupleMeasureMap =  entry.getValue();
			Integer maxTupleId = nextTupleID.get(segmentId);
			if(maxTupleId == null) {
				maxTupleId = 0;
			}
			for(Integer tupleId: tupleMeasureMap.keySet()) {
				maxTupleId = Math.max(maxTupleId, tupleId);
			}
			nextTupleID.put(segmentId, maxTupleId + 1);
		}
	}
	
	/**
	 * This returns No of tuple count inserted into cache
	 * @param segmentId
	 * @return Integer
	 */
	@SuppressWarnings("unchecked")
	private Integer populateCacheMapsForSegment(Set<Integer> segmentId, CountDownLatch putSynchronizingLatch) {
		// Returns the total tuple count over the given segments. A segment whose load throws is
		// logged and collected, and its tuple_info.txt is handed to syncDiskEvictionToBackupNodes.
		// The latch is counted down in finally, whatever happens.
		int result = 0;
		Set<Integer> segmentsToBeRemoved = new HashSet<Integer>();
		Set<String> filesToBeRemoved = new HashSet<String>();
		try {
			for (Integer segment : segmentId) {
				try {
					result += populateCacheMaps(segment);
				} catch (Exception e) {
					logger.error("Recieved error while populatingCacheMaps for segment" + segment + " with exception" , e);
					segmentsToBeRemoved.add(segment);
				}
			}
			filesToBeRemoved.add("tuple_info.txt");
			if (rubixStoreFacade != null && isCacheable && !segmentsToBeRemoved.isEmpty()) {
				rubixStoreFacade.syncDiskEvictionToBackupNodes(segmentsToBeRemoved, filesToBeRemoved);
			}
		}
		finally {
			putSynchronizingLatch.countDown();
		}
		return result;
	}

	private int populateCacheMaps(Integer segment) throws Exception {
		
		// Positions in this list pair each value of a tuple's dimension list with its dimension,
		// in dimensionTupleMap key order.
		List<IDimension> dimensionList = new ArrayList<IDimension>(dimensionTupleMap.keySet());
		if(!tuples.containsKey(segment)) {
			BiMap tupleDimensions = HashBiMap.create();
			tuples.put(segment, new Tuple(tupleDimensions));
		}
		Tuple tupleMap = tuples.get(segment);
		
		if (rubixStoreFacade != null && isCacheable) {
			// Fills the segment's Tuple from the tuple info on disk. Without a store, or when not
			// cacheable, only tuples already in memory are indexed.
			rubixStoreFacade.readTupleInfo(segment, tupleMap);
		}
		
		Integer maxTupleId = 0;
		// Records each tuple's value list in inverseSegments, indexes it by dimension, and adds
		// its size to the segment's metadata accounting.
		for(Entry<Integer, Collection<Integer>> entry: tupleMap.getTupleDimensions().entrySet()) {
			Integer tupleId = entry.getKey();
			Collection<Integer> dimensionValues =  entry.getValue();
			this.inverseSegments.put(dimensionValues, segment);
			// The running maximum also counts the existing counter. For example, a counter absent
			// with ids {1,4,9} gives 10, and a counter at 12 with ids {1,4} gives 13.
			if(nextTupleID.containsKey(segment)) {
				maxTupleId = Math.max(maxTupleId, Math.max(nextTupleID.get(segment), tupleId));
			} else {
				maxTupleId = Math.max(maxTupleId, tupleId);
			}
			fillDimensionTupleMap(dimensionValues, segment, tupleId, dimensionList);
			segmentData.updateMetData(segment, dimensionValues.size());
		}
		// A segment with no tuples, or only id 0, leaves its counter untouched.
		if(maxTupleId > 0) {
			this.nextTupleID.put(segment, maxTupleId + 1);			
		}
		
		// Counts every tuple in the segment's Tuple, including any that were there before this
		// read.
		return tupleMap.getTupleDimensions().size();
	}

	private void fillDimensionTupleMap(Collection<Integer> dimensionValues, Integer segment, Integer tupleId,
			List<IDimension> dimensionList) {
		// Values are matched to dimensions by position, so tuple-info value lists must be in
		// dimensionTupleMap key order. For example, values [7,3] for tuple 42 in segment 5 add 42
		// to the forward entry for the first dimension, segment 5, value 7, and to the second
		// dimension, segment 5, value 3. Missing levels are created at each step.
		int count = 0;
		for(Integer  dimensionValue: dimensionValues) {
			IDimension dimension = dimensionList.get(count);

			Map<Integer, Map<Integer, Set<Integer>>> segmentTupleMap = this.dimensionTupleMap.get(dimension);
			if (segmentTupleMap == null) {
				segmentTupleMap = new MemoryCompactIntObjectHashMap<Map<Integer, Set<Integer>>>();
				this.dimensionTupleMap.put(dimension, segmentTupleMap);
			}

			Map<Integer, Set<Integer>> dimensionValTupleMap = segmentTupleMap.get(segment);
			if (dimensionValTupleMap == null) {
				dimensionValTupleMap = new MemoryCompactIntObjectHashMap<Set<Integer>>();
				segmentTupleMap.put(segment, dimensionValTupleMap);
			}

			Set<Integer> tupleSet = dimensionValTupleMap.get(dimensionValue);
			if (tupleSet == null) {
				tupleSet = new MemoryCompactIntSet();
				dimensionValTupleMap.put(dimensionValue, tupleSet);
			}
			tupleSet.add(tupleId);
			count++;
			
			Map<Integer, Map<Integer, Set<Integer>>> dimensionTupleMap = inverseDimensionTupleMap.get(dimension);
			if(dimensionTupleMap == null) {
				dimensionTupleMap = new MemoryCompactIntObjectHashMap<Map<Integer,Set<Integer>>>();
				inverseDimensionTupleMap.put(dimension, dimensionTupleMap);
			}
			Map<Integer,Set<Integer>> dimensionToSegmentTupleIdMap = dimensionTupleMap.get(dimensionValue);
			if(dimensionToSegmentTupleIdMap == null)
			{
				dimensionToSegmentTupleIdMap =  new MemoryCompactIntObjectHashMap<Set<Integer>>();
				dimensionTupleMap.put(dimensionValue, dimensionToSegmentTupleIdMap);
			}
			Set<Integer> segmentToTupleIdMap = dimensionToSegmentTupleIdMap.get(segment);
			if(segmentToTupleIdMap == null)
			{
				// The inverse entry receives the forward set only when it has none yet; from then
				// on both views hold the same set, so later additions appear in both.
				segmentToTupleIdMap = tupleSet;
				dimensionToSegmentTupleIdMap.put(segment, segmentToTupleIdMap);
			}
			
			
		}
	}
	
	
	/**
	 * Retains only the given segments in the cache and removes all others.
	 * @param newSegments
	 */
	public void removeSegments(Set<Integer> newSegments) {
		//Removing Segments
		try {
			// Retains only newSegments under the write lock. For example, owning {1,2,3} with
			// newSegments {2,3,4} drops segment 1 from the tuples, indexes, counters, data,
			// metadata accounting and store. segments becomes {2,3,4}, but segment 4 gets no Tuple
			// here. A local cache only adjusts persisted intervals.
			cacheDataReadWriteLock.writeLock().lock();
			
			logger.info("removeSegments, new  segments are {}", newSegments);

			Set<Integer> toBeRemovedSegments = new HashSet<Integer>();
			if(!distributionKeys.isEmpty()) {
				// Segments to remove are taken from the counters and tuples rather than from
				// segments, so any segment that still has tuple state is cleared.
				toBeRemovedSegments.addAll(nextTupleID.keySet());
				toBeRemovedSegments.addAll(tuples.keySet());
				toBeRemovedSegments.removeAll(newSegments);

				logger.info(cacheIdentifier + "removeSegments currentSegments{} removingSegments{}", segments, toBeRemovedSegments);

				tuples.keySet().retainAll(newSegments);
				for(IDimension dimensionName: dimensionTupleMap.keySet()) {
					dimensionTupleMap.get(dimensionName).keySet().retainAll(newSegments);
				}
				
				for(IDimension dimensionName: inverseDimensionTupleMap.keySet()) {
					Collection<Map<Integer,Set<Integer>>> values = inverseDimensionTupleMap.get(dimensionName).values();
					for(Map<Integer,Set<Integer>> allDimensions: values) {
						allDimensions.keySet().retainAll(newSegments);
					}
				}

				segmentData.removeSegments(toBeRemovedSegments);
				nextTupleID.keySet().retainAll(newSegments);
				
				segments.clear();
				segments.addAll(newSegments);
				
				// Drops value lists routed to segments no longer owned, so breakDataToSegments
				// recomputes their segment the next time they arrive.
				Iterator<Entry<Collection<Integer>, Integer>> inverseSegmentsIter = inverseSegments.entrySet().iterator();
				while(inverseSegmentsIter.hasNext()) {
					Entry<Collection<Integer>, Integer> entry = inverseSegmentsIter.next();
					if(!segments.contains(entry.getValue())) {
						inverseSegmentsIter.remove();
					}
				}
				segmentData.adjustMemoryComputationForSegmentsRemoval(toBeRemovedSegments);
				segmentData.clearMetaDataSizeForSegment(toBeRemovedSegments);

				if (rubixStoreFacade != null && isCacheable) {
					rubixStoreFacade.removeSegmentsFromStore(toBeRemovedSegments);
				}
				adjustPersistBinTimeInterval();
				// Cached filter results covered the old segments, and the version bump makes puts
				// prepared before the change fail.
				filterMap.clear();
				version++;
			}
			else
			{
				adjustPersistBinTimeInterval();
			}
		} finally {
			cacheDataReadWriteLock.writeLock().unlock();
		}
	}
	
	public boolean isEmpty() {
		return segmentData.isEmpty();
	}
	
	/**
	 * Always empties the data and cacheTimes. A rehash also empties each Tuple, the counters, the
	 * filter cache, inverseSegments and both indexes, and bumps version. tuples keeps its
	 * per-segment Tuple objects, each emptied, while the index maps lose even their segment
	 * entries.
	 */
	public void clear(boolean isRehash) {
		try {
			cacheDataReadWriteLock.writeLock().lock();
			segmentData.clear();
			if(isRehash)
			{
				
				for(Tuple tuple : tuples.values())
				{
					tuple.clear();
				}
				nextTupleID.clear();
				filterMap.clear();
				inverseSegments.clear();
				
				for(Map<Integer, Map<Integer, Set<Integer>>> dimensionTupleValue : dimensionTupleMap.values())
					dimensionTupleValue.clear();
				
				for(Map<Integer,Map<Integer,Set<Integer>>> dimensionTupleValue : inverseDimensionTupleMap.values())
				{
					dimensionTupleValue.clear();
				}
				version++;
			}
			cacheTimes.clear();
		}
		finally {
			cacheDataReadWriteLock.writeLock().unlock();
		}
	}	
	
	public int getVersion()	{
		// Read without any lock; the public put compares a version read earlier against this value
		// and rejects the put on mismatch.
		return version;
	}

	/**
	 * Implementation of callback evicted method of CacheListener
	 */
	@Override
	public void evicted(Object key, Object value) {
		// Removing the key keeps cacheTimes limited to keys still in the data cache, which
		// evictTuples relies on when it computes its oldest timestamp.
		cacheTimes.remove(key);
		logger.info("Evicting key {} for the cache {}", key, cacheIdentifier);
	}
	
	/**
	 * Returns the TimeStampDetail Map which contains the the timestamp and hitcount as key and value respectively
	 * @return TimeStampDetailMap
	 */
	public Map<Object,TimeStampDetail> getTsToHitCountMap() {
		return segmentData.getTsToHitCountMap();
	}

	/**
	 * Returns the TimeStampDetail map
	 * @param dataStore
	 */
	public NavigableMap<Object,TimeStampDetail> getTsToHitCountMap(DataStore dataStore) {
		return segmentData.getTsToHitCountMap(dataStore);
	}
	
	/**
	 * Empty Flash memory for cache
	 */
	public void emptyFlash() {
		segmentData.emptyFlash();
	}

	@Override
	public void putCompleted(Object key) {
		// Keeps cacheTimes in step with the data cache, so addNewSegments and evictTuples see
		// every stored key.
		cacheTimes.add(key);
	}
	
	protected abstract void stats(Map<String, ArrayList<Object>> filterjQGridParam, TotalStats totalStats);

	protected abstract List<Object> getAllKeys(Map<String, List<Object>> filterMap);

	protected abstract Long getTimestamp(Object key);

	private ByteBuffer copyByteBuffer(ByteBuffer byteBuffer, int limit) {
		// Copies bytes 0 to limit-1 of the backing array into a new array and wraps it. A limit
		// larger than the backing array makes System.arraycopy throw IndexOutOfBoundsException.
		byte []bytes = new byte[limit];
		System.arraycopy(byteBuffer.array(), 0, bytes, 0, limit);
		return ByteBuffer.wrap(bytes);
	}
	

	/**
	 * Utility method for getting tupleId of the given dimension values in a segment.
	 * @param dimensionValues
	 * @param segmentId
	 * @return Integer
	 */
	protected Integer getTupleID(Collection<Integer> dimensionValues, Integer segmentId) {
		
		// A null segment yields null. Otherwise the BiMap's inverse view looks up the tuple by
		// whole-list equality, so [3,7] and [7,3] are different tuples. Any exception is logged
		// and yields null, which getOrCreateTupleID then treats as a new tuple.
		if(segmentId == null) {
			return null;
		}
		
		Integer tupleId = null;
		try {
			tupleId = tuples.get(segmentId).getTupleDimensions().inverse().get(dimensionValues);
		} catch (Exception e) {
			logger.error("Exception recieved while getting tupleId from tuple map for segment " + segmentId, e);
		}
		return tupleId;
	}
	
	
	protected Integer getOrCreateTupleID(Collection<IDimension> dimensions, Collection<Integer> dimensionValues, long timestamp, Integer segmentId) {
		// An existing tuple only has its timestamp advanced; a new one is created under the write
		// lock.
		Integer tupleId = getTupleID(dimensionValues, segmentId);
		if(tupleId == null) {
			tupleId = addNewTupleId(dimensionValues, dimensions, timestamp, segmentId);
		} else {
			updateTupleTimestamp(segmentId, tupleId, timestamp);
		}
		return tupleId;
	}


	private void updateTupleTimestamp(int segmentId, int tupleId, long timestamp) {
		try {
			// Timestamps only move forward. For example, stored 100 and new 150 update memory and
			// disk, while new 90 changes nothing. A disk failure is logged after the memory update
			// has already happened.
			if((Long)tuples.get(segmentId).getTupleTimestamp().get(tupleId) < timestamp) {
				tuples.get(segmentId).update(tupleId, timestamp);
				if(rubixStoreFacade != null)
					rubixStoreFacade.updateTupleInfo(segmentId, timestamp, tupleId);
			}
		} catch (IOException e) {
			logger.error("Exception recieved while updating tupleInfo in disk", e);
		}
	}

	
	protected Integer addNewTupleId(Collection<Integer> dimensionValuesParam, Collection<IDimension> dimensions, long timestamp, Integer segmentId)
	{
			try{
				// The write lock makes lookup and creation a single step. Looking the list up
				// again here means two threads creating the same list end up with one id.
				getCacheDataReadWriteLock().writeLock().lock();
			
				Integer tupleId = getTupleID(dimensionValuesParam, segmentId);
				if(tupleId == null)
				{
				// getNextTupleID returns 1 for a segment with no counter, and otherwise one past
				// the last id issued.
				tupleId = getNextTupleID(segmentId);
				Iterator<Integer> dimValItr = dimensionValuesParam.iterator();
				// Dimensions and values are paired by iteration order, so both collections must
				// list dimensions in the same order.
				for(IDimension dimensionName : dimensions)
				{
					Integer dimensionValue = dimValItr.next();
					Map<Integer, Set<Integer>> dimensionTuple = dimensionTupleMap.get(dimensionName).get(segmentId);
					if(dimensionTuple == null)
					{
						dimensionTuple = new MemoryCompactIntObjectHashMap<Set<Integer>>();
						dimensionTupleMap.get(dimensionName).put(segmentId, dimensionTuple);
					}
					Set<Integer> tupleIDs = dimensionTuple.get(dimensionValue);
					if(tupleIDs == null)
					{
						tupleIDs = new MemoryCompactIntSet();
						dimensionTuple.put(dimensionValue, tupleIDs);
					}
					
					Map<Integer,Set<Integer>> segmentToTupleMap = inverseDimensionTupleMap.get(dimensionName).get(dimensionValue);
					if(segmentToTupleMap == null)
					{
						segmentToTupleMap = new MemoryCompactIntObjectHashMap<Set<Integer>>();
						inverseDimensionTupleMap.get(dimensionName).put(dimensionValue,segmentToTupleMap);
					}
					Set<Integer> tupleIds = segmentToTupleMap.get(segmentId);
					if(tupleIds== null)
					{
						tupleIds = tupleIDs;
						segmentToTupleMap.put(segmentId, tupleIds);
					}
					tupleIDs.add(tupleId);
				}
				Tuple tuple = tuples.get(segmentId);
				// Metadata accounting grows by the number of values; the tuple info is then
				// written to disk, and a failed write is logged while the in-memory tuple stays.
				tuple.add(tupleId, dimensionValuesParam, timestamp);
				segmentData.updateMetData(segmentId, dimensionValuesParam.size());
				if(isCacheable && rubixStoreFacade != null) {
					try {
						rubixStoreFacade.writeTupleInfo(segmentId, timestamp, tupleId, dimensionValuesParam);
					} catch (IOException e) {
						logger.error("Exception recieved while writing tupleInfo in disk", e);
					}
				}
			}
			
			// Returning here still releases the write lock in the finally block.
			if(!RubixProperties.EnableFilterCachingInRubixCache.getBooleanValue())
				return tupleId;
			
			// Builds one EQUAL condition per dimension from the new tuple's values for each cached
			// dimension set. It then looks up exactly that filter, so the id is appended only to
			// cached results of that single-value form; cached filters with other conditions or
			// several values are left unchanged.
			Map singleFilterMap = new HashMap();
			Iterator<Integer> valuesIterator = dimensionValuesParam.iterator();
			for(IDimension dim : dimensions)
			{
				singleFilterMap.put(dim, valuesIterator.next());
			}
			FilterObject filterObject = new FilterObject();
			Set<Set<IGenericDimension>> filterRequestKeySet = Utility.asLinkedHashSet(filterMap.keySet());
			for(Set<IGenericDimension> keySet : filterRequestKeySet)
			{
				Map<IGenericDimension,Collection<SingleFilter>> filterSet = new HashMap<IGenericDimension,Collection<SingleFilter>>();
				for(IGenericDimension dim : keySet)
				{
					Collection<SingleFilter> filters = FilterObject.newSingleFilterCollection();
					SingleFilter filter = filterObject.new SingleFilter();
					filter.setCondition(Condition.EQUAL);
					// getIDimension maps the generic dimension to the cube dimension whose value
					// the tuple carries; a dimension the tuple lacks yields a null value.
					filter.setValue((Integer)singleFilterMap.get(dim.getIDimension()));
					filters.add(filter);
					filterSet.put(dim, filters);
				}
				Map<Map<IGenericDimension, Collection<SingleFilter>> ,Map<Integer,Set<Integer>>> filterValuesMap = filterMap.get(keySet);
				if(filterValuesMap != null)
				{
					Map<Integer,Set<Integer>> segmentToTupleIdMap = filterValuesMap.get(filterSet);
					if(segmentToTupleIdMap != null)
					{
						// For example, a cached {first dimension = 5} and a new tuple with 5 in
						// segment 2 add the id to that result's segment 2 set, creating the set if
						// needed.
						Set<Integer> tupleIds = segmentToTupleIdMap.get(segmentId);
						if(tupleIds == null)
						{
							tupleIds = new HashSet<Integer>();
							segmentToTupleIdMap.put(segmentId, tupleIds);
						}
						tupleIds.add(tupleId);
					}
				}
			}
			return tupleId;
	}finally{
		getCacheDataReadWriteLock().writeLock().unlock();
	}
	}
	
	
	
	protected Map<Integer, Map<Integer, ArrayList<Integer>>> getTupleIDsFor(FilterRequest filter) {
		IMeasure firstMeasure = null;
		IDimension compDim = null;
		IGenericDimension compGenericDim = null;
		boolean hasFilterOnCompDimension = false;
		// For AVS measures, the first measure's compressed dimension, when filtered, is resolved
		// to its generic dimension and passed to commonTupleIDs as the dimension to handle
		// specially.
		if(Utility.isAVSMeasure(measureNames)) {
			firstMeasure = measureNames.iterator().next();
			compDim = firstMeasure.getCompressedDimension();
			hasFilterOnCompDimension = filter != null && filter.hasFilterOnDimension(compDim);
			if ( hasFilterOnCompDimension ) {
				Map<IDimension, IGenericDimension> dimensionToGenericDimensionMap = ConfigFactory.getInstance().getBean(IGenericConfig.class).getDimensionToGenericDimensionMap();
				compGenericDim = dimensionToGenericDimensionMap.get(compDim);
			}
		}
		
		Map<Integer, Map<Integer, ArrayList<Integer>>> tupleIDs = null;
		if ( filter != null && !filter.isEmptyOrNullFilter() ) {
			
			// All filter objects of one request add their tuples into a single map. Maps from
			// different requests are then combined with SegmentUtility.intersectAllTuples, the
			// first request seeding the result.
			for(FilterRequest filterRequest : filter.getFilterRequests())
			{
				Collection<FilterObject> filters = filterRequest.getFilters();
				
				if(filters == null || filters.size() == 0)
					continue;
				
				boolean canCached;
				if(filters.size() == 0)
					continue;
				Map<Integer, Map<Integer, ArrayList<Integer>>> internalTupleIDs = new MemoryCompactIntObjectHashMap<Map<Integer,ArrayList<Integer>>>();
				for ( FilterObject filterObject: filters ) {
					
					Map<IGenericDimension,Collection<SingleFilter>> singleFilterMap = filterObject.getSingleFilters();
					BloomFilter bloomFilter = filterObject.getBloomFilter();
					
					if ( singleFilterMap == null || singleFilterMap.isEmpty() )
						continue;

					// Caching applies only without a compressed-dimension filter, without a bloom
					// filter, and with filter caching enabled in the properties.
					if(!hasFilterOnCompDimension && bloomFilter == null && RubixProperties.EnableFilterCachingInRubixCache.getBooleanValue())
					{
						//NOT_EQUAL cannot be cached because if tuple match a not equal condition but still added to cache
						//because other filters do not match then what we are doing is we are caching a tuple which does not
						//logically belong to the filter list.
						canCached = true;
						for ( Map.Entry<IGenericDimension,Collection<SingleFilter>> dimensionFiltersEntry : singleFilterMap.entrySet() ) {
							for(SingleFilter singleFilter : dimensionFiltersEntry.getValue())
							{
								if(singleFilter.getCondition() == Condition.NOT_EQUAL)
								{
									canCached = false;
									break;
								}
							}
						}
						if(canCached)
						{
							// Two-level cache: the outer key is the set of filtered dimensions and
							// the inner key is the full filter map, each level bounded by its own
							// property.
							FilterCache map = filterMap.get(singleFilterMap.keySet());
							if(map == null)
							{
								map = new FilterCache(RubixProperties.MaxFilterSizeToBeCached.getIntValue());
								filterMap.put(singleFilterMap.keySet(), map);
							}
							// On a miss, commonTupleIDs fills internalTupleIDs and its result is
							// stored. On a hit, the stored segment map is added without
							// recomputing.
							if(!map.containsKey(singleFilterMap))
							{
								Map<Integer, Set<Integer>> commonTupleIDs = commonTupleIDs(singleFilterMap, null,null, internalTupleIDs);
								map.put(singleFilterMap, commonTupleIDs);
							}
							else
							{
								SegmentUtility.addAllTuples(internalTupleIDs, (Map) map.get(singleFilterMap), null);
							}
							continue;
						}
					}
					// Uncached path, which also handles bloom filters and the compressed
					// dimension.
					commonTupleIDs(singleFilterMap, bloomFilter,compGenericDim, internalTupleIDs);
				}
				if(tupleIDs == null)
				{
					tupleIDs = internalTupleIDs;
				}
				else
				{
					tupleIDs = SegmentUtility.intersectAllTuples(tupleIDs, internalTupleIDs);
				}
			}
		
		} else {
			
			tupleIDs = new MemoryCompactIntObjectHashMap<Map<Integer,ArrayList<Integer>>>();
			// No filter means every tuple of every segment is selected.
			SegmentUtility.getTupleMapFromAllTuples(tupleIDs, tuples,null); //Not single filter applied. Need all Tuples.
		}
 	 	return tupleIDs;
	}

	
	/**
	 * Given a singleFilterMap, adds the common tupleIDs to finalTupleIDs.
	 * @param singleFilterMap
	 * @param bloomFilter
	 * @param skipDim compressed dimension, allowed to have only a single EQUAL filter
	 * @param finalTupleIDs 
	 * @return segment to common tupleIDs map, or null if no filter was applicable
	 */
	private Map<Integer,Set<Integer>> commonTupleIDs(Map<IGenericDimension,Collection<SingleFilter>> singleFilterMap, BloomFilter bloomFilter, IGenericDimension skipDim, Map<Integer, Map<Integer, ArrayList<Integer>>> finalTupleIDs) {

		// Collects one segment-to-tuple-ids map per condition. Two filters on the same dimension
		// are intersected like filters on different dimensions, not united. The maps are
		// intersected smallest first, and the result is added into finalTupleIDs along with the
		// compressed-dimension value.
		List<Map<Integer, Set<Integer>>> listOfTupleIds = new ArrayList<Map<Integer, Set<Integer>>>(
				singleFilterMap.size());

		// This is the value of the compressed dimension. Needed ONLY if there
		// is a filter of type EQUALS on the compressed dimension
		Integer comDimValue = null;

		for (IGenericDimension dimensionName : singleFilterMap.keySet()) {
			Collection<SingleFilter> singleFilters = singleFilterMap	.get(dimensionName);

			if (Utility.isNullOrEmpty(singleFilters)) {
				continue;
			}

			// Compared by reference with the generic dimension resolved in getTupleIDsFor.
			if (skipDim != null && skipDim == dimensionName) {
				SingleFilter comDimSingleFilter = singleFilters.iterator().next();
				// The compressed dimension takes exactly one EQUAL filter; anything else throws
				// IllegalStateException. Its value is not looked up in the index but passed on to
				// SegmentUtility.
				if(singleFilters.size() > 1 || comDimSingleFilter.getCondition() != Condition.EQUAL)
				{
					throw new IllegalStateException("Only one EQUAL condition is supported for a compressed dimension");
				}
				comDimValue = comDimSingleFilter.getValue();
				// With a bloom filter on this compressed dimension, the tuples whose
				// filter-dimension values the bloom filter reports present are added as one more
				// map to intersect. Segments with no such tuples are left out of that map.
				if(bloomFilter != null && bloomFilter.getCompressedDimension() == skipDim.getIDimension())
				{
					Map<Integer, Map<Integer, Set<Integer>>> dimensionTuple = dimensionTupleMap.get(bloomFilter.getFilterDimension());
					
					Map<Integer, Set<Integer>> segmentTupleIdMap = new HashMap<Integer, Set<Integer>>();
					
					for(Entry<Integer, Map<Integer, Set<Integer>>> entry : dimensionTuple.entrySet()) {
						Set<Integer> dimValueSet = entry.getValue().keySet();
						Set<Integer> filteredDimValueSet = Utility.BLOOM_FILTER_OP.getPresentElements(bloomFilter.getValue().getJavaByteBuffer(), dimValueSet);
						
						Set<Integer> filteredTupleIds = new HashSet<Integer>();
						for(Object dimValue : filteredDimValueSet) {
							Set tupleIds = entry.getValue().get(dimValue);
							if(tupleIds != null) {
								filteredTupleIds.addAll(tupleIds);
							}
						}
						if(!filteredTupleIds.isEmpty()) {
							segmentTupleIdMap.put(entry.getKey(),filteredTupleIds);
						}
					}
					listOfTupleIds.add(segmentTupleIdMap);
				}

			}
			else
			{
			for (SingleFilter singleFilter : singleFilters) {
				Integer dimensionValue = singleFilter.getValue();
				Condition condition = singleFilter.getCondition();
				
				Map<Integer, Set<Integer>> applicableTupleIDs = condition.getTuples(dimensionValue, inverseDimensionTupleMap.get(dimensionName.getIDimension()));
				
				if (applicableTupleIDs == null) {
					// A null from the condition becomes an empty map, which makes the final
					// intersection empty.
					applicableTupleIDs = new HashMap<Integer, Set<Integer>>();
				}
				listOfTupleIds.add(applicableTupleIDs);
			}
			}
		}

		Map<Integer, Set<Integer>> commonTuplesIDs = null;
		// Intersect starting with the smallest set
		Collections.sort(listOfTupleIds, setSizeComparator);
		for ( Map<Integer, Set<Integer>> tupleIDs : listOfTupleIds ) {
			if ( commonTuplesIDs == null ) {
				commonTuplesIDs = new HashMap<Integer, Set<Integer>>(tupleIDs.size());
				// With a single map its sets are taken as they are; otherwise each set is copied
				// first, so the intersection step works on its own sets.
				if(listOfTupleIds.size() == 1)
				{
					commonTuplesIDs.putAll(tupleIDs);
					break;
				}
				for(Entry<Integer, Set<Integer>> entry : tupleIDs.entrySet()) {
					commonTuplesIDs.put(entry.getKey(),new HashSet<Integer>(entry.getValue()));
				}
			} else {
				SegmentUtility.segmentTupleIntersection(commonTuplesIDs, tupleIDs);
				// An empty result cannot grow, so the remaining maps are skipped.
				if(commonTuplesIDs.isEmpty()) {
					break;
				}
			}
		}
		// No condition produced a map, for example only empty filters or a compressed-dimension
		// filter without a bloom filter. Then every tuple is selected, still restricted by the
		// compressed-dimension value, and null is returned.
		if ( commonTuplesIDs == null )
                {
                 SegmentUtility.getTupleMapFromAllTuples(finalTupleIDs, tuples, comDimValue);
                 return null;
                }
		SegmentUtility.addAllTuples(finalTupleIDs, commonTuplesIDs, comDimValue);
		return commonTuplesIDs;			

	}


	protected int getNextTupleID(int segmentId) {
		// The counter stores the last id issued: absent gives 1 and stores 1, and stored 5 gives 6
		// and stores 6. The check and the update are separate steps; addNewTupleId calls this
		// under the write lock.
		int nextId = 1;
		if(nextTupleID.containsKey(segmentId)) {
			nextId =  nextTupleID.get(segmentId);
			nextId += 1;
			this.nextTupleID.put(segmentId, nextId);
		} else  {
			this.nextTupleID.put(segmentId, nextId);
		}
		return nextId;
	}
	
	@InstrumentMethod
	protected<M> Table createAggregateCds(Collection<Entry<Integer, Map<Integer, M>>> subtractedList, Collection<IDimension> dimensions, Collection<IMeasure> measures, long startTime, long endTime, Collection<Integer> measureIndicesList) {
		Table result=null;
		// One requested dimension aggregates by single value into a one-dimension table; any other
		// count aggregates by value list.
		switch(dimensions.size()) {
		case 1:
			Map<Integer, M> aggregate2 = aggregateOneDimension(subtractedList, dimensions.iterator().next(), measures, measureIndicesList);
			result = convertOneDimToAggregateCds(startTime, endTime, aggregate2, dimensions, measures);
			break;
		default:
			Map<Collection<Integer>, M> aggregate3 = aggregate(subtractedList, dimensions, measures, measureIndicesList);
			result = convertToAggregateCds(startTime, endTime, aggregate3, dimensions, measures);
			break;
		}
		return result;
	}


	@InstrumentMethod
	protected <M> Table convertZeroDimToAggregateCds(long startTime, long endTime, M input, Collection<IDimension> dimensionNames, Collection<IMeasure> measureNames) {
		@SuppressWarnings("unchecked")
		
		AggrTableImpl retVal = new AggrTableImpl(dimensionNames, measureNames, timeGranularity, 1, startTime, endTime);
		// A zero-dimension table has a single row, with an empty int[] as its key.
		if (isDoubleDataType) {
			retVal.addAggregate(new int[] {}, (double[])input);
		} else {
			retVal.addAggregate(new int[] {}, (ByteBuffer[])input);
		}
		return retVal;
	}

	@InstrumentMethod
	protected <M> Table convertOneDimToAggregateCds(long startTime, long endTime, Map<Integer, M> input, Collection<IDimension> dimensionNames, Collection<IMeasure> measureNames) {
		@SuppressWarnings("unchecked")
		
		AggrTableImpl retVal = new AggrTableImpl(dimensionNames, measureNames, timeGranularity, input.size(), startTime, endTime);
		// The cast follows isDoubleDataType, so values in the other representation throw
		// ClassCastException.
		if (isDoubleDataType) {
			for(Entry<Integer, M> e : input.entrySet()) {
				retVal.addAggregate(e.getKey(), (double[])e.getValue());
			}
		} else {
			for(Entry<Integer, M> e : input.entrySet()) {
				retVal.addAggregate(e.getKey(), (ByteBuffer[])e.getValue());
			}
		}
		return retVal;
	}

	@InstrumentMethod
	protected <M> Table convertToAggregateCds(long startTime, long endTime, Map<Collection<Integer>, M> input, Collection<IDimension> dimensionNames, Collection<IMeasure> measureNames) {
		@SuppressWarnings("unchecked")
		
		AggrTableImpl retVal = new AggrTableImpl(dimensionNames, measureNames, timeGranularity, input.size(), startTime, endTime);
		// FastInts.toArray turns each value-list key into the int[] key AggrTableImpl expects.
		if (isDoubleDataType) {
			for(Entry<Collection<Integer>, M> e : input.entrySet()) {
				retVal.addAggregate(FastInts.toArray(e.getKey()), (double[])e.getValue());
			}
		} else {
			for(Entry<Collection<Integer>, M> e : input.entrySet()) {
				retVal.addAggregate(FastInts.toArray(e.getKey()), (ByteBuffer[])e.getValue());
			}
		}
		return retVal;
	}
	
	protected <M> Table convertToTimeseriesCds(long startTime, long endTime, Map<Collection<Integer>, M> input, Collection<IDimension> dimensionNames, Collection<IMeasure> measureNames, long timeGranularity2) {
		@SuppressWarnings("unchecked")
		
		TimeseriesTableImpl retVal = null;
		// Granularity comes from the timeGranularity2 argument, not the cache's own field; each
		// value must be a map from time to measure array.
		retVal = new TimeseriesTableImpl(dimensionNames, measureNames, TimeGranularity.getTimeGranularity(timeGranularity2), input.size(), startTime, endTime);

		if (isDoubleDataType) {
			for(Entry<Collection<Integer>, M> e : input.entrySet()) {
				retVal.addTimeSeries(FastInts.toArray(e.getKey()), (Map<Long, double[]>)e.getValue());
			}
		} else {
			for(Entry<Collection<Integer>, M> e : input.entrySet()) {
				retVal.addTimeSeriesBitArray(FastInts.toArray(e.getKey()), (Map<Long, ByteBuffer[]>)e.getValue());
			}
		}
		return retVal;
	}

	protected <M> M aggregateZeroDimension(Collection<Entry<Integer, M>> tupleMeasures, Collection<IMeasure> measuresCollection) {
		// Starts from a freshly initialized array and folds every tuple into it. With
		// measureIndices [2,0], result slot 0 folds column 2 and slot 1 folds column 0.
		int []measureIndices = Utility.getIndices(measuresCollection, measureNames);
		ArrayList<IMeasure> measures = Lists.newArrayList(measuresCollection);
		Object aggrM = null;
		if(isDoubleDataType) {
			aggrM = Utility.createInitialisedDoubleArray(measures);
		} else {
			aggrM = Utility.createInitialisedByteBuffer(measures);
		}
		
		for(Entry<Integer, M> e : tupleMeasures) {
			Object m = e.getValue();
			if(isDoubleDataType) {
				computeDoubleMeasures((double[])aggrM, (double[])m, measureIndices, measures, null, null, DataMergeType.VERTICAL);
			} else {
				computeByteBufferMeasures((ByteBuffer[])aggrM, (ByteBuffer[])m, measureIndices, measures, null);
			}
		}
		return (M)aggrM;
	}
	
	protected <M> Map<Integer, M> aggregateOneDimension(Collection<Entry<Integer, Map<Integer, M>>> tupleMeasures, IDimension dimension, Collection<IMeasure> measuresCollection, Collection<Integer> measureIndicesList) {
		Map<Integer, M> result = new HashMap<Integer, M>();
		// The dimension's position in dimensionTupleMap key order picks its value from each
		// tuple's list. For example, with position 0, tuples [5,9] and [5,2] are grouped under 5.
		int dimensionIndex = Utility.getIndex(dimension, dimensionTupleMap.keySet());
		// A non-empty measureIndicesList is used as given; otherwise positions are derived from
		// the requested measures.
		int[] measureIndices = CollectionUtils.isNotEmpty(measureIndicesList) ? Ints.toArray(measureIndicesList) : getIndices(measuresCollection, measureNames);
		ArrayList<IMeasure> measures = Lists.newArrayList(measuresCollection);
		
		Map<Integer, List<ByteBuffer[]>> alltupleMeasures = new HashMap<Integer, List<ByteBuffer[]>>();
		for(Entry<Integer, Map<Integer, M>> e : tupleMeasures) {
			
			// Segments and tuple ids that have no Tuple entry, for example after eviction, are
			// skipped instead of failing the lookup.
			if(!tuples.containsKey(e.getKey())) {
				continue;
			}
			
			for(Entry<Integer, M> tupleEntry : e.getValue().entrySet()) {
				
				if(!tuples.get(e.getKey()).getTupleDimensions().containsKey(tupleEntry.getKey())) {
					continue;
				}
				
				Integer dimensionValue = Utility.getSelectedValue(dimensionIndex, tuples.get(e.getKey()).getTupleDimensions()
						.get(tupleEntry.getKey()));
				Object aggrM = result.get(dimensionValue);
				Object m = tupleEntry.getValue();
				// Double data is folded as it arrives, with the first array seen for a value
				// becoming its accumulator.
				if(aggrM == null && isDoubleDataType) {
					result.put(dimensionValue, (M)m);
				} else if(isDoubleDataType) {
					computeDoubleMeasures((double[])aggrM, (double[])m, measureIndices, measures, Lists.newArrayList(dimension), Lists.newArrayList(dimensionValue), DataMergeType.VERTICAL);
				}
				else
				{
					// ByteBuffer data is only collected per value here and combined in one
					// Utility.computeAll call after the loop.
					if(aggrM == null){
						result.put(dimensionValue,(M)m);
						List tempList = new ArrayList<ByteBuffer[]>();
						tempList.add((ByteBuffer[])m);
						alltupleMeasures.put(dimensionValue,tempList);
					}
					else{
						alltupleMeasures.get(dimensionValue).add((ByteBuffer[])m);
					}
				}
			}
		}//Ends of Tuple Loop
		
		if(!isDoubleDataType){
			for(Entry<Integer, List<ByteBuffer[]>> entry : alltupleMeasures.entrySet()){
				M aggrM = (M)Utility.computeAll(measures,(List)entry.getValue(),measureIndices,DataMergeType.VERTICAL,null,null,null);
				
				result.put(entry.getKey(),aggrM);
			}
		}//Ends of If
		return result;
	}
	
	
	protected <K> int[] getIndices(
			Collection<K> collection,
			Collection<K> collectionReference) {
		return Utility.getIndices(collection, collectionReference);
	}

	
	protected <M> Map<Collection<Integer>, M> aggregate(Collection<Entry<Integer, Map<Integer, M>>> tupleMeasures,
			Collection<IDimension> dimensionsCollection, Collection<IMeasure> measuresCollection, Collection<Integer> measureIndicesList) {
		
		Map<Collection<Integer>, M> result = new HashMap<Collection<Integer>, M>();
		// Like aggregateOneDimension, but groups by the list of requested dimension values, so
		// tuples that agree on every requested dimension merge into one row.
		int[] dimensionIndices = Utility.getIndices(dimensionsCollection, dimensionTupleMap.keySet());
		int[] measureIndices = CollectionUtils.isNotEmpty(measureIndicesList) ? Ints.toArray(measureIndicesList) : getIndices(measuresCollection, measureNames);
		ArrayList<IMeasure> measures = getMeasureList(measuresCollection);
		
		Map<Collection<Integer>, List<ByteBuffer[]>> alltupleMeasures = new HashMap<Collection<Integer>, List<ByteBuffer[]>>();
		for(Entry<Integer, Map<Integer, M>> e : tupleMeasures) {
			
			if(!tuples.containsKey(e.getKey())) {
				continue;
			}
			
			for(Entry<Integer, M> tupleEntry : e.getValue().entrySet()) {
				
				if(!tuples.get(e.getKey()).getTupleDimensions().containsKey(tupleEntry.getKey())) {
					continue;
				}
				
				List<Integer> trimmedDimensionsValueList = Utility.getSelectedValues(
						dimensionIndices, tuples.get(e.getKey()).getTupleDimensions()
								.get(tupleEntry.getKey()));
				Object aggrM = result.get(trimmedDimensionsValueList);
				Object m = tupleEntry.getValue();
				if(aggrM == null && isDoubleDataType) {
					result.put(trimmedDimensionsValueList, (M)m);
				} else if(isDoubleDataType) {
					computeDoubleMeasures((double[])aggrM, (double[])m, measureIndices, measures, dimensionsCollection, trimmedDimensionsValueList, DataMergeType.VERTICAL);
				}
				else
				{
					if(aggrM == null){
						result.put(trimmedDimensionsValueList,(M)m);
						List tempList = new ArrayList<ByteBuffer[]>();
						tempList.add((ByteBuffer[])m);
						alltupleMeasures.put(trimmedDimensionsValueList,tempList);
					}
					else{
						alltupleMeasures.get(trimmedDimensionsValueList).add((ByteBuffer[])m);
					}
				}
			}
		}//Ends of Tuple loop
		
		if(!isDoubleDataType){
			for(Entry<Collection<Integer>, List<ByteBuffer []> > entry : alltupleMeasures.entrySet()){
				M aggrM = (M)Utility.computeAll(measures,(List)entry.getValue(),measureIndices,DataMergeType.VERTICAL,null,null,null);
				
				result.put(entry.getKey(),aggrM);
			}
		}
		//Ends of If
		return result;
	}



	protected ArrayList<IMeasure> getMeasureList(Collection<IMeasure> measuresCollection) {
		// Returns a new list each call, so callers can index measures by position.
		return Lists.newArrayList(measuresCollection);
	}

	protected void computeByteBufferMeasures(
			ByteBuffer[] trimmedMeasureValues, ByteBuffer[] measureValues,
			int[] measureIndices, ArrayList<IMeasure> measures, ArrayList<Integer> compDimFilterValues) {
		
		// Slot i folds column measureIndices[i] using measure i's binary function;
		// compDimFilterValues is passed through unchanged.
		int i = 0;
		for(int measureIndex : measureIndices) {
			trimmedMeasureValues[i] = measures.get(i).getBinaryFunction().computeVertical(trimmedMeasureValues[i], measureValues[measureIndex], compDimFilterValues);
			i++;
		}
		
	}

	protected <N> void computeDoubleMeasures(double[] trimmedMeasureValues, ByteBuffer measureValues, int[] measureIndices, ArrayList<IMeasure> measures, Collection<IDimension> dimensionsCollection, Collection<Integer> dimensionsValueList, DataMergeType mergeType) {
		int i = 0;
		for(int measureIndex : measureIndices) {
			// Each measure takes 8 bytes, so measure index 3 is read from byte offset 24.
			trimmedMeasureValues[i] = measures.get(i).getAggregationFunction().compute(trimmedMeasureValues[i], measureValues.getDouble(measureIndex*8), new AggregationContext(dimensionsValueList, dimensionsCollection,mergeType));
			i++;
		}
	}

	protected <M> void computeDoubleMeasures(double[] trimmedMeasureValues, double[] measureValues, int[] measureIndices, ArrayList<IMeasure> measures, Collection<IDimension> dimensionsCollection, Collection<Integer> dimensionsValueList, DataMergeType mergeType) {
		int i = 0;
		for(int measureIndex : measureIndices) {
			// A new AggregationContext per measure gives the aggregation function the grouped
			// dimension values and the merge type.
			trimmedMeasureValues[i] = measures.get(i).getAggregationFunction().compute(trimmedMeasureValues[i], measureValues[measureIndex], new AggregationContext(dimensionsValueList, dimensionsCollection,mergeType));
			i++;
		}
	}

	/** returns a Map of segmentId ==> ( Map of tupleID ==> measure )
	 * @param <T>
	 * @param measures
	 * @param maxTimestamp
	 */
	protected <T> Map<Integer, Map<Integer, T>> resolveDimensionValuesToTupleID(
			Map<Collection<Integer>, T> measures, long maxTimestamp) {
		
		// The segment comes from inverseSegments, which breakDataToSegments fills for incoming
		// rows. maxTimestamp is stored as the timestamp of every created or updated tuple.
		Map<Integer, Map<Integer,T>> inputTupleMeasureMap = new HashMap<Integer, Map<Integer,T>>();
		Set<IDimension> dimensionNames = new LinkedHashSet<IDimension>(dimensionTupleMap.keySet());
		
		for(Entry<Collection<Integer>, T> entry : measures.entrySet()) {
			Collection<Integer> dimensionValues = entry.getKey();
			Integer segmentId = this.inverseSegments.get(dimensionValues);
			Integer tupleId = getOrCreateTupleID(dimensionNames, dimensionValues, maxTimestamp, segmentId);
			Map<Integer,T> tempMap =inputTupleMeasureMap.get(segmentId); 
			if(tempMap == null) {
				// Sizing hint: 1000 rows over 4 owned segments give initial room for 250 per
				// segment.
				tempMap = new THashMap<Integer,T>(measures.size()/segments.size());
				inputTupleMeasureMap.put(segmentId, tempMap);
			}
			tempMap.put(tupleId, entry.getValue());
		}
		return inputTupleMeasureMap;
	}

	/*
	 * Same function is exposed in the bean as "put" for user of rubix cache
	 */
	@InstrumentMethod
	public boolean put(LinkedHashMap<IDimension, Integer> keyMap, long startTime, long endTime, AggregatedData measures, int version, Map<Object, Object> cachedElement, QueryOptionalParam params, long aggrInterval) {
		// The cachedElement map is set for the duration of this call and reset to null in finally.
		// A version other than the current one rejects the data before any work is done.
		CacheUtils.setCachedElement(cachedElement);
		try {
			if(version != getVersion()) {
				logger.warn("Error inserting in {}, version has changed from {} to {}", cacheIdentifier, version, getVersion());
				return false;
			}
			// Single-entity caches skip segment routing; every other type first assigns each new
			// row a segment.
			if(!this.type.isSingleEntity()) {
				breakDataToSegments(keyMap, measures);
			}
			return this.put(keyMap, startTime, endTime, measures, params, aggrInterval);
		} finally {
			CacheUtils.setCachedElement(null);
		}
		
	}
	
	
	protected <T> void breakDataToSegments(Map<IDimension, Integer> keyMap,
			AggregatedData measures) {
		
		// Time-series data is routed when present; otherwise aggregate data is. Rows already in
		// inverseSegments keep their segment. A non-distributed cache sends each new row to
		// Integer.MAX_VALUE.
		Map<List<Integer>, T> dataValue;
		if(measures.getTimeseries() != null) {
			dataValue = (Map<List<Integer>, T>) measures.getTimeseries();
		}
		else {
			dataValue = (Map<List<Integer>, T>) measures.getAggregate();
		}
		
		Map<IDimension, Integer> dimToIndex = new HashMap<IDimension, Integer>();
		int index = 0;
		for(IDimension dim: dimensionNames) {
			dimToIndex.put(dim, index);
			index++;
		}
		
		// One key list is cleared and reused for every row.
		List<Integer> key = new ArrayList<Integer>();
		
		for(Entry<List<Integer>, T> entry: dataValue.entrySet()) {
			
			if(inverseSegments.containsKey(entry.getKey())) {
				continue;
			}
			
			if(isDistributedCache == false) {
				inverseSegments.put(entry.getKey(), Integer.MAX_VALUE);
				continue;
			}
			
			key.clear();

			List<Integer> dimValues = (List<Integer>)entry.getKey();
			// Distribution values come from the row by dimension position, or from keyMap for
			// dimensions not in the row. For example, dimensions [A,B,C], distribution keys [B,D],
			// row [1,2,3] and keyMap {D:9} give key [2,9]. A missing value throws
			// NullPointerException naming the row.
			for(IDimension dim: distributionKeys) {
				Integer value = null;
				if(dimToIndex.containsKey(dim)) {
					value = dimValues.get(dimToIndex.get(dim));
				} else {
					value = keyMap.get(dim);
				}
				if(value == null) {
					throw new NullPointerException(dim + " is null for record " + entry.getKey() );
				}
				key.add(value);
			}
			
			int segment = RubixDistribution.getInstance().getSegmentIdForKey(key);
			
			inverseSegments.put(entry.getKey(), segment);
		}
		
	}
	
	
	protected abstract boolean put(LinkedHashMap<IDimension, Integer> keyMap,
			long startTime, long endTime, AggregatedData measures,
			QueryOptionalParam params, long aggrInterval);

	protected void put(Object key, Object value) {
		//need not sync data by default
		put(key, value, RubixProperties.CachePersistToDisk.getBooleanValue(), false, false);
	}
	
	protected void put(Object key, Object value, boolean putInStore) {
		put(key, value, putInStore, false, false);
	}
	
	private void put(Object key, Object value, boolean putInStore, boolean forcePut) {
		put(key, value, putInStore, forcePut, false);
	}
	
	/**
	 * param is accepted but not passed on.
	 */
	protected void put(Object key, Object value, boolean putInStore, boolean forcePut, boolean disableSync, QueryOptionalParam param) {
		put(key, value, putInStore, forcePut, disableSync);
	}
	
	@InstrumentMethod
	protected void put(Object key, Object value, boolean putInStore, boolean forcePut, boolean disableSync) {
		// Targets this cache's own data cache and stores the value in memory.
		put(key, value, putInStore, forcePut, disableSync, segmentData, true);
	}
	
	protected void put(Object key, Object value, boolean putInStore, boolean forcePut, boolean disableSync, RubixDataCache<N,M> dataCache, boolean putInCache) {
		put(key, value, putInStore, forcePut, disableSync, dataCache, putInCache, null);
	}
	
	@SuppressWarnings("unchecked")
	@InstrumentMethod
	protected void put(Object key, Object value, boolean putInStore, boolean forcePut, boolean disableSync, RubixDataCache<N,M> dataCache, boolean putInCache, Object filterData) {
		try {
			// A thread not holding the mutex must already hold the read lock. It gives that lock
			// up because ReentrantReadWriteLock cannot upgrade a read lock to a write lock, and
			// re-takes it in finally. Unlocking a read lock the thread does not hold throws
			// IllegalMonitorStateException. Initialization holds the mutex and the write lock, so
			// it re-enters the write lock directly.
			if(!getCacheMutexLock().isHeldByCurrentThread()) {
				getCacheDataReadWriteLock().readLock().unlock();
			}
			getCacheDataReadWriteLock().writeLock().lock();
			
			Map<Integer, Object> val = (Map<Integer, Object>) value;
			
			Set<Integer> segments = getSegments();
			// Missing owned segments get empty maps, so every stored value covers all segments,
			// which fetchDataFromDisk and putInit later require.
			for(Integer segment: segments) {
				if(!val.containsKey(segment)) {
					val.put(segment, new THashMap<Integer, N>());
				}
			}
			
			convertToMemoryCacheCompactObject(val);
			
			// When a cachedElement map is set, the key is recorded with the full value. With
			// filterData, it is recorded with the filtered data instead and added to the
			// filter_key set.
			Map cachedElement = CacheUtils.getCachedElement();
			if(cachedElement != null) {
				if(filterData == null) {
					cachedElement.put(key, val);
				} else {
					Set filterKeys = (Set) cachedElement.get(filter_key);
					if(filterKeys == null) {
						filterKeys = new HashSet<Object>();
						cachedElement.put(filter_key, filterKeys);
					}
					filterKeys.add(key);
					cachedElement.put(key, filterData);
				}
			}
			
			// Without forcePut, a view change or a held system lock rejects the put. The
			// cachedElement map has already been updated at that point.
			if(!forcePut) {
				if(RubixDistribution.getInstance().isRubixClusterViewChangeInProgress()) {
					throw new ViewChangeInProgressException(RubixExceptionConstants.VIEW_CHANGE_IN_PROGRESS.toString(),"Cluster view change is in progress. Stale queries won't be served");
				}
				if(RubixDistribution.getInstance().isSystemLockHeld()) {
					logger.info("Current node is locked, Please retry after some time");
					throw new RubixException(RubixExceptionConstants.ADAPTIVE_EVICTION_IN_PROGRESS.name(), "Current node is locked, Please retry after some time");
				}
			}
			
			//If putInCache is false, only record the key, the data is neither put in cache nor on disk
			if(!putInCache) {
				// Only the key is recorded; no data goes to memory or disk.
				dataCache.putInPersisTimeKeyMap(key);
				return;
			}
			
			long startTime = System.currentTimeMillis();
			// A failed disk write is logged, and the data still goes into memory.
			if (putInStore && isCacheable) {
				try {
					rubixStoreFacade.write(key, val, disableSync);
					if (logger.isDebugEnabled()) {
						long endTime = System.currentTimeMillis();
						int tupleCount = getTupleCountObj(val);
						logger.debug("Time Taken to put tuple Data to Disk with tuple count " + tupleCount + " is = " + (endTime - startTime));
					}
				} catch (IOException e) {
					logger.error("Unable to write cache data in disk", e);
				}
			}
			dataCache.put(key, val, forcePut);
			notifyObservers(CacheEvent.PUT);
		} finally {
			getCacheDataReadWriteLock().writeLock().unlock();
			if(!getCacheMutexLock().isHeldByCurrentThread()) {
				getCacheDataReadWriteLock().readLock().lock();
			}
		}
	}
	
	/**
	 * This method converts map data for which the data can come in different format like double, compacted mip
	 * into memory cache compact object
	 * @param val
	 */
	protected void convertToMemoryCacheCompactObject(Map<Integer, Object> val) {
		
		// Each segment's raw tuple map is wrapped once; already-wrapped entries are left
		// untouched. ByteBuffer measures are trimmed. Double tuples whose measures are all zero
		// are dropped when removeZeroTuple is set, so [0.0, 0.0] goes and [0.0, 1.5] stays. The
		// property value "os" selects the OS store, and anything else selects the heap.
		for(Entry<Integer, Object> entry : val.entrySet())
		{
			if(!(entry.getValue() instanceof MemoryCompactCacheObject))
			{
				if(!isDoubleDataType)
				{
					Map tuples = (Map)entry.getValue();
					Iterator<Integer> itr = tuples.keySet().iterator();
					while(itr.hasNext())
					{
						Integer index = itr.next();
						Utility.trimByteBuffer((ByteBuffer[])tuples.get(index), measureNames);
					}
				} else {
					if(removeZeroTuple)
					{
						Map tuples = (Map)entry.getValue();
						Iterator itr = tuples.entrySet().iterator();
						while(itr.hasNext())
						{
							Entry entry1 = (Entry)itr.next();
							if(Utility.isAllZero((double[])entry1.getValue()))
								itr.remove();
						}
					}
				}
				DataStore store = null;
				if(RubixProperties.CacheDataTobeSaved.getValue().equals("os"))
					store = DataStore.OS;
				else
					store = DataStore.HEAP;
				entry.setValue(new MemoryCompactCacheObject((Map<Integer,Object>)entry.getValue(), measureNames.size(), isDoubleDataType, store));
			}
		}
	
	}

	/**
	 * Observers are shared by all caches, and notifyObservers passes null as the Observable.
	 */
	public static void registerObserver (Observer observer) {
		observers.add(observer);
	}

	public static void removeObserver (Observer observer) {
		observers.remove(observer);
	}
	
	public static void notifyObservers (Object event) {
		for(Observer o: observers) {
			o.update(null, event );
		}
	}

	private Set<Long> extractTimestamps (Collection<Object> timestamps) {
		// Keys resolve to timestamps through the abstract getTimestamp, and keys with the same
		// time collapse into one entry.
		Set<Long> timestampsLong = new HashSet<Long>();
		for(Object ts : timestamps) {
			Long time = getTimestamp(ts);
			timestampsLong.add(time);
		}
		return timestampsLong;
	}

	public void evictTuples() {
		// The cut-off is the last persisted bin time minus the longest retention span, granularity
		// × points. For example, last bin 10000 and retention {60:100, 3600:2} give spans 6000 and
		// 7200, so the cut-off is 2800. The oldest disk key and the oldest cached key can only
		// move it earlier.
		long lastBinTs = Controller.getInstance().getLastBinPersistedTime(binClass, BinSource.getDefault().name(), 4);
		EvictionDetails evicitionDetails = getEvictionDetails();
		Map<Long, Integer> retentionMap = null;
		if(RubixCacheFactory.useFlash()) {
			retentionMap = evicitionDetails.getAllRetentionPoints();
		} else {
			retentionMap = evicitionDetails.getMemoryAndDiskRetentionPoints();
		}
		long currentIntersectMaxLevel = 0;
		for(Entry<Long, Integer> entry :retentionMap.entrySet()){
			currentIntersectMaxLevel = Math.max(entry.getKey() * entry.getValue(), currentIntersectMaxLevel);
		}
		int count =0;
		long minTs = lastBinTs - currentIntersectMaxLevel;
		if( rubixStoreFacade != null) {
			Set<Object> diskTsList = rubixStoreFacade.getAllKeys();
			Set<Long> diskTsListLong = extractTimestamps(diskTsList);
			if(!diskTsListLong.isEmpty()){
				minTs = Math.min(minTs, Collections.min(diskTsListLong));
			}
		}
		
		Set<Long> timeStamps = extractTimestamps(cacheTimes);
		if(!timeStamps.isEmpty()) {
			minTs = Math.min(minTs, Collections.min(timeStamps));
		}
		
		// For each owned segment, tuples the Tuple drops for the cut-off are deleted from disk
		// tuple info and then removed from every forward and inverse index set.
		for(int segmentId: segments)
		{
			Tuple tuple = tuples.get(segmentId);
			Set<Integer> evictedTuples = tuple.remove(minTs, inverseSegments, segmentData);
			count += evictedTuples.size();
			
			if( rubixStoreFacade != null) {
				rubixStoreFacade.deleteTupleInfo(segmentId ,evictedTuples);
			}
			
			if(!evictedTuples.isEmpty())
			{
				for(Entry<IDimension,Map<Integer,Map<Integer,Set<Integer>>>> entry : dimensionTupleMap.entrySet())
				{
					Map<Integer,Map<Integer,Set<Integer>>> tupleMap = entry.getValue();
					Map<Integer,Map<Integer,Set<Integer>>> inverseTupleMap = inverseDimensionTupleMap.get(entry.getKey());
					Map<Integer,Set<Integer>> dimensions = tupleMap.get(segmentId);
					for(Set<Integer> set : dimensions.values())
						set.removeAll(evictedTuples);
					for(Map<Integer,Set<Integer>> inverse : inverseTupleMap.values())
						if(inverse.get(segmentId) !=null)
						inverse.get(segmentId).removeAll(evictedTuples);
				}
			}
		}
		logger.info("Purged {} total tuples from cache - {} ", count, cacheIdentifier);
	}
	
	/**
	 * Returns the data only if nothing is missing for the requested range, otherwise null.
	 * @param keyMap
	 * @param startTime
	 * @param endTime
	 * @param filterRequest
	 * @param dimensions
	 * @param measures
	 * @param requestDataType
	 * @param param
	 * @param cachedElement
	 */
	@InstrumentMethod
	public Table tryGet(LinkedHashMap<IDimension, Integer> keyMap,long startTime, long endTime, FilterRequest filterRequest, Collection<IDimension> dimensions, 
			Collection<IMeasure> measures, RequestDataType requestDataType, QueryOptionalParam param, Map<Object, Object> cachedElement) {
		// The stats aspect of this cache's kind advises the execution: before, after returning and
		// after throwing.
		JoinPoint joinPoint = Factory.makeJP(ajc$tjp_0, this, this, new Object[] { keyMap, Conversions.longObject(startTime),
				Conversions.longObject(endTime), filterRequest, dimensions, measures, requestDataType, param, cachedElement });
		// The stats object is picked by runtime type: single-entity first, then tree, and point
		// for every other cache. The query count and request duration are recorded before the body
		// runs. An exception is counted and rethrown unchanged. Records and hits are counted on
		// the result, even when it is null.
		CacheDetailsTemplate stats = this instanceof SingleEntityRubixCache ? SingleEntityRubixCacheStats.aspectOf()
				: this instanceof TreeRubixCache ? TreeRubixCacheStats.aspectOf() : PointRubixCacheStats.aspectOf();
		stats.incrementQueryCount();
		stats.incrementRequestDuration(joinPoint.getArgs());
		Table retVal;
		try {
			retVal = tryGetBody(keyMap, startTime, endTime, filterRequest, dimensions, measures, requestDataType, param, cachedElement);
		} catch (Throwable t) {
			stats.exceptionFromCache();
			throw rethrow(t);
		}
		stats.incrementResponseRecords(retVal);
		stats.incrementCacheHitCount(retVal);
		return retVal;
	}

	private Table tryGetBody(LinkedHashMap<IDimension, Integer> keyMap,long startTime, long endTime, FilterRequest filterRequest, Collection<IDimension> dimensions, 
			Collection<IMeasure> measures, RequestDataType requestDataType, QueryOptionalParam param, Map<Object, Object> cachedElement) {

		// Under the read lock, data is returned only when getMissingRanges reports nothing
		// missing. Otherwise, or when get throws, the result is null. The read lock stays held
		// during get, which is the case put's lock handling expects.
		try {
			cacheDataReadWriteLock.readLock().lock();
			
			Map<Long, Intervals> missingTimeSeriesranges = getMissingRanges(keyMap, startTime, endTime, requestDataType, param, cachedElement, filterRequest);
			
			if(missingTimeSeriesranges.isEmpty()) {
					
				Table retVal = null;
				try {
					retVal = get(keyMap, startTime, endTime, filterRequest, dimensions, measures, requestDataType, param, cachedElement);
				} catch (Exception e) {
					logger.warn("Returning null as got exception while trying get for cache " + cacheIdentifier,e);
		
				}
				
				return retVal;
			}
		} finally {
			cacheDataReadWriteLock.readLock().unlock();
		}
		
		return null;
	}
	
	protected void checkDimensionMismatch(FilterRequest filterRequest,
			Collection<IDimension> dimensions) {
		// Only warns. For example, 10 cube dimensions, 6 distinct requested ones and an allowed
		// difference of 3 give 4 > 3, so a warning is logged. A request with more dimensions than
		// the cube gives a negative difference and no warning.
		Set<IDimension> allDims = new HashSet<IDimension>();
		allDims.addAll(dimensions);
		// dump asks with no filter
		if (filterRequest != null) {
			allDims.addAll(filterRequest.getDimensions());
		}
		Set<IDimension> cubeDimensionSet = dimensionTupleMap.keySet();
		
		if(cubeDimensionSet.size() - allDims.size() > RubixProperties.AllowedDimensionSetDifference.getIntValue()) {
			logger.warn("Cache {}, request dimension set {} does not match the cube dimension set {}", cacheIdentifier, allDims, cubeDimensionSet);
		}
		
	}

	@InstrumentMethod
	public final Table get(LinkedHashMap<IDimension, Integer> keyMap, long startTime,
			long endTime, FilterRequest filterRequest, Collection<IDimension> dimensions,
			Collection<IMeasure> measures, RequestDataType requestDataType,
			QueryOptionalParam param, Map<Object, Object> cachedElement) {
		//Warn if the requested dimensions differ too much from the cube dimensions
		checkDimensionMismatch(filterRequest, dimensions);
		
		// The cachedElement map is visible to the abstract get only during this call and is reset
		// to null in finally, even on exceptions.
		CacheUtils.setCachedElement(cachedElement);
		try {
			return get(keyMap, startTime, endTime, filterRequest, dimensions, measures, requestDataType, param);
		} finally {
			CacheUtils.setCachedElement(null);
		}
	}
	
	protected abstract Table get(LinkedHashMap<IDimension, Integer> keyMap, long startTime,
			long endTime, FilterRequest filterRequest, Collection<IDimension> dimensions,
			Collection<IMeasure> measures, RequestDataType requestDataType,
			QueryOptionalParam param);
	
	/**
	 * Generates a new filter request from the filter request and key map given. The dimensions that are in the 
	 * key map but not present in the filter are added to the filter request. The final filter request is returned.
	 * 
	 * @param keyMap
	 * @param filterRequest
	 */
	protected FilterRequest getModifiedFilterRequest(LinkedHashMap<IDimension, Integer> keyMap, FilterRequest filterRequest) {
		// A null filter or key map returns the filter unchanged; otherwise a copy is made that
		// also covers the key map's dimensions.
		if(filterRequest == null || keyMap == null) {
			return filterRequest;
		}
		FilterRequest newFilterRequest = filterRequest.copy(keyMap.keySet());
		return newFilterRequest;
	}
	
	public Map<Long, Intervals> getMissingRanges(LinkedHashMap<IDimension, Integer> keyMap, long startTime, long endTime, RequestDataType requestDataType, QueryOptionalParam param, Map<Object, Object> cachedElement, FilterRequest filterRequest) {
		// Same pattern as get: the cachedElement map is set for the abstract lookup and cleared in
		// finally.
		CacheUtils.setCachedElement(cachedElement);
		try {
			return getMissingRanges(keyMap, startTime, endTime, requestDataType, param, filterRequest);
		} finally {
			CacheUtils.setCachedElement(null);
		}
	}
	
	protected abstract Map<Long, Intervals> getMissingRanges(
			LinkedHashMap<IDimension, Integer> keyMap, long startTime,
			long endTime, RequestDataType requestDataType,
			QueryOptionalParam param, FilterRequest filterRequest);
	
	protected Map<Integer, Map<Integer, N>> fetchDataFromDisk(Object key, Map<Integer, Map<Integer, ArrayList<Integer>>> tupleIds) {
		
		// Reads the key for every owned segment and stores it in memory without rewriting it to
		// disk. An empty read gives null. A missing segment, a read exception, unknown tuple ids
		// or a null fetched key delete the key's disk data and give null.
		if (rubixStoreFacade == null || isCacheable == false) {
			return null;
		}
		long startTime = System.currentTimeMillis();
		Map<Integer, Object> element = null;
		try {
			Set<Integer> segments = getSegments();
			element = rubixStoreFacade.read(key, segments);
			if(element.isEmpty())
				return null;
			// For example, owned {1,2,3} with disk data for {1,3} is treated as corrupt.
			if(!element.keySet().containsAll(segments)) {
				logger.warn("Cache Data is not present for all segments {} segments present in value are {}cache point {} cache:{}", segments, element.keySet(), key, cacheIdentifier.toString());
				rubixStoreFacade.removeCorruptDataForKey(key);
				return null;
			}			
		} catch (Exception e) {
			logger.warn("IOException occured while fetching data from disk. Hence clearing disk data for segments {} with cache point {}" , segments, key, e);
			rubixStoreFacade.removeCorruptDataForKey(key);
			return null;
		}

		Map<Integer, Map<Integer, N>> output = castDiskDataToCacheData(element);
		// A null or empty cast result is returned as is, without being stored.
		if(output == null || output.isEmpty()) {
			return output;
		}
		
		//Sanity check to see tupleInfo is in sync with segmentData
		//If it is not remove it since it will lead to errors in cache
		if (!segmentDataSyncWithTupleInfo(output)) {
			logger.warn(
				"Segment Data is not in sync with Tuple-Info hence clearing disk data for segments {} with cache point {} cache:{}",
				segments, key, cacheIdentifier.toString());
			rubixStoreFacade.removeCorruptDataForKey(key);
			return null;
		}
		
		Object fetchedKey = fetchKeyFromDisk(key);
		
		if(fetchedKey == null) {
			logger.warn("fetched key from disk for key {} is null, Hence clearing disk data for segments {}", key, segments);
			rubixStoreFacade.removeCorruptDataForKey(key);
			return null;
		}
		
		// With tupleIds, the full data is cached but only each requested segment's tuple subset is
		// returned. That subset is also recorded in cachedElement as the key's filter data.
		// Segments absent from tupleIds are left out of the result.
		if(tupleIds != null) {
			Map<Integer, Map<Integer, N>> filterData = new HashMap<Integer, Map<Integer,N>>();
			for(Entry<Integer, Map<Integer, N>> entry : output.entrySet()) {
				if(tupleIds.containsKey(entry.getKey())) {
					MemoryCompactCacheObject obj = (MemoryCompactCacheObject) entry.getValue();
					filterData.put(entry.getKey(), (Map<Integer, N>) obj.getFilteredObject(tupleIds.get(entry.getKey())));
				}
			}
			put(fetchedKey, output, false, false, false, segmentData, true, filterData);
			output = filterData;
		} else {
			put(fetchedKey, output, false);
		}
		
		long endTime = System.currentTimeMillis();
		if (logger.isDebugEnabled()){
			int tupleNumber = getTupleCount(output);
			logger.debug("Time taken to fetch Data From Disk with tuple count " + tupleNumber + " is = "+ Utility.humanReadableTimeInterval(startTime, endTime));
		} else{
			logger.info("Time taken to fetch Data From Disk for cache "+cacheIdentifier+" for key {} is {}", key, Utility.humanReadableTimeInterval(startTime, endTime));
		}
		return output;
	}
	
	protected Set<Integer> getSegments() {
		// Returns a copy, so callers can iterate while segments changes.
		return new HashSet<Integer>(segments);
	}

	/**
	 * Calculates total count of the number of tuples for object cache
	 * @param output
	 */
	protected int getTupleCountObj(Map<Integer, Object> output) {
		// Each segment value must be a Map; the count is the sum of their key-set sizes over all
		// segments.
		int count = 0;
		for(Entry<Integer, Object> entry : output.entrySet()) {
			Map<Integer, Object> tupleMap = (Map<Integer, Object>) entry.getValue();
			count += tupleMap.keySet().size();
		}
		return count;
	}
	
	/**
	 * Calculate total count of the number of tuples for Cache Data
	 * @param output
	 */
	private int getTupleCount(Map<Integer, Map<Integer, N>> output) {
		int count = 0;
		for(Entry<Integer, Map<Integer, N>> entry : output.entrySet()) {
			Map<Integer, N> tupleMap = entry.getValue();
			count += tupleMap.size();
		}
		return count;
	}

	/**
	 * Casts the map into the appropriate structure
	 * @param element
	 */
	private Map<Integer, Map<Integer, N>> castDiskDataToCacheData(Map<Integer, Object> element) {
		// A null input gives null; segments with null values are dropped, and the rest are cast
		// without any check.
		Map<Integer, Map<Integer, N>> output = new HashMap<Integer, Map<Integer,N>>();
		if(element == null) {
			return null;
		}
		for(Entry<Integer, Object> entry: element.entrySet()) {
			if(entry.getValue() == null) {
				continue;
			}
			Map<Integer, N> value = (Map<Integer, N>) entry.getValue();
			output.put(entry.getKey(), value);
		}
		return output;
	}

	public abstract EvictionDetails getEvictionDetails();
	
	protected EvictionDetails getCustomMemoryEvictionDetails() {
		// Eviction settings are looked up by the identifier's first key entry, cacheability and
		// granularity.
		return CacheUtils.getEvictionDetails(cacheIdentifier.getKeyOfFirstEntry(), isCacheable, timeGranularity.getGranularity());
	}

	public static boolean isCustomMemoryEvictionDetailsSpecified(
			CacheIdentifier cacheIdentifier) {
		return CacheUtils.isCustomMemoryEvictionDetailsSpecified(cacheIdentifier);
	}
	

	/** Debug function to dump cache related data
	 * @param keyMap
	 * @param startTime
	 * @param endTime
	 */
	@InstrumentMethod
	public String dump(LinkedHashMap<IDimension, Integer> keyMap,
			long startTime, long endTime) {
		// Through the public get, which gives the read its cached-element map.
		Table table = get(keyMap, startTime, endTime, null,
				(Collection) dimensionTupleMap.keySet(), this.measureNames,
				 RequestDataType.Aggregate, null, new HashMap<Object, Object>());
		// The dump uses every cube dimension and measure, no filter, aggregate type and a fresh
		// cachedElement map.
		return table.dump(cacheIdentifier.toString());
	}

	public abstract boolean isEmpty(LinkedHashMap<IDimension, Integer> keyMap);

	public void setBinSource(String binSource) {
		this.binSource = binSource;
	}

	public void setCubeProperties(Set<IDimension> distributedKeys, String binClass, boolean loadOnlyMetadata) {
		// Must be called before the cache serves data: distributionKeys has to be set before init
		// reads it. The call blocks until initSingleThread has finished every task.
		this.distributionKeys = distributedKeys;
		this.isDistributedCache = !distributedKeys.isEmpty();
		this.binClass = binClass;
		this.loadOnlyMetadataFromDisk = loadOnlyMetadata;
		
		if(rubixStoreFacade != null) {
			rubixStoreFacade.setEvictionDetails(evictionDetails);
			rubixStoreFacade.setBinClass(binClass);
		}
		
		initSingleThread();
	}

	private void initSingleThread() {
		// Both locks stay held until every task ends, so queries and puts on this cache wait.
		// Tasks run in list order on a new one-thread pool, so putInit runs last and finds the
		// latch at zero. A failing task is logged and the rest are still awaited. The pool is shut
		// down at the end.
		try {
			getCacheMutexLock().lock();
			cacheDataReadWriteLock.writeLock().lock();
			List<Callable<Object>> taskList = init();
			singleThreadexecutor = Executors.newFixedThreadPool(1, new NamedThreadPoolFactory("InitializeSingleRubixCacheThread"));
			List<Future<Object>> resultList = new LinkedList<Future<Object>>();
			
			while(!taskList.isEmpty()) {
				Future<Object> futObj = singleThreadexecutor.submit(((LinkedList<Callable<Object>>)taskList).removeFirst());
				resultList.add(futObj);
				
			}
			for(Future<Object> future: resultList) {
				try {
					future.get();
					if (singleThreadexecutor.isShutdown()) {
						logger.info("Single thread executor has already been shut down!");
	        			break;
	        		}
				} catch (Exception e) {
					logger.error("Exception recieved while initializing single rubix cache ", e);
				}
			}
			singleThreadexecutor.shutdown();
		} finally {
				cacheDataReadWriteLock.writeLock().unlock();
				getCacheMutexLock().unlock();
		}
	}

	public String getBinSource() {
		return binSource;
	}

	public String getBinClass() {
		return binClass;
	}

	public void setParentCacheIdentifier(String identifier) {
		this.parentCacheIdentifier = identifier;
		// Propagated to the store so its paths and records follow the same parent identifier.
		if (rubixStoreFacade != null) {
			this.rubixStoreFacade.setParentIdentifier(identifier);
		}
	}
	
	public String getParentCacheIdentifier() {
		return parentCacheIdentifier;
	}
	
	private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Only filterMap is rebuilt here; the other transient fields are not restored by this
        // method.
        in.defaultReadObject();
        filterMap = new FilterCache(RubixProperties.MaxFilterCombinationsToBeCached.getIntValue());
    }
	
	public int getTuplesCount() {
		// Sums tuple counts over all segments without taking any lock.
		int size = 0;
		for(Entry<Integer, Tuple> entry : tuples.entrySet()) {
			size += entry.getValue().getTupleDimensions().keySet().size();
		}
		return size;
	}
	
	/**
	 * This is to provide meta data size
	 */
	public Double getMetaDataSize() {
		return getTotalMetaDataSize();
	}
	
	/**
	 * This is total heap size for meta data
	 */
	public Double getTotalMetaDataSize() {
		return segmentData.getTotalMetDataCacheSize(this);
	}
	
	/**
	 * This is total disk meta data size
	 */
	public Double getMetaDataDiskSize() {
		return segmentData.getTotalMetDataDiskSize(this);
	}
	
	public Double getMetaDataSizeV2() {

	            // Estimates heap bytes from fixed per-object constants and returns MiB. The
	            // per-dimension map estimate is computed inside a lock on this cache. For each
	            // dimension it counts segment maps, value maps and tuple-id sets, with 48 bytes
	            // per set element plus rehash costs.
	            int count0 = dimensionTupleMap.size();
	            Long temp0 = Utility.size(dimensionTupleMap.entrySet(), new Function<Entry<IDimension,Map<Integer,Map<Integer,Set<Integer>>>>, Long>() {

	                public Long apply(Entry<IDimension, Map<Integer, Map<Integer, Set<Integer>>>> input) {
	                    synchronized(RubixCache.this) {
	                        Long temp1 = Utility.size(input.getValue().entrySet(), new Function<Entry<Integer,Map<Integer,Set<Integer>>>, Long>() {

	                            public Long apply(Entry<Integer, Map<Integer, Set<Integer>>> input) {
	                                int count2 = input.getValue().size();
	                                Long temp2 = Utility.size(input.getValue().entrySet(), new Function<Entry<Integer,Set<Integer>>, Long>() {

	                                    public Long apply(Entry<Integer, Set<Integer>> input) {
	                                        int count3 = input.getValue().size();

	                                        return 192L + 48 * count3
	                                                + MemoryComputer.getMapRehashCost(count3, 0L);
	                                    }
	                                });

	                                return 192L + temp2 + MemoryComputer.getMapRehashCost(count2, 0L);
	                            }
	                        });

	                        int count1 = input.getValue().size();
	                        return 168L + temp1 + MemoryComputer.getMapRehashCost(count1, 0L);
	                    }
	                }
	            });

	            long dimensionTupleMapSize = 176L + temp0 + MemoryComputer.getMapRehashCost(count0, 0L, 15, 0.9f);

	            long tupleSize = 0;
	            for (Entry<Integer, Tuple> entry : tuples.entrySet()) {
	                // A value list takes 40 bytes plus 4 per dimension, rounded up to 8. For
	                // example, 3 dimensions give 40 + 16 = 56. A segment with 1000 tuples then
	                // estimates 262336 + 160 × 1000, plus 48, which is 422384 bytes.
	                long biMapValueSize = 40 + ((count0 * 4 + 7) & ~7);
	                long biMapSize = 262336L + (104L + biMapValueSize) * entry.getValue().getTupleDimensions().size();
	                // 24576 is 32768 × 0.75, the capacity and load factor passed to
	                // getMapRehashCost; past that size a rehash cost is added.
	                if (entry.getValue().getTupleDimensions().size() > 24576)
	                {
	                	biMapSize = biMapSize + MemoryComputer.getMapRehashCost(entry.getValue().getTupleDimensions().size(), 0L, 32768, 0.75f);
	                }
	                tupleSize += 48L + biMapSize;
	            }
	            tupleSize = tupleSize + 128L;

	            long inversegmentKeySize = 40 + ((count0 * 4 + 7) & ~7);
	            long inverseSegmentSize = 128L + ((inversegmentKeySize + 16L + 48L) * inverseSegments.size());

	            // cacheTimes adds 120 bytes plus 60 per key.
	            long storedTimesSize = 120 + 60 * cacheTimes.size();

	            double metaDataSize = (dimensionTupleMapSize + tupleSize + inverseSegmentSize + storedTimesSize)
	                    / (1024.0 * 1024);
	            return metaDataSize;
	}
	
	public Long getMaxElementsInMemory(){
		EvictionDetails evictionDetails = getEvictionDetails();
		// For example, threshold 1000 and buffer count 200 give 1200.
		return (long)(evictionDetails.getMemoryEvictionThresholdCount() * CACHE_BUFFUR_FACTOR) + evictionDetails.getMemoryBufferCount();
	}
	
	public Long getMaxElementsInFlash(){
		EvictionDetails evictionDetails = getEvictionDetails();
		return (long)(evictionDetails.getFlashEvictionThresholdCount() * CACHE_BUFFUR_FACTOR);
	}
	
	public Boolean isDoubleType(){
		return isDoubleDataType;
	}
	
	public Long getMemoryStoreSize() {
		return (long) segmentData.getMemoryKeys().size();
	}
	
	public Long getFlashStoreSize() {
		return (long) segmentData.getFlashKeys().size();
	}
	
	public double getTotalCacheSize(){
		return segmentData.getCacheDataSize(this);
	}
	
	public double getFlashSize(){
		return segmentData.getFlashSize();
	}
	
	public double getBackupCacheSize(){
		return 0.0;
	}

	public double getCacheSegmentSize(Integer segmentId) {

		try{
			// Returns 0.0 for a segment this cache does not own; the lookup runs under the read
			// lock.
			cacheDataReadWriteLock.readLock().lock();
			if (!segments.contains(segmentId)) {
				return 0.0;
			}
			double size = segmentData.getCacheSegmentSize(segmentId, this);
			return size;
		}
		finally{
			cacheDataReadWriteLock.readLock().unlock();
		}
	
	}

	public double getCacheSegmentMetaDataSize(Integer segmentId) {

		try{
			cacheDataReadWriteLock.readLock().lock();
			if (!segments.contains(segmentId)) {
				return 0.0;
			}
			double size = segmentData.getCacheSegmentMetaDataSize(segmentId, this);
			return size;
		}
		finally{
			cacheDataReadWriteLock.readLock().unlock();
		}
	}
	
	public abstract int getSizeOfTimeStampObjectInBytes();

	public Collection<Integer> allSegments() {
		return Collections.unmodifiableCollection(segmentData.allSegments());
	} 
	
	public Collection<Integer> getCardinality(){
		
		// Sums tuple-id set sizes per dimension over all segments and values. One segment with
		// 5→{1,2} and 6→{3} reports 3, not the 2 distinct values.
		Collection<Integer> cardinality = new ArrayList<Integer>();
		
		int size = 0;
		for(Entry<IDimension, Map<Integer, Map<Integer, Set<Integer>>>> input :  dimensionTupleMap.entrySet())
		{
			size = 0;
			for(Entry<Integer, Map<Integer, Set<Integer>>> entry : input.getValue().entrySet())
			{
				for(Entry<Integer, Set<Integer>> tupleEntry : entry.getValue().entrySet())
				{
					size += tupleEntry.getValue().size();
				}
			}
			cardinality.add(size);
		}
		
		return cardinality;
	}

	public Map<Object, Double> getCacheTimestampSize(){
		return segmentData.getCacheTimestampSize();
	}
	
	public Double getDoubleDataTypeSize(){
		// Exactly one of this and getByteBufferDataTypeSize reports the data size; the other
		// reports 0.0.
		return isDoubleDataType ? segmentData.getCacheDataSize(this) : 0.0;
	}
	
	public Double getByteBufferDataTypeSize(){
		return !isDoubleDataType ? segmentData.getCacheDataSize(this)	 : 0.0;
	}
	
	public Double getCacheDataValueSize() {
		return segmentData.getCacheDataValueSize();
	}

    public String getTimestampString( Object timestamp) {
        return timestamp.toString();
    }

	/**
	 * Adds level statistics to the result, nothing by default
	 */

	protected void getLevelStats(Map<String,Map<String,String>> result) {

	}
	/**
	 * removes the cache
	 */
	public void remove() {
		RubixCacheFactory.removeCache(cacheIdentifier);
	}

	public ExecutorService getSingleThreadExecutor() {
		return singleThreadexecutor;
	}


    public boolean mergeMainCacheWithBackupCache(Map<Long, Interval> availableIntervalForAsset) {
    	throw new UnsupportedOperationException("Method not supported...");
    }

	public Set<Object> moveFromBackupToMain() {
    	throw new UnsupportedOperationException("Method not supported...");
	}
	
	protected boolean _forcePopulationOn = false;
	
	public void setForcePopulationOn(boolean forcePopulationOn) {
		_forcePopulationOn = forcePopulationOn;
	}

	
	/**
	 * Bounded map in insertion order. Once size exceeds maxEntries after a put, the oldest
	 * inserted entry is dropped; with max 2, a third key drops the first. Re-putting an existing
	 * key does not refresh its position, and a max of 0 keeps the map empty.
	 */
	class FilterCache<K,V> extends LinkedHashMap<K,V>
	{
		private int maxEntries = 0;
		private static final long serialVersionUID = 1L;

		public FilterCache(int maxEntries) {
			this.maxEntries = maxEntries;
		}
		
		@Override
		protected boolean removeEldestEntry(java.util.Map.Entry<K, V> eldest) {
			if(size() > maxEntries)
			{
				return true;
			}
			return false;
		}
	};
	
	/**
	 * Outer level keyed by filtered dimension set, bounded by MaxFilterCombinationsToBeCached.
	 * Inner level keyed by full filter map, bounded by MaxFilterSizeToBeCached, with
	 * segment-to-tuple-id results as values. Being transient, it is recreated in readObject.
	 */
	transient RubixCache<N,M>.FilterCache<Set<IGenericDimension>, RubixCache<N,M>.FilterCache<Map<IGenericDimension,Collection<FilterObject.SingleFilter>>,Map<Integer,Set<Integer>>>> filterMap = new FilterCache<Set<IGenericDimension>, FilterCache<Map<IGenericDimension,Collection<FilterObject.SingleFilter>>,Map<Integer,Set<Integer>>>>(RubixProperties.MaxFilterCombinationsToBeCached.getIntValue());
	@SuppressWarnings("unchecked")
	private static Comparator<Map<Integer,Set<Integer>>> setSizeComparator = new Comparator<Map<Integer,Set<Integer>>>() {

			// Orders maps by the total number of tuple ids across segments; for example, {1:{a,b},
			// 2:{c}} counts as 3.
			public int compare( Map<Integer,Set<Integer>> o1,  Map<Integer,Set<Integer>> o2 )
			{
				int size1 = 0;
				int size2 = 0;
				for(Entry<Integer, Set<Integer>> entry : o1.entrySet())
				{
					size1 += entry.getValue().size();
				}
				for(Entry<Integer, Set<Integer>> entry : o2.entrySet())
				{
					size2 += entry.getValue().size();
				}
				return size1 - size2;
			}
		
	};


	public SortedMap<Long, Integer> getRetentionMapAsPerNumberOfPoints(
			DataStore dataStore,
			Map<Long, Integer> callingPointsPerProvidedGranularity) {
		SortedMap<Long,Integer> existingRetentionMap;
		// HEAP and OS share the variable retention map; FLASH uses its own map; any other store
		// throws IllegalArgumentException.
		switch (dataStore) {
		case FLASH:
			existingRetentionMap = getEvictionDetails()
					.getFlashVariableRetentionMap();
			break;
		case HEAP:
			existingRetentionMap = getEvictionDetails()
					.getVariableRetentionMap();
			break;
		case OS:
			existingRetentionMap = getEvictionDetails()
					.getVariableRetentionMap();
			break;

		default:
			throw new IllegalArgumentException(
					"Unexpected value for dataStore!");
		}

		return segmentData.getRetentionMapAsPerNumberOfPoints(
				existingRetentionMap, callingPointsPerProvidedGranularity,
				dataStore);
	}



	void setCacheSizeAccordingToRetenionMap(DataStore dataStore) {
		// Uses the eviction details already held rather than fetching them again, and applies the
		// buffer factor before resizing.
		int size = -1;
		switch (dataStore) {
		case FLASH:
			size = evictionDetails.getFlashEvictionThresholdCount();
			break;
		case HEAP:
			size = evictionDetails.getMemoryEvictionThresholdCount();
			break;
		case OS:
			size = evictionDetails.getMemoryEvictionThresholdCount();
			break;
		default:
			throw new IllegalStateException("Illegal value of dataStore!");
		}
		segmentData.setSizeAccordingToRetenionMap((int) (size * CACHE_BUFFUR_FACTOR), dataStore);
	}
	
	void resetRetentionMapFromUpdatedMasterCopy() {
		Map<DataStore,SortedMap<Long,Integer>> dataStoreToRetentionMap = null;
		// Copies non-empty retention maps from the factory's shared copy into the held eviction
		// details. HEAP and OS write the same map, so when both are present the one iterated last
		// wins.
		if ((dataStoreToRetentionMap = RubixCacheFactory.
				cacheToRetentionMap.get((cacheIdentifier)))!=null) {
			for(Entry<DataStore,SortedMap<Long,Integer>> dataStoreToRetentionEntry : 
				dataStoreToRetentionMap.entrySet()) {
				if (dataStoreToRetentionEntry.getValue() == null ||
						dataStoreToRetentionEntry.getValue().isEmpty()) {
					continue;
				}
				
				switch (dataStoreToRetentionEntry.getKey()) {
				case HEAP:
				case OS:
					evictionDetails.setVariableRetentionMap(dataStoreToRetentionEntry.getValue());
					break;
				case FLASH:
					evictionDetails.setFlashVariableRetentionMap(dataStoreToRetentionEntry.getValue());
					break;
				default:
					// DO NOTHING!
					break;
				}
			}
		}
	}

	/**
	 *  This method will return the flash memory size in bytes for a segmentId
	 */
	public double getCacheSegmentSizeInFlash(Integer segmentId) {
		try{
			// Returns 0 for a segment this cache does not own; the lookup runs under the read
			// lock.
			cacheDataReadWriteLock.readLock().lock();
			if (!segments.contains(segmentId)) {
				return 0;
			}
			return segmentData.getCacheSegmentSizeInFlash(segmentId);
		}
		finally{
			cacheDataReadWriteLock.readLock().unlock();
		}
	}

	public Collection<Integer> getDimensionValuesForTupleId(Integer tupleId,
			Integer segmentId) {
		
		// Reads the segment's Tuple without any lock.
		return tuples.get(segmentId).getTupleDimensions().get(tupleId);
		}
	public Collection<IDimension>  getDimensions(){
		return dimensionNames;
	}

	private static JoinPoint.StaticPart ajc$tjp_0;
	private static JoinPoint.StaticPart ajc$tjp_1;

	static {
		// Builds the two static join-point descriptions for tryGet and init, which those methods
		// pass to the stats and MBean aspects.
		Factory factory = new Factory("RubixCache.java", RubixCache.class);
		ajc$tjp_0 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "tryGet", "com.welmerix.rubix.cache.RubixCache", "java.util.LinkedHashMap:long:long:com.welmerix.rubix.parameters.FilterRequest:java.util.Collection:java.util.Collection:com.welmerix.rubix.workflow.RequestDataType:com.welmerix.rubix.util.QueryOptionalParam:java.util.Map", "keyMap:startTime:endTime:filterRequest:dimensions:measures:requestDataType:param:cachedElement", "", "com.welmerix.rubix.cds.Table"), 2265);
		ajc$tjp_1 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "init", "com.welmerix.rubix.cache.RubixCache", "", "", "", "java.util.List"), 286);
	}

	/*
	 * rethrows any throwable unchanged, without wrapping checked exceptions
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast to T is erased, so any Throwable, checked or not, leaves the method
		// as it came in. Declaring a RuntimeException return lets callers write throw rethrow(e);
		// the method never actually returns.
		throw (T) thrown;
	}

	// Bodies invoked by the around-closures of the tracing aspect
	static final void initPut_aroundBody0(RubixCache cache, RubixDataCache target, Object key, Map val, JoinPoint joinPoint) {
		// Each of these forwards to the same-named method on target with the arguments unchanged.
		target.initPut(key, val);
	}

	static final Table convertToAggregateCds_aroundBody2(RubixCache cache, RubixCache target, long startTime, long endTime,
			Map input, Collection dimensionNames, Collection measureNames, JoinPoint joinPoint) {
		return target.convertToAggregateCds(startTime, endTime, input, dimensionNames, measureNames);
	}

	static final boolean put_aroundBody4(RubixCache cache, RubixCache target, LinkedHashMap keyMap, long startTime,
			long endTime, AggregatedData measures, QueryOptionalParam params, long aggrInterval, JoinPoint joinPoint) {
		return target.put(keyMap, startTime, endTime, measures, params, aggrInterval);
	}

	static final void convertToMemoryCacheCompactObject_aroundBody6(RubixCache cache, RubixCache target, Map val,
			JoinPoint joinPoint) {
		target.convertToMemoryCacheCompactObject(val);
	}

	static final void put_aroundBody8(RubixCache cache, RubixDataCache target, Object key, Map val, boolean forcePut,
			JoinPoint joinPoint) {
		target.put(key, val, forcePut);
	}

	static final Table get_aroundBody10(RubixCache cache, RubixCache target, LinkedHashMap keyMap, long startTime,
			long endTime, FilterRequest filterRequest, Collection dimensions, Collection measures,
			RequestDataType requestDataType, QueryOptionalParam param, JoinPoint joinPoint) {
		return target.get(keyMap, startTime, endTime, filterRequest, dimensions, measures, requestDataType, param);
	}

	static final Map getMissingRanges_aroundBody12(RubixCache cache, RubixCache target, LinkedHashMap keyMap,
			long startTime, long endTime, RequestDataType requestDataType, QueryOptionalParam param,
			FilterRequest filterRequest, JoinPoint joinPoint) {
		return target.getMissingRanges(keyMap, startTime, endTime, requestDataType, param, filterRequest);
	}

	static final Table get_aroundBody14(RubixCache cache, RubixCache target, LinkedHashMap keyMap, long startTime,
			long endTime, FilterRequest filterRequest, Collection dimensions, Collection measures,
			RequestDataType requestDataType, QueryOptionalParam param, JoinPoint joinPoint) {
		return target.get(keyMap, startTime, endTime, filterRequest, dimensions, measures, requestDataType, param);
	}

	public interface CacheKeySerializer {
		String toString(Object key);
		Object toObject(String key);
		Long getTimeStamp(Object key);
	}

}
