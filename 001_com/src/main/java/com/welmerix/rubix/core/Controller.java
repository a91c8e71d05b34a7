/*
 * Serves cube queries from RubixCache and fills the cache on a miss. A getCubeData call is rounded
 * to the cube's granularity and tried against the cache under the global cache-and-flush read
 * lock. On a miss, the cache's missing ranges are fetched through BaseAdapter in bounded chunks,
 * reshaped by TransformationEngine, stored with cache.put and read back. Aggregate cubes may
 * instead be filled by aggregating a timeseries counterpart cache, and filters on annotated
 * dimensions are first expanded into basic-dimension filters through the search service. Runnables
 * started from the static initializer keep RubixDistribution's bin-class to bin-source to interval
 * maps current on the coordinator, and the bin-time getters read those maps.
 */
package com.welmerix.rubix.core;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.welmerix.rubix.cache.CacheType;
import com.welmerix.rubix.cache.Interval;
import com.welmerix.rubix.cache.Intervals;
import com.welmerix.rubix.cache.RubixCache;
import com.welmerix.rubix.cache.RubixCacheFactory;
import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.cds.AggrTableImpl;
import com.welmerix.rubix.cds.AggrTableWrapper;
import com.welmerix.rubix.cds.Table;
import com.welmerix.rubix.cds.TableWrapper;
import com.welmerix.rubix.cds.TimeseriesTableWrapper;
import com.welmerix.rubix.configuration.Bin;
import com.welmerix.rubix.configuration.BinSource;
import com.welmerix.rubix.configuration.ConfigFactory;
import com.welmerix.rubix.configuration.GMsFBs;
import com.welmerix.rubix.configuration.IGenericConfig;
import com.welmerix.rubix.configuration.RubixProperties;
import com.welmerix.rubix.core.distribution.RubixDistribution;
import com.welmerix.rubix.dao.BaseAdapter;
import com.welmerix.rubix.parameters.FilterRequest;
import com.welmerix.rubix.query.IGenericDimension;
import com.welmerix.rubix.query.QueryRequestMode;
import com.welmerix.rubix.query.SubQueryFilter;
import com.welmerix.rubix.scheduler.QueryRequestPrefetchTaskManager;
import com.welmerix.rubix.search.ISearchService;
import com.welmerix.rubix.search.Operator;
import com.welmerix.rubix.search.SearchCriteria;
import com.welmerix.rubix.search.SearchCriterion;
import com.welmerix.rubix.search.SearchRequest;
import com.welmerix.rubix.search.SearchResponse;
import com.welmerix.rubix.threads.NamedThreadPoolFactory;
import com.welmerix.rubix.transform.AggregatedData;
import com.welmerix.rubix.transform.TransformationEngine;
import com.welmerix.rubix.util.FastInts;
import com.welmerix.rubix.util.QueryOptionalParam;
import com.welmerix.rubix.util.Utility;
import com.welmerix.rubix.workflow.ICubeManager;
import com.welmerix.rubix.workflow.RequestDataType;

import insta.messages.DistributionInfo;
import insta.messages.HashRange;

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
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import netreflex.messages.Service;
import org.aspectj.lang.JoinPoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Apart from the two final injected services, every call reaches caches, locks and bin-time maps
 * through factories and beans looked up at the time of the call, so requests share no mutable
 * Controller state.
 */
public class Controller {

	private static Logger logger = LoggerFactory.getLogger(Controller.class);

	/**
	 * Used only when a filter names an annotated dimension, to turn it into rows of
	 * basic-dimension values valid for the requested time range.
	 */
	private final ISearchService searchService;

	/**
	 * Maps IDimension to generic dimension names for search criteria, and names from search
	 * responses back to IDimension.
	 */
	private final IGenericConfig genericConfig;

	/**
	 * One named thread runs the periodic bin-time refresh; startBinSourceToIntervalExecutor
	 * schedules the task on it from the static initializer.
	 */
	private static ScheduledExecutorService binSourceToIntervalExecutor = Executors.newScheduledThreadPool(1, new NamedThreadPoolFactory(
	"BinSourceToIntervalUpdater"));

	/**
	 * Retry count handed to getLastBinJobTime when getJobTime must look past the prefetch
	 * availability window.
	 */
	public static final int RETRY_COUNT = 4;

	/**
	 * Key of the granularity-to-interval inner maps that every bin-time getter reads, and the
	 * aggregation interval stored with data built from timeseries in populateAggregateCache.
	 */
	public static final long DEFAULT_AGGR_INTERVAL = RubixProperties.DefaultAggregationInterval.getLongValue();

	static {
		// Runs when the class is first initialised. A streaming test environment gets a single
		// seeding run of the streaming executor on its own thread, and any other setup gets the
		// periodic database refresh.
		if (RubixProperties.TestEnvironment.getBooleanValue() && RubixProperties.TestEnvironmentType.getValue().equalsIgnoreCase("STREAMING")) {
			new Thread(new StreamingBinSourceToIntervalExecutor(Bin.getAllBinClass())).start();
		} else {
			startBinSourceToIntervalExecutor();
		}
	}

	/**
	 * The first run starts one second after scheduling, and later runs follow every
	 * BinClassToBinSourceUpdaterCheckInterval seconds. Each call adds another periodic task on the
	 * same single thread rather than replacing the first.
	 */
	public static void startBinSourceToIntervalExecutor() {
		binSourceToIntervalExecutor.scheduleAtFixedRate(new BinSourceToIntervalExecutor(Bin.getAllBinClass()), 1,
		        RubixProperties.BinClassToBinSourceUpdaterCheckInterval.getLongValue(), TimeUnit.SECONDS);
	}

	/**
	 * Each call starts a fresh thread for one run of the streaming executor. On the coordinator,
	 * the first run in the process seeds dummy bin times and later runs move each bin class's end
	 * time forward by a day.
	 */
	public static void setBinSourceInterval() {
		new Thread(new StreamingBinSourceToIntervalExecutor(Bin.getAllBinClass())).start();
	}

	/**
	 * Streaming test variant of the bin-time refresh. It seeds the maps once from the DummyBinTime
	 * property and afterwards advances the published intervals by a day per run instead of reading
	 * them from the database.
	 */
	static class StreamingBinSourceToIntervalExecutor implements Runnable {

		private Set<String> binClasses;
		/**
		 * Static, so shared by every instance. Once one seeding run has got past parsing, or a
		 * non-coordinator run has cleared it, every instance skips seeding.
		 */
		private static boolean isFirstTime;

		static {
			isFirstTime = true;
		}

		public StreamingBinSourceToIntervalExecutor(Set<String> binClasses) {
			this.binClasses = binClasses;
		}

		public void run() {
			// Non-coordinator nodes publish nothing. Clearing the flag here means that if
			// isCoordinator later returns true on this node, its next run advances end times
			// instead of seeding.
			if (!ConfigFactory.getInstance().getBean(RubixDistribution.class).isCoordinator()) {
				isFirstTime = false;
				return;
			}
			logger.info("getting data for binClassToBinSourceMap");
			ConcurrentMap<String, Map<String, Map<Long, Interval>>> binClassToBinSourceMapInternal = new ConcurrentHashMap<String, Map<String, Map<Long, Interval>>>();

			BaseAdapter ba = null;

			if (isFirstTime) {
				// DummyBinTime holds ';'-separated entries of the form binClass:start:end. For an
				// entry c1:100:200, c1 is mapped to an empty-named bin source whose
				// DEFAULT_AGGR_INTERVAL interval runs from 100 to 200. An entry with fewer than
				// three fields, or a non-numeric time, throws here outside the try, so nothing is
				// published and the flag stays set for the next run.
				String[] binTimesForBinClass = RubixProperties.DummyBinTime.getStringArray(";");
				for (String binTime : binTimesForBinClass) {
					String[] binTimeDetails = binTime.split(":");
					HashMap<String, Map<Long, Interval>> hashMapBin = new HashMap<String, Map<Long, Interval>>();
					hashMapBin.put("", new HashMap<Long, Interval>());
					hashMapBin.get("").put(DEFAULT_AGGR_INTERVAL,
							new Interval(Long.parseLong(binTimeDetails[1]), Long.parseLong(binTimeDetails[2])));
					binClassToBinSourceMapInternal.put(binTimeDetails[0], hashMapBin);
				}

				// The persisted map and the job-time map both receive the same seeded object. A
				// failure while publishing is logged and swallowed, and the connection is returned
				// in finally either way.
				try {
					ba = BaseAdapter.borrowConnection();
					ConfigFactory.getInstance().getBean(RubixDistribution.class).putBinClassToBinSourceMap(binClassToBinSourceMapInternal);
					ConfigFactory.getInstance().getBean(RubixDistribution.class).putBinClassToBinSourceMapJobTime(binClassToBinSourceMapInternal);
				} catch (Exception e) {
					logger.warn("Exception encoutered while getting binClassToBinSourceMap", e);
				} finally {
					if (ba != null) {
						ba.returnConnection();
					}
				}
				// Cleared even when publishing failed, so a later run goes to the advancing branch
				// and expects the seeded entries to be present.
				isFirstTime = false;
				return;
			}
			
			// advance the end time of every bin by one day (86400 seconds)
			Map<String, Map<String, Map<Long, Interval>>> binClassToBinSourceMap = ConfigFactory.getInstance().getBean(RubixDistribution.class).getBinClassToBinSourceMap();
			// Replaces each bin class's interval under the empty bin-source key in the map
			// returned by RubixDistribution; an interval from 100 to 200 becomes one from 100 to
			// 86600. Every bin class must have that key and interval, otherwise the lookup throws
			// NullPointerException outside the try and nothing is republished.
			for (Map.Entry<String, Map<String, Map<Long, Interval>>> entry : binClassToBinSourceMap.entrySet()) {
				binClassToBinSourceMap.get(entry.getKey()).get("").put(DEFAULT_AGGR_INTERVAL, 
						new Interval(binClassToBinSourceMap.get(entry.getKey()).get("").get(DEFAULT_AGGR_INTERVAL).getStartTime(), 
							binClassToBinSourceMap.get(entry.getKey()).get("").get(DEFAULT_AGGR_INTERVAL).getEndTime() + 86400));
			}
			// The advanced map is republished as both the persisted and the job-time map.
			// Exceptions here are logged, not rethrown, so the thread running this ends normally.
			try {
				ba = BaseAdapter.borrowConnection();
				for (String binClass : binClasses) {
					binClassToBinSourceMapInternal.put(binClass, ba.getAllBinSourcesForBinClass(binClass));
				}
				ConfigFactory.getInstance().getBean(RubixDistribution.class).putBinClassToBinSourceMap(binClassToBinSourceMap);
				ConfigFactory.getInstance().getBean(RubixDistribution.class).putBinClassToBinSourceMapJobTime(binClassToBinSourceMap);
			} catch (Exception e) {
				logger.warn("Exception encoutered while getting binClassToBinSourceMap", e);
			} finally {
				if (ba != null) {
					ba.returnConnection();
				}
			}	
		}

