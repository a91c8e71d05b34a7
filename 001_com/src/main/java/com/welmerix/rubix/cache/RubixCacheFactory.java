/*
 * Keeps the process-wide registry of RubixCache instances keyed by CacheIdentifier and creates
 * caches on demand. It also runs bulk work over all of them: preload from disk, segment removal
 * and addition, flash removal, eviction, backup merging and reports. All state is static; the
 * caches map is a ConcurrentHashMap that is also used as a monitor for creation and multi-step
 * walks. Bulk reshaping takes the global cacheAndFlushLock write lock; reports and per-cache work
 * take its read lock, then each cache's own locks. Every getInstance overload funnels through the
 * tracing aspect to the 15-argument variant, which does lookup-or-create.
 */
package com.welmerix.rubix.cache;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.welmerix.rubix.cache.util.CacheUtils;
import com.welmerix.rubix.configuration.BinSource;
import com.welmerix.rubix.configuration.RubixProperties;
import com.welmerix.rubix.core.CacheIdentifier;
import com.welmerix.rubix.core.ICube;
import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.core.distribution.RubixDistribution;
import com.welmerix.rubix.core.distribution.TopologyChangeEventExecutor;
import com.welmerix.rubix.disk.RubixDiskStoreFacade;
import com.welmerix.rubix.rebalance.SegmentRebalanceHandler;
import com.welmerix.rubix.stats.RubixStatsMBeansInitializer;
import com.welmerix.rubix.threads.NamedThreadPoolFactory;
import com.welmerix.rubix.util.Utility;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NavigableMap;
import java.util.Set;
import java.util.SortedMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.log.LoggerUtils;

public class RubixCacheFactory {

	public static final String TIMESERIES_FROM_AGGR_CACHE_IDENTIFIER = "@TMS";

	/**
	 * Read by useFlash(); disableFlash sets it to false before emptying flash from each cache, and
	 * the preload and rebalance paths here don't touch it.
	 */
	private static boolean useFlash;

	/**
	 * Fixed pool size for the merger and mover executors, read once when the class initializes.
	 */
	private static final Integer MERGER_MOVER_THREAD_COUNT = RubixProperties.MERGER_MOVER_THREAD_COUNT
			.getIntValue();

	private static Logger logger = LoggerFactory
			.getLogger(RubixCacheFactory.class);

	/**
	 * Report rounding factor: Math.round(x * SCALE) / SCALE keeps four decimals, so 12.345678
	 * becomes 123457 / 10000.0 = 12.3457.
	 */
	static final double SCALE = 10000.0;

	/**
	 * Registry of live caches. getInstance also synchronizes on this map so that two threads can't
	 * both create a cache for the same key, and report walks lock it to iterate a stable view.
	 */
	static Map<CacheIdentifier, RubixCache> caches;

	/**
	 * Disk store directory taken from the CacheDiskStore property, with a trailing slash so file
	 * names can be appended directly.
	 */
	static String path;

	/**
	 * Per cache, per DataStore retention maps that updateRetentionMapForCaches could not apply to
	 * a live cache yet, recorded for later use.
	 */
	static Map<CacheIdentifier, Map<DataStore, SortedMap<Long, Integer>>> cacheToRetentionMap;

	static boolean managerTerminated;

	/**
	 * True while one disableFlash call is running; the compare-and-set guard makes concurrent
	 * callers return at once.
	 */
	private static AtomicBoolean flashRemovalInProgress;

	/**
	 * Global lock over the whole registry: preload, clear, segment add/remove, size scans and the
	 * backup-to-main move take the write lock, while per-cache walks take the read lock.
	 */
	private static ReentrantReadWriteLock cacheAndFlushLock;
	/**
	 * Bound to the write lock, so await() is only legal for a thread that holds that write lock,
	 * as addNewSegments does.
	 */
	private static Condition cacheAndFlushLockCondition;

	public static ReentrantReadWriteLock getCacheAndFlushLock() {
		return cacheAndFlushLock;
	}
	
	public static Condition getCacheAndFlushLockCondition() {
	  return cacheAndFlushLockCondition;
	}

	static {
		// Runs first so the six join point static parts exist before any getInstance overload can
		// be called.
		ajc$preClinit();
		useFlash = false;
		caches = new ConcurrentHashMap<CacheIdentifier, RubixCache>();
		// Builds the disk store path with a trailing slash, e.g. a property value of /data/cache
		// gives /data/cache/.
		path = RubixProperties.CacheDiskStore.getValue() + "/";
		cacheToRetentionMap = new ConcurrentHashMap<CacheIdentifier, Map<DataStore, SortedMap<Long, Integer>>>();
		managerTerminated = false;
		cacheAndFlushLock = new ReentrantReadWriteLock();
		flashRemovalInProgress = new AtomicBoolean(false);
		// MBean registration failures are caught as Throwable and only logged, so class
		// initialization, and with it every use of the factory, still succeeds.
		try {
			RubixCacheMonitor mbean = new RubixCacheMonitor();
			MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
			ObjectName name = new ObjectName(
					"com.welmerix.rubix.cache:type=RubixCacheMonitorMBean");
			mbs.registerMBean(mbean, name);
			// The stats beans under com.welmerix.rubix.stats go up with the cache monitor.
			RubixStatsMBeansInitializer.initializeBeans();
		} catch (Throwable e) {
			logger.error(e.getMessage(), e);
		}
		// Created last; it depends only on cacheAndFlushLock, which is already set above.
		cacheAndFlushLockCondition = cacheAndFlushLock.writeLock().newCondition();
	}

	/**
	 * Only drops the registry entry; nothing here clears or closes the cache object itself.
	 */
	public static void removeCache(CacheIdentifier cacheIdentifier) {
		caches.remove(cacheIdentifier);
	}

	public static boolean useFlash() {
		return useFlash;
	}

	public static void setUseFlash(boolean newVal) {
		useFlash = newVal;
	}

	public static boolean isFlashRemovalInProgress() {
		return flashRemovalInProgress.get();
	}

	public static void disableFlash() {
		// Only one caller at a time passes this compare-and-set; others return immediately without
		// waiting for the removal to finish.
		if (!flashRemovalInProgress.compareAndSet(false, true)) {
			return;
		}
		try {
			// This early return still goes through the outer finally, so the in-progress flag is
			// reset even when flash was already off.
			if (!useFlash()) {
				return;
			}
			logger.info("Removing flash from the system");
			// Cleared before any cache is touched, so useFlash() already reports false while flash
			// is being emptied.
			setUseFlash(false);
			// The global read lock keeps write-lock holders such as preload and segment
			// rebalancing out while flash is emptied, yet lets other readers run.
			getCacheAndFlushLock().readLock().lock();
			try {

				// Locking the map keeps getInstance from registering a new cache during the walk.
				synchronized (caches) {
					for (Entry<CacheIdentifier, RubixCache> r : caches
							.entrySet()) {
						RubixCache cache = r.getValue();
						// Single-entity caches are skipped here, as in the other bulk operations
						// of this class.
						if (cache instanceof SingleEntityRubixCache)
							continue;
						// emptyFlash runs under the cache's data write lock so readers of that
						// cache never see a half-emptied flash tier.
						cache.getCacheDataReadWriteLock().writeLock().lock();
						try {
							cache.emptyFlash();
						} finally {
							cache.getCacheDataReadWriteLock().writeLock()
									.unlock();
						}
					}
				}
			} finally {
				getCacheAndFlushLock().readLock().unlock();
			}
		} finally {
			flashRemovalInProgress.set(false);
		}

	}

