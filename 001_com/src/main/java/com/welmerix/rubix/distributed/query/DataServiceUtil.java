/*
 * Static helpers for the distributed query path: flattening and rebuilding chains of nested query
 * requests, combining request, search and authorisation filters into one SubQueryFilter,
 * converting generic dimensions and query requests into workflow Requests, and gating execution on
 * cluster state and topology. The filter methods multiply into the SubQueryFilter they are given,
 * so the caller's object is mutated and also returned. The cluster checks read shared state from
 * the RubixDistribution singleton. Depending on whether the request comes from the scheduler and
 * whether the cache and flush lock is held, they either throw a RubixException or block and
 * re-poll.
 */
package com.welmerix.rubix.distributed.query;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.welmerix.rubix.authorize.AuthorisationService;
import com.welmerix.rubix.cache.RubixCacheFactory;
import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.cds.AggrTableImpl;
import com.welmerix.rubix.cds.Table;
import com.welmerix.rubix.configuration.ConfigFactory;
import com.welmerix.rubix.configuration.IGenericConfig;
import com.welmerix.rubix.configuration.RubixProperties;
import com.welmerix.rubix.core.ICubeProperty;
import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.core.distribution.RubixDistribution;
import com.welmerix.rubix.core.distribution.TopologyMismatchException;
import com.welmerix.rubix.exceptions.RubixExceptionConstants;
import com.welmerix.rubix.parameters.FilterRequest;
import com.welmerix.rubix.processor.RankProcessor;
import com.welmerix.rubix.query.IGenericDimension;
import com.welmerix.rubix.query.IGenericMeasure;
import com.welmerix.rubix.query.IQueryRequest;
import com.welmerix.rubix.query.SubQueryFilter;
import com.welmerix.rubix.query.data.IExcludedDimensionValuesLoader;
import com.welmerix.rubix.search.ISearchService;
import com.welmerix.rubix.search.SearchResponse;
import com.welmerix.rubix.workflow.IKey;
import com.welmerix.rubix.workflow.IMeasureProcessorMap;
import com.welmerix.rubix.workflow.ReqParamKey;
import com.welmerix.rubix.workflow.Request;
import com.welmerix.rubix.workflow.RequestDataType;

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

import rubix.exception.RubixException;

public class DataServiceUtil {

	private static Logger logger = LoggerFactory.getLogger(DataServiceUtil.class);

	/**
	 * Appends the request, then recurses into its sub-query, detaching each link by setting it to
	 * null. The result runs from outermost to innermost and the passed requests lose their
	 * nesting. Example: A->B->C gives [A, B, C] with every sub-query cleared. The given list is
	 * filled and returned, and recursion depth equals the chain length.
	 */
	public static List<IQueryRequest> convertRequestToList(IQueryRequest request, List<IQueryRequest> list) {
		list.add(request);
		IQueryRequest subQuery = request.getSubQuery();
		if (subQuery != null) {
			request.setSubQuery(null);
			return convertRequestToList(subQuery, list);
		} else {
			return list;
		}
	}

	/**
	 * Each element gets the previously visited element as its sub-query, so the last element
	 * becomes the root. Example: [A, B, C] gives C->B->A, which inverts the nesting that
	 * convertRequestToList flattened; pass the list reversed to restore the original chain. An
	 * empty list returns null.
	 */
	public static IQueryRequest convertListToRequest(List<IQueryRequest> requestList) {
		IQueryRequest rootQueryRequest = null;
		for (IQueryRequest request : requestList) {
			request.setSubQuery(rootQueryRequest);
			rootQueryRequest = request;
		}
		return rootQueryRequest;
	}

	/**
	 * A null filterRequest yields an empty filter, never null.
	 */
	public static SubQueryFilter convertToFlowReadableFilterMap(FilterRequest filterRequest) {
		SubQueryFilter filter = SubQueryFilter.newEmptyFilter();
		if (filterRequest != null) {
			filter.setFilterRequest(filterRequest);
		}
		return filter;
	}
   
    public static SubQueryFilter convertToFlowReadableFilterMap(Collection<Map<IGenericDimension, Object>> filterMap){
        return new SubQueryFilter(FilterRequest.getFilterRequestFromMap(filterMap));
    }
    
