package com.welmerix.rubix.query;

import com.welmerix.rubix.aspectj.Logger;
import com.welmerix.rubix.authorize.AuthorisationService;
import com.welmerix.rubix.configuration.IGenericConfig;
import com.welmerix.rubix.configuration.RubixProperties;
import com.welmerix.rubix.core.ICubeProperty;
import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.distributed.query.DataServiceUtil;
import com.welmerix.rubix.filter.FilterOperation;
import com.welmerix.rubix.parameters.FilterRequest;
import com.welmerix.rubix.search.ISearchService;
import com.welmerix.rubix.util.Utility;
import com.welmerix.rubix.workflow.Flow;
import com.welmerix.rubix.workflow.IMeasureProcessorMap;
import com.welmerix.rubix.workflow.RequestDataType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Optimise queries by splitting a chained request into independent requests.
 * 
 */
public class QueryOptimizer {

  private Map<IDimension, IGenericDimension> dimensionsMap;

  private Map<String, IGenericDimension> dimensionNameMap;

  private ISearchService searchService;

  private Map<IMeasure, IGenericMeasure> measureMap;

  private AuthorisationService authorisationService;

  private Flow flow;

  private static JoinPoint.StaticPart getMeasureProcessorMapCall;

  static {
    initJoinPoints();
  }

  public QueryOptimizer(Flow flow, IGenericConfig genericConfig, ISearchService searchService,
      AuthorisationService authorisationService) {
    this.dimensionNameMap = genericConfig.getNameToGenericDimensionMap();
    this.dimensionsMap = genericConfig.getDimensionToGenericDimensionMap();
    this.measureMap = genericConfig.getMeasureToGenericMeasureMap();
    this.searchService = searchService;
    this.authorisationService = authorisationService;
    this.flow = flow;
  }

