/*
 * Watches free space in the JVM old generation, the direct buffer pool and flash storage. When
 * free space in one of them drops below a configured minimum ratio, it runs a cluster-wide
 * eviction pass that shrinks cache retention until free space would reach a configured maximum
 * ratio. Triggers reach submitTasksToExecutor from three paths: the periodic call(), PUT events
 * delivered to update(), and the old-gen usage-threshold notification. A static flag admits one
 * EvictionExecutor run at a time on a single worker thread. The run first tries a memory
 * rebalance, then takes a coordinator lock and the local cache-and-flush write lock, gathers
 * per-timestamp counts and memory from every node, merges and orders them, counts eviction points
 * per level until the gap is covered, and broadcasts new retention maps. GC notifications clear a
 * second static flag that gcOrWait polls.
 */
package com.welmerix.rubix.adaptive.impl;

import com.welmerix.rubix.adaptive.IOptimization;
import com.welmerix.rubix.cache.CacheEvent;
import com.welmerix.rubix.cache.DataStore;
import com.welmerix.rubix.cache.RubixCache;
import com.welmerix.rubix.cache.RubixCacheFactory;
import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.cache.TimeStampDetail;
import com.welmerix.rubix.cache.flash.FlashAllocationManager;
import com.welmerix.rubix.configuration.RubixAppConfig;
import com.welmerix.rubix.configuration.RubixProperties;
import com.welmerix.rubix.core.CacheIdentifier;
import com.welmerix.rubix.core.distribution.RubixDistribution;
import com.welmerix.rubix.core.distribution.TopologyChangeEventExecutor;
import com.welmerix.rubix.rebalance.RebalanceTaskHandler;
import com.welmerix.rubix.rebalance.RebalanceTaskResult;
import com.welmerix.rubix.rebalance.RebalanceTaskResultStatus;
import com.welmerix.rubix.util.DistributedTaskType;
import com.welmerix.rubix.util.GenericExecutorTask;
import com.sun.management.GarbageCollectionNotificationInfo;

import gnu.trove.procedure.TIntDoubleProcedure;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.management.BufferPoolMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryNotificationInfo;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NavigableMap;
import java.util.Observable;
import java.util.Observer;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.management.ListenerNotFoundException;
import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.log.LoggerUtils;

/**
 * Acts both as a polled optimization (call) and as an Observer of cache events (update); both
 * routes share the threshold check and the single-run gate.
 */
public class AdaptiveEvictionOptimization implements IOptimization, Observer {
  private static Logger logger = LoggerFactory
      .getLogger(AdaptiveEvictionOptimization.class);

  /**
   * Static, so it is shared by every instance. compareAndSet in submitTasksToExecutor sets it, and
   * only the outer finally of EvictionExecutor.call clears it. A pass that never returns therefore
   * keeps every later trigger out.
   */
  private static final AtomicBoolean isOptimizationAlreadyRunning = new AtomicBoolean(false);
  /**
   * Set before a forced GC and before the final retention broadcast. It is cleared by
   * GCNotificationListener at the end of a major GC and by EvictionExecutor's finally, and
   * gcOrWait sleeps while it is true.
   */
  private static final AtomicBoolean isGCInitiatedAndRunning = new AtomicBoolean(false);
  /**
   * Each enabled flag is computed once in the constructor and is true only when both its min and
   * max ratios are above zero.
   */
  private final boolean oldGenThresholdEnabled;
  private final boolean offHeapThresholdEnabled;
  private final boolean flashThresholdEnabled;
  /**
   * The min ratio decides when a store is short of space; the max ratio sets the target. With max
   * 0.3, a 100 MB pool with 10 MB free has a gap of 30 - 10 = 20 MB to free.
   */
  private float minFreeOldGenRatioThreshold;
  private float maxFreeOldGenRatioThreshold;
  private float minFreeOffHeapRatioThreshold;
  private float maxFreeOffHeapRatioThreshold;
  private float minFreeFlashRatioThreshold;
  private float maxFreeFlashRatioThreshold;
  /**
   * Passed unchanged to RebalanceTaskHandler.triggerRebalance; it defaults to minorRebalance.
   */
  private String typeOfMemoryRebalancingBeforeEviction;

  /**
   * The same listener objects are added in init and removed in shutdown;
   * removeNotificationListener matches by listener, so these fields must not be replaced between
   * the two calls.
   */
  private MemoryPoolThresholdListener memoryPoolThresholdListener = new MemoryPoolThresholdListener();
  private GCNotificationListener gcNotificationListener = new GCNotificationListener();
  /**
   * Pools are matched by name suffix, and the first memory pool ending in this text and the first
   * buffer pool ending in direct are the ones used.
   */
  private static final String OLD_GEN_POOL_NAME_SUFFIX = "Old Gen";
  private static final String DIRECT_BUFFER_POOL_NAME_SUFFIX = "direct";
  /**
   * Prefix searched for among the JVM input arguments by getMaxDirectMemorySize.
   */
  private static final String MAX_DIRECT_MEMORY_PARAM = "-XX:MaxDirectMemorySize=";
  /**
   * One reused task. submitTasksToExecutor overwrites its dataStore before each submit, and the
   * running flag keeps another submission from changing it while a pass is in progress.
   */
  protected EvictionExecutor evictionExecutor = new EvictionExecutor();
  /**
   * One worker thread, named for thread dumps, with the application's default class loader as
   * context loader for the tasks it runs.
   */
  private ExecutorService executor = Executors.newFixedThreadPool(1, new ThreadFactory() {
    @Override
    public Thread newThread(Runnable r) {
      Thread thread = new Thread(r);
      thread.setContextClassLoader(RubixAppConfig.DEFAULT_CLASS_LOADER);
      thread.setName("Adaptive-eviction-thread");
      return thread;
    }
  });

