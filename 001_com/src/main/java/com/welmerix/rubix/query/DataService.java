/*
 * Serves aggregate and time-series queries. A request is optimized and split into a chain of
 * nested queries. Those queries run innermost first, and each result becomes the filter for the
 * next outer one, until the top query runs under the combined filter, either locally or on every
 * cluster member depending on whether its cube has distribution keys. Aggregate results of nested
 * and top queries pass through a local Guava cache keyed by request and filter, and are kept only
 * when the injected policy allows. Distributed runs swap measures for intermediary measures before
 * submission and map them back after merging node responses, retrying when a member reports a
 * topology mismatch; large descending sorts may first be narrowed by a three-phase top-K pass.
 */
package com.welmerix.rubix.query;

import com.google.common.base.Function;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.welmerix.rubix.authorize.AuthorisationService;
import com.welmerix.rubix.cache.Interval;
import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.configuration.BinSource;
import com.welmerix.rubix.configuration.ConfigFactory;
import com.welmerix.rubix.configuration.IGenericConfig;
import com.welmerix.rubix.configuration.RubixProperties;
import com.welmerix.rubix.core.Controller;
import com.welmerix.rubix.core.ICube;
import com.welmerix.rubix.core.ICubeProperty;
import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.core.distribution.RubixDistribution;
import com.welmerix.rubix.core.distribution.TopologyMismatchException;
import com.welmerix.rubix.distributed.query.AggregateExecutorTask;
import com.welmerix.rubix.distributed.query.AggregateExecutorTaskResponse;
import com.welmerix.rubix.distributed.query.DataServiceUtil;
import com.welmerix.rubix.distributed.query.DistributedComputingParams;
import com.welmerix.rubix.distributed.query.IntermediaryQueryExecutor;
import com.welmerix.rubix.distributed.query.TimeseriesExecutorTask;
import com.welmerix.rubix.distributed.query.TopKCacheClearTask;
import com.welmerix.rubix.distributed.query.TopKResult;
import com.welmerix.rubix.exceptions.RubixExceptionConstants;
import com.welmerix.rubix.filter.FilterOperation;
import com.welmerix.rubix.filter.IFilterOperation;
import com.welmerix.rubix.filter.Operator;
import com.welmerix.rubix.logging.util.LoggingInfoWrapper;
import com.welmerix.rubix.logging.util.RubixThreadLocal;
import com.welmerix.rubix.parameters.FilterRequest;
import com.welmerix.rubix.query.data.AbstractTableData;
import com.welmerix.rubix.query.data.AggregateTableData;
import com.welmerix.rubix.query.data.TimeseriesTableData;
import com.welmerix.rubix.search.ISearchService;
import com.welmerix.rubix.user.management.utils.HttpUtils;
import com.welmerix.rubix.util.Utility;
import com.welmerix.rubix.workflow.Flow;
import com.welmerix.rubix.workflow.ParamKey;
import com.welmerix.rubix.workflow.IMeasureProcessorMap;
import com.welmerix.rubix.workflow.IRequest;
import com.welmerix.rubix.workflow.Request;
import com.welmerix.rubix.workflow.RequestDataType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.commons.collections.CollectionUtils;
import org.aspectj.lang.JoinPoint;
import org.infinispan.remoting.transport.Address;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rubix.exception.RubixException;

public class DataService {

	private static Logger logger = LoggerFactory.getLogger(DataService.class);
	/**
	 * Lookup maps read from the config once in the constructor; measureMap drives the
	 * intermediary-measure chains and rank and disjoint checks, and measureConvertorMap drives the
	 * convertor substitution. Nothing in this class writes to them.
	 */
	private Map<IDimension, IGenericDimension> dimensionsMap;
	private Map<String, IGenericDimension> dimensionNameMap_;
	private Map<IMeasure, IGenericMeasure> measureMap;
	private Map<IMeasure, IGenericMeasureConvertor> measureConvertorMap;
	private ISearchService searchService_;
	/**
	 * Used only in getRootFilter, and only for requests that are not search queries, to narrow the
	 * starting filter.
	 */
	AuthorisationService authorisationService;
	private QueryOptimizer queryOptimizer;
	private Flow flow_;
	/**
	 * Holds aggregate results keyed by request plus incoming filter for both nested and top
	 * queries. clearLocalSubQueryCache swaps in a new instance rather than emptying this one.
	 */
	private LoadingCache<CachedQueryRequestKey, AggregateTableData> subQueryCache;
	private IRequestValidator requestValidator;
	/**
	 * Decides per result whether getFromSubQueryCache stores it, given the key, the result,
	 * whether it is the top query and the current cache size.
	 */
	private ISubQueryCachePolicy subQueryCachePolicy;
	
	/**
	 * Reads the four lookup maps from genericConfig before storing the collaborators; the cache is
	 * built last and starts empty.
	 */
	public DataService(Flow flow,
			ISearchService searchService,
			AuthorisationService authorisationService,
			IGenericConfig genericConfig,
			QueryOptimizer queryOptimizer,
			IRequestValidator requestValidator,
			ISubQueryCachePolicy subQueryCachePolicy) {
		dimensionsMap = genericConfig.getDimensionToGenericDimensionMap();
		dimensionNameMap_ = genericConfig.getNameToGenericDimensionMap();
		measureMap = genericConfig.getMeasureToGenericMeasureMap();
		measureConvertorMap = genericConfig
				.getMeasureToGenericMeasureConvertorMap();
		this.searchService_ = searchService;
		this.flow_ = flow;
		this.authorisationService = authorisationService;
		this.queryOptimizer = queryOptimizer;
		this.requestValidator = requestValidator;
		this.subQueryCachePolicy = subQueryCachePolicy;
		this.subQueryCache = initSubqueryCache();
	}
	
	/**
	 * Builds a fresh cache whose concurrency level and maximum entry count come from
	 * RubixProperties; past the maximum, Guava evicts entries. The loader receives this instance,
	 * but getFromSubQueryCache reads with getIfPresent and writes through asMap, so those lookups
	 * never trigger the loader.
	 */
	private LoadingCache<CachedQueryRequestKey, AggregateTableData> initSubqueryCache() {
		return CacheBuilder
				.newBuilder()
				.concurrencyLevel(
						RubixProperties.SubqueryLocalCacheConcurrencyLevel
								.getIntValue())
				.maximumSize(
						RubixProperties.SubqueryCacheSizeInLocalMode
								.getIntValue())
				.build(new DataService$1(this));
	}

	/*
	 * Validate whether bin source that has come in request is valid w.r.t. bin source map in controller.
	 */
	private boolean validateBinSource(Request request, ICube cube) {
		// binSource is always overwritten below; the empty start value is never used.
		String binSource = "";
		// get interval for binClass and binSource from controller
		String binClass=cube.getBinClass();
		
		// Bin class falls back first to the cube's time granularity name, then to the configured
		// TimeGranularity bean, so a cube with neither still validates against the configured
		// default.
		if (binClass == null || binClass.isEmpty()) {
			if(cube.getTimeGranularity()!=null){
				binClass = cube.getTimeGranularity().getName();
			}
			else{
				binClass = ConfigFactory.getInstance().getBean(TimeGranularity.class).getName();
			}
		}
		
		// A request without a bin source is checked against BinSource.getDefault().
		if (request.getBinSource() != null) {
			binSource = request.getBinSource().name();
		} else {
			binSource = BinSource.getDefault().name();
		}

		// A null interval means the controller has no bin source entry for this bin class, which
		// is reported as IllegalStateException rather than a validation failure.
		Interval interval = Controller.getInstance()
				.validateBinSourceAndGetInterval(binClass, binSource);

		// if interval is null, throw IllegalStateException to stop query
		if (interval == null) {
			throw new IllegalStateException("request"
					+ request.toString()
					+ " is invalid as binSourceMap empty for binClass "
					+ binClass + ". binSource " + binSource + " and cube "
					+ cube.toString());
		}

		// if not in interval or time range is not valid, throw RubixException
		if (request.getStartTime() < interval.getStartTime()
				|| request.getEndTime() > interval.getEndTime()
				|| !requestValidator.validateTimeRange(request.getStartTime(), request.getEndTime())) {
			// Example: with an interval of 100..500, a request for 120..600 fails because 600
			// exceeds 500. A request inside the interval can still fail if requestValidator
			// rejects its time range. Both cases use QUERY_VALIDATION_FAILED.
			throw new RubixException(
					RubixExceptionConstants.QUERY_VALIDATION_FAILED.name(),
					"request" + request.toString()
					+ " is invalid as request is not contained in interval "
					+ interval.toString() + " for binClass " + binClass
					+ ". binSource " + binSource + " and cube "
					+ cube.toString());
		}

		// Only true can be returned, since every failure throws; callers ignore the value and rely
		// on the exception.
		return true;
	}

	/*
	 * This method will act as entry point while serving any aggregation logic request on rubix.
	 */
	public IAggregateResponse servAggregate(IQueryRequest request) {
		// servAggregateTableData returns null when the optimizer rejects the request or the root
		// filter leaves no rows. Both that and invalid table data become an empty response with
		// the requested dimension and measure lists, so convertToResponse only sees real data.
		AggregateTableData aggregateResponse = servAggregateTableData(request);
		if (aggregateResponse == null || aggregateResponse.isInvalidData()) {
			return emptyAggregateResponse(request);
		}
		return aggregateResponse.convertToResponse(request
				.getResponseDimensions(), request.getResponseMeasures());
	}

	/**
	 * Sets the request's data type, lets the optimizer rewrite it, and turns the result into a
	 * list whose index 0 is the top query and later indexes are nested queries. The nested queries
	 * yield a root filter; that filter is combined with the top query's own filter, and the top
	 * query runs through the sub-query cache. The top query's filter request is overwritten with
	 * the combined filter along the way.
	 */
	public AggregateTableData servAggregateTableData(IQueryRequest request) {
		// Setting request data type
		request.setRequestDataType(RequestDataType.Aggregate);
		// Passing request to query optimizer
		IQueryRequest requestToServe = queryOptimizer.optimizeQuery(request,
				RequestDataType.Aggregate);
		// If request is not feasible then returning null.
		if (requestToServe == null) {
			return null;
		}
		// Converting request to list of notified queries
		List<IQueryRequest> queryList = DataServiceUtil.convertRequestToList(requestToServe, new ArrayList<IQueryRequest>());
		// Deciding where to use authorization service results in notified queries depending on query mode
		boolean useAuthServiceInSubQueries = !requestToServe.isSearchQuery();
		// Getting root subQuery filter from notified queries
		SubQueryResult result = getRootFilter(queryList, useAuthServiceInSubQueries);
		SubQueryFilter subQueryfilter = result.subQueryFilter;
		// If result is invalid then returning null
		if (subQueryfilter.isInvalidFilter()) {
			return null;
		}
		// getRootFilter only processes indexes 1 and up, so the top query's own filter is
		// multiplied in here.
		IQueryRequest topqueryRequest = queryList.get(0);
		// Multiplying filter obtained from root subquery filter with filter from notified query
		subQueryfilter.multiplyFilters(DataServiceUtil.convertToFlowReadableFilterMap(topqueryRequest.getFilterRequest()));
		// Setting filter request of notified query with multiplied filter from subquery filter with filter of notified query
		topqueryRequest.setFilterRequest(subQueryfilter.getFilterRequest());
		// Getting Aggregate result of notified query with Subquery filter
		AggregateTableData aggregateResponse = getFromSubQueryCache(
				topqueryRequest, subQueryfilter, true);
		// If copyTotalRecords in notified query is true then calulate totalRecord using subQueryResult otherwise calculate with aggregateResponse
		int totalRecords = topqueryRequest.getCopyTotalRecords() ? result.totalRecords
				: aggregateResponse.getTotalNumberOfRows();
		aggregateResponse.setTotalRecordsAvailable(totalRecords);
                return aggregateResponse;
	}

