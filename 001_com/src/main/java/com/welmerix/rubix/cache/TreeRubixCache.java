/*
 * Caches per-tuple measure data in buckets keyed by a level and a start time, where the levels
 * come from the retention map and the smallest level is the cache's base granularity. Inserts
 * write base-level buckets and then roll complete sets of child buckets up into coarser parent
 * buckets, recursing level by level. Queries either read every bucket of one chosen level (time
 * series) or merge the set of buckets returned by the level policy (aggregate), merging separately
 * within each segment. Missing-range detection walks from a level down to its children and
 * rebuilds a parent whenever all of its children are cached. Lookups share the map from
 * CacheUtils.getCachedElement(), which is checked before cacheTimes and segmentData and also holds
 * the "filterKeys" set.
 */
package com.welmerix.rubix.cache;

import com.google.common.collect.Lists;
import com.welmerix.rubix.cache.policy.TreeRubixCacheVariableRetentionPolicy;
import com.welmerix.rubix.cache.util.CacheUtils;
import com.welmerix.rubix.cds.Table;
import com.welmerix.rubix.cds.TimeseriesTableImpl;
import com.welmerix.rubix.configuration.BinSource;
import com.welmerix.rubix.configuration.RubixProperties;
import com.welmerix.rubix.core.CacheIdentifier;
import com.welmerix.rubix.core.Controller;
import com.welmerix.rubix.core.DataMergeType;
import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.disk.RubixDiskStoreFacade;
import com.welmerix.rubix.parameters.FilterRequest;
import com.welmerix.rubix.query.QueryRequestMode;
import com.welmerix.rubix.transform.AggregatedData;
import com.welmerix.rubix.util.QueryOptionalParam;
import com.welmerix.rubix.util.SegmentUtility;
import com.welmerix.rubix.util.Utility;
import com.welmerix.rubix.workflow.RequestDataType;