		// Bodies invoked by the around-closures of the tracing aspect: each makes the one call its
		// join point names on the target.
		static final BaseAdapter borrowConnection_aroundBody0(StreamingBinSourceToIntervalExecutor executor,
				JoinPoint joinPoint) {
			// The executor and join point arguments only match the closure signature; none of
			// these bodies reads them.
			return BaseAdapter.borrowConnection();
		}

		static final void returnConnection_aroundBody2(StreamingBinSourceToIntervalExecutor executor,
				BaseAdapter target, JoinPoint joinPoint) {
			target.returnConnection();
		}

		static final void returnConnection_aroundBody4(StreamingBinSourceToIntervalExecutor executor,
				BaseAdapter target, JoinPoint joinPoint) {
			target.returnConnection();
		}

		static final void returnConnection_aroundBody6(StreamingBinSourceToIntervalExecutor executor,
				BaseAdapter target, JoinPoint joinPoint) {
			target.returnConnection();
		}

		static final BaseAdapter borrowConnection_aroundBody8(StreamingBinSourceToIntervalExecutor executor,
				JoinPoint joinPoint) {
			return BaseAdapter.borrowConnection();
		}

		static final Map<String, Map<Long, Interval>> getAllBinSourcesForBinClass_aroundBody10(StreamingBinSourceToIntervalExecutor executor,
				BaseAdapter target, String binSource, JoinPoint joinPoint) {
			return target.getAllBinSourcesForBinClass(binSource);
		}

		static final void returnConnection_aroundBody12(StreamingBinSourceToIntervalExecutor executor,
				BaseAdapter target, JoinPoint joinPoint) {
			target.returnConnection();
		}

		static final void returnConnection_aroundBody14(StreamingBinSourceToIntervalExecutor executor,
				BaseAdapter target, JoinPoint joinPoint) {
			target.returnConnection();
		}

		static final void returnConnection_aroundBody16(StreamingBinSourceToIntervalExecutor executor,
				BaseAdapter target, JoinPoint joinPoint) {
			target.returnConnection();
		}
	}

	/**
	 * Production bin-time refresh, run periodically on binSourceToIntervalExecutor. On the
	 * coordinator it reads every bin class's bin sources and intervals through BaseAdapter and
	 * publishes them to RubixDistribution.
	 */
	static class BinSourceToIntervalExecutor implements Runnable {

		private Set<String> binClasses;

		public BinSourceToIntervalExecutor(Set<String> binClasses) {
			this.binClasses = binClasses;
		}

		public void run() {
			// Only the coordinator queries and publishes; other nodes return without touching the
			// maps.
			if (!ConfigFactory.getInstance().getBean(RubixDistribution.class).isCoordinator()) {
				return;
			}
			logger.info("getting data for binClassToBinSourceMap");
			ConcurrentMap<String, Map<String, Map<Long, Interval>>> binClassToBinSourceMapInternal = new ConcurrentHashMap<String, Map<String, Map<Long, Interval>>>();
			ConcurrentMap<String, Map<String, Map<Long, Interval>>> binClassToBinSourceMapActual = new ConcurrentHashMap<String, Map<String, Map<Long, Interval>>>();

			BaseAdapter ba = null;
			try {
				// One borrowed connection serves every bin class in this run and is returned in
				// finally, also on failure.
				ba = BaseAdapter.borrowConnection();
				for (String binClass : binClasses) {
					binClassToBinSourceMapInternal.put(binClass, ba.getAllBinSourcesForBinClass(binClass));
				}
				ConfigFactory.getInstance().getBean(RubixDistribution.class).putBinClassToBinSourceMapJobTime(binClassToBinSourceMapInternal);
				// Without bin replay, the job-time and persisted maps are the same object. With
				// replay, the persisted map comes from the separate
				// getAllBinSourcesForBinClassActual query, so the two can report different
				// intervals for one bin source.
				if (!RubixProperties.BinReplay.getBooleanValue()) {
					ConfigFactory.getInstance().getBean(RubixDistribution.class).putBinClassToBinSourceMap(
					        binClassToBinSourceMapInternal);
				} else {
					for (String binClass : binClasses) {
						binClassToBinSourceMapActual.put(binClass, ba.getAllBinSourcesForBinClassActual(binClass));
					}
					ConfigFactory.getInstance().getBean(RubixDistribution.class).putBinClassToBinSourceMap(
					        binClassToBinSourceMapActual);
				}
			} catch (Exception e) {
				// Catching here keeps the periodic task alive, since a scheduleAtFixedRate task
				// that throws is not run again. A failure after the job-time publish can leave the
				// persisted map with its previous contents until the next run.
				logger.warn("Exception encoutered while getting binClassToBinSourceMap", e);
			} finally {
				if (ba != null) {
					ba.returnConnection();
				}
			}
		}

		// Bodies invoked by the around-closures of the tracing aspect: each makes the one call its
		// join point names on the target.
		static final BaseAdapter borrowConnection_aroundBody0(BinSourceToIntervalExecutor executor,
				JoinPoint joinPoint) {
			return BaseAdapter.borrowConnection();
		}

		static final Map<String, Map<Long, Interval>> getAllBinSourcesForBinClass_aroundBody2(BinSourceToIntervalExecutor executor,
				BaseAdapter target, String binSource, JoinPoint joinPoint) {
			return target.getAllBinSourcesForBinClass(binSource);
		}

		static final Map<String, Map<Long, Interval>> getAllBinSourcesForBinClassActual_aroundBody4(BinSourceToIntervalExecutor executor,
				BaseAdapter target, String binSource, JoinPoint joinPoint) {
			return target.getAllBinSourcesForBinClassActual(binSource);
		}

		static final void returnConnection_aroundBody6(BinSourceToIntervalExecutor executor,
				BaseAdapter target, JoinPoint joinPoint) {
			target.returnConnection();
		}

		static final void returnConnection_aroundBody8(BinSourceToIntervalExecutor executor,
				BaseAdapter target, JoinPoint joinPoint) {
			target.returnConnection();
		}

		static final void returnConnection_aroundBody10(BinSourceToIntervalExecutor executor,
				BaseAdapter target, JoinPoint joinPoint) {
			target.returnConnection();
		}
	}

	/**
	 * Both dependencies are needed only by getBasicDimsFilter, when a filter names an annotated
	 * dimension.
	 */
	public Controller(IGenericConfig genericConfig, ISearchService searchService) {
		this.genericConfig = genericConfig;
		this.searchService = searchService;
	}

	/**
	 * Returns the Controller bean registered with ConfigFactory instead of building one, so
	 * callers share its configured search service and dimension config.
	 */
	public static Controller getInstance() {

		return ConfigFactory.getInstance().getBean(Controller.class);
	}

	/**
	 * Main entry point; the cube supplies its own time granularity and cache type. keyMap selects
	 * the cache entry and fetchFilters narrows what is fetched from the store on a miss.
	 * filterRequest is handed to the cache reads and to the missing-range check.
	 */
	public Table getCubeData(ICube cube, LinkedHashMap<IDimension, Integer> keyMap,
	        Collection<Map<IDimension, Integer>> fetchFilters, FilterRequest filterRequest, long startTime, long endTime,
	        Collection<IDimension> dimensions, Collection<IMeasure> measures, String binSource,
	        RequestDataType requestDataType, QueryOptionalParam param) {

		return getEntityData(cube, keyMap, fetchFilters, filterRequest, startTime, endTime, cube.getTimeGranularity(),
		        (CacheType) cube.getCacheType(), dimensions, measures, binSource, requestDataType, param);
	}

	/**
	 * Deprecated form that fixes the bin source to BinSource.SE.
	 */
	@Deprecated
	public Table getCubeData(ICube cube, LinkedHashMap<IDimension, Integer> keyMap,
	        Collection<Map<IDimension, Integer>> fetchFilters, FilterRequest filterRequest, long startTime, long endTime,
	        Collection<IDimension> dimensions, Collection<IMeasure> measures, RequestDataType requestDataType,
	        QueryOptionalParam param) {
		
		String binSource = BinSource.SE.name();
		return getCubeData(cube, keyMap, fetchFilters, filterRequest, startTime, endTime, dimensions, measures, binSource, requestDataType, param);
	}

	private Table getCubeData(ICube cube, LinkedHashMap<IDimension, Integer> keyMap, FilterRequest filterRequest,
	        long startTime, long endTime, Collection<IDimension> dimensions, Collection<IMeasure> measures, String binSource,
	        RequestDataType requestDataType, QueryOptionalParam param) {

		// Wraps the single key map as the only fetch filter. A null key map gives null fetch
		// filters, which getBasicDimsFilter passes through as null and getTupleFilters turns into
		// one row of -1 values, so the store fetch carries no tuple restriction.
		Collection<Map<IDimension, Integer>> keyMapList = keyMap == null ? null : Collections.singletonList(keyMap);
		Table table = getCubeData(cube, keyMap, keyMapList, filterRequest, startTime, endTime, dimensions, measures, binSource, requestDataType, param);
		return table;
	}

	/**
	 * Builds the container that combines per-key-map results, shaped like the first result. It is
	 * an aggregate wrapper when that table is aggregate, otherwise a timeseries wrapper at the
	 * table's data granularity, both spanning startTime to endTime.
	 */
	private TableWrapper getTable(ICube cube, Table table, long startTime, long endTime) {

		TableWrapper wrapper = null;
		if (table.isAggregate()) {
			wrapper = new AggrTableWrapper(table.getDimensions(), table.getMeasures(), null, 0, startTime, endTime);
		} else {
			wrapper = new TimeseriesTableWrapper(table.getDimensions(), table.getMeasures(), table.getDataTimeGranularity(), 0,
			        startTime, endTime);
		}
		return wrapper;
	}

	/**
	 * Deprecated-style convenience form that fixes the bin source to BinSource.SE.
	 */
	public Table getCubeData(ICube cube, Set<LinkedHashMap<IDimension, Integer>> keyMaps, FilterRequest filterRequest,
	        long startTime, long endTime, Collection<IDimension> dimensions, Collection<IMeasure> measures,
	        RequestDataType requestDataType, QueryOptionalParam param) {

		String binSource = BinSource.SE.name();
		return getCubeData(cube, keyMaps, filterRequest, startTime, endTime, dimensions, measures, binSource, requestDataType, param);
	}
	
