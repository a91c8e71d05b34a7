/*
 * Pads each record of an indexed table so that every record has a value at every timestamp of one
 * shared grid. The grid comes from getAllTS, which uses the first measure processor found for the
 * table's measures, a default TSCompletionStrategy, or a plain calendar walk when the table has no
 * measures. For each record, its own sample times are indexed by position; then each grid
 * timestamp is written to a new sample-time row, and every measure is copied or filled with a
 * placeholder. Double measures and ByteBuffer measures go to separate arrays. The result is built
 * through the source table's createCopyTable from those new arrays.
 */
package com.welmerix.rubix.workflow;

import com.welmerix.rubix.cds.ByteBuffer;
import com.welmerix.rubix.cds.Table;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.core.IRecord;
import com.welmerix.rubix.core.MeasureConstants;
import com.welmerix.rubix.util.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class TimeSeriesCompleter {

	public Table completeTimeSeries(IndexedTable indexedTable, IMeasureProcessorMap measureProcessorMap) {
		return completeTimeSeries(indexedTable, measureProcessorMap, null);
	}
	
	/**
	 * A null timezone selects the overloads that build calendars without an explicit zone.
	 */
	public Table completeTimeSeries(IndexedTable indexedTable, IMeasureProcessorMap measureProcessorMap, TimeZone timezone) {

		IRecord iter = indexedTable.iterator(0, indexedTable .getNumberOfRecords());
		List<Long> allTimeStamps = getAllTS(indexedTable, measureProcessorMap, timezone);
		double[][] dstMeasures = null;
		ByteBuffer[][] bitArrayDestMeasures = null;
		boolean isDoubleDataType = Utility.isDoubleDataType(indexedTable.getMeasures());// measure type will be same for all measures
		
		if(isDoubleDataType) {
			// Rows are record-major, one per record and measure: row = recordIndex * measureCount
			// + measureIndex. For example, with 3 measures, record 2's measure 1 sits in row 7.
			// Columns follow the grid order.
			dstMeasures = new double[indexedTable.getNumberOfRecords() * indexedTable.getMeasures().size()][allTimeStamps.size()];
		} else {
			bitArrayDestMeasures = new ByteBuffer[indexedTable.getNumberOfRecords() * indexedTable.getMeasures().size()][allTimeStamps.size()];			
		}
		
		long[][] dstSampleTimes = new long[indexedTable.getNumberOfRecords()][allTimeStamps.size()];
		int currentIndex = 0;
		
		while(iter.hasNext()) {
			int currentTimeIndex = 0;
			IRecord record = iter.next();
			// Maps each of this record's sample times to its position so that grid timestamps can
			// be looked up. If a sample time is repeated, the later position wins.
			Map<Long, Integer> sampleTimeIndex = new HashMap<Long, Integer>();
			for(long sampleTime : record.getSampleTimes()) {
				sampleTimeIndex.put(sampleTime, currentTimeIndex++);
			}
			
			currentTimeIndex = 0;
			for(long timeStamp : allTimeStamps) {
				dstSampleTimes[currentIndex][currentTimeIndex] = (long)timeStamp;
				// Null when the record has no sample at this grid timestamp; the fill methods then
				// write a placeholder instead of reading the record.
				Integer srcTimeIndex = sampleTimeIndex.get(timeStamp);
				
				if(isDoubleDataType) {
					fillMeasures(indexedTable, dstMeasures, currentIndex, record, currentTimeIndex, srcTimeIndex);
				} else {
					fillBitArrayMeasures(indexedTable, bitArrayDestMeasures, currentIndex, record, currentTimeIndex, srcTimeIndex);
				}
				currentTimeIndex++;
			}
			currentIndex++;
		}
		Table t = null;
		if(isDoubleDataType) {
			t = indexedTable.getTable().createCopyTable(dstSampleTimes, dstMeasures, null, null);
		} else {
			t = indexedTable.getTable().createCopyTable(dstSampleTimes, bitArrayDestMeasures, null, null);
		}
		return t;
	}

	private List<Long> getAllTS(IndexedTable indexedTable,
			IMeasureProcessorMap measureProcessorMap, TimeZone timezone) {
		List<Long> allTimeStamps;
		Collection<IMeasure> measures = indexedTable.getMeasures();
		if(measures.isEmpty()) {
			if(timezone == null)
				allTimeStamps = getAllTimeStamps(indexedTable.getStartTime(), indexedTable.getEndTime(), indexedTable.getDataTimeGranularity().getGranularity());
			else
				allTimeStamps = getAllTimeStamps(indexedTable.getStartTime(), indexedTable.getEndTime(), indexedTable.getDataTimeGranularity().getGranularity(), timezone);
		} else {
			IMeasureProcessor mp = null;
			// The loop stops at the first measure that has a processor, so the processors of later
			// measures are not consulted.
			for(Iterator<IMeasure> iterator = measures.iterator() ; iterator.hasNext() && mp == null;) {
				mp = measureProcessorMap.getProcessor(iterator.next());
			};
			if(mp == null) {
				if(timezone == null)
					allTimeStamps = new TSCompletionStrategy(indexedTable.getStartTime(), indexedTable.getEndTime(), indexedTable.getDataTimeGranularity()).getAllTimeStamps();
				else
					allTimeStamps = new TSCompletionStrategy(indexedTable.getStartTime(), indexedTable.getEndTime(), indexedTable.getDataTimeGranularity(), timezone).getAllTimeStamps();
			} else {
				if(timezone == null)
					allTimeStamps = mp.getTSCompletionStrategy(indexedTable).getAllTimeStamps();
				else
					allTimeStamps = mp.getTSCompletionStrategy(indexedTable, timezone).getAllTimeStamps();
			}
		}
		return allTimeStamps;
	}

	/**
	 * For one record and one grid column, writes every measure into its record-major row. The
	 * value is read from the record's matching source position, or is UNKNOWN_MEASURE's value when
	 * srcTimeIndex is null.
	 */
	private void fillMeasures(IndexedTable indexedTable, double[][] dstMeasures,
			int currentIndex, IRecord record, int currentTimeIndex,
			Integer srcTimeIndex) {
		for (IMeasure measure : indexedTable.getMeasures()) {
			if (srcTimeIndex != null) {
				int indexForMeasure = indexedTable
						.getIndexForMeasure(measure);
				dstMeasures[currentIndex*indexedTable.getMeasures().size()+indexForMeasure][currentTimeIndex] = record
						.getMeasureValue(indexForMeasure,
								srcTimeIndex.intValue());
			} else {
				dstMeasures[currentIndex*indexedTable.getMeasures().size()+indexedTable.getIndexForMeasure(measure)][currentTimeIndex] = MeasureConstants.UNKNOWN_MEASURE
						.getValue();
			}
		}
	}

	private void fillBitArrayMeasures(IndexedTable indexedTable, ByteBuffer[][] bitArrayMeasures,
			int currentIndex, IRecord record, int currentTimeIndex,
			Integer srcTimeIndex) {
		for (IMeasure measure : indexedTable.getMeasures()) {
			if (srcTimeIndex != null) {
				int indexForMeasure = indexedTable
						.getIndexForMeasure(measure);
				bitArrayMeasures[currentIndex*indexedTable.getMeasures().size()+indexForMeasure][currentTimeIndex] = record
						.getBitArrayMeasureValue(indexForMeasure,
								srcTimeIndex.intValue());
			} else {
				// A missing bit-array value is the measure's own binary-function init value, not a
				// shared constant.
				bitArrayMeasures[currentIndex*indexedTable.getMeasures().size()+indexedTable.getIndexForMeasure(measure)][currentTimeIndex] = measure.getBinaryFunction().init();
			}
		}
	}
	
	/**
	 * The first entry is startTime unchanged. Later entries come from stepping repeatedly by gap
	 * from the floored start; the step that reaches or passes endTime is not added. The list is
	 * never empty, even when startTime >= endTime.
	 */
	private List<Long> getAllTimeStamps(long startTime, long endTime, long gap) {
		List<Long> allTimeStamps = new ArrayList<Long>();
		Calendar calendar = Utility.newCalendar();
		allTimeStamps.add(startTime);
		startTime = Utility.floorFromGranularity(startTime, gap);
		while ((startTime = Utility.getNextTimeFromGranularity(startTime, gap, calendar)) < endTime) {
			allTimeStamps.add((long)startTime);
		}
		return allTimeStamps;
	}

	/**
	 * Same walk as the overload above, but the stepping calendar is created for the given
	 * timezone.
	 */
	private List<Long> getAllTimeStamps(long startTime, long endTime, long gap, TimeZone timezone) {
		List<Long> allTimeStamps = new ArrayList<Long>();
		Calendar calendar = Utility.newCalendar(timezone);
		allTimeStamps.add(startTime);
		startTime = Utility.floorFromGranularity(startTime, gap);
		while ((startTime = Utility.getNextTimeFromGranularity(startTime, gap, calendar)) < endTime) {
			allTimeStamps.add((long)startTime);
		}
		return allTimeStamps;
	}
	
}
