/*
 * Reads dimension tuples, aggregate measures, time series and bin time ranges from an Insta
 * service over a Thrift binary-protocol socket, and turns the responses into AggrTableImpl or
 * TimeseriesTableImpl tables or maps of intervals. getNewTupleListFromInsta,
 * getAggregatedDataFromInsta, getTimeSeriesDataFromInsta and getAllBinSourcesForBinClass each
 * build a JoinPoint, bump a stats query count and pass a stats closure to modifyQueryRunningCount.
 * That closure calls a static *Stats method, which passes a body closure to checkIfSlowestQuery,
 * and that closure's run calls the static *Body method that makes the Thrift call. The join-point
 * parts are static, and the no-argument constructor opens the client connection that the queries
 * use.
 */
package com.welmerix.rubix.dao;

import com.google.common.primitives.Bytes;
import com.google.common.primitives.Doubles;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;
import com.welmerix.TCustomSocket;
import com.welmerix.rubix.aspectj.Logger;
import com.welmerix.rubix.cache.Interval;
import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.cds.AggrTableImpl;
import com.welmerix.rubix.cds.ByteBuffer;
import com.welmerix.rubix.cds.Table;
import com.welmerix.rubix.cds.TimeseriesTableImpl;
import com.welmerix.rubix.configuration.Bin;
import com.welmerix.rubix.configuration.BinSource;
import com.welmerix.rubix.configuration.GMsFBs;
import com.welmerix.rubix.configuration.RubixProperties;
import com.welmerix.rubix.core.Controller;
import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.core.PCSAFunction;
import com.welmerix.rubix.stats.insta.AggregateStats;
import com.welmerix.rubix.stats.insta.DimensionSetApiStats;
import com.welmerix.rubix.stats.insta.FirstBinLastBinStats;
import com.welmerix.rubix.stats.insta.TimeSeriesStats;
import com.welmerix.rubix.util.FastInts;
import com.welmerix.rubix.util.Utility;

import insta.InstaService;
import insta.messages.BinType;
import insta.messages.DistributionInfo;
import insta.messages.GenericTrafficVal;
import insta.messages.OptionalParams;
import insta.messages.TimeSeriesVal;
import insta.messages.TupleTimeSeriesVal;
import insta.messages.TupleVal;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import netreflex.messages.MF;
import netreflex.messages.OpCodes;
import netreflex.messages.Service;

import org.apache.commons.collections.CollectionUtils;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

/**
 * The public overrides are the entry points. The static *Body and *Stats methods are called back
 * by the InstaAdapter$ closure classes in this package, which pass the adapter in as their first
 * state value.
 */
public class InstaAdapter extends AbstractAdapter {

	// Join point descriptors used by the stats and logging advice around the Insta calls
	private static JoinPoint.StaticPart newTupleListPart;
	private static JoinPoint.StaticPart aggregatedDataPart;
	private static JoinPoint.StaticPart timeSeriesDataPart;
	private static JoinPoint.StaticPart firstBinPersistedPart;
	private static JoinPoint.StaticPart lastBinPersistedPart;
	private static JoinPoint.StaticPart allBinSourcesPart;

	static {
		// Runs once at class load, so the static parts are set before any instance builds a join
		// point from them.
		initJoinPointParts();
	}

	/**
	 * Opens no socket and sets no client, unlike the no-argument constructor.
	 */
	protected InstaAdapter(String psHost, int psPort) {
	}

	/**
	 * Builds the socket, the binary protocol and the InstaService client from RubixProperties,
	 * then opens the transport last; a failed open throws TTransportException out of the
	 * constructor, so it never returns with an unopened connection.
	 */
	public InstaAdapter() throws TTransportException {
		logger.info("creating socket for {} on port {}", RubixProperties.PSHost.getValue(), RubixProperties.PSPort.getValue());
			
		TCustomSocket socket = new TCustomSocket(RubixProperties.PSHost.getValue(), RubixProperties.PSPort.getIntValue());
		socket.setKeepAlive(RubixProperties.ThriftKeepAlive.getBooleanValue());
		transport = socket;
		TProtocol protocol = new TBinaryProtocol(transport);
		instaClient = new InstaService.Client(protocol);
		transport.open();		
	}
	
	/**
	 * Pages through Insta's tuple list from startTime, then filters the tuples by requestFilters
	 * and loads them into a table with no measures. Each page's timestamp becomes the next
	 * request's start, and a page stamped -1 ends the loop after its tuples are added: pages
	 * stamped t1, t2 and -1 mean three requests. endTime is not sent to Insta; it only bounds the
	 * returned table. A TException from any page is wrapped in IllegalStateException.
	 */
	@Override
	public Table getDimensionList(long startTime, long endTime,
			TimeGranularity timeGranularity, GMsFBs gmf, int[] dimensionFilter,
			String binClassType, Collection<Map<IDimension, Integer>> requestFilters) {
		List<List<Integer>> tupleList = new ArrayList<List<Integer>>();
		boolean areMoreTuples = true;
		List<Integer> dimFilter = Ints.asList(dimensionFilter);
		
		// startTime moves forward page by page below, so the table keeps the caller's start.
		long originalStartTime = startTime;
		while(areMoreTuples) {
			DimensionList dimensionList;
			try {
				dimensionList = _getDimensionList(startTime, gmf, dimFilter, binClassType);
			} catch (TException e) {
				throw new IllegalStateException(e);
			}
			if (dimensionList.getLastTimeStamp() == -1) {
				areMoreTuples = false;
			}
			tupleList.addAll(dimensionList.getDimensionTuples());
			startTime = dimensionList.getLastTimeStamp();
		}

		GMsFBs tempGmf = getGMFFilteredBy(dimensionFilter, gmf, timeGranularity);
		
		// Keeps the granularity and filter of the GMF from getGMFFilteredBy, under the name
		// dimensionGMF, with a measure collection built from Utility.asLinkedHashSet() with no
		// arguments.
		tempGmf = new GMsFBs("dimensionGMF", tempGmf.getGranularity(), (Collection) Utility.asLinkedHashSet(),
				tempGmf.getFilter());

		// Filtering before the table is built makes the row count below equal to the number of
		// surviving tuples.
		filterTuples(tupleList, requestFilters, tempGmf);
		
		AggrTableImpl aggrTableImpl = new AggrTableImpl(originalStartTime, endTime, tempGmf, tupleList.size());
		createDimensionTable(aggrTableImpl, tupleList);
		return aggrTableImpl;
	}