	/**
	 * Starts from an empty filter, narrowed by authorization when requested, then walks nested
	 * queries innermost first. Each runs under the filter built so far, and its result columns
	 * become the filter for the next outer query. With three queries, index 2 runs under the auth
	 * filter, index 1 runs under index 2's result filter, and index 0 is left to the caller.
	 * totalRecords ends as the count of the last processed query that does not copy totals, or -1.
	 */
	private SubQueryResult getRootFilter(List<IQueryRequest> queryList,
			boolean useAuthService) {
		SubQueryFilter subQueryfilter = SubQueryFilter.newEmptyFilter();
		if (useAuthService) {
			// Restricting subQueryfilter with filters obtained from the authorisation service.
			subQueryfilter = DataServiceUtil.computeFilters(subQueryfilter, authorisationService);
		}
		int totalRecords = -1;
		// Getting IGenericConfig implementation bean 
		IGenericConfig genericConfig_ = ConfigFactory.getInstance().getBean(
				IGenericConfig.class);
		// Iterates over notified queries in reverse sequence excluding first notified query
		for (int i = queryList.size() - 1; i >= 1; i--) {
			IQueryRequest currNestRequest = queryList.get(i);
			// Marking each notified query as a sub query
			currNestRequest.setSubQuery(true);
			// Calculates Filter for each notified queries
			SubQueryResult subQueryResult = computeSubQueryFilter(
					currNestRequest, subQueryfilter);
			subQueryfilter = subQueryResult.subQueryFilter;
			// Stop processing as soon as no records are left after intersecting the filters.
			if (subQueryfilter.isInvalidFilter()) {
				break;
			}
			
			// Process Filter, Basically if we want to map some filter to other filter.
			subQueryfilter = processFilter(subQueryfilter, currNestRequest,
					genericConfig_);
			// Total records are taken from the last query not copying them
			if (!currNestRequest.getCopyTotalRecords()) {
				totalRecords = subQueryResult.totalRecords;
			}
		}
		// A logged size of -1 means the filter has no filter request or no filter list.
		int size = -1;
		//Indicates total records in root sub query filter.
		if (subQueryfilter.getFilterRequest() != null
				&& subQueryfilter.getFilterRequest().getFilters() != null) {
			size = subQueryfilter.getFilterRequest().getFilters().size();
		}
		logger.info("getRootFilter: filter size {}", size);
		return new SubQueryResult(subQueryfilter, totalRecords);
	}

	/**
	 * When the request's parameter map names a FILTER_POST_PROCESSOR, the processor of that name
	 * from the config replaces the filter. Otherwise the filter is returned unchanged. The name
	 * must resolve, because the looked-up processor is used directly.
	 */
	private SubQueryFilter processFilter(SubQueryFilter subQueryfilter,
			IQueryRequest currNestRequest, IGenericConfig genericConfig_) {

		if (currNestRequest.getParamerterMap() != null) {
			String filterPostProcessor = (String) currNestRequest
					.getParamerterMap().get(ParamKey.FILTER_POST_PROCESSOR);
			if (filterPostProcessor != null) {
				subQueryfilter = genericConfig_
						.getFilterProcessor(filterPostProcessor)
						.process(subQueryfilter);
			}
		}
		return subQueryfilter;
	}

	/**
	 * Copies the requested dimensions and measures into new lists and supplies no result rows.
	 */
	private AggregateResponse emptyAggregateResponse(IQueryRequest request) {
		return new AggregateResponse(new ArrayList<IGenericDimension>(request.getResponseDimensions()),
				new ArrayList<IMeasure>(request.getResponseMeasures()),
				new ArrayList<AggregateResultSet>());
	}

	/*
	 * Computes the aggregate table data for a single query request, either on the
	 * distributed cluster or locally depending on the distribution keys of the cube.
	 */
	public AggregateTableData computeAggregate(IQueryRequest request,
			SubQueryFilter subQueryfilter) {
		// The cluster-state check runs before the counter is raised, so the finally block only
		// lowers a counter this call actually raised.
		DataServiceUtil.isValidClusterState(Utility.isSchedulerSession(), request.isLockAcquired());
		RubixDistribution.getInstance().increaseRubixRequestCounter();
		try {

			// Converts the query request into the flow's Request form for cube lookup and bin
			// source validation; the empty set passed adds no extra dimensions.
			Function<IQueryRequest, Request> requestConvertFunction = DataServiceUtil
					.getRequestConvertFunction(
							RequestDataType.Aggregate,
							new HashSet<IGenericDimension>());

			Request reqFlow = requestConvertFunction.apply(request);

			// Convertible measures in the flow request are replaced by their intermediary measures
			// before the cube is looked up.
			replaceGenericMeasureConvertor(reqFlow);

			// Computing Filters using Direct Filters and Navigator Filters. 
			SubQueryFilter computedFilters = DataServiceUtil.computeFilters(
					request, subQueryfilter, searchService_,
					dimensionNameMap_);

			if (computedFilters.isInvalidFilter())
				return AggregateTableData.newInvalidAggregateTableData();
			reqFlow.setFilterRequest(computedFilters.getFilterRequest());

			// Requesting Cube Collection from flow 
			Collection<ICube> cubeCollection = flow_.getCube(reqFlow);
			ICube cube_ = cubeCollection.iterator().next();
			validateBinSource(reqFlow, cube_);
			QueryRequest req = new QueryRequest(request);
			// Processed Measures will contain those Measures which have a convertor
			Set<IMeasure> processedMeasures = getConvertibleMeasures(request
					.getResponseMeasures());
			boolean sortPropertyOnConvertibleMeasure = false;
			if (processedMeasures.size() > 0) {
				// This will get those measure Ids using which we will get convertible Measures
				Set<IMeasure> toBeProcessedMeasures = getIntermediaryConvertorMeasure(processedMeasures);

				Set<IMeasure> respMeasureNew = new HashSet<IMeasure>(req.getResponseMeasures());

				//Removing processed Measures but adding its toBeProcessedMeasures
				respMeasureNew.removeAll(processedMeasures);
				respMeasureNew.addAll(toBeProcessedMeasures);
				// This will set new measures in request in place of Convertible measures
				req.setResponseMeasures(respMeasureNew);

				ICubeProperty sortProperty = req.getSortProperty();
				// If Sort Property from request is one of convertible measure, then it should be removed.
				if (sortProperty != null && sortProperty instanceof IMeasure) {
					if (processedMeasures.contains(sortProperty)) {
						sortPropertyOnConvertibleMeasure = true;
						req.setSortProperty(null);
						// Keep the complete data; sorting and trimming are done after conversion.
						req.setOffset(0);
						req.setLength(-1);
					}
				}
			}

			// A cube with distribution keys is queried on every member; without keys the local
			// executor serves it.
			LinkedHashSet<IDimension> distributionKeys = cube_
					.getDistributionKeys();

			AggregateTableData aggregateResponse;
			if (!Utility.isNullOrEmpty(distributionKeys)) {
				// isDisjoint compares the flow request's dimensions with the distribution keys and
				// decides how measures are split for remote nodes. prepareForRank true lets rank
				// measures be handled.
				boolean isDisjoint = DataServiceUtil.isDisjoint(reqFlow
						.getDimensions(), distributionKeys);
				aggregateResponse = computeAggregateWithDistribution(req,
						isDisjoint, computedFilters, true);
			} else {
				aggregateResponse = computeAggregateLocally(req,
						computedFilters);
			}
			// Converts the intermediary measures back into the requested ones. When the sort was
			// dropped above, the original sort, direction, offset and length are reapplied only
			// now.
			if (processedMeasures.size() > 0) {
				aggregateResponse.addMappedMeasureConvertor(processedMeasures,
						measureConvertorMap, this, req);

				if (sortPropertyOnConvertibleMeasure) {
					aggregateResponse.setSortProperty(request.getSortProperty());
					aggregateResponse.setSortDirection(request
							.getSortDirection());
					aggregateResponse.trimRecords(request.getOffset(), request
							.getLength(), request.isSubQuery());
				}
			}
			return aggregateResponse;
		} finally {
			RubixDistribution.getInstance().decreaseRubixRequestCounter();
		}
	}

	/**
	 * Combines the nested query's own filters with the incoming one. It runs the query through the
	 * cache under the incoming filter, whose key matches what computeAggregate receives. It then
	 * turns the result's filterable dimension columns into a new filter and multiplies in the
	 * combined one. The row count of the result becomes the nested query's total.
	 */
	private SubQueryResult computeSubQueryFilter(IQueryRequest currRequest, SubQueryFilter filter) {
		//Compute Filter from direct/indirect filters in query
		SubQueryFilter subQueryfilter = DataServiceUtil.computeFilters(currRequest, filter, searchService_, dimensionNameMap_);
		// No rows can match, so the query is not run and the total is reported as -1.
		if (subQueryfilter.isInvalidFilter()) {
			return new SubQueryResult(subQueryfilter, -1);
		}
		AggregateTableData queryResponse = getFromSubQueryCache(
				currRequest, filter, false);
		// Retrieving SubQuery from QueryResponse
		SubQueryFilter responseFilter = queryResponse.createFilterMapFromColumns(DataServiceUtil.getFilterableDimesions(currRequest.getResponseDimensions()));
		//multiplying Filter computed in queryResponse with filter computed in queryRequest
		responseFilter.multiplyFilters(subQueryfilter);
		
		int size = -1;
		if (responseFilter.getFilterRequest() != null
				&& responseFilter.getFilterRequest().getFilters() != null) {
			size = responseFilter.getFilterRequest().getFilters().size();
		}
		logger.info("computeSubQueryFilter: filter size {}", size);
		return new SubQueryResult(responseFilter, queryResponse
				.getTotalNumberOfRows());
	}

	/**
	 * Runs the single query on this node through IntermediaryQueryExecutor, after making sure the
	 * thread has logging context.
	 */
	private AggregateTableData computeAggregateLocally(
			IQueryRequest queryRequest, SubQueryFilter subQueryFilter) {
		//Sets logging info in thread local if not already present.
		setIfLoggingWrapperNotAvailable();
		return IntermediaryQueryExecutor.getInstance().computeAggregate(
				Lists.newArrayList(queryRequest), subQueryFilter);
	}

	/**
	 * Acts only when the thread has no wrapper, so an existing transaction id is never replaced.
	 * For a node id n1, the id set here is n1@NO_MODULE_ID-0-, which has one '@' and therefore
	 * parses back to n1 in removeMemberForResponseReceived.
	 */
	private void setIfLoggingWrapperNotAvailable() {
		if (RubixThreadLocal.get() == null) {
			LoggingInfoWrapper loggingInfoWrapper = new LoggingInfoWrapper();
                        final String node_ = RubixDistribution.getInstance().getNodeId() + "@";
                        final String moduleId = "NO_MODULE_ID";
                        final String TRANSACTION_COUNTER = "0";
                               String transactionId = new StringBuilder(node_).append(moduleId).append("-")
                                 .append(TRANSACTION_COUNTER).append("-").toString();
                        loggingInfoWrapper.setTransactionId(transactionId);
			RubixThreadLocal.set(loggingInfoWrapper);
		}
	}

