/*
 * Answers a data request by choosing a cube combination, fetching basic measures from each cube,
 * merging the results into one indexed table on the response, and then computing derived measures
 * on top of it. execute drives the flow. hasCubes picks a combination whose dependent-data
 * requests can themselves be resolved, and processBasicMeasure fetches a table per cube or reuses
 * the one the request carries. mergeMeasures folds each later cube's records into the first cube's
 * indexed table, and processDerivedMeasures runs measure processors in dependency order, calling
 * execute again for any extra data they need. Compressable derived measures run before time-series
 * compression to the output granularity and the rest run after it.
 */
package com.welmerix.rubix.workflow;

import com.google.common.collect.Lists;
import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.cds.AggrTableImpl;
import com.welmerix.rubix.cds.ByteBuffer;
import com.welmerix.rubix.cds.Table;
import com.welmerix.rubix.cds.TimeseriesTableImpl;
import com.welmerix.rubix.configuration.RubixProperties;
import com.welmerix.rubix.core.Controller;
import com.welmerix.rubix.core.IBloomFilter;
import com.welmerix.rubix.core.ICube;
import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.core.IRecord;
import com.welmerix.rubix.core.TrimmerEntity;
import com.welmerix.rubix.exceptions.RubixExceptionConstants;
import com.welmerix.rubix.parameters.FilterRequest;
import com.welmerix.rubix.processor.ProcessorUtils;
import com.welmerix.rubix.query.QueryRequestMode;
import com.welmerix.rubix.util.QueryOptionalParam;
import com.welmerix.rubix.util.Utility;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.aspectj.lang.JoinPoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rubix.exception.RubixException;

public class Flow {

  /**
   * Supplies the candidate cube combinations for a request; read only by hasCubes.
   */
  private ICubeManager cubeManager_;
  /**
   * Handed to each processor's getDependentDataRequest so a processor can build requests for the
   * data it depends on.
   */
  private IMeasureProcessorMap measureProcessorMap_;
  private ICubePropertyToMultiProcessorMap cubePropertyProcessorMap_;
  /**
   * Instantiated by reflection in execute when a time-series request names no aggregation policy;
   * it must have a public constructor taking (RequestDataType, Integer, Integer, TimeGranularity)
   * and produce an IAggregationPolicy.
   */
  private Class aggregationPolicyClass;

  private static Logger logger = LoggerFactory.getLogger(Flow.class);

  /**
   * Stores the four collaborators exactly as given, with no checks.
   */
  public Flow(ICubeManager cubemgr, IMeasureProcessorMap measureProcessorMap,
      ICubePropertyToMultiProcessorMap cubePropertyProcessorMap, Class aggregationPolicyClass) {
    cubeManager_ = cubemgr;
    measureProcessorMap_ = measureProcessorMap;
    cubePropertyProcessorMap_ = cubePropertyProcessorMap;
    this.aggregationPolicyClass = aggregationPolicyClass;
  }

  private Table getPeakTraffic(ICube cube, Collection<Map<IDimension, Integer>> keyIncludePeakMaps, long startResponseSampleTime,
      long endResponseSampleTime) {
    return null;
  }

  /**
   * Returns the table carried by the request if there is one; otherwise it fetches one from the
   * Controller singleton using key maps built from the request filter. In the reuse case, any
   * measures that the carried table holds and allMeasures lacks are appended to the caller's
   * allMeasures list, so the indexing in execute also covers them.
   */
  private Table processBasicMeasure(ICube cube, IRequest request, Response response, List<IMeasure> allMeasures,
      List<IMeasure> basicMeasures, List<IMeasure> derivedAnnotatedCopy) {
    Table table = request.getTable();
    if (table == null) {
      Set<Map<IDimension, Integer>> keyMaps = Utility.getKeyMap(request.getFilterRequest(), cube);

      // Kept as a set so that a measure listed both as basic and as derived-annotated is requested
      // only once.
      Set<IMeasure> requestedMeasures = new HashSet<IMeasure>();
      requestedMeasures.addAll(basicMeasures);
      requestedMeasures.addAll(derivedAnnotatedCopy);

      QueryOptionalParam queryOptionalParam = new QueryOptionalParam();
      // Each optional parameter is copied only when present, so an absent one keeps whatever
      // default QueryOptionalParam has.
      if(request.getParameter(ReqParamKey.AGGREGATION_POLICY_PEAK) != null){
        queryOptionalParam.setAggregationPolicyPeak(request.getParameter(ReqParamKey.AGGREGATION_POLICY_PEAK));
      }
      if(request.getParameter(ReqParamKey.RUBIX_CACHE_COMPRESSION_INTERVAL) != null){
        // The cast requires this parameter to be stored as a Long; any other type throws
        // ClassCastException here.
        queryOptionalParam.setTimeSeriesGranularity((Long)request.getParameter(ReqParamKey.RUBIX_CACHE_COMPRESSION_INTERVAL));
      }
      if(request.getParameter(ReqParamKey.RUBIX_REQUEST_MODE) != null) {
        queryOptionalParam.setQueryRequestMode((QueryRequestMode)request.getParameter(ReqParamKey.RUBIX_REQUEST_MODE));
      } else {
        // With no mode given, the query runs in UI mode.
        queryOptionalParam.setQueryRequestMode(QueryRequestMode.UI);
      }
      // Only switches base granularity on; a false property leaves the default in place.
      if(RubixProperties.UseBaseGran.getBooleanValue()) {
        queryOptionalParam.setUseBaseGran(true);
      }
      
      Controller controller = Controller.getInstance();
      
      // The name of the request's bin source is what the Controller receives as the app name.
      String appName = request.getBinSource().name();
      table = controller.getCubeData(cube, (Set) keyMaps, request.getFilterRequest(), request.getStartTime(), request.getEndTime(),
          request.getDimensions(), requestedMeasures, appName, request.getRequestDataType(), queryOptionalParam);
    } else {
      // Duplicates are filtered with List.contains, so appended measures keep the carried table's
      // order and each is added only once.
      for (IMeasure measure : table.getMeasures()) {
        if (!allMeasures.contains(measure))
          allMeasures.add(measure);
      }
    }
    return table;
  }