	public Table getCubeData(ICube cube,
	        Set<LinkedHashMap<IDimension, Integer>> keyMaps, FilterRequest filterRequest, long startTime, long endTime,
	        Collection<IDimension> dimensions, Collection<IMeasure> measures, String binSource,
	        RequestDataType requestDataType, QueryOptionalParam param) {

		// No key maps means one query without key map or fetch filters, and a single key map goes
		// straight through. Two or more are each queried on their own and combined into one
		// wrapper.
		if (Utility.isNullOrEmpty(keyMaps)) {
			return getCubeData(cube, (LinkedHashMap<IDimension, Integer>) null, (Collection<Map<IDimension, Integer>>) null,
			        filterRequest, startTime, endTime, dimensions, measures, binSource, requestDataType, param);
		}
		
		if (keyMaps.size() == 1) {
			return getCubeData(cube, keyMaps.iterator().next(), filterRequest, startTime, endTime, dimensions, measures, binSource, requestDataType, param);
		}
		
		TableWrapper superTable = null;
		for (LinkedHashMap<IDimension, Integer> keyMap : keyMaps) {
			Table table = getCubeData(cube, keyMap, filterRequest, startTime, endTime, dimensions, measures, binSource, requestDataType, param);
			if(superTable == null) {
				superTable = getTable(cube, table, startTime, endTime);
			}
			
			// When the requested dimensions include every cube key, each result's rows are
			// appended to the wrapper; otherwise they go through mergeTable. The first result is
			// added the same way after it has been used to shape the wrapper.
			if(dimensions.containsAll(cube.getKeys())) {
				superTable.appendTable(table);
			} else {
				superTable.mergeTable(table);
			}
		}
		
		return superTable;
	}	
	
	/**
	 * Fetch path for one key map. Fetch filters are expanded only on a cache miss, and the missing
	 * ranges are filled while the cache's own mutex is held.
	 */
	private Table getEntityData(ICube entity, LinkedHashMap<IDimension, Integer> keyMap, Collection<Map<IDimension, Integer>> fetchFilters, FilterRequest filterRequest, long startTime, long endTime,
	        TimeGranularity timeGranularity, CacheType type, Collection<IDimension> dimensions,
	        Collection<IMeasure> measures, String binSource, RequestDataType requestDataType, QueryOptionalParam param) {

		// The start is moved up to a granularity boundary and the end down to one, so a partial
		// bucket at either edge is not requested. With granularity 3600, start 3700 and end 10000
		// both become 7200.
		startTime = Utility.ceilingFromGranularity(startTime, timeGranularity.getGranularity());
		endTime = Utility.floorFromGranularity(endTime, timeGranularity.getGranularity());

		Table table = null;
		try {
			// The read side of the global cache-and-flush lock is held for the whole lookup and
			// fill, so anything that takes its write lock waits until this request finishes.
			RubixCacheFactory.getCacheAndFlushLock().readLock().lock();
			RubixCache cache = RubixCacheFactory.getInstance(entity.getCacheIdentifier(), timeGranularity,
			        type, binSource, entity.getOutputDimensions(), entity.getOutputMeasures(), entity.isNonMemoryCache(), true, entity);
			// First attempt, made without the cache mutex; a null result sends the request down
			// the fill path.
			table = cache.tryGet(keyMap, startTime, endTime, filterRequest, dimensions, measures, requestDataType, param, new HashMap<Object, Object>());
			if(table == null) {
				// The GMF is chosen from the basic-dimension form of the fetch filters before the
				// mutex is taken, so the search call made for annotated dimensions does not run
				// while holding it.
				GMsFBs gmf = getGranularityContaining(entity, getBasicDimsFilter(fetchFilters, startTime, endTime, timeGranularity), binSource);
				try {
					// The mutex serialises filling of this cache. getEntityDataNoLocks asks for
					// the missing ranges again under it, so ranges filled by a request that held
					// it first are seen.
					cache.getCacheMutexLock().lock();
					table = getEntityDataNoLocks(entity, keyMap, fetchFilters, filterRequest, startTime, endTime, timeGranularity, type, gmf, cache, dimensions, measures,
					        requestDataType, param);
				} finally {
					cache.getCacheMutexLock().unlock();
				}
			}
		} finally {
			RubixCacheFactory.getCacheAndFlushLock().readLock().unlock();
		}
		return table;
	}