import gnu.trove.map.hash.THashMap;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TreeRubixCache<N, M> extends PointRubixCache<N, M> {

  /**
   * Turns LevelTimestamp keys into "level=L,time=T" strings and back, for use by the disk store
   * facade; for example level 3600000 and time 7200000 become "level=3600000,time=7200000".
   */
  public static class TreeRubixCacheKeySerializer implements RubixCache.CacheKeySerializer {

    public String toString(Object key)
    {
      // Keys that are not LevelTimestamp have no string form and give null.
      if (key instanceof LevelTimestamp) {
        LevelTimestamp l = (LevelTimestamp) key;
        return "level=" + l.level + "," + "time=" + l.time;
      }
      return null;
    }

    public Object toObject(String key)
    {
      // Only position matters when parsing: the first comma-separated part is read as the level
      // and the second as the time, and the text before each '=' is not checked.
      String[] words = key.split(",");
      if (words.length != 2) {
        return null;
      }
      // A part without '=' or with a non-numeric value throws, and the catch turns that into null,
      // the same result as a wrong part count.
      try {
        long level = Long.parseLong(words[0].split("=")[1]);
        long time = Long.parseLong(words[1].split("=")[1]);
        return new LevelTimestamp(level, time);
      } catch (Exception e) {
        return null;
      }
    }

    /**
     * Gives the time half of a LevelTimestamp key, or null for any other key type.
     */
    public Long getTimeStamp(Object key)
    {
      if (key instanceof LevelTimestamp) {
        LevelTimestamp levelTimestamp = (LevelTimestamp) key;
        return levelTimestamp.getTime();
      }
      return null;
    }
  }

  private static final long serialVersionUID = -6823603544106860018L;
  private static Logger logger = LoggerFactory.getLogger(TreeRubixCache.class);
  /**
   * Built by the constructor from the retention levels; it supplies parent and child levels,
   * ceilings and floors to a level, and the buckets an aggregate query needs.
   */
  protected ICacheLevelPolicy cacheLevelPolicy;
  /**
   * Transient, so initTransientFields rebuilds it from the TimeseriesLevelMap property instead of
   * reusing the policy passed to the constructor.
   */
  protected transient ICacheTimeSeriesPolicy timeSeriesAggregationPolicy;

  protected TreeRubixCache(CacheIdentifier cacheName, Collection<IDimension> dimensionNames,
      TimeGranularity timeGranularity, Collection<IMeasure> measureNames, CacheType cacheType,
      boolean doubleDataType, ICacheTimeSeriesPolicy cacheTSPolicy, boolean isCacheable) {
    super(cacheName, dimensionNames, timeGranularity, measureNames, cacheType, doubleDataType, isCacheable);
    // Zero-valued tuples are kept, and the flag is copied into segmentData so both use the same
    // setting.
    this.removeZeroTuple = false;
    this.segmentData.setRemoveZeroTuple(removeZeroTuple);
    timeSeriesAggregationPolicy = cacheTSPolicy;

    // Each key of this map is a level in the same units as timeGranularity.getGranularity(), and
    // the loop below validates the keys before they become the level policy.
    SortedMap retentionMap = getEvictionDetails().getVariableRetentionMap();

    long baseLevel = timeGranularity.getGranularity();
    long[] retentionLevels = new long[retentionMap.size()];
    List<Long> allLevels = new ArrayList<Long>();
    int count = 0;
    Set<Entry<Long,Integer>> retentionMapEntries = retentionMap.entrySet();
    boolean baseLevelTime = false;
    // Every level must be at least the base level and one level must equal it; with base 60000,
    // levels {60000, 3600000} pass, while {30000, 60000} throws on 30000 and {3600000} throws
    // after the loop.
    for (Entry<Long,Integer> retentionMapEntry : retentionMapEntries) {
      if (retentionMapEntry.getKey() < baseLevel) {
        logger.error("Error in retention map for cube {} . " +
        		"Level specified in retention map is smaller than base level", cacheName);
        throw new IllegalArgumentException("Error in retention map for cube " + cacheName + " . " +
        		"Level specified in retention map is smaller than base level");
      }
      if(retentionMapEntry.getKey() == baseLevel){
        baseLevelTime = true;
      }
      retentionLevels[count++] = retentionMapEntry.getKey();
      allLevels.add(retentionMapEntry.getKey());
    }

    if (!baseLevelTime) {
      logger.error("Error in retention map for cube {} . " +
      		"Level specified in retention map does not contains base level", cacheName);
      throw new IllegalArgumentException("Error in retention map for cube " + cacheName + " . " +
      		"Level specified in retention map does not contains base level");
    }
    // Each level the time series policy can choose must also be a retention level, or time series
    // reads could ask for a level that is never stored.
    if (!allLevels.containsAll(timeSeriesAggregationPolicy.getAllLevels())) {
      logger.error("Error in retention map for cube {} . " +
      		"Level specified in retention map does not contains all levels specified in timeseries level map", cacheName);
      throw new IllegalArgumentException("Error in retention map for cube " + cacheName + " . " +
      		"Level specified in retention map does not contains all levels specified in timeseries level map");
    }

    // The levels reach the policy in the sorted map's ascending key order.
    cacheLevelPolicy = new FixedLevelPolicy(retentionLevels, baseLevel);

    // With disk persistence on, every retention level needs both a disk retention entry and a
    // combine-point entry, and the first missing one throws here.
    if(RubixProperties.CachePersistToDisk.getBooleanValue()) {
      for(long level : retentionLevels){
        if (!evictionDetails.getDiskRetentionMap().containsKey(level)) {
          logger.error("Error in disk retention map for cube {} . " +
              "Level specified in disk retention map does not contains all levels specified in retention level map", cacheName);
          throw new IllegalArgumentException("Error in disk retention map for cube " + cacheName + " . " +
          "Level specified in disk retention map does not contains all levels specified in retention level map");
        }

        if (!evictionDetails.getDiskRetentionCombinePointMap().containsKey(level)) {
          logger.error("Error in disk retention combine points map for cube {} . " +
              "Level specified in disk retention combine points map does not contains all levels specified in retention level map", cacheName);
          throw new IllegalArgumentException("Error in disk retention combine points map for cube " + cacheName + " . " +
          "Level specified in disk retention combine points map does not contains all levels specified in retention level map");
        }
      }

    }
    
    // The combine-point finder and key serializer are only handed to the disk facade, so without
    // disk persistence they are built and dropped.
    TimeGranFinder timeCombinePointMap = new TreeRubixCacheTimeGranFinder( evictionDetails.getDiskRetentionCombinePointMap());
    CacheKeySerializer serializer = new TreeRubixCacheKeySerializer();

    if(RubixProperties.CachePersistToDisk.getBooleanValue()) {
      rubixStoreFacade = new RubixDiskStoreFacade(isDoubleDataType, cacheIdentifier, parentCacheIdentifier, timeCombinePointMap,
          serializer);
    }
  }

  /**
   * Rebuilds the disk facade and the time series policy; unlike the constructor, it also hands the
   * bin class and eviction details to the facade.
   */
  @Override
  public void initTransientFields() {
    super.initTransientFields();
    TimeGranFinder timeCombinePointMap = new TreeRubixCacheTimeGranFinder( evictionDetails.getDiskRetentionCombinePointMap());
    CacheKeySerializer serializer = new TreeRubixCacheKeySerializer();
    
    if (RubixProperties.CachePersistToDisk.getBooleanValue()) {
      rubixStoreFacade = new RubixDiskStoreFacade(isDoubleDataType, cacheIdentifier, parentCacheIdentifier,
          timeCombinePointMap, serializer);
      rubixStoreFacade.setBinClass(binClass);
      rubixStoreFacade.setEvictionDetails(evictionDetails);
    }
    
    // The policy comes from the TimeseriesLevelMap property and is then filtered using the base
    // granularity.
    this.timeSeriesAggregationPolicy = new CacheTimeSeriesLevelPolicy(Utility.getLevelPointMap(
        RubixProperties.TimeseriesLevelMap.getValue()));
    this.timeSeriesAggregationPolicy.filterMap(super.timeGranularity.getGranularity());
  }

  /**
   * Lookup order: a key known to neither cacheTimes nor the shared map is only read from disk,
   * after the store facade (when present) confirms it has it; a known key goes through get, and a
   * miss there removes the stale time from cacheTimes.
   */
  protected Map<Integer, Map<Integer, N>> checkInCache(Object key, QueryOptionalParam queryOptionalParam,
      Map<Integer, Map<Integer, ArrayList<Integer>>> filteredTupleIDs) {

    if (!cacheTimes.contains(key) && !CacheUtils.getCachedElement().containsKey(key)) {
      // When rubixStoreFacade is null the store check is skipped and fetchDataFromDisk is still
      // tried.
      if (rubixStoreFacade != null && !rubixStoreFacade.checkInStore(key, getSegments())) {
        return null;
      }
      Map<Integer, Map<Integer, N>> rvalue = fetchDataFromDisk(key, filteredTupleIDs);
      if(rvalue == null)
        return null;
      return rvalue;
    }
    Map<Integer, Map<Integer, N>> tupleMeasureMap = get(key, queryOptionalParam, filteredTupleIDs);
    if (tupleMeasureMap != null) {
      return tupleMeasureMap;
    }
    // A key still listed in cacheTimes whose data came back null was evicted, so it is removed to
    // keep cacheTimes in step with the stored data.
    if (cacheTimes.contains(key)) {
      logger.warn("{} removing time {} that is present in cacheTimes having {} entries, while it got evicted from data",
          new Object[] {cacheIdentifier, key, Integer.valueOf(cacheTimes.size())});
      cacheTimes.remove(key);
    }
    return null;
  }

  /**
   * Same lookup with a fresh QueryOptionalParam.
   */
  protected Map<Integer, Map<Integer, N>> checkInCache(Object key, Map<Integer, Map<Integer, ArrayList<Integer>>> filteredTupleIDs) {
    return checkInCache(key, new QueryOptionalParam(), filteredTupleIDs);
  }

  /**
   * Reads the shared map first, then counts a hit and reads segmentData, falling back to disk; any
   * exception drops the key from segmentData and reports a miss as null.
   */
  protected Map<Integer, Map<Integer, N>> get(Object key,
      Map<Integer, Map<Integer, ArrayList<Integer>>> filteredTupleIDs) {
    if(CacheUtils.getCachedElement().get(key) != null) {
      return (Map<Integer, Map<Integer, N>>)CacheUtils.getCachedElement().get(key);
    }
    Map<Integer, Map<Integer, N>> tupleMeasureMap = null;
    try {
      // The hit count is bumped before the data is read, so lookups that end up missing still
      // count.
      TimeStampDetail timeStampDetail = (TimeStampDetail) getTsToHitCountMap().get(key);
      if (timeStampDetail != null) {
        timeStampDetail.count.incrementAndGet();
      }
      tupleMeasureMap = segmentData.get(key);
      if (tupleMeasureMap == null) {
        tupleMeasureMap = fetchDataFromDisk( key, filteredTupleIDs);
      }
    } catch (Exception e) {
      logger.warn("remvoing the data for cache " + cacheIdentifier + " for key " + key + " and returning null as got exception", e);
      segmentData.remove(key);
      return null;
    }

    if (tupleMeasureMap == null) {
      return null;
    }
    return tupleMeasureMap;
  }

  /**
   * The optional parameters play no part in this lookup.
   */
  protected Map<Integer, Map<Integer, N>> get(Object key, QueryOptionalParam queryOptionalParam,
      Map<Integer, Map<Integer, ArrayList<Integer>>> filteredTupleIDs) {
    return get(key, filteredTupleIDs);
  }

  /**
   * Returns null for keys that are not LevelTimestamp.
   */
  protected Long getTimeFromKey(Object key) {

    Long time = null;
    if (key instanceof LevelTimestamp) {
      time = ((LevelTimestamp) key).getTime();
    }
    return time;
  }

  @Override
  protected boolean put(LinkedHashMap<IDimension, Integer> keyMap, long startTimestamp, long endTimestamp,
      AggregatedData aggregatedData, QueryOptionalParam queryOptionalParam, long binAggregationTimeInterval) {
    return putTimeSeries(keyMap, startTimestamp, endTimestamp, aggregatedData, queryOptionalParam, binAggregationTimeInterval);
  }

  /**
   * Stores the time series at its own step first, then walks the same range again and calls
   * populateParent for each step so that parents whose children are now complete get built.
   */
  private <T extends Map<Long, M>> boolean putTimeSeries(LinkedHashMap<IDimension, Integer> keyMap, long startTimestamp,
      long endTimestamp, AggregatedData aggregatedData, QueryOptionalParam queryOptionalParam,
      long binAggregationTimeInterval) {
    Map<Collection<Integer>, Map<Long, M>> measures = (Map<Collection<Integer>, Map<Long, M>>) aggregatedData.getTimeseries();
    putTimeSeries(keyMap, startTimestamp,
        endTimestamp, measures, queryOptionalParam, binAggregationTimeInterval);
    Calendar calendar = Utility.newCalendar();
    long granularity = cacheLevelPolicy.getBaseLevel();
    // -1 means no bin aggregation interval; any other value replaces the step, so start 0, end
    // 3600000 and interval 600000 give six populateParent calls.
    if (binAggregationTimeInterval != -1L) {
      granularity = binAggregationTimeInterval;
    }
    for (long currentTimestamp = startTimestamp; currentTimestamp < endTimestamp; currentTimestamp = Utility
        .getNextTimeFromGranularity(currentTimestamp, granularity, calendar)) {
      populateParent(currentTimestamp, granularity, keyMap,
          queryOptionalParam, startTimestamp, endTimestamp);
    }
    return true;
  }

  /**
   * Maps each dimension-value list to its segment through inverseSegments and to a tuple ID
   * through getOrCreateTupleID, passing the latest timestamp of that tuple's series, and groups
   * the results by segment ID.
   */
  protected <T> Map<Integer, Map<Integer, T>> resolveDimensionValuesToTupleID(Map<Collection<Integer>, T> tupleMeasureMap,
      long endTimeStamp) {
    Map<Integer, Map<Integer, T>> inputTupleMeasureMap = new HashMap<Integer, Map<Integer,T>>();
    Set<IDimension> dimensionNamesSet = new LinkedHashSet<IDimension>(dimensionTupleMap.keySet());
    for (Entry<Collection<Integer>, T> entry : tupleMeasureMap.entrySet()) {
      Collection<Integer> dimensionValuesList = entry.getKey();
        
      Integer segmentID = inverseSegments.get(dimensionValuesList);
      
      Map<Long, M> timeMeasureMap = (Map<Long, M>) entry.getValue();
      // Collections.max throws on an empty key set, so each tuple's series must hold at least one
      // point.
      long maxtimestampruncheck = Collections.max(timeMeasureMap.keySet());
      Integer tupleID;

      tupleID = getOrCreateTupleID(dimensionNamesSet, dimensionValuesList, maxtimestampruncheck,
          segmentID);
        
      Map<Integer, T> tempTupleMeasureMap = inputTupleMeasureMap.get(segmentID);
      if (tempTupleMeasureMap == null) {
        // Initial capacity is the average number of tuples per segment, for example 1000 tuples
        // over 4 segments gives 250.
        tempTupleMeasureMap = new THashMap<Integer, T>(tupleMeasureMap.size()/segments.size());
        inputTupleMeasureMap.put(segmentID, tempTupleMeasureMap);
      }
      
      tempTupleMeasureMap.put(tupleID, entry.getValue());
    }
    return inputTupleMeasureMap;
  }

  /**
   * Pivots tuple-to-series data into time, then segment, then tuple, writes one cache entry per
   * step, and finally syncs all written keys to the backup store in one call.
   */
  protected <T extends Map<Long, M>> boolean putTimeSeries(LinkedHashMap<IDimension, Integer> keyMap, long startTimestamp,
      long endTimestamp, Map<Collection<Integer>, T> tupleMeasureMap, QueryOptionalParam queryOptionalParam,
      long binAggregationTimeInterval) {
    Map<Integer, Map<Integer, T>> inputTupleMeasureMap = resolveDimensionValuesToTupleID(tupleMeasureMap,
        endTimestamp);
    // This overload steps by the cache's time granularity unless a bin aggregation interval other
    // than -1 is given.
    long granularity = this.timeGranularity.getGranularity();
    if (binAggregationTimeInterval != -1L) {
      granularity = binAggregationTimeInterval;
    }
    Calendar calendar = Utility.newCalendar();

    Map<Long, Map<Integer, Map<Integer, M>>> outerMap = new HashMap<Long, Map<Integer, Map<Integer, M>>>();
    // One empty bucket is made per step in [start, end); with start 0, step 60000 and end 180000
    // the buckets are 0, 60000 and 120000.
    for (long currentTimestamp = startTimestamp; currentTimestamp < endTimestamp; currentTimestamp = Utility
        .getNextTimeFromGranularity(currentTimestamp, granularity, calendar)) {
      outerMap.put(currentTimestamp, new HashMap<Integer, Map<Integer, M>>());
    }

    for (Entry<Integer, Map<Integer, T>> entry : inputTupleMeasureMap.entrySet()) {
      Map<Integer, T> tupleIDMeasureMetricMap = entry.getValue();
      for (Entry<Integer, T> tupleIDMeasureMetricMapEntry : tupleIDMeasureMetricMap.entrySet()) {
        T timeseries = tupleIDMeasureMetricMapEntry.getValue();
        for (Entry<Long, M> timeseriesEntry : timeseries.entrySet()) {
          long currentTimestamp = timeseriesEntry.getKey();
          Map<Integer, Map<Integer, M>> innerMap = outerMap.get(timeseriesEntry.getKey());
          // timeseriesEntry.getKey() is not at
          // this.timeGranularity.getGranularity() granularity
          if (innerMap == null) {
            // A point at 90000 in that example, or at or after the end time, has no bucket and
            // throws.
            throw new IllegalArgumentException("Not at " + this.timeGranularity.getGranularity() + " granularity "
                + currentTimestamp);
          }
          Map<Integer, M> tupleIDMeasureMap = innerMap.get(entry.getKey());
          if (tupleIDMeasureMap == null) {
            tupleIDMeasureMap = new THashMap<Integer, M>(tupleIDMeasureMetricMap.size());
            innerMap.put(entry.getKey(), tupleIDMeasureMap);
          }
          tupleIDMeasureMap.put(tupleIDMeasureMetricMapEntry.getKey(), timeseriesEntry.getValue());
        }
      }
    }

    // Steps with no points are still written, with an empty map.
    Set<Object> keys = new HashSet<Object>();
    for (long currentTimestamp = startTimestamp; currentTimestamp < endTimestamp; currentTimestamp = Utility
        .getNextTimeFromGranularity(currentTimestamp, granularity, calendar)) {
      Object key = getCacheKey(granularity, currentTimestamp, startTimestamp, endTimestamp, queryOptionalParam);
      keys.add(key);
      Map<Integer, Map<Integer, M>> tupleIDMeasureMap = outerMap.get(currentTimestamp);
      long persistIntervalStart = startTimestamp;
      long persistIntervalEnd = endTimestamp;
      // Each step's persist interval is the whole request range, set on the shared
      // queryOptionalParam just before that step's put.
      queryOptionalParam.setPersistBinTimeInterval(new Interval(persistIntervalStart, persistIntervalEnd));
      boolean forcePersit = false, dataMerge = true;
      // Data merge is on and forced persistence off; whether the put goes to disk follows the
      // CachePersistToDisk property.
      put(key, tupleIDMeasureMap, RubixProperties.CachePersistToDisk.getBooleanValue(), forcePersit, dataMerge, queryOptionalParam);
    }
    // Bulk sync runs only for cacheable caches with a store facade and at least one written key;
    // keys is empty when start is not before end.
    if (this.isCacheable && this.rubixStoreFacade != null && !keys.isEmpty()) {
      this.rubixStoreFacade.syncDataToBackupInBulk(keys, getSegments());
    }
    return true;
  }

  // Builds every parent level of the given time (startTime) at the given level (endTime) by merging its children,
  // once all children are present in the cache, and then continues upwards from the parent.
  protected void populateParent(long startTime, long endTime,
      LinkedHashMap<IDimension, Integer> keyMap, QueryOptionalParam queryOptionalParam, long intervalStartTimestamp,
      long intervalEndTimestamp) {
    // With forced population on, no parents are built at all.
    if (_forcePopulationOn) {
      return;
    }
    // Each entry maps a parent level to the child-level start times that the code below treats as
    // the children of that parent.
    Map<Long, List<Long>> parentSiblingMap = cacheLevelPolicy.getParentSiblingMap(endTime, startTime);
    for (Entry<Long, List<Long>> entry : parentSiblingMap.entrySet()) {
      long parentLevel = entry.getKey();
      // The parent bucket starts at the child time floored to the parent level, for example child
      // 3900000 with parent level 3600000 gives 3600000.
      long floorTime = Utility.floorFromGranularity(startTime, parentLevel);
      Object key = getCacheKey(parentLevel, floorTime, intervalStartTimestamp, intervalEndTimestamp, queryOptionalParam);
      Map<Integer, Map<Integer, N>> fetchedResult = checkInCache(key, queryOptionalParam,
          null);
      // A parent that already exists is placed in the shared map and skipped, and the walk does
      // not continue above it.
      if (fetchedResult != null) {
        CacheUtils.getCachedElement().put(key, fetchedResult);
        continue;
      }
      List<Long> parentSiblingList = entry.getValue();
      boolean proceedWithMerge = true;

      boolean isFiltered = false;
      // Every child is checked even after a miss, so that all hits land in the shared map and
      // every child's filter flag is seen.
      for (Long parentSibling : parentSiblingList) {
        Object key2 = getCacheKey(endTime, parentSibling, intervalStartTimestamp, intervalEndTimestamp, queryOptionalParam);
        fetchedResult = checkInCache(key2, queryOptionalParam, null);
        if (fetchedResult == null) {
          proceedWithMerge = false;
        } else {
          CacheUtils.getCachedElement().put( getCacheKey(endTime, parentSibling, intervalStartTimestamp, intervalEndTimestamp, queryOptionalParam), fetchedResult);
        }
        // One filtered child marks the whole parent as filtered, which sends it to the put
        // overload that takes segmentData.
        isFiltered = isFiltered || isFilterData(key2);
      }
      if (!proceedWithMerge) {
        continue;
      } 
      Map<Integer, List<Map<Integer, N>>> measuresVListSegmentMap = null;
      Map<Integer, Map<Integer, M>> unionTupleIdMetricMap = new HashMap<Integer, Map<Integer, M>>();
      List<Map<Integer, Map<Integer, N>>> measuresVList = new ArrayList<Map<Integer, Map<Integer, N>>>();

      // The merged range is the smallest and largest persist time over all children, which in this
      // class are the first and last child start times.
      long[] intervalRange = new long[2];
      intervalRange[0] = Long.MAX_VALUE;
      intervalRange[1] = Long.MIN_VALUE;
      for (Long parentSibling : parentSiblingList) {
        Long[] intervalRangeCurrent = getPersistTimeRange(getCacheKey( endTime,
            parentSibling, intervalStartTimestamp, intervalEndTimestamp, queryOptionalParam),
            queryOptionalParam);
        if (intervalRangeCurrent[0] < intervalRange[0]) {
          intervalRange[0] = intervalRangeCurrent[0];
        }
        if (intervalRangeCurrent[1] > intervalRange[1]) {
          intervalRange[1] = intervalRangeCurrent[1];
        }
        // These second reads are served from the shared map, where the loop above placed every
        // child.
        Map<Integer, Map<Integer, N>> tupleIdMeasureTSMap = checkInCache(
            getCacheKey(endTime, parentSibling, intervalStartTimestamp, intervalEndTimestamp, queryOptionalParam), queryOptionalParam,
            null);
        measuresVList.add(tupleIdMeasureTSMap);
      }
      int[] allIndices = getIndices(this.measureNames, this.measureNames);
      List<IMeasure> measureList = Lists.newArrayList(this.measureNames);
      // Children are grouped by segment ID and merged horizontally within each segment, with the
      // parent level passed as the span.
      measuresVListSegmentMap = SegmentUtility.mergeMapBySegmentId(measuresVList);
      for(Entry<Integer, List<Map<Integer, N>>> measuresVListSegmentMapEntry : measuresVListSegmentMap.entrySet()) {
        Map<Integer, M> resultMap = Utility.mergeMulti(isDoubleDataType,
            measuresVListSegmentMapEntry.getValue(), allIndices, measureList, parentLevel, null,
            DataMergeType.HORIZONTAL, measuresVListSegmentMapEntry.getKey(), this);
       unionTupleIdMetricMap.put(measuresVListSegmentMapEntry.getKey(), resultMap);
      }
      
      if (isFiltered) {
        this.put(getCacheKey(parentLevel, floorTime, intervalRange[0], intervalRange[1], queryOptionalParam),
            unionTupleIdMetricMap, RubixProperties.CachePersistToDisk.getBooleanValue(), false, false,
            segmentData, false);
      } else {
        this.put(getCacheKey(parentLevel, floorTime, intervalRange[0], intervalRange[1], queryOptionalParam),
            unionTupleIdMetricMap, RubixProperties.CachePersistToDisk.getBooleanValue(), false, false, queryOptionalParam);
      }
      // The new parent becomes the child of the next round, using its floored time, its level and
      // the merged range; recursion ends when no parent level is returned, a parent already exists
      // or a child is missing.
      populateParent(floorTime, parentLevel, keyMap, queryOptionalParam, intervalRange[0], intervalRange[1]);
    }
  }

  /**
   * The shared map's "filterKeys" entry holds the set of filtered keys; when that entry is absent
   * no key counts as filtered.
   */
  private boolean isFilterData(Object key) {
    if ((CacheUtils.getCachedElement().containsKey("filterKeys")) && (((Set<Object>) CacheUtils.getCachedElement().get("filterKeys")).contains(key))) {
      return true;
    }
    return false;
  }

  @Override
  @SuppressWarnings("unchecked")
  protected Table get(LinkedHashMap<IDimension, Integer> keyMap, long startTimestamp, long endTimestamp, FilterRequest filter,
      Collection<IDimension> dimensionNames, Collection<IMeasure> measureNames,
      RequestDataType requestDataType, QueryOptionalParam queryOptionalParam) {
    checkDimensionMismatch(filter, dimensionNames);
    if (requestDataType.equals(RequestDataType.TimeSeries)) {
      long granularityToUse;
      // Peak aggregation or useBaseGran forces the base level; an explicit granularity is raised
      // to at least base and, if it is not a retention level, lowered to the largest level below
      // it, so levels {60000, 3600000, 86400000} turn a request of 7200000 into 3600000.
      if ((queryOptionalParam != null)
          && ((queryOptionalParam.getAggregationPolicyPeak() != null) || (queryOptionalParam.getUseBaseGran()))) {
        granularityToUse = this.timeGranularity.getGranularity();
      } else if ((queryOptionalParam != null) && queryOptionalParam.getTimeSeriesGranularity() != null
          && queryOptionalParam.getTimeSeriesGranularity() != 0) {
        granularityToUse = Math.max(this.timeGranularity.getGranularity(), queryOptionalParam.getTimeSeriesGranularity());
        SortedMap<Long, Integer> retentionMap = getEvictionDetails().getVariableRetentionMap();
        if (!retentionMap.containsKey(granularityToUse)) {
          SortedMap<Long, Integer> map = retentionMap.headMap(granularityToUse);
          if (map.size() == 0) {
            throw new IllegalArgumentException("Wrong granularity " + granularityToUse
                + " passed in request which is not present in variableRetentionMap ");
          }
          granularityToUse = map.lastKey();
        }
      } else {
        // Without an explicit granularity, the time series policy picks a level for the range and
        // the default bin source, never below base.
        granularityToUse = Math.max(this.timeGranularity.getGranularity(),
            (long) timeSeriesAggregationPolicy.getLevelToUse(startTimestamp, endTimestamp,
                BinSource.getDefault().name(), this.timeGranularity.getName()));
      }
      // The start is rounded up and the end down to the level, so only whole buckets of that level
      // are read.
      long startTime = cacheLevelPolicy.getCeilingToLevel(startTimestamp, granularityToUse);
      long endTime = cacheLevelPolicy.getFloorToLevel(endTimestamp, granularityToUse);
      return getTimeSeriesWithGran(keyMap, startTime, endTime, filter, dimensionNames,
          measureNames, granularityToUse, queryOptionalParam);
    } else {
      return getAggregateFor(keyMap, startTimestamp, endTimestamp, filter, dimensionNames, measureNames,
          queryOptionalParam);
    }
  }

  protected Table getTimeSeriesWithGran(LinkedHashMap<IDimension, Integer> keyMap, long startTimestamp,
      long endTimestamp, FilterRequest filter, Collection<IDimension> dimensionNames,
      Collection<IMeasure> measureNames, long granularity, QueryOptionalParam queryOptionalParam) {
    // Scheduler requests that do not aggregate from the time series get a freshly built table
    // rather than cached data; queryOptionalParam must be non-null here.
    if (queryOptionalParam.getAggregateFromTS() || queryOptionalParam.getQueryRequestMode() != QueryRequestMode.SCHEDULER) {
      return getTimeSeriesWithGran(keyMap, startTimestamp, endTimestamp, filter, dimensionNames, measureNames,
          granularity);
    } else {
      return new TimeseriesTableImpl(dimensionNames, measureNames, TimeGranularity.getTimeGranularity(granularity), 0,
          startTimestamp, endTimestamp);
    }

  }

  @SuppressWarnings("unchecked")
  private Table getAggregateFor(LinkedHashMap<IDimension, Integer> keyMap, long startTimestamp, long endTimestamp,
      FilterRequest filter, Collection<IDimension> dimensionNames, Collection<IMeasure> measureNames,
      QueryOptionalParam queryOptionalParam) {
    // The level policy returns, per level, the bucket start times that make up the range; an empty
    // or null answer throws before any data is read.
    Map<Long, List<Long>> levelWiseTimestampsToBeFetched = shortestPath(startTimestamp, endTimestamp);
    if (levelWiseTimestampsToBeFetched == null || levelWiseTimestampsToBeFetched.isEmpty()) {
      throw new IllegalArgumentException("No data in cache for the range (" + startTimestamp + "," + endTimestamp + ")"
          + ". Check if there is error while populating cache.");
    }
    filter = getModifiedFilterRequest(keyMap, filter);
    Map<Integer, Map<Integer, ArrayList<Integer>>> tupleIDs = getTupleIDsFor(filter);

    Set<Integer> measureIndices = new LinkedHashSet<Integer>();
    // The full request span is passed to the merge step as its span argument.
    long totalTime = endTimestamp - startTimestamp;
    Long[] intervalRange = new Long[2];

    Map<Integer, Map<Integer, M>> tupleMetricMap = mergePathValues(levelWiseTimestampsToBeFetched,
        keyMap, dimensionNames, measureNames, tupleIDs, totalTime, intervalRange, queryOptionalParam);

    // Measure indices run from 0 to the number of requested measures minus one, in request order.
    for (int i = 0; i < measureNames.size(); i++) {
      measureIndices.add(i);
    }
    return createAggregateCds(tupleMetricMap.entrySet(), dimensionNames, measureNames, startTimestamp,
        endTimestamp, measureIndices);
  }

  protected Map<Long, List<Long>> shortestPath(long startTimestamp, long endTimestamp) {
    return cacheLevelPolicy.getRequiredIntervals(startTimestamp, endTimestamp);
  }

  /**
   * Copies into a new map only the entries whose tuple ID is in the set, leaving the input map as
   * it was.
   */
  protected Map<Integer, M> filterTuples(Map<Integer, M> tupleMetricMap, Set<Integer> tupleIDs) {
    Map<Integer, M> newTupleMetricMap = new HashMap<Integer, M>();
    for (Entry<Integer, M> entry : tupleMetricMap.entrySet()) {
      if (tupleIDs.contains(entry.getKey())) {
        newTupleMetricMap.put(entry.getKey(), entry.getValue());
      }
    }
    return newTupleMetricMap;
  }

  /**
   * The key holds only the level and the time, so the min and max timestamps and the parameters do
   * not change it; callers therefore pass placeholders such as time, time, time.
   */
  protected Object getCacheKey(Long level, Long time, Long minTimestamp, Long maxTimestamp,
      QueryOptionalParam queryOptionalParam) {
    return new LevelTimestamp(level, time);
  }

  /**
   * Fetches every listed bucket, throws on the first one not in cache, widens the caller's
   * intervalRange array to the smallest and largest persist times seen, and then merges all
   * buckets.
   */
  protected Map<Integer, Map<Integer, M>> mergePathValues(Map<Long, List<Long>> levelWiseTimestampsToBeFetched,
      LinkedHashMap<IDimension, Integer> keyMap, Collection<IDimension> dimensionNames, Collection<IMeasure> measureNames,
      Map<Integer, Map<Integer, ArrayList<Integer>>> filteredTupleIDs, Long totalTime, Long[] intervalRange,
      QueryOptionalParam queryOptionalParam) {
    List<Map<Integer, Map<Integer, N>>> tupleMaps = Lists.newArrayList();
    intervalRange[0] = Long.MAX_VALUE;
    intervalRange[1] = Long.MIN_VALUE;
    for (Entry<Long, List<Long>> entry : levelWiseTimestampsToBeFetched.entrySet()) {
      List<Long> timestamps = entry.getValue();
      for (Long time : timestamps) {
        Object key = getCacheKey(entry.getKey(), time, time, time, null);
        Map<Integer, Map<Integer, N>> tupleMeasureMap = checkInCache(key, queryOptionalParam, filteredTupleIDs);
        // The range is read before the null check, so a missing bucket still throws even though
        // its range was taken.
        Long[] range = getPersistTimeRange(key, queryOptionalParam);
        if(range[0]<intervalRange[0]) {
          intervalRange[0] = range[0];
        }
        if(range[1]>intervalRange[1]) {
          intervalRange[1] = range[1];
        }
        if (tupleMeasureMap == null) {
          throw new IllegalArgumentException("No data in cache for " + entry.getKey() + ":" + time
                    + ". Check if there is error while populating cache.");
        }
        logger.debug("merging level {}, timestamp {}", entry.getKey(), time);
        tupleMaps.add(tupleMeasureMap);
      }
    }
    return mergePathValuesHelper(tupleMaps, filteredTupleIDs, measureNames, totalTime, DataMergeType.HORIZONTAL);
  }

  /**
   * Both ends of the range are the key's bucket start time; a key that is not a LevelTimestamp
   * throws ClassCastException.
   */
  @SuppressWarnings("unchecked")
  protected Long[] getPersistTimeRange(Object key, QueryOptionalParam queryOptionalParam) {
    Long timestamp = ((LevelTimestamp) key).time;
    return new Long[]{timestamp, timestamp};
  }

  /**
   * Groups the bucket maps by segment and merges each group; with no tuple filter every segment is
   * merged, and with one only the segments it lists are merged, restricted to their listed tuples.
   */
  protected Map<Integer, Map<Integer, M>> mergePathValuesHelper(List<Map<Integer, Map<Integer, N>>> tupleMaps,
      Map<Integer, Map<Integer, ArrayList<Integer>>> tupleIDs2Add, Collection<IMeasure> measureNames, Long totalTime, DataMergeType mergeType) {
    int[] allIndices = getIndices(measureNames, this.measureNames);
    List<IMeasure> measureList = Lists.newArrayList(measureNames);

    Map<Integer, List<Map<Integer, N>>> mapBySegmentId = SegmentUtility.mergeMapBySegmentId(tupleMaps);
    Map<Integer, Map<Integer, M>> segmentTupleMap = new HashMap<Integer, Map<Integer, M>>();
    for(Entry<Integer, List<Map<Integer, N>>> mapBySegmentIdEntry : mapBySegmentId.entrySet()) {
      if(tupleIDs2Add == null){
        Map<Integer, M> resultMap = Utility.mergeMulti(isDoubleDataType, mapBySegmentIdEntry.getValue(), allIndices,
            measureList, totalTime, null, mergeType, mapBySegmentIdEntry.getKey(), this);
        segmentTupleMap.put(mapBySegmentIdEntry.getKey(), resultMap);
      } else {
        if(tupleIDs2Add.containsKey(mapBySegmentIdEntry.getKey())) {
          Map<Integer, M> resultMap = Utility.mergeMulti(isDoubleDataType, mapBySegmentIdEntry.getValue(), allIndices,
              measureList, totalTime, tupleIDs2Add.get(mapBySegmentIdEntry.getKey()), mergeType, mapBySegmentIdEntry.getKey(), this);
          segmentTupleMap.put(mapBySegmentIdEntry.getKey(), resultMap);
        }
      }
    }
    return segmentTupleMap;
  }

  /**
   * Time series requests check every bucket of one chosen level, while aggregate requests check
   * the buckets the level policy would read.
   */
  @Override
  public Map<Long, Intervals> getMissingRanges(LinkedHashMap<IDimension, Integer> keyMap,
      long startTimestamp, long endTimestamp, RequestDataType requestDataType, QueryOptionalParam queryOptionalParam, FilterRequest filterRequest) {
    Map<Long, List<Long>> requiredIntervals = null;
    if (requestDataType.equals(RequestDataType.TimeSeries)) {
      requiredIntervals = getRequiredIntervals(startTimestamp, endTimestamp, queryOptionalParam);
    } else {
      requiredIntervals = shortestPath(startTimestamp, endTimestamp);
    }
    Map<Long, Intervals> missingIntervals = getMissingRanges(keyMap, requiredIntervals, queryOptionalParam, filterRequest);
    return missingIntervals;
  }
  
  /**
   * Picks the level with the same rules as the time series read, then lists every bucket start
   * between the start rounded up and the end rounded down to that level, for example start 90000
   * and end 400000 at level 60000 span 120000 to 360000.
   */
  private Map<Long, List<Long>> getRequiredIntervals(long startTimestamp, long endTimestamp,
      QueryOptionalParam queryOptionalParam) {
    long granularityToUse;
    if ((queryOptionalParam != null)
        && ((queryOptionalParam.getAggregationPolicyPeak() != null) || (queryOptionalParam.getUseBaseGran()))) {
      granularityToUse = this.timeGranularity.getGranularity();
    } else if ((queryOptionalParam != null) && queryOptionalParam.getTimeSeriesGranularity() != null
        && queryOptionalParam.getTimeSeriesGranularity() != 0) {
      granularityToUse = Math.max(this.timeGranularity.getGranularity(), queryOptionalParam.getTimeSeriesGranularity());
      SortedMap<Long, Integer> retentionMap = getEvictionDetails().getVariableRetentionMap();
      if (!retentionMap.containsKey(granularityToUse)) {
        SortedMap<Long, Integer> map = retentionMap.headMap(granularityToUse);
        if (map.size() == 0) {
          throw new IllegalArgumentException("Wrong granularity " + granularityToUse
              + " passed in request which is not present in variableRetentionMap ");
        }
        granularityToUse = map.lastKey();
      }
    } else {
      granularityToUse = Math.max(this.timeGranularity.getGranularity(),
          (long) timeSeriesAggregationPolicy.getLevelToUse(startTimestamp, endTimestamp, BinSource.getDefault().name(),
              this.timeGranularity.getName()));
    }
    long startTime = cacheLevelPolicy.getCeilingToLevel(startTimestamp, granularityToUse);
    long endTime = cacheLevelPolicy.getFloorToLevel(endTimestamp, granularityToUse);
    Map<Long, List<Long>> requiredintervals = new HashMap<Long, List<Long>>();
    List<Long> times = Utility.getAllIntervals(startTime, endTime, granularityToUse);
    requiredintervals.put(granularityToUse, times);
    return requiredintervals;
  }

  protected Map<Long, Intervals> getMissingRanges(LinkedHashMap<IDimension, Integer> keyMap, Map<Long, List<Long>> requiredIntervals, QueryOptionalParam queryOptionalParam, FilterRequest filterRequest) {
    Map<Long, Intervals> granularityIntervalnMap = new HashMap<Long, Intervals>();
    Map<Integer, Map<Integer, ArrayList<Integer>>> filteredTupleIDs2Add = null;
    // Tuple filtering is only used for UI requests with a non-empty filter that do not aggregate
    // from the time series; otherwise whole buckets are checked.
    if(queryOptionalParam.getQueryRequestMode().equals(QueryRequestMode.UI) && filterRequest!= null && !filterRequest.isEmptyOrNullFilter() && !queryOptionalParam.getAggregateFromTS()){
      filterRequest = getModifiedFilterRequest(keyMap, filterRequest);
      filteredTupleIDs2Add = getTupleIDsFor(filterRequest);
    }
    // Results are regrouped by each interval's own granularity, since findMissingIntervals can
    // return intervals of child levels.
    for (Entry<Long, List<Long>> entry : requiredIntervals.entrySet()) {
      Intervals intervals = findMissingIntervals(keyMap, entry.getValue(), entry.getKey(), queryOptionalParam, filteredTupleIDs2Add);
      if (!intervals.isEmpty()) {
        for (Object object : intervals.getRanges()) {
          Interval interval = (Interval) object;
          Intervals timestampList = granularityIntervalnMap.get(interval.getGranularity());
          if (timestampList == null) {
            timestampList = new Intervals();
            granularityIntervalnMap.put(interval.getGranularity(), timestampList);
          }
          timestampList.add(interval);
        }
      }
    }

    // Without flash, only the memory and disk retention points are used.
    SortedMap<Long, Integer> retentionMap = evictionDetails.getAllRetentionPoints();
    if (!RubixCacheFactory.useFlash()) {
      retentionMap = evictionDetails.getMemoryAndDiskRetentionPoints();
    }

    Map<String, Map<Long, Interval>> binSourceToAggrIntToLastBinMap = Controller.getInstance().getAllBinSources(
        binClass, 4);
    Map<Long, Interval> granularityLastbinIntervalMap = binSourceToAggrIntToLastBinMap.get(binSource);
    if (!granularityIntervalnMap.isEmpty() && !_forcePopulationOn) {
      // Levels are visited from coarsest down and the walk stops at the base level; an interval
      // that cannot be served at its level moves to the child level, which is visited later in the
      // same walk, so one interval can drop several levels, and the map must be a TreeMap for this
      // cast.
      for(long granularity : ((TreeMap<Long, Integer>) retentionMap).descendingKeySet() ) {
        if (granularity == cacheLevelPolicy.getBaseLevel()) {
          break;
        }
        long childLevel = cacheLevelPolicy.getChildrenLevel(granularity);
        if (granularityIntervalnMap.containsKey(granularity)) {
          Intervals intervals = granularityIntervalnMap.get(granularity);
          Intervals currentGranularityinterval = new Intervals();
          for (Interval interval : (List<Interval>) intervals.getRanges()) {
            if (!validRangeForCurrentGran(interval.getStartTime(), interval.getEndTime(),
                granularity, childLevel, retentionMap.get(childLevel), granularityLastbinIntervalMap)) {
              Intervals childInterval = granularityIntervalnMap.get(childLevel);
              if (childInterval == null) {
                childInterval = new Intervals();
                granularityIntervalnMap.put(childLevel, childInterval);
              }
              childInterval.add(interval);
              continue;
            }
            currentGranularityinterval.add(interval);
          }
          // A level left with no intervals is removed from the result.
          if (currentGranularityinterval.isEmpty()) {
            granularityIntervalnMap.remove(granularity);
          } else {
            granularityIntervalnMap.put(granularity, currentGranularityinterval);
          }
        }
      }
    }

    // Each granularity found in the last-bin map keeps its own value as the key, and the rest fall
    // under DEFAULT_AGGR_INTERVAL with touching intervals joined; if several granularities fall
    // back to the default, only the one put last is kept.
    Map<Long, Intervals> aggregationIntervalnMap = new HashMap<Long, Intervals>();
    for (Entry<Long, Intervals> entry : granularityIntervalnMap.entrySet()) {
      long aggrInterval = Controller.DEFAULT_AGGR_INTERVAL;
      if (granularityLastbinIntervalMap.containsKey(entry.getKey())) {
        aggrInterval = entry.getKey();
      }
      aggregationIntervalnMap.put(aggrInterval, mergeContinuousIntervals(entry.getValue()));
    }
    granularityIntervalnMap = aggregationIntervalnMap;
    return granularityIntervalnMap;
  }

  /**
   * True only when this granularity has an entry in the last-bin map, the range lies inside that
   * entry, and the range ends no later than the start time TreeRubixCacheVariableRetentionPolicy
   * computes from the default aggregation interval's end, the child level and the child's
   * retention point count.
   */
  private boolean validRangeForCurrentGran(long startTime, long endTime, Long granularity, Long nextLevel, int noOfPoints,
      Map<Long, Interval> granularityLastbinIntervalMap) {
    Interval interval = granularityLastbinIntervalMap.get(granularity);
    if (interval == null) {
      return false;
    }
    if (startTime < interval.getStartTime() || endTime > interval.getEndTime()) {
      return false;
    }

    Interval binSourceDefaultAggInterval = granularityLastbinIntervalMap.get(Controller.DEFAULT_AGGR_INTERVAL);
    evictionDetails.getEvictionPolicy();
    long lastPopulatedTime = TreeRubixCacheVariableRetentionPolicy
        .getRangeStartTime(binSourceDefaultAggInterval.getEndTime(), nextLevel, noOfPoints);
    if (endTime > lastPopulatedTime) {
      return false;
    }
    return true;
  }

  /**
   * For each bucket start: a cached bucket is placed in the shared map; a missing bucket that must
   * be fetched at this level extends a run of consecutive missing times; otherwise the bucket's
   * children are checked recursively and the bucket is rebuilt from them when none are missing.
   */
  protected Intervals findMissingIntervals(LinkedHashMap<IDimension, Integer> keyMap, List<Long> intervalList, long granularity, QueryOptionalParam queryOptionalParam,
      Map<Integer, Map<Integer, ArrayList<Integer>>> filteredTupleIDs2Add) {
    Intervals intervals = new Intervals();
    long startTimeInterval = -1;
    long endTimeInterval = -1;
    SortedMap<Long, Integer> retentionMap = evictionDetails.getAllRetentionPoints();
    if (!RubixCacheFactory.useFlash()) {
      retentionMap = evictionDetails.getMemoryAndDiskRetentionPoints();
    }
    Map<String, Map<Long, Interval>> binSourceToAggrIntToLastBinMap = Controller.getInstance().getAllBinSources(
        binClass, 4);
    Map<Long, Interval> granularityLastbinIntervalMap = binSourceToAggrIntToLastBinMap.get(binSource);
    for (Long time : intervalList) {
      Object key = getCacheKey(granularity, time, time, time, queryOptionalParam);

      Map<Integer, Map<Integer, N>> tupleMeasureMap = checkInCache(key, queryOptionalParam,
          filteredTupleIDs2Add);
      if (tupleMeasureMap != null) {
        CacheUtils.getCachedElement().put( getCacheKey(granularity, time,
            time, time, queryOptionalParam), tupleMeasureMap);
        continue;
      }
      List<Long> intervalList1 = cacheLevelPolicy.getChildrenIntervals(time, granularity);

      // A bucket is treated as missing at this level when forced population is on, when it has no
      // children, or when validRangeForCurrentGran accepts its one-step range.
      if (_forcePopulationOn
          || Utility.isNullOrEmpty(intervalList1)
          || validRangeForCurrentGran(time, Utility.getNextTimeFromGranularity(time, granularity, Utility.newCalendar()),
              granularity, cacheLevelPolicy.getChildrenLevel(granularity),
              retentionMap.get(cacheLevelPolicy.getChildrenLevel(granularity)), granularityLastbinIntervalMap)) {
        // -1 means no open run; a time exactly one step after the run's last time extends it, and
        // any gap closes it, so at step 3600000 the missing times 0, 3600000 and 10800000 give [0,
        // 7200000) and then a new run at 10800000.
        if (startTimeInterval == -1) {
          startTimeInterval = time;
          endTimeInterval = time;
        } else {
          if (time != Utility.getNextTimeFromGranularity(endTimeInterval, granularity, Utility.newCalendar())) {
            Interval interval = new Interval(startTimeInterval, Utility.getNextTimeFromGranularity(
                endTimeInterval, granularity, Utility.newCalendar()), startTimeInterval, granularity);
            intervals.add(interval);
            startTimeInterval = time;
            endTimeInterval = time;
          } else {
            endTimeInterval = time;
          }
        }
      } else {
        // Checks this bucket's children one level down, with the same filter.
        Intervals intervalsResult = findMissingIntervals(keyMap, intervalList1,
            cacheLevelPolicy.getChildrenLevel(granularity), queryOptionalParam, filteredTupleIDs2Add);
        if (intervalsResult.isEmpty()) {
          // With every child cached, the children are merged into this bucket and stored, so the
          // bucket is no longer missing.
          Map<Long, List<Long>> levelWiseTimestampsToBeFetched = new HashMap<Long, List<Long>>();
          levelWiseTimestampsToBeFetched.put(cacheLevelPolicy.getChildrenLevel(granularity), intervalList1);
          boolean isFilterData = false;
          for (Long childinterval : intervalList1) {
            Object key2 = getCacheKey(cacheLevelPolicy.getChildrenLevel(granularity), childinterval,  childinterval, childinterval, null);
            if (isFilterData(key2)) {
              isFilterData = true;
              break;
            }
          }
          
          Long[] intervalRange = new Long[2];
          // The merge uses no tuple filter and passes this granularity as the span; intervalRange
          // is filled by mergePathValues and used in the stored key.
          Map<Integer, Map<Integer, M>> mergedResult = mergePathValues(levelWiseTimestampsToBeFetched,
              keyMap, dimensionTupleMap.keySet(), this.measureNames, null, granularity, intervalRange, queryOptionalParam);
          if (isFilterData) {
            this.put(getCacheKey(granularity, time, intervalRange[0], intervalRange[1], null),
                mergedResult, RubixProperties.CachePersistToDisk.getBooleanValue(), false, false,
                segmentData, false);
          } else {
            this.put(getCacheKey(granularity, time, intervalRange[0], intervalRange[1], null),
                mergedResult, RubixProperties.CachePersistToDisk.getBooleanValue(), false, false, queryOptionalParam);
          }
          // An open run at this level is closed, ending at this rebuilt bucket's start time.
          if (startTimeInterval != -1) {
            Interval interval = new Interval(startTimeInterval,  time);
            intervals.add(interval);
            startTimeInterval = -1;
          }
        } else {
          // The children's missing intervals are added after joining touching ones and tagging
          // aligned runs with this coarser granularity; the run at this level stays open.
          intervals.addAll(mergeContinuousIntervals(intervalsResult, cacheLevelPolicy.getChildrenLevel(granularity), granularity));
        }
      }
    }
    // A run still open after the last time ends one step past its last missing time.
    if (startTimeInterval != -1) {
      Interval interval = new Interval(startTimeInterval, Utility.getNextTimeFromGranularity(
          endTimeInterval, granularity, Utility.newCalendar()), startTimeInterval, granularity);
      intervals.add(interval);
    }
    return intervals;
  }
  
  /**
   * Sorts by start time and joins intervals of the finer granularity where one's end equals the
   * next one's start; intervals of other granularities are copied unchanged, so the output need
   * not stay in start order.
   */
  private Intervals mergeContinuousIntervals(Intervals intervals,long finerGranularity,
      long coarseGranularity) {
    List<Interval> list = intervals.getRanges();
    Collections.sort(list, new Comparator<Interval>() {

      @Override
      public int compare(Interval o1, Interval o2) {
        return Long.compare(o1.startTime, o2.startTime);
      }
    });
    intervals = new Intervals(list);
    Intervals mergedIntervals = new Intervals();
    long startTime = -1;
    long endTime = -1;
    for (Object object : intervals) {
      Interval interval = (Interval) object;
      // A finer granularity of 0 joins intervals of any granularity.
      if (finerGranularity==0 || finerGranularity == interval.getGranularity()) { 
        if (startTime == -1) {
          startTime = interval.getStartTime();
          endTime = interval.getEndTime();
        } else {
          if (endTime == interval.getStartTime()) {
            endTime = interval.getEndTime();
          } else {
            // A joined run is tagged with the coarse granularity only when both ends fall on
            // coarse boundaries: with finer 600000 and coarse 3600000, [0, 3600000) gets 3600000
            // while [0, 1200000) keeps 600000; a coarse value of 0 always keeps the finer one.
            if (coarseGranularity!=0 && startTime == Utility.floorFromGranularity(startTime, coarseGranularity) &&  endTime == Utility.floorFromGranularity(endTime,coarseGranularity)) {
              mergedIntervals.add(new Interval(startTime, endTime,
                  startTime, coarseGranularity));
            }
            else {
              mergedIntervals.add(new Interval(startTime, endTime,
                  startTime, finerGranularity));
            }
            startTime = interval.getStartTime();
            endTime = interval.getEndTime();
          }
        }
      }
      else {
        mergedIntervals.add(interval);
      }
    }
    if (startTime != -1) {
      if (coarseGranularity!=0 && startTime == Utility.floorFromGranularity(startTime, coarseGranularity) &&  endTime == Utility.floorFromGranularity(endTime,coarseGranularity)) {
        mergedIntervals.add(new Interval(startTime, endTime,
            startTime, coarseGranularity));
      }
      else {
        mergedIntervals.add(new Interval(startTime, endTime,
            startTime, finerGranularity));
      }
    }
    return mergedIntervals;
  }
  
  /**
   * Joins touching intervals of every granularity and tags each result with granularity 0.
   */
  private Intervals mergeContinuousIntervals(Intervals intervals){
   return mergeContinuousIntervals(intervals, 0, 0);
  }

  /**
   * Only cacheTimes is consulted, so keyMap does not affect the answer.
   */
  @Override
  public boolean isEmpty(LinkedHashMap<IDimension, Integer> keyMap) {
    return cacheTimes.isEmpty();
  }

  @Override
  public boolean isInCache(long timestamp) {
    throw new UnsupportedOperationException("This method is not defined for TreeRubixCache");
  }

  @Override
  protected void stats(Map<String, ArrayList<Object>> parentMap, TotalStats totalStats) {
    // Each value's position in the list is its column; without flash, two empty strings hold the
    // flash columns so the later positions do not shift.
    ArrayList<Object> cacheStat = Lists.newArrayList();
    cacheStat.add(getTuplesCount());
    cacheStat.add(getGranPointMap(DataStore.HEAP));
    cacheStat.add(getMaxElements(DataStore.HEAP));
    if (RubixCacheFactory.useFlash()) {
      cacheStat.add(getGranPointMap(DataStore.FLASH));
      cacheStat.add(getMaxElements(DataStore.FLASH));
    } else {
      cacheStat.add("");
      cacheStat.add("");
    }
    Double metaDataSize = getMetaDataSize();
    double metaDataDiskSize = getMetaDataDiskSize();
    cacheStat.add(metaDataSize);
    cacheStat.add(getBackupCacheSize());
    
    double totalCacheSize = getTotalCacheSize();
    cacheStat.add(totalCacheSize);
    
    double flashSize = getFlashSize();
    cacheStat.add(flashSize);
    
    cacheStat.add(getCardinality());
    cacheStat.add(isDoubleType());
    double totalDoubleSize = getDoubleDataTypeSize();
    double totalByteBufferSize = getByteBufferDataTypeSize();
    double cacheDataValueSize = getCacheDataValueSize();
    cacheStat.add(totalDoubleSize);
    cacheStat.add(totalByteBufferSize);
    cacheStat.add(cacheDataValueSize);

    // The metadata disk size goes into the totals only, not into this cache's row.
    totalStats.add(metaDataSize, metaDataDiskSize, totalCacheSize, flashSize, totalDoubleSize, totalByteBufferSize, cacheDataValueSize);
    parentMap.put(cacheIdentifier.toString(), cacheStat);
  }

  @Override
  protected List<Object> getAllKeys(Map<String, List<Object>> parentMap) {
    // Groups stored keys by level in ascending level order; toString prints each level by its
    // retention name, such as "name=[t1, t2], name2=[t3]".
    SortedMap<Long, List<Long>> levelTimestampMap = new TreeMap<Long, List<Long>>() {

      @Override
      public String toString() {
        String result = "";
        for (Entry<Long, List<Long>> entry : entrySet()) {
          result += TimeGranularity.getGranToVariableRetentionName(entry.getKey()) + "=" + entry.getValue().toString()
              + ", ";
        }
        if (result.length() != 0) {
          return result.substring(0, result.length() - 2);
        }
        return result;
      }

    };
    List keys = segmentData.getAllKeys();
    // Sorting needs the keys to be mutually comparable; the times inside each level's list keep
    // that sorted order.
    Collections.sort(keys);
    for (int i = 0; i < keys.size(); i++) {
      LevelTimestamp levelTimestamp = (LevelTimestamp) getLevelTimeStampKey(keys.get(i));
      List<Long> timestampList = levelTimestampMap.get(levelTimestamp.getLevel());
      if (timestampList == null) {
        levelTimestampMap.put(levelTimestamp.getLevel(), new ArrayList<Long>());
        timestampList = levelTimestampMap.get(levelTimestamp.getLevel());
      }
      timestampList.add(levelTimestamp.getTime());
    }
    List<Object> cacheStat = new ArrayList<Object>();
    cacheStat.add(levelTimestampMap);
    parentMap.put(cacheIdentifier.toString(), cacheStat);
    return cacheStat;
  }

  /**
   * Lists the retention point count per level for heap or flash as "name:count;name:count", with
   * the trailing semicolon removed.
   */
  private String getMaxElements(DataStore store) {
    String result = "";
    SortedMap<Long, Integer> variableRetentionMap = null;
    if (store == DataStore.HEAP) {
      variableRetentionMap = getEvictionDetails().getVariableRetentionMap();
    } else if (store == DataStore.FLASH) {
      variableRetentionMap = getEvictionDetails().getFlashVariableRetentionMap();
    }
    for (Entry<Long, Integer> entry : variableRetentionMap.entrySet()) {
      result += TimeGranularity.getGranToVariableRetentionName(entry.getKey()) + ":" + entry.getValue() + ";";
    }
    if (result.length() != 0) {
      result = result.substring(0, result.length() - 1);
    }
    return result;
  }

  @Override
  public int getSizeOfTimeStampObjectInBytes() {
    // Every timestamp key is counted as a fixed 32 bytes.
    return 32;
  }
@Override
protected Map<Integer, Map<Integer, N>> getValue(Long timestamp, Long granularity) {
	// Builds the key from the level and time and reads it through the unfiltered get.
	return get(getCacheKey(granularity,timestamp, timestamp,timestamp,null), null);
}
  /**
   * Copies the eviction details from the CacheUtils master copy on first use and refreshes the
   * retention map from it; the constructor depends on this through getEvictionDetails().
   */
  @Override
  public EvictionDetails getEvictionDetails() {
    if (evictionDetails == null) {
      EvictionDetails tempEvictionDetails = CacheUtils.getEvictionDetails(cacheIdentifier.getKeyOfFirstEntry(), isCacheable, timeGranularity.getGranularity());
      evictionDetails = new EvictionDetails(tempEvictionDetails);
      resetRetentionMapFromUpdatedMasterCopy();
    }
    if (evictionDetails.getEvictionPolicyName() == null) {
      // A missing eviction policy name is filled with the TreeRubixCacheDefaultEvictionPolicy
      // property each time this is called.
      evictionDetails.setEvictionPolicyName(RubixProperties.TreeRubixCacheDefaultEvictionPolicy.getValue());
    }
    return evictionDetails;
  }

  protected LevelTimestamp getLevelTimeStampKey(Object key) {
    return (LevelTimestamp) key;
  }

  protected Long getLevel(Object key) {
    return getLevelTimeStampKey(key).getLevel();
  }

  @Override
  protected Long getTimestamp(Object key) {
    return getLevelTimeStampKey(key).getTime();
  }

  protected SortedMap<Long, Integer> getGranPointMap(DataStore store) {

    // Counts the keys per level for heap or flash, and its toString prints
    // "name:count;name:count".
    SortedMap<Long, Integer> granPointMap = new TreeMap<Long, Integer>() {

      @Override
      public String toString() {
        String result = "";
        for (Entry<Long, Integer> entry : entrySet()) {
          result += TimeGranularity.getGranToVariableRetentionName(entry.getKey()) + ":" + entry.getValue() + ";";
        }
        if (result.length() != 0) {
          return result.substring(0, result.length() - 1);
        }
        return result;
      }

    };
    List<Object> keys = null;
    if (store == DataStore.HEAP) {
      keys = segmentData.getMemoryKeys();
    } else if (store == DataStore.FLASH) {
      keys = segmentData.getFlashKeys();
    }
    for (int i = 0; i < keys.size(); i++) {
      LevelTimestamp levelTimestamp = (LevelTimestamp) getLevelTimeStampKey(keys.get(i));
      long level = levelTimestamp.getLevel();
      if (granPointMap.get(level) == null) {
        granPointMap.put(level, 1);
      } else {
        granPointMap.put(level, granPointMap.get(level) + 1);
      }
    }
    return granPointMap;
  }

  @Override
  protected void getLevelStats(Map<String, Map<String, String>> parentMap) {
    // Groups cacheTimes by level and sums each level's memory from getCacheTimestampSize.
    Map<Long, List<LevelTimestamp>> levelsTimestampsMap = new HashMap<Long, List<LevelTimestamp>>();

    Map<Object, Double> timestampMemoryMap = getCacheTimestampSize();

    for (Object times : cacheTimes) {
      LevelTimestamp timestamp = (LevelTimestamp) times;
      long level = timestamp.getLevel();
      List<LevelTimestamp> timestamps = levelsTimestampsMap.get(level);
      if (timestamps == null) {
        timestamps = new ArrayList<LevelTimestamp>();
        levelsTimestampsMap.put(level, timestamps);
      }
      timestamps.add(timestamp);
    }
    double memory = 0D;

    Map<String, String> timestampList = new LinkedHashMap<String, String>();
    for (Long level : levelsTimestampsMap.keySet()) {
      memory = 0D;
      for (LevelTimestamp timestamp : levelsTimestampsMap.get(level)) {
        if (timestamp != null) {
          memory += timestampMemoryMap.get(timestamp);
        }

      }
      // Memory is rounded to four decimals, for example 0.123456 becomes Math.round(1234.56) /
      // 10000 = 0.1235.
      timestampList.put(level.toString(), String.valueOf(Math.round(memory * 10000D) / 10000D));

    }
    parentMap.put(cacheIdentifier.toString(), timestampList);

  }

  @Override
  public String getTimestampString( Object key) {
    // The string puts the time before the level, the reverse of the serializer's
    // "level=..,time=.." order, for example "3600000,60000".
    String timestamp = getTimestamp(key).toString() + "," + getLevel(key);
    return timestamp;
  }
}