  /**
   * Loads adaptiveEvictionOptimization.properties through the application class loader; a missing
   * key yields 0, which disables that store's check. Any failure, including a missing resource
   * (getResource returns null, so getPath throws), is logged and rethrown as RuntimeException, so
   * no instance exists without the file.
   */
  public AdaptiveEvictionOptimization() {
    try {
      PropertiesConfiguration properties = new PropertiesConfiguration();
      // With delimiter parsing off, a value containing commas is read as one string rather than
      // split into a list.
      properties.setDelimiterParsingDisabled(true);
      properties.load(new FileInputStream(RubixAppConfig.DEFAULT_CLASS_LOADER.getResource(
          "adaptiveEvictionOptimization.properties").getPath()));
      // for heap
      minFreeOldGenRatioThreshold = properties.getFloat("minFreeOldGenRatioThreshold", 0f);
      maxFreeOldGenRatioThreshold = properties.getFloat("maxFreeOldGenRatioThreshold", 0f);

      // for off heap
      minFreeOffHeapRatioThreshold = properties.getFloat("minFreeOffHeapRatioThreshold", 0f);
      maxFreeOffHeapRatioThreshold = properties.getFloat("maxFreeOffHeapRatioThreshold", 0f);

      // for flash
      minFreeFlashRatioThreshold = properties.getFloat("minFreeFlashRatioThreshold", 0f);
      maxFreeFlashRatioThreshold = properties.getFloat("maxFreeFlashRatioThreshold", 0f);

      typeOfMemoryRebalancingBeforeEviction = properties.getString(
          "typeOfMemoryRebalancingBeforeEviction", "minorRebalance");

      // Example: min 0.1 and max 0.3 enable the old-gen check, while leaving either at the default
      // 0 disables it.
      oldGenThresholdEnabled = !(minFreeOldGenRatioThreshold <= 0f)
          && !(maxFreeOldGenRatioThreshold <= 0f);
      offHeapThresholdEnabled = !(minFreeOffHeapRatioThreshold <= 0f)
          && !(maxFreeOffHeapRatioThreshold <= 0f);
      flashThresholdEnabled = !(minFreeFlashRatioThreshold <= 0f)
          && !(maxFreeFlashRatioThreshold <= 0f);
    } catch (Throwable t) {
      LoggerUtils.printStackTraceInError(logger, t);
      throw new RuntimeException(t);
    }
  }

  /**
   * Registers the JMX listeners and the cache observer; shutdown removes the listeners again, so
   * the two calls are expected in that order.
   */
  @Override
  public void init() {

    // Need rebalancer implementing logic in case of low memory issues with local memory..
    // This should be registered on all the hosts
    NotificationEmitter memoryNotificationEmitter = (NotificationEmitter) ManagementFactory
        .getMemoryMXBean();
    memoryNotificationEmitter.addNotificationListener(memoryPoolThresholdListener, null, null);
    // Sets the old-gen usage threshold to (1 - minFree) of max; minFree 0.1 on a 1000 MB pool
    // gives 900 MB. JMX then emits MEMORY_THRESHOLD_EXCEEDED to MemoryPoolThresholdListener, and
    // isUsageThresholdExceeded reports against this value. It is set whether or not the old-gen
    // check is enabled; with minFree 0 the threshold equals the max.
    getOldGenPool().setUsageThreshold(
        (long) ((1f - minFreeOldGenRatioThreshold) * getMaxOldGenSize()));

    // register a listener to get information about old GC finished and thus aware of low memory
    // scenario as well
    List<GarbageCollectorMXBean> garbageCollectorMxBeans = ManagementFactory.getGarbageCollectorMXBeans();
    // Each collector bean is cast to NotificationEmitter; a bean that does not implement it makes
    // the cast throw ClassCastException.
    for(GarbageCollectorMXBean gcbean :garbageCollectorMxBeans)
    {
      NotificationEmitter gcNotificationEmitter = (NotificationEmitter) gcbean;
      gcNotificationEmitter.addNotificationListener(gcNotificationListener, null, null);
    }

    // From here on, update receives cache events.
    RubixCache.registerObserver(this);
  }

  @Override
  public String getName() {
    return getClass().getName();
  }

  /**
   * Checks thresholds and, if one is exceeded and no pass is running, blocks until the pass
   * returns. A clean check or a skipped submission (null future) returns true at once.
   */
  @Override
  public Object call() throws InterruptedException, ExecutionException {
    logger.debug("Memory optimization polled!");
    DataStore mode = checkThresholdAndReturnMode();
    if (mode != null) {
      Future<Boolean> future = submitTasksToExecutor(evictionExecutor, mode);
      if (future != null) {
        return future.get();
      }
    }
    return true;
  }
  
  /**
   * Checks heap, off-heap and flash in that fixed order and returns the first exceeded, so a pass
   * handles one store. Heap and off-heap count only when CacheDataTobeSaved names that store
   * (ignoring case), and flash needs useFlash(). The method returns null when nothing is exceeded.
   */
  private DataStore checkThresholdAndReturnMode() {
    DataStore mode = null;
    if (oldGenThresholdEnabled
        && RubixProperties.CacheDataTobeSaved.getValue().equalsIgnoreCase(DataStore.HEAP.toString())
        && getOldGenPool().isUsageThresholdExceeded()) {
      logger.info("Heap threshold exceeded!");
      mode = DataStore.HEAP;
    }
    else if (offHeapThresholdEnabled
        && RubixProperties.CacheDataTobeSaved.getValue().equalsIgnoreCase(DataStore.OS.toString())
        && isOffHeapUsageThresholdExceeded()) {
      logger.info("Off Heap threshold exceeded!");
      mode = DataStore.OS;
    }
    
    else if(flashThresholdEnabled && RubixCacheFactory.useFlash() && isFlashUsageThresholdExceeded()){
      logger.info("Flash threshold exceeded!");
      mode = DataStore.FLASH;
    }
    return mode;
  }

  /**
   * Exceeded when free flash is below max * minFree, with the product truncated to long. For
   * example, 1000 GB max and ratio 0.05 give 50 GB, so 40 GB free returns true.
   */
  private boolean isFlashUsageThresholdExceeded() {
    long maxMem = FlashAllocationManager.getMaxSpace();
    long currentFreeMem = FlashAllocationManager.getFreeSpace(); 
    long expectedFreeMem = (long) (maxMem * minFreeFlashRatioThreshold);
    if (currentFreeMem < expectedFreeMem) {
      return true;
    }
    return false;
  }