    /**
     * Each search response row becomes one map of dimension to integer id, where column i is named
     * by dimensionNames.get(i) and resolved through dimensionNameMap. Example: names [city,
     * device] and row [4, 7] give {city's IDimension=4, device's IDimension=7}. Every returned
     * name must be present in dimensionNameMap and every cell must be an Integer. A null response
     * gives an invalid filter, which is distinct from an empty one.
     */
    public static SubQueryFilter  convertToFlowReadableFilterMap(SearchResponse searchResponse, Map<String, IGenericDimension> dimensionNameMap){
        if(searchResponse == null){
            return SubQueryFilter.newInvalidFilter();
        }
        SubQueryFilter filter = SubQueryFilter.newEmptyFilter();
        List<String> dimensionNames = searchResponse.getDimensionNames();
        List<List<Object>> responses = searchResponse.getResponses();
        List<Map<IDimension, Integer>> responseFilterList = new ArrayList<Map<IDimension, Integer>>();
        for (List<Object> response : responses) {
            Map<IDimension, Integer> tempMap = new HashMap<IDimension, Integer>();
            for (int i = 0; i < response.size(); i++) {
                tempMap.put(dimensionNameMap.get(dimensionNames.get(i)).getIDimension(), (Integer)response.get(i));
            }
            responseFilterList.add(tempMap);
        }
        filter.setFilterRequest(FilterRequest.getFilterRequestFromLegacyMap(responseFilterList));
        return filter;
    }
    
    /**
     * The request's own filter is multiplied into subQueryFilter first. The search service is
     * called only if that product is still valid and the request carries a search filter request,
     * and its result is then multiplied in as well.
     */
    public static SubQueryFilter computeFilters(IQueryRequest request, SubQueryFilter subQueryFilter, ISearchService searchService, Map<String, IGenericDimension> dimensionNameMap){
        SubQueryFilter requestFilter = SubQueryFilter.newEmptyFilter();
        requestFilter.setFilterRequest(request.getFilterRequest());
        subQueryFilter.multiplyFilters(requestFilter);
        if(!subQueryFilter.isInvalidFilter()){
            SubQueryFilter searchResultSubqueryFilter = null;
            if(request.getSearchFilterRequest() != null){
                SearchResponse searchResponse = searchService.search(request.getSearchFilterRequest());
                searchResultSubqueryFilter = convertToFlowReadableFilterMap(searchResponse, dimensionNameMap);
            }
            // This is null only when the request had no search filter request.
            if(searchResultSubqueryFilter != null){
                subQueryFilter.multiplyFilters(searchResultSubqueryFilter);
            }
        }
        return subQueryFilter;
    }
    
	/**
	 * A null authorisation service leaves the filter unchanged. Otherwise, the service's generic
	 * sub-query filters are multiplied in.
	 */
	public static SubQueryFilter computeFilters(SubQueryFilter subQueryFilter, AuthorisationService authorisationService) {
		if (authorisationService != null) {
			SubQueryFilter authFilter = SubQueryFilter.newEmptyFilter();
			authFilter.setFilterRequest(FilterRequest.getFilterRequestFromMap(authorisationService.getGenericSubQueryFilters()));
			subQueryFilter.multiplyFilters(authFilter);
		}
		return subQueryFilter;
	}
    
    
    /**
     * Prefers the direct IDimension and falls back to the mapping dimension. convertToDimensionSet
     * drops any null this yields.
     */
    public static Function<IGenericDimension, IDimension> dimConvertFunction = new Function<IGenericDimension, IDimension>() {
        public IDimension apply(IGenericDimension input) {
        	if(input.getIDimension() != null) {
        		return input.getIDimension();
        	}
            return input.getMappingDimension();
        }
    };
    
    /**
     * A generic dimension that already has an IDimension is returned unchanged. Otherwise, its
     * mapping dimension is looked up in the configured dimension-to-generic map, which gives null
     * when absent; callers drop such nulls.
     */
    public static Function<IGenericDimension, IGenericDimension> idDimConvertFunction = new Function<IGenericDimension, IGenericDimension>() {
        public IGenericDimension apply(IGenericDimension input) {
        	
        	if(input.getIDimension() != null)
        		return input;
        	
        	IDimension dim = input.getMappingDimension();
        	return ConfigFactory.getInstance().getBean(IGenericConfig.class).getDimensionToGenericDimensionMap().get(dim);
        	
        }
    };
    
