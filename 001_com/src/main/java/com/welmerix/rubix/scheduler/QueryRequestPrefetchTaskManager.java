package com.welmerix.rubix.scheduler;

import com.welmerix.rubix.cache.Interval;
import com.welmerix.rubix.configuration.BinSource;
import com.welmerix.rubix.configuration.ConfigFactory;
import com.welmerix.rubix.configuration.RubixProperties;
import com.welmerix.rubix.core.Controller;
import com.welmerix.rubix.core.ICube;
import com.welmerix.rubix.core.PrefetchConfiguration;
import com.welmerix.rubix.core.distribution.RubixDistribution;
import com.welmerix.rubix.parameters.FilterRequest;
import com.welmerix.rubix.query.QueryRequestMode;
import com.welmerix.rubix.threads.NamedThreadPoolFactory;
import com.welmerix.rubix.util.DistributedTaskType;
import com.welmerix.rubix.util.GenericExecutorTask;
import com.welmerix.rubix.util.QueryOptionalParam;
import com.welmerix.rubix.util.Utility;
import com.welmerix.rubix.workflow.CubeManager;
import com.welmerix.rubix.workflow.RequestDataType;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps, for each bin class and bin source, the intervals per cube granularity that the
 * prefetch scheduler has loaded into the cache (the cluster shares them through
 * GenericExecutorTask), and owns the scheduler's thread, which the start (data.prefetch.scheduler
 * on) and a cluster change restart and a node shutdown stops.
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
	 * Stops the scheduler and starts a new one, which prefetches at once and then every
	 * BinClassToBinSourceUpdaterCheckInterval seconds, as often as the Insta availability is read.
	 */
	public synchronized void restartPrefetchScheduler() {
		shutdownPrefetchScheduler();
		prefetchScheduler = Executors.newSingleThreadScheduledExecutor(new NamedThreadPoolFactory(Utility.SCHEDULER_THREAD_PREFIX + "RubixPrefetch"));
		prefetchScheduler.scheduleWithFixedDelay(this::prefetch, 0, RubixProperties.BinClassToBinSourceUpdaterCheckInterval.getLongValue(), TimeUnit.SECONDS);
		logger.info("prefetch scheduler restarted");
	}

	/**
	 * Once the caches are preloaded, loads into this node's caches, in SCHEDULER mode, the interval
	 * Insta holds for each cube that its prefetch configuration preloads (the default configuration
	 * for a cube without one) and shares, per bin class, bin source and cube granularity, the
	 * intervals now held with the cluster. A failure is logged and the next run tries again.
	 */
	private void prefetch() {
		try {
			RubixDistribution.getInstance().getCountDownLatch().await();
			Map<String, Map<String, Map<Long, Interval>>> availability = new HashMap<String, Map<String, Map<Long, Interval>>>();
			QueryOptionalParam param = new QueryOptionalParam();
			param.setQueryRequestMode(QueryRequestMode.SCHEDULER);
			for (ICube cube : ConfigFactory.getInstance().getBean(CubeManager.class).getCubes()) {
				PrefetchConfiguration configuration = cube.getPrefetchConfiguration() != null ? cube.getPrefetchConfiguration() : new PrefetchConfiguration();
				String binClass = Utility.validString(cube.getBinClass()) ? cube.getBinClass() : cube.getTimeGranularity().getName();
				String binSource = (configuration.getBinSource() != null ? configuration.getBinSource() : BinSource.getDefault()).name();
				Map<String, Map<Long, Interval>> binSources = Controller.getInstance().getAllBinSources(binClass);
				Interval interval = binSources == null || binSources.get(binSource) == null ? null : binSources.get(binSource).get(Controller.DEFAULT_AGGR_INTERVAL);
				if (!configuration.isShouldPreload() || interval == null) {
					continue;
				}
				FilterRequest keys = FilterRequest.getFilterRequestFromLegacyMap(configuration.getKeys());
				Controller.getInstance().getCubeData(cube, (Set) Utility.getKeyMap(keys, cube), keys, interval.getStartTime(), interval.getEndTime(),
						cube.getOutputDimensions(), cube.getOutputMeasures(), binSource, cube.isAggregate() ? RequestDataType.Aggregate : RequestDataType.TimeSeries, param);
				availability.computeIfAbsent(binClass, k -> new HashMap<String, Map<Long, Interval>>())
						.computeIfAbsent(binSource, k -> new HashMap<Long, Interval>()).put(cube.getTimeGranularity().getGranularity(), interval);
			}
			RubixDistribution.getInstance().submitEverywhere(new GenericExecutorTask(availability, DistributedTaskType.PUT_RUBIX_DATA_AVAILABILTY));
		} catch (Exception e) {
			logger.warn("prefetch failed", e);
		}
	}

	public synchronized void shutdownPrefetchScheduler() {
		if (prefetchScheduler != null) {
			prefetchScheduler.shutdownNow();
			prefetchScheduler = null;
			logger.info("prefetch scheduler shut down");
		}
	}
}