  /**
   * Free space here is the configured MaxDirectMemorySize minus the direct pool's used bytes. With
   * 2 GB max, 1.9 GB used and ratio 0.1, 0.1 GB free is below 0.2 GB, so the method returns true.
   * A missing JVM option surfaces as IllegalStateException from getMaxDirectMemorySize.
   */
  private boolean isOffHeapUsageThresholdExceeded() {
    BufferPoolMXBean bMxBean = getDirectNioBufferPool();
    long usedMem = bMxBean.getMemoryUsed();
    long maxMem = getMaxDirectMemorySize();
    long currentFreeMem = maxMem - usedMem;
    long expectedFreeMem = (long) (maxMem * minFreeOffHeapRatioThreshold);
    if (currentFreeMem < expectedFreeMem) {
      return true;
    }
    return false;
  }

  /**
   * Only PUT events trigger a check, and the submission is not waited on, unlike call. Exceptions
   * from the check are logged, not thrown back to the notifying cache.
   */
  @Override
  public void update(Observable o, Object obj) {
    CacheEvent cacheEvent = (CacheEvent) obj;
    if (cacheEvent == CacheEvent.PUT) {
      try {
        DataStore mode = checkThresholdAndReturnMode();
        if (mode != null) {
          submitTasksToExecutor(evictionExecutor, mode);
        }
      } catch (Exception e) {
        logger.error("Error while checking if adaptive eviction is required!");
        LoggerUtils.printStackTraceInError(logger, e);
      }
    }
  }

  /**
   * The compareAndSet admits one pass at a time; the winner stores the mode on the shared task and
   * submits it. Losers get null, which call treats as finished. The flag is reset by the task's
   * own finally, not here.
   */
  private synchronized Future<Boolean> submitTasksToExecutor(EvictionExecutor task,
      final DataStore mode) {
    if (isOptimizationAlreadyRunning.compareAndSet(false, true)) {
      task.dataStore = mode;
      Future<Boolean> future = executor.submit(task);
      return future;
    }
    logger.info("Adaptive eviction already in progress! Thus Skipping the execution....");
    return null;
  }

  /**
   * executor.shutdown lets a running pass continue. Setting the old-gen threshold to 0 turns off
   * usage-threshold checking for that pool. If a listener was never added,
   * ListenerNotFoundException is rethrown as RuntimeException and the threshold reset does not
   * happen.
   */
  @Override
  public void shutdown() {
    executor.shutdown();
    try {
      // de-register the notification listener
      NotificationEmitter notificationEmitter = (NotificationEmitter) ManagementFactory
          .getMemoryMXBean();
      notificationEmitter.removeNotificationListener(memoryPoolThresholdListener);
      
      List<GarbageCollectorMXBean> garbageCollectorMxBeans = ManagementFactory.getGarbageCollectorMXBeans();
      for(GarbageCollectorMXBean gcbean :garbageCollectorMxBeans)
      {
        NotificationEmitter gcNotificationEmitter = (NotificationEmitter) gcbean;
        gcNotificationEmitter.removeNotificationListener(gcNotificationListener);
      }

    } catch (ListenerNotFoundException e) {
      throw new RuntimeException(e);
    }
    getOldGenPool().setUsageThreshold(0L);
  }

  /**
   * Throws IllegalStateException if the cluster's current max topology id has grown past the given
   * one. EvictionExecutor.call catches it, which ends the pass while its finally blocks still
   * release the locks.
   */
  private void checkIfTopologyChanged(long initialTopologyId) {
    long newTopologyId = TopologyChangeEventExecutor.getInstance().getCurMaxTopologyId();
    if (initialTopologyId < newTopologyId) {
      throw new IllegalStateException("Topology id has changed from " + initialTopologyId + " to "
          + newTopologyId + " ;Cluster view change in progress!");
    }
  }

  
  /**
   * Orders keys so that entries to evict come first. Within one cache, timestamps compare by
   * natural order. Keys from different caches, and equal timestamps, fall through to a cost rule,
   * and a final tie-break uses CustomKey.compareTo.
   */
  private Comparator<CustomKey> getCustomKeyComparator(
      final Map<CacheIdentifier, NavigableMap<Object, TimeStampDetail>> mergedCacheToDetailsMap) {
    return (new Comparator<CustomKey>() {
      @Override
      public int compare(CustomKey o1, CustomKey o2) {
        int returnValue = 0;
        // The Comparable cast requires timestamps of one cache to be mutually comparable, as they
        // already are as keys of a TreeMap built in merge.
        if (o1.cacheIdentifier.equals(o2.cacheIdentifier)) {
          returnValue = ((Comparable) o1.timeStamp).compareTo(o2.timeStamp);
        }
        if (returnValue == 0) {
          // Both lookups find an entry, because sortAndTransform builds every key from an entry of
          // this same map.
          TimeStampDetail timeStampDetail1 = mergedCacheToDetailsMap.get(o1.cacheIdentifier).get(
              o1.timeStamp);
          //in case these belong to different cache identifiers
          TimeStampDetail timeStampDetail2 = mergedCacheToDetailsMap.get(o2.cacheIdentifier).get(
              o2.timeStamp);
          // When neither bucket has a count, the larger memory is evicted first. Otherwise the
          // lower count per memory goes first: count 200 over memory 100 (2) sorts before count
          // 400 over memory 100 (4).
          if (timeStampDetail1.getCount() == 0 && timeStampDetail2.getCount() == 0) {
            returnValue = timeStampDetail1.getMemory() > timeStampDetail2.getMemory() ? -1
                : timeStampDetail1.getMemory() < timeStampDetail2.getMemory() ? 1 : 0;
          } else {
            double ratio1 = timeStampDetail1.getCount() / timeStampDetail1.getMemory();
            double ratio2 = timeStampDetail2.getCount() / timeStampDetail2.getMemory();
            returnValue = (ratio1 > ratio2) ? 1 : ((ratio1 < ratio2) ? -1 : 0);
          }
          if (returnValue == 0) {
            returnValue = o1.compareTo(o2); // to maintain consistency with equals method
          }
        }
        return returnValue;
      }
    });
  }