	/**
	 * Returns a Function that builds a workflow Request from each IQueryRequest. The response
	 * dimensions are converted to a deduplicated IDimension set, and any table data attached to
	 * the query becomes the request's table.
	 */
	public static Function<IQueryRequest, Request> getRequestConvertFunction(final RequestDataType dataType, final Set<IGenericDimension> subQueryResponseSuperSet) {
		Function<IQueryRequest, Request> function = new Function<IQueryRequest, Request>() {

			public Request apply(IQueryRequest input) {

				Set<IDimension> cubeContextDimension = convertToDimensionSet(input.getCubeContextDimensions());

				Set<IDimension> responseDimension = convertToDimensionSet(input.getResponseDimensions());
				Map<IKey, Object> parameterMap = null;
				// Copying the map means that adding the request mode below does not change the
				// input's own parameter map.
				if(input.getParamerterMap() != null) {
					parameterMap = new HashMap<IKey, Object>(input.getParamerterMap());
				} else {
					parameterMap = new HashMap<IKey, Object>();
				}
				parameterMap.put(ReqParamKey.RUBIX_REQUEST_MODE, input.getQueryRequestMode());

				Request request = new Request(Lists.newArrayList(responseDimension), Lists.newArrayList(
						input.getResponseMeasures()), null, 
						(int) input.getStartTime(), (int) input.getEndTime(), null, null, dataType, parameterMap, input.getTimeGranularity(), input.getBinSource(), false, input.getMeasureFilters());
				
				request.setCubeContextDimensions(cubeContextDimension);
				request.setTable(convertToTable(responseDimension, input));
				return request;
			}

			// Rebuilds the query's row-by-column table data as an AggrTableImpl, or returns null
			// if there is none. Columns are split into measures and dimensions. Each dimension
			// column must be cached and belong to the response dimensions, otherwise
			// IllegalStateException is thrown.
			private Table convertToTable(Collection<IDimension> responseDimension, IQueryRequest input) {
				
				com.welmerix.rubix.query.data.Table<Integer, ICubeProperty, Object> tableData = input.getTableData();
				if(tableData == null) {
					return null;
				}
				
				Map<IDimension, IGenericDimension> genericdims = Maps.newHashMap();
				
				Collection<IDimension> dims = Lists.newArrayList();
				Collection<IMeasure> measures = Lists.newArrayList();
				for(ICubeProperty p : tableData.columnKeySet()) {
					if(p instanceof IMeasure) {
						measures.add((IMeasure)p);
					} else {
						IGenericDimension genericDim = (IGenericDimension) p;
						if(!genericDim.isCachedDimension()) {
							throw new IllegalStateException("got IGenericDimension that is not cached " + genericDim);
						}
						IDimension dim = genericDim.getIDimension();
						if(!responseDimension.contains(dim)) {
							throw new IllegalStateException("Table passed in query request is not compatible with the request. Table is missing dimension "
									+dim+". Table columnKeySet " + tableData.columnKeySet() + " while response dimension is " + responseDimension);
						}
						dims.add(dim);
						genericdims.put(dim, genericDim);
					}
				}
				
				// Together with the containment check above, this requires the table to supply a
				// column for every response dimension. Example: response {a, b} with only an a
				// column fails here.
				if(responseDimension.size() != dims.size()) {
					throw new IllegalStateException("Table passed in query request is not compatible with the request. Table and responseDim size mismatch. Table columnKeySet " + tableData.columnKeySet() + " while response dimension is " + responseDimension);
				}
				// When the query has no time granularity, the configured TimeGranularity bean is
				// used.
				AggrTableImpl aggrTable = new AggrTableImpl(responseDimension, measures, input.getTimeGranularity() != null ? input.getTimeGranularity() : ConfigFactory.getInstance().getBean(TimeGranularity.class), tableData.rowCount(), input.getStartTime(), input.getEndTime());
				// Both arrays are sized once and overwritten for every row. Id positions follow
				// the iteration order of responseDimension, and value positions follow the
				// measures list.
				int[] iDs = new int[responseDimension.size()];
				double[] values = new double[measures.size()];
				for(Integer rowKey : tableData.rowKeySet()) {
					int i=0;
					for(IDimension d : responseDimension) {
						// Dimension cells must hold Integer ids. Measure cells must hold Double
						// values, since the cast unboxes a Double, and a null cell fails on
						// unboxing.
						iDs[i++] = (int)tableData.get(rowKey, genericdims.get(d));
					}
					i=0;
					for(IMeasure m : measures) {
						values[i++] = (double)tableData.get(rowKey, m);
					}
					aggrTable.addAggregate(iDs, values);
				}
				return aggrTable;
			}
		};
		return function;
	}