	/**
	 * Plain distribution keys can be sent to the store by name. A key produced by an annotator
	 * needs its filters rewritten, and populateEntityDataNoLocks uses this check to choose that
	 * path.
	 */
	private boolean hasAnnotatedDistributionKey(Collection<IDimension> distributionKeys) {

		for (IDimension key : distributionKeys) {
			if (key.getAnnotator() != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Expands each fetch filter into basic-dimension filters and collects them into one set, so
	 * duplicate expansions are kept once. Null stays null, and an empty collection gives an empty
	 * set.
	 */
	private Collection<Map<IDimension, Integer>> getBasicDimsFilter(Collection<Map<IDimension, Integer>> fetchFilters,
	        long startTime, long endTime, TimeGranularity timeGranularity) {

		if(fetchFilters == null) {
			return null;
		}
		Set<Map<IDimension, Integer>> basicFilter = new HashSet<Map<IDimension, Integer>>();
		for (Map<IDimension, Integer> currFilter : fetchFilters) {
			basicFilter.addAll(getBasicDimsFilter(currFilter, startTime, endTime, timeGranularity));
		}
		// A non-empty input that expands to nothing, such as when every search returns no rows, is
		// rejected. Passing an empty set on would let getTupleFilters build an unrestricted row.
		if (!fetchFilters.isEmpty()&basicFilter.isEmpty()) {
			throw new IllegalStateException("invalid keymap supplied " + "fetchFilters " + fetchFilters.toString());
		}
		return basicFilter;
	}

	/**
	 * Rewrites one filter over basic dimensions. Each annotated dimension is replaced by its
	 * annotator's input dimensions, and the search service supplies the value combinations valid
	 * for the time range. A filter whose annotators contribute no input dimensions is returned
	 * unchanged.
	 */
	private Set<Map<IDimension, Integer>> getBasicDimsFilter(Map<IDimension, Integer> currFilter, long startTime,
	        long endTime, TimeGranularity timeGranularity) {

		// annotatedDimsbasicDimensions collects only annotator inputs. basicDimensions collects
		// those plus the plain filter dimensions, in first-seen order.
		Set<IDimension> annotatedDimsbasicDimensions = new LinkedHashSet<IDimension>();
		Set<IDimension> basicDimensions = new LinkedHashSet<IDimension>();

		for (IDimension dimension : currFilter.keySet()) {
			if (dimension.getAnnotator() != null) {
				annotatedDimsbasicDimensions.addAll(dimension.getAnnotator().getInputDimensions());
				basicDimensions.addAll(dimension.getAnnotator().getInputDimensions());

			} else {
				basicDimensions.add(dimension);
			}
		}

		if (annotatedDimsbasicDimensions.size() == 0) {
			return Collections.singleton(currFilter);
		}

		List<String> respDimensionsName = null;
		Set<Map<IDimension, Integer>> retVal = null;

		Map<IDimension, IGenericDimension> dimensionToGenericDimensionMap = genericConfig.getDimensionToGenericDimensionMap();
		SearchCriteria searchCriteria = new SearchCriteria();
		// Every filter entry, annotated or plain, becomes an EQUAL criterion on its generic
		// dimension name. A dimension missing from the generic map throws NullPointerException.
		for (Map.Entry<IDimension, Integer> entry : currFilter.entrySet()) {
			searchCriteria.addCriteria(new SearchCriterion(dimensionToGenericDimensionMap.get(entry.getKey()).getName(), Operator.EQUAL.name(),
			        entry.getValue()));
		}

		// The response columns requested are the basic dimensions in insertion order.
		// Lists.transform returns a lazy view, so the name lookup runs again on each access to the
		// list.
		List<IDimension> basicDimensionList = Lists.newArrayList(basicDimensions);
		respDimensionsName = Lists.transform(basicDimensionList, new Function<IDimension, String>() {
			Map<IDimension, IGenericDimension> dimensionsMap = genericConfig.getDimensionToGenericDimensionMap();

			public String apply(IDimension input) {
				return dimensionsMap.get(input).getName();
			}

		});

		SearchRequest searchRequest = new SearchRequest(searchCriteria, respDimensionsName, startTime, endTime,
		        timeGranularity.getGranularity());
		SearchResponse searchResponse = searchService.search(searchRequest);

		// Each response row becomes one filter, pairing its values in order with the dimension
		// names the response reports; names [a, b] and row [5, 7] give {a=5, b=7}. A row shorter
		// than the name list throws NoSuchElementException, and a non-Integer value throws
		// ClassCastException.
		if (searchResponse != null) {
			List<IDimension> searchRespDims = new ArrayList<IDimension>();
			for (String dimName : searchResponse.getDimensionNames()) {
				searchRespDims.add(genericConfig.getGenericDimension(dimName).getIDimension());
			}

			retVal = new HashSet<Map<IDimension, Integer>>();

			for (Collection<Object> row : searchResponse.getResponses()) {
				Map<IDimension, Integer> filter = new HashMap<IDimension, Integer>();
				Iterator<Object> itr = row.iterator();
				for (IDimension dim : searchRespDims) {
					filter.put(dim, (Integer) itr.next());
				}
				retVal.add(filter);
			}

		} else {

			// With no search response, the result is a single filter. The annotator inputs take
			// the values of SubQueryFilter's invalid filter, with a later map overwriting an
			// earlier one for the same dimension, and the remaining plain dimensions keep their
			// requested values.
			Collection<Map<IDimension, Integer>> invalidFilterCollection = SubQueryFilter.newInvalidFilter(
			        annotatedDimsbasicDimensions).getFilterRequest().getLegacyFilterMap();

			retVal = new HashSet<Map<IDimension, Integer>>();

			Map<IDimension, Integer> filter = new HashMap<IDimension, Integer>();
			Iterator<Map<IDimension, Integer>> it = invalidFilterCollection.iterator();
			while (it.hasNext()) {
				Map<IDimension, Integer> invalidFilter = it.next();

				for (IDimension annotatedBasicDims : invalidFilter.keySet()) {
					filter.put(annotatedBasicDims, invalidFilter.get(annotatedBasicDims));
				}
			}

			// remove annotatedDimsbasicDimensions from basicDimensions
			basicDimensions.removeAll(annotatedDimsbasicDimensions);

			// For other basic dims, pass filter if it is specified
			for (IDimension dim : basicDimensions) {
				filter.put(dim, currFilter.get(dim));
			}
			retVal.add(filter);
		}

		return retVal;
	}

	/**
	 * Deprecated: the granularity name serves as bin class and the service name as bin source.
	 */
	@Deprecated
	public long getFirstBinPersistedTime(TimeGranularity timeGranularity, Service service) {

		return getFirstBinPersistedTime(timeGranularity.getName(), service.name());
	}
	
	@Deprecated
	public long getLastBinPersistedTime(TimeGranularity timeGranularity, Service service) {
		
		return getLastBinPersistedTime(timeGranularity.getName(), service.name());
	}
	
	/**
	 * Caller must hold the cache mutex and the global read lock. The same scratch map goes to
	 * getMissingRanges, every put and the final get, so whatever the cache records in it during
	 * the fill is visible when the result is read.
	 */
	private Table getEntityDataNoLocks(ICube entity, LinkedHashMap<IDimension, Integer> keyMap,
	        Collection<Map<IDimension, Integer>> requestFilters, FilterRequest filterRequest, long startTime, long endTime,
	        TimeGranularity timeGranularity, CacheType type, GMsFBs gmf, RubixCache cache,
	        Collection<IDimension> dimensions, Collection<IMeasure> measures, RequestDataType requestDataType,
	        QueryOptionalParam param) {

		Map<Object, Object> cachedElement = new HashMap<Object, Object>();
		populateEntityDataNoLocks(entity, keyMap, requestFilters, startTime, endTime, timeGranularity, type, gmf,
		        cache, requestDataType, param, cachedElement, filterRequest);

		Table table = cache.get(keyMap, startTime, endTime, filterRequest, dimensions, measures, requestDataType, param, cachedElement);
		return table;
	}

	/**
	 * Fills every range the cache reports missing, grouped by aggregation interval. For aggregate
	 * caches the ranges are first filled from timeseries data, and whatever remains is fetched
	 * from the store one range at a time.
	 */
	private void populateEntityDataNoLocks(ICube entity, LinkedHashMap<IDimension, Integer> keyMap,
	        Collection<Map<IDimension, Integer>> requestFilters, long startTime, long endTime, TimeGranularity timeGranularity,
	        CacheType type, GMsFBs gmf, RubixCache rubixCache, RequestDataType requestDataType, QueryOptionalParam params,
	        Map<Object, Object> cachedElement, FilterRequest filterRequest) {

		// Keys are aggregation intervals. populateFromDAO treats -1 as no override and otherwise
		// uses the key as both chunk step and granularity.
		Map<Long, Intervals> granToMissingIntervals = rubixCache.getMissingRanges(keyMap, startTime, endTime,
		        requestDataType, params, cachedElement, filterRequest);

		if (granToMissingIntervals.isEmpty()) {
			return;
		}

		for(Map.Entry<Long, Intervals> entry : granToMissingIntervals.entrySet()) {
			Intervals missingIntervals = entry.getValue();
			long aggrInterval = entry.getKey();
			if (missingIntervals.isEmpty()) {
				continue;
			}

			Collection<IDimension> outputDimensions = gmf.getGranularity().getDimensions();
			Collection<ICube> entities = getCachableEntities(entity, gmf, type);

			// One flag per GMF dimension, in GMF order, set to 1 where the entity takes that
			// dimension as input.
			int[] dimensionFilter = getDimensionFilter(Utility.asLinkedHashSet(entity.getInputDimensions()),
			        outputDimensions); // order has to be the same as in outputDimensions

			// The cache's own scratch map goes to the aggregate puts and a fresh map to the
			// timeseries cache, matching populateFromTimeseries' parameter order. Each interval
			// filled there is removed from missingIntervals through the iterator, so the store
			// fetch below skips it.
			if (Utility.useAggregate(entity.getOutputMeasures(), type.isAggregate(), entity.getCacheType())) {
				Map<Object, Object> timeSeriesCachedElement = new HashMap<Object, Object>();
				Collection<CacheIdentifier> temporaryCachesToBeCleared = new HashSet<CacheIdentifier>();
				for (Iterator<Interval> itr = missingIntervals.iterator(); itr.hasNext(); ) {
					Interval interval = itr.next();
					long startTime1 = interval.getStartTime();
					long endTime1 = interval.getEndTime();
					long aggrGranularity = interval.getGranularity();
					long presentTime = interval.getPresentTime();
					if (populateFromTimeseries(entity, keyMap, requestFilters, timeGranularity, type, gmf, startTime1,
							endTime1,aggrGranularity, rubixCache, presentTime, cachedElement, timeSeriesCachedElement,
							temporaryCachesToBeCleared, params)) {
						itr.remove();
					} 
					else {
						break;
					}
				}
				// Timeseries caches created only for this fill are removed after all intervals are
				// processed. Their identifiers are gathered in a set, so each is removed once.
				for (CacheIdentifier existingCacheIdentifier : temporaryCachesToBeCleared) {
					RubixCache cacheToBeRemoved = RubixCacheFactory.getExistingInstance(existingCacheIdentifier);
					cacheToBeRemoved.remove();
				}
			}

			// The remaining intervals are adjusted by ConfigFactory for the entity's rule services
			// before anything is fetched.
			missingIntervals = ConfigFactory.getInstance().getModifiedRanges(missingIntervals, entity.getRuleServices());
			for (Interval range : (Iterable<Interval>) missingIntervals) {

				// Read before the range is fetched and passed to cache.put as oldVersion for every
				// chunk of this range.
				int version = rubixCache.getVersion();

				Collection<Map<IDimension, Integer>> modifiedRequestFilters = requestFilters;
				LinkedHashSet<IDimension> distributionKeys = entity.getDistributionKeys();

				List<String> distributionKeysInfo = new ArrayList<String>();

				// With plain distribution keys, only their names go to the store, together with
				// this node's hash ranges from getDistributionInfo. With an annotated key, the
				// request filters are multiplied by this node's distribution filters for the range
				// and expanded to basic dimensions, and no key names are sent.
				if (distributionKeys != null && !distributionKeys.isEmpty()) {

					boolean annotatedKey = hasAnnotatedDistributionKey(distributionKeys);
					Collection<Map<IDimension, Integer>> distributionKeyFilters = null;

					if (!annotatedKey) {
						for (IDimension dimension : distributionKeys) {
							distributionKeysInfo.add(dimension.getName());
						}
					} else {
						SubQueryFilter filter = new SubQueryFilter(FilterRequest.getFilterRequestFromLegacyMap(requestFilters));
						distributionKeyFilters = RubixDistribution.getInstance().getFilter(distributionKeys, range,
						        requestFilters);
						filter.multiplyFilters(new SubQueryFilter(FilterRequest.getFilterRequestFromLegacyMap(distributionKeyFilters)));

						if (!filter.isInvalidFilter()) {
							modifiedRequestFilters = getBasicDimsFilter(filter.getFilterRequest().getLegacyFilterMap(),
							        range.getStartTime(), range.getEndTime(), timeGranularity);
						} else {
							// When the product is invalid, the fetch uses SubQueryFilter's invalid
							// filter over the distribution keys instead, and the substitution is
							// logged.
							modifiedRequestFilters = SubQueryFilter.newInvalidFilter(distributionKeys).getFilterRequest().getLegacyFilterMap();
							logger.warn("Result fetch filter invalid, using filters {}", modifiedRequestFilters);
						}
					}
				}
				// Built per range because the distribution filters, and so the tuple filters, can
				// differ from one range to the next.
				int[][] tupleFilters = getTupleFilters(outputDimensions, modifiedRequestFilters);

				long rangeStartTime = range.getStartTime();
				long rangeEndTime = range.getEndTime();

				// Zero-length ranges are skipped only after their filters are worked out, so no
				// store call is made for them.
				if (rangeStartTime == rangeEndTime) {
					continue;
				}

				DistributionInfo distributionInfo = getDistributionInfo(distributionKeysInfo);
				populateFromDAO(entities, keyMap, timeGranularity, type, gmf, tupleFilters, dimensionFilter,
				        distributionInfo, rangeStartTime, rangeEndTime, range.getPresentTime(), aggrInterval, version, cachedElement, params);
			}
		}
	}

	/**
	 * Wraps this node's primary hash ranges for the store; with no key names the hash-range list
	 * stays empty. Rows {0, 99} and {200, 299} become two HashRange entries.
	 */
	private DistributionInfo getDistributionInfo(List<String> distributionKeysInfo) {

		List<HashRange> hashRanges = new ArrayList<HashRange>();

		if (Utility.isNullOrEmpty(distributionKeysInfo)) {
			return new DistributionInfo(hashRanges, distributionKeysInfo);
		}

		RubixDistribution rubixDistribution = RubixDistribution.getInstance();
		int[][] primaryHashRangesForNode = rubixDistribution.getPrimaryHashRangesForNode();

		for (int i = 0; i < primaryHashRangesForNode.length; i++) {
			HashRange range = new HashRange();
			range.setStart(primaryHashRangesForNode[i][0]);
			range.setFinish(primaryHashRangesForNode[i][1]);
			hashRanges.add(range);
		}

		DistributionInfo distributionInfo = new DistributionInfo(hashRanges, distributionKeysInfo);
		return distributionInfo;
	}
	
	/**
	 * Deprecated: uses DefaultBinSource and takes the times before the filters.
	 */
	@Deprecated
	public AggrTableImpl populateDimensionSetFromDAO(ICube entity, long rangeStartTime, long rangeEndTime,
	        Collection<Map<IDimension, Integer>> requestFilters) {
		String value = RubixProperties.DefaultBinSource.getValue();
		return populateDimensionSetFromDAO(entity, requestFilters, rangeStartTime, rangeEndTime, value);
	}

	
	/**
	 * Reads the dimension tuples present in the store for the range and transforms them for this
	 * entity alone. The aggregate is copied into a new AggrTableImpl sized to the number of
	 * tuples, and nothing is cached. The entity's bin class is used, or its granularity name when
	 * it has none.
	 */
	public AggrTableImpl populateDimensionSetFromDAO(ICube entity,
	        Collection<Map<IDimension, Integer>> requestFilters, long rangeStartTime, long rangeEndTime,
	        String binSource) {

		GMsFBs gMsFBs = getGranularityContaining(entity, requestFilters, binSource);

		Collection<IDimension> outputDimensions = gMsFBs.getGranularity().getDimensions();
		int[] dimensionFilter = getDimensionFilter(Utility.asLinkedHashSet(entity.getInputDimensions()),
		        outputDimensions); // order has to be the same as in outputDimensions

		Table table = null;
		BaseAdapter ba = null;
		try {
			ba = BaseAdapter.borrowConnection();
			// The connection is returned in finally even when the read throws, and the exception
			// then reaches the caller.
			table = ba.getDimensionList(rangeStartTime, rangeEndTime, entity.getTimeGranularity(), gMsFBs, dimensionFilter, entity.getBinClass() != null ? entity.getBinClass() : entity.getTimeGranularity().getName(), requestFilters);
		} finally {
			if (ba != null) {
				ba.returnConnection();
			}
		}
		TransformationEngine engine = TransformationEngine.getInstance();
		Map<ICube, AggregatedData> transformedData = engine.transform(table, Utility.asLinkedHashSet(entity), null);

		// The aggregate must be a ConcurrentHashMap, otherwise the cast throws ClassCastException.
		ConcurrentHashMap<Collection<Integer>, double[]> concurrentHashMap = (ConcurrentHashMap<Collection<Integer>, double[]>) transformedData
		        .get(entity).getAggregate();

		AggrTableImpl retVal = new AggrTableImpl(entity.getOutputDimensions(), entity.getOutputMeasures(),
		        entity.getTimeGranularity(), concurrentHashMap.size(), rangeStartTime, rangeEndTime);

		for (Map.Entry<Collection<Integer>, double[]> e : concurrentHashMap.entrySet()) {
			retVal.addAggregate(FastInts.toArray(e.getKey()), e.getValue());
		}

		return retVal;
	}

	/**
	 * Fetches one missing range in chunks and fills the caches chunk by chunk. Each chunk is
	 * bounded by InstaComboPoints steps of the GMF granularity and aligned to the cube
	 * granularity. A range ending at the present time is walked backwards from its end, otherwise
	 * forwards from its start.
	 */
	private void populateFromDAO(Collection<ICube> entities, LinkedHashMap<IDimension, Integer> keyMap,
	        TimeGranularity timeGranularity, CacheType type, GMsFBs gmf, int[][] tupleFilters, int[] dimensionFilter,
	        DistributionInfo distributionInfo, long rangeStartTime, long rangeEndTime, long presentTime, long aggrInterval, int oldVersion, Map<Object, Object> cachedElement,
	        QueryOptionalParam params) {

		ICube cube = entities.iterator().next();
		long gmfGran = gmf.getTimeGranularity().getGranularity();
		long psReturnGran = cube.getTimeGranularity().getGranularity();

		boolean shouldStartFromLast = false;
		if (rangeEndTime == presentTime) {
			shouldStartFromLast = true;
		} else {
			shouldStartFromLast = false;
		}

		long currentRangeEndTime = rangeEndTime;
		long currentRangeStartTime = rangeStartTime;
		Calendar calendar = Utility.newCalendar();
		// A set aggregation interval replaces both the GMF and the cube granularity, so chunks
		// step by that interval.
		if(aggrInterval != -1) {
			psReturnGran = aggrInterval;
			gmfGran = aggrInterval;
		}
		while (rangeStartTime < rangeEndTime) {
			if (!shouldStartFromLast) {
				currentRangeStartTime = rangeStartTime;
				currentRangeEndTime = currentRangeStartTime;
				// Forward: the chunk grows from its start one step at a time until it reaches the
				// range end or the cap. Where the cap works out to 4 steps of 3600, the range 0 to
				// 36000 is fetched as 0 to 14400, 14400 to 28800 and 28800 to 36000.
				long maxRangeEndTime = Utility.getEndTimeFromLevel(currentRangeStartTime, gmfGran, RubixProperties.InstaComboPoints.getIntValue());
				maxRangeEndTime = Utility.floorFromGranularity(maxRangeEndTime, psReturnGran);
				while (currentRangeEndTime < rangeEndTime && currentRangeEndTime < maxRangeEndTime)
					currentRangeEndTime = Utility.getNextTimeFromGranularity(currentRangeEndTime, psReturnGran, calendar);
			} else {
				currentRangeEndTime = rangeEndTime;
				currentRangeStartTime = currentRangeEndTime;
				// Backward: the mirror image, growing the chunk down from the range end towards
				// the range start or the cap.
				long minRangeStartTime = Utility.getStartTimeFromLevel(currentRangeEndTime, gmfGran, RubixProperties.InstaComboPoints.getIntValue());
				minRangeStartTime = Utility.ceilingFromGranularity(minRangeStartTime, psReturnGran);
				while (currentRangeStartTime > rangeStartTime && currentRangeStartTime > minRangeStartTime)
					currentRangeStartTime = Utility.getPreviousTimeForGranularity(currentRangeStartTime, psReturnGran, calendar);
			}

			// A chunk that could not grow at all means even one step passes the cap. Without this
			// check the remaining range would never shrink and the loop would repeat forever.
			if(currentRangeStartTime == currentRangeEndTime) {
				logger.error("Cube's granularity {} is bigger than maximum call allowed on insta.", cube.getCacheIdentifier());
				throw new IllegalStateException("Cube's granularity " + cube.getCacheIdentifier() + " is bigger than maximum call allowed on insta");
			}

			populateRangeFromDAO(entities, keyMap, timeGranularity, type, gmf, tupleFilters, dimensionFilter, distributionInfo,
					currentRangeStartTime, currentRangeEndTime, aggrInterval, oldVersion, cachedElement, params);

			// The chunk just filled is cut off the front or the back of the remaining range.
			if (!shouldStartFromLast)
				rangeStartTime = currentRangeEndTime;
			else 
				rangeEndTime = currentRangeStartTime;
		}

		if (rangeStartTime < rangeEndTime) {
			logger.error("Still some duration left. Incorrect missing range interval created by cache. Interval left is: {}, {}", rangeStartTime, rangeEndTime);
			throw new IllegalStateException("Still some duration left. Incorrect missing range interval created by cache.");
		}
	}

	/**
	 * Job time for a timeseries fetch, 0 unless bin replay is on and the request is not from the
	 * scheduler. If the range ends within the prefetch availability window for the bin class, bin
	 * source and cube granularity, the window's end is used; otherwise the last job time from
	 * RubixDistribution is used. With an availability end of 1000, a range end of 900 gives 1000,
	 * while a range end of 1100 triggers the lookup.
	 */
	private long getJobTime(Collection<ICube> entities, String binSource, long rangeEndTime, QueryOptionalParam params) {

		long jobTime = 0;
		if (RubixProperties.BinReplay.getBooleanValue() && params.getQueryRequestMode() != QueryRequestMode.SCHEDULER) {
			String binClass = entities.iterator().next().getBinClass();
			long avaEndTime = -1;
			// Cubes without a bin class are looked up by their granularity name.
			if (!Utility.validString(binClass)) {
				binClass = entities.iterator().next().getTimeGranularity().getName();
			}
			Map<String, Map<Long, Interval>> binSourceToInterval = QueryRequestPrefetchTaskManager.getInstance()
			        .getBinclassToBinSourceToRubixAvailability().get(binClass);
			if (binSourceToInterval != null) {

				Map<Long, Interval> granToInterval = binSourceToInterval.get(binSource);
				long timeGran = entities.iterator().next().getTimeGranularity().getGranularity();

				if (granToInterval != null && granToInterval.containsKey(timeGran)) {
					Interval interval = granToInterval.get(timeGran);
					avaEndTime = interval.getEndTime();
				}
			}

			// With no matching availability avaEndTime stays -1, so any non-negative range end
			// goes to the job-time lookup.
			if (rangeEndTime <= avaEndTime) {
				jobTime = avaEndTime;
			} else {
				long instaEndTime = getLastBinJobTime(binClass, binSource, RETRY_COUNT);
				jobTime = instaEndTime;
			}
		}
		return jobTime;
	}
	
	/**
	 * Fetches one chunk from the store, transforms it for each entity, prunes it with validate and
	 * puts it into each entity's cache. A null table or a failed put throws, so the caller sees an
	 * exception rather than a partly filled range.
	 */
	private void populateRangeFromDAO(Collection<ICube> entities, LinkedHashMap<IDimension, Integer> keyMap,
	        TimeGranularity timeGranularity, CacheType type, GMsFBs gmf, int[][] tupleFilters, int[] dimensionFilter,
	        DistributionInfo distributionInfo, long rangeStartTime, long rangeEndTime, long aggrInterval, int oldVersion,
	        Map<Object, Object> cachedElement, QueryOptionalParam params) {

		Table table = null;
		BaseAdapter ba = null;
		try {
			ba = BaseAdapter.borrowConnection();
			// Worked out for every chunk, including aggregate fetches, which do not take it, while
			// the connection is already held.
			long jobtime = getJobTime(entities, gmf.getBinSource(), rangeEndTime, params);

			// Timeseries reads receive the job time and aggregation interval; aggregate reads
			// receive neither.
			if (!Utility.useAggregate(entities.iterator().next().getOutputMeasures(), type.isAggregate(), type)) {
				table = ba.getTimeseries(gmf, rangeStartTime, rangeEndTime, tupleFilters, dimensionFilter,
				        distributionInfo, timeGranularity, jobtime, aggrInterval);
			} else {
				table = ba.getAggregate(gmf, rangeStartTime, rangeEndTime, tupleFilters, dimensionFilter, distributionInfo,
				        timeGranularity);
			}
		} finally {
			if (ba != null) {
				ba.returnConnection();
			}
		}

		if (table == null) {
			throw new NullPointerException("Table is null. Check if data is available in store for GMF " + gmf.getName()
			        + ", startTime " + Utility.humanReadableTimeStamp(rangeStartTime) + ", endTime "
			        + Utility.humanReadableTimeStamp(rangeEndTime) + " and dimensionFilter "
			        + Arrays.toString(dimensionFilter) + " and following requestFilters\n" + Utility.toString(tupleFilters));
		}

		TransformationEngine engine = TransformationEngine.getInstance();
		// May yield data for several cubes, and each is stored in the cache obtained for its own
		// identifier.
		Map<ICube, AggregatedData> prefetchedData = engine.transform(table, entities, keyMap);

		for(Map.Entry<ICube, AggregatedData> tranformedDataEntry : prefetchedData.entrySet()) {

			ICube key = tranformedDataEntry.getKey();

			RubixCache cache = RubixCacheFactory.getInstance(key.getCacheIdentifier(), timeGranularity, type, gmf.getBinSource(),
	                key.getOutputDimensions(),	key.getOutputMeasures(), key.isNonMemoryCache(), true, key);

			AggregatedData aggregatedData = tranformedDataEntry.getValue();

			Map dataVal;
			if(Utility.useAggregate(key.getOutputMeasures(), type.isAggregate(), type)) {
				dataVal = (Map) aggregatedData.getAggregate();
			} else {
				dataVal = (Map) aggregatedData.getTimeseries();
			}

			validate(keyMap, key.getOutputDimensions(), type, dataVal, gmf);

			boolean success = false;
			success = cache.put(keyMap, rangeStartTime, rangeEndTime, aggregatedData, oldVersion, cachedElement, params, aggrInterval);
			if (!success) {
				throw new IllegalStateException(String.format(
				        "Unable to cache %s for %s from startTime %s to endTime %s", key.getClass().toString(), type
				                .toString(), Utility.humanReadableTimeStamp(rangeStartTime), Utility
				                .humanReadableTimeStamp(rangeEndTime)));
			}
		}
	}

	/**
	 * For single-entity cache types, removes the tuples whose values differ
	 * from the key map, ignoring dimensions fixed by the GMF filter map.
	 */
	private <T> void validate(LinkedHashMap<IDimension, Integer> keyMap, Collection<IDimension> dimensionNames,
	        CacheType type, Map<Collection<Integer>, T> aggregatedData, GMsFBs gmf) {

		// Worked example: output dimensions [a, b, c], key map {a=1, b=2} and a GMF filter fixing
		// b leave only position 0 required to equal 1, so tuple [1, 5, 6] stays and [3, 5, 6] is
		// removed. A key dimension absent from the output dimensions maps to a null index, which
		// never matches a position, so it prunes nothing.
		if (type.isSingleEntity()) {
			LinkedHashMap<IDimension, Integer> validateDimensions = new LinkedHashMap<IDimension, Integer>();
			if (keyMap != null) {
				validateDimensions.putAll(keyMap);
			}
			Map<IDimension, Integer> filterDimensions = gmf.getFilterMap();
			for (Map.Entry<IDimension, Integer> filterDimension : filterDimensions.entrySet()) {
				validateDimensions.remove(filterDimension.getKey());
			}
			Map<IDimension, Integer> index = Utility.getIndexMap(dimensionNames);
			Map<Integer, Integer> values = new HashMap<Integer, Integer>();
			for (Map.Entry<IDimension, Integer> e : validateDimensions.entrySet()) {
				values.put(index.get(e.getKey()), e.getValue());
			}
			Iterator<Collection<Integer>> tsIterator = aggregatedData.keySet().iterator();
			outer: while (tsIterator.hasNext()) {
				Collection<Integer> tuple = tsIterator.next();
				int i = 0;
				for (Integer t : tuple) {
					if (values.containsKey(i) && !t.equals(values.get(i))) {
						tsIterator.remove();
						continue outer;
					}
					i++;
				}
			}
		}
	}

	/**
	 * Fills one aggregate interval by aggregating timeseries data. It picks or creates a
	 * timeseries cache for the entity and fills it if needed. It then splits the interval at the
	 * aggregation granularity and puts each part into the entity's aggregate cache. It returns
	 * true or throws.
	 */
	@SuppressWarnings("unchecked")
	private boolean populateFromTimeseries(ICube entity, LinkedHashMap<IDimension, Integer> keyMap,
	        Collection<Map<IDimension, Integer>> requestFilters, TimeGranularity timeGranularity, CacheType type,
	        GMsFBs gmf, long rangeStartTime, long rangeEndTime,long intervalTimeGranularity, RubixCache rubixCache, long presentTime,
	        Map<Object, Object> aggCachedElement, Map<Object, Object> cachedElement,
	        Collection<CacheIdentifier> temporaryCachesToBeCleared, QueryOptionalParam param2) {

		ICubeManager cubeManager = ConfigFactory.getInstance().getBean(ICubeManager.class);
		// Asks the cube manager for timeseries cubes with the same dimensions, measures, keys and
		// distribution keys that cover the filters and range.
		Collection<Collection<ICube>> cubes = cubeManager.getCubes(entity.getOutputDimensions(),
		        entity.getOutputMeasures(), entity.getKeys(), entity.getOutputDimensions(),
		        RequestDataType.TimeSeries, entity.getTimeGranularity(), entity.getDistributionKeys(), requestFilters, rangeStartTime, rangeEndTime);

		RubixCache timeSeriesCache = null;
		BasicCube cube = null;

		String binSource = rubixCache.getBinSource();
		// With no such cube, a copy of the entity carrying the @TMS identifier gets a timeseries
		// cache created as not cacheable, which populateEntityDataNoLocks later removes. Otherwise
		// a copy of the first cube found uses a cacheable timeseries cache with that cube's
		// dimensions and measures.
		if (cubes.size() == 0) {
			CacheIdentifier identifier = new CacheIdentifier(entity.getCacheIdentifier(), "@TMS");
			cube = new BasicCube((BasicCube)entity).cacheIdentifier(identifier);
			String cacheIdentifierSuffix = RubixProperties.AppendCacheIdentifierWhenPopulatingFromTimeseries.getBooleanValue()
			        && RubixCache.isCustomMemoryEvictionDetailsSpecified(entity.getCacheIdentifier()) ? "@TMS" : null;
			timeSeriesCache = RubixCacheFactory.getInstance(cube.getCacheIdentifier(), timeGranularity,
			        type.getTimeseriesCounterPart(), binSource, entity.getOutputDimensions(), entity.getOutputMeasures(), false, false, cacheIdentifierSuffix, cube);
		} else {
			cube = new BasicCube((BasicCube)cubes.iterator().next().iterator().next());
			String cacheIdentifierSuffix = RubixProperties.AppendCacheIdentifierWhenPopulatingFromTimeseries.getBooleanValue()
			        && RubixCache.isCustomMemoryEvictionDetailsSpecified(entity.getCacheIdentifier()) ? "@TMS" : null;
			timeSeriesCache = RubixCacheFactory.getInstance(cube.getCacheIdentifier(), timeGranularity,
			        type.getTimeseriesCounterPart(), binSource, cube.getOutputDimensions(), cube.getOutputMeasures(), false, true, cacheIdentifierSuffix, cube);
		}
		
		// Changes only the copy, which is then filled as a timeseries cube.
		cube.cacheType(type.getTimeseriesCounterPart());
		// Fresh options with base granularity and aggregate-from-timeseries set; only the request
		// mode is carried over. The same object serves the timeseries reads and the aggregate
		// puts.
		QueryOptionalParam params = new QueryOptionalParam();
		params.setUseBaseGran(true);
		params.setQueryRequestMode(param2.getQueryRequestMode());
		params.setAggregateFromTS(true);

		// The aggregate cache's version is read before the timeseries fill, and that value goes to
		// every aggregate put below.
		int oldVersion = rubixCache.getVersion();
		Table table = timeSeriesCache.tryGet(keyMap, rangeStartTime, rangeEndTime, FilterRequest.getFilterRequestFromLegacyMap(requestFilters), entity.getOutputDimensions(), entity.getOutputMeasures(), RequestDataType.TimeSeries, params, cachedElement);
		
		// On a miss, the timeseries cache is filled under its own mutex by recursing into
		// populateEntityDataNoLocks with the timeseries cache type. Any failure is logged and
		// rethrown wrapped in IllegalStateException, and the mutex is released in finally.
		if (table == null) {
			try {
				timeSeriesCache.getCacheMutexLock().lock();
				GMsFBs containingGmf = getGranularityContaining(cube, getBasicDimsFilter(requestFilters, rangeStartTime, rangeEndTime, timeGranularity), binSource);
				populateEntityDataNoLocks(cube, keyMap, requestFilters, rangeStartTime, rangeEndTime, timeGranularity, type.getTimeseriesCounterPart(), containingGmf, timeSeriesCache, RequestDataType.TimeSeries, params, cachedElement, null);
			} catch (Exception e) {
				logger.error("", e);
				throw new IllegalStateException(e);
			} finally {
				timeSeriesCache.getCacheMutexLock().unlock();
			}
		}
		int[] aggregateIntervals = getTimeseriesIntervalsForAggregate(rangeStartTime, rangeEndTime, intervalTimeGranularity);
		int length = aggregateIntervals.length;
		for (int i = 0; i < aggregateIntervals.length - 1; i++) {
			long startTimeTemp;
			long endTimeTemp;
			// Parts are taken from the first onward when presentTime equals the range start,
			// otherwise from the last part backwards.
			if (presentTime == rangeStartTime) {
				startTimeTemp = aggregateIntervals[i];
				endTimeTemp = aggregateIntervals[i + 1];
			} 
			else {
				startTimeTemp = aggregateIntervals[aggregateIntervals.length - i - 2];
				endTimeTemp = aggregateIntervals[aggregateIntervals.length - i - 1];
			}
			// Each part is read under the timeseries cache's data read lock, which is released
			// before the aggregation and put.
			timeSeriesCache.getCacheDataReadWriteLock().readLock().lock();
			try{
				table = timeSeriesCache.get(keyMap, startTimeTemp, endTimeTemp, FilterRequest.getFilterRequestFromLegacyMap(requestFilters), entity
					.getOutputDimensions(), entity.getOutputMeasures(), RequestDataType.TimeSeries, params, cachedElement);
			} finally{
				timeSeriesCache.getCacheDataReadWriteLock().readLock().unlock();
			}
			// Collapses the timeseries read into one aggregate for the part before it is trimmed
			// and stored.
			table = table.getAggregatedTable();
			populateAggregateCache(table, entity, keyMap, timeGranularity, type, binSource, startTimeTemp, endTimeTemp,
					oldVersion, aggCachedElement, params);
		}
		// Non-cacheable timeseries caches are queued for removal by populateEntityDataNoLocks.
		if (!timeSeriesCache.isCacheable()) {
			temporaryCachesToBeCleared.add(timeSeriesCache.getCacheIdentifier());
		}
		return true;
	}

	/**
	 * Cuts the range at boundaries of levelToUse and keeps unaligned ends as short first and last
	 * parts. For level 3600 and range 1800 to 9000, the aligned span is 3600 to 7200, x is 2 and i
	 * starts at 1, so the array has 4 slots. The loop writes 3600, 7200 and 10800 into slots 1 to
	 * 3, and the ends are then overwritten, giving [1800, 3600, 7200, 9000].
	 */
	private int[] getTimeseriesIntervalsForAggregate(long rangeStartTime, long rangeEndTime, long levelToUse) {

		long ceilingStartTime = Utility.ceilingFromGranularity(rangeStartTime, levelToUse);
		long floorEndTime = Utility.floorFromGranularity(rangeEndTime, levelToUse);
		int[] ranges = new int[0];

		// No whole level fits inside the range, so the range becomes a single part.
		if (ceilingStartTime >= floorEndTime) {
			return new int[] { (int) rangeStartTime, (int) rangeEndTime };
		}

		int i = 0;
		int x = 0;
		if (ceilingStartTime != rangeStartTime) {
			i = 1;
			x++;
		}

		if (floorEndTime != rangeEndTime) {
			x++;
		}

		int monthBetween = 0;
		Calendar calendar = Utility.newCalendar();
		// Month and week lengths vary, so their parts are counted by stepping through the
		// calendar. Days use daysBetween, and fixed levels use plain division.
		if (levelToUse == TimeGranularity.MONTH.getGranularity()) {
			long tempCeilingStartTime = ceilingStartTime;
			while (Utility.getNextTimeFromGranularity(tempCeilingStartTime, TimeGranularity.MONTH.getGranularity(),
			        calendar) <= floorEndTime) {
				monthBetween++;
				tempCeilingStartTime = Utility.getNextTimeFromGranularity(tempCeilingStartTime, TimeGranularity.MONTH
				        .getGranularity(), calendar);
			}
			ranges = new int[monthBetween + 1 + x];
		} else if (levelToUse == TimeGranularity.WEEK.getGranularity()) {
			int weekBetween = 0;
			long tempCeilingStartTime = ceilingStartTime;
			while (Utility.getNextTimeFromGranularity(tempCeilingStartTime, TimeGranularity.WEEK.getGranularity(),
			        calendar) <= floorEndTime) {
				weekBetween++;
				tempCeilingStartTime = Utility.getNextTimeFromGranularity(tempCeilingStartTime, TimeGranularity.WEEK
				        .getGranularity(), calendar);
			}
			ranges = new int[weekBetween + 1 + x];
		} else if (levelToUse == TimeGranularity.DAY.getGranularity()) {
			ranges = new int[Utility.daysBetween(ceilingStartTime, floorEndTime, calendar) + 1 + x];
		} else {
			ranges = new int[(int) ((floorEndTime - ceilingStartTime) / (levelToUse)) + 1 + x];
		}

		// Steps with calendar-aware next times. Slot 0 is skipped when the start is unaligned
		// because it is set to rangeStartTime afterwards.
		for (; i < ranges.length; i++) {
			ranges[i] = (int) ceilingStartTime;

			ceilingStartTime = (int) Utility.getNextTimeFromGranularity(ceilingStartTime, levelToUse, calendar);
		}

		// Both ends are written last, so unaligned edges become their own short parts and the last
		// stepped value is dropped.
		ranges[ranges.length - 1] = (int) rangeEndTime;

		ranges[0] = (int) rangeStartTime;
		return ranges;
	}

	/**
	 * Transforms the table through a TrimmerEntity built from the entity's dimensions and
	 * measures. The result is stored for the part in the entity's own cache at
	 * DEFAULT_AGGR_INTERVAL, and a failed put throws IllegalStateException.
	 */
	private void populateAggregateCache(Table table, ICube entity, LinkedHashMap<IDimension, Integer> keyMap,
	        TimeGranularity timeGranularity, CacheType type, String binSource, long rangeStartTime, long rangeEndTime,
	        int oldVersion, Map<Object, Object> cachedElement, QueryOptionalParam params) {

		TrimmerEntity trimmerEntity = new TrimmerEntity(entity.getOutputDimensions(), entity.getOutputMeasures());

		Collection<ICube> trimmerEntities = Arrays.asList((ICube) trimmerEntity);
		TransformationEngine engine = TransformationEngine.getInstance();
		Map<ICube, AggregatedData> prefetchedData = engine.transform(table, trimmerEntities, keyMap);

		boolean success = false;
		RubixCache cache = RubixCacheFactory.getInstance(entity.getCacheIdentifier(), timeGranularity, type, binSource,
                entity.getOutputDimensions(), entity.getOutputMeasures(), entity.isNonMemoryCache(), true, entity);

		success = cache.put(keyMap, rangeStartTime, rangeEndTime, prefetchedData.get(trimmerEntity), oldVersion,
		        cachedElement, params, DEFAULT_AGGR_INTERVAL);
		if (!success) {
			throw new IllegalStateException(String.format(
			        "Unable to cache from timeseries data for entity %s for %s from startTime %s to endTime %s", entity
			                .getClass(), type, Utility.humanReadableTimeStamp(rangeStartTime), Utility
			                .humanReadableTimeStamp(rangeEndTime)));
		}
	}

	/**
	 * One flag per granularity dimension, in its order, set to 1 where the cube uses that
	 * dimension. GMF dimensions [a, b, c] with cube dimensions {a, c} give [1, 0, 1]; a null or
	 * empty cube set gives all zeros.
	 */
	private int[] getDimensionFilter(Set<IDimension> cubeDimensions, Collection<IDimension> granularityDimensions) {

		int[] retVal = FastInts.toArray(Collections.nCopies(granularityDimensions.size(), 0));
		if (cubeDimensions == null || cubeDimensions.isEmpty()) {
			return retVal;
		}

		int i = 0;
		for (IDimension dim : granularityDimensions) {
			if (cubeDimensions.contains(dim)) {
				retVal[i] = 1;
			}
			i++;
		}
		return retVal;
	}

	/**
	 * One row per request filter in iteration order, each with a value per output dimension and -1
	 * where the filter names none. Dimensions [a, b, c] and filter {b=7} give [-1, 7, -1]. Null or
	 * empty filters give a single all -1 row.
	 */
	private int[][] getTupleFilters(Collection<IDimension> outputDimensions,
	        Collection<Map<IDimension, Integer>> requestFilters) {

		int[][] dimensionFilters;
		if (requestFilters == null || requestFilters.isEmpty()) {
			dimensionFilters = new int[1][];
			dimensionFilters[0] = getTupleFilter(outputDimensions, null);
		} else {
			dimensionFilters = new int[requestFilters.size()][];
			int i = 0;
			for (Map<IDimension, Integer> requestFilter : requestFilters) {
				dimensionFilters[i++] = getTupleFilter(outputDimensions, requestFilter);
			}
		}
		return dimensionFilters;
	}

	/**
	 * Filter entries for dimensions not in the list are ignored.
	 */
	private int[] getTupleFilter(Collection<IDimension> dimensions, Map<IDimension, Integer> requestFilter) {

		int[] retVal = FastInts.toArray(Collections.nCopies(dimensions.size(), -1));
		if (requestFilter == null) {
			return retVal;
		}

		int i = 0;
		for (IDimension dim : dimensions) {
			Integer integer = requestFilter.get(dim);
			if (integer != null) {
				retVal[i] = integer;
			}
			i++;
		}
		return retVal;
	}

	/**
	 * The GMF choice is left to ConfigFactory, using the entity's bin class along with the filters
	 * and bin source.
	 */
	private GMsFBs getGranularityContaining(ICube entity,
	        Collection<Map<IDimension, Integer>> requestFilters, String binSource) {

		return ConfigFactory.getInstance().getGMFContaining(entity, requestFilters,binSource, entity.getBinClass());
	}

	/**
	 * The store fetch and transform serve only the requesting entity, as the list holds just that
	 * one element.
	 */
	private Collection<ICube> getCachableEntities(ICube entity, GMsFBs gmf, CacheType type) {

		Collection<ICube> entities = new ArrayList<ICube>();
		entities.add(entity);
		return entities;
	}

	/**
	 * Deprecated: delegates with the service name as bin source.
	 */
	@Deprecated
	public long getFirstBinPersistedTime(String binClass, Service service) {

		return getFirstBinPersistedTime(binClass, service.name());
	}

	@Deprecated
	public long getLastBinPersistedTime(String binClass, Service service) {

		return getLastBinPersistedTime(binClass, service.name());
	}

	/**
	 * Start of the DEFAULT_AGGR_INTERVAL interval for the bin source in the persisted map, or -1
	 * when the bin source or that interval is absent. The bin class must be a key of the map,
	 * since its entry is used without a null check.
	 */
	public long getFirstBinPersistedTime(String binClass, String binSource) {

		RubixDistribution rubixDistribution = ConfigFactory.getInstance().getBean(RubixDistribution.class);
		Map<String, Map<Long, Interval>> binSourceToInterval = rubixDistribution.getBinClassToBinSourceMap().get(binClass);
		if (!binSourceToInterval.isEmpty() && binSourceToInterval.containsKey(binSource)) {
			Map<Long, Interval> granToIntervals = binSourceToInterval.get(binSource);
			if (granToIntervals.containsKey(DEFAULT_AGGR_INTERVAL)) { 
				return binSourceToInterval.get(binSource).get(DEFAULT_AGGR_INTERVAL).getStartTime();
			}
		}
		return -1;
	}

	/**
	 * Passes Integer.MAX_VALUE as the retry count to the three-argument form.
	 */
	public long getLastBinPersistedTime(String binClass, String binSource) {

		return getLastBinPersistedTime(binClass, binSource, Integer.MAX_VALUE);
	}

	public long getLastBinJobTime(String binClass, String binSource) {

		return getLastBinJobTime(binClass, binSource, Integer.MAX_VALUE);
	}
	
	/**
	 * Same lookup as getLastBinPersistedTime but on the job-time map; getJobTime calls it with
	 * RETRY_COUNT.
	 */
	public long getLastBinJobTime(String binClass, String binSource, int retryCount) {

		RubixDistribution rubixDistribution = ConfigFactory.getInstance().getBean(RubixDistribution.class);
		Map<String, Map<Long, Interval>> binSourceToInterval = rubixDistribution.getBinClassToBinSourceMapJobTime(retryCount).get(binClass);
		if (!binSourceToInterval.isEmpty() && binSourceToInterval.containsKey(binSource)) {
			Map<Long, Interval> granToIntervals = binSourceToInterval.get(binSource);
			if (granToIntervals.containsKey(DEFAULT_AGGR_INTERVAL)) { 
				return binSourceToInterval.get(binSource).get(DEFAULT_AGGR_INTERVAL).getEndTime();
			}
		}
		return -1;
	}

	/**
	 * End of the DEFAULT_AGGR_INTERVAL interval in the persisted map, or -1 when absent; the retry
	 * count is passed to RubixDistribution.
	 */
	public long getLastBinPersistedTime(String binClass, String binSource, int retryCount) {

		RubixDistribution rubixDistribution = ConfigFactory.getInstance().getBean(RubixDistribution.class);
		Map<String, Map<Long, Interval>> binSourceToInterval = rubixDistribution.getBinClassToBinSourceMap(retryCount).get(binClass);
		if (!binSourceToInterval.isEmpty() && binSourceToInterval.containsKey(binSource)) {
			Map<Long, Interval> granToIntervals = binSourceToInterval.get(binSource);
			if (granToIntervals.containsKey(DEFAULT_AGGR_INTERVAL)) { 
				return binSourceToInterval.get(binSource).get(DEFAULT_AGGR_INTERVAL).getEndTime();
			}
		}
		return -1;
	}

	/**
	 * Returns the map RubixDistribution holds for the bin class, or null for a bin class it does
	 * not hold.
	 */
	public Map<String, Map<Long, Interval>> getAllBinSources(String binClass) {
		
		RubixDistribution rubixDistribution = ConfigFactory.getInstance().getBean(RubixDistribution.class);
		return rubixDistribution.getBinClassToBinSourceMap().get(binClass);
	}

	public Map<String, Map<Long, Interval>> getAllBinSources(String binClass, int retryCount) {

		RubixDistribution rubixDistribution = ConfigFactory.getInstance().getBean(RubixDistribution.class);
		return rubixDistribution.getBinClassToBinSourceMap(retryCount).get(binClass);
	}
	
	public Map<String, Map<String, Map<Long, Interval>>> getBinClassToBinSources() {

		RubixDistribution rubixDistribution = ConfigFactory.getInstance().getBean(RubixDistribution.class);
		return rubixDistribution.getBinClassToBinSourceMap();
	}
	
	/**
	 * Reads the job-time map with Integer.MAX_VALUE as the retry count.
	 */
	public Map<String, Map<String, Map<Long, Interval>>> getBinClassToBinSourcesJobTime() {

		RubixDistribution rubixDistribution = ConfigFactory.getInstance().getBean(RubixDistribution.class);
		return rubixDistribution.getBinClassToBinSourceMapJobTime(Integer.MAX_VALUE);
	}
	
	/**
	 * Interval for DEFAULT_AGGR_INTERVAL under the bin source in the job-time map. It is null when
	 * the bin source is unknown or has no such interval, and the bin class must be present.
	 */
	public Interval validateBinSourceAndGetInterval(String binClass, String binSource) {

		Map<String, Map<Long, Interval>> binSourceMap = null;

		binSourceMap = getBinClassToBinSourcesJobTime().get(binClass);
		
		if(!binSourceMap.containsKey(binSource)) {
			return null; 
		}  else {
			return binSourceMap.get(binSource).get(DEFAULT_AGGR_INTERVAL);
		}
	}
	
	/**
	 * Always a one-entry map, whose value is null when no interval is found.
	 */
	public Map<String, Interval> validateBinSourceAndGetMap(String binClass, String binSource) {

		Map<String, Interval> binSourceToInterval = new HashMap<String, Interval>();
		binSourceToInterval.put(binSource, validateBinSourceAndGetInterval(binClass, binSource));
		return binSourceToInterval;
	} 

	// Bodies invoked by the around-closures of the tracing aspect: each makes the one call its
	// join point names on the target.
	static final Table getCubeData_aroundBody0(Controller controller, Controller target, ICube cube,
			LinkedHashMap keyMap, Collection fetchFilters, FilterRequest filterRequest, long startTime, long endTime,
			Collection dimensions, Collection measures, String binSource, RequestDataType requestDataType,
			QueryOptionalParam param, JoinPoint joinPoint) {
		return target.getCubeData(cube, keyMap, fetchFilters, filterRequest, startTime, endTime, dimensions, measures, binSource, requestDataType, param);
	}

	static final Table getCubeData_aroundBody2(Controller controller, Controller target, ICube cube,
			LinkedHashMap keyMap, Collection fetchFilters, FilterRequest filterRequest, long startTime, long endTime,
			Collection dimensions, Collection measures, String binSource, RequestDataType requestDataType,
			QueryOptionalParam param, JoinPoint joinPoint) {
		return target.getCubeData(cube, keyMap, fetchFilters, filterRequest, startTime, endTime, dimensions, measures, binSource, requestDataType, param);
	}

	static final Table getCubeData_aroundBody4(Controller controller, Controller target, ICube cube, Set keyMaps,
			FilterRequest filterRequest, long startTime, long endTime, Collection dimensions, Collection measures,
			String binSource, RequestDataType requestDataType, QueryOptionalParam param, JoinPoint joinPoint) {
		return target.getCubeData(cube, keyMaps, filterRequest, startTime, endTime, dimensions, measures, binSource, requestDataType, param);
	}

	static final Table getCubeData_aroundBody6(Controller controller, Controller target, ICube cube,
			LinkedHashMap keyMap, Collection fetchFilters, FilterRequest filterRequest, long startTime, long endTime,
			Collection dimensions, Collection measures, String binSource, RequestDataType requestDataType,
			QueryOptionalParam param, JoinPoint joinPoint) {
		return target.getCubeData(cube, keyMap, fetchFilters, filterRequest, startTime, endTime, dimensions, measures, binSource, requestDataType, param);
	}

	/**
	 * Passes all nine factory arguments through in order; it must stay in step with the
	 * RubixCacheFactory.getInstance overload that getEntityData, populateRangeFromDAO and
	 * populateAggregateCache call.
	 */
	static final RubixCache getInstance_aroundBody8(Controller controller, CacheIdentifier cacheIdentifier,
			TimeGranularity timeGranularity, CacheType type, String binSource, Collection dimensionNames,
			Collection measureNames, boolean isNonMemoryCache, boolean isCacheable, ICube cube, JoinPoint joinPoint) {
		return RubixCacheFactory.getInstance(cacheIdentifier, timeGranularity, type, binSource, dimensionNames, measureNames, isNonMemoryCache, isCacheable, cube);
	}

	static final Table tryGet_aroundBody10(Controller controller, RubixCache target, LinkedHashMap keyMap,
			long startTime, long endTime, FilterRequest filterRequest, Collection dimensions, Collection measures,
			RequestDataType requestDataType, QueryOptionalParam param, Map cachedElement, JoinPoint joinPoint) {
		return target.tryGet(keyMap, startTime, endTime, filterRequest, dimensions, measures, requestDataType, param, cachedElement);
	}

	static final boolean populateFromTimeseries_aroundBody12(Controller controller, Controller target, ICube entity,
			LinkedHashMap keyMap, Collection requestFilters, TimeGranularity timeGranularity, CacheType type,
			GMsFBs gmf, long rangeStartTime, long rangeEndTime, long intervalTimeGranularity, RubixCache rubixCache,
			long presentTime, Map aggCachedElement, Map cachedElement, Collection temporaryCachesToBeCleared,
			QueryOptionalParam param2, JoinPoint joinPoint) {
		return target.populateFromTimeseries(entity, keyMap, requestFilters, timeGranularity, type, gmf, rangeStartTime, rangeEndTime, intervalTimeGranularity, rubixCache, presentTime, aggCachedElement, cachedElement, temporaryCachesToBeCleared, param2);
	}

	static final void populateFromDAO_aroundBody14(Controller controller, Controller target, Collection entities,
			LinkedHashMap keyMap, TimeGranularity timeGranularity, CacheType type, GMsFBs gmf, int[][] tupleFilters,
			int[] dimensionFilter, DistributionInfo distributionInfo, long rangeStartTime, long rangeEndTime,
			long presentTime, long aggrInterval, int oldVersion, Map cachedElement, QueryOptionalParam params,
			JoinPoint joinPoint) {
		target.populateFromDAO(entities, keyMap, timeGranularity, type, gmf, tupleFilters, dimensionFilter, distributionInfo, rangeStartTime, rangeEndTime, presentTime, aggrInterval, oldVersion, cachedElement, params);
	}

	static final AggrTableImpl populateDimensionSetFromDAO_aroundBody16(Controller controller, Controller target,
			ICube entity, Collection requestFilters, long rangeStartTime, long rangeEndTime, String binSource,
			JoinPoint joinPoint) {
		return target.populateDimensionSetFromDAO(entity, requestFilters, rangeStartTime, rangeEndTime, binSource);
	}

	static final BaseAdapter borrowConnection_aroundBody18(Controller controller, JoinPoint joinPoint) {
		return BaseAdapter.borrowConnection();
	}

	static final Table getDimensionList_aroundBody20(Controller controller, BaseAdapter target, long startTime,
			long endTime, TimeGranularity timeGranularity, GMsFBs gmf, int[] dimensionFilter, String binClassType,
			Collection dimensionMaps, JoinPoint joinPoint) {
		return target.getDimensionList(startTime, endTime, timeGranularity, gmf, dimensionFilter, binClassType, dimensionMaps);
	}

	static final void returnConnection_aroundBody22(Controller controller, BaseAdapter target, JoinPoint joinPoint) {
		target.returnConnection();
	}

	static final void returnConnection_aroundBody24(Controller controller, BaseAdapter target, JoinPoint joinPoint) {
		target.returnConnection();
	}

	static final TransformationEngine getInstance_aroundBody26(Controller controller, JoinPoint joinPoint) {
		return TransformationEngine.getInstance();
	}

	static final Map<ICube, AggregatedData> transform_aroundBody28(Controller controller,
			TransformationEngine target, Table table, Collection entities, LinkedHashMap keyMap,
			JoinPoint joinPoint) {
		return target.transform(table, entities, keyMap);
	}

	static final BaseAdapter borrowConnection_aroundBody30(Controller controller, JoinPoint joinPoint) {
		return BaseAdapter.borrowConnection();
	}

	static final Table getTimeseries_aroundBody32(Controller controller, BaseAdapter target, GMsFBs gmf,
			long startTime, long endTime, int[][] tupleFilters, int[] dimensionFilter,
			DistributionInfo distributionInfo, TimeGranularity timeGranularity, long jobTime, long aggrInterval,
			JoinPoint joinPoint) {
		return target.getTimeseries(gmf, startTime, endTime, tupleFilters, dimensionFilter, distributionInfo, timeGranularity, jobTime, aggrInterval);
	}

	static final Table getAggregate_aroundBody34(Controller controller, BaseAdapter target, GMsFBs gmf,
			long startTime, long endTime, int[][] tupleFilters, int[] dimensionFilter,
			DistributionInfo distributionInfo, TimeGranularity timeGranularity, JoinPoint joinPoint) {
		return target.getAggregate(gmf, startTime, endTime, tupleFilters, dimensionFilter, distributionInfo, timeGranularity);
	}

	static final void returnConnection_aroundBody36(Controller controller, BaseAdapter target, JoinPoint joinPoint) {
		target.returnConnection();
	}

	static final void returnConnection_aroundBody38(Controller controller, BaseAdapter target, JoinPoint joinPoint) {
		target.returnConnection();
	}

	static final TransformationEngine getInstance_aroundBody40(Controller controller, JoinPoint joinPoint) {
		return TransformationEngine.getInstance();
	}

	static final Map<ICube, AggregatedData> transform_aroundBody42(Controller controller,
			TransformationEngine target, Table table, Collection entities, LinkedHashMap keyMap,
			JoinPoint joinPoint) {
		return target.transform(table, entities, keyMap);
	}

	static final RubixCache getInstance_aroundBody44(Controller controller, CacheIdentifier cacheIdentifier,
			TimeGranularity timeGranularity, CacheType type, String binSource, Collection dimensionNames,
			Collection measureNames, boolean isNonMemoryCache, boolean isCacheable, ICube cube, JoinPoint joinPoint) {
		return RubixCacheFactory.getInstance(cacheIdentifier, timeGranularity, type, binSource, dimensionNames, measureNames, isNonMemoryCache, isCacheable, cube);
	}

	static final RubixCache getInstance_aroundBody46(Controller controller, CacheIdentifier cacheIdentifier,
			TimeGranularity timeGranularity, CacheType type, String binSource, Collection dimensionNames,
			Collection measureNames, boolean isNonMemoryCache, boolean isCacheable, String cacheIdentifierSuffix,
			ICube cube, JoinPoint joinPoint) {
		return RubixCacheFactory.getInstance(cacheIdentifier, timeGranularity, type, binSource, dimensionNames, measureNames, isNonMemoryCache, isCacheable, cacheIdentifierSuffix, cube);
	}

	static final RubixCache getInstance_aroundBody48(Controller controller, CacheIdentifier cacheIdentifier,
			TimeGranularity timeGranularity, CacheType type, String binSource, Collection dimensionNames,
			Collection measureNames, boolean isNonMemoryCache, boolean isCacheable, String cacheIdentifierSuffix,
			ICube cube, JoinPoint joinPoint) {
		return RubixCacheFactory.getInstance(cacheIdentifier, timeGranularity, type, binSource, dimensionNames, measureNames, isNonMemoryCache, isCacheable, cacheIdentifierSuffix, cube);
	}

	static final Table tryGet_aroundBody50(Controller controller, RubixCache target, LinkedHashMap keyMap,
			long startTime, long endTime, FilterRequest filterRequest, Collection dimensions, Collection measures,
			RequestDataType requestDataType, QueryOptionalParam param, Map cachedElement, JoinPoint joinPoint) {
		return target.tryGet(keyMap, startTime, endTime, filterRequest, dimensions, measures, requestDataType, param, cachedElement);
	}

	static final TransformationEngine getInstance_aroundBody52(Controller controller, JoinPoint joinPoint) {
		return TransformationEngine.getInstance();
	}

	static final Map<ICube, AggregatedData> transform_aroundBody54(Controller controller,
			TransformationEngine target, Table table, Collection entities, LinkedHashMap keyMap,
			JoinPoint joinPoint) {
		return target.transform(table, entities, keyMap);
	}

	static final RubixCache getInstance_aroundBody56(Controller controller, CacheIdentifier cacheIdentifier,
			TimeGranularity timeGranularity, CacheType type, String binSource, Collection dimensionNames,
			Collection measureNames, boolean isNonMemoryCache, boolean isCacheable, ICube cube, JoinPoint joinPoint) {
		return RubixCacheFactory.getInstance(cacheIdentifier, timeGranularity, type, binSource, dimensionNames, measureNames, isNonMemoryCache, isCacheable, cube);
	}
}