  /**
   * For every record of table, finds or creates the matching record in iTable and writes table's
   * measure values into it. In aggregate mode values simply overwrite the target slots. In
   * time-series mode the record's sample times become the merge of both records' times, and every
   * measure series is realigned to that merged timeline: values from table for the measures it
   * supplies, and the record's own earlier values, padded, for those it does not.
   */
  private <T> void mergeMeasures(IndexedTable iTable, Table table, boolean isAggregate) {
    
    // The check inside the loop compares these values with the merged record's index for each
    // measure, so the set serves as a constant-time test of which iTable measures the incoming
    // table supplies.
    int[] indices = Utility.getIndices(table.getMeasures(), iTable.getMeasures());
    Set<Integer> indicesSet = new HashSet<Integer>();

    for (int i = 0; i < indices.length; i++)
      indicesSet.add(indices[i]);
    
    // A single flag for all of iTable's measures chooses the double path or the ByteBuffer path
    // for every measure alike.
    boolean allmeasuredouble = Utility.isDoubleDataType(iTable.getMeasures());

    Iterator<IRecord> itr = table.iterator(0, table.getNumberOfRecords());

    while (itr.hasNext()) {
      IRecord r = itr.next();
      IRecord newRecord = null;
      newRecord = iTable.getOrCreateRecord(r);
      // Saved before the merge, because the series of measures missing from r are still laid out
      // on these old sample times and must be realigned from them to the merged ones.
      long[] newSampleTimes = newRecord.getSampleTimes();
      if(!isAggregate) {
        // Aggregate records keep their sample times; only time-series records get the merged set.
        newRecord.setSampleTimes(Utility.mergeSampleTimes(r.getSampleTimes(), newRecord.getSampleTimes()));
      }
      for (IMeasure measure : iTable.getMeasures()) {

        if (indicesSet.contains(newRecord.getIndexForMeasure(measure))) {

          if (allmeasuredouble) {

            if(isAggregate) {
              newRecord.setMeasureValue(newRecord.getIndexForMeasure(measure), r.getAggrMeasureValue(r.getIndexForMeasure(measure)));
            } else {
              // r's series is laid onto the merged sample times; each merged time for which r has
              // no sample receives the measure's aggregation-function init value.
              newRecord.setMeasureValue(newRecord.getIndexForMeasure(measure), completeDoubleRecordTimeSeries(newRecord.getSampleTimes(), r.getSampleTimes(), r.getMeasureValues(r.getIndexForMeasure(measure)), measure));
            }
          } else {
            
            if(isAggregate) {
              newRecord.setMeasureValue(newRecord.getIndexForMeasure(measure), r.getBitArrayAggrMeasureValue(r.getIndexForMeasure(measure)));
            } else {
              newRecord.setMeasureValue(newRecord.getIndexForMeasure(measure), completeByteBufferRecordTimeSeries(newRecord.getSampleTimes(), r.getSampleTimes(), r.getBitArrayMeasureValues(r.getIndexForMeasure(measure)), measure));
            }
          }
        } else {
          
          // measure is not in table r; pad the existing values to the merged sample times

          if (allmeasuredouble) {
            // In aggregate mode a measure that r lacks keeps its current value unchanged.
            if(!isAggregate) {
              newRecord.setMeasureValue(newRecord.getIndexForMeasure(measure), completeDoubleRecordTimeSeries(newRecord.getSampleTimes(), newSampleTimes, newRecord.getMeasureValues(newRecord.getIndexForMeasure(measure)), measure));
            }
          } else {
            if(!isAggregate) {
              newRecord.setMeasureValue(newRecord.getIndexForMeasure(measure), completeByteBufferRecordTimeSeries(newRecord.getSampleTimes(), newSampleTimes, newRecord.getBitArrayMeasureValues(newRecord.getIndexForMeasure(measure)), measure));
            }
          }
        }
      }
    }
    logger.info("merged tabl iTable {}", iTable);
  }

  /**
   * Realigns a series from presentSampleTimes onto requiredSampleTimes with a single forward walk
   * of both arrays. Both must be in the same order, and each present time must occur in the
   * required array; otherwise j stops at the first unmatched time and every later present value is
   * replaced by padding. measures must have at least as many entries as the matched times.
   */
  public ByteBuffer[] completeByteBufferRecordTimeSeries(long[] requiredSampleTimes, long[] presentSampleTimes, ByteBuffer[] measures, IMeasure measure) {
    
    ByteBuffer[] completeByteBufferMeasure = new ByteBuffer[requiredSampleTimes.length];
    int j = 0;
    for (int i = 0; i < requiredSampleTimes.length; i++) {
      if(j < presentSampleTimes.length && requiredSampleTimes[i] == presentSampleTimes[j]) {
        completeByteBufferMeasure[i] = measures[j];
        j++;
      } else {
        // init() is called once per gap, so each padded slot gets its own value from the binary
        // function.
        completeByteBufferMeasure[i] = measure.getBinaryFunction().init();
      }
    }
    return completeByteBufferMeasure;
  }
  
  /**
   * Same forward walk as the ByteBuffer version, padding gaps with the aggregation function's init
   * value. Example: required [0, 60, 120], present [60], measures [5.0] gives [init, 5.0, init];
   * required [10, 20, 30], present [10, 30], measures [a, b] gives [a, init, b].
   */
  public double[] completeDoubleRecordTimeSeries(long[] requiredSampleTimes, long[] presentSampleTimes, double[] measures, IMeasure measure) {
    double[] completeDoubleMeasure = new double[requiredSampleTimes.length];
    int j = 0;
    for (int i = 0; i < requiredSampleTimes.length; i++) {
      if(j < presentSampleTimes.length && requiredSampleTimes[i] == presentSampleTimes[j]) {
        completeDoubleMeasure[i] = measures[j];
        j++;
      } else {
        completeDoubleMeasure[i] = measure.getAggregationFunction().init();
      }
    }
    return completeDoubleMeasure;
  }