	/**
	 * Maps each dimension through dimConvertFunction, skips nulls and collects the results into a
	 * HashSet, so duplicates collapse and input order is lost.
	 */
	private static Set<IDimension> convertToDimensionSet(Collection<IGenericDimension> dims) {
		Collection<IDimension> iDims = Collections2.transform(dims, dimConvertFunction);
        Set<IDimension> iDimensions = new HashSet<IDimension>();
        for(IDimension iDimension : iDims) {
            if(iDimension != null) {
                iDimensions.add(iDimension);
            }
        }
		return iDimensions;
	}
	
	/**
	 * Same as convertToDimensionSet, but through idDimConvertFunction, so the result keeps generic
	 * dimensions.
	 */
	public static Set<IGenericDimension> convertToIDDimensionSet(Collection<IGenericDimension> dims) {
		Collection<IGenericDimension> iDims = Collections2.transform(dims, idDimConvertFunction);
        Set<IGenericDimension> iDimensions = new HashSet<IGenericDimension>();
        for(IGenericDimension iDimension : iDims) {
            if(iDimension != null) {
                iDimensions.add(iDimension);
            }
        }
		return iDimensions;
	}
	
	/**
	 * True when the response dimensions contain every distribution key. Example: response [a, b,
	 * c] with keys {a, b} gives true, and an empty key set always gives true.
	 */
	public static boolean isDisjoint(final List<IDimension> reqFlowResponseDimensions, LinkedHashSet<IDimension> distributionKeys) {
		return reqFlowResponseDimensions.containsAll(distributionKeys);
	}

	/**
	 * Sets.filter returns a live view, so later changes to measures show in the result. The
	 * processor lookup runs each time the view is iterated or queried.
	 */
	public static Set<IMeasure> computeRankMeasures(Set<IMeasure> measures, final IMeasureProcessorMap measureProcessorMap, final Map<IMeasure, IGenericMeasure> measureMap) {
		
		Set<IMeasure> rankMeasures = Sets.filter(measures, new Predicate<IMeasure>() {
			public boolean apply(IMeasure input) {
				return measureProcessorMap.getProcessor(input) instanceof RankProcessor;
			}
		});
		
		return rankMeasures;
	}
	
	/**
	 * Cached dimensions are kept as they are. A non-cached dimension is replaced by the generic
	 * dimensions of its mapping dimensions, looked up in dimensionsMap, and is itself also kept
	 * when the excluded-values loader marks it ignored. Insertion order is preserved and
	 * duplicates collapse. A mapping dimension missing from dimensionsMap contributes a null
	 * entry.
	 */
	public static LinkedHashSet<IGenericDimension> convertToDirectDimensions(Collection<IGenericDimension> dimensions, Map<IDimension, IGenericDimension> dimensionsMap) {
		LinkedHashSet<IGenericDimension> retVal = Sets.newLinkedHashSet();
		for(IGenericDimension d : dimensions) {
			if(d.isCachedDimension()) {
				retVal.add(d);
				continue;
			}
			Collection<IDimension> mappingDims = d.getMappingDimensions();
			
			if(ConfigFactory.getInstance().getBean(IExcludedDimensionValuesLoader.class).isIgnoredDimension(d))
				retVal.add(d);
			
			for(IDimension mappingDim : mappingDims) {
				retVal.add(dimensionsMap.get(mappingDim));
			}
		}
		return retVal;
	}

