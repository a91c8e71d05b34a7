/*
 * Averages a time-series measure into buckets over one calendar field, keyed by each row's
 * filterable dimension values. init uses this instance as a template for a new one. It runs a
 * time-series request for the dependent measure with an aggregate sub-query for the subtractible
 * measure, and stores one averaged array per result record. It then replaces the table's sample
 * times with the static bucket timestamps. Later, convertTo reads a row's dimension values from
 * that same table and returns the stored array for them.
 */
package com.welmerix.rubix.query;

import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.distributed.query.DataServiceUtil;
import com.welmerix.rubix.query.data.AbstractTableData;
import com.welmerix.rubix.query.data.TimeseriesTableData;
import com.welmerix.rubix.util.Utility;
import com.welmerix.rubix.workflow.ReqParamKey;
import com.welmerix.rubix.workflow.RequestDataType;
import com.welmerix.rubix.workflow.TSCompletionStrategy;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.ArrayUtils;

public class HourByDayTransformer extends AbstractConvertor<Double, Double> {

	private IMeasure dependentMeasure;
	private IMeasure subtractibleMeasure;
	private boolean roundMeasureValue;
	private Set<IGenericDimension> genericDimesionsList;
	/**
	 * Keyed by each result record's list of dimension values; each value holds one average per
	 * bucket, in ascending bucket order.
	 */
	private Map<Collection<Object>, Double[]> aggregateResponseMap ;
	private AbstractTableData tableData_;
	
	/**
	 * Shared by every instance; it spans the minimum of Utility.calendarField to one past its
	 * maximum in steps of 1, and its timestamps become the bucket keys.
	 */
	private static TSCompletionStrategy hbdtsCompletionStrategy ;
	static {
		Calendar cal = Calendar.getInstance();
		hbdtsCompletionStrategy = new TSCompletionStrategy(cal.getMinimum(Utility.calendarField),cal.getMaximum(Utility.calendarField)+1, 1);
	}
	
	
	 
	protected HourByDayTransformer getTransformerInstance(IMeasure dependentMeasure2, IMeasure subtractibleMeasure2)
	{
		return new HourByDayTransformer(dependentMeasure2,subtractibleMeasure2);
	}
	
	public HourByDayTransformer(IMeasure dependentMeasure, IMeasure subtractibleMeasure) {
		this.dependentMeasure = dependentMeasure;
		this.subtractibleMeasure = subtractibleMeasure;
		this.aggregateResponseMap = new HashMap<Collection<Object>, Double[]>();
	}
	
	public HourByDayTransformer(IMeasure dependentMeasure, IMeasure subtractibleMeasure, boolean roundMeasureValue) {
		this.dependentMeasure = dependentMeasure;
		this.subtractibleMeasure = subtractibleMeasure;
		this.roundMeasureValue = roundMeasureValue;
		this.aggregateResponseMap = new HashMap<Collection<Object>, Double[]>();
	}
	