  /**
   * Builds the dependent requests for every runtime-derived measure in the processor map and
   * executes each distinct one once. It then orders derivedMeasures so that dependencies come
   * first and runs each runtime-derived measure's processor against the tables its requests
   * produced. Measures that are not derived-runtime are passed over in this loop.
   */
  private void processDerivedMeasures(IRequest request, Response response, List<IMeasure> derivedMeasures,
      List<IMeasure> allMeasures, LinkedHashMap<IMeasure, IMeasureProcessor> derivedDependentMeasureProcessorMap) {

    // Computed before the empty check, so getDependentDataRequest is called on every
    // runtime-derived processor even when this pass has no measures to compute.
    Map<IMeasure, Collection<IRequest>> measureToRequestIDs = deriveDependentDataRequests(request, derivedDependentMeasureProcessorMap);
    
    if (Utility.isNullOrEmpty(derivedMeasures)) {
      return;
    }
    // Derive list of ids that we need to call backend
    Collection<Collection<IRequest>> derivedRequestIDs = measureToRequestIDs.values();

    // Complete depended data Id to index table mapping
    Map<IRequest, IndexedTable> dependentDataMap = deriveDependentData(request, derivedRequestIDs);

    // The order returned here holds only measures that have a processor in the map, so the lookup
    // before execute below finds one for each of them.
    List<IMeasure> sortedMeasures = sort(derivedMeasures, derivedDependentMeasureProcessorMap);

    Map<IMeasure, Map<IRequest, IndexedTable>> measureToIndexTables = groupIndexedTables(measureToRequestIDs, dependentDataMap);

    for (IMeasure measure : sortedMeasures) {
      if (measure.getType().isDerivedRuntime()) {
        Map<IRequest, IndexedTable> indexTablesMap = measureToIndexTables.get(measure);
        
        // The response table is built here only when none exists yet and this measure has
        // dependent data to build it from.
        if (response.getTable() == null && indexTablesMap != null && !indexTablesMap.isEmpty()) {
          // No response table yet: build it from the first dependent indexed table
          boolean timeseriesrequest = request.getRequestDataType().isAggregate();
          IndexedTable firstIndexedTable = (IndexedTable) indexTablesMap.values().iterator().next();
          // If the flag is false and the first dependent table is aggregate, no response table is
          // built, and the processor at the end of this iteration still runs.
          if(timeseriesrequest || !firstIndexedTable.getTable().isAggregate()) {
            Table firstTable = timeseriesrequest ? firstIndexedTable.getTable().getAggregatedTable() : firstIndexedTable.getTable();
            IndexedTable iterable = IndexedTableFactory.getIndexedTableDimension(allMeasures, firstTable, timeseriesrequest);
            // The indexed table is trimmed to the requested dimensions and to all measures, and
            // then indexed again, so the response table's index matches the trimmed dimensions.
            TrimmerEntity trimmerEntity = new TrimmerEntity(Utility.asLinkedHashSet(request.getDimensions()), Utility.asLinkedHashSet(allMeasures),timeseriesrequest,request.getBinSource());
            Table trimmedTable = Utility.transformAggrTableDimensionsOnly(iterable, trimmerEntity, timeseriesrequest);
            iterable = IndexedTableFactory.getIndexedTableDimension(allMeasures, trimmedTable, timeseriesrequest);
            response.setTable(iterable);
          }
          
          // The populated mark goes on the dependent table, not on the response table checked just
          // below.
          firstIndexedTable.setMeasurePopulated(measure);
        } else if (response.getTable() == null) {
          // With neither a response table nor dependent data for this measure, the processor would
          // have nothing to read or write.
          throw new IllegalStateException("At least one of response index table or dependent data must be present");
        }

        // Skip measures that are already populated in the response table
        if (response.getTable() != null && response.getTable().isMeasureAlreadyPopulated(measure)) {
          continue;
        }

        IMeasureProcessor processor = derivedDependentMeasureProcessorMap.get(measure);
        processor.execute(request, response, indexTablesMap);

      }
    }
  }

  /**
   * Replaces each measure's request collection with a request-to-table map. A request absent from
   * dependentDataMap, such as a null request skipped during execution, maps to null.
   */
  private Map<IMeasure, Map<IRequest, IndexedTable>> groupIndexedTables(Map<IMeasure, Collection<IRequest>> measureToRequestIDs,
      Map<IRequest, IndexedTable> dependentDataMap) {

    Map<IMeasure, Map<IRequest, IndexedTable>> measureToIndexTables = new HashMap<IMeasure, Map<IRequest, IndexedTable>>();

    for (IMeasure measure : measureToRequestIDs.keySet()) {
      Collection<IRequest> requestIDs = measureToRequestIDs.get(measure);

      Map<IRequest, IndexedTable> indexTableToRequestIDMap = new HashMap<IRequest, IndexedTable>();
      for (IRequest requestID : requestIDs) {
        IndexedTable indexTable = dependentDataMap.get(requestID);

        indexTableToRequestIDMap.put(requestID, indexTable);
      }
      measureToIndexTables.put(measure, indexTableToRequestIDMap);
    }
    return measureToIndexTables;
  }