	/**
	 * Keeps only cached dimensions.
	 */
	public static Set<IGenericDimension> getFilterableDimesions(Set<IGenericDimension> dimensions) {
		Set<IGenericDimension> result = new HashSet<IGenericDimension>();
		for(IGenericDimension dimension : dimensions) {
			if(dimension.isCachedDimension()) {
				result.add(dimension);
			}
		}
		return result;
	}
	
	/**
	 * The checks run in a fixed order, and the first condition that holds decides which exception
	 * constant is thrown: shutdown, rebalance, initial data fetch, flash removal, bin replay move,
	 * then system lock. Only after all of them pass does it wait for minimum cluster size, then
	 * for rehash, then handle cache preload.
	 */
	public static void isValidClusterState(boolean isSchedulerRequest, boolean isCacheAndFlushlockAcquired) {
		
		if(RubixDistribution.getInstance().isRubixClusterShutdownInProgress()) {
			logger.info("Cluster shutdown in progess. Cluster won't serve any query");
			throw new RubixException(RubixExceptionConstants.CLUSTER_SHUTDOWN_IN_PROGRESS.name(), "Cluster shutdown in progess. Cluster won't serve any query");
		}
		
		if(RubixDistribution.getInstance().isRubixClusterRebalanceInProgress()) {
			logger.info("Cluster rebalance is in progress, retry request after some time");
			throw new RubixException(RubixExceptionConstants.CLUSTER_REBALANCE_IN_PROGRESS.name(), "Cluster rebalance is in progress, retry request after some time");
		} 
		
		if(RubixDistribution.getInstance().isInitialDataFetchInProgress()) {
			logger.info("Intial data fetching is not completed, Please retry after some time");
			throw new RubixException(RubixExceptionConstants.VIEW_CHANGE_IN_PROGRESS.name(), "Intial data fetching is not completed, Please retry after some time");
		}
		
		if(RubixCacheFactory.isFlashRemovalInProgress()) {
			logger.info("Flash removal in progress, Please retry after some time");
			throw new RubixException(RubixExceptionConstants.FLASH_REMOVAL_IN_PROGRESS.name(), "Flash removal in progress, Please retry after some time");
		}

		if(RubixDistribution.getInstance().isBinReplayMoveInProgress()) {
			logger.info("Current node is locked, Please retry after some time");
			throw new RubixException(RubixExceptionConstants.BIN_REPLAY_MOVE_IN_PROGRESS.name(), "Current node is locked, Please retry after some time");
		}

		if(RubixDistribution.getInstance().isSystemLockHeld()) {
			logger.info("Current node is locked, Please retry after some time");
			throw new RubixException(RubixExceptionConstants.ADAPTIVE_EVICTION_IN_PROGRESS.name(), "Current node is locked, Please retry after some time");
		}

		// Blocks only for scheduler requests without the lock and throws for everything else.
		waitForMinimumClusterSizeToReach(isSchedulerRequest, isCacheAndFlushlockAcquired);
		
		RubixDistribution.getInstance().waitForRehashToComplete(isCacheAndFlushlockAcquired);
		
		// scheduler requests without the lock wait for the preload, all others are rejected
		if(!isCacheAndFlushlockAcquired && isSchedulerRequest &&  RubixDistribution.getInstance().isRubixCachePreloadInProgress()) {
			RubixDistribution.getInstance().waitForCachePreloadToComplete();
		} else if(RubixDistribution.getInstance().isRubixCachePreloadInProgress()) {
			logger.info("Cache preload in progess retry request after some time");
			throw new RubixException(RubixExceptionConstants.CACHE_PRELOAD_IN_PROGRESS.name(), "Cache preload in progess retry request after some time");
		}
	}