	/**
	 * Removes, in place, every tuple that satisfies none of the filter maps: the maps are ORed and
	 * the entries inside one map are ANDed. With filters [{A=5}, {B=7}], a tuple with A=5 stays
	 * and one with A=3, B=2 goes. Null or empty filters, or a null tuple list, leave the list
	 * unchanged.
	 */
	protected void filterTuples(
			List<List<Integer>> tuples,
			Collection<Map<IDimension, Integer>> requestFilters, GMsFBs gmf) {

		if(requestFilters == null || requestFilters.size() <= 0 || tuples == null) return;
		
		for(Iterator<List<Integer>> tupleIterator = tuples.iterator(); tupleIterator.hasNext(); ) {
			List<Integer> tuple = tupleIterator.next();
			boolean atLeastOneAndConditionSatisfied = false;
			for(Map<IDimension, Integer> andFilters : requestFilters) {
				// The assignment keeps the result for the check below, and the loop stops at the
				// first map that matches.
				if(true == (atLeastOneAndConditionSatisfied = isAndConditionSatisfied(andFilters, tuple, gmf))) {
					break;
				}
			}
			if(!atLeastOneAndConditionSatisfied) {
				// Removing through the iterator keeps the iteration valid while the list shrinks.
				tupleIterator.remove();
			}
		}
	}

	/**
	 * Looks up each filtered dimension's position in the tuple through the GMF. Dimensions the GMF
	 * has no index for are skipped, so a map that holds only such dimensions, or no entries,
	 * matches every tuple. A null tuple value or a different Integer value fails the whole map.
	 */
	protected boolean isAndConditionSatisfied(
			Map<IDimension, Integer> andFilters, List<Integer> tuple,
			GMsFBs gmf) {

		for(IDimension dimension : andFilters.keySet()) {
			Integer index;
			if(null != (index = gmf.getIndexForDimensions(dimension))) {
				Integer dimensionValue = tuple.get(index);
				if(dimensionValue != null && dimensionValue.equals(andFilters.get(dimension))) {
					continue;
				}
				return false;				
			}
		}
		return true;
	}

	/**
	 * Adds one row per tuple in list order; transformedList is never filled, so every row gets an
	 * empty value array.
	 */
	protected <T> void createDimensionTable(AggrTableImpl table, List<List<Integer>> tupleList) {
		List<Double> transformedList = new LinkedList<Double>();	
		for (int j = 0; j < tupleList.size(); j++) {
			table.addAggregate(FastInts.toArray(tupleList.get(j)), Doubles.toArray(transformedList));
		}		
	}
	
	/**
	 * Fetches one page of tuples starting at startTime. A null response is logged and thrown as
	 * TException, which getDimensionList turns into IllegalStateException. The per-timestamp tuple
	 * lists are flattened in the map's iteration order and their keys are dropped; only
	 * traffic.nextTimeStamp is kept for paging.
	 */
	protected DimensionList _getDimensionList(long startTime, GMsFBs gmf, List<Integer> dimensionFilter, String binClassType) throws TException {

		TupleVal traffic = getNewTupleListFromInsta(startTime, binClassType, gmf.getGranularity().getName(), dimensionFilter);
		if (traffic == null) {
			logger.warn("Traffic is null. Check if data is available in store for GMF {}, startTime {} with dimension filter {}", new Object[]{gmf.getName(), Utility.humanReadableTimeStamp(startTime), dimensionFilter});
			throw new TException("Traffic is null. Check if data is available in store for GMF " + gmf.getName() + ", startTime " + Utility.humanReadableTimeStamp(startTime) + "with dimension filter " + dimensionFilter);
		}

		List<List<Integer>> returnedTupleList = new ArrayList<List<Integer>>();
		for(Entry<Long, List<List<Integer>>> tupleList : traffic.timeTupleList.entrySet()) {
			returnedTupleList.addAll(tupleList.getValue());
		}
		return new DimensionList(traffic.nextTimeStamp, returnedTupleList);
	}
	
	/**
	 * Builds the join point from the boxed arguments, counts the query before it runs so failed
	 * queries are counted too, and hands a stats closure to modifyQueryRunningCount. On any
	 * throwable, exceptionFromInsta is recorded and the same throwable, a checked TException
	 * included, is rethrown without wrapping.
	 */
	protected 	TupleVal getNewTupleListFromInsta(long startTime, String binClassType,
			String granName, List<Integer> dimensionFilter)
					throws TException {
		JoinPoint point = Factory.makeJP(newTupleListPart, this, this, new Object[] {Conversions.longObject(startTime), binClassType, granName, dimensionFilter});
		try {
			DimensionSetApiStats.aspectOf().incrementQueryCount();
			// The closure's state order (adapter, startTime, binClassType, granName,
			// dimensionFilter, point) must match the indexes read in
			// InstaAdapter$NewTupleListStatsClosure.run.
			return (TupleVal) DimensionSetApiStats.aspectOf().modifyQueryRunningCount(new InstaAdapter$NewTupleListStatsClosure(
					new Object[] {this, Conversions.longObject(startTime), binClassType, granName, dimensionFilter, point})
					.linkClosureAndJoinPoint(69648));
		} 
		catch(Throwable t) {
			DimensionSetApiStats.aspectOf().exceptionFromInsta();
			throw rethrow(t);
		}
	}
	
	/**
	 * The innermost step of the tuple-list chain and its only Thrift call; the join point is
	 * passed along but not used here.
	 */
	static final TupleVal getNewTupleListFromInstaBody(InstaAdapter adapter, 
			long startTime, String binClassType,
			String granName, List dimensionFilter, JoinPoint point) throws TException {
		return adapter.instaClient.getNewTupleList(startTime, binClassType, granName, dimensionFilter);
	}

	/**
	 * The middle step wraps the body closure in DimensionSetApiStats.checkIfSlowestQuery and
	 * rethrows anything unchanged.
	 */
	static final TupleVal getNewTupleListFromInstaStats(InstaAdapter adapter, 
			long startTime, String binClassType,
			String granName, List dimensionFilter, JoinPoint point) {
		try {
			return (TupleVal) DimensionSetApiStats.aspectOf().checkIfSlowestQuery(new InstaAdapter$NewTupleListBodyClosure(
					new Object[] {adapter, Conversions.longObject(startTime), binClassType, granName, dimensionFilter, point})
					.linkClosureAndJoinPoint(69648));
		}
		catch(Throwable t) {
			throw rethrow(t);
		}
	}


	/**
	 * One page of the tuple listing: the flattened tuples plus the timestamp to start the next
	 * request from, which is -1 on the last page.
	 */
	class DimensionList {
		private List<List<Integer>> dimensionTuples;
		private long timeStamp;

