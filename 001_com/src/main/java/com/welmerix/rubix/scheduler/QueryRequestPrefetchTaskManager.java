package com.welmerix.rubix.scheduler;

import com.welmerix.rubix.cache.Interval;
import com.welmerix.rubix.threads.NamedThreadPoolFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps, for each bin class and bin source, the intervals per aggregation interval that the
 * prefetch scheduler has loaded into the cache (the cluster shares them through
 * GenericExecutorTask), and owns the scheduler's thread, which a cluster change restarts and a
 * node shutdown stops.
 */
public class QueryRequestPrefetchTaskManager {

	private static Logger logger = LoggerFactory.getLogger(QueryRequestPrefetchTaskManager.class);

	private static final QueryRequestPrefetchTaskManager instance = new QueryRequestPrefetchTaskManager();

	private final Map<String, Map<String, Map<Long, Interval>>> binClassToBinSourceToRubixAvailability = new ConcurrentHashMap<String, Map<String, Map<Long, Interval>>>();

	private ScheduledExecutorService prefetchScheduler;

	private QueryRequestPrefetchTaskManager() {
	}

	public static QueryRequestPrefetchTaskManager getInstance() {
		return instance;
	}

	public Map<String, Map<String, Map<Long, Interval>>> getBinclassToBinSourceToRubixAvailability() {
		return binClassToBinSourceToRubixAvailability;
	}

	/**
	 * Each bin class of the given map replaces the entry held for it; other bin classes stay.
	 */
	public void putBinClassToBinSourceToRubixAvailabiltyMap(Map<String, Map<String, Map<Long, Interval>>> availability) {
		binClassToBinSourceToRubixAvailability.putAll(availability);
	}

	/**
	 * Stops the scheduler and starts a new, empty one.
	 */
	public synchronized void restartPrefetchScheduler() {
		shutdownPrefetchScheduler();
		prefetchScheduler = Executors.newSingleThreadScheduledExecutor(new NamedThreadPoolFactory("RubixPrefetchScheduler"));
		logger.info("prefetch scheduler restarted");
	}

	public synchronized void shutdownPrefetchScheduler() {
		if (prefetchScheduler != null) {
			prefetchScheduler.shutdownNow();
			prefetchScheduler = null;
			logger.info("prefetch scheduler shut down");
		}
	}
}