  /**
   * Flattens the per-cache maps into one TreeMap keyed by cache and timestamp, so iterating it
   * follows the comparator's eviction order. Null details are skipped, so every stored value is
   * non-null.
   */
  protected Map<CustomKey, TimeStampDetail> sortAndTransform(
      final Map<CacheIdentifier, NavigableMap<Object, TimeStampDetail>> mergedCacheToDetailsMap) {
    // sorted by timestamp within a cache and then by hit count per memory
    TreeMap<CustomKey, TimeStampDetail> keyToDetailsMap = new TreeMap<AdaptiveEvictionOptimization.CustomKey, TimeStampDetail>(
        getCustomKeyComparator(mergedCacheToDetailsMap));
    // now construct the final map
    Iterator<Entry<CacheIdentifier, NavigableMap<Object, TimeStampDetail>>> cacheIdentifierIterator = mergedCacheToDetailsMap
        .entrySet().iterator();
    while (cacheIdentifierIterator.hasNext()) {
      Entry<CacheIdentifier, NavigableMap<Object, TimeStampDetail>> cEntry = cacheIdentifierIterator
          .next();
      CacheIdentifier cacheIdentifier = cEntry.getKey();
      Map<Object, TimeStampDetail> tempMap = cEntry.getValue();
      // idea is to ignore tsd map from other nodes that were non existent...
      for (Object ts : tempMap.keySet()) {
        TimeStampDetail timeStampDetail = tempMap.get(ts);
        if (timeStampDetail != null) {
          keyToDetailsMap.put(new CustomKey(cacheIdentifier, ts), timeStampDetail);
        }
      }
    }

    return keyToDetailsMap;
  }

  /**
   * For each cache and timestamp, counts are summed across nodes and segment-to-memory entries are
   * copied into one map. Node A with count 3 and segment 1 to 10, plus node B with count 2 and
   * segment 2 to 5, give count 5 and segments {1:10, 2:5}. An equal segment id seen later replaces
   * the earlier memory value.
   */
  private Map<CacheIdentifier, NavigableMap<Object, TimeStampDetail>> merge(
      Collection<Map<CacheIdentifier, NavigableMap<Object, TimeStampDetail>>> cacheToDetailsMaps) {
    // idea is to merge the map of details collected from all the nodes...
    Map<CacheIdentifier, NavigableMap<Object, TimeStampDetail>> mergedData = new HashMap<CacheIdentifier, NavigableMap<Object, TimeStampDetail>>();
    for (Map<CacheIdentifier, NavigableMap<Object, TimeStampDetail>> tempMap : cacheToDetailsMaps) {
      for (CacheIdentifier cacheIdentifier : tempMap.keySet()) {
        Map<Object, TimeStampDetail> innerTempMap = tempMap.get(cacheIdentifier);
        NavigableMap<Object, TimeStampDetail> mergedInnerMap = mergedData.get(cacheIdentifier);
        if (mergedInnerMap == null) {
          // Each cache's timestamps are kept in a TreeMap, in natural order.
          mergedInnerMap = new TreeMap<Object, TimeStampDetail>();
          mergedData.put(cacheIdentifier, mergedInnerMap);
        }
        for (Entry<Object, TimeStampDetail> innerTempEntry : innerTempMap.entrySet()) {
          Object ts = innerTempEntry.getKey();
          TimeStampDetail tsd = innerTempEntry.getValue();
          TimeStampDetail mergedTsd = mergedInnerMap.get(ts);
          if (mergedTsd == null) {
            // New details start from TimeStampDetail(0) and are filled below; the node's own
            // details are only read.
            mergedTsd = new TimeStampDetail(0);
            mergedInnerMap.put(ts, mergedTsd);
          }
          mergedTsd.setCount(mergedTsd.getCount() + tsd.getCount());
          // Setting segment wise memory
          final TimeStampDetail finalTsd = mergedTsd;
          tsd.getSegmentToMemoryMap().forEachEntry(new TIntDoubleProcedure() {

            @Override
            public boolean execute(int segmentId, double memory) {
              finalTsd.getSegmentToMemoryMap().put(segmentId, memory);
              return true;
            }
          });

        }
      }
    }
    // remove empty maps and cache identifiers that don't exist on this node
    Iterator<Entry<CacheIdentifier, NavigableMap<Object, TimeStampDetail>>> cacheIdentifierIterator = mergedData
        .entrySet().iterator();
    // Drops caches with no timestamps and caches with no local instance. The eviction loop looks
    // up each remaining cache locally and calls methods on it.
    while (cacheIdentifierIterator.hasNext()) {
      Entry<CacheIdentifier, NavigableMap<Object, TimeStampDetail>> entry = cacheIdentifierIterator
          .next();
      if (entry.getValue().isEmpty()) {
        cacheIdentifierIterator.remove();
      } else {
        // check to see if the cache identifier exists...
        RubixCache<?, ?> cache = RubixCacheFactory.getExistingInstance(entry.getKey());
        if (cache == null) {
          cacheIdentifierIterator.remove();
        }
      }
    }

    return mergedData;
  }

  /**
   * Returns the bytes still needed to reach the max free ratio for the store: positive means more
   * must be freed, zero or less means the target is met. Heap and off-heap readings may first wait
   * for a major GC, and flash is read at once.
   */
  private long returnStatus(DataStore mode, boolean runFullGC, boolean takeReadingAfterGCCompletion)
      throws InterruptedException {

    long freeMemGap = 0l;
    // check if free memory is below maxFreeRatioThreshold(Meaning difference is positive)
    switch (mode) {
      case FLASH: {
        freeMemGap = getFreeMemoryGapInFlash();
        logger.debug("freeMemGap: " + freeMemGap + " maxFreeMemoryRatioThreshold: "
            + maxFreeFlashRatioThreshold);
        break;
      }
      case HEAP: {
        gcOrWait(runFullGC, takeReadingAfterGCCompletion);
        freeMemGap = getFreeMemoryGapInOldGen();
        logger.debug("freeMemGap: " + freeMemGap + " maxFreeMemoryRatioThreshold: "
            + maxFreeOldGenRatioThreshold);
        break;
      }
      case OS: {
        // irrespective of anything wait for the above submitted work to finish
        gcOrWait(runFullGC, takeReadingAfterGCCompletion);
        // sleep for some time to ensure freeing up of space.
        Thread.sleep(5000l);
        freeMemGap = getFreeMemoryGapInOffHeap();
        logger.debug("freeMemGap: " + freeMemGap + " maxFreeMemoryRatioThreshold: "
            + maxFreeOffHeapRatioThreshold);
        break;
      }
    }
    if (freeMemGap <= 0) {
      logger.info("Resolved memory issue.");
    }
    return freeMemGap;
  }

