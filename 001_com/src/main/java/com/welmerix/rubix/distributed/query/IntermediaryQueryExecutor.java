/*
 * Runs batches of query requests through a configured workflow and builds aggregate or timeseries
 * tables from the results. A single shared instance is created when the class is initialised, and
 * its constructor pulls the flow, dimension definitions, measure processor map and authorisation
 * config from the configuration factory, so that factory must be ready before first use. Each
 * compute method converts every query request into a workflow Request that carries the sub-query
 * filter, then executes the flow and turns the response into table data. The first table collects
 * every later one through mergeData and is stamped with the current thread's transaction id.
 */
package com.welmerix.rubix.distributed.query;

import com.welmerix.rubix.authorize.AuthorisationService;
import com.welmerix.rubix.authorize.IAuthoriseConfig;
import com.welmerix.rubix.configuration.ConfigFactory;
import com.welmerix.rubix.configuration.IGenericConfig;
import com.welmerix.rubix.configuration.RubixProperties;
import com.welmerix.rubix.core.ICubeProperty;
import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.core.distribution.RubixDistribution;
import com.welmerix.rubix.logging.util.RubixThreadLocal;
import com.welmerix.rubix.parameters.FilterRequest;
import com.welmerix.rubix.query.IGenericDimension;
import com.welmerix.rubix.query.IQueryRequest;
import com.welmerix.rubix.query.SortDirection;
import com.welmerix.rubix.query.SubQueryFilter;
import com.welmerix.rubix.query.data.AggregateTableData;
import com.welmerix.rubix.query.data.IExcludedDimensionValuesLoader;
import com.welmerix.rubix.query.data.TimeseriesTableData;
import com.welmerix.rubix.util.ConverterService;
import com.welmerix.rubix.util.Utility;
import com.welmerix.rubix.workflow.Flow;
import com.welmerix.rubix.workflow.IMeasureProcessorMap;
import com.welmerix.rubix.workflow.ReqParamKey;
import com.welmerix.rubix.workflow.Request;
import com.welmerix.rubix.workflow.RequestDataType;
import com.welmerix.rubix.workflow.Response;
import com.welmerix.rubix.workflow.TimeSeriesCompleter;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.collections.CollectionUtils;

public class IntermediaryQueryExecutor {
	
	private Flow flow;
	private IMeasureProcessorMap measureProcessorMap;
	/**
	 * Built once from the configured generic dimensions and shared by every table-building call;
	 * the getter hands out this same map.
	 */
	private Map<IDimension, IGenericDimension> dimensionsMap;
	private IAuthoriseConfig authoriseConfig;
	
	/**
	 * Created in the constructor from the authorisation config and the converter service bean.
	 */
	AuthorisationService authorisationService;
	
	/**
	 * Eager instance: the constructor runs when the class is initialised, so any failure to fetch
	 * a bean surfaces at that point.
	 */
	private static IntermediaryQueryExecutor intermediaryQueryExecutor = new IntermediaryQueryExecutor();
	
	public static IntermediaryQueryExecutor getInstance() {
		return intermediaryQueryExecutor;
	}
	
	private IntermediaryQueryExecutor() {
		IGenericConfig config = ConfigFactory.getInstance().getBean(IGenericConfig.class);
		Set<IGenericDimension> dimensions = config.getGenericDimensions();
		flow = ConfigFactory.getInstance().getBean(Flow.class);
		dimensionsMap = Utility.createDimensionsMap(dimensions);
		measureProcessorMap = ConfigFactory.getInstance().getBean(IMeasureProcessorMap.class);
		authoriseConfig = ConfigFactory.getInstance().getBean(IAuthoriseConfig.class);
		authorisationService = new AuthorisationService(authoriseConfig,  ConfigFactory.getInstance().getBean(ConverterService.class));
	}
	
	public AggregateTableData computeAggregate(Collection<IQueryRequest> queryRequests, SubQueryFilter subQueryFilter) {
		// The matching decrement is in the finally block, which covers the query loop that
		// follows.
		RubixDistribution.getInstance().increaseRubixRequestCounter();
		// Without a single filter request, combine the individual filter requests into one
		if(subQueryFilter.getFilterRequest() == null) {
			List<FilterRequest> filterRequests = subQueryFilter.getFilterRequests();
			if(CollectionUtils.isNotEmpty(filterRequests)) {
				// Starts from an empty filter and multiplies each request in turn. With requests
				// A, B and C the result is empty × A × B × C, and the product is stored back so
				// the loop below finds a non-null getFilterRequest.
				SubQueryFilter mergeSubQueryFilter = SubQueryFilter.newEmptyFilter();
				for(int counter = 0; counter < filterRequests.size(); counter++) {
					mergeSubQueryFilter.multiplyFilters(new SubQueryFilter(filterRequests.get(counter)));
				}
				FilterRequest mergeSubQueryFilterRequest = mergeSubQueryFilter.getFilterRequest();
				subQueryFilter.setFilterRequestOnly(mergeSubQueryFilterRequest);
			}
		}

		try {
			AggregateTableData aggregateTableData = null;
			for(IQueryRequest queryRequest : queryRequests) {
				// Each query request gets its own converted Request, built with an empty set as
				// the second argument.
				Request request = (Request) DataServiceUtil.getRequestConvertFunction(RequestDataType.Aggregate, new HashSet<>()).apply(queryRequest);
				request.setFilterRequest(subQueryFilter.getFilterRequest());
				// The individual filter list is attached to the single filter request so the flow
				// sees both. Each pass sets the same list again.
				if(subQueryFilter.getFilterRequest() != null) {
					subQueryFilter.getFilterRequest().setFilterRequests(subQueryFilter.getFilterRequests());
				}
				Response response = new Response();
				flow.execute(request, response);
				AggregateTableData responseTableData = populateResponse(queryRequest, response);
				// The first response becomes the accumulator and later ones are merged into it, so
				// the order of queryRequests decides which table is returned.
				if(aggregateTableData == null) {
					aggregateTableData = responseTableData;
				}
				else {
					aggregateTableData.mergeData(responseTableData);
				}
			}
			// An empty queryRequests leaves the table null and this line throws a
			// NullPointerException, so callers must pass at least one request.
			aggregateTableData.setRequestId(RubixThreadLocal.get().getTransactionId());
			return aggregateTableData;
		}
		finally {
			RubixDistribution.getInstance().decreaseRubixRequestCounter();
		}
	}