  /**
   * Buckets measures by priority in a TreeMap so lower priorities come first. Within a bucket the
   * order comes from a HashSet and is unspecified, except that addSortedMeasures pulls
   * equal-priority dependencies ahead of the measures that use them. Example: A and B at priority
   * 1 with A depending on B, and C at priority 0, gives C, B, A. Duplicate inputs collapse in the
   * set, and measures without a processor are left out.
   */
  private List<IMeasure> sort(List<IMeasure> derivedMeasures, LinkedHashMap<IMeasure, IMeasureProcessor> measureProcessorMap) {
    List<IMeasure> sortedMeasures = new ArrayList<IMeasure>(derivedMeasures.size());
    Map<Integer, Set<IMeasure>> priorityMeasureMap = new TreeMap<Integer, Set<IMeasure>>();
    for (IMeasure measure : derivedMeasures) {
      int priority = measure.priority();
      if (!priorityMeasureMap.containsKey(priority)) {
        priorityMeasureMap.put(priority, new HashSet<IMeasure>());
      }
      priorityMeasureMap.get(priority).add(measure);
    }

    for (Map.Entry<Integer, Set<IMeasure>> entry : priorityMeasureMap.entrySet()) {
      Set<IMeasure> measures = entry.getValue();
      for (IMeasure iMeasure : measures) {
        if (!sortedMeasures.contains(iMeasure))
          addSortedMeasures(iMeasure, measureProcessorMap, sortedMeasures);
      }
    }

    return sortedMeasures;
  }

  /**
   * Appends measure after its equal-priority dependencies, recursing into those not yet placed.
   * Lower-priority dependencies are not added here, since their bucket was processed earlier. A
   * dependency whose priority is higher than the measure's breaks the ordering and throws.
   * Equal-priority dependencies must not form a cycle, because a measure is only added after all
   * its dependencies return.
   */
  private void addSortedMeasures(IMeasure measure, LinkedHashMap<IMeasure, IMeasureProcessor> measureProcessorMap,
      List<IMeasure> sortedMeasures) {
    int priority = measure.priority();
    IMeasureProcessor mproc = measureProcessorMap.get(measure);

    if (mproc != null) {
      List<IMeasure> dependentMeasures = mproc.getDependentMeasures();

      if (!Utility.isNullOrEmpty(dependentMeasures)) {

        for (IMeasure depMeasure : dependentMeasures) {
          int depPriority = depMeasure.priority();
          if (priority < depPriority) {
            // Raised for a measure priority below its dependency's, e.g. measure priority 1
            // depending on priority 2.
            throw new IllegalStateException("Dependent measure " + depMeasure + " has higher priority than the derived measure "
                + measure);
          }
          if (priority == depPriority && !sortedMeasures.contains(depMeasure)) {
            addSortedMeasures(depMeasure, measureProcessorMap, sortedMeasures);
          }
        }
      }
      // Reached only when a processor exists, so a dependency with no processor is silently left
      // out of the order.
      sortedMeasures.add(measure);
    }
  }

  /**
   * Runs each dependent request through the full execute flow, including its own cube selection,
   * and keeps the resulting response table. Requests are deduplicated by IRequest equality across
   * all measures, so a request shared by several measures is executed once.
   */
  private Map<IRequest, IndexedTable> deriveDependentData(IRequest request, Collection<Collection<IRequest>> requestIDs) {
    Map<IRequest, IndexedTable> dependentDataMap = new HashMap<IRequest, IndexedTable>();
    for (Collection<IRequest> requests : requestIDs) {
      for (IRequest depRequest : requests) {
        if (depRequest == null || dependentDataMap.containsKey(depRequest)) {
          continue;
        }
        Response depResponse = new Response();
        execute(depRequest, depResponse);
        dependentDataMap.put(depRequest, depResponse.getTable());
      }
    }
    return dependentDataMap;
  }

  /**
   * Collects dependent data requests from the processors of runtime-derived measures only; a
   * processor returning null contributes no entry. The HashMap drops the insertion order of the
   * input map.
   */
  private Map<IMeasure, Collection<IRequest>> deriveDependentDataRequests(IRequest request,
      LinkedHashMap<IMeasure, IMeasureProcessor> derivedDependentMeasureProcessorMap) {

    Map<IMeasure, Collection<IRequest>> measureToRequestIDs = new HashMap<IMeasure, Collection<IRequest>>();
    for (Map.Entry<IMeasure, IMeasureProcessor> measureprocessorpair : derivedDependentMeasureProcessorMap.entrySet()) {

      Collection<IRequest> requestIDs = null;
      if (measureprocessorpair.getKey().getType().isDerivedRuntime()) {
        requestIDs = measureprocessorpair.getValue().getDependentDataRequest(request, measureProcessorMap_);
      }
      if (requestIDs != null) {
        measureToRequestIDs.put(measureprocessorpair.getKey(), requestIDs);
      }
    }
    return measureToRequestIDs;
  }