  /**
   * Without a reading request it returns immediately. Otherwise it requests a GC only if runFullGC
   * is set and no GC is already marked pending, then polls every 2 s. The wait has no timeout and
   * ends only when the flag is cleared by GCNotificationListener or by EvictionExecutor's finally.
   */
  private void gcOrWait(boolean runFullGC, boolean takeReadingAfterGCCompletion)
      throws InterruptedException {
    if (takeReadingAfterGCCompletion) {
      if (runFullGC && isGCInitiatedAndRunning.compareAndSet(false, true)) {
        Runtime.getRuntime().gc();
      }
      while (isGCInitiatedAndRunning.get()) {
        Thread.sleep(2000l);
      }
    }
  }

  /**
   * Gap = max * maxFree - (max - used). With max 1000 MB, used 800 MB and ratio 0.3, that is 300 -
   * 200 = 100 MB still to free.
   */
  private long getFreeMemoryGapInOldGen() {
    MemoryPoolMXBean oldGenBean = getOldGenPool();
    long usedMem = oldGenBean.getUsage().getUsed();
    long maxMem = oldGenBean.getUsage().getMax();
    long currentFreeMem = maxMem - usedMem;
    long expectedFreeMem = (long) (maxMem * maxFreeOldGenRatioThreshold);
    return (expectedFreeMem - currentFreeMem);
  }

  /**
   * Same formula, with MaxDirectMemorySize as max and the direct pool's used bytes.
   */
  private long getFreeMemoryGapInOffHeap() {
    BufferPoolMXBean bMxBean = getDirectNioBufferPool();
    long usedMem = bMxBean.getMemoryUsed();
    long maxMem = getMaxDirectMemorySize();
    long currentFreeMem = maxMem - usedMem;
    long expectedFreeMem = (long) (maxMem * maxFreeOffHeapRatioThreshold);
    return (expectedFreeMem - currentFreeMem);
  }

  /**
   * Same formula, taking free space straight from FlashAllocationManager.
   */
  private long getFreeMemoryGapInFlash() {
    long maxMem = FlashAllocationManager.getMaxSpace();
    long currentFreeMem = FlashAllocationManager.getFreeSpace();
    long expectedFreeMem = (long) (maxMem * maxFreeFlashRatioThreshold);
    return (expectedFreeMem - currentFreeMem);
  }

  private long getMaxOldGenSize() {
    MemoryPoolMXBean oldGenBean = getOldGenPool();
    long maxMem = oldGenBean.getUsage().getMax();
    return maxMem;
  }

  /**
   * Scans the pools on every call and throws IllegalStateException when no pool name ends in Old
   * Gen.
   */
  private MemoryPoolMXBean getOldGenPool() {
    List<MemoryPoolMXBean> memoryPoolMXBeans = ManagementFactory.getMemoryPoolMXBeans();
    for (MemoryPoolMXBean mbean : memoryPoolMXBeans) {
      if (mbean.getName().endsWith(OLD_GEN_POOL_NAME_SUFFIX)) {
        return mbean;
      }
    }
    throw new IllegalStateException("Could find details for Old Gen pool!");
  }

  private BufferPoolMXBean getDirectNioBufferPool() {
    List<BufferPoolMXBean> bufferPoolMXBeans = ManagementFactory
        .getPlatformMXBeans(BufferPoolMXBean.class);
    for (BufferPoolMXBean mbean : bufferPoolMXBeans) {
      if (mbean.getName().endsWith(DIRECT_BUFFER_POOL_NAME_SUFFIX)) {
        return mbean;
      }
    }
    throw new IllegalStateException("Could find details for Direct Nio Buffer pool!");
  }

  /**
   * Reads the -XX:MaxDirectMemorySize JVM argument: the first of k, m or g found sets the
   * multiplier, then every non-digit is stripped. For example, 512m gives 512 * 1048576 =
   * 536870912 bytes, and a plain number is taken as bytes. A missing argument throws
   * IllegalStateException.
   */
  public static long getMaxDirectMemorySize() {
    RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
    List<String> arguments = runtimeMXBean.getInputArguments();
    for (String s : arguments) {
      if (s.contains(MAX_DIRECT_MEMORY_PARAM)) {
        long multiplier = 1;
        String memSize = s.toLowerCase()
            .replace(MAX_DIRECT_MEMORY_PARAM.toLowerCase(), "").trim();
        if (memSize.contains("k")) {
          multiplier = 1024;
        }
        else if (memSize.contains("m")) {
          multiplier = 1024 * 1024;
        }
        else if (memSize.contains("g")) {
          // 1024 * 1024 * 1024 is 1073741824, which still fits in an int before widening to long.
          multiplier = 1024 * 1024 * 1024;
        }
        memSize = memSize.replaceAll("[^\\d]", "");
        long retValue = Long.parseLong(memSize);
        return retValue * multiplier;
      }
    }
    throw new IllegalStateException(
        "Direct memory not configured! Please check the configuration....");
  }

  /**
   * Identifies one timestamp bucket of one cache in the merged eviction order. equals and hashCode
   * use both fields.
   */
  public static class CustomKey implements Comparable<CustomKey> {

    private CacheIdentifier cacheIdentifier;
    private Object timeStamp;

