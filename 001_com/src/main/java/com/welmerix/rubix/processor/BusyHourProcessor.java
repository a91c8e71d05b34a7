/*
 * Computes, for each response record and each of its sample times, the largest dependent-measure
 * value whose timestamp falls in that sample's granularity interval, along with the timestamp
 * where that peak occurred. getDependentDataRequest asks for the dependent measure alone,
 * replacing the aggregation policy with an hourly peak policy. execute then matches each response
 * record to a dependent record by dimension values. It writes the peaks to the output measure, and
 * writes the peak times to the busy-hour measure only when the response table carries that
 * measure.
 */
package com.welmerix.rubix.processor;

import com.google.common.collect.Lists;
import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.core.IRecord;
import com.welmerix.rubix.util.Utility;
import com.welmerix.rubix.workflow.IMeasureProcessorMap;
import com.welmerix.rubix.workflow.IRequest;
import com.welmerix.rubix.workflow.IndexedTable;
import com.welmerix.rubix.workflow.ReqParamKey;
import com.welmerix.rubix.workflow.Request;
import com.welmerix.rubix.workflow.Response;

import java.util.Calendar;
import java.util.Collection;
import java.util.List;

public class BusyHourProcessor extends AbstractMeasureProcessor {

	private IMeasure dependentMeasure;
	private IMeasure outputMeasure;
	private IMeasure busyHourMeasure;
	
	public BusyHourProcessor(IMeasure depMeasure, IMeasure outMeasure, IMeasure busyHourMeasure) {
		this.dependentMeasure = depMeasure;
		this.outputMeasure = outMeasure;
		this.busyHourMeasure = busyHourMeasure;
	}
	
	@Override
	public List<IMeasure> getDependentMeasures() {
		return (List<IMeasure>) Lists.newArrayList(dependentMeasure);
	}

	/*
	 * Peak value of each response interval (and, if requested, its time) is stored to the response table
	 */
	@Override
	public void execute(IRequest request, Response response, IndexedTable dependentData) {
		IndexedTable responseTable = response.getTable();
		// Kept boxed so that a dependent table lacking the measure shows up as null and is
		// rejected below, before any record is touched.
		Integer srcIndex = dependentData.getIndexForMeasure(dependentMeasure);
		int dstIndex = responseTable.getIndexForMeasure(outputMeasure);
		// -1 means the response table has no busy-hour column; peak times are still computed but
		// then dropped.
		int busyHourMeasureIndex = -1;
		if (responseTable.getMeasures().contains(busyHourMeasure))
			busyHourMeasureIndex = responseTable.getIndexForMeasure(busyHourMeasure);
		if (srcIndex == null)
			throw new RuntimeException(" could not find " + dependentMeasure + " for computing " + outputMeasure);
		
		IRecord responseTableIter = responseTable.iterator(0, responseTable.getNumberOfRecords());
		// The calendar carries the request's time zone and is passed down so each interval end is
		// computed by Utility.getNextTimeFromGranularity in that zone.
		Calendar cal = Calendar.getInstance(Utility.getTimeZone(Utility.getTimeZone(request.getParamerterMap().get(ReqParamKey.TIME_ZONE))));
		while (responseTableIter.hasNext()) {
			
			IRecord record = responseTableIter.next();
			// When no dependent record has these dimension values, the loop below is skipped and
			// both arrays stay all zeros, so every sample gets value 0 and time 0.
			IRecord dependentRecord = dependentData.getRecord(record.getDimensionValues());
			
			long[] sampleTimes = record.getSampleTimes();
			double[] peakValues = new double[sampleTimes.length];
			double[] peakTimes = new double[sampleTimes.length];
			// Sample i covers the half-open interval from sampleTimes[i] up to the next time at
			// the response table's granularity.
			for (int i = 0; i < sampleTimes.length && dependentRecord != null; i++) {
				computePeakMeasureAndTime(dependentRecord.getMeasureValues(srcIndex), dependentRecord.getSampleTimes(), sampleTimes[i], responseTable.getDataTimeGranularity().getGranularity(), i, peakValues, peakTimes, cal);
			}
			record.setMeasureValue(dstIndex, peakValues);
			if (busyHourMeasureIndex != -1) {
				record.setMeasureValue(busyHourMeasureIndex, peakTimes);
			}
		}
	}
	
	private void computePeakMeasureAndTime(double[] values, long[] dependentTableTimestamps,
			long responseTableTime, long granularity, int index, double[] peakValues, double[] peakTimes, Calendar cal) {

		// isFirstTime lets the first in-interval value win even if it is zero or negative, since
		// peakValue starts at 0; if no timestamp falls in the interval, the result is value 0 at
		// the interval start.
		double peakValue = 0;
		boolean isFirstTime = true;
		double peakTime = responseTableTime;
		for(int i = 0; i < dependentTableTimestamps.length; i++) {
			long time = dependentTableTimestamps[i];
			if (time >= responseTableTime && time < Utility.getNextTimeFromGranularity(responseTableTime, granularity, cal)) {				
				// Strict > keeps the earliest of tied peaks: values 5, 9, 9 at 10:00, 10:15, 10:30
				// give 9 at 10:15.
				if(values[i] > peakValue || isFirstTime) {
					peakValue = values[i];
					peakTime = time;
					isFirstTime = false;
				}
			}
		}
		peakValues[index] = peakValue;
		peakTimes[index] = peakTime;
	}
	
	@Override
	public Collection<IRequest> getDependentDataRequest(IRequest request,
			IMeasureProcessorMap measureProcessorMap) {
		// Works on a copy, so the caller's request keeps its own measures and parameters.
		Request depRequest = new Request(request);
		depRequest.setMeasures((List<IMeasure>) Lists.newArrayList(dependentMeasure));
		depRequest.getParamerterMap().remove(ReqParamKey.AGGREGATION_POLICY);
		// Hourly peak aggregation supplies the dependent timestamps that the interval scan above
		// compares against.
		depRequest.addToParamerterMap(ReqParamKey.AGGREGATION_POLICY_PEAK, TimeGranularity.HOUR.getGranularity());
		return Lists.newArrayList((IRequest)depRequest);
	}
}