	private HourByDayTransformer()
	{
		this.aggregateResponseMap = new HashMap<Collection<Object>, Double[]>();
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public HourByDayTransformer init(DataService dataService , IQueryRequest queryRequest, AbstractTableData tableData) {
		// A new instance is filled and returned, so the receiver's own map and table are left as
		// they were.
		HourByDayTransformer pt = getTransformerInstance(dependentMeasure, subtractibleMeasure);
		pt.dependentMeasure = dependentMeasure;
		pt.tableData_ = tableData;
		pt.genericDimesionsList = DataServiceUtil.getFilterableDimesions(queryRequest.getResponseDimensions());
		if(queryRequest.getRequestDataType().equals(RequestDataType.TimeSeries))
		{
			QueryRequest req = getNewRequest(queryRequest, pt);
			ITimeseriesResponse timeSeries = dataService.servTimeseries(req);

			for (int i = 0; i < timeSeries.getResults().size(); i++) 
			{
				TimeseriesResultSet resultSet = timeSeries.getResults().get(i);
				List<Double> measure = resultSet.getMeasures().get(0);
				List<Object> dimensionList = resultSet.getRecord();
				pt.aggregateResponseMap.put(dimensionList, getTimeSeries(timeSeries, measure, queryRequest));
			}
			// This cast requires the table given to init to be TimeseriesTableData whenever the
			// request is a time series.
			TimeseriesTableData tsTableData = (TimeseriesTableData)pt.tableData_;
			List<Long> hbdTimestamps = hbdtsCompletionStrategy.getAllTimeStamps();
			tsTableData.setSampleTimes(ArrayUtils.toPrimitive(hbdTimestamps.toArray(new Long[hbdTimestamps.size()])));
		}
		return pt;
	}



	/**
	 * Asks only for the filterable dimensions and the dependent measure, then attaches the
	 * subtractible-measure sub-query.
	 */
	protected QueryRequest getNewRequest(IQueryRequest queryRequest,HourByDayTransformer pt) {
		QueryRequest req = new QueryRequest(queryRequest);
		req.setResponseDimensions(pt.genericDimesionsList);
		req.setResponseMeasures(Collections.<IMeasure>singleton(pt.dependentMeasure));
		return createSubQueryWithSubstractibleMeasure(req);
	}
	
	/**
	 * The sub-query copy is taken before the passed request's paging is reset, so it keeps the
	 * caller's offset and length, with -1 widened to Integer.MAX_VALUE. The passed request is then
	 * changed in place and returned with the sub-query attached.
	 */
	protected QueryRequest createSubQueryWithSubstractibleMeasure(IQueryRequest queryRequest) {
		QueryRequest subQuery = new QueryRequest(queryRequest);
		subQuery.setResponseMeasures((Set)Utility.asLinkedHashSet(subtractibleMeasure));
		subQuery.setRequestDataType(RequestDataType.Aggregate);
		if(subQuery.getLength() == -1)
		subQuery.setLength(Integer.MAX_VALUE);
		QueryRequest topMostQuery = (QueryRequest)queryRequest;
		topMostQuery.setOffset(0);
		topMostQuery.setLength(-1);
		topMostQuery.setCopyTotalRecords(true);
		topMostQuery.setFilterMap(queryRequest.getFilterMap());
		topMostQuery.setSubQuery(subQuery);
		return topMostQuery;
	}

	/**
	 * Groups the measure values by hour of day and averages each hour.
	 * @param timeSeriesData
	 * @param measureTS
	 * @param queryRequest
	 * @return
	 */

	private Double[] getTimeSeries(ITimeseriesResponse timeSeriesData, List<Double> measureTS, IQueryRequest queryRequest) {

		List<Long> srcSampleTimes = timeSeriesData.getTimestamps();

		queryRequest.getParamerterMap();
		ConcurrentHashMap<Integer, List<Double>> hourToTotalVolume = new ConcurrentHashMap<Integer, List<Double>>();
		// Uses the zone from the request's TIME_ZONE parameter, so samples fall into that zone's
		// buckets.
		Calendar cal = Calendar.getInstance(Utility.getTimeZone(Utility.getTimeZone(queryRequest.getParamerterMap().get(ReqParamKey.TIME_ZONE))));
		List<Long> hbdTimestamps = hbdtsCompletionStrategy.getAllTimeStamps();
		for(Long ts : hbdTimestamps)
		{
			hourToTotalVolume.put(ts.intValue(), new ArrayList<Double>());
		}
		for (int i = 0; i < measureTS.size(); i++) 
		{
			// Every value from Utility.getHour must be a bucket key, and srcSampleTimes must be at
			// least as long as measureTS, or this loop fails.
			int newSampleTime = Utility.getHour(srcSampleTimes.get(i),cal);
			List<Double> volumeList = hourToTotalVolume.get(newSampleTime);
			Double currValue = (Double) measureTS.get(i);
			volumeList.add(currValue);
		}
		// Indexes follow the sorted bucket keys, so dstMeasure[0] holds the smallest key's
		// average.
		Double[] dstMeasure = new Double[hourToTotalVolume.size()];
		List<Integer> sampleTimesList = new ArrayList<Integer>(hourToTotalVolume.keySet());
		Collections.sort(sampleTimesList);
		int i =0;
		for (Integer sampleTime : sampleTimesList) {
			dstMeasure[i] = applyHourByDayFunction(hourToTotalVolume.get(sampleTime));
			i++;
		}
		return dstMeasure;
	}
	
	/**
	 * Mean of the values, or 0 for an empty list; for example [4.0, 6.0, 8.0] sums to 18.0 and
	 * gives 6.0, which is then rounded when roundMeasureValue is set.
	 */
	public Double applyHourByDayFunction(List<Double> allValuesForTheHour) {
		Double sum = 0D;
		for (Double aDouble : allValuesForTheHour) {
			sum += aDouble;
		}
		Double hbdValue = allValuesForTheHour.isEmpty() ? 0 : sum / allValuesForTheHour.size();
		if(roundMeasureValue) {
			return Utility.roundMeasureValue(hbdValue);
		} else {
			return hbdValue;
		}
	}
	
	
	/**
	 * keyVal is a row of the table given to init. Its values for genericDimesionsList, in that
	 * set's order, must equal a stored record list for a hit. On a miss, an all-null array of
	 * val's length is returned.
	 */
	@Override
	public Double[] convertTo(Integer keyVal, Double[] val) {
		List<Object> dimensionList = new ArrayList<Object>();
		
		for(IGenericDimension dimension :genericDimesionsList)
		{
			Object object = tableData_.getInternalTable().get(keyVal, dimension);
			dimensionList.add(object);
		}
		return aggregateResponseMap.get(dimensionList) != null ? aggregateResponseMap.get(dimensionList) : new Double[val.length];
	}
	
}