    public CustomKey(CacheIdentifier cacheIdentifier, Object timeStamp) {
      this.cacheIdentifier = cacheIdentifier;
      this.timeStamp = timeStamp;
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((cacheIdentifier == null) ? 0 : cacheIdentifier.hashCode());
      result = prime * result + ((timeStamp == null) ? 0 : timeStamp.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      CustomKey other = (CustomKey) obj;
      if (cacheIdentifier == null) {
        if (other.cacheIdentifier != null) {
          return false;
        }
      }
      else if (!cacheIdentifier.equals(other.cacheIdentifier)) {
        return false;
      }
      if (timeStamp == null) {
        if (other.timeStamp != null) {
          return false;
        }
      }
      else if (!timeStamp.equals(other.timeStamp)) {
        return false;
      }
      return true;
    }

    @Override
    public String toString() {
      return "CustomKey [cache=" + cacheIdentifier + ", timeStamp=" + timeStamp + "]";
    }

    /**
     * Compares the printed forms lexicographically, so it does not follow numeric timestamp order:
     * "timeStamp=10]" sorts before "timeStamp=9]". It serves only as the last tie-break in the
     * eviction comparator.
     */
    @Override
    public int compareTo(CustomKey o) {
      return toString().compareTo(o.toString());
    }

    public CacheIdentifier getCacheIdentifier() {
      return cacheIdentifier;
    }

    public Object getTimeStamp() {
      return timeStamp;
    }
  }

  /**
   * The eviction pass run on the worker thread. dataStore selects which store is measured and
   * whose retention is rewritten, and the inner class reads the outer thresholds and rebalance
   * type.
   */
  class EvictionExecutor implements Callable<Boolean> {

    /**
     * Overwritten by submitTasksToExecutor before each submission.
     */
    protected DataStore dataStore = DataStore.HEAP;

    public EvictionExecutor(){
      
    }
    
    public EvictionExecutor(DataStore dataStore) {
      this.dataStore = dataStore;
    }

    /**
     * valueOf needs the exact enum constant name and otherwise throws IllegalArgumentException.
     */
    public EvictionExecutor(String dataStore) {
      this.dataStore = DataStore.valueOf(dataStore);
    }

    /**
     * Returns true on every path and only logs failures. The order is: rebalance, topology check,
     * coordinator lock, local write lock, measure and plan, release the local lock, topology
     * check, broadcast, release the coordinator lock, clear the running flag.
     */
    @Override
    public Boolean call() throws Exception {
      try {
        logger.debug("Entered the EvictionExecutor code!");

        // Going for physical (actual) run of memory rebalancing
        logger.debug("Going for physical (actual) run of memory rebalancing!");
        RebalanceTaskResult rebalanceTaskResult = RebalanceTaskHandler.getInstance().triggerRebalance(
            typeOfMemoryRebalancingBeforeEviction);
        logger.info("Result of invoking physical (actual) memory rebalance: "
            + rebalanceTaskResult);
        // A successful rebalance ends the pass without eviction; any other status falls through to
        // eviction.
        if (rebalanceTaskResult.getStatus() == RebalanceTaskResultStatus.REBALANCING_SUCCESS)
          return true;

        // first get lock from the coordinator
        boolean needToReleaseClusterLock = true;
        try {
          // Optimization has now started, lets confirm that the cluster state has not changed...
          long currTopologyId;
          currTopologyId = TopologyChangeEventExecutor.getInstance().getCurMaxTopologyId();
          checkIfTopologyChanged(currTopologyId);
          logger.info("Waiting for the cluster wide cache lock!");
          // A false reply returns without releasing, because the finally block then sees the flag
          // as false.
          needToReleaseClusterLock = askCoordinatorToGetClusterWideCacheLock();
          if (needToReleaseClusterLock) {
            logger.info("Got the cluster wide cache lock!");
          }
          else {
            // just ignore request, maybe this request will repeat later...
            // this is fishy, because this is something that administrator can get into when he is
            // adding or removing more than one node...
            return true;
          }
          // Filled while the local lock is held and broadcast after it is released.
          Map<CacheIdentifier, SortedMap<Long, Integer>> cacheToUpdatedRetentionMap = new HashMap<CacheIdentifier, SortedMap<Long, Integer>>();
          logger.info("Waiting for the cache and flush lock!");
          // Held while measuring and planning, and released in finally before the topology recheck
          // and the broadcast.
          RubixCacheFactory.getCacheAndFlushLock().writeLock().lock();
          try {
            logger.info("Got the cache and flush lock!");
            long freeMemGap;
            // runFullGC true forces a collection and waits for it before measuring. A gap of zero
            // or less returns true early, after the finally blocks run.
            if ((freeMemGap = returnStatus(dataStore, true, true)) > 0) {
              // check again, to confirm that the cluster state has not changed...(A little
              // paranoid)
              // check contents..
              checkIfTopologyChanged(currTopologyId);
              // Create the memory cost information for each TimeStampDetail
              Collection<Map<CacheIdentifier, NavigableMap<Object, TimeStampDetail>>> cacheToDetailsMaps = getTimeStampDetailMapFromAllNodes();
              // merge data from all nodes
              Map<CacheIdentifier, NavigableMap<Object, TimeStampDetail>> mergedCacheToDetailsMap = merge(cacheToDetailsMaps);
              // sort data
              Map<CustomKey, TimeStampDetail> mergedKeyToDetailsMap = sortAndTransform(mergedCacheToDetailsMap);
              // identify number of eviction points level wise for each cache identifier
              Map<CacheIdentifier, Map<Long, Integer>> cacheToLevelToNumberOfEvictedPoints = new HashMap<CacheIdentifier, Map<Long, Integer>>();
              logger.debug("start keyToDetailsMap size: " + mergedKeyToDetailsMap.size());
              long memoryFreed = 0l;
              Iterator<Entry<CustomKey, TimeStampDetail>> customKeyIterator = mergedKeyToDetailsMap
                  .entrySet().iterator();
              // Walks keys in eviction order, adding each bucket's local memory until the total
              // reaches the gap, and tallies every visited key under its eviction-policy level.
              // With a gap of 100 MB and buckets of 40, 30 and 50 MB, the third brings 120, so
              // three points are counted, including the one that crossed the gap.
              while (customKeyIterator.hasNext()) {
                Entry<CustomKey, TimeStampDetail> customKeyIt = customKeyIterator.next();
                CustomKey customKey = customKeyIt.getKey();
                TimeStampDetail mergedTimeStampDetailAcrossAllNodes = customKeyIt.getValue();
                if (mergedTimeStampDetailAcrossAllNodes == null) {
                  logger.info("Got null value for key : " + customKey);
                }
                RubixCache<?, ?> cache = RubixCacheFactory.getExistingInstance(customKey.cacheIdentifier);
                TimeStampDetail timeStampDetail = cache.getTsToHitCountMap().get(customKey.timeStamp);

                // A bucket missing on this node adds no memory but is still counted as an evicted
                // point.
                if (timeStampDetail != null) {
                    memoryFreed += timeStampDetail.getMemory();
                }
                Long level = cache.getEvictionDetails().getEvictionPolicy().getLevel(customKey.timeStamp,dataStore);
                Map<Long, Integer> levelToNumberOfEvictedPoints = cacheToLevelToNumberOfEvictedPoints
                    .get(customKey.cacheIdentifier);
                if (levelToNumberOfEvictedPoints == null) {
                  levelToNumberOfEvictedPoints = new HashMap<Long, Integer>();
                  cacheToLevelToNumberOfEvictedPoints.put(customKey.cacheIdentifier,
                      levelToNumberOfEvictedPoints);
                }
                Integer countOfEvictedPoints = levelToNumberOfEvictedPoints.get(level);
                if (countOfEvictedPoints == null) {
                  countOfEvictedPoints = 1;
                }
                else {
                  countOfEvictedPoints = countOfEvictedPoints + 1;
                }
                levelToNumberOfEvictedPoints.put(level, countOfEvictedPoints);
                // Visited entries are removed, so the map's end size is the number of buckets
                // kept.
                customKeyIterator.remove();
                if (memoryFreed >= freeMemGap) {
                  logger.info("Will free " + memoryFreed + "bytes to reach:" + freeMemGap);
                  break;
                }
              }
              
              // recalculate retention map now and broadcast to all the nodes and wait for results
              // from all nodes
              for (CacheIdentifier cacheIdentifier : mergedCacheToDetailsMap.keySet()) {
                  RubixCache<?, ?> cache = RubixCacheFactory.getExistingInstance(cacheIdentifier);
                  SortedMap<Long, Integer> retentionMap = cache.getRetentionMapAsPerNumberOfPoints(dataStore,cacheToLevelToNumberOfEvictedPoints
                        .get(cacheIdentifier));
                  cacheToUpdatedRetentionMap.put(cacheIdentifier, retentionMap);
              }
              logger.debug("end keyToDetailsMap size: " + mergedKeyToDetailsMap.size());
            }
            else {
              return true;
            }
          } finally {
            RubixCacheFactory.getCacheAndFlushLock().writeLock().unlock();
            logger.info("Released the cache and flush lock!");
          }
          // check again, to confirm that the cluster state has not changed...(A little paranoid)
          // check contents..
          checkIfTopologyChanged(currTopologyId);
          // Marks a GC as pending, so the final reading with runFullGC false waits for the next
          // major GC to be reported before measuring.
          isGCInitiatedAndRunning.set(true);
          // Runs two external cli commands without reading their output; an IOException is only
          // logged.
          clearAndRaiseTrap();
          // The combined result is not checked here; failures on individual nodes are logged
          // inside.
          updateRetentionMapOnAllNodes(cacheToUpdatedRetentionMap);
          logger.info("free memory gap after optimization : "+returnStatus(dataStore, false,true));
        } catch (Exception e) {
          LoggerUtils.printStackTraceInError(logger, e);
        } finally {
          // Cleared even on failure, so a later gcOrWait does not wait on a flag left from this
          // pass.
          isGCInitiatedAndRunning.set(false);
          if (needToReleaseClusterLock) {
            releaseClusterWideCacheLock();
            logger.info("Released the cluster wide cache lock!");
          }
          else {
            logger.info("Lock was taken by some other node....so not releasing it!");
          }
        }
      } catch (Throwable t) {
        LoggerUtils.printStackTraceInError(logger, t);
      } finally {
        // Reopens submitTasksToExecutor for the next trigger, whatever happened above.
        isOptimizationAlreadyRunning.set(false);
      }
      return true;
    }