	/**
	 * Keeps measures that have an entry in measureMap and are not flagged
	 * isNoAggregatableNoDisjoint, then drops rank measures. Example: for {A, B, R}, where B has no
	 * entry and R is a rank measure, the result is {A}.
	 */
	private Set<IMeasure> getDisjointDistributedMeasures(Set<IMeasure> measures) {

		Set<IMeasure> distributedMeasures = new HashSet<IMeasure>();
		for (IMeasure measure : measures) {
			if (measureMap.get(measure) == null
					|| measureMap.get(measure).isNoAggregatableNoDisjoint())
				continue;
			distributedMeasures.add(measure);
		}
		// Removing rank Measures
		distributedMeasures.removeAll(DataServiceUtil.computeRankMeasures(
				measures, flow_.getMeasureProcessorMap(), measureMap));

		return distributedMeasures;
	}

	/**
	 * Builds the requests sent to each member from a copy of the request. In the non-disjoint
	 * case, rank and convertor-bearing measures become intermediaries, and non-double
	 * intermediaries go into a separate request. In the disjoint case, rank and distributed
	 * measures become their immediate intermediaries in a single request. Every outgoing request
	 * has its filter request cleared, since the filter travels in the task's sub-query filter.
	 */
	private Collection<IQueryRequest> prepareRequestForRemote(
			QueryRequest distributedRequest, boolean isDisjoint,
			Set<IMeasure> rankMeasures, Set<IMeasure> distributedMeasures) {
		distributedRequest = new QueryRequest(distributedRequest);
		List<IQueryRequest> requests = new ArrayList<IQueryRequest>();
		// Non-disjoint dimensions mean one group can be spread over several members, so rank
		// measures are resolved down their whole intermediary chain and sorting is left to the
		// merged result.
		if (!isDisjoint) {
			if (rankMeasures.size() > 0) {
				Set<IMeasure> rank1Measures = getIntermediaryMeasures(rankMeasures);
				distributedRequest = replace(distributedRequest, rankMeasures,
						rank1Measures);
				distributedRequest.setSortProperty(null);
			}

			// Measures with a convertor, together with their convertor-bearing intermediaries,
			// must be computed from intermediary measures after the merge.
			Set<IMeasure> nonAggregatableMeasures = getNonDisjointMeasures(distributedRequest
					.getResponseMeasures());
			if (nonAggregatableMeasures.size() > 0) {
				Set<IMeasure> simpleNonAggregatableMeasures = getIntermediaryMeasures(nonAggregatableMeasures);
				// Create request for measures which need to be aggregated and send.
				QueryRequest intermediaryQueryReq = new QueryRequest(
						distributedRequest);
				// Double-typed intermediaries stay in the main request; the rest go into a
				// separate request with no sort and no filter request.
				Set<IMeasure> tempDoubleMeasures = getDoubleMeasures(simpleNonAggregatableMeasures);
				simpleNonAggregatableMeasures.removeAll(tempDoubleMeasures);
				if (simpleNonAggregatableMeasures.size() > 0) {
					intermediaryQueryReq
							.setResponseMeasures(simpleNonAggregatableMeasures);
					intermediaryQueryReq.setSortProperty(null);
					intermediaryQueryReq.setFilterRequest(null);
					requests.add(intermediaryQueryReq);
				}

				distributedRequest = replace(distributedRequest,
						nonAggregatableMeasures, tempDoubleMeasures);
				distributedRequest.setSortProperty(null);
			}
			// Prepare request for the remaining measures.
			if (requests.isEmpty()
					|| CollectionUtils.isNotEmpty(distributedRequest
							.getResponseMeasures())) {
				distributedRequest.setFilterRequest(null);
				requests.add(distributedRequest);
			}
		} else {
			// When the request is sorted by a rank measure, the direction is reversed for the
			// remote query. Rank and distributed measures are then each swapped for one step of
			// their intermediary chain.
			if (rankMeasures.size() > 0) {
				if (distributedRequest.getSortProperty() != null
						&& rankMeasures.contains(distributedRequest
								.getSortProperty())) {
					distributedRequest
							.setSortDirection(distributedRequest
									.getSortDirection().reverse());
				}
				Set<IMeasure> immediateIntermediaryMeasures = getImmediateIntermediaryMeasures(rankMeasures);
				distributedRequest = replace(distributedRequest, rankMeasures,
						immediateIntermediaryMeasures);
			}

			if (distributedMeasures.size() > 0) {
				Set<IMeasure> intermediaryMeasureSet = getImmediateIntermediaryMeasures(distributedMeasures);
				distributedRequest = replace(distributedRequest,
						distributedMeasures, intermediaryMeasureSet);
			}
			distributedRequest.setFilterRequest(null);
			requests.add(distributedRequest);
		}
		return requests;
	}

	/**
	 * Keeps only the measures Utility.isDoubleDataType accepts; the input set is not changed.
	 */
	private Set<IMeasure> getDoubleMeasures(Set<IMeasure> measureSet) {
		Set<IMeasure> doubleMeasureSet = new HashSet<IMeasure>();
		for (IMeasure measure : measureSet) {
			if (Utility.isDoubleDataType(measure)) {
				doubleMeasureSet.add(measure);
			}
		}
		return doubleMeasureSet;
	}

	/**
	 * Works on a copy, swapping removeMeasures for addMeasures. If the sort property was one of
	 * the removed measures, the sort is cleared and length set to -1, so all rows come back and
	 * can be sorted after conversion.
	 */
	private QueryRequest replace(QueryRequest request,
			Set<IMeasure> removeMeasures, Set<IMeasure> addMeasures) {
		request = new QueryRequest(request);
		Set<IMeasure> updatedResponseMeasureSet = new HashSet<IMeasure>(request.getResponseMeasures());
		updatedResponseMeasureSet.removeAll(removeMeasures);
		updatedResponseMeasureSet.addAll(addMeasures);
		request.setResponseMeasures(updatedResponseMeasureSet);

		ICubeProperty sortProperty = request.getSortProperty();
		if (sortProperty != null && sortProperty instanceof IMeasure
				&& removeMeasures.contains(sortProperty)) {
			sortProperty = getImmediateIntermediatoryMeasure((IMeasure) sortProperty);
			request.setSortProperty(null);
			request.setLength(-1);
		}
		return request;
	}

	/**
	 * Narrows a large descending sort to the groups that can reach the top, using at most three
	 * distributed phases on the id-dimension form of the request. Phase 1 fetches a first cut with
	 * statistics, and the convertor derives kVal from it. Phase 2 fetches with a size taken from
	 * those statistics. Phase 3 refetches under the phase 2 filter and keeps rows whose sort
	 * measure is at least kVal. The filter from the last phase run is returned with the phase 1
	 * row count.
	 */
	private TopKResult computeTopKResult(final IQueryRequest request,
			SubQueryFilter subQueryFilter, ITopKConvertor measureConvertor) {
                AggregateTableData phaseTableData = null; AggregateExecutorTaskResponse response = null;
                double kVal = 0.0;
		// Rows needed up to the end of the requested page; offset 10 with length 20 gives 30.
		final int requestTotalSize = request.getLength() + request.getOffset();
		QueryRequest topKRequest = new QueryRequest(request);
		// Phases work on id dimensions and all rows; the caller's page is applied only to the
		// final query.
		Set<IGenericDimension> idDims = DataServiceUtil.convertToIDDimensionSet(topKRequest.getResponseDimensions());
                topKRequest.setResponseDimensions(idDims);
		topKRequest.setOffset(0);
		topKRequest.setLength(-1);
		Collection<IQueryRequest> requestList = Lists.<IQueryRequest>newArrayList(topKRequest);
		int distributedSize = 0;
		int totalRecords = 0;
		DistributedComputingParams params = new DistributedComputingParams();
		boolean validTopK = true;
		List<FilterOperation> measureFiterList = null;
		SubQueryFilter newSubQueryFilter = null;
		try {
		PHASE_LOOP: for(int phase = 1; phase <= 3; phase++) {
			switch (phase) {
			case 1:
				List<AggregateTableData> tableDataList = new ArrayList<AggregateTableData>();
                                params.setSize(requestTotalSize);
                                params.setCacheable(true);
                                response = executePhase(requestList, subQueryFilter, phase, params, measureConvertor);
                                phaseTableData = response.getTableData();
                                Map<Integer, Double> stats = response.getStats();
                                totalRecords = response.getDimensionTable().getNumberOfRows();

				// Get subquery filter from notified query and intersect with actual filter.
                                 SubQueryFilter phase1Filter = phaseTableData.createFilterMapFromColumns(topKRequest.getResponseDimensions());
                                // Fewer distinct groups than the page needs (say 25 against 30)
                                // means top-K cannot prune. The result is marked invalid and the
                                // later phases are skipped.
                                if (phase1Filter.getFilterRequest().getFilters().size() < requestTotalSize) {
                                     validTopK = false;
                                     break PHASE_LOOP;
                                }
                                phase1Filter.multiplyFilters(subQueryFilter);
				// Get kVal
				kVal = measureConvertor.getKVal(topKRequest, phase1Filter, this, requestTotalSize);

				// Smallest stats index whose value is below kVal
				distributedSize = Integer.MAX_VALUE;
				for(Map.Entry<Integer, Double> entry : stats.entrySet()) {
					if(entry.getValue() < kVal && entry.getKey() < distributedSize)
						distributedSize = entry.getKey();
                                }
				break;
			case 2:
                                params.setSize(distributedSize);
                                // run distributed fetch with the size computed in the first phase
                                response = executePhase(requestList, subQueryFilter, phase, params, measureConvertor);
                                phaseTableData = response.getTableData();
                                newSubQueryFilter = phaseTableData.createFilterMapFromColumns(topKRequest.getResponseDimensions());
                                // Under 1000 filter entries, phase 3 is skipped: phase becomes 3
                                // here and the loop's increment makes it 4, ending the loop, so
                                // the phase 2 filter is returned.
                                if(newSubQueryFilter.getFilterRequest().getFilters().size() < 1000)
                                	phase++;
				break;
			case 3:
				params.setSubQueryFilter(newSubQueryFilter);
                                // run distributed fetch with the subquery filter from the second phase
                                response = executePhase(requestList, subQueryFilter, phase, params, measureConvertor);
                                phaseTableData = response.getTableData();
                               	measureFiterList = new ArrayList<FilterOperation>();
				// Keeps rows whose sort measure is at least kVal. The cast holds because the
				// caller only runs top-K when the sort property is a measure found in measureMap.
				measureFiterList.add(new FilterOperation((IMeasure)topKRequest.getSortProperty(), Operator.GREATER_THAN_EQUAL.toString(), kVal));
				phaseTableData.applyMeasureFilter(measureFiterList);
                                newSubQueryFilter = phaseTableData.createFilterMapFromColumns(topKRequest.getResponseDimensions());
                                break;
			}
		}
		} finally {
		// Runs after the loop in every case, including when phase 1 broke out with an invalid
		// top-K or a phase threw.
		TopKCacheClearTask cacheClearTask = new TopKCacheClearTask(requestList, subQueryFilter);
		// Cache-clear tasks go to every member with the same requests and filter, whether the
		// phases finished, broke off or threw.
		RubixDistribution.getInstance().submitEverywhere(cacheClearTask);
		}
                // When phase 1 judged top-K invalid, the filter is still null; the caller uses it
                // only if isValidTopK is true.
                return new TopKResult(newSubQueryFilter, totalRecords, validTopK);
	}