		public DimensionList(long timeStamp, List<List<Integer>> dimensionTuples) {
			this.timeStamp = timeStamp;
			this.dimensionTuples = dimensionTuples;
		}

		/**
		 * Returns Insta's nextTimeStamp for the page, not the time of its last tuple.
		 */
		public long getLastTimeStamp() {
			return this.timeStamp;
		}

		public List<List<Integer>> getDimensionTuples() {
			return this.dimensionTuples;
		}
	}

	/**
	 * Fetches one aggregate row per tuple. Double-typed GMF measures are requested with
	 * OpCodes.SUM and read from getDoubleValues; otherwise OpCodes.OR is sent and byte-array
	 * values are read. The GMF's bin source goes into OptionalParams. A null response is logged
	 * and yields an empty table with zero rows rather than an exception.
	 */
	@Override
	protected Table getAggregateData(long startTime, long endTime, GMsFBs gmf,
			String granularity, List<MF> mfList, List<List<Integer>> tuples,
			List<Integer> dimensionFilter, DistributionInfo distributionInfo, TimeGranularity timeGranularity) throws TException {

		GenericTrafficVal traffic = null;
		AggrTableImpl table = null;
		long start = System.currentTimeMillis();
		boolean isDoubleDataType = Utility.isDoubleDataType(gmf.getMeasures());
		OpCodes opCode = isDoubleDataType ? OpCodes.SUM : OpCodes.OR;
		OptionalParams opParams = new OptionalParams();
		opParams.setBinType(gmf.getBinSource());

		traffic = getAggregatedDataFromInsta(startTime, endTime,
				granularity, mfList, tuples, dimensionFilter, distributionInfo,
				opCode, opParams);
		
		logger.info("Time taken to getAggregateData from PS {}", Utility.humanReadableTimeInterval(start, System.currentTimeMillis()));
		if (traffic == null) {
			logger.warn("Traffic is null. Check if data is available in store for GMF {}, startTime {}, endTime {} with dimension filter {} and following requestFilters ", new Object[]{gmf.getName(), Utility.humanReadableTimeStamp(startTime), Utility.humanReadableTimeStamp(endTime), dimensionFilter, tuples});
			table = new AggrTableImpl(startTime, endTime, gmf, 0);
		} else {
			table = new AggrTableImpl(
					startTime, endTime, gmf, traffic.getTuples().size());

			if (isDoubleDataType) {
				addAggregate(mfList, table, traffic, traffic.getDoubleValues(), isDoubleDataType);
			} else {
				addAggregate(mfList, table, traffic, traffic.getByteArrayValues(), isDoubleDataType);
			}
		}
		return table;
	}

	
	protected GenericTrafficVal getAggregatedDataFromInsta(long startTime, long endTime, String granularity, List<MF> mfList, List<List<Integer>> tuples, List<Integer> dimensionFilter, DistributionInfo distributionInfo, OpCodes opCode, OptionalParams opParams)
			throws TException {
		JoinPoint point = Factory.makeJP(aggregatedDataPart, this, this, new Object[] {Conversions.longObject(startTime),
				Conversions.longObject(endTime), granularity, mfList, tuples, dimensionFilter, distributionInfo, opCode, opParams});
		GenericTrafficVal traffic;
		try {
			AggregateStats.aspectOf().incrementQueryCount();
			traffic = (GenericTrafficVal) AggregateStats.aspectOf().modifyQueryRunningCount(new InstaAdapter$AggregatedDataStatsClosure(
					new Object[] {this, Conversions.longObject(startTime), Conversions.longObject(endTime), granularity, mfList,
							tuples, dimensionFilter, distributionInfo, opCode, opParams, point})
					.linkClosureAndJoinPoint(69648));
		} 
		catch(Throwable t) {
			AggregateStats.aspectOf().exceptionFromInsta();
			throw rethrow(t);
		}	
		// Reached only when the call returned, so failed queries add no tuple counts.
		AggregateStats.aspectOf().addTupleCounts(traffic);
		return traffic;
	}
		
	static final
	GenericTrafficVal getAggregatedDataFromInstaBody(InstaAdapter adapter, long startTime, long endTime, String granularity, List mfList, List tuples, List dimensionFilter, DistributionInfo distributionInfo, OpCodes opCode, OptionalParams opParams, JoinPoint point) throws TException {
		// Insta's method takes opCode before distributionInfo, the reverse of this method's
		// parameter order; keep that order when editing.
		return adapter.instaClient.getAggregatedDataVForDistributionInfo(startTime, endTime, granularity, mfList, tuples, dimensionFilter, opCode, distributionInfo, opParams);
	}

	static final
	GenericTrafficVal getAggregatedDataFromInstaStats(InstaAdapter adapter, long startTime, long endTime, String granularity, List mfList, List tuples, List dimensionFilter, DistributionInfo distributionInfo, OpCodes opCode, OptionalParams opParams, JoinPoint point) {
		try {
			return (GenericTrafficVal) AggregateStats.aspectOf().checkIfSlowestQuery(new InstaAdapter$AggregatedDataBodyClosure(
					new Object[] {adapter, Conversions.longObject(startTime), Conversions.longObject(endTime), granularity, mfList,
							tuples, dimensionFilter, distributionInfo, opCode, opParams, point})
					.linkClosureAndJoinPoint(69648));
		}
		catch(Throwable t) {
			throw rethrow(t);
		}
	}

	
	/**
	 * Transposes Insta's per-measure columns into per-tuple rows. Each MF's list holds one value
	 * per tuple position, and mfList fixes the column order: with mfList [m1, m2], m1→[10, 20] and
	 * m2→[1, 2] for tuples t0 and t1, the rows become t0:[10, 1] and t1:[20, 2]. When the response
	 * has no tuples, no columns are gathered and no rows are added.
	 */
	protected <T> void addAggregate(List<MF> mfList, AggrTableImpl table, GenericTrafficVal traffic, Map<MF, List<T>> doubleValueMap, boolean isDoubleDataType) {
		
		List<List<T>> orderedMetricValues = new ArrayList<List<T>>();
		if (traffic.getTuplesSize() > 0) {
			for (MF mf : mfList) {
				orderedMetricValues.add(doubleValueMap.get(mf));
			}
		}
		List<List<Integer>> tupleList = traffic.getTuples(); 
		for (int j = 0; j < tupleList.size(); j++) {
			List<T> transformedList = new LinkedList<T>();
			for (List<T> innerList: orderedMetricValues) {
				transformedList.add(innerList.get(j));
			}
			if(isDoubleDataType)
			table.addAggregate(FastInts.toArray(tupleList.get(j)), Doubles.toArray((List) transformedList));
			else
				table.addAggregate(FastInts.toArray(tupleList.get(j)), ByteBuffer.toArray((List) transformedList));
		}
	}

