/*
 * Serves aggregate and time-series queries through rrCache, a request-response cache kept in step
 * across cluster nodes. Each public entry point hands a closure to an aspect method and does not
 * run its body inline. Single and batch requests both end in servMultiple. It reads each request
 * from rrCache, runs the misses on the query pool and returns the answers in input order. A miss
 * loaded by rrCache itself takes the direct path, which converts the request, calls DataService
 * and broadcasts the new entry to every node. Invalidation is also broadcast, and each node drops
 * the overlapping entries and its sub-query cache locally.
 */
package com.welmerix.rubix.query.remote.flex;

import com.google.common.base.Function;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.welmerix.rubix.authorize.AuthorisationService;
import com.welmerix.rubix.authorize.IAuthoriseConfig;
import com.welmerix.rubix.cache.LevelTimestamp;
import com.welmerix.rubix.cache.PersistBinTimeStamp;
import com.welmerix.rubix.configuration.ConfigFactory;
import com.welmerix.rubix.configuration.IGenericConfig;
import com.welmerix.rubix.configuration.RubixProperties;
import com.welmerix.rubix.core.distribution.RubixDistribution;
import com.welmerix.rubix.disk.RubixDiskStoreFacade;
import com.welmerix.rubix.logging.util.LoggingInfoWrapper;
import com.welmerix.rubix.logging.util.RubixThreadLocal;
import com.welmerix.rubix.parameters.FilterRequest;
import com.welmerix.rubix.query.DataService;
import com.welmerix.rubix.query.IAggregateResponse;
import com.welmerix.rubix.query.IQueryRequest;
import com.welmerix.rubix.query.IRequestValidator;
import com.welmerix.rubix.query.ISubQueryCachePolicy;
import com.welmerix.rubix.query.ITimeseriesResponse;
import com.welmerix.rubix.query.QueryOptimizer;
import com.welmerix.rubix.query.SubQueryFilter;
import com.welmerix.rubix.search.ISearchService;
import com.welmerix.rubix.stats.general.rrcache.AggregateStats;
import com.welmerix.rubix.stats.general.rrcache.TimeSeriesStats;
import com.welmerix.rubix.threads.QueryExecutorThreads;
import com.welmerix.rubix.user.management.utils.HttpUtils;
import com.welmerix.rubix.util.ConverterService;
import com.welmerix.rubix.util.DistributedTaskType;
import com.welmerix.rubix.util.GenericExecutorTask;
import com.welmerix.rubix.util.Utility;
import com.welmerix.rubix.workflow.Flow;
import com.welmerix.rubix.workflow.ReqParamKey;
import com.welmerix.rubix.workflow.RequestDataType;