	/**
	 * Submits one task for the given phase to every member and merges the futures in order.
	 * Invalid table data is skipped; valid tables are merged, and their total row counts are
	 * summed. In phase 1, dimension tables and statistics are merged too. If every response is
	 * invalid, the result is an empty table. The merged table is sorted before it is returned.
	 */
	public AggregateExecutorTaskResponse executePhase(Collection<IQueryRequest> requests, SubQueryFilter subQueryFilter, int phase, DistributedComputingParams params, ITopKConvertor convertor) {
                List<Future<AggregateExecutorTaskResponse>> responseList = null;
		AggregateExecutorTask queryTasks = new AggregateExecutorTask(requests, subQueryFilter, HttpUtils.getLoginInfo(), phase, params);
		responseList = RubixDistribution.getInstance().submitEverywhere(queryTasks);
		Map<Integer, Double> statsResponse = new HashMap<Integer, Double>();
		AggregateTableData tableData = null;
		AggregateTableData dimensionTable = null;
		try{
			boolean isTableDataNull = true;
			tableData = new AggregateTableData();
			for (Future<AggregateExecutorTaskResponse> response : responseList) {
                            // Only phase 1 returns dimension tables and statistics. The first
                            // dimension table becomes the base and later ones are merged into it.
                            if(phase == 1) {
			        if(dimensionTable == null)
			    	    dimensionTable = response.get().getDimensionTable();
			        else
                        	    dimensionTable.mergeData(response.get().getDimensionTable());
                        	Map<Integer, Double> tempStatsResponse = response.get().getStats();
				for(Map.Entry<Integer, Double> entry:tempStatsResponse.entrySet()) {
                            		if(statsResponse.get(entry.getKey()) == null)
                            			statsResponse.put(entry.getKey(), entry.getValue());
                            		else {
                                		// Statistics with the same key are combined with the
                                		// convertor's getMaxValue; a key seen once keeps its
                                		// value.
                                		statsResponse.put(entry.getKey(), convertor.getMaxValue(statsResponse.get(entry.getKey()), entry.getValue()));
                            		}
                        	}
                            }
			    AggregateTableData tempTableData = response.get().getTableData();
			    if (!tempTableData.isInvalidData()) {
				if (isTableDataNull) {
					tableData = tempTableData;
					isTableDataNull = false;
				} else {
                                    tableData.mergeData(tempTableData);
                                    // Table totals are summed because each member reports only its
                                    // own rows; for example, 400 and 350 give 750.
                                    tableData.setTotalNumberOfRows(tableData.getTotalNumberOfRows() + tempTableData.getTotalNumberOfRows());
                                }
                            }
			}
		    tableData.sort(-1, false);
                    return new AggregateExecutorTaskResponse(tableData, dimensionTable, statsResponse);
                    } catch (ExecutionException e) {
			Utility.throwIfRubixException(e);
			throw new RuntimeException(e);
		    } catch (InterruptedException e) {
			Utility.throwIfRubixException(e);
			throw new RuntimeException(e);
		    }
	}

	/**
	 * Runs the query on every member and merges the responses. Optionally it first narrows the
	 * filter with top-K. It then rewrites measures for remote execution, and fetches everything
	 * when results must be filtered or sorted after the merge. If a member reports a topology
	 * mismatch, it retries under a newer topology. After merging, it maps intermediaries back to
	 * requested measures, applies response filters, sorting and trimming, and computes disjoint
	 * rank measures last.
	 */
	private AggregateTableData computeAggregateWithDistribution(IQueryRequest request,
			boolean isDisjoint, SubQueryFilter subQueryFilter, boolean prepareForRank) {
		// the tasks take the call's transaction id; a scheduler's query has none of its own yet
		setIfLoggingWrapperNotAvailable();
                 TopKResult topKResult = null;
		 ICubeProperty sortProperty = request.getSortProperty();
		 int totalRows = -1;
                 // Top-K applies only when enabled and the query is a bounded page sorted
                 // descending by something, with at least one response dimension. It also needs a
                 // measureMap entry for the sort measure whose convertor implements
                 // ITopKConvertor.
                 if(RubixProperties.UseTopK.getBooleanValue() && request.getLength() != -1 && sortProperty != null && request.getSortDirection() == SortDirection.DSC && request.getResponseDimensions().size() != 0) {
			IGenericMeasure iGenericMeasure = measureMap.get(sortProperty);
			IDimensionValueTransformer transformer = null;
			if(iGenericMeasure != null) {
				transformer = iGenericMeasure.getConvertor();
				if(transformer instanceof ITopKConvertor) {
					QueryRequest topKRequest = new QueryRequest(request);
					topKRequest.setResponseMeasures(Sets.newHashSet((IMeasure)sortProperty));
					topKResult = computeTopKResult(topKRequest, subQueryFilter, (ITopKConvertor)transformer);
					if(topKResult.isValidTopK()) {
						SubQueryFilter newFilter = topKResult.getFilter();
						totalRows = topKResult.getTotalRecords();
                                		// The caller's filter is narrowed in place, so the later
                                		// submission and the post-processing both see only the
                                		// top-K groups.
                                		subQueryFilter.multiplyFilters(newFilter);
					}
				}
			}
                 }
                 QueryRequest distributedRequest = new QueryRequest(request);
                 // Response filters on distributed measures are applied on the merged result set instead.
                 int requestSize = request.getOffset() + request.getLength();
                 List<FilterOperation> responseFilters = null;
                 Set<IMeasure> distributedMeasures = getDisjointDistributedMeasures(distributedRequest.getResponseMeasures());
                 Set<IMeasure> measuresInResponseFilter = Utility.getIMeasures(request.getResponseFilters());
                 measuresInResponseFilter.retainAll(distributedMeasures);
                 boolean distributedMeasuresInResponseFilter = measuresInResponseFilter.size() > 0;
                 if(!isDisjoint || distributedMeasuresInResponseFilter) {
                    // Fetch all records in distributed case and apply response filters
                    responseFilters = distributedRequest.getResponseFilters();
                    distributedRequest.setResponseFilters(null);
                    requestSize = -1;
                 }
                 distributedRequest.setLength(requestSize);
                 distributedRequest.setOffset(0);
                 Set<IMeasure> distributedRankMeasures = Sets.newHashSet();
                 // Rank measures are looked for only on the first pass; the nested call from
                 // computeDisjointRankMeasures passes false so it does not rank again.
                 if(prepareForRank) {
		    distributedRankMeasures = DataServiceUtil.computeRankMeasures(
				distributedRequest.getResponseMeasures(), flow_.getMeasureProcessorMap(), measureMap);
		 }
		 Collection<IQueryRequest> requestList = prepareRequestForRemote(
				distributedRequest, isDisjoint, distributedRankMeasures,
				distributedMeasures);
                 // Phase 0 with no parameters marks a plain query rather than a top-K phase.
                 AggregateExecutorTask queryTasks = new AggregateExecutorTask(requestList, subQueryFilter, HttpUtils.getLoginInfo(), 0, null);
                 // run the loop until response received from all members successfully or topologyException
                 List<Future<AggregateExecutorTaskResponse>> responseList = null;
		 boolean isQueryServed = false;
		 boolean isFirstTry = true;
		 int exceptionTopologyId=-1; // used to track last exception topology id
		 while(!isQueryServed){

			// Waits for any rehash before reading the topology id, so the id the task carries
			// reflects the settled cluster.
			RubixDistribution.getInstance().waitForRehashToComplete(requestList.iterator().next().isLockAcquired());
		        
                        // get curremt topology and set in task
                        int currentTopologyId=RubixDistribution.getInstance().getTopologyId();
                        //check if this is not first chance and currentTopology id >requestId and >exceptionId
                        // if true reset exception topology id to -1, essentially means mismatch happened once but now everything working fine
			if(!isFirstTry){
				int requestTopologyId=queryTasks.getTopologyId();

		                // A retry needs a topology newer than the one the failed task carried, and
		                // not older than the one the failing member reported. Example: with
		                // request 5 and exception 6, current 6 retries; current 5, or 6 with
		                // exception 7, throws TopologyMismatchException.
		                if(currentTopologyId<=requestTopologyId  || currentTopologyId<exceptionTopologyId){ // if no retry possible, create new exception and throw back to calling function
				   throw new TopologyMismatchException(RubixExceptionConstants.TOPOLOGY_MISMATCH_EXCEPTION.name()
					,"can't retry the request, requestTopologyId="+ requestTopologyId
					+ " currentTopologyId="+currentTopologyId
					+ " exceptionTopologyId="+exceptionTopologyId,currentTopologyId);
				}
				exceptionTopologyId=-1; // will only reach here when current topology is not same as requestId but greater than exception topology id, lets retry now
			}
			isFirstTry=false;
			// set request topology to current toplogy
		        queryTasks.setTopologyId(currentTopologyId);

			List<Address> members = Lists.newArrayList(RubixDistribution.getInstance().getMembers());
			logger.info("Current active members in the cluster =" + members.toString());
			// The timer task shares the members list; each response removes its sender, so the
			// task logs only members that have not replied when it fires.
			TimerTask task = new CallMonitorTimerTask(members, RubixDistribution.getInstance().getCallId());
			// The delay property is in minutes; a value of 2 schedules the check after 120000 ms.
			Utility.getTimerService().schedule(task, 1000 * 60 * RubixProperties.DistributionResponseDelayInterval.getIntValue());

                        responseList = null;
                        // unset the filter request while submitting the tasks, it is restored afterwards
                        FilterRequest filterRequest = subQueryFilter.getFilterRequest();
                        // The filter request is detached while the tasks are submitted and is put
                        // back both before a retry and after a successful merge, so
                        // post-processing sees it again.
                        subQueryFilter.setFilterRequest(null);
                        // Scheduler queries pass SchedulerQueryTimeout as the wait limit; other
                        // queries use the default.
                        if(Utility.isSchedulerQuery(request.getQueryRequestMode())) {
                                responseList = RubixDistribution.getInstance().submitOnAllRemoteNodesButLastOnLocalNode(queryTasks ,RubixProperties.SchedulerQueryTimeout.getLongValue());
                        } else {
                                responseList = RubixDistribution.getInstance().submitOnAllRemoteNodesButLastOnLocalNode(queryTasks);
                        }
                        boolean invalidData = true;
			// Merge the response from different nodes
			boolean firstIteration = true;
			AggregateTableData tableData = new AggregateTableData();
			try{
				// Futures are read one by one. The first valid table becomes the base, later valid
				// tables are merged into it, and total row counts are summed.
				for (Future<AggregateExecutorTaskResponse> response : responseList) {
                                	AggregateExecutorTaskResponse taskResponse = response.get();
                                	// A null task response ends the query with
                                	// IllegalStateException; it is not retried.
                                	if(taskResponse == null)
                                		throw new IllegalStateException("Invalid response received " + tableData);
                                	AggregateTableData tempTableData = taskResponse.getTableData();
					if (!tempTableData.isInvalidData()) {
						logger.info("Response returned for id={} totalRecords={}", tempTableData.getRequestId(), tempTableData.getNumberOfRows());
						removeMemberForResponseReceived(members, tempTableData.getRequestId());
						// Cancel the timerTask if all the nodes have replied
						if(members.size() == 0)
							task.cancel();
						invalidData = false;
						if (firstIteration) {
							tableData = tempTableData;
							firstIteration = false;
                                                } else {
                                                    tableData.mergeData(tempTableData);
                                                    tableData.setTotalNumberOfRows(
                                                                    tableData.getTotalNumberOfRows()
                                                                            + tempTableData.getTotalNumberOfRows());
						}
					}
				}
			    } catch (ExecutionException e) {
				task.cancel();
				// Only a topology mismatch leads to a retry, with exceptionTopologyId recording
				// the member's topology. Other failures end the query, rethrowing a RubixException
				// as is or wrapping anything else.
				TopologyMismatchException topologyMismatchException = Utility.getTopologyMismatchException(e);
				if(topologyMismatchException!=null){
				    logger.warn("Topology mismatch between request topology{} and node topology{}, retrying ",
							 queryTasks.getTopologyId(),topologyMismatchException.getTopologyId());
				    exceptionTopologyId=topologyMismatchException.getTopologyId();
				    subQueryFilter.setFilterRequest(filterRequest);
				    continue; // go for retry, in case of topology mismatch
				} else {
					Utility.throwIfRubixException(e);
					throw new RuntimeException(e);
				}
			    } catch (InterruptedException e) {
				task.cancel();
				Utility.throwIfRubixException(e);
				throw new RuntimeException(e);
			}
			isQueryServed = true;
			try {
                                subQueryFilter.setFilterRequest(filterRequest);
                                   QueryRequest transformerRequest2 = applySubQueryFilter(distributedRequest,
							subQueryFilter);
					transformerRequest2.setCopyTotalRecords(false);
                                	// Post-processing runs only when some member returned valid
                                	// rows. The order is: non-disjoint measures, mapped
                                	// distributed measures, response filters, sort, then trim to
                                	// the caller's page.
                                	if (!invalidData && tableData.getNumberOfRows() > 0) {
					   if (!isDisjoint){
					      computeNonDisjointMeasures(
						  transformerRequest2,
						  distributedRankMeasures, tableData);
					   }
					   if (distributedMeasures.size() > 0) {
						tableData.addMappedMeasures(distributedMeasures,
							measureMap, this, transformerRequest2);
					   }
					   if(responseFilters != null)
					   	tableData.applyMeasureFilter(responseFilters);
					   if (distributedRequest.getSortProperty() != null) {
							tableData.setSortProperty(distributedRequest.getSortProperty());
							tableData.setSortDirection(distributedRequest.getSortDirection());
					   }
					   tableData.trimRecords(request.getOffset(), request
						.getLength(), request.isSubQuery());

					   // Disjoint rank measures are computed after trimming, so they run over the
					   // rows being returned.
					   if(isDisjoint && distributedRankMeasures.size() > 0) {
					   	computeDisjointRankMeasures(transformerRequest2,
							subQueryFilter, distributedRankMeasures, tableData);
					   }
					}
                           } catch (Exception e) {
				Utility.throwIfRubixException(e);
				throw new RuntimeException(e);
			   }

			// A valid top-K pass reports the phase 1 row count as the total, since the narrowed
			// filter would undercount it.
			if(totalRows != -1)
				tableData.setTotalNumberOfRows(totalRows);
			return tableData;

		}
		throw new RubixException(RubixExceptionConstants.TOPOLOGY_MISMATCH_EXCEPTION.name(),"can't retry the request");

	}