	/**
	 * Unlike computeAggregate, the filter list is not merged first; whatever getFilterRequest
	 * holds, possibly null, is passed to each request.
	 */
	public TimeseriesTableData computeTimeseries(Collection<IQueryRequest> queryRequests, SubQueryFilter subQueryFilter) {
		RubixDistribution.getInstance().increaseRubixRequestCounter();
		try {
			TimeseriesTableData timeseriesTableData = null;
			for(IQueryRequest queryRequest : queryRequests) {
				Request request = (Request) DataServiceUtil.getRequestConvertFunction(RequestDataType.TimeSeries, new HashSet<>()).apply(queryRequest);
				request.setFilterRequest(subQueryFilter.getFilterRequest());
				if(subQueryFilter.getFilterRequest() != null) {
					subQueryFilter.getFilterRequest().setFilterRequests(subQueryFilter.getFilterRequests());
				}
				Response response = new Response();
				flow.execute(request, response);
				TimeSeriesCompleter timeSeriesCompleter = new TimeSeriesCompleter();
				TimeseriesTableData responseTableData = new TimeseriesTableData();
				// Stays null unless the request-time-zone property is on and the request carries a
				// TIME_ZONE parameter.
				TimeZone timeZone = null;
				if(RubixProperties.UseRequestTZAggregation.getBooleanValue()){
					Object tz =request.getParameter(ReqParamKey.TIME_ZONE);
					if(tz != null) {
						timeZone =  Utility.getTimeZone(tz.toString());
					}
				}
				// Gaps in the returned series are filled using the measure processors and the
				// chosen zone before the table is built.
				responseTableData.initializeTableTimeseries(timeSeriesCompleter.completeTimeSeries(response.getTable(), measureProcessorMap, timeZone), dimensionsMap);
				Set<IGenericDimension> nonCachedDimensions = Utility.getNonCachedDimension(queryRequest.getResponseDimensions());
				// Dimensions outside the cache are mapped after the table exists, for every row,
				// since no trimming happens here.
				responseTableData.addMappedDimension(nonCachedDimensions, getDimensionsMap(), queryRequest);
				if(timeseriesTableData == null) {
					timeseriesTableData = responseTableData;
				}
				else {
					timeseriesTableData.mergeData(responseTableData);
				}
			}
			timeseriesTableData.setRequestId(RubixThreadLocal.get().getTransactionId());
			return timeseriesTableData;
		}
		finally {
			RubixDistribution.getInstance().decreaseRubixRequestCounter();
		}
		
	}

	/**
	 * Step order matters here. The sort dimension and ignored dimensions are mapped before
	 * filtering and trimming, so those steps can see their values, and the remaining dimensions
	 * are mapped only after trimming by offset and length.
	 */
	private AggregateTableData populateResponse(IQueryRequest queryRequest, Response response) {
		AggregateTableData responseTableData = new AggregateTableData();
		ICubeProperty sortProperty = null;
		SortDirection sortDirection = null;
		sortProperty = queryRequest.getSortProperty();
		sortDirection =  queryRequest.getSortDirection();
		responseTableData.initializeTableAggregate(queryRequest.getResponseMeasures(), response.getTable(), dimensionsMap, sortProperty, sortDirection, queryRequest.getStartTime(), queryRequest.getEndTime());
		Set<IGenericDimension> nonCachedDimensions = Utility.getNonCachedDimension(queryRequest.getResponseDimensions());
		Set<IGenericDimension> mappedDimensions = new HashSet<>();
		// Only a sort property that is a non-cached dimension needs mapping before trimming;
		// cached ones are already in the table.
		if(nonCachedDimensions.contains(queryRequest.getSortProperty())) {
			mappedDimensions.add((IGenericDimension) queryRequest.getSortProperty());
		}
		IExcludedDimensionValuesLoader excludedDimensionValuesLoader = ConfigFactory.getInstance().getBean(IExcludedDimensionValuesLoader.class);
		mappedDimensions.addAll(excludedDimensionValuesLoader.getIgnoredDimensionSet(nonCachedDimensions));
		responseTableData.addMappedDimension(mappedDimensions, getDimensionsMap(), queryRequest);
		// Removes dimensions that were already mapped so the last call does not map them a second
		// time.
		nonCachedDimensions.removeAll(mappedDimensions);
		if(queryRequest.getResponseFilters() != null) {
			responseTableData.applyMeasureFilter(queryRequest.getResponseFilters());
		}
		responseTableData.trimRecords(queryRequest.getOffset(), queryRequest.getLength(), queryRequest.isSubQuery());
		responseTableData.addMappedDimension(nonCachedDimensions, getDimensionsMap(), queryRequest);
		return responseTableData;
	}

	/**
	 * Returns the field itself, so changes made by a caller are seen by every later query.
	 */
	public Map<IDimension, IGenericDimension> getDimensionsMap() {
		return dimensionsMap;
	}

}