import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicInteger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RubixService implements IRubixService {

	private static Logger logger = LoggerFactory
			.getLogger(RubixService.class);

	/**
	 * Collaborators are set once by the constructors, and all query work ends in dataService.
	 */
	private DataService dataService;
	private ConverterService converterService;
	private AuthorisationService authorisationService;
	/**
	 * Per-instance sequence for call ids, starting at 1 and advanced by getAndIncrement in
	 * setCallId.
	 */
	private AtomicInteger counter = new AtomicInteger(1);
	/**
	 * Maps CachedQueryRequestKey to response. The loader fills it on a miss, putInLocal fills it
	 * from broadcasts, and it is also filled from the coordinator copy or from disk.
	 */
	private LoadingCache<Object, Object> rrCache;
	/**
	 * Joins node id and module id in call ids, as in "n1@m7-5-".
	 */
	public static final String NODE_ID_SEPARATOR = "@";
	public static final String NODE_ID_END_SEPARATOR = "_";

	/**
	 * Static join point descriptions, built once by initJoinPoints and passed to Factory.makeJP on
	 * every call. The two clearLocalSubQueryCache parts differ only in the trailing number they
	 * carry.
	 */
	private static JoinPoint.StaticPart servAggregateExecution;
	private static JoinPoint.StaticPart servAggregateDirectExecution;
	private static JoinPoint.StaticPart dataServiceAggregateCall;
	private static JoinPoint.StaticPart servTimeseriesExecution;
	private static JoinPoint.StaticPart servTimeseriesDirectExecution;
	private static JoinPoint.StaticPart dataServiceTimeseriesCall;
	private static JoinPoint.StaticPart servAggregateMultipleExecution;
	private static JoinPoint.StaticPart servTimeseriesMultipleExecution;
	private static JoinPoint.StaticPart getAggregateFromRRCacheExecution;
	private static JoinPoint.StaticPart getTimeseriesFromRRCacheExecution;
	private static JoinPoint.StaticPart clearSubQueryCacheCall;
	private static JoinPoint.StaticPart removeInLocalClearSubQueryCacheCall;

	static {
		// Must run before any instance call, because every woven entry point builds its join point
		// from these static parts.
		initJoinPoints();
	}

	public int getRRCacheSize() {
		// Guava reports the size as a long, and it is narrowed here to int.
		return (int) rrCache.size();
	}

	/**
	 * Builds its whole dependency graph itself. The converter comes from the generic config maps,
	 * and authorisation wraps that converter. The optimizer and DataService come next, with
	 * DataService's sub-query cache policy taken from ConfigFactory.
	 */
	@Deprecated
	public RubixService(Flow flow, IGenericConfig genericConfig,
			IDimensionConvertorMap dimensionConvertorMap,
			ISearchService rubixEngine, IAuthoriseConfig authoriseConfig,
			IRequestValidator requestValidator) {
		this.converterService = new ConverterService(
				genericConfig.getNameToGenericDimensionMap(),
				genericConfig.getNameToMeasureMap(),
				genericConfig.getNameToKeyMap(), dimensionConvertorMap);
		this.authorisationService = new AuthorisationService(authoriseConfig,
				converterService);
		QueryOptimizer queryOptimizer = new QueryOptimizer(flow,
				genericConfig, rubixEngine, authorisationService);
		
		this.dataService = new DataService(flow, rubixEngine,
				this.authorisationService, genericConfig, queryOptimizer,
				requestValidator, ConfigFactory.getInstance().getBean(
						ISubQueryCachePolicy.class));
		rrCache = initRRCache();
	}

	public RubixService(IGenericConfig genericConfig,
			IDimensionConvertorMap dimensionConvertorMap,
			ISearchService searchService,
			AuthorisationService authorisationService, DataService dataService) {
		
		// Delegates with a ConverterService built from the same three config maps and convertor
		// map that the deprecated constructor uses.
		this(genericConfig, dimensionConvertorMap, searchService,
				authorisationService, dataService, new ConverterService(
				genericConfig.getNameToGenericDimensionMap(),
				genericConfig.getNameToMeasureMap(), genericConfig
				.getNameToKeyMap(), dimensionConvertorMap));
	}

	public RubixService(IGenericConfig genericConfig,
			IDimensionConvertorMap dimensionConvertorMap,
			ISearchService searchService,
			AuthorisationService authorisationService, DataService dataService,
			ConverterService converterService) {
		// Stores the given collaborators, then gives this instance its own rrCache.
		this.authorisationService = authorisationService;
		this.dataService = dataService;
		this.converterService = converterService;

		rrCache = initRRCache();
	}

	private LoadingCache<Object, Object> initRRCache() {

		// Concurrency level and size bound come from RubixProperties, and Guava evicts entries
		// once RRCacheEvictionCount is reached. With a count of 0, Guava drops each entry right
		// after loading, which is why putInLocal and the coordinator sync treat 0 as caching
		// turned off.
		return CacheBuilder
				.newBuilder()
				.concurrencyLevel(
						RubixProperties.RRCacheConcurrencyLevel
								.getIntValue())
				.maximumSize(
						RubixProperties.RRCacheEvictionCount.getIntValue())
				.build(new CacheLoader<Object, Object>() {

					@Override
					public Object load(Object key) {
						// The loader is reached only through get(), whose parameter is a
						// CachedQueryRequestKey, so this cast holds.
						CachedQueryRequestKey hashableCachedQueryRequest = (CachedQueryRequestKey) key;
						Object response = null;
						// Every request type other than Aggregate takes the time-series branch.
						if (hashableCachedQueryRequest.getRequestDataType() == RequestDataType.Aggregate) {
							response = servAggregateDirect(hashableCachedQueryRequest
									.getQueryRequest());
						} else {
							response = servTimeseriesDirect(hashableCachedQueryRequest
									.getQueryRequest());
						}
						// Submits a PUT_RR_CACHE task with this key and response to every node
						// before returning. The value this node keeps is the loader's own result.
						putRemote(hashableCachedQueryRequest, response);
						return response;
					}

				});
	}

	/**
	 * Builds a transaction id for this request and stores it in RubixThreadLocal for the current
	 * thread. The module part comes from the converted request's M_ID parameter. It is "MODULE"
	 * when there is no parameter map, and "NO_MODULE_ID" when the value is absent or empty.
	 * Example: node id n1, M_ID m7 and counter at 5 give "n1@m7-5-", and the counter moves on to
	 * 6.
	 */
	public void setCallId(com.welmerix.rubix.query.remote.flex.QueryRequest queryRequest) {
		com.welmerix.rubix.query.QueryRequest queryRequestCore = converterService
				.convertQueryRequest(queryRequest);
		String moduleId = "MODULE";
		if (queryRequestCore.getParamerterMap() != null) {
			moduleId = (String) queryRequestCore.getParamerterMap().get(ReqParamKey.M_ID);
			if (moduleId == null || moduleId.length() == 0) {
				moduleId = "NO_MODULE_ID";
			}
		}

		int counterVal = counter.getAndIncrement();
		LoggingInfoWrapper callInfoWrapper = new LoggingInfoWrapper();
		String callId = RubixDistribution.getInstance().getNodeId()
				+ NODE_ID_SEPARATOR + moduleId + "-" + counterVal
				+ "-";
		callInfoWrapper.setTransactionId(callId);
		RubixThreadLocal.set(callInfoWrapper);
	}
	
	/**
	 * Goes straight to rrCache.getUnchecked, loading on a miss. It skips the Logger aspect and the
	 * stats-wrapped lookup that servAggregate takes. The sub-query filter is built from the
	 * authorisation service's current generic filters and carried in the key.
	 */
	public AggregateResponse servAggregateInternal(com.welmerix.rubix.query.remote.flex.QueryRequest queryRequest) {

		SubQueryFilter subQueryFilter = SubQueryFilter.newEmptyFilter();
		subQueryFilter.setFilterRequest(FilterRequest.getFilterRequestFromMap(authorisationService.getGenericSubQueryFilters()));

		CachedQueryRequestKey key = new CachedQueryRequestKey(
				RequestDataType.Aggregate, queryRequest, subQueryFilter);
				
		return (AggregateResponse) get(key);
	}
	
	@Override
	public AggregateResponse servAggregate(com.welmerix.rubix.query.remote.flex.QueryRequest queryRequest) {
		try {
			JoinPoint joinPoint = Factory.makeJP(servAggregateExecution, this, this, queryRequest);
			com.welmerix.rubix.aspectj.Logger aspectLogger = com.welmerix.rubix.aspectj.Logger.aspectOf();
			Object[] state = new Object[] { this, queryRequest, joinPoint };
			return (AggregateResponse) aspectLogger.logApiRequests(new ServAggregateClosure(state)
					.linkClosureAndJoinPoint(69648));
		} catch (Throwable t) {
			// rethrow never returns. The throw keyword only lets the compiler see the method end
			// here, while the original throwable, checked or not, propagates unchanged.
			throw rethrow(t);
		}
	}

	/**
	 * Miss path used by the cache loader. It wraps servAggregateDirectBody, which calls
	 * servAggregateRaw and converts the core response, and hands it to
	 * AggregateStats.processMissQuery.
	 */
	public AggregateResponse servAggregateDirect(com.welmerix.rubix.query.remote.flex.QueryRequest queryRequest) {
		try {
			JoinPoint joinPoint = Factory.makeJP(servAggregateDirectExecution, this, this, queryRequest);
			AggregateStats stats = AggregateStats.aspectOf();
			Object[] state = new Object[] { this, queryRequest, joinPoint };
			return (AggregateResponse) stats.processMissQuery(new ServAggregateDirectClosure(state)
					.linkClosureAndJoinPoint(69648));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Sets the thread's call id, converts the request to the core QueryRequest and calls
	 * dataService.servAggregate through the Logger aspect's tracecall. The join point records this
	 * service as the caller and dataService as the target.
	 */
	public IAggregateResponse servAggregateRaw(com.welmerix.rubix.query.remote.flex.QueryRequest queryRequest) {
		try {
			setCallId(queryRequest);
			DataService service = this.dataService;
			com.welmerix.rubix.query.QueryRequest coreRequest = converterService
					.convertQueryRequest(queryRequest);
			JoinPoint joinPoint = Factory.makeJP(dataServiceAggregateCall, this, service, coreRequest);
			com.welmerix.rubix.aspectj.Logger aspectLogger = com.welmerix.rubix.aspectj.Logger.aspectOf();
			Object[] state = new Object[] { this, service, coreRequest, joinPoint };
			return (IAggregateResponse) aspectLogger.tracecall(new DataServiceAggregateClosure(state)
					.linkClosureAndJoinPoint(4112));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Time-series counterpart of servAggregateInternal, loading through rrCache on a miss and
	 * skipping the aspect and stats lookup.
	 */
	public TimeseriesResponse servTimeseriesInternal(com.welmerix.rubix.query.remote.flex.QueryRequest queryRequest) {
		
		SubQueryFilter subQueryFilter = SubQueryFilter.newEmptyFilter();
		subQueryFilter.setFilterRequest(FilterRequest.getFilterRequestFromMap(authorisationService.getGenericSubQueryFilters()));

		CachedQueryRequestKey key = new CachedQueryRequestKey(
				RequestDataType.TimeSeries, queryRequest, subQueryFilter);
		
		return (TimeseriesResponse) get(key);
	}
	
	@Override
	public TimeseriesResponse servTimeseries(com.welmerix.rubix.query.remote.flex.QueryRequest queryRequest) {
		try {
			JoinPoint joinPoint = Factory.makeJP(servTimeseriesExecution, this, this, queryRequest);
			com.welmerix.rubix.aspectj.Logger aspectLogger = com.welmerix.rubix.aspectj.Logger.aspectOf();
			Object[] state = new Object[] { this, queryRequest, joinPoint };
			return (TimeseriesResponse) aspectLogger.logApiRequests(new ServTimeseriesClosure(state)
					.linkClosureAndJoinPoint(69648));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Time-series miss path. Its body converts servTimeseriesRaw's result with the static
	 * ConverterService.timeseriesResponseConvertor, under TimeSeriesStats.processMissQuery.
	 */
	public TimeseriesResponse servTimeseriesDirect(com.welmerix.rubix.query.remote.flex.QueryRequest queryRequest) {
		try {
			JoinPoint joinPoint = Factory.makeJP(servTimeseriesDirectExecution, this, this, queryRequest);
			TimeSeriesStats stats = TimeSeriesStats.aspectOf();
			Object[] state = new Object[] { this, queryRequest, joinPoint };
			return (TimeseriesResponse) stats.processMissQuery(new ServTimeseriesDirectClosure(state)
					.linkClosureAndJoinPoint(69648));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Converts the request and calls dataService.servTimeseries through tracecall, with
	 * dataService as the join point target.
	 */
	public ITimeseriesResponse servTimeseriesRaw(com.welmerix.rubix.query.remote.flex.QueryRequest queryRequest) {
		try {
			DataService service = this.dataService;
			com.welmerix.rubix.query.QueryRequest coreRequest = converterService
					.convertQueryRequest(queryRequest);
			JoinPoint joinPoint = Factory.makeJP(dataServiceTimeseriesCall, this, service, coreRequest);
			com.welmerix.rubix.aspectj.Logger aspectLogger = com.welmerix.rubix.aspectj.Logger.aspectOf();
			Object[] state = new Object[] { this, service, coreRequest, joinPoint };
			return (ITimeseriesResponse) aspectLogger.tracecall(new DataServiceTimeseriesClosure(state)
					.linkClosureAndJoinPoint(4112));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public List<AggregateResponse> servAggregateMultiple(List<QueryRequest> queryRequests) {
		try {
			JoinPoint joinPoint = Factory.makeJP(servAggregateMultipleExecution, this, this, queryRequests);
			com.welmerix.rubix.aspectj.Logger aspectLogger = com.welmerix.rubix.aspectj.Logger.aspectOf();
			Object[] state = new Object[] { this, queryRequests, joinPoint };
			return (List<AggregateResponse>) aspectLogger.logApiRequests(new ServAggregateMultipleClosure(state)
					.linkClosureAndJoinPoint(69648));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public List<TimeseriesResponse> servTimeseriesMultiple(List<QueryRequest> queryRequests) {
		try {
			JoinPoint joinPoint = Factory.makeJP(servTimeseriesMultipleExecution, this, this, queryRequests);
			com.welmerix.rubix.aspectj.Logger aspectLogger = com.welmerix.rubix.aspectj.Logger.aspectOf();
			Object[] state = new Object[] { this, queryRequests, joinPoint };
			return (List<TimeseriesResponse>) aspectLogger.logApiRequests(new ServTimeseriesMultipleClosure(state)
					.linkClosureAndJoinPoint(69648));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}
	
	/**
	 * Reads key from rrCache without loading, through AggregateStats.processQuery; the wrapped
	 * read returns null on a miss.
	 */
	private Object getAggregateFromRRCache(Object key) {
		try {
			JoinPoint joinPoint = Factory.makeJP(getAggregateFromRRCacheExecution, this, this, key);
			AggregateStats stats = AggregateStats.aspectOf();
			Object[] state = new Object[] { this, key, joinPoint };
			return stats.processQuery(new GetAggregateFromRRCacheClosure(state).linkClosureAndJoinPoint(69648));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}
	
	/**
	 * Reads key from rrCache without loading, through TimeSeriesStats.processQuery; the wrapped
	 * read returns null on a miss.
	 */
	private Object getTimeseriesFromRRCache(Object key) {
		try {
			JoinPoint joinPoint = Factory.makeJP(getTimeseriesFromRRCacheExecution, this, this, key);
			TimeSeriesStats stats = TimeSeriesStats.aspectOf();
			Object[] state = new Object[] { this, key, joinPoint };
			return stats.processQuery(new GetTimeseriesFromRRCacheClosure(state).linkClosureAndJoinPoint(69648));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}
	
	/**
	 * Sends the lookup to the stats-wrapped variant for the request type, and any other type reads
	 * rrCache directly. The underlying read on every path is getIfPresent, so a miss never
	 * triggers the loader here.
	 */
	private Object getFromRRCache(RequestDataType requestDataType, Object key) {
		if(requestDataType == RequestDataType.Aggregate) {
			return getAggregateFromRRCache(key);
		} 
		else if(requestDataType == RequestDataType.TimeSeries) {
			return getTimeseriesFromRRCache(key);
		}
		return rrCache.getIfPresent(key);
	}

	@SuppressWarnings("unchecked")
	private <T> List<T>  servMultiple(final RequestDataType requestDataType, List<QueryRequest> queryRequests) {
		
		final Map<QueryRequest, Object> responseMap = new HashMap<QueryRequest, Object>();
		List<CachedQueryRequestKey> toBeComputed = new ArrayList<CachedQueryRequestKey>();
		for (QueryRequest request : queryRequests) {
			// Each request gets a fresh filter built from the authorisation service's current
			// generic sub-query filters.
			SubQueryFilter subQueryFilter = SubQueryFilter.newEmptyFilter();
			subQueryFilter.setFilterRequest(FilterRequest.getFilterRequestFromMap(authorisationService.getGenericSubQueryFilters()));
			
			CachedQueryRequestKey key = new CachedQueryRequestKey(requestDataType, request, subQueryFilter);
			Object object = getFromRRCache(requestDataType, key);
			if (object == null) {
				toBeComputed.add(key);
			} else {
				responseMap.put(request, object);
			}
		}
		List<Future<Object>> responseList = new ArrayList<Future<Object>>();
		// The thread-local call id is set once, from the first miss, and every task in the batch
		// derives its id from it. A batch that is empty or all hits never sets one.
		boolean callIdSet = false;
		int nextCallRequestCount = 1;
		ExecutorService executorService = QueryExecutorThreads.getPool();
		
		for (CachedQueryRequestKey key : toBeComputed) {
			if(callIdSet == false) {
				setCallId(key.getQueryRequest());
				callIdSet = true;
			}
			QueryExecutor<Object> queryExecutorTask = new QueryExecutor<Object>(this, HttpUtils.getLoginInfo(),
					 key);
			// The task id is the distribution's call id, then "-REQ-", then the task's 1-based
			// position among the misses.
			queryExecutorTask.setCallId(RubixDistribution.getInstance().getCallId() + "-REQ-" + nextCallRequestCount);
			Future<Object> future = executorService.submit(queryExecutorTask);
			responseList.add(future);
			nextCallRequestCount++;
		}

		Iterator<CachedQueryRequestKey> iterator = toBeComputed.iterator();
		for (Future<Object> future : responseList) {
			CachedQueryRequestKey key = iterator.next();
			try {
				// get blocks until that task finishes. The first failure aborts the whole batch,
				// and any later futures are not awaited.
				responseMap.put(key.getQueryRequest(), future.get());
			} catch (InterruptedException e) {
				// throwIfRubixException gets the first chance to throw. If it returns, the error
				// is wrapped unchecked with the failing key in the message.
				Utility.throwIfRubixException(e);
				throw new RuntimeException(
						"Exception encountered while getting response for "
								+ key, e);
			} catch (ExecutionException e) {
				String message = "Exception encountered while getting response for "
						+ key;
				Utility.throwIfRubixException(e);
				throw new RuntimeException(message, e);
			}
		}
		// Guava's transform returns a lazy view, so each element is read from responseMap when
		// accessed. Requests that are equal to each other share one map entry and so one answer.
		return (List<T>) Lists.transform(queryRequests, new Function<QueryRequest, T>() {

			@Override
			public T apply(QueryRequest input) {
				return (T)responseMap.get(input);
			}
		});
	}

	/**
	 * Clears the data service's local sub-query cache, routed through the Logger aspect's
	 * tracecall.
	 */
	public void clearLocalSubQueryCache() {
		try {
			DataService service = this.dataService;
			JoinPoint joinPoint = Factory.makeJP(clearSubQueryCacheCall, this, service);
			com.welmerix.rubix.aspectj.Logger aspectLogger = com.welmerix.rubix.aspectj.Logger.aspectOf();
			Object[] state = new Object[] { this, service, joinPoint };
			aspectLogger.tracecall(new ClearLocalSubQueryCacheClosure(state).linkClosureAndJoinPoint(4112));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	private Object get(CachedQueryRequestKey key) {
		// getUnchecked runs the loader on a miss and rethrows checked loader failures as unchecked
		// exceptions.
		return rrCache.getUnchecked(key);
	}

	private void putRemote(Object key, Object value) {
		// Packs the key and value into a PUT_RR_CACHE task submitted to every node.
		Map<String, Object> taskParams = new HashMap<String, Object>();
		taskParams.put("key", key);
		taskParams.put("value", value);
		RubixDistribution.getInstance().submitEverywhere(new GenericExecutorTask(taskParams,
				DistributedTaskType.PUT_RR_CACHE));
	}

	/**
	 * Stores a broadcast entry unless caching is off, in which case an eviction count of 0 returns
	 * null. putIfAbsent keeps an existing value and returns it, so an entry this node already
	 * holds is not replaced.
	 */
	public Object putInLocal(Object key, Object value) {
		if (RubixProperties.RRCacheEvictionCount.getIntValue() == 0) {
			return null;
		}
		logger.info("RRCache update for key {} value{}", key, value);
		return rrCache.asMap().putIfAbsent(key, value);
	}

	private void removeRemote(Object key) {
		// Broadcasts a REMOVE_RR_CACHE task carrying the sorted set of times.
		RubixDistribution.getInstance().submitEverywhere(new GenericExecutorTask(key,
				DistributedTaskType.REMOVE_RR_CACHE));
	}

	@SuppressWarnings("unchecked")
	public void removeInLocal(Object key) {
		try {
			removeTimestamps((NavigableSet<Long>) key);
			DataService service = this.dataService;
			JoinPoint joinPoint = Factory.makeJP(removeInLocalClearSubQueryCacheCall, this, service);
			com.welmerix.rubix.aspectj.Logger aspectLogger = com.welmerix.rubix.aspectj.Logger.aspectOf();
			Object[] state = new Object[] { this, service, joinPoint };
			aspectLogger.tracecall(new RemoveInLocalClosure(state).linkClosureAndJoinPoint(4112));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	@SuppressWarnings("unchecked")
	private void getRRcacheFromCoordinator() {
		if (RubixProperties.RRCacheEvictionCount.getIntValue() == 0) {
			return;
		}
		if (RubixDistribution.getInstance().isCoordinator()) {
			return;
		}

		GenericExecutorTask genericExecutorTask = new GenericExecutorTask(
				DistributedTaskType.GET_RR_CACHE);
		Future<?> f = RubixDistribution.getInstance().submitOnCoordinator(
				genericExecutorTask);

		try {
			Map<Object, Object> map = (Map<Object, Object>) f.get();

			if (map != null) {
				logger.info(
						"Got RRcache map {}",
						new StringBuilder().append(map));
				rrCache.asMap().putAll(map);
			}
		} catch (ExecutionException e) {
			// Both failure kinds give throwIfRubixException the first chance to throw, then are
			// wrapped unchecked.
			Utility.throwIfRubixException(e);
			throw new RuntimeException(e);
		} catch (InterruptedException e) {
			Utility.throwIfRubixException(e);
			throw new RuntimeException(e);

		}
	}

	public static RubixService getInstance() {
		// Asks ConfigFactory for the bean on every call; nothing is held here.
		return ConfigFactory.getInstance().getBean(RubixService.class);
	}

	/**
	 * Returns a HashMap snapshot, so entries added to or removed from rrCache later don't show in
	 * it, and changes to it don't reach rrCache.
	 */
	public Map<Object, Object> getRRCache() {
		Map<Object, Object> rr = new HashMap<Object, Object>();

		for (Map.Entry<Object, Object> entry : rrCache.asMap().entrySet()) {
			rr.put(entry.getKey(), entry.getValue());
		}

		return rr;
	}

	public void clearCaches() {
		// Broadcasts CLEAR_RR_CACHE to every node; this method clears nothing locally by itself.
		GenericExecutorTask genericExecutorTask = new GenericExecutorTask(
				DistributedTaskType.CLEAR_RR_CACHE);
		RubixDistribution.getInstance().submitEverywhere(genericExecutorTask);
	}

	/**
	 * Drops every rrCache entry, then clears the data service's sub-query cache; always returns
	 * true.
	 */
	public boolean clearRRCacheLocal() {
		rrCache.invalidateAll();
		clearLocalSubQueryCache();
		return true;
	}

	public void populateRRCache() {
		getRRcacheFromCoordinator();
	}

	/**
	 * Loads a persisted rrCache only when disk persistence is on and caching is enabled. The
	 * directory is CacheDiskStore/ClusterName, created if absent, and a fixed subdirectory under
	 * it is created only when RubixDiskStoreFacade reports a SAN mount. Any exception is logged,
	 * and the map stays empty, so loading continues with nothing added. putIfAbsent keeps entries
	 * already present.
	 */
	private void readRRCacheFromDisk() {

		if (RubixProperties.CachePersistToDisk.getBooleanValue()
				&& RubixProperties.RRCacheEvictionCount.getIntValue() > 0) {
			Map<Object, Object> map = new HashMap<Object, Object>();
			try {
				String hardDiskFilePathRR = RubixProperties.CacheDiskStore
						.getValue()
						+ "/"
						+ RubixProperties.ClusterName.getValue();
				File file = new File(hardDiskFilePathRR);
				if (!file.exists()) {
					file.mkdirs();
				}
				hardDiskFilePathRR = hardDiskFilePathRR + "/2147483646";

				if (RubixDiskStoreFacade.isSANMounted()) {
					file = new File(hardDiskFilePathRR);
					if (!file.exists()) {
						file.mkdirs();
					}
				}
				map = RubixDiskStoreFacade.readRRCache();
			} catch (Exception x) {
				logger.warn("Failed to load RRCache from disk with error message "
						+ x.getMessage());
			}

			for (java.util.Map.Entry<Object, Object> entry : map.entrySet()) {
				rrCache.asMap().putIfAbsent(entry.getKey(), entry.getValue());
			}
		}
	}

	@SuppressWarnings("unchecked")
	public void removeTimestampsFromRRCache(Set<Object> keys) {
		NavigableSet<Long> keysSorted = new TreeSet<Long>();
		for (Object o : keys) {
			PersistBinTimeStamp persistKey = (PersistBinTimeStamp) o;
			Object key = persistKey.getKey();
			long time = -1;

			if (key instanceof LevelTimestamp) {
				time = ((LevelTimestamp) key).getTime();
			} else {
				time = (Long) key;
			}
			keysSorted.add(time);
		}
		removeRemote(keysSorted);
	}

	/**
	 * Invalidates each entry whose request range overlaps the given times; every key must be a
	 * CachedQueryRequestKey. Guava's asMap view allows invalidation during iteration. The monitor
	 * only orders this sweep against other code that synchronizes on rrCache.
	 */
	private void removeTimestamps(NavigableSet<Long> keys) {
		synchronized (rrCache) {
			for (Map.Entry<Object, Object> entry : rrCache.asMap().entrySet()) {
				CachedQueryRequestKey key = (CachedQueryRequestKey) entry.getKey();
				long startTime = key.getQueryRequest().getStartTime();
				long endTime = key.getQueryRequest().getEndTime();
				if (checkForOverlap(keys, startTime, endTime)) {
					rrCache.invalidate(entry.getKey());
				}
			}
		}
	}

	/**
	 * Decides whether any time in keys falls inside [startTime, endTime]. A start after the end is
	 * logged and treated as no overlap, and an endpoint found in keys means overlap. Otherwise the
	 * range holds a key exactly when the next key above start differs from the next key above end.
	 * Example with keys {10, 20}: 12–18 gives 20 and 20, so no overlap. 12–25 gives 20 and null,
	 * so overlap. 25–30 gives null and null, so no overlap.
	 */
	private boolean checkForOverlap(NavigableSet<Long> keys, long startTime,
			long endTime) {

		if (startTime > endTime) {
			logger.error(
					"Invalid request. StartTime {} is greater than endTime {}",
					startTime, endTime);
			return false;
		}
		if (!keys.contains(startTime) && !keys.contains(endTime)) {

			Long high1 = keys.higher(startTime);
			Long high2 = keys.higher(endTime);

			// Reference comparison holds here because higher returns the element stored in the set
			// itself, or null on both sides when nothing lies above.
			if (high1 == high2) {
				return false;
			}
		}
		return true;
	}
	
	static final AggregateResponse servAggregateBody(RubixService service,
			com.welmerix.rubix.query.remote.flex.QueryRequest queryRequest, JoinPoint joinPoint) {
		// A single request reuses the batch path and so shares its cache lookup and pool
		// execution; the one-element list gives its answer at index 0.
		List<AggregateResponse> aggregateResponse = service.servAggregateMultiple(Lists.newArrayList(queryRequest));
		return aggregateResponse.get(0);
	}
	
	static final AggregateResponse servAggregateDirectBody(RubixService service,
			com.welmerix.rubix.query.remote.flex.QueryRequest queryRequest, JoinPoint joinPoint) {
		// Converts the core response back to the remote AggregateResponse with this instance's
		// converter.
		return (AggregateResponse) service.converterService.aggregateResponseConvertor.apply(service.servAggregateRaw(queryRequest));
	}

	static final IAggregateResponse dataServiceAggregateBody(RubixService service, DataService dataService,
			IQueryRequest queryRequest, JoinPoint joinPoint) {
		// This and the other Body methods are what the closures run once the aspect proceeds; the
		// join point argument is carried along unused by the bodies.
		return dataService.servAggregate(queryRequest);
	}
	
	static final TimeseriesResponse servTimeseriesBody(RubixService service,
			com.welmerix.rubix.query.remote.flex.QueryRequest queryRequest, JoinPoint joinPoint) {
		List<TimeseriesResponse> timeseriesResponse = service.servTimeseriesMultiple(Lists.newArrayList(queryRequest));
		return (TimeseriesResponse) timeseriesResponse.get(0);
	}
	
	static final TimeseriesResponse servTimeseriesDirectBody(RubixService service,
			com.welmerix.rubix.query.remote.flex.QueryRequest queryRequest, JoinPoint joinPoint) {
		return (TimeseriesResponse) ConverterService.timeseriesResponseConvertor.apply(service.servTimeseriesRaw(queryRequest));
	}

	static final ITimeseriesResponse dataServiceTimeseriesBody(RubixService service, DataService dataService,
			IQueryRequest queryRequest, JoinPoint joinPoint) {
		return dataService.servTimeseries(queryRequest);
	}

	static final List<AggregateResponse> servAggregateMultipleBody(RubixService service,
			List<QueryRequest> queryRequests, JoinPoint joinPoint) {
		return service.servMultiple(RequestDataType.Aggregate, queryRequests);
	}

	static final List<TimeseriesResponse> servTimeseriesMultipleBody(RubixService service,
			List<QueryRequest> queryRequests, JoinPoint joinPoint) {
		return service.servMultiple(RequestDataType.TimeSeries, queryRequests);
	}

	static final Object getAggregateFromRRCacheBody(RubixService service, Object key, JoinPoint joinPoint) {
		// Both lookup bodies read without loading and return null on a miss.
		return service.rrCache.getIfPresent(key);
	}

	static final Object getTimeseriesFromRRCacheBody(RubixService service, Object key, JoinPoint joinPoint) {
		return service.rrCache.getIfPresent(key);
	}

	static final void clearLocalSubQueryCacheBody(RubixService service, DataService dataService,
			JoinPoint joinPoint) {
		// Two bodies make the same DataService call, each reached through its own closure and join
		// point.
		dataService.clearLocalSubQueryCache();
	}

	static final void removeInLocalBody(RubixService service, DataService dataService, JoinPoint joinPoint) {
		dataService.clearLocalSubQueryCache();
	}

	private static void initJoinPoints() {
		// Builds each static join point from a method signature, given as the modifier flags ("1"
		// public, "2" private per java.lang.reflect.Modifier), the name, the declaring type, the
		// parameter type and name, and the return type. The trailing integers are passed as given.
		Factory factory = new Factory("RubixService.java", RubixService.class);
		servAggregateExecution = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "servAggregate", "com.welmerix.rubix.query.remote.flex.RubixService",
				"com.welmerix.rubix.query.remote.flex.QueryRequest", "request", "",
				"com.welmerix.rubix.query.remote.flex.AggregateResponse"), 172);
		servAggregateDirectExecution = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "servAggregateDirect", "com.welmerix.rubix.query.remote.flex.RubixService",
				"com.welmerix.rubix.query.remote.flex.QueryRequest", "request", "",
				"com.welmerix.rubix.query.remote.flex.AggregateResponse"), 177);
		clearSubQueryCacheCall = factory.makeSJP("method-call",
				factory.makeMethodSig("1", "clearLocalSubQueryCache", "com.welmerix.rubix.query.DataService", "", "", "",
				"void"), 374);
		removeInLocalClearSubQueryCacheCall = factory.makeSJP("method-call",
				factory.makeMethodSig("1", "clearLocalSubQueryCache", "com.welmerix.rubix.query.DataService", "", "", "",
				"void"), 404);
		dataServiceAggregateCall = factory.makeSJP("method-call",
				factory.makeMethodSig("1", "servAggregate", "com.welmerix.rubix.query.DataService",
				"com.welmerix.rubix.query.IQueryRequest", "request", "", "com.welmerix.rubix.query.IAggregateResponse"),
				193);
		servTimeseriesExecution = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "servTimeseries", "com.welmerix.rubix.query.remote.flex.RubixService",
				"com.welmerix.rubix.query.remote.flex.QueryRequest", "request", "",
				"com.welmerix.rubix.query.remote.flex.TimeseriesResponse"), 220);
		servTimeseriesDirectExecution = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "servTimeseriesDirect", "com.welmerix.rubix.query.remote.flex.RubixService",
				"com.welmerix.rubix.query.remote.flex.QueryRequest", "request", "",
				"com.welmerix.rubix.query.remote.flex.TimeseriesResponse"), 227);
		dataServiceTimeseriesCall = factory.makeSJP("method-call",
				factory.makeMethodSig("1", "servTimeseries", "com.welmerix.rubix.query.DataService",
				"com.welmerix.rubix.query.IQueryRequest", "request", "", "com.welmerix.rubix.query.ITimeseriesResponse"),
				242);
		servAggregateMultipleExecution = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "servAggregateMultiple", "com.welmerix.rubix.query.remote.flex.RubixService",
				"java.util.List", "requests", "", "java.util.List"), 253);
		servTimeseriesMultipleExecution = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "servTimeseriesMultiple", "com.welmerix.rubix.query.remote.flex.RubixService",
				"java.util.List", "requests", "", "java.util.List"), 268);
		getAggregateFromRRCacheExecution = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "getAggregateFromRRCache", "com.welmerix.rubix.query.remote.flex.RubixService",
				"java.lang.Object", "key", "", "java.lang.Object"), 281);
		getTimeseriesFromRRCacheExecution = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "getTimeseriesFromRRCache",
				"com.welmerix.rubix.query.remote.flex.RubixService", "java.lang.Object", "key", "", "java.lang.Object"),
				292);
	}

	// Rethrows any throwable from the advice unchanged, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The generic T lets this throw a checked throwable without a throws clause; the declared
		// return type lets callers write "throw rethrow(t)".
		throw (T) thrown;
	}
}