    /**
     * Extracts a node id from the response's request id and removes the first member whose address
     * string equals it. With one '@' the id is the text before it, so n1@x gives n1. With several,
     * it is the text after the last '@' up to the first '_', so a@b@n2_7 gives n2. An id without
     * '@' makes substring(0, -1) throw StringIndexOutOfBoundsException.
     */
    private void removeMemberForResponseReceived(List<Address> members, String callId) {
        int firstOccurance = callId.indexOf("@");
        int anotherOccurance = callId.lastIndexOf("@");
        String nodeId = null;
        if(anotherOccurance == firstOccurance)
            nodeId = callId.substring(0,firstOccurance);
        else {
            String temp = callId.substring(anotherOccurance+1);
            nodeId = temp.substring(0,temp.indexOf("_"));
        }
        // Locks the list the timer task also reads, so a response arriving as the timer fires
        // cannot change the list mid-read.
        synchronized(members) {
        Iterator<Address> itr = members.iterator();
        while(itr.hasNext()) {
           Address member = itr.next();
           if(member.toString().equals(nodeId)){
                members.remove(member);
                break;
           }
        }
        }
    }

    /**
     * Fires once after the configured delay and logs the call id with every member still in the
     * shared list; it removes nothing itself.
     */
    public class CallMonitorTimerTask extends TimerTask {
        
        List<Address> addressList;
        String callId;
        
        CallMonitorTimerTask(List<Address> addressList, String id){
            this.addressList = addressList;
            this.callId = id;
        }
        
        @Override
        public void run() {
            synchronized(addressList) {
            if(addressList.size() > 0)
            	logger.info(callId + "Response not received from following nodes=" + addressList);
            }
        }
    }

    
	/**
	 * Sets the total to the merged row count and derives convertor-bearing measures from their
	 * intermediaries. For each rank measure, it sorts descending by the end of that measure's
	 * intermediary chain before adding the rank, so ranks follow that order.
	 */
	private void computeNonDisjointMeasures(QueryRequest distributedRequest,
			Set<IMeasure> distributedRankMeasures, AggregateTableData tableData) {
		tableData.setTotalNumberOfRows(tableData.getNumberOfRows());
		Set<IMeasure> intermediateMeasures = getNonDisjointMeasures(distributedRequest
				.getResponseMeasures());
		tableData.addMappedMeasures(intermediateMeasures, measureMap, this,
				distributedRequest);

		for (IMeasure iMeasure : distributedRankMeasures) {
			tableData.setSortProperty(getIntermediaryMeasure(iMeasure));
			tableData.setSortDirection(SortDirection.DSC);
			tableData.addRankMeasure(iMeasure);
		}
	}

	/**
	 * Builds a rank request whose data is the merged table cut down to the direct dimensions and
	 * immediate intermediaries of the rank measures. It runs that request through
	 * computeAggregateWithDistribution and merges the result back into the table under the
	 * original sort.
	 */
	private void computeDisjointRankMeasures(QueryRequest distributedRequest,
			SubQueryFilter subQueryFilter, Set<IMeasure> distributedRankMeasures,
			AggregateTableData tableData) {
		QueryRequest rankM1Request = new QueryRequest(distributedRequest);
		rankM1Request.setResponseMeasures(distributedRankMeasures);
		LinkedHashSet<IGenericDimension> convertToDirectDimensions = DataServiceUtil
				.convertToDirectDimensions(distributedRequest.getResponseDimensions(), dimensionsMap);
		rankM1Request.setTableData(tableData.getSubTableData(
				convertToDirectDimensions,
				getImmediateIntermediaryMeasures(distributedRankMeasures)));
		rankM1Request.setSortProperty(null);
		// isDisjoint false and prepareForRank false make the nested call take the non-disjoint
		// path without looking for rank measures again, so the recursion stops after one level.
		AggregateTableData currTable = computeAggregateWithDistribution(
				rankM1Request, false, subQueryFilter, false);
		currTable.setSortProperty(distributedRequest.getSortProperty());
		tableData.setSortProperty(distributedRequest.getSortProperty());
		tableData.setSortDirection(distributedRequest.getSortDirection());
		tableData.mergeData(currTable);
	}

	/**
	 * Resolves each measure to the end of its intermediary chain and leaves out null results.
	 */
	private Set<IMeasure> getIntermediaryMeasures(final Set<IMeasure> measures) {
		Set<IMeasure> rank1Measures = new HashSet<IMeasure>();
		for (IMeasure measure : measures) {
			IMeasure rank1Measure = getIntermediaryMeasure(measure);
			if (rank1Measure != null)
				rank1Measures.add(rank1Measure);
		}
		return rank1Measures;
	}

	/**
	 * Takes one step along each chain only. Every measure must have a measureMap entry, because
	 * getImmediateIntermediatoryMeasure dereferences it directly.
	 */
	private Set<IMeasure> getImmediateIntermediaryMeasures(
			final Set<IMeasure> measures) {
		Set<IMeasure> rank1Measures = new HashSet<IMeasure>();
		for (IMeasure measure : measures) {
			IMeasure rank1Measure = getImmediateIntermediatoryMeasure(measure);
			if (rank1Measure != null)
				rank1Measures.add(rank1Measure);
		}
		return rank1Measures;
	}

	/**
	 * A measure missing from measureMap makes this throw NullPointerException.
	 */
	private IMeasure getImmediateIntermediatoryMeasure(IMeasure iMeasure) {
		return measureMap.get(iMeasure).getIntermediaryMeasure();
	}

	/**
	 * Follows measureMap until a measure has no entry. Example: A maps to intermediary A1, A1 maps
	 * to A2, and A2 has no entry, so A2 is returned. A measure with no entry returns itself.
	 */
	private IMeasure getIntermediaryMeasure(IMeasure measure) {

		if (measureMap.get(measure) != null) {
			measure = measureMap.get(measure).getIntermediaryMeasure();
			return getIntermediaryMeasure(measure);
		} else
			return measure;
	}

	/**
	 * Every measure must be in measureConvertorMap; callers pass the output of
	 * getConvertibleMeasures, which ensures that.
	 */
	private Set<IMeasure> getIntermediaryConvertorMeasure(
			final Set<IMeasure> measures) {
		Set<IMeasure> rank1Measures = new HashSet<IMeasure>();
		for (IMeasure measure : measures) {
			IMeasure rank1Measure = measureConvertorMap.get(measure)
					.getIntermediaryMeasure();
			if (rank1Measure != null)
				rank1Measures.add(rank1Measure);
		}
		return rank1Measures;
	}

	/**
	 * For each measure with a convertor, adds its chain of convertor-bearing intermediaries,
	 * deepest first, and then the measure itself. Example: if A has a convertor with intermediary
	 * B, B has one with intermediary C, and C has none, the result is B then A. Measures without a
	 * convertor are left out.
	 */
	private Set<IMeasure> getNonDisjointMeasures(final Set<IMeasure> measures) {

		Set<IMeasure> nonDisjoint = new LinkedHashSet<IMeasure>();
		for (IMeasure measure : measures) {
			IGenericMeasure iGenericMeasure = measureMap.get(measure);
			if (iGenericMeasure != null
					&& iGenericMeasure.getConvertor() != null) {
				IMeasure rank1Measure = iGenericMeasure
						.getIntermediaryMeasure();
				LinkedHashSet<IMeasure> tempSet = getNonDisjointMeasure(rank1Measure);
				if (tempSet != null) {
					nonDisjoint.addAll(tempSet);
				}
				nonDisjoint.add(measure);
			}
		}
		return nonDisjoint;
	}

	/**
	 * Keeps, in input order, the measures whose measureConvertorMap entry exists and has a
	 * convertor.
	 */
	private Set<IMeasure> getConvertibleMeasures(final Set<IMeasure> measures) {
		Set<IMeasure> nonDisjoint = new LinkedHashSet<IMeasure>();
		for (IMeasure measure : measures) {
			IGenericMeasureConvertor iGenericMeasureConvertor = measureConvertorMap
					.get(measure);
			if (iGenericMeasureConvertor != null
					&& iGenericMeasureConvertor.getConvertor() != null) {
				nonDisjoint.add(measure);
			}
		}
		return nonDisjoint;
	}

	/**
	 * Returns null when the measure has no convertor, which ends the recursion. Otherwise it
	 * returns the chain below it with the measure appended, so the deepest convertor-bearing
	 * measure comes first.
	 */
	private LinkedHashSet<IMeasure> getNonDisjointMeasure(IMeasure measure) {
		// Get measures which are not disjoint for measure.
		IGenericMeasure iGenericMeasure = measureMap.get(measure);
		if (iGenericMeasure != null && iGenericMeasure.getConvertor() != null) {
			IMeasure rank1Measure = iGenericMeasure
					.getIntermediaryMeasure();
			LinkedHashSet<IMeasure> tempSet = getNonDisjointMeasure(rank1Measure);
			if (tempSet == null) {
				return Utility.asLinkedHashSet(measure);
			} else {
				tempSet.add(measure);
				return tempSet;
			}
		} else {
			return null;
		}
	}