	/**
	 * Polls the node's topology id every 2 seconds until it equals the request's. A node that is
	 * ahead throws at once, and a node that is behind throws instead of waiting when the lock is
	 * held. Example: request 5 and node 3 sleeps and re-reads; node 5 returns, node 6 throws.
	 * There is no timeout while the node lags.
	 */
	public static void waitForTopologyId(int topologyId, boolean isLockAcquired) {
		
		int currentNodeTopologyID = RubixDistribution.getInstance().getTopologyId();
		while(currentNodeTopologyID != topologyId) {
			
			if(currentNodeTopologyID > topologyId) {
				logger.info("current topology {} is higher that request topology {} ", currentNodeTopologyID, topologyId);
				throw new TopologyMismatchException(RubixExceptionConstants.TOPOLOGY_MISMATCH_EXCEPTION.name(), 
						"Topology mismatch request topology " + topologyId + " node topology " + currentNodeTopologyID, currentNodeTopologyID);
			}
				
			 if(currentNodeTopologyID < topologyId) {
			    	try {
			    		if(isLockAcquired) {
							// This throw is not caught by the InterruptedException handler and
							// propagates to the caller.
							throw new TopologyMismatchException(RubixExceptionConstants.TOPOLOGY_MISMATCH_EXCEPTION.name(), 
									"Topology mismatch request topology " + topologyId + " node topology " + currentNodeTopologyID, currentNodeTopologyID);
			    		}
			    		logger.info("waiting for topologyID {}, currentTopologyId {}", topologyId, currentNodeTopologyID);
			    		Thread.sleep(2000);
			    		currentNodeTopologyID = RubixDistribution.getInstance().getTopologyId();
					} catch (InterruptedException e) {
						// Restores the interrupt flag before converting the interruption into a
						// TopologyMismatchException.
						Thread.currentThread().interrupt();
						throw new TopologyMismatchException(RubixExceptionConstants.TOPOLOGY_MISMATCH_EXCEPTION.name(), 
								"Interrupted while waiting for request topology " + topologyId + " node topology " + currentNodeTopologyID, currentNodeTopologyID);
					}
			    }
		}
	}

	/**
	 * A request topology of -1 skips the check. Any other difference from the node's current id
	 * throws, whether the node is ahead or behind.
	 */
	public static void checkIfResponseOnSameToplogyId(int topologyId) {
		int currentNodeTopologyID = RubixDistribution.getInstance().getTopologyId();
		if(topologyId == -1 || topologyId == currentNodeTopologyID)
			return;
		
		logger.info("current topology{} is higher that request topology{} ", RubixDistribution.getInstance().getTopologyId(), topologyId);
		throw new TopologyMismatchException(RubixExceptionConstants.TOPOLOGY_MISMATCH_EXCEPTION.name(), 
				"Topology mismatch request topology " + topologyId + " node topology " + currentNodeTopologyID, currentNodeTopologyID);
		
	}

	/**
	 * The minimum size is read once, before the loop. Scheduler requests without the lock sleep 10
	 * seconds and recount the members, and all other requests throw on the first shortfall.
	 * Example: minimum 3 with 2 members makes a scheduler request wait until a recount reaches 3.
	 */
	public static void waitForMinimumClusterSizeToReach(boolean isSchedulerRequest, boolean isCacheAndFlushlockAcquired) {
	
		int clusterSize = RubixDistribution.getInstance().getMembers().size();
		int minClusterSize = RubixProperties.MinClusterSize.getIntValue();
		while(clusterSize < minClusterSize) {
			if(!isCacheAndFlushlockAcquired &&  isSchedulerRequest) {
				logger.info("Cluster is running below minimum cluster size. Going to wait for 10 seconds");
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new RubixException(RubixExceptionConstants.BELOW_MINIMUM_CLUSTER.name(), 
							"Interrupted while waiting for minimum cluster size(" + minClusterSize + "). Current cluster size(" + clusterSize + ")");
				}
			} else {
				logger.info("Cluster don't have enough members. Current cluster size(" + clusterSize + ")." +
						" Add nodes to cluster to reach minimum cluster size(" + minClusterSize +")");
				throw new RubixException(RubixExceptionConstants.BELOW_MINIMUM_CLUSTER.name(), 
						"Cluster don't have enough members. Current cluster size(" + clusterSize + ")." +
								" Add nodes to cluster to reach minimum cluster size(" + minClusterSize +")");
			}
			clusterSize = RubixDistribution.getInstance().getMembers().size();
		}
		
	}
}