  /**
   * Main entry: selects cubes, fetches and indexes each cube's basic measures, merges the per-cube
   * tables into the first one, runs the compressable derived measures, and for time-series
   * requests compresses to the output granularity before running the remaining derived measures.
   * It is re-entered recursively for bloom-filter requests and for dependent data requests.
   */
  public void execute(IRequest request, Response response) {

    // Throws RubixException when no cube combination can serve the request.
    Collection<CubeSelection> cubeProcessorMaps = hasCubes(request);
    /* collection of measures from all cubeprocessors */
    Set<IMeasure> tempAllMeasures = new HashSet<IMeasure>();

    IndexedTable iTable = null;

    for (CubeSelection cubeProcMap : cubeProcessorMaps) {
      tempAllMeasures.addAll(cubeProcMap.getAllMeasures());
    }
    /* all requested measures */
    List<IMeasure> allMeasures = new ArrayList<IMeasure>(tempAllMeasures);
    /* copy of all requested measures */
    List<IMeasure> allMeasures_copy = new ArrayList<IMeasure>(tempAllMeasures);
    // Built over the whole combination, so a derived measure's processor is found whichever cube
    // supplies it.
    LinkedHashMap<IMeasure, IMeasureProcessor> derivedDependentMeasureProcessorMap = CubeSelection
        .getDerivedProcessorMap(cubeProcessorMaps);

    for (CubeSelection cubeProcMap : cubeProcessorMaps) {
      ICube cube = cubeProcMap.getCube();
      List<IMeasure> allMeasuresPerCube = cubeProcMap.getAllMeasures();
      List<IMeasure> basicMeasures = ProcessorUtils.selectBasicMeasures(allMeasuresPerCube);
      List<IMeasure> derivedAnnotatedMeasures = ProcessorUtils.selectedDerivedAnnotatedMeasures(allMeasuresPerCube);
      /* compressed dimension for this cube */
      IDimension compressDimension = cubeProcMap.getCompressedDimension();
      // The dimension list is copied into a new list so that removing the compressed dimension
      // below leaves the caller's request unchanged.
      Request derivedRequest = new Request(request);
      derivedRequest.setDimensions(Lists.newArrayList(request.getDimensions()));
      if (compressDimension != null) {
        derivedRequest.getDimensions().remove(compressDimension);
      }

      // execute only if there are basic or derived custom or from cache request
      if (request.getTable() != null || request.getMeasures().isEmpty() || !basicMeasures.isEmpty() || !derivedAnnotatedMeasures.isEmpty()) {
        // derive bloom filter request
        IBloomFilter bloomFilter = cubeProcMap.getBloomFilter();
        // The bloom request is executed in full first, and each of its records adds to this cube's
        // filter one bloom value, keyed by that record's value of the compressed dimension.
        if (compressDimension != null && bloomFilter != null) {
          IDimension filter = bloomFilter.getFilterDimension();
          IMeasure bloomFilterMeasure = bloomFilter.getFilterMeasure();
          Response bloomFilterResponse = new Response();
          execute(cubeProcMap.getBloomRequest(), bloomFilterResponse);
          IndexedTable filterIndexedTable = bloomFilterResponse.getTable();
          Iterator<IRecord> itr = filterIndexedTable.iterator(0, filterIndexedTable.getNumberOfRecords());

          while (itr.hasNext()) {
            IRecord filterRecord = itr.next();
            Integer compressKey = filterRecord.getDimensionValue(compressDimension);
            ByteBuffer bloomFilterValue = filterRecord.getBitArrayAggrMeasureValue(filterRecord.getIndexForMeasure(bloomFilterMeasure));
            derivedRequest.getFilterRequest().setBloomFilter(compressDimension, compressKey, filter, bloomFilterValue);
          }
        }
        // May append to allMeasures when the request carries its own table.
        Table table = processBasicMeasure(cube, derivedRequest, response, allMeasures, basicMeasures, derivedAnnotatedMeasures);
        boolean isAVSMeasure = Utility.isAVSMeasure(basicMeasures);

        // no compressed dimension and no AVS measures: index the fetched table directly
        if (!(compressDimension != null || isAVSMeasure)) {
          // The first cube's table is indexed over the non-AVS measures of all cubes, so it has
          // slots for the measures that later cubes merge in; a later cube's table is indexed over
          // only its own measures.
          if (iTable == null) {
            IndexedTable indexedTable = IndexedTableFactory.getIndexedTable(ProcessorUtils.selectNonAVSMeasures(allMeasures), table,
                derivedRequest.getRequestDataType().isAggregate());
            response.setTable(indexedTable);
          } else {
            IndexedTable indexedTable = IndexedTableFactory.getIndexedTable(table.getMeasures(), table, derivedRequest.getRequestDataType().isAggregate());
            response.setTable(indexedTable);
          }
        } else {

          // A new table with the request's full dimensions and this cube's non-AVS basic measures,
          // taking granularity, record count and time range from the fetched table; the compress
          // and derived processors below fill the response from basicMeasureTable.
          Table originalTable = null;
          if (request.getRequestDataType().isAggregate()) {
            originalTable = new AggrTableImpl(request.getDimensions(), ProcessorUtils.selectNonAVSMeasures(basicMeasures),
                table.getDataTimeGranularity(), table.getNumberOfRecords(), table.getStartTime(), table.getEndTime());
          } else {
            originalTable = new TimeseriesTableImpl(request.getDimensions(), ProcessorUtils.selectNonAVSMeasures(basicMeasures),
                table.getDataTimeGranularity(), table.getNumberOfRecords(), table.getStartTime(), table.getEndTime());
          }
          if (iTable == null) {
            response.setTable(IndexedTableFactory.getIndexedTable(ProcessorUtils.selectNonAVSMeasures(allMeasures), originalTable,
                derivedRequest.getRequestDataType().isAggregate()));
          } else {
            response.setTable(IndexedTableFactory.getIndexedTable(ProcessorUtils.selectNonAVSMeasures(allMeasuresPerCube), originalTable,
                derivedRequest.getRequestDataType().isAggregate()));
          }
          IndexedTable basicMeasureTable = IndexedTableFactory.getIndexedTable(ProcessorUtils.selectBasicMeasures(allMeasuresPerCube),
              table, derivedRequest.getRequestDataType().isAggregate());

          // The compressed dimension's processor is stored in the processor map under the
          // dimension itself and runs only when that dimension was requested.
          if (compressDimension != null && request.getDimensions().contains(compressDimension)) {
            IMeasureProcessor compressProcessor = cubeProcMap.getProcessorMap().get(compressDimension);
            compressProcessor.execute(derivedRequest, response, basicMeasureTable);
          }
          if (isAVSMeasure) {
            List<IMeasure> derivedmeasures = ProcessorUtils.selectDerivedMeasures(allMeasuresPerCube);
            for (IMeasure derivedmeasure : derivedmeasures) {
              IMeasureProcessor dirivedmeasureProcessor = cubeProcMap.getProcessorMap().get(derivedmeasure);
              List<IMeasure> dependentMeasures = dirivedmeasureProcessor.getDependentMeasures();
              // A derived measure is computed here only if every measure it depends on is a basic
              // measure of this cube. It is then removed from the copy, so the derived passes at
              // the end do not compute it again.
              if (!Utility.isNullOrEmpty(dependentMeasures) && basicMeasures.containsAll(dependentMeasures)) {
                dirivedmeasureProcessor.execute(derivedRequest, response, basicMeasureTable);
                allMeasures_copy.remove(derivedmeasure);
              }
            }
          }
        }
        // The first cube's response table becomes the merge target; every later cube's response
        // table is folded into it, and the final assignment after the loop restores it as the
        // response table.
        if (iTable == null) {
          iTable = response.getTable();

        } else {
          mergeMeasures(iTable, response.getTable(), request.getRequestDataType().isAggregate());
        }
      }
    }
    response.setTable(iTable);
    // The first selection's cube decides the distribution keys that the derived passes use.
    ICube cub = cubeProcessorMaps.iterator().next().getCube();
    Request derivedRequest = makeDependentRequest(request, cub);
    List<IMeasure> derivedMeasures = ProcessorUtils.selectDerivedMeasures(allMeasures_copy);
    // compressable derived measures are processed before the time series compression
    List<IMeasure> lowLatencyDerivedMeasures = ProcessorUtils.selectCompressableMeasures(derivedMeasures);
    processDerivedMeasures(derivedRequest, response, lowLatencyDerivedMeasures, allMeasures, derivedDependentMeasureProcessorMap);

    // compress the time series response to the output granularity
    if(request.getRequestDataType().equals(RequestDataType.TimeSeries) && response.getTable() != null){
      // An explicit policy wins and must parse as a long granularity. With only the peak policy,
      // the target is the table's own granularity, and since compression requires a strictly
      // larger target, the data keeps its granularity. Otherwise the configured policy class
      // chooses the output granularity.
      if(request.getParameter(ReqParamKey.AGGREGATION_POLICY) != null) {
        Object policy = request.getParameter(ReqParamKey.AGGREGATION_POLICY);
        compressTimeSeriesMeasure(request, response, policy.toString());
      } else if(request.getParameter(ReqParamKey.AGGREGATION_POLICY_PEAK) != null) {
        Object policy = String.valueOf(response.getTable().getDataTimeGranularity().getGranularity());
        compressTimeSeriesMeasure(request, response, policy.toString());
      } else {
        IAggregationPolicy policy = null;
        try {
          // getConstructor matches the parameter types exactly, so the policy class must declare
          // this public constructor with boxed Integer parameters.
          policy = (IAggregationPolicy) aggregationPolicyClass.getConstructor(RequestDataType.class, Integer.class, Integer.class, TimeGranularity.class).newInstance(request.getRequestDataType(), request.getStartTime(), request.getEndTime(), request.getTimeGranularity());
        } catch (IllegalArgumentException e) {
          e.printStackTrace();
        } catch (SecurityException e) {
          e.printStackTrace();
        } catch (InstantiationException e) {
          e.printStackTrace();
        } catch (IllegalAccessException e) {
          e.printStackTrace();
        } catch (InvocationTargetException e) {
          e.printStackTrace();
        } catch (NoSuchMethodException e) {
          e.printStackTrace();
        }
        compressTimeSeriesMeasure(request, response, String.valueOf(policy.getOutputTimeGran().getGranularity()));
      }
    }

    // processing non compressable derived measures
    List<IMeasure> nonLowlatencyDerivedMeasures = ProcessorUtils.selectNonCompressableMeasures(derivedMeasures);
    // Runs after compression, so these measures are computed on the output-granularity table.
    processDerivedMeasures(derivedRequest, response, nonLowlatencyDerivedMeasures, allMeasures, derivedDependentMeasureProcessorMap);
  }