	/**
	 * On a miss, computes the result and asks the policy whether to keep it. putIfAbsent lets an
	 * entry stored meanwhile by another thread stay, while this call still returns its own result.
	 * The cache size is cast to int for the policy input.
	 */
	private AggregateTableData getFromSubQueryCache(
			IQueryRequest queryRequest, SubQueryFilter subQueryFilter, boolean isTopQuery) {
		CachedQueryRequestKey key = new CachedQueryRequestKey(queryRequest, subQueryFilter);
		AggregateTableData aggregateResponse = subQueryCache.getIfPresent(key);
		if (aggregateResponse == null) {
			aggregateResponse = computeAggregate(queryRequest,
					subQueryFilter);
			boolean isRequestCacheable = subQueryCachePolicy.isCacheable(new SubQueryCachePolicyInput(key, aggregateResponse, isTopQuery, (int) subQueryCache.size()));
			if (isRequestCacheable) {
				subQueryCache.asMap().putIfAbsent(key, aggregateResponse);
			}
		}
		return aggregateResponse;
	}

	/**
	 * Swaps in a new empty cache; later lookups no longer see entries in the old instance.
	 */
	public void clearLocalSubQueryCache() {
		subQueryCache = initSubqueryCache();
	}

	/**
	 * Pairs a sub-query filter with the total record count the caller should use; -1 means no
	 * count was produced.
	 */
	static class SubQueryResult {
		SubQueryFilter subQueryFilter;
		int totalRecords;

		public SubQueryResult(SubQueryFilter subQueryFilter, int totalRecords) {
			this.subQueryFilter = subQueryFilter;
			this.totalRecords = totalRecords;
		}
	}
	
	/**
	 * Returns a copy carrying the filter request of the given sub-query filter; the input request
	 * is not changed.
	 */
	private QueryRequest applySubQueryFilter(QueryRequest request, SubQueryFilter subQueryFilter) {
		FilterRequest filterRequest = subQueryFilter.getFilterRequest();
        	QueryRequest dupRequest = new QueryRequest(request);
        	dupRequest.setFilterRequest(filterRequest);
        	return dupRequest;
	}

	/**
	 * Null or invalid table data becomes an empty time-series response with the requested
	 * dimensions and measures.
	 */
	public ITimeseriesResponse servTimeseries(IQueryRequest request) {
		// Setting request data type
		request.setRequestDataType(RequestDataType.TimeSeries);
		TimeseriesTableData timeseriesResponse = servTimeseriesTableData(request);
		if (timeseriesResponse != null && !timeseriesResponse.isInvalidData()) {
			return timeseriesResponse.convertToTimseriesResponse(request.getResponseDimensions(), request.getResponseMeasures());
		}
		return emptyTimeseriesResponse(request);
	}

	/**
	 * Follows the same steps as servAggregateTableData but computes a time series for the top
	 * query and does not use the sub-query cache for it; nested queries still go through
	 * getRootFilter and its cache.
	 */
	public TimeseriesTableData servTimeseriesTableData(IQueryRequest request) {
		// Setting request data type
		request.setRequestDataType(RequestDataType.TimeSeries);
		// Passing request to query optimizer
		IQueryRequest requestToServe = queryOptimizer.optimizeQuery(request,
				RequestDataType.TimeSeries);
		// If request is not feasible then returning null.
		if (requestToServe == null) {
			return null;
		}
		// Converting request to list of notified queries
		List<IQueryRequest> queryList = DataServiceUtil.convertRequestToList(requestToServe, new ArrayList<IQueryRequest>());
		// Deciding where to use authorization service results in notified queries depending on query mode
		boolean useAuthServiceInSubQueries = !request.isSearchQuery();
		// Getting root subQuery filter from notified queries
		SubQueryResult result = getRootFilter(queryList, useAuthServiceInSubQueries);
		SubQueryFilter subQueryfilter = result.subQueryFilter;
		// If result is invalid then returning null
		if (subQueryfilter.isInvalidFilter()) {
			return null;
		}
		IQueryRequest topqueryRequest = queryList.get(0);
		// Multiplying filter obtained from root subquery filter with filter from notified query
		subQueryfilter.multiplyFilters(DataServiceUtil.convertToFlowReadableFilterMap(topqueryRequest.getFilterRequest()));
		// Setting filter request of notified query with multiplied filter from subquery filter with filter of notified query
		topqueryRequest.setFilterRequest(subQueryfilter.getFilterRequest());
		TimeseriesTableData timeseriesResponse = computeTimeseries(topqueryRequest, subQueryfilter);
                return timeseriesResponse;
	}
	
	/**
	 * Copies the requested dimensions and measures and supplies no time points.
	 */
	private TimeseriesResponse emptyTimeseriesResponse(IQueryRequest request) {
		return new TimeseriesResponse(new ArrayList<IGenericDimension>(request.getResponseDimensions()),
				new ArrayList<IMeasure>(request.getResponseMeasures()),
				new ArrayList<Long>());
	}
	
	/**
	 * Rewrites the flow request's measure list, keeping its order: convertible measures are
	 * removed and their intermediaries appended. Example: [A, B, C] with B convertible through B1
	 * becomes [A, C, B1].
	 */
	private void replaceGenericMeasureConvertor(Request reqFlow) {
		Set<IMeasure> requestMeasureSet = new HashSet<IMeasure>(
				reqFlow.getMeasures());
		Set<IMeasure> processedMeasures = getConvertibleMeasures(requestMeasureSet);
		if (processedMeasures.size() > 0) {
			Set<IMeasure> toBeProcessedMeasures = getIntermediaryConvertorMeasure(processedMeasures);
			List<IMeasure> respMeasureNew = new LinkedList<IMeasure>(
					reqFlow.getMeasures());
			respMeasureNew.removeAll(processedMeasures);
			respMeasureNew.addAll(toBeProcessedMeasures);
			reqFlow.setMeasures(respMeasureNew);
		}
	}
	
	/**
	 * Mirrors computeAggregate for time series, with the same cluster check, counter pairing,
	 * filter computation, cube lookup, bin validation and convertor substitution. It does not
	 * handle sorting on convertible measures.
	 */
	private TimeseriesTableData computeTimeseries(IQueryRequest request,
			SubQueryFilter subQueryfilter) {
		DataServiceUtil.isValidClusterState(Utility.isSchedulerSession(), request.isLockAcquired());
		RubixDistribution.getInstance().increaseRubixRequestCounter();
		try {
		QueryRequest req = null;
		Function<IQueryRequest, Request> requestConvertFunction = DataServiceUtil
				.getRequestConvertFunction(
						RequestDataType.TimeSeries,
						new HashSet<IGenericDimension>());
		Request reqFlow = requestConvertFunction.apply(request);

		replaceGenericMeasureConvertor(reqFlow);

		// Computing Filters using Direct Filters and Navigator Filters.
		SubQueryFilter computedFilters= DataServiceUtil.computeFilters(
				request, subQueryfilter, searchService_,
				dimensionNameMap_);
		// No rows can match, so invalid table data is returned; the finally block still lowers the
		// counter.
		if (computedFilters.isInvalidFilter())
			return TimeseriesTableData.newInvalidTimeseriesTableData();
		reqFlow.setFilterRequest(computedFilters.getFilterRequest());

		Collection<ICube> cubeCollection = flow_.getCube(reqFlow);
		// Only the first cube is used, as in computeAggregate.
		ICube cube_ = cubeCollection.iterator().next();
		validateBinSource(reqFlow, cube_);
		req = new QueryRequest(request);
		Set<IMeasure> processedMeasures = getConvertibleMeasures(request
				.getResponseMeasures());
		if (processedMeasures.size() > 0) {
			Set<IMeasure> toBeProcessedMeasures = getIntermediaryConvertorMeasure(processedMeasures);

			Set<IMeasure> respMeasureNew = new HashSet<IMeasure>(req.getResponseMeasures());

			respMeasureNew.removeAll(processedMeasures);
			respMeasureNew.addAll(toBeProcessedMeasures);
			req.setResponseMeasures(respMeasureNew);
		}

		LinkedHashSet<IDimension> distributionKeys = cube_
				.getDistributionKeys();

		TimeseriesTableData timeseriesResponse;
		if (!Utility.isNullOrEmpty(distributionKeys)) {
			boolean isDisjoint = DataServiceUtil.isDisjoint(reqFlow
					.getDimensions(), distributionKeys);
			timeseriesResponse = computeTimeseriesWithDistribution(req, computedFilters,
					isDisjoint);
		} else{
			timeseriesResponse = computeTimeseriesLocally(req,
					computedFilters);
		}
		if (processedMeasures.size() > 0) {
			timeseriesResponse.addMappedMeasureConvertor(
					processedMeasures, measureConvertorMap, this, req);
		}
		return timeseriesResponse;
		} finally {
			RubixDistribution.getInstance().decreaseRubixRequestCounter();
		}
	}

	/**
	 * Runs the single time-series query on this node, after making sure the thread has logging
	 * context.
	 */
	private TimeseriesTableData computeTimeseriesLocally(
			IQueryRequest queryRequest, SubQueryFilter subQueryFilter) {
		//Sets logging info in thread local if not already present.
		setIfLoggingWrapperNotAvailable();
		return IntermediaryQueryExecutor.getInstance().computeTimeseries(
				Lists.newArrayList(queryRequest), subQueryFilter);
	}