    private void clearAndRaiseTrap() {
      try {
        Runtime.getRuntime().exec(
            "cli -m config -t \"internal event - /nr/rubix/events/adaptive_eviction_finished\"");
        Runtime.getRuntime().exec(
            "cli -m config -t \"internal event - /nr/rubix/events/adaptive_eviction_trigerred\"");
      } catch (IOException e) {
        logger.error("", e);
      }
    }

    /**
     * Sends the retention maps and the store to every node and waits for each reply. It returns
     * false if any node answers false or its future throws.
     */
    private boolean updateRetentionMapOnAllNodes(
        Map<CacheIdentifier, SortedMap<Long, Integer>> cacheToUpdatedRetentionMap) {
      logger.info("Going to update retention maps : " + cacheToUpdatedRetentionMap);
      Object[] data = new Object[2];
      data[0] = cacheToUpdatedRetentionMap;
      data[1] = dataStore;
      GenericExecutorTask retentionMapUpdateTask = new GenericExecutorTask(data,
          DistributedTaskType.UPDATE_RETENTION_MAP);
      List<Future<Object>> results = RubixDistribution.getInstance().submitEverywhere(
          retentionMapUpdateTask);
      boolean finalResult = true;
      for (Future<Object> result : results) {
        Boolean updationResult = false;
        try {
          updationResult = (Boolean) result.get();
        } catch (Exception e) {
          logger.error("Exception recieved while updating retentionMap!", e);
          LoggerUtils.printStackTraceInError(logger, e);
        }
        if (!updationResult) {
          finalResult = false;
        }
      }
      return finalResult;
    }

    @SuppressWarnings("unused")
    private void writeToFile(Map<CacheIdentifier, SortedMap<Long, Integer>> cacheToUpdatedRetentionMap) {
      try {
        FileWriter fout = new FileWriter("evictiondetails.bkp.properties", true);
        try {
          StringBuilder builder = new StringBuilder("\n\n\n");
          for (Entry<CacheIdentifier, SortedMap<Long, Integer>> entry : cacheToUpdatedRetentionMap
              .entrySet()) {
            CacheIdentifier cacheIdentifier = entry.getKey();
            builder.append(cacheIdentifier.getKeyOfFirstEntry() + "=|");
            for (Entry<Long, Integer> innerEntry : entry.getValue().entrySet()) {
              builder.append(TimeGranularity.getGranToVariableRetentionName(innerEntry.getKey())
                  + ":" + innerEntry.getValue() + ";");
            }
            builder.deleteCharAt(builder.length() - 1).append("\n");
          }
          fout.write(builder.toString());
        } finally {
          fout.close();
        }
      }
      catch (IOException e) {
        LoggerUtils.printStackTraceInError(logger, e);
      }
    }