  /**
   * Compresses the response table only when the policy's granularity is strictly larger than the
   * data's; e.g. data at 300 with policy "3600" compresses, while policy "300" leaves the table
   * untouched. A policy that is not a decimal long throws NumberFormatException.
   */
  private void compressTimeSeriesMeasure(IRequest request, Response response, String policy) {
    Long outputGranularity = Long.parseLong(policy);
    TimeGranularity timeGranualrity = TimeGranularity.getTimeGranularity(outputGranularity);
    if (outputGranularity > response.getTable().getDataTimeGranularity().getGranularity()) {
      CompressorUtility.getInstance().compress(request, response, timeGranualrity, 1, 1, 1);
    }
  }

  /**
   * Copies the request with the cube's distribution keys set, using an empty set when the cube has
   * none.
   */
  private Request makeDependentRequest(IRequest request, ICube cube) {
    LinkedHashSet<IDimension> compressedDimensions = cube.getDistributionKeys();
    if (compressedDimensions == null)
      compressedDimensions = Utility.asLinkedHashSet();
    Request derivedRequest = new Request(request);
    derivedRequest.setDistributionKeys(compressedDimensions);
    return derivedRequest;
  }

  /**
   * Runs full cube selection; with several distinct cubes, which one is first in the HashSet, and
   * so whose keys are returned, is unspecified.
   */
  public LinkedHashSet<IDimension> getDistributionKeys(IRequest request) {
    Collection<ICube> cubes = getCube(request);
    LinkedHashSet<IDimension> typedDimensions = (cubes.iterator().next()).getDistributionKeys();
    return typedDimensions;
  }

  /**
   * The set keeps one entry per cube even when several selections use the same cube.
   */
  public Collection<ICube> getCube(IRequest request) {
    Collection<CubeSelection> cubemaps = this.hasCubes(request);
    Collection<ICube> cubes = new HashSet<ICube>();
    for (CubeSelection cubeselectionmap : cubemaps)
      cubes.add(cubeselectionmap.getCube());
    return cubes;

  }