	/**
	 * Distributed time-series counterpart of computeAggregateWithDistribution, with no top-K, rank
	 * handling, response filters, sorting or trimming. Tasks go to every member, results are
	 * merged, and intermediary measures are mapped back. A topology mismatch leads to a retry
	 * under the same rules.
	 */
	public TimeseriesTableData computeTimeseriesWithDistribution(IQueryRequest request,
			SubQueryFilter subQueryFilter, boolean isDisjoint) {
		setIfLoggingWrapperNotAvailable();

		QueryRequest distributedRequest = new QueryRequest(request);
		Set<IMeasure> distributedMeasures = getDisjointDistributedMeasures(distributedRequest
				.getResponseMeasures());

		// An empty rank set means no rank rewriting is done for time series.
		Collection<IQueryRequest> requestList = prepareRequestForRemote(
				distributedRequest, isDisjoint, Utility.asLinkedHashSet(),
				distributedMeasures);
		TimeseriesExecutorTask queryTasks = new TimeseriesExecutorTask(requestList, subQueryFilter, HttpUtils.getLoginInfo());
		// Submit distributed task for query and retry while the topology moves ahead after a topology exception in one of the members
		boolean isQueryServed = false;
		boolean isFirstTry = true;
		int exceptionTopologyId=-1;
		List<Future<TimeseriesTableData>> responseList = null;
		while(!isQueryServed){ 
			RubixDistribution.getInstance().waitForRehashToComplete(requestList.iterator().next().isLockAcquired());
			int currentTopologyId=RubixDistribution.getInstance().getTopologyId(); 

			if(!isFirstTry){  
				int requestTopologyId=queryTasks.getTopologyId();

				// Example: with request topology 5 and exception topology 6, a current topology of
				// 6 retries, while 5 throws.
				if(currentTopologyId<=requestTopologyId || currentTopologyId<exceptionTopologyId){// retry only when the current topology is newer than the request topology and not older than the exception topology
				   throw new TopologyMismatchException(RubixExceptionConstants.TOPOLOGY_MISMATCH_EXCEPTION.name()
					,"can't retry the request, requestTopologyId="+ requestTopologyId
					+ " currentTopologyId="+currentTopologyId
					+ " exceptionTopologyId="+exceptionTopologyId,currentTopologyId);
				}
			}
			isFirstTry=false;
			queryTasks.setTopologyId(currentTopologyId);

			List<Address> members = Lists.newArrayList(RubixDistribution.getInstance().getMembers());
			logger.info("Current active members in the cluster =" + members.toString());
			TimerTask task = new CallMonitorTimerTask(members, RubixDistribution.getInstance().getCallId());
			Utility.getTimerService().schedule(task, 1000 * 60 * RubixProperties.DistributionResponseDelayInterval.getIntValue());

			responseList = null;
			// Scheduler queries pass SchedulerQueryTimeout as the wait limit.
			if(Utility.isSchedulerQuery(request.getQueryRequestMode())) {
				responseList = RubixDistribution.getInstance().submitEverywhere(queryTasks ,RubixProperties.SchedulerQueryTimeout.getLongValue());
			} else {
				responseList = RubixDistribution.getInstance().submitEverywhere(queryTasks);
			}
			// Merge the response from different nodes
			boolean firstIteration = true;
			TimeseriesTableData tableData = new TimeseriesTableData();
			try{
				for (Future<TimeseriesTableData> response : responseList) {
					TimeseriesTableData tempTableData = response.get();
					// A null response ends the query with IllegalStateException; it is not
					// retried.
					if(tempTableData == null)
		        		throw new IllegalStateException("Invalid response received " + tableData);
					logger.info("Response returned for id={} totalRecords={}", tempTableData.getRequestId(), tempTableData.getNumberOfRows());
					// The sender is removed from the monitored list before the validity check, so
					// invalid responses also count as replies.
					removeMemberForResponseReceived(members, tempTableData.getRequestId());
					// Cancel the timerTask if all the nodes have replied
					if(members.size() == 0)
						task.cancel();
					// Only valid tables are merged; the first becomes the base.
					if (!tempTableData.isInvalidData()) {
						if(firstIteration) {
							tableData = tempTableData;
							firstIteration = false;
						}
						else{	
                                                    tableData.mergeData(tempTableData);
                                                }
					}
				}
			    } catch (ExecutionException e) {
				task.cancel();
				TopologyMismatchException topologyMismatchException = Utility.getTopologyMismatchException(e);
				if(topologyMismatchException!=null){
					logger.warn("Topology mismatch between request topology{} and node topology{}, retrying ",
							queryTasks.getTopologyId(),topologyMismatchException.getTopologyId());
					exceptionTopologyId=topologyMismatchException.getTopologyId();
					continue; // change the request topology for retry, in case of topology mismatch
				} else {
					Utility.throwIfRubixException(e);
					throw new RuntimeException(e);
				}
			}
			catch (InterruptedException e) {
				task.cancel();
				Utility.throwIfRubixException(e);
				throw new RuntimeException(e);
			}
			isQueryServed = true;
			try {
					QueryRequest transformerRequest2 = applySubQueryFilter(distributedRequest,
						subQueryFilter);
					transformerRequest2.setCopyTotalRecords(false);
                  // Maps intermediaries back only when the merged table is valid; otherwise the
                  // table is marked invalid, and servTimeseries turns that into an empty response.
                  if (!tableData.isInvalidData()) {
                  	if(!isDisjoint) {
                  		Set<IMeasure> intermediateMeasures = getNonDisjointMeasures(transformerRequest2
                  		.getResponseMeasures());
                  		tableData.addMappedMeasures(intermediateMeasures,
                  			measureMap, this, transformerRequest2);
                  	}
                  	if (distributedMeasures.size() > 0) {
                  		tableData.addMappedMeasures(distributedMeasures,
                  			measureMap, this, transformerRequest2);
            }
                  } else {
                      tableData.markDataInvalid();
                  }
			      return tableData;
                           } catch (Exception e) {
				Utility.throwIfRubixException(e);
				throw new RuntimeException(e);
			   }
		}
		throw new RubixException(RubixExceptionConstants.TOPOLOGY_MISMATCH_EXCEPTION.name(),"can't retry the request");
	}

	// Bodies invoked by the around-closures of the tracing aspect: each makes the one call its
	// join point names on the target.
	static final LoadingCache<CachedQueryRequestKey, AggregateTableData> initSubqueryCache_aroundBody0(DataService dataService,
			DataService target, JoinPoint joinPoint) {
		// Builds a new cache on each call, so every call gives an empty cache.
		return target.initSubqueryCache();
	}

	static final AggregateTableData servAggregateTableData_aroundBody2(DataService dataService, DataService target,
			IQueryRequest request, JoinPoint joinPoint) {
		return target.servAggregateTableData(request);
	}

	static final AggregateResponse emptyAggregateResponse_aroundBody4(DataService dataService, DataService target,
			IQueryRequest request, JoinPoint joinPoint) {
		return target.emptyAggregateResponse(request);
	}

	static final SubQueryResult getRootFilter_aroundBody6(DataService dataService, DataService target,
			List queryList, boolean useAuthService, JoinPoint joinPoint) {
		return target.getRootFilter(queryList, useAuthService);
	}

	static final AggregateTableData getFromSubQueryCache_aroundBody8(DataService dataService, DataService target,
			IQueryRequest queryRequest, SubQueryFilter subQueryFilter, boolean isTopQuery, JoinPoint joinPoint) {
		return target.getFromSubQueryCache(queryRequest, subQueryFilter, isTopQuery);
	}

	static final SubQueryResult computeSubQueryFilter_aroundBody10(DataService dataService, DataService target,
			IQueryRequest currRequest, SubQueryFilter filter, JoinPoint joinPoint) {
		return target.computeSubQueryFilter(currRequest, filter);
	}

	static final SubQueryFilter processFilter_aroundBody12(DataService dataService, DataService target,
			SubQueryFilter subQueryfilter, IQueryRequest currNestRequest, IGenericConfig genericConfig_,
			JoinPoint joinPoint) {
		return target.processFilter(subQueryfilter, currNestRequest, genericConfig_);
	}

	static final void replaceGenericMeasureConvertor_aroundBody14(DataService dataService, DataService target,
			Request reqFlow, JoinPoint joinPoint) {
		target.replaceGenericMeasureConvertor(reqFlow);
	}

	/**
	 * Here the target is a Flow, so the call goes to getCube on the flow rather than to this
	 * class.
	 */
	static final Collection<ICube> getCube_aroundBody16(DataService dataService, Flow target, IRequest request,
			JoinPoint joinPoint) {
		return target.getCube(request);
	}

	static final boolean validateBinSource_aroundBody18(DataService dataService, DataService target, Request request,
			ICube cube, JoinPoint joinPoint) {
		return target.validateBinSource(request, cube);
	}

	static final Set<IMeasure> getConvertibleMeasures_aroundBody20(DataService dataService, DataService target,
			Set measures, JoinPoint joinPoint) {
		return target.getConvertibleMeasures(measures);
	}

	static final Set<IMeasure> getIntermediaryConvertorMeasure_aroundBody22(DataService dataService,
			DataService target, Set measures, JoinPoint joinPoint) {
		return target.getIntermediaryConvertorMeasure(measures);
	}

	static final AggregateTableData computeAggregateWithDistribution_aroundBody24(DataService dataService,
			DataService target, IQueryRequest request, boolean isDisjoint, SubQueryFilter subQueryFilter,
			boolean prepareForRank, JoinPoint joinPoint) {
		return target.computeAggregateWithDistribution(request, isDisjoint, subQueryFilter, prepareForRank);
	}

	static final AggregateTableData computeAggregateLocally_aroundBody26(DataService dataService, DataService target,
			IQueryRequest queryRequest, SubQueryFilter subQueryFilter, JoinPoint joinPoint) {
		return target.computeAggregateLocally(queryRequest, subQueryFilter);
	}

	static final AggregateTableData getFromSubQueryCache_aroundBody28(DataService dataService, DataService target,
			IQueryRequest queryRequest, SubQueryFilter subQueryFilter, boolean isTopQuery, JoinPoint joinPoint) {
		return target.getFromSubQueryCache(queryRequest, subQueryFilter, isTopQuery);
	}

	static final void setIfLoggingWrapperNotAvailable_aroundBody30(DataService dataService, DataService target,
			JoinPoint joinPoint) {
		target.setIfLoggingWrapperNotAvailable();
	}

	/**
	 * The target is the Flow; the call returns its measure processor map, which rank detection
	 * reads.
	 */
	static final IMeasureProcessorMap getMeasureProcessorMap_aroundBody32(DataService dataService, Flow target,
			JoinPoint joinPoint) {
		return target.getMeasureProcessorMap();
	}

	static final Set<IMeasure> getIntermediaryMeasures_aroundBody34(DataService dataService, DataService target,
			Set measures, JoinPoint joinPoint) {
		return target.getIntermediaryMeasures(measures);
	}

	/**
	 * replace has several bodies differing only in their numeric suffix; each makes the same call
	 * with the same arguments.
	 */
	static final QueryRequest replace_aroundBody36(DataService dataService, DataService target, QueryRequest request,
			Set removeMeasures, Set addMeasures, JoinPoint joinPoint) {
		return target.replace(request, removeMeasures, addMeasures);
	}

	static final Set<IMeasure> getNonDisjointMeasures_aroundBody38(DataService dataService, DataService target,
			Set measures, JoinPoint joinPoint) {
		return target.getNonDisjointMeasures(measures);
	}

	static final Set<IMeasure> getIntermediaryMeasures_aroundBody40(DataService dataService, DataService target,
			Set measures, JoinPoint joinPoint) {
		return target.getIntermediaryMeasures(measures);
	}

	static final Set<IMeasure> getDoubleMeasures_aroundBody42(DataService dataService, DataService target,
			Set measureSet, JoinPoint joinPoint) {
		return target.getDoubleMeasures(measureSet);
	}

	static final QueryRequest replace_aroundBody44(DataService dataService, DataService target, QueryRequest request,
			Set removeMeasures, Set addMeasures, JoinPoint joinPoint) {
		return target.replace(request, removeMeasures, addMeasures);
	}

	static final Set<IMeasure> getImmediateIntermediaryMeasures_aroundBody46(DataService dataService,
			DataService target, Set measures, JoinPoint joinPoint) {
		return target.getImmediateIntermediaryMeasures(measures);
	}

	static final QueryRequest replace_aroundBody48(DataService dataService, DataService target, QueryRequest request,
			Set removeMeasures, Set addMeasures, JoinPoint joinPoint) {
		return target.replace(request, removeMeasures, addMeasures);
	}

	static final Set<IMeasure> getImmediateIntermediaryMeasures_aroundBody50(DataService dataService,
			DataService target, Set measures, JoinPoint joinPoint) {
		return target.getImmediateIntermediaryMeasures(measures);
	}

	static final QueryRequest replace_aroundBody52(DataService dataService, DataService target, QueryRequest request,
			Set removeMeasures, Set addMeasures, JoinPoint joinPoint) {
		return target.replace(request, removeMeasures, addMeasures);
	}

	static final IMeasure getImmediateIntermediatoryMeasure_aroundBody54(DataService dataService, DataService target,
			IMeasure iMeasure, JoinPoint joinPoint) {
		return target.getImmediateIntermediatoryMeasure(iMeasure);
	}

	/**
	 * executePhase has three bodies, one per top-K phase value passed in; all make the same call.
	 */
	static final AggregateExecutorTaskResponse executePhase_aroundBody56(DataService dataService, DataService target,
			Collection requests, SubQueryFilter subQueryFilter, int phase, DistributedComputingParams params,
			ITopKConvertor convertor, JoinPoint joinPoint) {
		return target.executePhase(requests, subQueryFilter, phase, params, convertor);
	}

	static final AggregateExecutorTaskResponse executePhase_aroundBody58(DataService dataService, DataService target,
			Collection requests, SubQueryFilter subQueryFilter, int phase, DistributedComputingParams params,
			ITopKConvertor convertor, JoinPoint joinPoint) {
		return target.executePhase(requests, subQueryFilter, phase, params, convertor);
	}

	static final AggregateExecutorTaskResponse executePhase_aroundBody60(DataService dataService, DataService target,
			Collection requests, SubQueryFilter subQueryFilter, int phase, DistributedComputingParams params,
			ITopKConvertor convertor, JoinPoint joinPoint) {
		return target.executePhase(requests, subQueryFilter, phase, params, convertor);
	}