	/**
	 * Sends aggrInterval as the data-point periodicity, or the GMF time granularity when
	 * aggrInterval is -1: with -1 and a granularity of 3600, 3600 is sent, narrowed from long to
	 * int. jobTime picks the plain or the horizontal Insta call in getTimeseriesHelper. A null
	 * response yields an empty TimeseriesTableImpl with zero tuples.
	 */
	@Override
	protected Table getTimeseriesData(long startTime, long endTime, GMsFBs gmf,
			String granularity, List<MF> mfList, List<List<Integer>> tuples,
			List<Integer> dimensionFilter, DistributionInfo distributionInfo,
			TimeGranularity timeGranularity, TimeGranularity gmfTimeGran, long jobTime, long aggrInterval) throws TException {
		
		TimeSeriesVal traffic = null;
		TimeseriesTableImpl table = null;
		long start = System.currentTimeMillis();
		
		OptionalParams opParams = new OptionalParams();
		opParams.setBinType(gmf.getBinSource());
		traffic = getTimeseriesHelper(startTime, endTime, granularity, mfList, tuples, aggrInterval == -1 ? (int)gmfTimeGran.getGranularity() : (int)aggrInterval, dimensionFilter, opParams, jobTime, distributionInfo);
		
		logger.info("Time taken to getTimeseriesData from PS {}", Utility.humanReadableTimeInterval(start, System.currentTimeMillis()));
		if (traffic == null) {
			logger.warn("Traffic is null. Check if data is available in store for GMF {}, startTime {}, endTime {} with dimension filter {} and following requestFilters ", new Object[]{gmf.getName(), Utility.humanReadableTimeStamp(startTime), Utility.humanReadableTimeStamp(endTime), dimensionFilter, tuples});
			table = new TimeseriesTableImpl(startTime, endTime, 0, gmf);
		} else {
			table = addTimeSeries(traffic, gmf, mfList, startTime, endTime, aggrInterval);			
		}
		return table;
	}

	/**
	 * A jobTime of 0 selects the ordinary time-series call with its stats chain. Any other value
	 * selects the horizontal call, which passes jobTime to Insta and bypasses the stats closures,
	 * the join point and the counters.
	 */
	protected TimeSeriesVal getTimeseriesHelper(long startTime,
			long endTime, String granularity, List<MF> mfList,
			List<List<Integer>> tuples, int dataPointsPeriodicity,
			List<Integer> dimensionFilter, OptionalParams opParams, long jobTime, DistributionInfo distributionInfo)
			throws TException {
		if(jobTime == 0L)
			return getTimeSeriesDataFromInsta(startTime, endTime,granularity, mfList, tuples, dataPointsPeriodicity, dimensionFilter, opParams, distributionInfo);
		else
			return getTimeSeriesHorizontalDataFromInsta(startTime, endTime, granularity, mfList, tuples, dataPointsPeriodicity, dimensionFilter, opParams, jobTime, distributionInfo);
			
	}

	/**
	 * Calls Insta directly, with no query count and no running-count or slowest-query advice, and
	 * a TException propagates unchanged.
	 */
	private TimeSeriesVal getTimeSeriesHorizontalDataFromInsta(long startTime,
			long endTime, String granularity, List<MF> mfList,
			List<List<Integer>> tuples, int dataPointsPeriodicity,
			List<Integer> dimensionFilter, OptionalParams opParams, long jobTime, DistributionInfo distributionInfo)
			throws TException {
		return instaClient.getTimeSeriesHorizontalVForDistributionInfo(startTime, endTime, jobTime,granularity, mfList, tuples,
				dataPointsPeriodicity, dimensionFilter, distributionInfo, opParams);
	}

	
	/**
	 * Follows the same counting pattern as getAggregatedDataFromInsta: it counts the query, runs
	 * the stats closure, records exceptionFromInsta and rethrows on failure, and calls
	 * addTupleCounts only after a returned response.
	 */
	protected TimeSeriesVal getTimeSeriesDataFromInsta(long startTime,
			long endTime, String granularity, List<MF> mfList,
			List<List<Integer>> tuples, int dataPointsPeriodicity,
			List<Integer> dimensionFilter, OptionalParams opParams, DistributionInfo distributionInfo)
			throws TException {
		JoinPoint point = Factory.makeJP(timeSeriesDataPart, this, this, new Object[] {Conversions.longObject(startTime),
				Conversions.longObject(endTime), granularity, mfList, tuples, Conversions.intObject(dataPointsPeriodicity),
				dimensionFilter, opParams, distributionInfo});
		TimeSeriesVal traffic;
		try {
			TimeSeriesStats.aspectOf().incrementQueryCount();
			traffic = (TimeSeriesVal) TimeSeriesStats.aspectOf().modifyQueryRunningCount(new InstaAdapter$TimeSeriesDataStatsClosure(
					new Object[] {this, Conversions.longObject(startTime), Conversions.longObject(endTime), granularity, mfList,
							tuples, Conversions.intObject(dataPointsPeriodicity), dimensionFilter, opParams, distributionInfo, point})
					.linkClosureAndJoinPoint(69648));
		} 
		catch(Throwable t) {
			TimeSeriesStats.aspectOf().exceptionFromInsta();
			throw rethrow(t);
		}	
		TimeSeriesStats.aspectOf().addTupleCounts(traffic);
		
		return traffic;
	}
	
	static final
	TimeSeriesVal getTimeSeriesDataFromInstaBody(InstaAdapter adapter, long startTime, long endTime, String granularity, List mfList, List tuples, int dataPointsPeriodicity, List dimensionFilter, OptionalParams opParams, DistributionInfo distributionInfo, JoinPoint point) throws TException {
		// Here distributionInfo precedes opParams, unlike this method's parameter order.
		return adapter.instaClient.getTimeSeriesVForDistributionInfo(startTime, endTime, granularity, mfList, tuples, dataPointsPeriodicity, dimensionFilter, distributionInfo, opParams);
	}