	/**
	 * Rebuilds the registry from serialized cache files in three phases: parallel deserialization,
	 * then per-group initialization that returns follow-up tasks, then a round-robin run of those
	 * tasks. Non-single-entity caches are processed as one group before single-entity caches. The
	 * global write lock is held from start to end. On any exception the pool is stopped, caches is
	 * emptied and the error is logged, not rethrown; the declared Exception can only come from
	 * awaitTermination.
	 */
	public static void cachePreload() throws Exception {
		logger.info("Starting deserializing all caches");
		ExecutorService executor = null;
		try {
			cacheAndFlushLock.writeLock().lock();
			long startTime = System.nanoTime();
			// Pool size comes from RubixCacheDeserializingThread; it is reused, possibly shrunk,
			// for the later phases.
			int numThreads = RubixProperties.RubixCacheDeserializingThread
					.getIntValue();
			executor = Executors.newFixedThreadPool(numThreads,
					new NamedThreadPoolFactory("DeSerializeRubixCacheThread"));

			List<Future<RubixCache>> futureList = new ArrayList<Future<RubixCache>>();

			Set<File> allFiles = RubixDiskStoreFacade
					.getAllRubixCacheSerializedFiles();
			List<RubixCache> rubixCaches = new LinkedList<RubixCache>();

			for (File curFileList : allFiles) {
				// One deserialization task per file, all submitted before any result is awaited so
				// files load in parallel.
				Future<RubixCache> future = executor
						.submit(new deserializeRubixCacheFile(curFileList));
				futureList.add(future);
			}

			for (Future<RubixCache> futureCache : futureList) {
				try {
					// A failed file is logged and left out; a null result is also dropped, so
					// neither stops the preload.
					RubixCache cache = futureCache.get();
					if (cache != null)
						rubixCaches.add(cache);
				} catch (Exception e) {
					logger.error("Exception received ", e);
				}
			}

			List<RubixCache> baseRubixCaches = new ArrayList<RubixCache>();
			List<RubixCache> singleEntityRubixCaches = new ArrayList<RubixCache>();

			for (RubixCache cache : rubixCaches) {
				if (cache instanceof SingleEntityRubixCache) {
					singleEntityRubixCaches.add(cache);
				} else {
					baseRubixCaches.add(cache);
				}
			}

			// Sorts larger caches first by the summed length of their data files, so the biggest
			// ones start initializing earliest.
			Collections.sort(baseRubixCaches, new RubixDiskSizeComparator());

			// The group order is fixed: every non-single-entity cache is initialized and processed
			// before any single-entity cache.
			List<List<RubixCache>> cacheList = new LinkedList<List<RubixCache>>();
			cacheList.add(baseRubixCaches);
			cacheList.add(singleEntityRubixCaches);

			// The deserialization pool is idle by now because every future was already awaited; a
			// new pool is created per phase below.
			executor.shutdown();

			for (List<RubixCache> currentCacheList : cacheList) {
				try {

					// Every cache in the group stays locked (mutex plus data write lock) until the
					// finally below, so no other thread sees a cache before its tasks finish.
					acquireWriteLocksOnCache(currentCacheList);
					// Caps threads at the group size, e.g. 3 caches with a property of 8 gives 3
					// threads; an empty group keeps the previous count.
					if (!currentCacheList.isEmpty()) {
						numThreads = Math
								.min(currentCacheList.size(),
										RubixProperties.RubixCacheDeserializingThread
												.getIntValue());
					}
					executor = Executors.newFixedThreadPool(numThreads,
							new NamedThreadPoolFactory(
									"InitializeRubixCacheThread",
									10));

					List<Future<List<Callable<Object>>>> cacheFutureList = new ArrayList<Future<List<Callable<Object>>>>();

					// initializeCacheTask runs cache.init() and registers the cache in caches; the
					// task lists it returns are run later.
					for (RubixCache cache : currentCacheList) {
						Future<List<Callable<Object>>> future = executor
								.submit(new initializeCacheTask(cache));
						cacheFutureList.add(future);
					}

					List<LinkedList<Callable<Object>>> taskList = new ArrayList<LinkedList<Callable<Object>>>();
					for (Future<List<Callable<Object>>> futureCache : cacheFutureList) {
						// Cast to LinkedList because removeFirst is needed below; init must return
						// a LinkedList or this cast fails.
						LinkedList<Callable<Object>> tasks = (LinkedList<Callable<Object>>) futureCache
								.get();
						taskList.add(tasks);
					}

					executor.shutdown();

					executor = Executors.newFixedThreadPool(numThreads,
							new NamedThreadPoolFactory(
									"ProcessingRubixCacheThread",
									10));

					// Round-robin submission: each pass takes the first remaining task of every
					// list. With lists A=[a1,a2] and B=[b1], the order is a1, b1, a2, so no single
					// cache holds the pool. exit stays true while any list gave up a task in the
					// pass.
					boolean exit = true;
					List<Future<Object>> resultList = new LinkedList<Future<Object>>();
					while (exit) {
						exit = false;
						for (int i = 0; i < taskList.size(); i++) {
							if (!taskList.get(i).isEmpty()) {
								Future<Object> futObj = executor.submit(taskList
										.get(i).removeFirst());
								resultList.add(futObj);
								exit = true;
							}
						}
					}

					// Waits for every task; the first failure throws out to the outer catch, after
					// the finally below releases this group's locks.
					for (Future<Object> future : resultList) {
						future.get();
					}

					executor.shutdown();
				} finally {
					// Runs even on failure, so locks taken by acquireWriteLocksOnCache are always
					// released before the outer handler clears caches.
					releaseWriteLocksOnCache(currentCacheList);
				}
			}
			// Reuses startTime as the elapsed nanoseconds; dividing by 1e9 logs seconds.
			startTime = System.nanoTime() - startTime;
			logger.info("Finished PreLoading cache in " + startTime / 1e9
					+ " seconds");
		} catch (Exception e) {
			logger.error("got exception while preload ", e);
			// Interrupts any running tasks and waits up to 30 minutes for them, so caches is only
			// cleared once workers have stopped or the wait ran out.
			executor.shutdownNow();
			executor.awaitTermination(30, TimeUnit.MINUTES);
			caches.clear();
		} finally {
			cacheAndFlushLock.writeLock().unlock();
		}
	}

	/**
	 * Reads one serialized file into a RubixCache and restores its transient state, without
	 * initializing or registering it.
	 */
	private static class deserializeRubixCacheFile implements
			Callable<RubixCache> {

		final File file;

		deserializeRubixCacheFile(File file) {
			this.file = file;
		}

		@Override
		public RubixCache call() throws Exception {

			if (caches.containsKey(file.getName()))
				return null;

			RubixCache cache = null;
			try {
				cache = (RubixCache) RubixDiskStoreFacade
						.deserializeFile(file);
			} catch (Exception e) {
				logger.error("Exception recieved while deserializing file "
						+ file.getAbsolutePath(), e);
				// Rethrown after logging so that future.get() in cachePreload sees the failure and
				// skips this file.
				throw e;
			}
			if (cache != null) {
				// Restores non-serialized fields before the cache is handed to
				// initializeCacheTask.
				cache.initTransientFields();
			}
			return cache;
		}

	}

	/**
	 * Orders caches by the total length of their data files, largest first.
	 */
	private static class RubixDiskSizeComparator implements
			Comparator<RubixCache> {

		@Override
		public int compare(RubixCache o1, RubixCache o2) {
			List<File> fileList1 = o1.getAllDataFiles();
			List<File> fileList2 = o2.getAllDataFiles();

			long size1 = 0;
			for (File file : fileList1) {
				size1 += file.length();
			}

			long size2 = 0;
			for (File file : fileList2) {
				size2 += file.length();
			}

			// Returning 1 when o2 is bigger puts o2 ahead of o1, so sizes 500 and 200 sort as 500,
			// 200.
			if (size2 > size1)
				return 1;
			else if (size2 < size1)
				return -1;
			else
				return 0;

		}
	}

	/**
	 * Initializes one deserialized cache and returns the follow-up tasks that cachePreload runs in
	 * round-robin order.
	 */
	private static class initializeCacheTask implements
			Callable<List<Callable<Object>>> {
		RubixCache cache;

		initializeCacheTask(RubixCache cache) {
			this.cache = cache;
		}

		@Override
		public List<Callable<Object>> call() throws Exception {

			if (cache == null) {
				return null;
			}
			List<Callable<Object>> taskList = cache.init();
			// Registers the cache only when its identifier is absent, so a cache already in caches
			// is kept and this one is not added.
			if (!caches.containsKey(cache.getCacheIdentifier())) {
				caches.put(cache.getCacheIdentifier(), cache);
			}
			return taskList;
		}
	}

	/**
	 * Takes the mutex before the data write lock for each cache, the same order updateCacheTuples
	 * uses; keep this order to avoid deadlock.
	 */
	private static void acquireWriteLocksOnCache(List<RubixCache> cacheList) {
		for (RubixCache cache : cacheList) {
			cache.getCacheMutexLock().lock();
			cache.getCacheDataReadWriteLock().writeLock().lock();
		}
	}

	/**
	 * Must receive the same list given to acquireWriteLocksOnCache, or unlock throws
	 * IllegalMonitorStateException for locks this thread doesn't hold.
	 */
	private static void releaseWriteLocksOnCache(List<RubixCache> cacheList) {
		for (RubixCache cache : cacheList) {
			cache.getCacheMutexLock().unlock();
			cache.getCacheDataReadWriteLock().writeLock().unlock();
		}
	}

	/**
	 * Clears every registered cache, single-entity ones included, under the global write lock; the
	 * caches stay registered.
	 */
	public static void clearAll() {
		try {
			cacheAndFlushLock.writeLock().lock();
			// Walks a copy of the values, so entries added or removed while clearing don't affect
			// the loop.
			List<RubixCache> cacheList = new LinkedList<RubixCache>(
					caches.values());
			for (RubixCache r : cacheList) {
				r.clear(true);
			}
		} finally {
			cacheAndFlushLock.writeLock().unlock();
		}
	}

	/**
	 * Removes the given segments from every cache, non-single-entity caches first and
	 * single-entity ones after, under the global write lock. Before each cache it checks whether
	 * the work should stop and returns false if so; caches already handled keep their segments
	 * removed. It returns true only if every cache was processed.
	 */
	public static boolean removeExistingSegments(Set<Integer> segments,
			int newTopologyId) {
		try {
			cacheAndFlushLock.writeLock().lock();
			List<RubixCache> cacheList = new LinkedList<RubixCache>(
					caches.values());
			List<RubixCache> singleEntityCacheList = new LinkedList<RubixCache>();
			for (RubixCache r : cacheList) {
				
				// A memory rebalance (MEMORY_REBALANCE_TOPOLOGY_ID) is abandoned as soon as a
				// cluster view change starts.
				if ( newTopologyId == SegmentRebalanceHandler.MEMORY_REBALANCE_TOPOLOGY_ID
						  && RubixDistribution.getInstance().isRubixClusterViewChangeInProgress()) {
					logger.warn("Exiting from removeExistingSegments because of RehashInProgress");
					return false;
				}
				
				// Any other topology id is abandoned once a newer topology id is pending, e.g. id
				// 5 stops when the current maximum is 6.
				if (newTopologyId != SegmentRebalanceHandler.MEMORY_REBALANCE_TOPOLOGY_ID
						&& newTopologyId < TopologyChangeEventExecutor
								.getInstance().getCurMaxTopologyId()) {
					logger.info("New TopologyId "
							+ TopologyChangeEventExecutor.getInstance()
									.getCurMaxTopologyId()
							+ " is pending. Hence ignoring topology Id "
							+ newTopologyId
							+ " in removeExistingSegments for cache "
							+ r.cacheIdentifier + " onwards.");
					return false;
				}
				// Single-entity caches are set aside here and handled in the second loop, after
				// all other caches.
				if (r instanceof SingleEntityRubixCache) {
					singleEntityCacheList.add(r);
				} else {
					r.removeSegments(segments);
				}

			}
			for (RubixCache r : singleEntityCacheList) {
				
				if ( newTopologyId == SegmentRebalanceHandler.MEMORY_REBALANCE_TOPOLOGY_ID
						  && RubixDistribution.getInstance().isRubixClusterViewChangeInProgress()) {
					logger.warn("Exiting from removeExistingSegments because of RehashInProgress");
					return false;
				}
				
				if (newTopologyId != SegmentRebalanceHandler.MEMORY_REBALANCE_TOPOLOGY_ID
						&& newTopologyId < TopologyChangeEventExecutor
								.getInstance().getCurMaxTopologyId()) {
					logger.info("New TopologyId "
							+ TopologyChangeEventExecutor.getInstance()
									.getCurMaxTopologyId()
							+ " is pending. Hence ignoring topology Id "
							+ newTopologyId
							+ " in removeExistingSegments from  cache "
							+ r.cacheIdentifier + " onwards.");
					return false;
				}
				r.removeSegments(segments);
			}

		} finally {
			cacheAndFlushLock.writeLock().unlock();
		}
		return true;
	}

