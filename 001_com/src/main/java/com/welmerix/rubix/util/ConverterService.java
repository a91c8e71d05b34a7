/*
 * Converts query traffic between the flex-side objects and rubix's internal query model, in both
 * directions. Inbound, convertQueryRequest runs requestConvertor, which turns property names into
 * dimensions, measures and request keys through the three lookup maps shared by every converter,
 * and then recurses into any sub-query. Outbound, the timeseries and aggregate response converters
 * turn dimensions and measures back into names and copy the result rows. The aggregate converter
 * also passes each record value through the dimension convertor held in convertorMap. The
 * single-map constructor sets only dimensionNameMap, so only dimension lookups have a map to read
 * when that constructor is used.
 */
package com.welmerix.rubix.util;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.configuration.BinSource;
import com.welmerix.rubix.configuration.IGenericConfig;
import com.welmerix.rubix.core.ICubeProperty;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.filter.FilterOperation;
import com.welmerix.rubix.filter.MeasureFilterOperation;
import com.welmerix.rubix.filter.Operator;
import com.welmerix.rubix.parameters.FilterObject;
import com.welmerix.rubix.parameters.FilterRequest;
import com.welmerix.rubix.query.IAggregateResponse;
import com.welmerix.rubix.query.IGenericDimension;
import com.welmerix.rubix.query.ITimeseriesResponse;
import com.welmerix.rubix.query.SortDirection;
import com.welmerix.rubix.query.remote.flex.AggregateResponse;
import com.welmerix.rubix.query.remote.flex.AggregateResultSet;
import com.welmerix.rubix.query.remote.flex.FilterData;
import com.welmerix.rubix.query.remote.flex.IDimensionConvertorMap;
import com.welmerix.rubix.query.remote.flex.MeasureFilterData;
import com.welmerix.rubix.query.remote.flex.MeasureSingleFilter;
import com.welmerix.rubix.query.remote.flex.NameValue;
import com.welmerix.rubix.query.remote.flex.QueryRequest;
import com.welmerix.rubix.query.remote.flex.ResponseFilter;
import com.welmerix.rubix.query.remote.flex.SingleFilter;
import com.welmerix.rubix.query.remote.flex.TimeseriesResponse;
import com.welmerix.rubix.query.remote.flex.TimeseriesResultSet;
import com.welmerix.rubix.workflow.IKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConverterService {

	private static Logger logger = LoggerFactory.getLogger(ConverterService.class);
	
	/**
	 * Name-to-dimension lookup, read lazily by every converter at call time, so the anonymous
	 * functions below see whatever map the constructor stored.
	 */
	private Map<String, IGenericDimension> dimensionNameMap;
	private Map<String, IMeasure> measuresNameMap;
	/**
	 * Maps request parameter names to the keys placed in the converted request's parameter map.
	 */
	private Map<String, IKey> requestKeys;
	/**
	 * Used only by aggregateResponseConvertor, to turn each record value back into its flex form
	 * per dimension.
	 */
	private IDimensionConvertorMap convertorMap;

	public Map<String, IKey> getRequestKeys() {
		return requestKeys;
	}

	/**
	 * Constructor, initialize vars
	 */
	public ConverterService(IGenericConfig config, IDimensionConvertorMap convertorMap) {
		// Pulls the dimension, measure and key maps from the configuration and delegates to the
		// four-argument constructor.
		this(config.getNameToGenericDimensionMap(), config.getNameToMeasureMap(), config.getNameToKeyMap(), convertorMap);
	}

	/**
	 * Constructor, initialize vars
	 */
	public ConverterService(Map<String, IGenericDimension> dimensionNameMap, Map<String, IMeasure> measuresNameMap, Map<String, IKey> requestKeys, IDimensionConvertorMap convertorMap) {
		this.dimensionNameMap = dimensionNameMap;
		this.measuresNameMap = measuresNameMap;
		this.requestKeys = requestKeys;
		this.convertorMap = convertorMap;
	}

	/**
	 * Constructor, initialize vars
	 */
	public ConverterService(Map<String, IGenericDimension> dimensionNameMap) {
		// Leaves measuresNameMap, requestKeys and convertorMap null.
		this.dimensionNameMap = dimensionNameMap;
	}

	/**
	 * Function to convert flex rubix query request to rubix query request
	 */
	private Function<QueryRequest, com.welmerix.rubix.query.QueryRequest> requestConvertor = new Function<QueryRequest, com.welmerix.rubix.query.QueryRequest>() {
		
		// Copies the scalar fields, then resolves names into model objects, builds the filter
		// request from three filter sources, and adds measure filters and parameters; an unknown
		// dimension or measure name stops the whole conversion with an exception.
		@Override
		public com.welmerix.rubix.query.QueryRequest apply(QueryRequest input) {

			com.welmerix.rubix.query.QueryRequest tempRequest = new com.welmerix.rubix.query.QueryRequest();
			tempRequest.setStartTime(input.getStartTime());
			tempRequest.setEndTime(input.getEndTime());
			tempRequest.setLength(input.getLength());
			tempRequest.setMaxResults(input.getMaxResults());
			tempRequest.setOffset(input.getOffset());
			tempRequest.setOptimizable(input.isOptimizable());

			// Sorting is set only for a non-empty sort property; the direction must then be
			// exactly "ASC" or "DSC", otherwise getSortDirection throws IllegalArgumentException.
			if(input.getSortProperty() != null && !input.getSortProperty().isEmpty()){
				tempRequest.setSortProperty(nameToCubePropertyConvertor.apply(input.getSortProperty()));
				tempRequest.setSortDirection(getSortDirection(input.getSortDirection()));
			}

			// Enum valueOf throws IllegalArgumentException for an unknown name and
			// NullPointerException for null; both are caught here, so any bad bin source falls
			// back to the default rather than failing the request.
			try {
				tempRequest.setBinSource(BinSource.valueOf(input.getBinSource()));
			} catch (Exception e) {
				logger.warn("Bin source not found, setting default :" + BinSource.getDefault());
				tempRequest.setBinSource(BinSource.getDefault());
			}
			tempRequest.setMaxResultOffset(input.getMaxResultOffset());
			tempRequest.setSearchRequest(input.getSearchRequest());
			// A missing context-dimension list becomes an empty set; response dimensions and
			// measures get no such check and must be non-null for Lists.transform.
			if(input.getCubeContextDimensions()!=null)
				tempRequest.setCubeContextDimensions(new HashSet<IGenericDimension>(Lists.transform(input.getCubeContextDimensions(), nameToDimensionConvertor)));
			else
				tempRequest.setCubeContextDimensions(new HashSet<IGenericDimension>());
			// Lists.transform is a lazy view, so names are resolved while the set is filled, and
			// an unknown name throws IllegalStateException here; the LinkedHashSet keeps request
			// order and drops repeated names.
			tempRequest.setResponseDimensions(new LinkedHashSet<IGenericDimension>(Lists.transform(input.getResponseDimensions(), nameToDimensionConvertor)));
			tempRequest.setResponseMeasures(new LinkedHashSet<IMeasure>(Lists.transform(input.getResponseMeasures(), nameToMeasureConvertor)));
			tempRequest.setTimeGranularity(TimeGranularity.getTimeGranularity(input.getTimeGranularity()));

			//Handle filter Data
			Collection<FilterObject> filters = FilterObject.newFilterObjectCollection();
			// Union of the dimensions touched by every filter object, passed to FilterRequest
			// alongside the filters.
			Set<IGenericDimension> filterGenericDimensions = new HashSet<IGenericDimension>();
			boolean filtersAvailable = false;
			if (input.getFilterData() != null) {
				for (FilterData filterData : input.getFilterData()) {
					// Set for every FilterData, even one with an empty filter list, so such an
					// entry still produces a FilterRequest holding an empty filter object.
					filtersAvailable = true;
					List<SingleFilter> singleFilters = filterData.getFilters();
					FilterObject filterObject = new FilterObject();
					Map<IGenericDimension, FilterObject.SingleFilter> convertedSingleFilterMap = new HashMap<IGenericDimension, FilterObject.SingleFilter>();
					Map<IGenericDimension, Collection<FilterObject.SingleFilter>> singleFilterMap = new HashMap<IGenericDimension, Collection<FilterObject.SingleFilter>>();
					for (SingleFilter singleFilter : singleFilters) {
						String dimensionName = singleFilter.getDimension();
						FilterObject.SingleFilter convertedSingleFilter = filterObject.new SingleFilter();
						// Looked up without the null check the named converters use, so an unknown
						// name fails on the next line with NullPointerException.
						IGenericDimension genericDimension = dimensionNameMap.get(dimensionName);
						// The dimension's converter must produce an Integer base value, otherwise
						// the cast throws ClassCastException.
						convertedSingleFilter.setValue((Integer) genericDimension.getConverter().convertObjectToBaseType(singleFilter.getValue()));
						FilterObject.Condition condition = null;
						// Case-insensitive match; any other text, including null, becomes EQUAL,
						// so "not_equal" gives NOT_EQUAL while "LIKE" gives EQUAL.
						if(FilterObject.Condition.NOT_EQUAL.name().equalsIgnoreCase(singleFilter.getCondition())) {
							condition = FilterObject.Condition.NOT_EQUAL;
						} else {
							condition = FilterObject.Condition.EQUAL;
						}
						convertedSingleFilter.setCondition(condition);
						convertedSingleFilterMap.put(genericDimension, convertedSingleFilter);
						Collection<FilterObject.SingleFilter> singleFiltersList; 
						// Get-or-create per dimension, so filters sharing a dimension gather in
						// one collection: values 3 and 5 on one dimension give a single entry
						// holding two SingleFilters.
						if((singleFiltersList = singleFilterMap.get(genericDimension)) == null) {
							singleFiltersList = FilterObject.newSingleFilterCollection();
						}
						singleFiltersList.add(convertedSingleFilter);
						singleFilterMap.put(genericDimension, singleFiltersList);
					}
					filterObject.setSingleFilters(singleFilterMap);
					filters.add(filterObject);
					filterGenericDimensions.addAll(filterObject.getDimensions());
				}
			}
			// The flat filter map becomes one filter object of EQUAL conditions, added only when
			// at least one name produced a filter.
			if(input.getFilterMap() != null) {
				FilterObject filterObject = new FilterObject();
				Map<IGenericDimension, Collection<FilterObject.SingleFilter>> map = convertToFilterObject(input.getFilterMap(), filterObject);
				if(map != null && !map.isEmpty()) {
					filters.add(filterObject);
					filterGenericDimensions.addAll(filterObject.getDimensions());
					filtersAvailable = true;
				}
			}
			// Each non-empty inner list becomes its own filter object; empty lists are skipped and
			// do not mark filters as available.
			if(input.getFilters()!=null){
				for(List<NameValue> filterList: input.getFilters()){
					if(!filterList.isEmpty()){
						FilterObject filterObject = new FilterObject();
						Map<IGenericDimension, Collection<FilterObject.SingleFilter>> map = convertToFilterObject(filterList, filterObject);
						if(map != null && !map.isEmpty()) {
							filters.add(filterObject);
							filterGenericDimensions.addAll(filterObject.getDimensions());
							filtersAvailable = true;
						}
					}
				}
			}
			// With no filter source present, the request keeps whatever filter request it was
			// constructed with.
			if(filtersAvailable) {
				tempRequest.setFilterRequest(new FilterRequest(filters, filterGenericDimensions));
			}

			//handle Measure filters
			if(input.getResponseFilters()!=null){
				List<FilterOperation> measureFilter = new ArrayList<FilterOperation>();
				for(ResponseFilter mFilter: input.getResponseFilters()){
					// The measure is looked up without a check, so an unknown property name passes
					// a null measure into FilterOperation.
					measureFilter.add(new FilterOperation(measuresNameMap.get(mFilter.getCubeProperty()), mFilter.getOperator(), mFilter.getValues()));
				}

				tempRequest.setResponseFilters(measureFilter);
			}

			if(input.getMeasureFilters()!=null){
				List<MeasureFilterOperation> measureFilter = new ArrayList<MeasureFilterOperation>();
				// Each MeasureFilterData becomes one MeasureFilterOperation keyed by measure;
				// because put replaces, a measure named twice in one entry keeps only its last set
				// of conditions.
				for(MeasureFilterData filterList: input.getMeasureFilters()){
					Map<IMeasure, Collection<com.welmerix.rubix.filter.MeasureFilterOperation.SingleFilter>> internalFilters = new HashMap<IMeasure, Collection<com.welmerix.rubix.filter.MeasureFilterOperation.SingleFilter>>();
					MeasureFilterOperation operation = new MeasureFilterOperation();
					for(MeasureFilterData.MultiFilter mFilter: filterList.getFilters()){
						Collection<MeasureFilterOperation.SingleFilter> singleFilters = MeasureFilterOperation.newSingleFilterCollection();
						for(MeasureSingleFilter filter : mFilter.getSingleFilters()) {
							// Operator.valueOf needs the exact enum constant name and throws
							// IllegalArgumentException for anything else.
							singleFilters.add(operation.new SingleFilter(Operator.valueOf(filter.getOperator()), filter.getOperand()));
						}
						internalFilters.put(measuresNameMap.get(mFilter.getMeasure()), singleFilters);
					}
					operation.setSingleFilters(internalFilters);
					measureFilter.add(operation);
				}
				tempRequest.setMeasureFilters(measureFilter);
			}	

			if(input.getParamMap()!=null){
				Map<IKey, Object> params = new HashMap<IKey, Object>();
				for(NameValue nameValue: input.getParamMap()){
					// requParamConvertor throws for an unknown parameter name; if a name repeats,
					// putAll lets the later value win.
					params.putAll(requParamConvertor.apply(nameValue));
				}
				tempRequest.setParamerterMap(params);
			}
			return tempRequest;
		}
	};

	/**
	 * Function to convert a list of flex NameValues to a map of rubix dimensions to values
	 */
	public Function<List<NameValue>, Map<IGenericDimension, Object>> filterConverter = new Function<List<NameValue>, Map<IGenericDimension, Object>>() {
		
		// Merges one-entry maps from nameValueConvertor, so when a dimension appears twice only
		// its last value survives, unlike the filter paths that keep every value.
		@Override
		public Map<IGenericDimension, Object> apply(List<NameValue> input) {

			Map<IGenericDimension, Object> map = new HashMap<IGenericDimension, Object>();
			for(NameValue nameValue: input){
				map.putAll(nameValueConvertor.apply(nameValue));
			}
			return map;
		}
	};

	public Function<NameValue, Map<IKey, Object>> requParamConvertor = new Function<NameValue, Map<IKey, Object>>() {

		// Returns a one-entry map so results can be merged with putAll; an unregistered name
		// throws IllegalStateException instead of storing a null key.
		@Override
		public Map<IKey, Object> apply(NameValue input) {

			Map<IKey, Object> map = new HashMap<IKey, Object>();
			if(requestKeys.get(input.getName()) == null)
				throw new IllegalStateException("Invalid param " + input.getName());
			map.put(requestKeys.get(input.getName()), input.getValue());
			return map;
		}
	};

	/**
	 * Function to convert a flex NameValue to a map of the rubix dimension to its base type value
	 */
	private Function<NameValue, Map<IGenericDimension, Object>> nameValueConvertor = new Function<NameValue, Map<IGenericDimension, Object>>() {
		
		// Stores the value already converted to the dimension's base type by that dimension's own
		// converter; an unknown name throws IllegalStateException.
		@Override
		public Map<IGenericDimension, Object> apply(NameValue input) {

			Map<IGenericDimension, Object> map = new HashMap<IGenericDimension, Object>();
			if(dimensionNameMap.get(input.getName()) == null)
				throw new IllegalStateException("Invalid Dimension " + input.getName());
			map.put(dimensionNameMap.get(input.getName()), dimensionNameMap.get(input.getName()).getConverter().convertObjectToBaseType(input.getValue()));
			return map;
		}
	};

	/**
	 * Function to convert flex name to rubix IMeasure
	 */
	private Function<String, IMeasure> nameToMeasureConvertor = new Function<String, IMeasure>() {

		// Throws IllegalStateException for an unknown name, so a bad response measure aborts the
		// request conversion.
		@Override
		public IMeasure apply(String input) {
			if(measuresNameMap.get(input) == null)
				throw new IllegalStateException("Invalid Measure " + input);
			return measuresNameMap.get(input);
		}
	};

	/**
	 * Function to convert flex name to rubix IGenericDimension 
	 */
	public Function<String, IGenericDimension> nameToDimensionConvertor = new Function<String, IGenericDimension>() {

		@Override
		public IGenericDimension apply(String input) {
			if(dimensionNameMap.get(input) == null)
				throw new IllegalStateException("Invalid Dimension " + input);
			return dimensionNameMap.get(input);
		}
	};

	/**
	 * Function to convert flex name to rubix ICubeProperty
	 */
	private Function<String, ICubeProperty> nameToCubePropertyConvertor = new Function<String, ICubeProperty>() {

		// Dimensions are checked first, so a name registered as both a dimension and a measure
		// always resolves to the dimension.
		@Override
		public ICubeProperty apply(String input) {
			if(dimensionNameMap.get(input) == null){
				if(measuresNameMap.get(input) == null)
					throw new IllegalStateException("Invalid Property " + input);
				return measuresNameMap.get(input);
			}
			return dimensionNameMap.get(input);
		}
	};

	/**
	 * Function for ICubeProperty to flex string conversion
	 */
	private static Function<ICubeProperty, String> cubePropertyToNameConvertor = new Function<ICubeProperty, String>() {

		// Responses name dimensions by getName but measures by getExternalName, through the
		// separate converter below.
		@Override
		public String apply(ICubeProperty input) {
			return input.getName();
		}
	};

	/**
	 * Function for IMeasure to flex string conversion
	 */
	private static Function<IMeasure, String> measureToNameConvertor = new Function<IMeasure, String>() {

		@Override
		public String apply(IMeasure input) {
			return input.getExternalName();
		}
	};

	/**
	 * Function to convert rubix ITimeseriesResponse to flex TimeseriesResponse
	 */
	public static Function<ITimeseriesResponse, TimeseriesResponse> timeseriesResponseConvertor = new Function<ITimeseriesResponse, TimeseriesResponse>() {
		// The transformed lists are lazy views; copying them with newArrayList runs each
		// conversion once and gives the response its own lists.
		@Override
		public TimeseriesResponse apply(ITimeseriesResponse input) {
			List<String> dimensions = Lists.transform(input.getResponseDimensions(), cubePropertyToNameConvertor );
			List<String> measures = Lists.transform(input.getResponseMeasures(), measureToNameConvertor);
			List<TimeseriesResultSet> response = Lists.transform(input.getResults(), timeseriesResultSetConvertor);

			TimeseriesResponse aggResponse = new TimeseriesResponse(Lists.newArrayList(response), Lists.newArrayList(dimensions), 
					Lists.newArrayList(measures), Lists.newArrayList(input.getTimestamps()));
			return aggResponse;
		}
	}; 


	/**
	 * Function to convert rubix TimeseriesResultSet to flex TimeseriesResultSet
	 */
	private static Function<com.welmerix.rubix.query.TimeseriesResultSet, TimeseriesResultSet> timeseriesResultSetConvertor = new Function<com.welmerix.rubix.query.TimeseriesResultSet, TimeseriesResultSet>() {

		@Override
		public TimeseriesResultSet apply(com.welmerix.rubix.query.TimeseriesResultSet input) {

			// Every record value is turned into text with toString, so a null value in a record
			// throws NullPointerException.
			List<String> dimensionValues = Lists.transform(input.getRecord(), new Function<Object, String>(){
				@Override
				public String apply(Object input) {
					return input.toString();
				}
			});
			TimeseriesResultSet resultSet = new TimeseriesResultSet(Lists.newArrayList(dimensionValues), 
					Lists.newArrayList(input.getGenericMeasures()));
			return resultSet;
		}

	};

	public  Function<IAggregateResponse, AggregateResponse> aggregateResponseConvertor = new Function<IAggregateResponse, AggregateResponse>() {
		// Unlike the timeseries converter, record values go through the per-dimension convertor
		// from convertorMap instead of toString, and the total record count is carried over.
		@Override
		public AggregateResponse apply(IAggregateResponse input) {

			List<String> dimensions = Lists.transform(input.getResponseDimensions(), cubePropertyToNameConvertor );
			List<String> measures = Lists.transform(input.getResponseMeasures(), measureToNameConvertor);
			List<AggregateResultSet> response = new ArrayList<AggregateResultSet>();
			List<com.welmerix.rubix.query.AggregateResultSet> iresponse = input.getResults();
			for(com.welmerix.rubix.query.AggregateResultSet aggregateResultSet: iresponse) {
				List<IGenericDimension> dims = input.getResponseDimensions();
				List<Object> records = aggregateResultSet.getRecord();

				List<Object> convertedRecords = new ArrayList<Object>();
				for(IGenericDimension iGenericDimension: dims) {
					// indexOf returns the first matching position, so this assumes each dimension
					// appears once in the response list and that each record holds at least as
					// many values as there are dimensions.
					Object recordValue = records.get(dims.indexOf(iGenericDimension));
					convertedRecords.add(convertorMap.getDimensionConvertor(iGenericDimension).convertFrom(recordValue));
				}

				AggregateResultSet resultSet = new AggregateResultSet(convertedRecords, 
						Lists.newArrayList(aggregateResultSet.getGenericMeasures()));
				response.add(resultSet);
			}

			AggregateResponse aggResponse = new AggregateResponse(response, Lists.newArrayList(dimensions), 
					Lists.newArrayList(measures), input.getTotalRecords());
			return aggResponse;
		}
	}; 

	/**
	 * Function to convert flex rubix query request to rubix query request
	 * @see com.welmerix.rubix.query.remote.flex.QueryRequest
	 * @see com.welmerix.rubix.query.QueryRequest
	 */
	public com.welmerix.rubix.query.QueryRequest convertQueryRequest(QueryRequest request){

		// Sub-queries are converted recursively with the same maps, so a chain of nested
		// sub-queries becomes an equally deep chain of converted requests.
		com.welmerix.rubix.query.QueryRequest queryRequest =  requestConvertor.apply(request); 
		if(request.getSubQuery() != null)
			queryRequest.setSubQuery(convertQueryRequest(request.getSubQuery()));

		return queryRequest;
	}

	/**
	 * Function to convert a list of flex NameValues to a map of rubix dimensions to values
	 */
	private Map<IGenericDimension, Object> convertToFilterMap(List<NameValue> filterList) {
		HashMap<IGenericDimension, Object> map = new HashMap<IGenericDimension, Object>();
		for(NameValue nameValue: filterList){
			map.putAll(nameValueConvertor.apply(nameValue));
		}

		return map;
	}

	/**
	 * Function to convert a list of flex NameValues to EQUAL single filters per dimension,
	 * set them on the given {@link FilterObject} and return them
	 */
	private Map<IGenericDimension, Collection<FilterObject.SingleFilter>> convertToFilterObject(List<NameValue> filterList, FilterObject filterObject) {
		// Gathers every EQUAL value per dimension, so region=3 and region=5 give one entry holding
		// two filters; an empty list yields an empty map, which callers treat as no filter.
		Map<IGenericDimension, Collection<FilterObject.SingleFilter>> singleFilters = new HashMap<IGenericDimension, Collection<FilterObject.SingleFilter>>();
		for(NameValue nameValue: filterList){
			// No null check here, so an unknown name fails on the next line with
			// NullPointerException.
			IGenericDimension dimension = dimensionNameMap.get(nameValue.getName());
			Object value = dimensionNameMap.get(nameValue.getName()).getConverter().convertObjectToBaseType(nameValue.getValue());
			// The base value must be an Integer, as in the FilterData path.
			FilterObject.SingleFilter singleFilter = filterObject.new SingleFilter((Integer) value, FilterObject.Condition.EQUAL);
			Collection<FilterObject.SingleFilter> singleFiltersList;
			if((singleFiltersList = singleFilters.get(dimension)) == null) {
				singleFiltersList = FilterObject.newSingleFilterCollection();
			}
			singleFiltersList.add(singleFilter);
			singleFilters.put(dimension, singleFiltersList);
		}
		// The same map is set on the filter object and returned, so callers can test for emptiness
		// without reading it back.
		filterObject.setSingleFilters(singleFilters);
		return singleFilters;
	}
	
	/**
	 * Function to return {@link SortDirection} object for the input String direction. Currently supports {@link SortDirection#ASC} and {@link SortDirection#DSC}. 
	 * 
	 * @param direction: direction name for the sort direction. 
	 * @return {@link SortDirection} : for the input direction name. 
	 */
	private static SortDirection getSortDirection(String direction) {

		// Case-sensitive match, unlike the filter condition check: "asc" throws, and so does null.
		if(SortDirection.ASC.name().equals(direction)) {
			return SortDirection.ASC;
		} else if(SortDirection.DSC.name().equals(direction)) {
			return SortDirection.DSC;
		} else {
			throw new IllegalArgumentException("Invalid sort direction " + direction);
		}
	} 
}