	static final
	TimeSeriesVal getTimeSeriesDataFromInstaStats(InstaAdapter adapter, long startTime, long endTime, String granularity, List mfList, List tuples, int dataPointsPeriodicity, List dimensionFilter, OptionalParams opParams, DistributionInfo distributionInfo, JoinPoint point) {
		try {
			return (TimeSeriesVal) TimeSeriesStats.aspectOf().checkIfSlowestQuery(new InstaAdapter$TimeSeriesDataBodyClosure(
					new Object[] {adapter, Conversions.longObject(startTime), Conversions.longObject(endTime), granularity, mfList,
							tuples, Conversions.intObject(dataPointsPeriodicity), dimensionFilter, opParams, distributionInfo, point})
					.linkClosureAndJoinPoint(69648));
		}
		catch(Throwable t) {
			throw rethrow(t);
		}
	}
	
	/**
	 * Builds one time-series row per response tuple, pairing each tuple with the entry at the same
	 * position in every MF's TupleTimeSeriesVal list. For each MF, values are bucketed by sample
	 * time after flooring, with a parallel list per bucket that marks present (0) and missing (1)
	 * samples. A row holds only the times where some MF had a value; at each such time every MF
	 * gets a merged value, or 0 or Utility.EMPTY_BUFFER when that MF had none there. Columns
	 * follow ascending mfList position among the MFs seen so far.
	 */
	protected <T> TimeseriesTableImpl addTimeSeries(TimeSeriesVal traffic, GMsFBs gmf, List<MF> mfList, long startTime, long endTime, long aggrInterval) {
		TimeseriesTableImpl table = new TimeseriesTableImpl(startTime, endTime, traffic.getTuples().size(), gmf);
		
		// Rejects a response with more MF entries than the GMF has measures, because each column's
		// merge function comes from gmf.getMeasureForIndex.
		if(traffic.mfTimeSeries.size() > gmf.getMeasures().size()) {
			throw new IllegalStateException("Some measures are being repeated multiple times in insta response!");
		}
		
		
		TimeGranularity gmfGran =  gmf.getGranularity().getTimeGranularity();
		Map<MF, Integer> mfOrderMap = createMFOrderMap(mfList);
		
		
		boolean isDoubleDataType = Utility.isDoubleDataType(gmf.getMeasures());
		// Sample times follow the bin interval of the response unless an aggregation interval is requested
        long instaResponseReturnedGran = traffic.binInterval;
        TimeGranularity aggrGran = gmfGran;
		if (aggrInterval != -1l) {
        	instaResponseReturnedGran = aggrInterval;
    		aggrGran = TimeGranularity.getTimeGranularity(aggrInterval);
    	}

		// The sample grid expected from Insta, produced by Utility.getAllIntervals over the range
		// at the step chosen above; missing points are detected against it.
		List<Long> instaSampleTimes = Utility.getAllIntervals(startTime, endTime, instaResponseReturnedGran);
		int tupleIndex = 0;

		Calendar calenderInstance = Utility.newCalendar();
		//These data structures are used to store data of Insta responses for same type of MF, but for different sampletimes per tuple in one insta response.  
		Map<Integer, Map<Long, List<Object>>> listOfSampleTimeToValues = new TreeMap<Integer, Map<Long,List<Object>>>();
		Map<Integer, Map<Long, List<Byte>>> listOfEmptyBufferPositions = new TreeMap<Integer, Map<Long,List<Byte>>>();
		
		// Reused for every tuple; being a TreeSet, it keeps the row's times ascending and without
		// duplicates.
		Set<Long> finalSampleTimes = new TreeSet<Long>();
		for(List<Integer> tuple : traffic.tuples) {
			Map<MF, List<TupleTimeSeriesVal>> mfTimeSeries = traffic.mfTimeSeries;

			// Cleared for each tuple so that one tuple's times never leak into the next row.
			finalSampleTimes.clear();
			for(Entry<MF, List<TupleTimeSeriesVal>> tsvs : mfTimeSeries.entrySet()) {
				// The column index is the MF's position in mfList, so the TreeMaps below iterate
				// columns in mfList order.
				int index = mfOrderMap.get(tsvs.getKey());
				Map<Long, List<Object>> sampleTimeToValues = listOfSampleTimeToValues.get(index);
				// Buckets from earlier tuples are emptied rather than removed; an emptied bucket
				// counts as having no value at the merge step, so stale keys are treated as empty.
				if(sampleTimeToValues != null) {
					for(List<Object> measureCollection : sampleTimeToValues.values()) {
						measureCollection.clear();
					}
				} else {
					sampleTimeToValues = new LinkedHashMap<Long, List<Object>>();
					listOfSampleTimeToValues.put(index, sampleTimeToValues);
				}
				Map<Long, List<Byte>> emptyBufferPositions = listOfEmptyBufferPositions.get(index);
				if(emptyBufferPositions != null) {
					for(List<Byte> emptyPosCollection : emptyBufferPositions.values()) {
						emptyPosCollection.clear();
					}
				} else {
					emptyBufferPositions = new LinkedHashMap<Long, List<Byte>>();
					listOfEmptyBufferPositions.put(index, emptyBufferPositions);
				}
				
				// tupleIndex ties this tuple to the same position in each MF's series list.
				TupleTimeSeriesVal tsv = tsvs.getValue().get(tupleIndex);				 
				List<Long> tupleSamplePoints = tsv.timeStamps;
				// Without an aggregation interval, returned timestamps that fall off the expected
				// grid are still kept: each is floored to the GMF granularity and added to that
				// bucket as a present sample.
				if(aggrInterval == -1) {
					for(Long deltats : tupleSamplePoints) {
						if(instaSampleTimes.contains(deltats)) continue;
						Long rubixSampleTime = Utility.floorToTimezone(deltats, gmfGran, calenderInstance);
						List<Object> measureCollection = sampleTimeToValues.get(rubixSampleTime);
						if(measureCollection == null) {
							measureCollection = new ArrayList<Object>();
							sampleTimeToValues.put(rubixSampleTime, measureCollection);
						}
						List<Byte> emptyPosCollection = emptyBufferPositions.get(rubixSampleTime);
						if(emptyPosCollection == null) {
							emptyPosCollection = new ArrayList<Byte>();
							emptyBufferPositions.put(rubixSampleTime, emptyPosCollection);
						}
						emptyPosCollection.add((byte)0);
						finalSampleTimes.add(rubixSampleTime);
						if(isDoubleDataType) {
							// indexOf finds the first matching timestamp, so the values and
							// timestamps in tsv must stay index-aligned.
							measureCollection.add(tsv.getValues().get(tupleSamplePoints.indexOf(deltats)));
						} else {
							measureCollection.add(new ByteBuffer(tsv.getByteArrayValues().get(tupleSamplePoints.indexOf(deltats))));
						}
					}
				}
				// Walks the expected grid. Each time is floored to aggrGran, and its bucket gets a
				// 0 mark plus the value when the tuple has that time, or only a 1 mark when it
				// does not. If flooring maps 24 grid times to one key and 20 of them are present,
				// that bucket holds 20 values and 24 marks.
				for(Long ts : instaSampleTimes) {					
					Long rubixSampleTime = Utility.floorToTimezone(ts, aggrGran, calenderInstance);
					List<Object> measureCollection = sampleTimeToValues.get(rubixSampleTime);
					if(measureCollection == null) {
						measureCollection = new ArrayList<Object>();
						sampleTimeToValues.put(rubixSampleTime, measureCollection);
					}
					List<Byte> emptyPosCollection = emptyBufferPositions.get(rubixSampleTime);
					if(emptyPosCollection == null) {
						emptyPosCollection = new ArrayList<Byte>();
						emptyBufferPositions.put(rubixSampleTime, emptyPosCollection);
					}
					if(tupleSamplePoints.contains(ts)) {
						emptyPosCollection.add((byte)0);
						finalSampleTimes.add(rubixSampleTime);
						if(isDoubleDataType) {
							measureCollection.add(tsv.getValues().get(tupleSamplePoints.indexOf(ts)));
						} else {
							measureCollection.add(new ByteBuffer(tsv.getByteArrayValues().get(tupleSamplePoints.indexOf(ts))));
						}						
					} else {
						// A missing sample adds a mark but no value, and it does not add the time
						// to finalSampleTimes.
						emptyPosCollection.add((byte)1);
					}
				}
			}
			
			if(isDoubleDataType) {
				// Rows are sample times and columns are the per-MF buckets; the column count
				// includes every MF index stored so far, from earlier tuples too.
				double[][] values = new double[finalSampleTimes.size()][listOfSampleTimeToValues.size()];
				int tsIndex = 0;
				for(Long ts : finalSampleTimes) {
					int listIndex = 0;
					for(Entry<Integer,Map<Long, List<Object>>> sampleTimeToValuesEntry : listOfSampleTimeToValues.entrySet()) {						
						Map<Long, List<Object>> sampleTimeToValues = sampleTimeToValuesEntry.getValue();
						// listIndex is the column's position, and it also selects the GMF measure
						// whose aggregation function merges that column.
						IMeasure currMeasure = gmf.getMeasureForIndex(listIndex);
						List<Object> measures = sampleTimeToValues.get(ts);
						// This MF has no value at this time, so the cell becomes 0.
						if(CollectionUtils.isEmpty(measures)) {
							values[tsIndex][listIndex] = 0;
						} else {
							values[tsIndex][listIndex] = Utility.mergeDoubles(currMeasure.getAggregationFunction(), measures, tuple, gmf.getDimensions());
						}
						listIndex++;
					}
					tsIndex++;
				}
				table.addTimeSeries(FastInts.toArray(tuple), values, Longs.toArray(finalSampleTimes));
			} else {
				ByteBuffer[][] values = new ByteBuffer[finalSampleTimes.size()][listOfSampleTimeToValues.size()];
				int tsIndex = 0;
				for(Long ts : finalSampleTimes) {
					int listIndex = 0;
					for(Entry<Integer,Map<Long, List<Object>>> sampleTimeToValuesEntry : listOfSampleTimeToValues.entrySet()) {						
						Map<Long, List<Object>> sampleTimeToValues = sampleTimeToValuesEntry.getValue();
						IMeasure currMeasure = gmf.getMeasureForIndex(listIndex);
						List<Object> measures = sampleTimeToValues.get(ts);
						if(CollectionUtils.isEmpty(measures)) {
							values[tsIndex][listIndex] = Utility.EMPTY_BUFFER;
						} else {
							// The marks for this bucket, present and missing alike, tell
							// computeAllHorizontal which slots are empty.
							byte[] emptyBufferPositions = Bytes.toArray(listOfEmptyBufferPositions.get(sampleTimeToValuesEntry.getKey()).get(ts));
							// More than one mark, even one value plus one gap, goes through the
							// measure's binary function with the GMF granularity; a single mark
							// means a single value, which is used as is.
							ByteBuffer mergedByteBuffer = (ByteBuffer) (emptyBufferPositions.length > 1 ? currMeasure.getBinaryFunction().computeAllHorizontal(Utility.getIterable(measures), emptyBufferPositions, Long.valueOf(gmfGran.getGranularity()), null) : measures.get(0));
							values[tsIndex][listIndex] = mergedByteBuffer;
						}
						listIndex++;
					}
					tsIndex++;
				}
				table.addTimeSeries(FastInts.toArray(tuple), values, Longs.toArray(finalSampleTimes));
			}
			tupleIndex++;
		}
		return table;
	}