  // Returns the first cube combination whose dependent data requests can all be resolved to cubes
  private Collection<CubeSelection> hasCubes(IRequest request) {

    // Tries the manager's combinations in order. Only the first combination for each set of
    // distribution keys (taken from its first cube) is considered, so a later combination with the
    // same keys is skipped even after an earlier one failed. A combination is accepted once the
    // dependent requests of its runtime-derived processors all resolve recursively; an
    // IllegalArgumentException or RubixException rejects it, and any other exception propagates.
    if (request != null) {
      // Fetch candidate combinations of cubes that can be fetched . e.g. case of dependent measure requiring cube with different dim
      Collection<Collection<CubeSelection>> cubeCombinations = cubeManager_.getCubes(request);
      Collection<CubeSelection> selectedCubes = null;
      Set<LinkedHashSet<IDimension>> distributionKeysConsidered = new HashSet<LinkedHashSet<IDimension>>();
      for (Collection<CubeSelection> cubeCombinationFetched : cubeCombinations) {
        CubeSelection cubeSelection = cubeCombinationFetched.iterator().next();
        ICube cube = cubeSelection.getCube();
        // LinkedHashSet equality ignores order, so key sets with the same dimensions in a
        // different order count as already tried.
        if (distributionKeysConsidered.contains(cube.getDistributionKeys()))
          continue;
        distributionKeysConsidered.add(cube.getDistributionKeys());
        Request derivedRequest = makeDependentRequest(request, cube);
        LinkedHashMap<IMeasure, IMeasureProcessor> derivedDependentMeasureProcessorMap = CubeSelection.getDerivedProcessorMap(cubeCombinationFetched);
        try {
          // Make sure that this combination is able to fetch all dependent data requests without missing cubes,
          // otherwise move on to the next candidate cube combination.
          for (Map.Entry<IMeasure, Collection<IRequest>> dependentDataRequestMap : deriveDependentDataRequests(derivedRequest,
              derivedDependentMeasureProcessorMap).entrySet()) {
            for (IRequest tempRequest : dependentDataRequestMap.getValue()) {
              // The result is discarded; the call matters only for whether it throws, and its
              // recursion depth follows the chain of dependent requests.
              this.hasCubes(tempRequest);
            }
          }
          selectedCubes = cubeCombinationFetched;
          break;
        } catch (IllegalArgumentException e) {
          logger.debug(e.getMessage());
        } catch (RubixException e) {
          logger.debug(e.getMessage());
        }
      }

      // Reached when no combination was offered or every combination tried was rejected.
      if (selectedCubes == null) {
        throw new RubixException(RubixExceptionConstants.CUBE_NOT_FOUND_EXCEPTION.name(),
            ("Unable to find cubes for dependent measures that is in consistent with root cube for request " + request));
      }

      return selectedCubes;
    } else {
      return null;
    }
  }

  public IMeasureProcessorMap getMeasureProcessorMap() {
    return measureProcessorMap_;
  }

  public ICubePropertyToMultiProcessorMap getCubePropertyProcessorMap() {
    return cubePropertyProcessorMap_;
  }

  // Bodies invoked by the around-closures of the tracing aspect
  static final Table getCubeData_aroundBody0(Flow flow, Controller target, ICube cube, Set keyMaps, FilterRequest filterRequest,
      long startTime, long endTime, Collection dimensions, Collection measures, String binSource, RequestDataType requestDataType,
      QueryOptionalParam param, JoinPoint joinPoint) {
    // Each body calls the method its join point names on target directly, so the advice can
    // proceed into it.
    return target.getCubeData(cube, keyMaps, filterRequest, startTime, endTime, dimensions, measures, binSource, requestDataType, param);
  }

  /**
   * Forwards its arguments unchanged to the named method on target and returns that result; the
   * flow and joinPoint parameters are not read. The remaining static bodies follow the same
   * pattern.
   */
  static final double[] completeDoubleRecordTimeSeries_aroundBody2(Flow flow, Flow target, long[] requiredSampleTimes,
      long[] presentSampleTimes, double[] measures, IMeasure measure, JoinPoint joinPoint) {
    return target.completeDoubleRecordTimeSeries(requiredSampleTimes, presentSampleTimes, measures, measure);
  }

  static final ByteBuffer[] completeByteBufferRecordTimeSeries_aroundBody4(Flow flow, Flow target, long[] requiredSampleTimes,
      long[] presentSampleTimes, ByteBuffer[] measures, IMeasure measure, JoinPoint joinPoint) {
    return target.completeByteBufferRecordTimeSeries(requiredSampleTimes, presentSampleTimes, measures, measure);
  }

  /**
   * Same forwarding as the body with suffix 2.
   */
  static final double[] completeDoubleRecordTimeSeries_aroundBody6(Flow flow, Flow target, long[] requiredSampleTimes,
      long[] presentSampleTimes, double[] measures, IMeasure measure, JoinPoint joinPoint) {
    return target.completeDoubleRecordTimeSeries(requiredSampleTimes, presentSampleTimes, measures, measure);
  }

  /**
   * Same forwarding as the body with suffix 4.
   */
  static final ByteBuffer[] completeByteBufferRecordTimeSeries_aroundBody8(Flow flow, Flow target, long[] requiredSampleTimes,
      long[] presentSampleTimes, ByteBuffer[] measures, IMeasure measure, JoinPoint joinPoint) {
    return target.completeByteBufferRecordTimeSeries(requiredSampleTimes, presentSampleTimes, measures, measure);
  }

  /**
   * Raw Map and LinkedHashMap types, so the generic types are not checked at this boundary.
   */
  static final Map deriveDependentDataRequests_aroundBody10(Flow flow, Flow target, IRequest request,
      LinkedHashMap derivedDependentMeasureProcessorMap, JoinPoint joinPoint) {
    return target.deriveDependentDataRequests(request, derivedDependentMeasureProcessorMap);
  }

  /**
   * Forwards to the recursive executor of dependent requests.
   */
  static final Map deriveDependentData_aroundBody12(Flow flow, Flow target, IRequest request, Collection requestIDs,
      JoinPoint joinPoint) {
    return target.deriveDependentData(request, requestIDs);
  }

  /**
   * Forwards to the priority sort.
   */
  static final List sort_aroundBody14(Flow flow, Flow target, List derivedMeasures, LinkedHashMap measureProcessorMap,
      JoinPoint joinPoint) {
    return target.sort(derivedMeasures, measureProcessorMap);
  }

  /**
   * Forwards to the grouping of tables by measure.
   */
  static final Map groupIndexedTables_aroundBody16(Flow flow, Flow target, Map measureToRequestIDs, Map dependentDataMap,
      JoinPoint joinPoint) {
    return target.groupIndexedTables(measureToRequestIDs, dependentDataMap);
  }