	/**
	 * Loads newly assigned segments into every non-single-entity cache in passes, running each
	 * cache's work in parallel under the global write lock. Each pass splits a fixed point budget
	 * across the caches still listed in cacheToCacheTimes. It returns false if it stopped early
	 * for a view change or newer topology, or if any cache reported false; task exceptions are
	 * only logged.
	 */
	public static boolean addNewSegments(
			final Set<Integer> currentAssignedSegments, final int newTopologyId) {
		boolean breaked = false;
		boolean finalResult = true;
		ExecutorService addNewSegmentsExecutor = null;
		try {
			cacheAndFlushLock.writeLock().lock();
			int numThreads = RubixProperties.RubixCacheDeserializingThread
					.getIntValue();
			addNewSegmentsExecutor = Executors.newFixedThreadPool(numThreads,
					new NamedThreadPoolFactory("AddNewSegmentsRubixCacheThread"));
			List<Future<Boolean>> futureList = new LinkedList<Future<Boolean>>();
			final Map<CacheIdentifier, ConcurrentSkipListSet<Object>> cacheToCacheTimes = new ConcurrentHashMap<CacheIdentifier, ConcurrentSkipListSet<Object>>();
			for (RubixCache r : caches.values()) {
				if (r instanceof SingleEntityRubixCache) {
					continue;
				}
				// Each cache starts with a clone of its cacheTimes, so the work list is separate
				// from the cache's own set.
				cacheToCacheTimes.put(r.cacheIdentifier, r.cacheTimes.clone());
			}
			// This method never removes entries from cacheToCacheTimes; the loop ends only when
			// the caches' addNewSegments calls, which receive the map, drain it, or when a stop
			// condition breaks out.
			while (!cacheToCacheTimes.isEmpty()) {
				futureList.clear();
				
				if(RubixDistribution.getInstance().isSystemLockHeld()){
					// await() gives up the global write lock while blocked, so other threads can
					// take it; the lock is held again when await returns.
					cacheAndFlushLockCondition.await();
				}				
				
				// Wait for the system lock to be released before the next pass.
				RubixDistribution.getInstance()
						.waitForSystemLockToBeReleased();
				
				// Splits the per-pass budget evenly, rounding up: a MAX_NO_OF_TS_LOAD_ON_EACH_PASS
				// of 100 with 3 caches left gives ceil(33.3) = 34 points each.
				final int noOfPointsPerCache = (int) Math.ceil(RubixProperties.MAX_NO_OF_TS_LOAD_ON_EACH_PASS
						.getIntValue() / (double) cacheToCacheTimes.size());
				for (final RubixCache r : caches.values()) {
					if (!cacheToCacheTimes.containsKey(r.cacheIdentifier))
						continue;
					if ( newTopologyId == SegmentRebalanceHandler.MEMORY_REBALANCE_TOPOLOGY_ID
							  && RubixDistribution.getInstance().isRubixClusterViewChangeInProgress()) {
						logger.warn("Exiting from addNewSegments because of RehashInProgress");
						// Only leaves the submit loop; the tasks already submitted in this pass
						// are still awaited before the outer loop exits.
						breaked = true;
						break;
					}
					if (newTopologyId != SegmentRebalanceHandler.MEMORY_REBALANCE_TOPOLOGY_ID
							&& newTopologyId < TopologyChangeEventExecutor
									.getInstance().getCurMaxTopologyId()) {
						logger.info("New TopologyId "
								+ TopologyChangeEventExecutor.getInstance()
										.getCurMaxTopologyId()
								+ " is pending. Hence ignoring topology Id "
								+ newTopologyId
								+ " in addNewSegments from  cache "
								+ r.cacheIdentifier + " onwards.");
						breaked = true;
						break;
					}
					Future<Boolean> future = addNewSegmentsExecutor
							.submit(new Callable<Boolean>() {
								public Boolean call() throws Exception {
									return r.addNewSegments(
											currentAssignedSegments,
											newTopologyId, cacheToCacheTimes,
											noOfPointsPerCache);
								}

							});
					futureList.add(future);
				}
				for (Future<Boolean> future : futureList) {
					boolean result;
					try {
						// One false result makes the final result false, but later passes still
						// run.
						result = future.get().booleanValue();
						if (!result) {
							finalResult = false;
						}
					} catch (InterruptedException e1) {
						// An interrupted wait is only logged, and that task's result is not
						// counted.
						logger.info("Add new segments task(s) were interrupted!");
					} catch (Exception e1) {
						logger.error("Exception recieved while adding new segments in cache", e1);
					}

				}
				if (breaked) {
					break;
				}
			}
		} catch (InterruptedException e1) {
			// Interruption from await() ends all passes; it is logged and the method returns the
			// result gathered so far.
			LoggerUtils.printStackTraceInError(logger, e1);
		} finally {
			logger.info("Shutting down addNewSegmentsExecutor after completion!");
			// shutdownNow interrupts anything still running, e.g. tasks left over when the outer
			// loop ended early.
			if (addNewSegmentsExecutor!=null)
				addNewSegmentsExecutor.shutdownNow();
			cacheAndFlushLock.writeLock().unlock();
		}
		// An early stop always returns false, whatever the cache results were.
		if (breaked)
			return false;
		return finalResult;
	}

	/**
	 * Sums memory, flash and metadata sizes of one segment over cacheable, non-single-entity
	 * caches. It takes the global write lock, so it waits for and blocks every other user of that
	 * lock.
	 */
	public static Double getSegmentMemAndFlashSize(Integer segmentId) {
		try {
			cacheAndFlushLock.writeLock().lock();
			double cacheMemDataSize = 0, cacheFlashDataSize = 0, cacheMetaDataSize = 0;
			for (RubixCache r : caches.values()) {
				if (r instanceof SingleEntityRubixCache || (!r.isCacheable)) {
					continue;
				}
				// If one of the three calls throws, the cache is logged and skipped, but amounts
				// already added for it stay in the totals.
				try {
					cacheMemDataSize += r.getCacheSegmentSize(segmentId);
					cacheFlashDataSize += r
							.getCacheSegmentSizeInFlash(segmentId);
					cacheMetaDataSize += r.getCacheSegmentMetaDataSize(segmentId);
				} catch (Exception e) {
					logger.warn("Couldn't compute segment size for cache "
							+ r.cacheIdentifier + " for segmentId " + segmentId
							+ " with error message " + e.getMessage());
				}
			}
			logger.info("Sizes of data in Segment "
					+ segmentId + ", Cache data: " + cacheMemDataSize
					+ "; Flash data: " + cacheFlashDataSize
					+ "; Cache meta data: " + cacheMetaDataSize);
			return cacheMemDataSize + cacheFlashDataSize + cacheMetaDataSize;
		} finally {
			cacheAndFlushLock.writeLock().unlock();
		}
	}

	/**
	 * Sums total size over non-single-entity caches under the global write lock; a cache whose
	 * size call throws is logged and left out.
	 */
	public static Double getTotalCacheSize() {
		try {
			cacheAndFlushLock.writeLock().lock();
			Double segmentSize = 0d;
			for (RubixCache r : caches.values()) {
				if (r instanceof SingleEntityRubixCache) {
					continue;
				}
				try {
					segmentSize += r.getTotalCacheSize();
				} catch (Exception e) {
					logger.info("Ignoring total size for cache "
							+ r.cacheIdentifier + " with error message "
							+ e.getMessage());
				}
			}
			return segmentSize;
		} finally {
			cacheAndFlushLock.writeLock().unlock();
		}
	}

	/**
	 * Builds a table keyed by cache identifier: a header row, one row per non-single-entity cache
	 * filled by each cache's stats, then a total row. The map keeps insertion order.
	 */
	public static Map<String, ArrayList<Object>> statsMap() {
		Map<String, ArrayList<Object>> result = new LinkedHashMap<String, ArrayList<Object>>(
				caches.size() + 1);
		ArrayList<Object> cols = Lists.<Object> newArrayList("TuplesCount",
				"inMemoryTimes", "maxInMemory", "inFlashTimes", "maxInFlash",
				"MetaDataCacheSize(MB)", "MetaDataDiskSize(MB)",
				"BackupCacheSize(MB)", "MainCacheSize(MB)<", "FlashSize(MB)",
				"DimensionsCardinality", "isDoubleDataType",
				"DoubleDataTypeSize(MB)", "ByteBufferDataTypeSize(MB)",
				"ActualCacheDataStructureSize");
		// The header key is padded to 80 characters so it lines up with the cache identifier keys
		// in the output.
		result.put(Strings.padEnd("CacheIdentifier", 80, ' '), cols);

		TotalStats totalStats = statMapFromCaches(result);
		// Five blank cells line up with the five count columns so that the totals fall under their
		// headers; all 15 columns are filled.
		cols = Lists.<Object> newArrayList(" ", " ", " ", " ", " ");
		cols.add(Double.valueOf(Math.round(totalStats.getCacheMetadata()
				* SCALE)
				/ SCALE));
		cols.add(Double.valueOf(Math.round(totalStats.getDiskMetadata() * SCALE)
				/ SCALE));
		// Blank under BackupCacheSize; the next value is the main cache data total.
		cols.add(" ");
		cols.add(Double.valueOf(Math.round(totalStats.getCacheData() * SCALE)
				/ SCALE));
		cols.add(Double.valueOf(Math.round(totalStats.getFlashData() * SCALE)
				/ SCALE));
		// Two blanks under DimensionsCardinality and isDoubleDataType, which have no total.
		cols.add(" ");
		cols.add(" ");
		cols.add(Double.valueOf(Math.round(totalStats.getDoubleDataTypeSize()
				* SCALE)
				/ SCALE));
		cols.add(Double.valueOf(Math
				.round(totalStats.getByteBufferDataTypeSize() * SCALE) / SCALE));
		cols.add(Double.valueOf(Math
				.round(totalStats.getActualCacheDataStructureSize() * SCALE)
				/ SCALE));
		result.put("total", cols);

		return result;
	}

