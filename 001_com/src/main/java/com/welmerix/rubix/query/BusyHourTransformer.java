package com.welmerix.rubix.query;

import com.welmerix.rubix.aspectj.Logger;
import com.welmerix.rubix.core.ICubeProperty;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.distributed.query.DataServiceUtil;
import com.welmerix.rubix.query.data.AbstractTableData;
import com.welmerix.rubix.query.data.Table;
import com.welmerix.rubix.query.data.TimeseriesTableData;
import com.welmerix.rubix.util.Utility;
import com.welmerix.rubix.workflow.IKey;
import com.welmerix.rubix.workflow.ReqParamKey;
import com.welmerix.rubix.workflow.RequestDataType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

//Busy Hour Transform takes a measure (e.g. total bytes) and a busy hour timestamp measure.
//A timeseries request is fired with the filterable response dimensions and the dependent measure.
//For each dimension combination and each sample time, the peak of the measure within that
//interval and its time are found.
//The peak times are put into the table under the busy hour timestamp measure
//and the peak values are returned.
public class BusyHourTransformer extends AbstractConvertor<Double, Double>{
	
	private IMeasure dependentMeasure;
	private IMeasure busyHourTSMeasure;
	/**
	 * These are the filterable dimensions of the original request. Their values, in this order,
	 * form the keys of responseMap.
	 */
	private Set<IGenericDimension> genericDimensionsList;
	/**
	 * The key is one result's dimension values. The value holds [peak values, peak times], each
	 * with one entry per sample time.
	 */
	private Map<Collection<Object>, List<Double[]>> responseMap;
	private Table<Integer, ICubeProperty, Object> currentTable_;
	private static JoinPoint.StaticPart ajc$tjp_0;

	static {
		ajc$preClinit();
	}
	
	public BusyHourTransformer(IMeasure dependentMeasure, IMeasure busyHourTSMeasure) {
		this.dependentMeasure = dependentMeasure;
		this.busyHourTSMeasure = busyHourTSMeasure;
		responseMap = new HashMap<Collection<Object>, List<Double[]>>();
	}

	
	private BusyHourTransformer()
	{
		responseMap = new HashMap<Collection<Object>, List<Double[]>>();
	}
	
	/**
	 * Builds a copy limited to the filterable dimensions and the dependent measure, with the Peak
	 * aggregation policy, no sort and no paging. The parameter map is replaced, so only the peak
	 * policy remains in it.
	 */
	private QueryRequest getNewRequest(IQueryRequest queryRequest, BusyHourTransformer pt)
	{
		QueryRequest req = new QueryRequest(queryRequest);
		req.setResponseDimensions(pt.genericDimensionsList);
		
		req.setResponseMeasures(Collections.singleton(pt.dependentMeasure));
    	req.setSortProperty(null);
    	Map<IKey,Object> paramerterMap = new HashMap<IKey,Object>();
    	paramerterMap.put(ReqParamKey.AGGREGATION_POLICY_PEAK, "Peak");
    	req.setParamerterMap(paramerterMap);
    	req.setOffset(0);
    	req.setLength(-1);
    	return req;
		
	}