	/**
	 * Maps each MF to its position in mfList; a repeated MF keeps its last position.
	 */
	protected Map<MF, Integer> createMFOrderMap(List<MF> mfList) {
		Map<MF, Integer> mfOrderMap = new HashMap<MF, Integer>();
		int i = 0;
		for(MF mf : mfList) {
			mfOrderMap.put(mf, i++);
		}
		return mfOrderMap;
	}

	/**
	 * Builds a one-entry map for the default bin source, keyed by aggregation interval -1. Its
	 * interval runs from the first persisted bin time to the last persisted time advanced by
	 * getNextTimeFromGranularity at the bin class's granularity. Both times come through
	 * Logger.countersOnly closures for SERVICE_SE_BIN, and any throwable is rethrown unchanged.
	 */
	public Map<String, Map<Long, Interval>> getAllBinSourcesForBinClassForOldPlatform(String binClass) {
		try {
			JoinPoint firstBinPoint = Factory.makeJP(firstBinPersistedPart, this, this, binClass, Service.SERVICE_SE_BIN);
			// The closure state passes this twice: run calls the method on the second slot, and
			// Conversions unboxes the Long it returns.
			long startTime = Conversions.longValue(Logger.aspectOf().countersOnly(new InstaAdapter$FirstBinPersistedTimeClosure(
					new Object[] {this, this, binClass, Service.SERVICE_SE_BIN, firstBinPoint}).linkClosureAndJoinPoint(4112)));
			JoinPoint lastBinPoint = Factory.makeJP(lastBinPersistedPart, this, this, binClass, Service.SERVICE_SE_BIN);
			long endTime = Conversions.longValue(Logger.aspectOf().countersOnly(new InstaAdapter$LastBinPersistedTimeClosure(
					new Object[] {this, this, binClass, Service.SERVICE_SE_BIN, lastBinPoint}).linkClosureAndJoinPoint(4112)));
			endTime = Utility.getNextTimeFromGranularity(endTime, Bin.getBin(binClass).getTimeGranularity().getGranularity(), Utility.newCalendar());
			Map<String, Map<Long, Interval>> binSourceMap = new HashMap<String, Map<Long,Interval>>();
			binSourceMap.put(BinSource.getDefault().name(), new HashMap<Long, Interval>());
			binSourceMap.get(BinSource.getDefault().name()).put(-1L, new Interval(startTime, endTime));
			return binSourceMap;
		}
		catch(Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Called on target, the second closure state value; adapter is not used.
	 */
	static final long getFirstBinPersistedTimeBody(InstaAdapter adapter, InstaAdapter target, String binClass, Service service, JoinPoint point) {
		return target.getFirstBinPersistedTime(binClass, service);
	}

	static final long getLastBinPersistedTimeBody(InstaAdapter adapter, InstaAdapter target, String binClass, Service service, JoinPoint point) {
		return target.getLastBinPersistedTime(binClass, service);
	}
	
	/**
	 * Counts the query, runs the two-closure stats chain into getAllBinSourcesForBinClassBody, and
	 * records exceptionFromInsta before rethrowing on failure.
	 */
	@Override
	public Map<String, Map<Long, Interval>> getAllBinSourcesForBinClass(String binClass) {
		JoinPoint point = Factory.makeJP(allBinSourcesPart, this, this, binClass);
		try {
			FirstBinLastBinStats.aspectOf().incrementQueryCount();
			return (Map) FirstBinLastBinStats.aspectOf().modifyQueryRunningCount(new InstaAdapter$AllBinSourcesStatsClosure(
					new Object[] {this, binClass, point}).linkClosureAndJoinPoint(69648));
		}
		catch(Throwable t) {
			FirstBinLastBinStats.aspectOf().exceptionFromInsta();
			throw rethrow(t);
		}
 	}

	/**
	 * Maps each bin type from Insta to its aggregation interval and time interval. An empty bin
	 * class returns null, and bin types with a minTs or maxTs of 0 are skipped. The end is maxTs
	 * advanced by getNextTimeFromGranularity at the aggregation interval, or at the bin class
	 * granularity when the interval equals Controller.DEFAULT_AGGR_INTERVAL. A repeated pair of
	 * bin type and interval keeps the later entry, and a TException becomes IllegalStateException.
	 */
	static final Map getAllBinSourcesForBinClassBody(InstaAdapter adapter, String binClass, JoinPoint point) {
		if(binClass.isEmpty()) {
			return null;
		}

		Map<String, Map<Long, Interval>> binSourceToTimeMap = new HashMap<String, Map<Long, Interval>>();
		try {

			List<BinType> binSources = adapter.instaClient.getAllBinTypes(binClass);
			for(BinType binSource : binSources) {			
				Long aggrInterval = binSource.getAggrInterval();
				if(binSource.minTs == 0 || binSource.maxTs == 0) {
					continue;
				}
				
				long timeGranularity = aggrInterval;
				if(timeGranularity == Controller.DEFAULT_AGGR_INTERVAL) {
					timeGranularity = Bin.getBin(binClass).getTimeGranularity().getGranularity();
				}

				// With aggrInterval 3600 and maxTs T, the end is whatever
				// getNextTimeFromGranularity gives for T at step 3600.
				long endTime = Utility.getNextTimeFromGranularity(binSource.maxTs, timeGranularity, Utility.newCalendar());
				Map<Long, Interval> aggrIntervalToTimeMap = binSourceToTimeMap.get(binSource.binType);
				if(aggrIntervalToTimeMap == null) {
					aggrIntervalToTimeMap = new HashMap<Long, Interval>();
					binSourceToTimeMap.put(binSource.binType, aggrIntervalToTimeMap);
				}
				aggrIntervalToTimeMap.put(aggrInterval, new Interval(binSource.minTs, endTime));
			}
		} catch (TException e) {
			throw new IllegalStateException(e);
		}

		return binSourceToTimeMap;		
	}

	/**
	 * The middle step of the bin-source chain runs FirstBinLastBinStats.checkIfSlowestQuery around
	 * the body closure.
	 */
	static final Map getAllBinSourcesForBinClassStats(InstaAdapter adapter, String binClass, JoinPoint point) {
		try {
			return (Map) FirstBinLastBinStats.aspectOf().checkIfSlowestQuery(new InstaAdapter$AllBinSourcesBodyClosure(
					new Object[] {adapter, binClass, point}).linkClosureAndJoinPoint(69648));
		}
		catch(Throwable t) {
			throw rethrow(t);
		}
	}
	
	/**
	 * Builds the same mapping as getAllBinSourcesForBinClassBody, but from
	 * getAllBinTypesActualTime, called directly without a join point or stats counters.
	 */
	@Override
	public Map<String, Map<Long, Interval>> getAllBinSourcesForBinClassActual(String binClass) {			
		if(binClass.isEmpty()) {
			return null;
		}
		    		
		Map<String, Map<Long, Interval>> binSourceToTimeMap = new HashMap<String, Map<Long, Interval>>();
		try {

			List<BinType> binSources = instaClient.getAllBinTypesActualTime(binClass);
			for(BinType binSource : binSources) {			
				Long aggrInterval = binSource.getAggrInterval();
				if(binSource.minTs == 0 || binSource.maxTs == 0) {
					continue;
				}
				
				long timeGranularity = aggrInterval;
				if(timeGranularity == Controller.DEFAULT_AGGR_INTERVAL) {
					timeGranularity = Bin.getBin(binClass).getTimeGranularity().getGranularity();
				}

				long endTime = Utility.getNextTimeFromGranularity(binSource.maxTs, timeGranularity, Utility.newCalendar());
				Map<Long, Interval> aggrIntervalToTimeMap = binSourceToTimeMap.get(binSource.binType);
				if(aggrIntervalToTimeMap == null) {
					aggrIntervalToTimeMap = new HashMap<Long, Interval>();
					binSourceToTimeMap.put(binSource.binType, aggrIntervalToTimeMap);
				}
				aggrIntervalToTimeMap.put(aggrInterval, new Interval(binSource.minTs, endTime));
			}
		} catch (TException e) {
			throw new IllegalStateException(e);
		}

		return binSourceToTimeMap;		
	}
	
	/**
	 * Standalone check that connects to a fixed Insta host and asks for aggregate data with
	 * OpCodes.OR for two measures and one tuple. For each returned tuple it appends one line to a
	 * local file: the tuple IDs, then for each measure the PCSAFunction double and the buffer read
	 * as ints. Errors are logged rather than thrown, and the transport is closed in finally.
	 */
	public static void main(String [] args) {
		
		long startTime = 1343602800L;
		long endTime = 1343689200L;
		String granularity = "ASSET";
		boolean isDoubleDataType = false;
		OpCodes opCode = isDoubleDataType ? OpCodes.SUM : OpCodes.OR;
		
		List<MF> mfList = new ArrayList<MF> ();
		mfList.add(new MF("UniqueSubscribers",
				"None"));
		mfList.add(new MF("Views",
				"None"));
		
		int [] dimenstionFilter = new int[]{0,0,1,1,1,1,1,1,1,1,0,0,0,0,1,0,1,1,0,1,0,0,0};
 		List<Integer> dimFilterList = new ArrayList<Integer>();
		for(int index =0; index < dimenstionFilter.length; index++) {
			dimFilterList.add(dimenstionFilter[index]);
		}
		
		
		int [] content = new int[]{-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1};
		List<Integer> tupleList = new ArrayList<Integer> ();
		for(int index =0; index < content.length; index++) {
			tupleList.add(content[index]);
		}
		
		
		List<List<Integer>> tuples = new ArrayList<List<Integer>> ();
		tuples.add(tupleList);
		
		TTransport transport = null;
		InstaService.Client instaClient = null;
		try {
		
			TCustomSocket socket = new TCustomSocket("192.168.153.5", 22222);
			socket.setKeepAlive(RubixProperties.ThriftKeepAlive.getBooleanValue());
			transport = socket;
			TProtocol protocol = new TBinaryProtocol(transport);
			instaClient = new InstaService.Client(protocol);
			transport.open();
			
			GenericTrafficVal traffic = instaClient.getAggregatedData(startTime, endTime, granularity, mfList, tuples, dimFilterList, opCode);
			List<List<Integer>> tupleList1 = traffic.getTuples();
			for(int j=0; j < tupleList1.size(); j++) {
				if(!isDoubleDataType){
					BufferedWriter out = null;
					try{
					// Opened in append mode for each tuple, so each tuple adds one line to
					// whatever the file already holds.
					FileWriter fstream = new FileWriter("/Users/jdoe/analysis/text.txt", true);
					out = new BufferedWriter(fstream);
					List<Integer> IDs = tupleList1.get(j);
					for(int i=0;i < IDs.size();i++) {
						out.write(IDs.get(i).toString());
						out.write(",");
					}
					out.write("        ");
					
					PCSAFunction pcsa = new PCSAFunction();
					for(int k = 0; k < mfList.size(); k++) {
						java.nio.ByteBuffer buf = traffic.getByteArrayValues().get(mfList.get(k)).get(j);
						Double d = pcsa.toDouble(ByteBuffer.wrap(buf.array()));
						out.write(d.toString()+",");

						// getInt(i) reads at absolute offset i and leaves the buffer position
						// alone; a final read with fewer than four bytes left throws and is
						// logged.
						for(int i=0 ; i< buf.array().length; i=i+4) {
							try {
								out.write(String.valueOf(buf.getInt(i)));
								
								} catch (Exception ex) {
									logger.error("", ex);
								}
						}
						out.write(",");
					}
					
					out.write("\n");
					// The finally block closes the writer again, which also covers the error path.
					out.close();
					}
					catch (Exception e) {
						logger.error("error " + e.getMessage());
					}
					finally {
						if(out != null) {
							try {
								out.close();
							} catch (Exception ex) {
								logger.error("", ex);
							}
						}
					}
				}
			}
		
		System.out.println("done");
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			if(transport != null) {
				transport.close();
			}
		}
	}

	/**
	 * Creates one static part per intercepted method; the method name, parameter types and names,
	 * exceptions and return type given here describe the matching method above. The four queries
	 * are described as method executions and the two persisted-time lookups as method calls.
	 */
	private static void initJoinPointParts() {
		Factory factory = new Factory("InstaAdapter.java", InstaAdapter.class);
		newTupleListPart = factory.makeSJP("method-execution",
				factory.makeMethodSig("4", "getNewTupleListFromInsta", "com.welmerix.rubix.dao.InstaAdapter",
				"long:java.lang.String:java.lang.String:java.util.List",
				"startTime:binClassType:granName:dimensionFilter", "org.apache.thrift.TException",
				"insta.messages.TupleVal"), 188);
		aggregatedDataPart = factory.makeSJP("method-execution",
				factory.makeMethodSig("4", "getAggregatedDataFromInsta", "com.welmerix.rubix.dao.InstaAdapter",
				"long:long:java.lang.String:java.util.List:java.util.List:java.util.List:insta.messages.DistributionInfo:netreflex.messages.OpCodes:insta.messages.OptionalParams",
				"startTime:endTime:granularity:mfList:tuples:dimensionFilter:distributionInfo:opCode:opParams",
				"org.apache.thrift.TException", "insta.messages.GenericTrafficVal"), 247);
		timeSeriesDataPart = factory.makeSJP("method-execution",
				factory.makeMethodSig("4", "getTimeSeriesDataFromInsta", "com.welmerix.rubix.dao.InstaAdapter",
				"long:long:java.lang.String:java.util.List:java.util.List:int:java.util.List:insta.messages.OptionalParams:insta.messages.DistributionInfo",
				"startTime:endTime:granularity:mfList:tuples:dataPointsPeriodicity:dimensionFilter:opParams:distributionInfo",
				"org.apache.thrift.TException", "insta.messages.TimeSeriesVal"), 360);
		firstBinPersistedPart = factory.makeSJP("method-call",
				factory.makeMethodSig("1", "getFirstBinPersistedTime", "com.welmerix.rubix.dao.InstaAdapter",
				"java.lang.String:netreflex.messages.Service", "binClass:service", "", "long"), 546);
		lastBinPersistedPart = factory.makeSJP("method-call",
				factory.makeMethodSig("1", "getLastBinPersistedTime", "com.welmerix.rubix.dao.InstaAdapter",
				"java.lang.String:netreflex.messages.Service", "binClass:service", "", "long"), 548);
		allBinSourcesPart = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getAllBinSourcesForBinClass", "com.welmerix.rubix.dao.InstaAdapter",
				"java.lang.String", "binClass", "", "java.util.Map"), 561);
	}

	/**
	 * Throws t itself through an unchecked generic cast, so checked exceptions pass through
	 * without wrapping; the RuntimeException return type only lets callers write throw rethrow(t),
	 * so their catch blocks end in a throw.
	 */
	private static final <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t; 
	}
}