	/**
	 * The target is the table being merged into and the argument is the table merged from.
	 */
	static final void mergeData_aroundBody62(DataService dataService, AggregateTableData target,
			AbstractTableData tableData, JoinPoint joinPoint) {
		target.mergeData(tableData);
	}

	static final void mergeData_aroundBody64(DataService dataService, AggregateTableData target,
			AbstractTableData tableData, JoinPoint joinPoint) {
		target.mergeData(tableData);
	}

	/**
	 * Passes the convertor through unchanged; top-K only runs when the sort measure's convertor
	 * implements ITopKConvertor.
	 */
	static final TopKResult computeTopKResult_aroundBody66(DataService dataService, DataService target,
			IQueryRequest request, SubQueryFilter subQueryFilter, ITopKConvertor measureConvertor,
			JoinPoint joinPoint) {
		return target.computeTopKResult(request, subQueryFilter, measureConvertor);
	}

	static final Set<IMeasure> getDisjointDistributedMeasures_aroundBody68(DataService dataService,
			DataService target, Set measures, JoinPoint joinPoint) {
		return target.getDisjointDistributedMeasures(measures);
	}

	static final IMeasureProcessorMap getMeasureProcessorMap_aroundBody70(DataService dataService, Flow target,
			JoinPoint joinPoint) {
		return target.getMeasureProcessorMap();
	}

	static final Collection<IQueryRequest> prepareRequestForRemote_aroundBody72(DataService dataService,
			DataService target, QueryRequest distributedRequest, boolean isDisjoint, Set rankMeasures,
			Set distributedMeasures, JoinPoint joinPoint) {
		return target.prepareRequestForRemote(distributedRequest, isDisjoint, rankMeasures, distributedMeasures);
	}

	/**
	 * The members list passed here is the same list the timer task reads, so removal must keep its
	 * synchronized block.
	 */
	static final void removeMemberForResponseReceived_aroundBody74(DataService dataService, DataService target,
			List members, String callId, JoinPoint joinPoint) {
		target.removeMemberForResponseReceived(members, callId);
	}

	static final void mergeData_aroundBody76(DataService dataService, AggregateTableData target,
			AbstractTableData tableData, JoinPoint joinPoint) {
		target.mergeData(tableData);
	}

	static final QueryRequest applySubQueryFilter_aroundBody78(DataService dataService, DataService target,
			QueryRequest request, SubQueryFilter subQueryFilter, JoinPoint joinPoint) {
		return target.applySubQueryFilter(request, subQueryFilter);
	}

	static final void computeNonDisjointMeasures_aroundBody80(DataService dataService, DataService target,
			QueryRequest distributedRequest, Set distributedRankMeasures, AggregateTableData tableData,
			JoinPoint joinPoint) {
		target.computeNonDisjointMeasures(distributedRequest, distributedRankMeasures, tableData);
	}

	static final void computeDisjointRankMeasures_aroundBody82(DataService dataService, DataService target,
			QueryRequest distributedRequest, SubQueryFilter subQueryFilter, Set distributedRankMeasures,
			AggregateTableData tableData, JoinPoint joinPoint) {
		target.computeDisjointRankMeasures(distributedRequest, subQueryFilter, distributedRankMeasures, tableData);
	}

	static final Set<IMeasure> getNonDisjointMeasures_aroundBody84(DataService dataService, DataService target,
			Set measures, JoinPoint joinPoint) {
		return target.getNonDisjointMeasures(measures);
	}

	static final IMeasure getIntermediaryMeasure_aroundBody86(DataService dataService, DataService target,
			IMeasure measure, JoinPoint joinPoint) {
		return target.getIntermediaryMeasure(measure);
	}

	static final Set<IMeasure> getImmediateIntermediaryMeasures_aroundBody88(DataService dataService,
			DataService target, Set measures, JoinPoint joinPoint) {
		return target.getImmediateIntermediaryMeasures(measures);
	}

	/**
	 * Covers the nested call from computeDisjointRankMeasures as well as the first call; both
	 * reach the same method.
	 */
	static final AggregateTableData computeAggregateWithDistribution_aroundBody90(DataService dataService,
			DataService target, IQueryRequest request, boolean isDisjoint, SubQueryFilter subQueryFilter,
			boolean prepareForRank, JoinPoint joinPoint) {
		return target.computeAggregateWithDistribution(request, isDisjoint, subQueryFilter, prepareForRank);
	}

	static final void mergeData_aroundBody92(DataService dataService, AggregateTableData target,
			AbstractTableData tableData, JoinPoint joinPoint) {
		target.mergeData(tableData);
	}

	static final void setIfLoggingWrapperNotAvailable_aroundBody94(DataService dataService, DataService target,
			JoinPoint joinPoint) {
		target.setIfLoggingWrapperNotAvailable();
	}

	static final Set<IMeasure> getDisjointDistributedMeasures_aroundBody96(DataService dataService,
			DataService target, Set measures, JoinPoint joinPoint) {
		return target.getDisjointDistributedMeasures(measures);
	}

	static final Collection<IQueryRequest> prepareRequestForRemote_aroundBody98(DataService dataService,
			DataService target, QueryRequest distributedRequest, boolean isDisjoint, Set rankMeasures,
			Set distributedMeasures, JoinPoint joinPoint) {
		return target.prepareRequestForRemote(distributedRequest, isDisjoint, rankMeasures, distributedMeasures);
	}

	static final void removeMemberForResponseReceived_aroundBody100(DataService dataService, DataService target,
			List members, String callId, JoinPoint joinPoint) {
		target.removeMemberForResponseReceived(members, callId);
	}

	/**
	 * The target is a time-series table; the merge is made without summing row totals.
	 */
	static final void mergeData_aroundBody102(DataService dataService, TimeseriesTableData target,
			AbstractTableData tableData, JoinPoint joinPoint) {
		target.mergeData(tableData);
	}

	static final QueryRequest applySubQueryFilter_aroundBody104(DataService dataService, DataService target,
			QueryRequest request, SubQueryFilter subQueryFilter, JoinPoint joinPoint) {
		return target.applySubQueryFilter(request, subQueryFilter);
	}

	static final Set<IMeasure> getNonDisjointMeasures_aroundBody106(DataService dataService, DataService target,
			Set measures, JoinPoint joinPoint) {
		return target.getNonDisjointMeasures(measures);
	}

	static final TimeseriesTableData servTimeseriesTableData_aroundBody108(DataService dataService,
			DataService target, IQueryRequest request, JoinPoint joinPoint) {
		return target.servTimeseriesTableData(request);
	}

	static final TimeseriesResponse emptyTimeseriesResponse_aroundBody110(DataService dataService,
			DataService target, IQueryRequest request, JoinPoint joinPoint) {
		return target.emptyTimeseriesResponse(request);
	}

	static final SubQueryResult getRootFilter_aroundBody112(DataService dataService, DataService target,
			List queryList, boolean useAuthService, JoinPoint joinPoint) {
		return target.getRootFilter(queryList, useAuthService);
	}

	/**
	 * Like the others, this body passes its arguments through unchanged to the target.
	 */
	static final TimeseriesTableData computeTimeseries_aroundBody114(DataService dataService, DataService target,
			IQueryRequest request, SubQueryFilter subQueryfilter, JoinPoint joinPoint) {
		return target.computeTimeseries(request, subQueryfilter);
	}

	static final Set<IMeasure> getConvertibleMeasures_aroundBody116(DataService dataService, DataService target,
			Set measures, JoinPoint joinPoint) {
		return target.getConvertibleMeasures(measures);
	}

	static final Set<IMeasure> getIntermediaryConvertorMeasure_aroundBody118(DataService dataService,
			DataService target, Set measures, JoinPoint joinPoint) {
		return target.getIntermediaryConvertorMeasure(measures);
	}

	static final void replaceGenericMeasureConvertor_aroundBody120(DataService dataService, DataService target,
			Request reqFlow, JoinPoint joinPoint) {
		target.replaceGenericMeasureConvertor(reqFlow);
	}

	static final Collection<ICube> getCube_aroundBody122(DataService dataService, Flow target, IRequest request,
			JoinPoint joinPoint) {
		return target.getCube(request);
	}

	static final boolean validateBinSource_aroundBody124(DataService dataService, DataService target,
			Request request, ICube cube, JoinPoint joinPoint) {
		return target.validateBinSource(request, cube);
	}

	static final Set<IMeasure> getConvertibleMeasures_aroundBody126(DataService dataService, DataService target,
			Set measures, JoinPoint joinPoint) {
		return target.getConvertibleMeasures(measures);
	}

	static final Set<IMeasure> getIntermediaryConvertorMeasure_aroundBody128(DataService dataService,
			DataService target, Set measures, JoinPoint joinPoint) {
		return target.getIntermediaryConvertorMeasure(measures);
	}

	/**
	 * The argument order here matches computeTimeseriesWithDistribution: request, filter, then the
	 * disjoint flag.
	 */
	static final TimeseriesTableData computeTimeseriesWithDistribution_aroundBody130(DataService dataService,
			DataService target, IQueryRequest request, SubQueryFilter subQueryFilter, boolean isDisjoint,
			JoinPoint joinPoint) {
		return target.computeTimeseriesWithDistribution(request, subQueryFilter, isDisjoint);
	}

	static final TimeseriesTableData computeTimeseriesLocally_aroundBody132(DataService dataService,
			DataService target, IQueryRequest queryRequest, SubQueryFilter subQueryFilter, JoinPoint joinPoint) {
		return target.computeTimeseriesLocally(queryRequest, subQueryFilter);
	}

	static final IMeasure getIntermediaryMeasure_aroundBody134(DataService dataService, DataService target,
			IMeasure measure, JoinPoint joinPoint) {
		return target.getIntermediaryMeasure(measure);
	}

	static final IMeasure getImmediateIntermediatoryMeasure_aroundBody136(DataService dataService,
			DataService target, IMeasure iMeasure, JoinPoint joinPoint) {
		return target.getImmediateIntermediatoryMeasure(iMeasure);
	}

	static final IMeasure getImmediateIntermediatoryMeasure_aroundBody138(DataService dataService,
			DataService target, IMeasure iMeasure, JoinPoint joinPoint) {
		return target.getImmediateIntermediatoryMeasure(iMeasure);
	}

	static final IMeasure getIntermediaryMeasure_aroundBody140(DataService dataService, DataService target,
			IMeasure measure, JoinPoint joinPoint) {
		return target.getIntermediaryMeasure(measure);
	}

	static final LinkedHashSet<IMeasure> getNonDisjointMeasure_aroundBody142(DataService dataService,
			DataService target, IMeasure measure, JoinPoint joinPoint) {
		return target.getNonDisjointMeasure(measure);
	}

	static final LinkedHashSet<IMeasure> getNonDisjointMeasure_aroundBody144(DataService dataService,
			DataService target, IMeasure measure, JoinPoint joinPoint) {
		return target.getNonDisjointMeasure(measure);
	}

	static final AggregateTableData computeAggregate_aroundBody146(DataService dataService, DataService target,
			IQueryRequest request, SubQueryFilter subQueryfilter, JoinPoint joinPoint) {
		return target.computeAggregate(request, subQueryfilter);
	}

	/**
	 * A second body for initSubqueryCache; like the first, it returns a fresh cache and carries no
	 * old entries over.
	 */
	static final LoadingCache<CachedQueryRequestKey, AggregateTableData> initSubqueryCache_aroundBody148(DataService dataService,
			DataService target, JoinPoint joinPoint) {
		return target.initSubqueryCache();
	}
}
