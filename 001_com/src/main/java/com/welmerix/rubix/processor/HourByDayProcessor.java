/*
 * Turns each time series record into an hour-of-day profile. execute sums the dependent measure's
 * samples per Utility.getHour key, using the request's time zone. applyHBDFunction then multiplies
 * each sum by the multiplier and divides it by the count from prepareHoursToSamplePointsMap, which
 * is how many hourly steps of the request window map to that key. The response table is replaced
 * by a copy that holds only the output measure, with the hour keys as sample times; requests that
 * are not time series leave the response untouched.
 */
package com.welmerix.rubix.processor;

import com.google.common.collect.Lists;
import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.core.IRecord;
import com.welmerix.rubix.util.Utility;
import com.welmerix.rubix.workflow.IKey;
import com.welmerix.rubix.workflow.IRequest;
import com.welmerix.rubix.workflow.ITSCompletionStrategy;
import com.welmerix.rubix.workflow.IndexedTable;
import com.welmerix.rubix.workflow.ReqParamKey;
import com.welmerix.rubix.workflow.RequestDataType;
import com.welmerix.rubix.workflow.Response;
import com.welmerix.rubix.workflow.TSCompletionStrategy;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HourByDayProcessor extends AbstractMeasureProcessor {

	private TimeGranularity outputTimeGran_ = TimeGranularity.HOUR;
	private IMeasure outputMeasure;

	private IMeasure dependentMeasure;
	
	private IKey timeZoneParamKey;

	public static final String defaultTimeZoneStr = "0:0";
	
	/**
	 * Every hourly sum is multiplied by this before it is divided by the key's step count; the
	 * three-argument constructor sets it to BITMULTIPLIER.
	 */
	private int multiplier;


	/**
	 * When true, each hourly result goes through Utility.roundMeasureValue; constructors without
	 * this flag leave it false.
	 */
	private boolean roundMeasureValue;

	private static int BITMULTIPLIER = 8; 

	public static final Logger logger = LoggerFactory.getLogger(HourByDayProcessor.class);
	
	
	public HourByDayProcessor(IKey timeZoneParamKey, IMeasure dependentMeasure, IMeasure outputMeasure) {
		this(timeZoneParamKey, dependentMeasure, outputMeasure, BITMULTIPLIER);
	}

	public HourByDayProcessor(IKey timeZoneParamKey, IMeasure dependentMeasure, IMeasure outputMeasure, int multiplier) {
		this.timeZoneParamKey = timeZoneParamKey;
		this.dependentMeasure = dependentMeasure;
		this.outputMeasure = outputMeasure;
		this.multiplier = multiplier;
	}
	
	public HourByDayProcessor(IKey timeZoneParamKey, IMeasure dependentMeasure, IMeasure outputMeasure, int multiplier, boolean roundMeasureValue) {
		this.timeZoneParamKey = timeZoneParamKey;
		this.dependentMeasure = dependentMeasure;
		this.outputMeasure = outputMeasure;
		this.multiplier = multiplier;
		this.roundMeasureValue = roundMeasureValue;
	}


	@Override
	public List<IMeasure> getDependentMeasures() {
		return Lists.newArrayList(getDependentMeasure());
	}

	@Override
	public ITSCompletionStrategy getTSCompletionStrategy(IndexedTable table) {
		Calendar cal = Calendar.getInstance();
		// Covers each value of Utility.calendarField from its minimum to its maximum in steps of
		// 1, with the end bound one past the maximum so the maximum itself is included; this
		// calendar uses the default time zone, unlike the overload below.
		return new TSCompletionStrategy(cal.getMinimum(Utility.calendarField), cal.getMaximum(Utility.calendarField) + 1, 1L);
	}

	@Override
	public ITSCompletionStrategy getTSCompletionStrategy(
			IndexedTable table, TimeZone timeZone) {

		Calendar cal = Calendar.getInstance(timeZone);
		return new TSCompletionStrategy(cal.getMinimum(Utility.calendarField), cal.getMaximum(Utility.calendarField) + 1, 1L);
	}
	
	@Override
	public void execute(IRequest request, Response response) {
		if (!request.getRequestDataType().equals(
				RequestDataType.TimeSeries)) {
			return;
		}
		IndexedTable table = response.getTable();
		table.getDataTimeGranularity();
		IRecord iter = table.iterator(0, table.getNumberOfRecords());
		// The response table is both the input here and the template for the output copy, so the
		// dependent measure must already be one of its columns.
		Integer srcIndex = table.getIndexForMeasure(getDependentMeasure());

		if (srcIndex == null) {
			throw new RuntimeException(" could not find "
					+ getDependentMeasure() + " for computing "
					+ this.getOutputMeasure());
		}
		int recordIndex = 0;
		// One row per input record, filled in iteration order through recordIndex, so row k of
		// both arrays belongs to record k of the copy.
		double[][] dstMeasures = new double[table.getNumberOfRecords()][];
		long[][] dstSampleTimes = new long[table.getNumberOfRecords()][];
		Calendar cal = Calendar.getInstance(Utility.getTimeZone(Utility.getTimeZone(request
				.getParameter(ReqParamKey.TIME_ZONE))));
		while (iter.hasNext()) {
			IRecord record = iter.next();

			long[] sampleTimes = record.getSampleTimes();
			ConcurrentHashMap<Integer, Double> hourToTotalVolume = new ConcurrentHashMap<Integer, Double>();
			// These counts depend only on the request window and the calendar, so each record gets
			// an identical map.
			Map<Integer, Integer> hourToTotalSamplePoints = prepareHoursToSamplePointsMap(
					request.getStartTime(), request.getEndTime(), 0, cal);
			int index = 0;
			// sums the samples of each record per hour of day
			for (long sampleTime : sampleTimes) {
				// Samples that Utility.getHour maps to the same value are summed into one entry,
				// whichever day they come from.
				int newSampleTime = (int) Utility.getHour(sampleTime, cal);
				Double volume = hourToTotalVolume.get(newSampleTime);
				if (volume == null) {
					volume = 0.0;
				}
				volume += record.getMeasureValue(srcIndex, index);

				hourToTotalVolume.put(newSampleTime, volume);
				index++;
			}

			double[] dstMeasure = new double[hourToTotalVolume.size()];
			long[] dstSampleTime = new long[hourToTotalVolume.size()];
			List<Integer> sampleTimesList = new ArrayList<Integer>(
					hourToTotalVolume.keySet());
			// The map has no order, so the keys are sorted to give ascending sample times in the
			// output.
			Collections.sort(sampleTimesList);
			int i = 0;
			for (Integer sampleTime : sampleTimesList) {
				dstSampleTime[i] = sampleTime;
				// For example, a key whose samples sum to 10, with multiplier 8 and 2 steps in the
				// window, yields 10 * 8 / 2 = 40.0.
				dstMeasure[i] = applyHBDFunction(hourToTotalVolume,
						hourToTotalSamplePoints, sampleTime);
				i++;
			}

			dstMeasures[recordIndex] = dstMeasure;
			dstSampleTimes[recordIndex] = dstSampleTime;
			recordIndex++;
		}

		List<IMeasure> dstMeasureNames = new ArrayList<IMeasure>();
		dstMeasureNames.add(this.getOutputMeasure());
		response.setTable(table.createCopyTable(dstSampleTimes, dstMeasures,
				dstMeasureNames, null));
	}

	protected double applyHBDFunction(ConcurrentHashMap<Integer, Double> hourToTotalVolume, Map<Integer, Integer> hourToTotalSamplePoints, Integer sampleTime) {
		// The sum is a Double, so this is floating point division with no truncation; for example,
		// 5 * 8 / 3 gives 13.33 and not 13.
		double hbdValue = hourToTotalVolume.get(sampleTime) * multiplier / hourToTotalSamplePoints.get(sampleTime);
		if(roundMeasureValue){
			return Utility.roundMeasureValue(hbdValue);
		}
		else{
			return hbdValue;
		}
		
	}

	private Map<Integer, Integer> prepareHoursToSamplePointsMap(
			int startTime, int endTime, long timeZoneDiff, Calendar cal) {
		// Walks from startTime (inclusive) to endTime (exclusive) one hour at a time and counts
		// how often each Utility.getHour key occurs; a window with startTime >= endTime gives an
		// empty map.
		Map<Integer, Integer> hourToSamplePoints = new HashMap<Integer, Integer>();

		while(startTime<endTime) {
			hourToSamplePoints.put(Utility.getHour(startTime, cal),
					hourToSamplePoints.get(Utility.getHour(startTime, cal)) == null ? 1
							: hourToSamplePoints.get(Utility.getHour(startTime, cal)) + 1);
			// Steps one hour granularity forward in the calendar's zone; the result is cast back
			// to int to match the parameter type.
			startTime = (int) Utility.getNextTimeFromGranularity(startTime, TimeGranularity.HOUR.getGranularity(), cal);
		}
		return hourToSamplePoints;
	}

	public IMeasure getOutputMeasure() {
		return outputMeasure;
	}

	public IMeasure getDependentMeasure() {
		return dependentMeasure;
	}
}