  /**
   * Reaches the processor execute overload that takes a request-to-table map, the form
   * processDerivedMeasures uses.
   */
  static final void execute_aroundBody18(Flow flow, IMeasureProcessor target, IRequest request, Response response,
      Map dependentData, JoinPoint joinPoint) {
    target.execute(request, response, dependentData);
  }

  /**
   * Forwards to the recursive placement of a measure and its dependencies; the body with suffix 22
   * is identical.
   */
  static final void addSortedMeasures_aroundBody20(Flow flow, Flow target, IMeasure measure, LinkedHashMap measureProcessorMap,
      List sortedMeasures, JoinPoint joinPoint) {
    target.addSortedMeasures(measure, measureProcessorMap, sortedMeasures);
  }

  static final void addSortedMeasures_aroundBody22(Flow flow, Flow target, IMeasure measure, LinkedHashMap measureProcessorMap,
      List sortedMeasures, JoinPoint joinPoint) {
    target.addSortedMeasures(measure, measureProcessorMap, sortedMeasures);
  }

  /**
   * Forwards to the main entry point; the body with suffix 28 is identical.
   */
  static final void execute_aroundBody24(Flow flow, Flow target, IRequest request, Response response, JoinPoint joinPoint) {
    target.execute(request, response);
  }

  /**
   * Forwards to cube selection; the bodies with suffixes 52 and 58 are identical.
   */
  static final Collection hasCubes_aroundBody26(Flow flow, Flow target, IRequest request, JoinPoint joinPoint) {
    return target.hasCubes(request);
  }

  static final void execute_aroundBody28(Flow flow, Flow target, IRequest request, Response response, JoinPoint joinPoint) {
    target.execute(request, response);
  }

  /**
   * Forwards to the fetch or reuse of one cube's basic-measure table.
   */
  static final Table processBasicMeasure_aroundBody30(Flow flow, Flow target, ICube cube, IRequest request, Response response,
      List allMeasures, List basicMeasures, List derivedAnnotatedCopy, JoinPoint joinPoint) {
    return target.processBasicMeasure(cube, request, response, allMeasures, basicMeasures, derivedAnnotatedCopy);
  }

  /**
   * Reaches the processor execute overload that takes a single indexed table, used by the compress
   * and AVS derived processors; the body with suffix 34 is identical.
   */
  static final void execute_aroundBody32(Flow flow, IMeasureProcessor target, IRequest request, Response response,
      IndexedTable dependentData, JoinPoint joinPoint) {
    target.execute(request, response, dependentData);
  }

  static final void execute_aroundBody34(Flow flow, IMeasureProcessor target, IRequest request, Response response,
      IndexedTable dependentData, JoinPoint joinPoint) {
    target.execute(request, response, dependentData);
  }

  /**
   * Forwards to the per-cube merge into the first cube's table.
   */
  static final void mergeMeasures_aroundBody36(Flow flow, Flow target, IndexedTable iTable, Table table, boolean isAggregate,
      JoinPoint joinPoint) {
    target.mergeMeasures(iTable, table, isAggregate);
  }

  /**
   * Forwards to the copy of a request with a cube's distribution keys; the body with suffix 54 is
   * identical.
   */
  static final Request makeDependentRequest_aroundBody38(Flow flow, Flow target, IRequest request, ICube cube,
      JoinPoint joinPoint) {
    return target.makeDependentRequest(request, cube);
  }

  /**
   * Forwards to the derived-measure pass; the body with suffix 48 is identical.
   */
  static final void processDerivedMeasures_aroundBody40(Flow flow, Flow target, IRequest request, Response response,
      List derivedMeasures, List allMeasures, LinkedHashMap derivedDependentMeasureProcessorMap, JoinPoint joinPoint) {
    target.processDerivedMeasures(request, response, derivedMeasures, allMeasures, derivedDependentMeasureProcessorMap);
  }

  /**
   * Forwards to time-series compression; the bodies with suffixes 44 and 46 are identical.
   */
  static final void compressTimeSeriesMeasure_aroundBody42(Flow flow, Flow target, IRequest request, Response response,
      String policy, JoinPoint joinPoint) {
    target.compressTimeSeriesMeasure(request, response, policy);
  }

  static final void compressTimeSeriesMeasure_aroundBody44(Flow flow, Flow target, IRequest request, Response response,
      String policy, JoinPoint joinPoint) {
    target.compressTimeSeriesMeasure(request, response, policy);
  }

  static final void compressTimeSeriesMeasure_aroundBody46(Flow flow, Flow target, IRequest request, Response response,
      String policy, JoinPoint joinPoint) {
    target.compressTimeSeriesMeasure(request, response, policy);
  }

  static final void processDerivedMeasures_aroundBody48(Flow flow, Flow target, IRequest request, Response response,
      List derivedMeasures, List allMeasures, LinkedHashMap derivedDependentMeasureProcessorMap, JoinPoint joinPoint) {
    target.processDerivedMeasures(request, response, derivedMeasures, allMeasures, derivedDependentMeasureProcessorMap);
  }

  /**
   * Forwards to the collection of selected cubes.
   */
  static final Collection getCube_aroundBody50(Flow flow, Flow target, IRequest request, JoinPoint joinPoint) {
    return target.getCube(request);
  }

  static final Collection hasCubes_aroundBody52(Flow flow, Flow target, IRequest request, JoinPoint joinPoint) {
    return target.hasCubes(request);
  }

  static final Request makeDependentRequest_aroundBody54(Flow flow, Flow target, IRequest request, ICube cube,
      JoinPoint joinPoint) {
    return target.makeDependentRequest(request, cube);
  }

  /**
   * Same forwarding as the body with suffix 10.
   */
  static final Map deriveDependentDataRequests_aroundBody56(Flow flow, Flow target, IRequest request,
      LinkedHashMap derivedDependentMeasureProcessorMap, JoinPoint joinPoint) {
    return target.deriveDependentDataRequests(request, derivedDependentMeasureProcessorMap);
  }

  static final Collection hasCubes_aroundBody58(Flow flow, Flow target, IRequest request, JoinPoint joinPoint) {
    return target.hasCubes(request);
  }
}