	@SuppressWarnings("rawtypes")
	@Override
	public BusyHourTransformer init(DataService dataService ,IQueryRequest queryRequest,AbstractTableData tableData) {
		BusyHourTransformer newTransformer = new BusyHourTransformer();
		newTransformer.dependentMeasure = this.dependentMeasure;
		newTransformer.busyHourTSMeasure = this.busyHourTSMeasure;
		
		Table<Integer, ICubeProperty, Object> currentTable = tableData.getInternalTable();
		newTransformer.currentTable_ = currentTable;
		
		newTransformer.genericDimensionsList = DataServiceUtil.getFilterableDimesions(queryRequest.getResponseDimensions());
		QueryRequest newQueryRequest = getNewRequest(queryRequest, newTransformer);
		
		// The time zone is read from the original request because the copy's parameter map holds
		// only the peak policy.
		Calendar cal = Calendar.getInstance(Utility.getTimeZone(Utility.getTimeZone(queryRequest.getParamerterMap()
				.get(ReqParamKey.TIME_ZONE))));
		
		// Only timeseries requests get peaks. Otherwise responseMap stays empty and the array
		// convertTo returns all-null arrays.
		if(newQueryRequest.getRequestDataType()!= null && newQueryRequest.getRequestDataType().equals(RequestDataType.TimeSeries)) {
			ITimeseriesResponse timeSeries;
			try {
				// the servTimeseries call is traced through the logging aspect
				JoinPoint point = Factory.makeJP(ajc$tjp_0, this, dataService, newQueryRequest);
				Object[] closureState = new Object[] { this, dataService, newQueryRequest, point };
				timeSeries = (ITimeseriesResponse) Logger.aspectOf().tracecall(
						new BusyHourTransformer$AjcClosure1(closureState).linkClosureAndJoinPoint(4112));
			} catch (Throwable thrown) {
				throw rethrow(thrown);
			}
			for(int i = 0; i < timeSeries.getResults().size(); i++) {
				TimeseriesResultSet resultSet = timeSeries.getResults().get(i);
				// Only the first measure list is read, since the request asks for one measure.
				// Index i lines up with timestamp i.
				List<Double> measures = resultSet.getMeasures().get(0);
				List<Object> dimensionList = resultSet.getRecord();
				
				// Here tableData must be a TimeseriesTableData, or the cast throws.
				long[] sampleTimes = ((TimeseriesTableData)tableData).getSampleTimes();
				Double[] peakValues = new Double[sampleTimes.length];
				Double[] peakTimes = new Double[sampleTimes.length];
				for(int j = 0; j < sampleTimes.length; j++){
					computePeakMeasureAndTime(measures, timeSeries.getTimestamps(), sampleTimes[j], 
						tableData.getTImeGranularity().getGranularity(), j, peakValues, peakTimes, cal);
				}
				List<Double[]> newList = new ArrayList<Double[]>();
				newList.add(peakValues);
				newList.add(peakTimes);
				// Every table row gets this result's peak times, so after the loop the last
				// result's times are in place. The array convertTo later replaces each row with
				// its own group's times, or with nulls when no group matches.
				for(Integer rowKey : currentTable.rowKeySet()) { 
					tableData.getInternalTable().put(rowKey, busyHourTSMeasure, peakTimes);
				}
				
				// The record list itself is the key, so convertTo must build an equal list in the
				// same order to find it.
				newTransformer.responseMap.put(dimensionList, newList);
			}
		}
		
		return newTransformer;
	}

	private void computePeakMeasureAndTime(List<Double> values,
			List<Long> dependentTableTimestamps, long responseTableTime,
			long granularity, int index, Double[] peakValues, Double[] peakTimes, Calendar cal) {
		// With no timestamp inside the window, the peak is 0 at the window start. isFirstTime lets
		// the first value in the window start the peak even when it is negative.
		double peakValue = 0;
		double peakTime = responseTableTime;
		boolean isFirstTime = true;
		for(int i = 0; i < dependentTableTimestamps.size(); i++) {
			long time = dependentTableTimestamps.get(i);
			// The window runs from the sample time up to the next granularity step, which is
			// computed with the time-zone calendar. A 10:00 hourly sample covers 10:00 up to, but
			// not including, 11:00.
			if(time >= responseTableTime && time < Utility.getNextTimeFromGranularity(responseTableTime, granularity, cal)) {
				// The strict comparison keeps the earliest time among equal peaks.
				if(values.get(i)>peakValue || isFirstTime) {
					peakValue = values.get(i);
					peakTime = time;
					isFirstTime = false;
				}
			}
		}

		peakValues[index] = peakValue;
		peakTimes[index] = peakTime;
	}

	@Override
	public Double convertTo(Integer keyVal, Double val) {
		return null;
	}

	@Override
	public Double[] convertTo(Integer keyVal, Double val[]) {
		List<Object> dimensionList = new ArrayList<Object>();
		for(Iterator<IGenericDimension> iterator = genericDimensionsList.iterator(); iterator.hasNext(); ) {
			// The key is built in genericDimensionsList order, which must match the order of the
			// timeseries record for the lookup to hit.
			Object object = currentTable_.get(keyVal, iterator.next());
			dimensionList.add(object);
		}
		
		if(responseMap.get(dimensionList)!=null) {
			Double[] peakValues = responseMap.get(dimensionList).get(0);
			Double[] peakTimes = responseMap.get(dimensionList).get(1);
			currentTable_.put(keyVal, busyHourTSMeasure, peakTimes);
			return peakValues;
		}
		// A row with no matching group gets an all-null array of the input's length, in both
		// the busy hour column and the returned values.
		currentTable_.put(keyVal, busyHourTSMeasure, new Double[val.length]);
		return new Double[val.length];
	}

	/**
	 * This is the body of the traced call. The closure invokes it from inside Logger.tracecall.
	 */
	static final ITimeseriesResponse servTimeseries_aroundBody0(BusyHourTransformer transformer, DataService service,
			IQueryRequest request, JoinPoint point) {
		return service.servTimeseries(request);
	}

	private static void ajc$preClinit() {
		Factory factory = new Factory("BusyHourTransformer.java", BusyHourTransformer.class);
		ajc$tjp_0 = factory.makeSJP("method-call",
				factory.makeMethodSig("1", "servTimeseries", "com.welmerix.rubix.query.DataService",
				"com.welmerix.rubix.query.IQueryRequest", "request", "", "com.welmerix.rubix.query.ITimeseriesResponse"),
				72);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