	/**
	 * Reports each cache's size per segment, plus a Total row summed per segment, both rounded to
	 * four decimals. It locks only the caches map and doesn't take the global lock.
	 */
	public static Map<String, Map<String, String>> getCacheSegmentsSize() {
		Map<String, Map<String, String>> result = new LinkedHashMap<String, Map<String, String>>();
		Map<String, String> header = new LinkedHashMap<String, String>();
		header.put("Segment1", "Size1(MB)");
		header.put("Segment2", "Size2(MB)");
		result.put("CacheIdentifier", header);
		Map<String, String> stats = new LinkedHashMap<String, String>();
		Map<Integer, Double> totalMap = new LinkedHashMap<Integer, Double>();
		synchronized (caches) {
			for (Entry<CacheIdentifier, RubixCache> r : caches.entrySet()) {
				RubixCache cache = r.getValue();
				Set<Integer> segments = cache.segmentData.allSegments();
				stats = new LinkedHashMap<String, String>();
				for (int segmentId : segments) {
					double size = 0;
					try {
						size = cache.getCacheSegmentSize(segmentId);
					} catch (Exception e) {
						// A segment whose size can't be read counts as 0, both in its cache row
						// and in the total.
						size = 0;
					}
					stats.put(String.valueOf(segmentId), String.valueOf(Math
							.round(size * SCALE)
							/ SCALE));
					// Totals add up the unrounded sizes and are rounded once at the end; rounding
					// each value first would drift.
					if (totalMap.get(segmentId) == null) {
						totalMap.put(segmentId, 0d);
					}
					totalMap.put(segmentId, totalMap.get(segmentId) + size);
				}
				result.put(cache.cacheIdentifier.toString(), stats);
			}
		}
		// Reassigning stats creates a fresh row for the totals, so the last cache's row in result
		// is left unchanged.
		stats = new LinkedHashMap<String, String>();
		for (int segment : totalMap.keySet()) {
			stats.put(String.valueOf(segment),
					String.valueOf(Math.round(totalMap.get(segment) * SCALE)
							/ SCALE));
		}
		result.put("Total", stats);
		return result;
	}

	/**
	 * Reports each cache's size per timestamp, with keys formatted by the cache's own
	 * getTimestampString. It locks only the caches map.
	 */
	public static Map<String, Map<String, String>> timestampStats() {
		Map<String, Map<String, String>> result = new LinkedHashMap<String, Map<String, String>>();
		Map<String, String> header = new LinkedHashMap<String, String>();
		header.put("Timestamp1,Level1", "Size1(MB)");
		header.put("Timestamp2", "Size2(MB)");
		result.put("CacheIdentifier", header);
		Map<String, String> stats = new LinkedHashMap<String, String>();
		synchronized (caches) {
			for (Entry<CacheIdentifier, RubixCache> r : caches.entrySet()) {
				RubixCache cache = r.getValue();
				Map<Object, Double> timeStamps = cache
						.getCacheTimestampSize();
				stats = new LinkedHashMap<String, String>();
				for (Object timestampObject : timeStamps.keySet()) {
					String timestampString = cache
							.getTimestampString(timestampObject);
					stats.put(timestampString, String.valueOf(Math
							.round(timeStamps.get(timestampObject) * SCALE)
							/ SCALE));
				}
				result.put(cache.cacheIdentifier.toString(), stats);
			}
			return result;
		}
	}

	/**
	 * Lets each cache append its own per-level rows to one ordered table; the header key is padded
	 * to 80 characters like the other reports.
	 */
	public static Map<String, Map<String, String>> treeCacheStats() {
		Map<String, Map<String, String>> result = new LinkedHashMap<String, Map<String, String>>();
		Map<String, String> header = new LinkedHashMap<String, String>();
		header.put("Level1", "Size1(MB)");
		header.put("Level2", "Size2(MB)");
		result.put(Strings.padEnd("CacheIdentifier, Level", 80, ' '), header);
		synchronized (caches) {
			for (Entry<CacheIdentifier, RubixCache> r : caches.entrySet()) {
				RubixCache cache = r.getValue();
				cache.getLevelStats(result);
			}
			return result;
		}
	}

	/**
	 * Collects each non-single-entity cache's keys into one ordered table. Locks are taken in the
	 * order global read lock, caches monitor, then each cache's data read lock, the same order
	 * statMapFromCaches uses.
	 */
	public static Map<String, List<Object>> getCacheKeys() {
		Map<String, List<Object>> result = new LinkedHashMap<String, List<Object>>(
				caches.size() + 1);

		ArrayList<Object> cols = Lists.<Object> newArrayList("Keys");
		result.put(Strings.padEnd("CacheIdentifier", 80, ' '), cols);

		getCacheAndFlushLock().readLock().lock();
		try {
			synchronized (caches) {
				for (Entry<CacheIdentifier, RubixCache> r : caches.entrySet()) {
					RubixCache cache = r.getValue();
					if (cache instanceof SingleEntityRubixCache)
						continue;
					cache.getCacheDataReadWriteLock().readLock().lock();
					try {
						cache.getAllKeys(result);
					} finally {
						cache.getCacheDataReadWriteLock().readLock().unlock();
					}
				}
				return result;
			}
		} finally {
			getCacheAndFlushLock().readLock().unlock();
		}
	}

	/**
	 * Gives per-timestamp detail maps for one DataStore, from caches that are cacheable, in memory
	 * and not single-entity. No locks are taken, so it reads the caches' current state directly.
	 */
	public static Map<CacheIdentifier, NavigableMap<Object, TimeStampDetail>> getTimeStampDetailMap(
			DataStore dataStore) {
		Map<CacheIdentifier, NavigableMap<Object, TimeStampDetail>> cacheMap = new HashMap<CacheIdentifier, NavigableMap<Object, TimeStampDetail>>();
		for (RubixCache cache : caches.values()) {
			if (cache.isCacheable() && !cache.isNonMemoryCache() && !(cache instanceof SingleEntityRubixCache))
				cacheMap.put(cache.getCacheIdentifier(), cache.getTsToHitCountMap(dataStore));
		}
		return cacheMap;
	}

	/**
	 * Fills result with one row per non-single-entity cache and sums totals into a new TotalStats,
	 * each cache read under its data read lock inside the global read lock.
	 */
	public static TotalStats statMapFromCaches(
			Map<String, ArrayList<Object>> result) {
		TotalStats totalStats = new TotalStats();
		getCacheAndFlushLock().readLock().lock();
		try {
			synchronized (caches) {
				for (Entry<CacheIdentifier, RubixCache> r : caches.entrySet()) {
					RubixCache cache = r.getValue();
					if (cache instanceof SingleEntityRubixCache)
						continue;
					cache.getCacheDataReadWriteLock().readLock().lock();
					try {
						cache.stats(result, totalStats);
					} finally {
						cache.getCacheDataReadWriteLock().readLock().unlock();
					}
				}
				return totalStats;
			}
		} finally {
			getCacheAndFlushLock().readLock().unlock();
		}
	}

	public static void updateCacheTuples() {
		// Blocks until preload finishes so it doesn't wait behind, or evict from, caches that are
		// still loading.
		RubixDistribution.getInstance().waitForCachePreloadToComplete();
		getCacheAndFlushLock().readLock().lock();
		try {
			for (Entry<CacheIdentifier, RubixCache> r : caches.entrySet()) {
				RubixCache cache = r.getValue();
				if (cache instanceof SingleEntityRubixCache)
					continue;
				// Mutex then data write lock, the order acquireWriteLocksOnCache uses; they are
				// released in reverse in the finally.
				cache.getCacheMutexLock().lock();
				cache.getCacheDataReadWriteLock().writeLock().lock();
				try {
					long start = System.currentTimeMillis();
					cache.evictTuples();
					long end = System.currentTimeMillis();
					logger.debug(
							"Took {} ms time to update tuples for cache {} ",
							String.valueOf(end - start),
							cache.getCacheIdentifier());
				} finally {
					cache.getCacheDataReadWriteLock().writeLock().unlock();
					cache.getCacheMutexLock().unlock();
				}
			}

		} finally {
			getCacheAndFlushLock().readLock().unlock();
		}
	}

	// The overloads below go through the tracing aspect before reaching the full variant.
	public static RubixCache getInstance(CacheIdentifier cacheIdentifier,
			TimeGranularity timeGranularity, CacheType type, String binSource,
			Collection<IDimension> dimensionNames,
			Collection<IMeasure> measureNames, boolean isNonMemoryCache,
			boolean isCacheable, ICube cube) {
		// Supplies defaults of null suffix, empty parent identifier, null distributed keys and
		// null bin class, then reaches the 13-argument overload through getInstanceBody0.
		try {
			String binClass = null;
			Set<IDimension> distributedKeys = null;
			String parentCacheIdentifier = "";
			ICube cube1 = cube;
			String cacheIdentifierSuffix = null;
			boolean isCacheableValue = isCacheable;
			boolean isNonMemoryCacheValue = isNonMemoryCache;
			Collection<IMeasure> measures = measureNames;
			Collection<IDimension> dimensions = dimensionNames;
			String binSourceValue = binSource;
			CacheType typeValue = type;
			TimeGranularity granularity = timeGranularity;
			CacheIdentifier identifier = cacheIdentifier;
			JoinPoint.StaticPart staticPart = RubixCacheFactory.ajc$tjp_0;
			// The join point records the same argument values the closure carries, so the aspect
			// sees the arguments the call will use.
			JoinPoint joinPoint = Factory.makeJP(staticPart, null, null,
					new Object[] { identifier, granularity, typeValue,
							binSourceValue, dimensions, measures,
							Conversions.booleanObject(isNonMemoryCacheValue),
							Conversions.booleanObject(isCacheableValue),
							cacheIdentifierSuffix, cube1,
							parentCacheIdentifier, distributedKeys, binClass });
			RubixCacheFactory$AjcClosure1 getInstanceClosure1 = new RubixCacheFactory$AjcClosure1(
					new Object[] { identifier, granularity, typeValue,
							binSourceValue, dimensions, measures,
							Conversions.booleanObject(isNonMemoryCacheValue),
							Conversions.booleanObject(isCacheableValue),
							cacheIdentifierSuffix, cube1,
							parentCacheIdentifier, distributedKeys, binClass,
							joinPoint });
			// The tracing advice receives the linked closure; proceeding through it calls the
			// closure's run, which returns the cache.
			return (RubixCache) com.welmerix.rubix.aspectj.Logger.aspectOf()
					.traceInput(getInstanceClosure1.linkClosureAndJoinPoint(0));
		} catch (Throwable e) {
			// Rethrows whatever the advice or the body threw, checked or not, without wrapping it.
			throw rethrow(e);
		}
	}