  /**
   * This method converts a chained request (ex. level3Request->level2Request->level1Request) into
   * a list of independent requests. Not all the requests are optimizable. <br>
   * An inner request without pagination, without a valid response filter and marked as
   * optimizable has its filters multiplied into the next outer request. Any other inner request
   * is sent separately as an aggregate request with trimmed dimensions and measures.
   *
   * @param inputRequest
   *          the chained request
   * @param requestDataType
   * @return the combined request, or null if the multiplied filters are invalid
   */
  public IQueryRequest optimizeQuery(IQueryRequest inputRequest, RequestDataType requestDataType) {
    // Index 0 is the user's request; higher indices are the inner requests, each feeding the one
    // before it.
    List<IQueryRequest> queryRequests = DataServiceUtil.convertRequestToList(inputRequest,
        new ArrayList<IQueryRequest>());

    List<IQueryRequest> newlist = new ArrayList<IQueryRequest>();

    /*
     * If any of the postagg requests is not optimizable then we will replace it with two request
     * user's request and a request with same filter and same measures
     */

    /*
     * This loop is responsible for optimizing each of the simpleQueryRequest specified by given
     * master queryRequest. Each of the simple query request is optimisable only if it has length
     * -1 and offset 0, no valid response filter and is marked as optimizable.
     */

    for (int i = queryRequests.size() - 1; i >= 1; i--) {
      // The loop runs from the innermost request down to index 1, so filters multiplied into
      // request i-1 are in place before i-1 is itself examined.
      IQueryRequest spQueryRequest = queryRequests.get(i);
      boolean isValidFilter = false;

      List<FilterOperation> responseFilters = spQueryRequest.getResponseFilters();

      // One valid response filter is enough to make the request unoptimizable; a null list counts
      // as none.
      if (responseFilters != null) {
        for (FilterOperation currFilter : responseFilters) {
          isValidFilter = currFilter.isValidFilter();
          if (isValidFilter) {
            break;
          }
        }
      }

      if (spQueryRequest.getLength() == -1 && spQueryRequest.getOffset() == 0 && !isValidFilter
          && spQueryRequest.isOptimizable()) { // optimizable
        // if both user request and the aggregation level request then do filter manipulation on
        // both
        int j = i - 1;
        IQueryRequest qRequest = queryRequests.get(j);
        SubQueryFilter spFilterMap = DataServiceUtil.convertToFlowReadableFilterMap(spQueryRequest
            .getFilterRequest());
        spFilterMap = DataServiceUtil.computeFilters(spQueryRequest, spFilterMap, searchService,
            dimensionNameMap);
        SubQueryFilter qFilterMap = DataServiceUtil.convertToFlowReadableFilterMap(qRequest
            .getFilterRequest());

        spFilterMap.multiplyFilters(qFilterMap);
        // Invalid combined filters drop the whole chained request, and null is returned.
        if (spFilterMap.isInvalidFilter()) {
          return null;
        }
        // The optimized inner request is not added to newlist; it survives only through the outer
        // request's filter.
        qRequest.setFilterRequest(spFilterMap.getFilterRequest());
      } else {
        ((QueryRequest) spQueryRequest).setResponseDimensions(trimDimensions((QueryRequest) spQueryRequest));
        ((QueryRequest) spQueryRequest).setRequestDataType(RequestDataType.Aggregate);
        // trimMeasures returns a new request, so the result must be reassigned before it is added.
        spQueryRequest = trimMeasures((QueryRequest) spQueryRequest);
        newlist.add(spQueryRequest);
      }

    }

    IQueryRequest firstRequest = queryRequests.get(0);

    boolean timeseriesOptimisable = false;

    if (RequestDataType.TimeSeries == requestDataType) {
      // Because && binds tighter than ||, a paginated time series request is split even when it
      // has rank measures or unoptimizable measures.
      timeseriesOptimisable = (firstRequest.getOffset() != 0 || firstRequest.getLength() != -1);
    }

    /*
     * A paginated time series request, or a short paginated request without rank measures whose
     * measures are all optimizable, is split into an aggregate request with the user's filters and
     * an unpaginated request without filters that copies the total records.
     */
    if (timeseriesOptimisable
        || (firstRequest.getLength() != -1 && firstRequest.getLength() < RubixProperties.MaxDimSetAsFilter
            .getIntValue())
        && DataServiceUtil.computeRankMeasures(firstRequest.getResponseMeasures(),
            getMeasureProcessorMap(), measureMap).isEmpty() && isOptimizable(firstRequest.getResponseMeasures())) {
      // Case if not qpty optimizable, also case of timeseries with pagination
      IQueryRequest clnRequest = new QueryRequest(firstRequest);
      ((QueryRequest) clnRequest).setResponseDimensions(trimDimensions((QueryRequest) clnRequest));
      ((QueryRequest) clnRequest).setRequestDataType(RequestDataType.Aggregate);
      // The trimmed aggregate copy is added before the main request, so it keeps the user's
      // filters and paging.
      clnRequest = trimMeasures((QueryRequest) clnRequest);
      newlist.add(clnRequest);

      // The main request drops filters and paging to read all rows, and copies the total record
      // count.
      QueryRequest mainReq = new QueryRequest(firstRequest);

      // Explicitly set offset and length.
      mainReq.setCopyTotalRecords(true);
      mainReq.setLength(-1);
      mainReq.setOffset(0);
      mainReq.setFilterRequest(FilterRequest.newEmptyFilterRequest());

      firstRequest = mainReq;
    }

    QueryRequest last = new QueryRequest(firstRequest);
    // Measures used by the user's response filters are added so the final request can evaluate
    // them.
    LinkedHashSet<IMeasure> filterMeasures = Utility.getIMeasures(inputRequest.getResponseFilters());
    Set<IMeasure> finalSet = last.getResponseMeasures();
    if (finalSet != null) {
      finalSet.addAll(filterMeasures);
    } else {
      last.setResponseMeasures(filterMeasures);
    }
    // The final request always comes last, after every separately sent aggregate request.
    newlist.add(last);

    IQueryRequest newRequest = DataServiceUtil.convertListToRequest(newlist);
    return newRequest;
  }

  /**
   * Returns the direct dimensions of the request; a sort on a measure or on a cached dimension
   * adds nothing.
   */
  private LinkedHashSet<IGenericDimension> trimDimensions(QueryRequest qRequest) {

    /*
     * A sort dimension which is not cached is added to the response dimensions, so that the
     * aggregate response contains the records it is sorted on.
     */

    LinkedHashSet<IGenericDimension> set = DataServiceUtil.convertToDirectDimensions(
        qRequest.getResponseDimensions(), dimensionsMap);
    ICubeProperty sortProperty = qRequest.getSortProperty();

    if (sortProperty != null) {
      if (sortProperty instanceof IGenericDimension) {
        IGenericDimension temp = ((IGenericDimension) sortProperty);
        if (!temp.isCachedDimension()) {
          set.add((IGenericDimension) sortProperty);
        }
      }

    }
    return set;
  }