    /****
     * This method gets TimeStampDetail map from all node and get <tt> timeStampToSizeMap</tt> for
     * all nodes
     * 
     * @return Collection of Map<CacheIdentifier, NavigableMap<Object, TimeStampDetail>>
     *         maps of time stamp to size across all nodes for all cache identifier
     */
    private Collection<Map<CacheIdentifier, NavigableMap<Object, TimeStampDetail>>> getTimeStampDetailMapFromAllNodes() {
      // A failing or null answer from any node throws IllegalStateException, which call catches,
      // so no eviction is planned from partial data.
      Collection<Map<CacheIdentifier, NavigableMap<Object, TimeStampDetail>>> cacheToDetailsMaps = new ArrayList<Map<CacheIdentifier, NavigableMap<Object, TimeStampDetail>>>();

      // Create executor task
      GenericExecutorTask getTimeStampDetailMapTask = new GenericExecutorTask(dataStore,
          DistributedTaskType.GET_TIMESTAMPDETAIL_MAP);
      // send call to all nodes
      List<Future<Object>> results = RubixDistribution.getInstance().submitEverywhere(
          getTimeStampDetailMapTask);
      // get results from all nodes
      for (Future<Object> result : results) {
        try {
          Object resObject = result.get();
          if (resObject == null) {
            throw new IllegalStateException("Got a null TimeStampDetail map, this cannot proceed!");
          }
          cacheToDetailsMaps
              .add((Map<CacheIdentifier, NavigableMap<Object, TimeStampDetail>>) resObject);
        } catch (Exception e) {
          LoggerUtils.printStackTraceInError(logger, e);
          throw new IllegalStateException(
              "Exception recieved while getting TimeStampDetail map", e);
        }
      }
      return cacheToDetailsMaps;
    }

    /**
     * Broadcasts the release and waits for every node. The first failed future throws, and later
     * futures are left unchecked.
     */
    private void releaseClusterWideCacheLock() {
      GenericExecutorTask clusterWideUnLockTask = new GenericExecutorTask(
          DistributedTaskType.RELEASE_CLUSTER_WIDE_SYSTEM_LOCK);
      List<Future<Object>> results = RubixDistribution.getInstance().submitEverywhere(
          clusterWideUnLockTask);
      for (Future<Object> result : results) {
        try {
          result.get();
        } catch (Exception e) {
          logger.error("Exception recieved while releasing cluster wide cache lock", e);
          LoggerUtils.printStackTraceInError(logger, e);
          throw new IllegalStateException(
              "Queries may not be able to proceed, if the lock cannot be released!");
        }
      }
    }

    /**
     * Sends this node's current max topology id and its address to the coordinator, which replies
     * whether the lock was granted. Errors are logged and rethrown, leaving
     * needToReleaseClusterLock true in call.
     */
    private boolean askCoordinatorToGetClusterWideCacheLock() throws Exception {
      Object[] data = new Object[2];
      data[0] = TopologyChangeEventExecutor.getInstance().getCurMaxTopologyId();
      data[1] = RubixDistribution.getInstance().getNodeAddress().toString();
      GenericExecutorTask askCoordinatorForLockExecutorTask = new GenericExecutorTask(data,
          DistributedTaskType.ASK_COORDINATOR_FOR_CLUSTER_WIDE_LOCK);
      Future<Object> result = RubixDistribution.getInstance().submitOnCoordinator(
          askCoordinatorForLockExecutorTask);
      try {
        Boolean status = (Boolean) result.get();
        return status;
      } catch (Exception e) {
        logger.error("Exception recieved while asking coordinator for cluster wide cache lock", e);
        throw e;
      }
    }
  }

  /**
   * Clears the GC-pending flag on any "end of major GC" notification from any collector and logs
   * old-gen used bytes before and after. Minor collections leave the flag set.
   */
  class GCNotificationListener implements NotificationListener{

    @Override
    public void handleNotification(Notification notification, Object handback) {

      if (notification.getType().equals(
          com.sun.management.GarbageCollectionNotificationInfo.GARBAGE_COLLECTION_NOTIFICATION)) {

        GarbageCollectionNotificationInfo info = GarbageCollectionNotificationInfo
            .from((CompositeData) notification.getUserData());

        boolean isFullGC = "end of major GC".equals(info.getGcAction());
        if(isFullGC)
        {
          isGCInitiatedAndRunning.set(false);
          
          Map<String, MemoryUsage> membefore = info.getGcInfo().getMemoryUsageBeforeGc();
          Map<String, MemoryUsage> mem = info.getGcInfo().getMemoryUsageAfterGc();
          for(Entry<String, MemoryUsage> entry:mem.entrySet()){
            String name = entry.getKey();
            if(name.endsWith(OLD_GEN_POOL_NAME_SUFFIX)){
              MemoryUsage newMemdetail = entry.getValue();
              MemoryUsage before = membefore.get(name);
              logger.info("old used mem "+before.getUsed() +" to new mem used " +newMemdetail.getUsed());
            }
          }
          
        }
      }

    }
    
  }
  
  /**
   * Starts a HEAP pass when any pool with a usage threshold (here only old gen, set in init)
   * reports it exceeded. Unlike checkThresholdAndReturnMode, it does not consult
   * CacheDataTobeSaved or oldGenThresholdEnabled.
   */
  class MemoryPoolThresholdListener implements NotificationListener {

    @Override
    public void handleNotification(Notification notification, Object handback) {
      String notifType = notification.getType();
      if (notifType.equals(MemoryNotificationInfo.MEMORY_THRESHOLD_EXCEEDED)) {
        try {
          logger.info("Got the low memory notification!");
          // Need to merge the details from all the nodes before taking the decision for
          // optimization(Possible cascading effect of optimization)
          submitTasksToExecutor(evictionExecutor, DataStore.HEAP);
        } catch (Exception e) {
          LoggerUtils.printStackTraceInError(logger, e);
        }
      }
    }
  }

}
