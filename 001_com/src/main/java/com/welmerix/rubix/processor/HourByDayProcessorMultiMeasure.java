/*
 * Computes the hour-of-day profile from separately fetched dependent data. getDependentDataRequest
 * asks for the dependent measure with a peak aggregation policy parameter. execute folds each
 * record's samples into one value per hour key, using the output measure's aggregation function
 * for double data or its binary function for ByteBuffer data; it skips the parent's multiplier and
 * step-count division. If the response table already has matching measures and sample times for
 * every record, results are written into it directly. Otherwise the response becomes a copy of the
 * dependent data carrying all derived measures, with filler slots for every measure but the
 * output.
 */
package com.welmerix.rubix.processor;

import com.google.common.collect.Lists;
import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.cds.ByteBuffer;
import com.welmerix.rubix.core.AggregationContext;
import com.welmerix.rubix.core.DataMergeType;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.core.IRecord;
import com.welmerix.rubix.util.Utility;
import com.welmerix.rubix.workflow.IKey;
import com.welmerix.rubix.workflow.IMeasureProcessorMap;
import com.welmerix.rubix.workflow.IRequest;
import com.welmerix.rubix.workflow.ITSCompletionStrategy;
import com.welmerix.rubix.workflow.IndexedTable;
import com.welmerix.rubix.workflow.ReqParamKey;
import com.welmerix.rubix.workflow.Request;
import com.welmerix.rubix.workflow.RequestDataType;
import com.welmerix.rubix.workflow.Response;
import com.welmerix.rubix.workflow.TSCompletionStrategy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public class HourByDayProcessorMultiMeasure extends HourByDayProcessor {

	/**
	 * Expands the request's measures into the full derived list; the order of that list fixes each
	 * measure's column position in the output.
	 */
	private IMeasureProcessorMap measureProcessorMap_;	

	public HourByDayProcessorMultiMeasure(IKey timeZoneParamKey, IMeasure dependentMeasure, IMeasure outputMeasure, IMeasureProcessorMap measureProcessorMap) {
		super(timeZoneParamKey, dependentMeasure, outputMeasure);
		measureProcessorMap_ = measureProcessorMap;
	}

	@Override
	public List<IMeasure> getDependentMeasures() {
		// Reports no dependent measures; the dependent measure is requested through
		// getDependentDataRequest.
		return Collections.emptyList();
	}

	@Override
	public ITSCompletionStrategy getTSCompletionStrategy(IndexedTable table) {
		Calendar cal = Calendar.getInstance();
		// Same shape as the parent's strategy, but the minimum, the maximum and the step each pass
		// through Utility.getTimeInSecUTC; the end bound is one past the converted maximum.
		return new TSCompletionStrategy(Utility.getTimeInSecUTC(cal.getMinimum(Utility.calendarField)), Utility.getTimeInSecUTC(cal.getMaximum(Utility.calendarField)) + 1, Utility.getTimeInSecUTC(cal.getMinimum(Utility.calendarField) + 1));
	}

	@Override
	public ITSCompletionStrategy getTSCompletionStrategy(
			IndexedTable table, TimeZone timeZone) {

		// The time zone is ignored, so both overloads return the same strategy.
		return getTSCompletionStrategy(table);
	}
	
	@Override
	public void execute(IRequest request, Response response, IndexedTable depdata) {
		if (!request.getRequestDataType().equals(
				RequestDataType.TimeSeries)) {
			return;
		}
		// Three states: null before any record has been checked, true while every checked record
		// matched the response table, false once one did not.
		Boolean isReponseTableValid = null;
		IndexedTable table = depdata;
		table.getDataTimeGranularity();
		IRecord iter = depdata.iterator(0, table.getNumberOfRecords());
		// The index is looked up in the dependent data, not in the response table.
		Integer srcIndex = table.getIndexForMeasure(getDependentMeasure());

		if (srcIndex == null) {
			throw new RuntimeException(" could not find "
					+ getDependentMeasure() + " for computing "
					+ this.getOutputMeasure());
		}
		int recordIndex = 0;
		
		List<IMeasure> allMeasures = ProcessorUtils.deriveDependentMeasures(request.getMeasures(), measureProcessorMap_);
		// Which slot of each record's block in dstMeasures receives this processor's result.
		int outputMeasureIndex = allMeasures.indexOf(getOutputMeasure());
		
		long[][] dstSampleTimes = new long[depdata.getNumberOfRecords()][];
		Calendar cal = Calendar.getInstance(Utility.getTimeZone(Utility.getTimeZone(request
				.getParameter(ReqParamKey.TIME_ZONE))));
		IMeasure outputMeasure = getOutputMeasure();
		if (Utility.isDoubleDataType(response.getTable().getMeasures())) {
			// Flattened layout with one block of allMeasures.size() slots per record, so record r
			// and measure m sit at r * size + m; with 3 measures, output index 1 and record 2 this
			// is slot 7.
			double[][] dstMeasures = new double[allMeasures.size() * depdata
			                                    .getNumberOfRecords()][];
			while (iter.hasNext()) {
				IRecord record = iter.next();

				long[] sampleTimes = record.getSampleTimes();
				ConcurrentHashMap<Integer, Double> hourToTotalVolume = new ConcurrentHashMap<Integer, Double>();
				int index = 0;
				for (long sampleTime : sampleTimes) {
					// The key is the Utility.getHour value passed through Utility.getTimeInSecUTC,
					// the same conversion the completion strategy applies to its bounds.
					int newSampleTime = (int) Utility.getTimeInSecUTC((int) Utility.getHour(sampleTime, cal));
					Double volume = hourToTotalVolume.get(newSampleTime);
					if (volume == null) {
						volume = 0.0;
					}
					AggregationContext context = new AggregationContext(
							record.getDimensionValues(),
							record.getDimensions(), DataMergeType.HORIZONTAL);
					// Each sample is folded into the running value for its key, starting from 0.0,
					// with the record's dimensions as a horizontal merge context.
					volume = outputMeasure.getAggregationFunction().compute(
							volume,
							record.getMeasureValue(srcIndex, index), context);

					hourToTotalVolume.put(newSampleTime, volume);
					index++;
				}

				double[] dstMeasure = new double[hourToTotalVolume.size()];
				long[] dstSampleTime = new long[hourToTotalVolume.size()];
				List<Integer> sampleTimesList = new ArrayList<Integer>(
						hourToTotalVolume.keySet());
				Collections.sort(sampleTimesList);
				int i = 0;
				for (Integer sampleTime : sampleTimesList) {
					dstSampleTime[i] = sampleTime;
					double hbdValue = hourToTotalVolume.get(sampleTime);
					// Stored exactly as aggregated; there is no scaling as in the parent's
					// applyHBDFunction.
					dstMeasure[i] = hbdValue;
					
					i++;
				}

				// the response table is written in place when its measures and sample times already match
				if(isReponseTableValid == null || isReponseTableValid) {
					// Checked for each record until one fails; from then on no record is written
					// in place and the copy is built.
					isReponseTableValid = isValidForResponse(response.getTable(), allMeasures, dstSampleTime, record);
				}
				
				if(isReponseTableValid) {
					// Only the output measure's column of the matching response record is
					// overwritten; its other measures keep their values.
					response.getTable().getRecord(record.getDimensionValues()).setMeasureValue(outputMeasureIndex, dstMeasure);
				}
				dstMeasures[(recordIndex * allMeasures.size()) + outputMeasureIndex] = dstMeasure;
				dstSampleTimes[recordIndex] = dstSampleTime;
				recordIndex++;
			}
			
			// The in-place writes stand only if every record matched; with no records the flag
			// stays null, and an empty copy is built instead.
			if(isReponseTableValid != null && isReponseTableValid) {
				return;
			}
			
			int numRecords = depdata.getNumberOfRecords();
			for(int i = 0; i < allMeasures.size(); i++) {
				for(int j = 0; j < numRecords; j++) {
					// Empty slots get zero-filled arrays sized to their record's sample count, so
					// each measure of each record has one value per sample time.
					if(dstMeasures[(j * allMeasures.size()) + i] == null) {
						dstMeasures[(j * allMeasures.size()) + i] = new double[dstSampleTimes[j].length];
					}
				}
			}
			// The copy is built from the dependent data's records and carries all derived
			// measures, in the order of allMeasures.
			response.setTable(depdata.createCopyTable(dstSampleTimes, dstMeasures,
					allMeasures, null));
		}
		else {
			ByteBuffer[][] dstMeasures = new ByteBuffer[allMeasures.size() * 
			                                          	depdata.getNumberOfRecords()][];
			while (iter.hasNext()) {
				IRecord record = iter.next();

				long[] sampleTimes = record.getSampleTimes();
				ConcurrentHashMap<Integer, ByteBuffer> hourToTotalVolume = new ConcurrentHashMap<Integer, ByteBuffer>();
				int index = 0;
				for (long sampleTime : sampleTimes) {
					int newSampleTime = (int) Utility.getTimeInSecUTC((int) Utility.getHour(sampleTime, cal));
					ByteBuffer volume = hourToTotalVolume.get(newSampleTime);
					if (volume == null) {
						// Binary folds start from the function's init() value and not from 0.0;
						// computeHorizontal is called with no context.
						volume = outputMeasure.getBinaryFunction().init();
					}
					volume = outputMeasure.getBinaryFunction().computeHorizontal(
							volume,
							record.getBitArrayMeasureValue(srcIndex, index), null);

					hourToTotalVolume.put(newSampleTime, volume);
					index++;
				}

				ByteBuffer[] dstMeasure = new ByteBuffer[hourToTotalVolume.size()];
				long[] dstSampleTime = new long[hourToTotalVolume.size()];
				List<Integer> sampleTimesList = new ArrayList<Integer>(
						hourToTotalVolume.keySet());
				Collections.sort(sampleTimesList);
				int i = 0;
				for (Integer sampleTime : sampleTimesList) {
					dstSampleTime[i] = sampleTime;
					ByteBuffer hbdValue = hourToTotalVolume.get(sampleTime);
					dstMeasure[i] = hbdValue;
					i++;
				}

				// Checked for each record until one fails; from then on no record is written in place.
				if(isReponseTableValid == null || isReponseTableValid) {
					isReponseTableValid = isValidForResponse(response.getTable(), allMeasures, dstSampleTime, record);
				}
				
				if(isReponseTableValid) {
					response.getTable().getRecord(record.getDimensionValues()).setMeasureValue(outputMeasureIndex, dstMeasure);
				}
				dstMeasures[(recordIndex * allMeasures.size()) + outputMeasureIndex] = dstMeasure;
				dstSampleTimes[recordIndex] = dstSampleTime;
				recordIndex++;
			}
			
			if(isReponseTableValid != null && isReponseTableValid) {
				return;
			}
			
			int numRecords = depdata.getNumberOfRecords();
			for(int i = 0; i < allMeasures.size(); i++) {
				for(int j = 0; j < numRecords; j++) {
					if(dstMeasures[(j * allMeasures.size()) + i] == null) {
						// In the binary branch the filler arrays hold null ByteBuffer entries, one
						// for each sample time.
						dstMeasures[(j * allMeasures.size()) + i] = new ByteBuffer[dstSampleTimes[j].length];
					}
				}
			}
			response.setTable(depdata.createCopyTable(dstSampleTimes, dstMeasures,
					allMeasures, null));			
		}
	}

	private Map<Integer, Integer> prepareHoursToSamplePointsMap(
			int startTime, int endTime, long timeZoneDiff, Calendar cal) {
		Map<Integer, Integer> hourToSamplePoints = new HashMap<Integer, Integer>();

		while(startTime<endTime) {
			hourToSamplePoints.put(Utility.getHour(startTime, cal),
					hourToSamplePoints.get(Utility.getHour(startTime, cal)) == null ? 1
							: hourToSamplePoints.get(Utility.getHour(startTime, cal)) + 1);
			startTime = (int) Utility.getNextTimeFromGranularity(startTime, TimeGranularity.HOUR.getGranularity(), cal);
		}
		return hourToSamplePoints;
	}

	private boolean isValidForResponse(IndexedTable table, List<IMeasure> measures, long[] sampleTimes, IRecord inputRec) {
		// The response record is found by the input record's dimension values; if there is no such
		// record, it cannot be written in place.
		IRecord tableRec = table.getRecord(inputRec.getDimensionValues());
		if(tableRec == null) {
			return false;
		}
		long[] recSampleTimes = tableRec.getSampleTimes();
		// Measure order is not checked, only that the counts are equal and every table measure is
		// in the list; sample times must be equal element by element, so keys {0,1} against a
		// record with {0,1,2} fail.
		if(measures.size() == table.getMeasures().size() && measures.containsAll(table.getMeasures()) && Arrays.equals(recSampleTimes, sampleTimes)) {
			return true;
		}
		return false;
	}
	
	@Override
	public Collection<IRequest> getDependentDataRequest(
			IRequest request, IMeasureProcessorMap measureProcessorMap) {
		Request depRequest = new Request(request);
		// Built with Request's copy constructor from the original request; only the peak
		// aggregation parameter and the single dependent measure are changed.
		depRequest.addToParamerterMap(ReqParamKey.AGGREGATION_POLICY_PEAK, "Peak");
		depRequest.setMeasures(Lists.newArrayList(getDependentMeasure()));
		return Lists.newArrayList((IRequest) depRequest);
	}
}