  /**
   * This method returns new qRequest by removing optimizable measures from incoming qRequest, so
   * only non-optimizable measures and a sort measure are kept. Measures used in filters are
   * always added. When no measure is kept, the first requested measure may be used.
   * 
   * @param qRequest
   * @return qRequest with the non-optimizable measures and the measures in filters
   */
  public IQueryRequest trimMeasures(IQueryRequest qRequest) {

    /*
     * Code to remove optimizable measures from a simple request
     */

    ICubeProperty sortProperty = qRequest.getSortProperty();
    Set<IMeasure> removedMeasuresSet = qRequest.getResponseMeasures();
    Set<IMeasure> newMeasuresSet = new LinkedHashSet<IMeasure>();

    // The sort measure is kept first, even when it is optimizable, so the trimmed request can
    // still be sorted.
    if (sortProperty != null) {
      if (sortProperty instanceof IMeasure) {
        newMeasuresSet.add((IMeasure) sortProperty);
      }
    }
    for (IMeasure currMeasure : removedMeasuresSet) {
      if (!currMeasure.isOptimizable()) {
        newMeasuresSet.add(currMeasure);
      }
    }
    // Avoid a blank query for cubes with no measures
    if (newMeasuresSet.isEmpty() && RubixProperties.HasRubixCubesWithNoMeasures.getBooleanValue()
        && !Utility.isNullOrEmpty(removedMeasuresSet)) {
      // Falls back to the first requested measure in iteration order; with the property off an
      // empty set stays empty.
      newMeasuresSet.add(removedMeasuresSet.iterator().next());
    }

    QueryRequest newQueryRequest = new QueryRequest(qRequest);
    // Code to add measures in filters in measure section
    LinkedHashSet<IMeasure> filterMeasures = Utility.getIMeasures(qRequest.getResponseFilters());
    // Filter measures come first in the result, then the kept measures, and duplicates appear
    // once. If nothing is kept, only filter measures remain.
    if (!newMeasuresSet.isEmpty()) {
      filterMeasures.addAll(newMeasuresSet);
    }

    newQueryRequest.setResponseMeasures(filterMeasures);
    return newQueryRequest;
  }

  /**
   * This method gives whether the measures present in the request are optimizable or not
   * 
   * @param measures
   * @return true if all measures are optimizable else returns false
   */
  private boolean isOptimizable(Collection<IMeasure> measures) {
    // An empty collection counts as optimizable.
    for (IMeasure measure : measures) {
      if (!measure.isOptimizable()) {
        return false;
      }
    }
    return true;
  }

  // The getMeasureProcessorMap call on the flow is traced through the logging aspect
  private IMeasureProcessorMap getMeasureProcessorMap() {
    JoinPoint joinPoint = Factory.makeJP(getMeasureProcessorMapCall, this, flow);
    try {
      return (IMeasureProcessorMap) Logger.aspectOf().tracecall(
          new QueryOptimizer$AjcClosure1(new Object[] { this, flow, joinPoint }).linkClosureAndJoinPoint(4112));
    } catch (Throwable t) {
      // rethrow never returns; writing throw lets the method end without a return value.
      throw rethrow(t);
    }
  }

  static final IMeasureProcessorMap getMeasureProcessorMapBody(QueryOptimizer optimizer, Flow flow,
      JoinPoint joinPoint) {
    return flow.getMeasureProcessorMap();
  }

  private static void initJoinPoints() {
    Factory factory = new Factory("QueryOptimizer.java", QueryOptimizer.class);
    getMeasureProcessorMapCall = factory.makeSJP("method-call",
        factory.makeMethodSig("1", "getMeasureProcessorMap", "com.welmerix.rubix.workflow.Flow", "", "", "",
            "com.welmerix.rubix.workflow.IMeasureProcessorMap"), 116);
  }

  // Rethrows the throwable unchanged without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