	/**
	 * Like the cube overload, but passes the given parent cache identifier on to the 13-argument
	 * overload through getInstanceBody2.
	 */
	public static RubixCache getInstance(CacheIdentifier cacheIdentifier,
			TimeGranularity timeGranularity, CacheType type, String binSource,
			Collection<IDimension> dimensionNames,
			Collection<IMeasure> measureNames, boolean isNonMemoryCache,
			boolean isCacheable, ICube cube, String parentCacheIdentifier) {
		try {
			String binClass = null;
			Set<IDimension> distributedKeys = null;
			String parentCacheIdentifierValue = parentCacheIdentifier;
			ICube cube1 = cube;
			String cacheIdentifierSuffix = null;
			boolean isCacheableValue = isCacheable;
			boolean isNonMemoryCacheValue = isNonMemoryCache;
			Collection<IMeasure> measures = measureNames;
			Collection<IDimension> dimensions = dimensionNames;
			String binSourceValue = binSource;
			CacheType typeValue = type;
			TimeGranularity granularity = timeGranularity;
			CacheIdentifier identifier = cacheIdentifier;
			JoinPoint.StaticPart staticPart = RubixCacheFactory.ajc$tjp_1;
			JoinPoint joinPoint = Factory.makeJP(staticPart, null, null,
					new Object[] { identifier, granularity, typeValue,
							binSourceValue, dimensions, measures,
							Conversions.booleanObject(isNonMemoryCacheValue),
							Conversions.booleanObject(isCacheableValue),
							cacheIdentifierSuffix, cube1,
							parentCacheIdentifierValue, distributedKeys,
							binClass });
			RubixCacheFactory$AjcClosure3 getInstanceClosure3 = new RubixCacheFactory$AjcClosure3(
					new Object[] { identifier, granularity, typeValue,
							binSourceValue, dimensions, measures,
							Conversions.booleanObject(isNonMemoryCacheValue),
							Conversions.booleanObject(isCacheableValue),
							cacheIdentifierSuffix, cube1,
							parentCacheIdentifierValue, distributedKeys,
							binClass, joinPoint });
			return (RubixCache) com.welmerix.rubix.aspectj.Logger.aspectOf()
					.traceInput(getInstanceClosure3.linkClosureAndJoinPoint(0));
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * Fixes the bin source to BinSource.SE and the cube to null, then reaches the cube-taking
	 * overload through getInstanceBody4, which in turn adds the remaining defaults.
	 */
	public static RubixCache getInstance(CacheIdentifier cacheIdentifier,
			TimeGranularity timeGranularity, CacheType type,
			Collection<IDimension> dimensionNames,
			Collection<IMeasure> measureNames, boolean isNonMemoryCache,
			boolean isCacheable) {
		try {
			String binSourceSE = BinSource.SE.name();
			ICube nullCube = null;
			boolean isCacheableValue = isCacheable;
			boolean isNonMemoryCacheValue = isNonMemoryCache;
			Collection<IMeasure> measures = measureNames;
			Collection<IDimension> dimensions = dimensionNames;
			String binSourceValue = binSourceSE;
			CacheType typeValue = type;
			TimeGranularity granularity = timeGranularity;
			CacheIdentifier identifier = cacheIdentifier;
			JoinPoint.StaticPart staticPart = RubixCacheFactory.ajc$tjp_2;
			JoinPoint joinPoint = Factory.makeJP(staticPart, null, null,
					new Object[] { identifier, granularity, typeValue,
							binSourceValue, dimensions, measures,
							Conversions.booleanObject(isNonMemoryCacheValue),
							Conversions.booleanObject(isCacheableValue),
							nullCube });
			RubixCacheFactory$AjcClosure5 getInstanceClosure5 = new RubixCacheFactory$AjcClosure5(
					new Object[] { identifier, granularity, typeValue,
							binSourceValue, dimensions, measures,
							Conversions.booleanObject(isNonMemoryCacheValue),
							Conversions.booleanObject(isCacheableValue),
							nullCube, joinPoint });
			return (RubixCache) com.welmerix.rubix.aspectj.Logger.aspectOf()
					.traceInput(getInstanceClosure5.linkClosureAndJoinPoint(0));
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * Passes the given identifier suffix on, with the same null and empty defaults as the cube
	 * overload, through getInstanceBody6.
	 */
	public static RubixCache getInstance(CacheIdentifier cacheIdentifier,
			TimeGranularity timeGranularity, CacheType type, String binSource,
			Collection<IDimension> dimensionNames,
			Collection<IMeasure> measureNames, boolean isNonMemoryCache,
			boolean isCacheable, String cacheIdentifierSuffix, ICube cube) {
		try {
			String binClass = null;
			Set<IDimension> distributedKeys = null;
			String parentCacheIdentifier = "";
			ICube cube1 = cube;
			String cacheIdentifierSuffixValue = cacheIdentifierSuffix;
			boolean isCacheableValue = isCacheable;
			boolean isNonMemoryCacheValue = isNonMemoryCache;
			Collection<IMeasure> measures = measureNames;
			Collection<IDimension> dimensions = dimensionNames;
			String binSourceValue = binSource;
			CacheType typeValue = type;
			TimeGranularity granularity = timeGranularity;
			CacheIdentifier identifier = cacheIdentifier;
			JoinPoint.StaticPart staticPart = RubixCacheFactory.ajc$tjp_3;
			JoinPoint joinPoint = Factory.makeJP(staticPart, null, null,
					new Object[] { identifier, granularity, typeValue,
							binSourceValue, dimensions, measures,
							Conversions.booleanObject(isNonMemoryCacheValue),
							Conversions.booleanObject(isCacheableValue),
							cacheIdentifierSuffixValue, cube1,
							parentCacheIdentifier, distributedKeys, binClass });
			RubixCacheFactory$AjcClosure7 getInstanceClosure7 = new RubixCacheFactory$AjcClosure7(
					new Object[] { identifier, granularity, typeValue,
							binSourceValue, dimensions, measures,
							Conversions.booleanObject(isNonMemoryCacheValue),
							Conversions.booleanObject(isCacheableValue),
							cacheIdentifierSuffixValue, cube1,
							parentCacheIdentifier, distributedKeys, binClass,
							joinPoint });
			return (RubixCache) com.welmerix.rubix.aspectj.Logger.aspectOf()
					.traceInput(getInstanceClosure7.linkClosureAndJoinPoint(0));
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * Adds isForcePopulationOn set to false and reaches the 14-argument overload through
	 * getInstanceBody8.
	 */
	public static RubixCache getInstance(CacheIdentifier cacheIdentifier,
			TimeGranularity timeGranularity, CacheType type, String binSource,
			Collection<IDimension> dimensionNames,
			Collection<IMeasure> measureNames, boolean isNonMemoryCache,
			boolean isCacheable, String cacheIdentifierSuffix, ICube cube,
			String parentCacheIdentifier, Set<IDimension> distributedKeys,
			String binClass) {
		try {
			boolean isForcePopulationOn = false;
			String binClassValue = binClass;
			Set<IDimension> distributedKeysValue = distributedKeys;
			String parentCacheIdentifierValue = parentCacheIdentifier;
			ICube cube1 = cube;
			String cacheIdentifierSuffixValue = cacheIdentifierSuffix;
			boolean isCacheableValue = isCacheable;
			boolean isNonMemoryCacheValue = isNonMemoryCache;
			Collection<IMeasure> measures = measureNames;
			Collection<IDimension> dimensions = dimensionNames;
			String binSourceValue = binSource;
			CacheType typeValue = type;
			TimeGranularity granularity = timeGranularity;
			CacheIdentifier identifier = cacheIdentifier;
			JoinPoint.StaticPart staticPart = RubixCacheFactory.ajc$tjp_4;
			JoinPoint joinPoint = Factory.makeJP(staticPart, null, null,
					new Object[] { identifier, granularity, typeValue,
							binSourceValue, dimensions, measures,
							Conversions.booleanObject(isNonMemoryCacheValue),
							Conversions.booleanObject(isCacheableValue),
							cacheIdentifierSuffixValue, cube1,
							parentCacheIdentifierValue, distributedKeysValue,
							binClassValue,
							Conversions.booleanObject(isForcePopulationOn) });
			RubixCacheFactory$AjcClosure9 getInstanceClosure9 = new RubixCacheFactory$AjcClosure9(
					new Object[] { identifier, granularity, typeValue,
							binSourceValue, dimensions, measures,
							Conversions.booleanObject(isNonMemoryCacheValue),
							Conversions.booleanObject(isCacheableValue),
							cacheIdentifierSuffixValue, cube1,
							parentCacheIdentifierValue, distributedKeysValue,
							binClassValue,
							Conversions.booleanObject(isForcePopulationOn),
							joinPoint });
			return (RubixCache) com.welmerix.rubix.aspectj.Logger.aspectOf()
					.traceInput(getInstanceClosure9.linkClosureAndJoinPoint(0));
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * Looks up an exact key only; it never creates a cache and returns null when the key is
	 * absent.
	 */
	public static RubixCache getExistingInstance(
			CacheIdentifier cacheIdentifier) {
		return caches.get(cacheIdentifier);
	}

	/**
	 * Adds loadOnlyMetadata set to false and reaches the full 15-argument overload through
	 * getInstanceBody10.
	 */
	public static RubixCache getInstance(CacheIdentifier cacheIdentifier,
			TimeGranularity timeGranularity, CacheType type, String binSource,
			Collection<IDimension> dimensionNames,
			Collection<IMeasure> measureNames, boolean isNonMemoryCache,
			boolean isCacheable, String cacheIdentifierSuffix, ICube cube,
			String parentCacheIdentifier, Set<IDimension> distributedKeys,
			String binClass, boolean isForcePopulationOn) {
		try {
			boolean loadOnlyMetadataValue = false;
			boolean isForcePopulationOnValue = isForcePopulationOn;
			String binClassValue = binClass;
			Set<IDimension> distributedKeysValue = distributedKeys;
			String parentCacheIdentifierValue = parentCacheIdentifier;
			ICube cube1 = cube;
			String cacheIdentifierSuffixValue = cacheIdentifierSuffix;
			boolean isCacheableValue = isCacheable;
			boolean isNonMemoryCacheValue = isNonMemoryCache;
			Collection<IMeasure> measures = measureNames;
			Collection<IDimension> dimensions = dimensionNames;
			String binSourceValue = binSource;
			CacheType typeValue = type;
			TimeGranularity granularity = timeGranularity;
			CacheIdentifier identifier = cacheIdentifier;
			JoinPoint.StaticPart staticPart = RubixCacheFactory.ajc$tjp_5;
			JoinPoint joinPoint = Factory.makeJP(staticPart, null, null,
					new Object[] { identifier, granularity, typeValue,
							binSourceValue, dimensions, measures,
							Conversions.booleanObject(isNonMemoryCacheValue),
							Conversions.booleanObject(isCacheableValue),
							cacheIdentifierSuffixValue, cube1,
							parentCacheIdentifierValue, distributedKeysValue,
							binClassValue,
							Conversions.booleanObject(isForcePopulationOnValue),
							Conversions.booleanObject(loadOnlyMetadataValue) });
			RubixCacheFactory$AjcClosure11 getInstanceClosure11 = new RubixCacheFactory$AjcClosure11(
					new Object[] { identifier, granularity, typeValue,
							binSourceValue, dimensions, measures,
							Conversions.booleanObject(isNonMemoryCacheValue),
							Conversions.booleanObject(isCacheableValue),
							cacheIdentifierSuffixValue, cube1,
							parentCacheIdentifierValue, distributedKeysValue,
							binClassValue,
							Conversions.booleanObject(isForcePopulationOnValue),
							Conversions.booleanObject(loadOnlyMetadataValue),
							joinPoint });
			return (RubixCache) com.welmerix.rubix.aspectj.Logger.aspectOf()
					.traceInput(getInstanceClosure11.linkClosureAndJoinPoint(0));
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * Returns the cache registered for the derived key, creating, configuring, optionally
	 * serializing and registering it if absent. It returns null without creating anything when no
	 * dimensions are given.
	 */
	public static RubixCache getInstance(CacheIdentifier cacheIdentifier,
			TimeGranularity timeGranularity, CacheType type, String binSource,
			Collection<IDimension> dimensionNames,
			Collection<IMeasure> measureNames, boolean isNonMemoryCache,
			boolean isCacheable, String cacheIdentifierSuffix, ICube cube,
			String parentCacheIdentifier, Set<IDimension> distributedKeys,
			String binClass, boolean isForcePopulationOn,
			boolean loadOnlyMetadata) {
		// The lookup key is a copy of the identifier plus three entries: binSource mapped to 1,
		// the type's ordinal and the granularity as an int. A type with ordinal 2 and granularity
		// 300 adds TYPE=2 and TIME_GRANULARITY=300.
		CacheIdentifier newKey = new CacheIdentifier(cacheIdentifier);
		newKey.put(binSource, 1);
		newKey.put(CacheKey.TYPE.toString(), type.ordinal());
		newKey.put(CacheKey.TIME_GRANULARITY.toString(), (int) timeGranularity.getGranularity());
		logger.info("getting cache {}", newKey);
		// The unsynchronized get is the fast path for existing caches; creation below rechecks
		// under the map monitor.
		RubixCache rubixCache = caches.get(newKey);
		if (rubixCache == null) {
			// A null or empty dimension list never creates a cache; the null from the lookup is
			// returned.
			if (dimensionNames == null || dimensionNames.size() == 0) {
				return rubixCache;
			}
			synchronized (caches) {
				// Rechecks inside the monitor, so a cache another thread created after the first
				// get is returned, not replaced.
				rubixCache = caches.get(newKey);
				if (rubixCache == null) {
					// The new cache is built and registered under this key, which combines newKey
					// with the suffix.
					newKey = new CacheIdentifier(newKey, cacheIdentifierSuffix);
					logger.info("No cache found. Adding RubixCache for key  {}", newKey);

					// Single-entity types are chosen first, then point caches as decided by
					// CacheUtils.isPointCache; all other types get a tree cache with a time-series
					// level policy.
					if (type.isSingleEntity()) {
						rubixCache = new SingleEntityRubixCache(newKey,
								dimensionNames, timeGranularity, measureNames,
								type, isNonMemoryCache, isCacheable);
					} else if (CacheUtils.isPointCache(type, measureNames)) {
						rubixCache = new PointRubixCache(newKey, dimensionNames,
								timeGranularity, measureNames, type,
								isNonMemoryCache, isCacheable);
					} else {
					    // The level policy comes from the TimeseriesLevelMap property and is
					    // filtered by this cache's granularity.
					    ICacheTimeSeriesPolicy timeSeriesPolicy = new CacheTimeSeriesLevelPolicy(Utility.getLevelPointMap(RubixProperties.TimeseriesLevelMap.getValue()));
		                timeSeriesPolicy.filterMap(timeGranularity.getGranularity());
					    // In both measure-type branches the class depends only on BinReplay: the
					    // persisting tree cache when it is on, the plain tree cache otherwise.
					    if (Utility.isDoubleDataType(measureNames)) {
							if (RubixProperties.BinReplay.getBooleanValue()) {
								rubixCache = new PersistTimeTreeRubixCache(newKey,
										dimensionNames, timeGranularity,
										measureNames, type, isNonMemoryCache,
										timeSeriesPolicy, isCacheable);
							} else {
							    rubixCache = new TreeRubixCache(newKey, dimensionNames, timeGranularity,
	                                        measureNames, type, isNonMemoryCache, timeSeriesPolicy, isCacheable);
							}
						} else {
							if (RubixProperties.BinReplay.getBooleanValue()) {
								rubixCache = new PersistTimeTreeRubixCache(newKey,
										dimensionNames, timeGranularity,
										measureNames, type, isNonMemoryCache,
										timeSeriesPolicy, isCacheable);
							} else {
								rubixCache = new TreeRubixCache(newKey,
										dimensionNames, timeGranularity,
										measureNames, type, isNonMemoryCache,
										timeSeriesPolicy, isCacheable);
							}
						}
					}
					// With a cube, its settings replace the bin class, distributed keys and
					// force-population arguments; without one, the passed values are kept.
					if (cube != null) {
						binClass = cube.getTimeGranularity().getName();
						// The cube's own bin class, when Utility.validString accepts it, overrides
						// the granularity name set above.
						if (Utility.validString(cube.getBinClass())) {
							binClass = cube.getBinClass();
						}
						distributedKeys = cube.getDistributionKeys();
						// Force population falls back to the argument only when the cube has no
						// prefetch configuration.
						isForcePopulationOn = cube
								.getPrefetchConfiguration() != null ? cube
								.getPrefetchConfiguration()
								.isForcePopulationOn() : isForcePopulationOn ;
						// A cube with any non-static keys forces metadata-only loading; otherwise
						// the argument stands.
						if (!Utility.getNonStaticKeys(cube).isEmpty())
							loadOnlyMetadata = true;
					}
					rubixCache.setParentCacheIdentifier(parentCacheIdentifier);
					rubixCache.setBinSource(binSource);
					rubixCache.setCubeProperties(distributedKeys, binClass,
							loadOnlyMetadata);
					rubixCache.setForcePopulationOn(isForcePopulationOn);
					// Serialized to the disk store only when both preload and disk persistence are
					// enabled, and before the cache is published in caches.
					if (RubixProperties.CachePreloadEnabled
							.getBooleanValue()
							&& RubixProperties.CachePersistToDisk
									.getBooleanValue()) {
						RubixDiskStoreFacade.serialize(rubixCache);
					}
					// Published last, so readers never find a cache whose properties are not yet
					// set.
					caches.put(newKey, rubixCache);
				}
			}
		}
		return rubixCache;
	}

	/**
	 * Merges each matching cache's backup into its main cache in parallel, for non-single-entity
	 * caches with the given bin source and bin class. It holds the global read lock and the caches
	 * monitor throughout. It returns false if any cache returned false; a task exception is logged
	 * and does not change the result.
	 */
	public static boolean mergeMainCacheWithBackupCache(
			final String binClass, String binSource, boolean isOlderTasks,
			final Map<Long, Interval> granToSchedulerAvailabiltyMap) {
		ExecutorService executor = null;
		Boolean finalResult = true;
		long startTime = System.currentTimeMillis();
		
		getCacheAndFlushLock().readLock().lock();
		try {
			synchronized (caches) {
				executor = Executors.newFixedThreadPool(
						MERGER_MOVER_THREAD_COUNT, new NamedThreadPoolFactory(
								"MergerThread", 10));
				List<Future<Boolean>> futureList = new ArrayList<Future<Boolean>>();
				for (Entry<CacheIdentifier, RubixCache> r : caches.entrySet()) {
					final RubixCache cache = r.getValue();
					// getBinSource() and getBinClass() are dereferenced directly, so every
					// non-single-entity cache must have both set.
					if (cache instanceof SingleEntityRubixCache
							|| !cache.getBinSource().equals(binSource)
							|| !cache.getBinClass().equals(binClass)) {
						continue;
					}
					Future<Boolean> future = executor
							.submit(new Callable<Boolean>() {
								public Boolean call() throws Exception {
									// Each merge runs under its cache's data read lock, so other
									// readers of that cache proceed while writers wait.
									cache.getCacheDataReadWriteLock()
											.readLock().lock();
									try {
										return cache
												.mergeMainCacheWithBackupCache(granToSchedulerAvailabiltyMap);
									} finally {
										cache.getCacheDataReadWriteLock()
												.readLock().unlock();
									}
								}
							});
					futureList.add(future);
				}
				for (Future<Boolean> futureTask : futureList) {
					try {
						Boolean cache = futureTask.get();
						if (!cache) {
							finalResult = false;
						}
					} catch (Exception e) {
						logger.error("Exception received ", e);
					}
				}
			}			
			logger.info("Time taken to merge keys {}",
					System.currentTimeMillis() - startTime);
			return finalResult;
		} finally {
			getCacheAndFlushLock().readLock().unlock();
			// shutdownNow is safe here because every future was already awaited; it only tears
			// down the pool.
			if (executor!=null)
				executor.shutdownNow();
		}
	}

	/**
	 * Moves keys from backup to main in each matching cache in parallel under the global write
	 * lock, each move holding its cache mutex. It returns the union of the moved-key sets, or null
	 * if any cache returned null or threw.
	 */
	public static Set<Object> moveKeysFromBackupToMainCache(
			final String binClass, String binSource) {
		ExecutorService executor = null;
		Set<Object> finalResult = new HashSet<Object>();
		long startTime = System.currentTimeMillis();
		getCacheAndFlushLock().writeLock().lock();
		Map<CacheIdentifier, Set<Object>> cacheToTimesAvoidMap = new HashMap<CacheIdentifier, Set<Object>>();
		try {
			synchronized (caches) {
				executor = Executors.newFixedThreadPool(
						MERGER_MOVER_THREAD_COUNT, new NamedThreadPoolFactory(
								"MoverThread", 10));
				List<Future<Set<Object>>> futureList = new ArrayList<Future<Set<Object>>>();
				for (Entry<CacheIdentifier, RubixCache> r : caches.entrySet()) {
					final RubixCache cache = r.getValue();
					if (cache instanceof SingleEntityRubixCache
							|| !cache.getBinSource().equals(binSource)
							|| !cache.getBinClass().equals(binClass)) {
						continue;
					}
					Future<Set<Object>> future = executor
							.submit(new Callable<Set<Object>>() {
								public Set<Object> call() throws Exception {
									cache.getCacheMutexLock().lock();
									try {
										return cache.moveFromBackupToMain();
									} finally {
										cache.getCacheMutexLock().unlock();
									}
								}
							});
					futureList.add(future);
				}
				for (Future<Set<Object>> futureTask : futureList) {
					try {
						Set<Object> result = futureTask.get();
						// Once finalResult becomes null it stays null, so a single failed cache
						// makes the whole call return null.
						if (result == null || finalResult == null)
							finalResult = null;
						else
							finalResult.addAll(result);
					} catch (Exception e) {
						finalResult = null;
						logger.error("Exception received ", e);
					}
				}
			}
			logger.info("Time taken to move keys {}",
					System.currentTimeMillis() - startTime);
			return finalResult;
		} finally {
			getCacheAndFlushLock().writeLock().unlock();
			if(executor!=null)
				executor.shutdownNow();
		}
	}

	/**
	 * Applies updated retention maps to live caches, and records those that can't be applied yet
	 * in cacheToRetentionMap. Single-entity caches are skipped. Always returns true.
	 */
	public static boolean updateRetentionMapForCaches(
			Map<CacheIdentifier, Map<DataStore, SortedMap<Long, Integer>>> cacheToUpdatedRetentionMap) {
		for (Entry<CacheIdentifier, Map<DataStore, SortedMap<Long, Integer>>> updatedRetentionMapEntry : cacheToUpdatedRetentionMap
				.entrySet()) {
			Map<DataStore, SortedMap<Long, Integer>> dataStoreToRetentionMap = cacheToRetentionMap
					.get(updatedRetentionMapEntry.getKey());
			// Creates the outer entry on first sight of a cache identifier, so later DataStore
			// entries have somewhere to go.
			if (dataStoreToRetentionMap == null) {
				dataStoreToRetentionMap = new HashMap<DataStore, SortedMap<Long, Integer>>();
				cacheToRetentionMap.put(updatedRetentionMapEntry.getKey(),
						dataStoreToRetentionMap);
			}
			for (Entry<DataStore, SortedMap<Long, Integer>> dataStoreToRetentionMapEntry : updatedRetentionMapEntry
					.getValue().entrySet()) {
				DataStore dataStore = dataStoreToRetentionMapEntry.getKey();
				SortedMap<Long, Integer> retentionMap = dataStoreToRetentionMapEntry
						.getValue();
				// The identifier is used as given, so the update only reaches a cache registered
				// under exactly this key.
				RubixCache cache = RubixCacheFactory
						.getExistingInstance(updatedRetentionMapEntry.getKey());
				if (cache instanceof SingleEntityRubixCache)
					continue;

				// A null map or a cache not yet registered records the update value, possibly
				// null, for this DataStore; a live cache gets it applied and its size recomputed.
				if (retentionMap == null || cache == null) {
					dataStoreToRetentionMap.put(
							dataStore,
							updatedRetentionMapEntry.getValue().get(dataStore));
				} else {
					cache.getEvictionDetails()
							.updateRetentionMap(retentionMap, dataStore);
					cache.setCacheSizeAccordingToRetenionMap(dataStore);
				}
			}
		}
		return true;
	}

	public static Map<CacheIdentifier, Map<DataStore, SortedMap<Long, Integer>>> getCacheToRetentionMap() {
		return cacheToRetentionMap;
	}

	/**
	 * Evicts every evictable point for the DataStore from all non-single-entity caches, without
	 * taking any locks.
	 */
	public static void evictAllPossiblePointsInCachesAndFreeMemory(
			DataStore dataStore) {
		for (RubixCache cache : caches.values()) {
			if (cache instanceof SingleEntityRubixCache)
				continue;
			logger.info("Going to evict points from "
					+ cache.getCacheIdentifier());
			cache.segmentData.evictAllPossibleEvictablePoints(dataStore);
		}
		// Requests a garbage collection only for the HEAP and OS stores, where evicted points free
		// memory.
		if (dataStore == DataStore.HEAP || dataStore == DataStore.OS)
			Runtime.getRuntime().gc();
	}

	/**
	 * Logs an error for each timestamp whose segment map is missing or lacks any of the expected
	 * segment ids; nothing is changed.
	 */
	public static void testAllSegmentsArePresentInAllTimeStamps(Set<Integer> segmentIds) {
		for (RubixCache cache : caches.values()) {
			if (cache instanceof SingleEntityRubixCache)
				continue;
			for (Object key : cache.cacheTimes) {
				Map<Integer, Map<Integer, Object>> map = cache.segmentData.get(key);
				if (map!=null) {
					if (!map.keySet().containsAll(segmentIds)) {
						// A timestamp whose segment map holds only the Integer.MAX_VALUE key is
						// not reported as a mismatch.
						if (!(map.keySet().size() == 1 && map.keySet().iterator().next().equals(Integer.valueOf(Integer.MAX_VALUE))))
							logger.error("testAllSegmentsArePresentInAllTimeStamps-> " +
									"Found segment mismatch in cache: " 
									+ cache.cacheIdentifier + 
									",Timestamp: " + key + 
									",expectedSegmentIds: " + segmentIds + 
									",actualSegmentIds: " + map.keySet());
					}
				} else {
					logger.error("testAllSegmentsArePresentInAllTimeStamps-> in cache: " 
							+ cache.cacheIdentifier +
							",TimeStamp " + key + " is present in cacheTimes but got null value!");
				}
			}
		}
	}
	
	/**
	 * Logs the variable and flash retention maps of each non-single-entity cache.
	 */
	public static void testPrintRetentioMapOfCaches() {
		for (RubixCache cache : caches.values()) {
			if (cache instanceof SingleEntityRubixCache)
				continue;
			logger.info("variable retention map for cache : "
					+ cache.getCacheIdentifier() + " = "
					+ cache.getEvictionDetails().getVariableRetentionMap());
			logger.info("flash retention map for cache : "
					+ cache.getCacheIdentifier() + " = "
					+ cache.getEvictionDetails().getFlashVariableRetentionMap());
		}
	}


	/**
	 * Thread with a name built from its thread id, made non-daemon when started.
	 */
	public static class RubixCacheShutdownHook extends Thread {

		public RubixCacheShutdownHook() {
			super();
			setName("RubixCacheShutdownHook-" + this.getId());
		}

		@Override
		public void start() {
			// Must come before super.start(): setDaemon throws IllegalThreadStateException on a
			// thread that is already running.
			setDaemon(false);
			super.start();
		}

		@Override
		public void run() {
			LoggerFactory.getLogger(this.getClass());
		}

	}

	/**
	 * The six static parts are assigned in ajc$preClinit; these declarations have no initializers,
	 * so the static block's earlier assignments are not reset.
	 */
	private static JoinPoint.StaticPart ajc$tjp_0;

	private static JoinPoint.StaticPart ajc$tjp_1;

	private static JoinPoint.StaticPart ajc$tjp_2;

	private static JoinPoint.StaticPart ajc$tjp_3;

	private static JoinPoint.StaticPart ajc$tjp_4;

	private static JoinPoint.StaticPart ajc$tjp_5;

	/**
	 * Each getInstanceBody method is what a closure's run calls: it forwards the unpacked
	 * arguments to the next larger getInstance overload, and the join point parameter is not read.
	 */
	final static RubixCache getInstanceBody0(CacheIdentifier cacheIdentifier, TimeGranularity timeGranularity,
			CacheType cacheType, String binSource,
			Collection<IDimension> dimensionNames,
			Collection<IMeasure> measureNames,
			boolean isNonMemoryCache, boolean isCacheable, String cacheIdentifierSuffix,
			ICube cube, String parentCacheIdentifier,
			Set<IDimension> distributedKeys, String binClass, JoinPoint joinPoint) {
		return getInstance(cacheIdentifier, timeGranularity, cacheType,
				binSource, dimensionNames, measureNames, isNonMemoryCache,
				isCacheable, cacheIdentifierSuffix, cube, parentCacheIdentifier,
				distributedKeys, binClass);
	}

	final static RubixCache getInstanceBody2(CacheIdentifier cacheIdentifier, TimeGranularity timeGranularity,
			CacheType cacheType, String binSource,
			Collection<IDimension> dimensionNames,
			Collection<IMeasure> measureNames,
			boolean isNonMemoryCache, boolean isCacheable, String cacheIdentifierSuffix,
			ICube cube, String parentCacheIdentifier,
			Set<IDimension> distributedKeys, String binClass, JoinPoint joinPoint) {
		return getInstance(cacheIdentifier, timeGranularity, cacheType,
				binSource, dimensionNames, measureNames, isNonMemoryCache,
				isCacheable, cacheIdentifierSuffix, cube, parentCacheIdentifier,
				distributedKeys, binClass);
	}

	/**
	 * Forwards to the cube-taking 9-argument overload, which goes through the aspect once more
	 * before reaching the 13-argument one.
	 */
	static final RubixCache getInstanceBody4(CacheIdentifier cacheIdentifier, TimeGranularity timeGranularity,
			CacheType cacheType, String binSource,
			Collection<IDimension> dimensionNames,
			Collection<IMeasure> measureNames,
			boolean isNonMemoryCache, boolean isCacheable, ICube cube,
			JoinPoint joinPoint) {
		return getInstance(cacheIdentifier, timeGranularity, cacheType,
				binSource, dimensionNames, measureNames, isNonMemoryCache,
				isCacheable, cube);
	}

	final static RubixCache getInstanceBody6(CacheIdentifier cacheIdentifier, TimeGranularity timeGranularity,
			CacheType cacheType, String binSource,
			Collection<IDimension> dimensionNames,
			Collection<IMeasure> measureNames,
			boolean isNonMemoryCache, boolean isCacheable, String cacheIdentifierSuffix,
			ICube cube, String parentCacheIdentifier,
			Set<IDimension> distributedKeys, String binClass, JoinPoint joinPoint) {
		return getInstance(cacheIdentifier, timeGranularity, cacheType,
				binSource, dimensionNames, measureNames, isNonMemoryCache,
				isCacheable, cacheIdentifierSuffix, cube, parentCacheIdentifier,
				distributedKeys, binClass);
	}

	static final RubixCache getInstanceBody8(CacheIdentifier cacheIdentifier, TimeGranularity timeGranularity,
			CacheType cacheType, String binSource,
			Collection<IDimension> dimensionNames,
			Collection<IMeasure> measureNames,
			boolean isNonMemoryCache, boolean isCacheable, String cacheIdentifierSuffix,
			ICube cube, String parentCacheIdentifier,
			Set<IDimension> distributedKeys, String binClass, boolean isForcePopulationOn,
			JoinPoint joinPoint) {
		return getInstance(cacheIdentifier, timeGranularity, cacheType,
				binSource, dimensionNames, measureNames, isNonMemoryCache,
				isCacheable, cacheIdentifierSuffix, cube, parentCacheIdentifier,
				distributedKeys, binClass, isForcePopulationOn);
	}

	final static RubixCache getInstanceBody10(CacheIdentifier cacheIdentifier, TimeGranularity timeGranularity,
			CacheType cacheType, String binSource,
			Collection<IDimension> dimensionNames,
			Collection<IMeasure> measureNames,
			boolean isNonMemoryCache, boolean isCacheable, String cacheIdentifierSuffix,
			ICube cube, String parentCacheIdentifier,
			Set<IDimension> distributedKeys, String binClass, boolean isForcePopulationOn,
			boolean loadOnlyMetadata, JoinPoint joinPoint) {
		return getInstance(cacheIdentifier, timeGranularity, cacheType,
				binSource, dimensionNames, measureNames, isNonMemoryCache,
				isCacheable, cacheIdentifierSuffix, cube, parentCacheIdentifier,
				distributedKeys, binClass, isForcePopulationOn, loadOnlyMetadata);
	}

	/**
	 * Builds one method-call static part per traced overload, each with the overload's parameter
	 * types and names. Modifiers "9" is public (1) plus static (8).
	 */
	private static void ajc$preClinit() {
		Factory factory = new Factory("RubixCacheFactory.java",
				RubixCacheFactory.class);
		ajc$tjp_0 = factory.makeSJP("method-call", factory.makeMethodSig(
				"9", "getInstance",
				"com.welmerix.rubix.cache.RubixCacheFactory",
				"com.welmerix.rubix.core.CacheIdentifier:com.welmerix.rubix.cache.TimeGranularity:com.welmerix.rubix.cache.CacheType:java.lang.String:java.util.Collection:java.util.Collection:boolean:boolean:java.lang.String:com.welmerix.rubix.core.ICube:java.lang.String:java.util.Set:java.lang.String",
				"cacheIdentifier:timeGranularity:type:binSource:dimensionNames:measureNames:isNonMemoryCache:isCacheable:cacheIdentifierSuffix:cube:parentCacheIdentifier:distributedKeys:binClass",
				"", "com.welmerix.rubix.cache.RubixCache"), 795);
		ajc$tjp_1 = factory.makeSJP("method-call", factory.makeMethodSig(
				"9", "getInstance",
				"com.welmerix.rubix.cache.RubixCacheFactory",
				"com.welmerix.rubix.core.CacheIdentifier:com.welmerix.rubix.cache.TimeGranularity:com.welmerix.rubix.cache.CacheType:java.lang.String:java.util.Collection:java.util.Collection:boolean:boolean:java.lang.String:com.welmerix.rubix.core.ICube:java.lang.String:java.util.Set:java.lang.String",
				"cacheIdentifier:timeGranularity:type:binSource:dimensionNames:measureNames:isNonMemoryCache:isCacheable:cacheIdentifierSuffix:cube:parentCacheIdentifier:distributedKeys:binClass",
				"", "com.welmerix.rubix.cache.RubixCache"), 803);
		ajc$tjp_2 = factory.makeSJP("method-call", factory.makeMethodSig(
				"9", "getInstance",
				"com.welmerix.rubix.cache.RubixCacheFactory",
				"com.welmerix.rubix.core.CacheIdentifier:com.welmerix.rubix.cache.TimeGranularity:com.welmerix.rubix.cache.CacheType:java.lang.String:java.util.Collection:java.util.Collection:boolean:boolean:com.welmerix.rubix.core.ICube",
				"cacheIdentifier:timeGranularity:type:binSource:dimensionNames:measureNames:isNonMemoryCache:isCacheable:cube",
				"", "com.welmerix.rubix.cache.RubixCache"), 810);
		ajc$tjp_3 = factory.makeSJP("method-call", factory.makeMethodSig(
				"9", "getInstance",
				"com.welmerix.rubix.cache.RubixCacheFactory",
				"com.welmerix.rubix.core.CacheIdentifier:com.welmerix.rubix.cache.TimeGranularity:com.welmerix.rubix.cache.CacheType:java.lang.String:java.util.Collection:java.util.Collection:boolean:boolean:java.lang.String:com.welmerix.rubix.core.ICube:java.lang.String:java.util.Set:java.lang.String",
				"cacheIdentifier:timeGranularity:type:binSource:dimensionNames:measureNames:isNonMemoryCache:isCacheable:cacheIdentifierSuffix:cube:parentCacheIdentifier:distributedKeys:binClass",
				"", "com.welmerix.rubix.cache.RubixCache"), 818);
		ajc$tjp_4 = factory.makeSJP("method-call", factory.makeMethodSig(
				"9", "getInstance",
				"com.welmerix.rubix.cache.RubixCacheFactory",
				"com.welmerix.rubix.core.CacheIdentifier:com.welmerix.rubix.cache.TimeGranularity:com.welmerix.rubix.cache.CacheType:java.lang.String:java.util.Collection:java.util.Collection:boolean:boolean:java.lang.String:com.welmerix.rubix.core.ICube:java.lang.String:java.util.Set:java.lang.String:boolean",
				"cacheIdentifier:timeGranularity:type:binSource:dimensionNames:measureNames:isNonMemoryCache:isCacheable:cacheIdentifierSuffix:cube:parentCacheIdentifier:distributedKeys:binClass:isForcePopulationOn",
				"", "com.welmerix.rubix.cache.RubixCache"), 828);
		ajc$tjp_5 = factory.makeSJP("method-call", factory.makeMethodSig(
				"9", "getInstance",
				"com.welmerix.rubix.cache.RubixCacheFactory",
				"com.welmerix.rubix.core.CacheIdentifier:com.welmerix.rubix.cache.TimeGranularity:com.welmerix.rubix.cache.CacheType:java.lang.String:java.util.Collection:java.util.Collection:boolean:boolean:java.lang.String:com.welmerix.rubix.core.ICube:java.lang.String:java.util.Set:java.lang.String:boolean:boolean",
				"cacheIdentifier:timeGranularity:type:binSource:dimensionNames:measureNames:isNonMemoryCache:isCacheable:cacheIdentifierSuffix:cube:parentCacheIdentifier:distributedKeys:binClass:isForcePopulationOn:loadOnlyMetadata",
				"", "com.welmerix.rubix.cache.RubixCache"), 847);
	}

	// Rethrows any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast to T is erased, so any throwable, checked ones included, propagates
		// unchanged. Callers write throw rethrow(e) so the surrounding method is seen to end
		// there.
		throw (T) thrown;
	}
}
