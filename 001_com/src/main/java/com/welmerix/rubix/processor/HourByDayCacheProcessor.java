/*
 * Turns per-hour totals into per-day averages for each row of a response. The source measure holds
 * an array of values by hour. execute divides each slot by the number of days in the requested
 * range that include that hour and writes the result to the destination measure. Bit-array
 * measures are copied unchanged. Both completion strategies describe slots from the calendar
 * field's minimum to one past its maximum in steps of one.
 */
package com.welmerix.rubix.processor;

import com.google.inject.internal.Lists;
import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.cds.ByteBuffer;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.core.IRecord;
import com.welmerix.rubix.util.Utility;
import com.welmerix.rubix.workflow.IRequest;
import com.welmerix.rubix.workflow.ITSCompletionStrategy;
import com.welmerix.rubix.workflow.IndexedTable;
import com.welmerix.rubix.workflow.Response;
import com.welmerix.rubix.workflow.TSCompletionStrategy;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HourByDayCacheProcessor extends AbstractMeasureProcessor {

	private static Logger logger = LoggerFactory.getLogger(HourByDayCacheProcessor.class);
	private IMeasure srcMeasure;
	private IMeasure destMeasure;
	
	public HourByDayCacheProcessor(IMeasure srcMeasure, IMeasure destMeasure) {
		this.srcMeasure = srcMeasure;
		this.destMeasure = destMeasure;
	}

	@Override
	public ITSCompletionStrategy getTSCompletionStrategy(IndexedTable indexedTable) {
		Calendar cal = Utility.newCalendar();
		// The end bound is one past the field maximum, so the maximum value itself is included as
		// a slot.
		return new TSCompletionStrategy(cal.getMinimum(Utility.calendarField), cal.getMaximum(Utility.calendarField)+1, 1L);
	}
	
	@Override
	public ITSCompletionStrategy getTSCompletionStrategy(
			IndexedTable indexedTable, TimeZone timezone) {
		Calendar cal = Utility.newCalendar(timezone);
		return new TSCompletionStrategy(cal.getMinimum(Utility.calendarField), cal.getMaximum(Utility.calendarField)+1, 1L);
	}

	//Computes average rate from total rate
	@Override
	public void execute(IRequest request, Response response) {
		IndexedTable indexedTable = response.getTable();
		IRecord iter = indexedTable.iterator(0, indexedTable.getNumberOfRecords());
		Integer srcMeasureIndex = indexedTable.getIndexForMeasure(srcMeasure);
		Integer destMeasureIndex = indexedTable.getIndexForMeasure(destMeasure);
		if(Utility.isDoubleDataType(srcMeasure))
		{
			while(iter.hasNext()) {
				IRecord record = iter.next();
				double[] result = record.getMeasureValues(srcMeasureIndex);
				double[] intermediate = new double[result.length];
				// Counts whole days between the first day boundary at or after the start and the
				// last one at or before the end. Example: 06:00 on day 1 to 18:00 on day 4 gives 2
				// (days 2 and 3).
				long interval = (Utility.floorToTimeZone(request.getEndTime(), TimeGranularity.DAY) - Utility.ceilingToTimeZone(request.getStartTime(), TimeGranularity.DAY))/TimeGranularity.DAY.getGranularity();
				Calendar instance = Utility.newCalendar();
				instance.setTimeInMillis(request.getStartTime() * 1000L);
				int startHour = instance.get(Calendar.HOUR_OF_DAY);
				instance.setTimeInMillis(request.getEndTime() * 1000L);
				int endHour = instance.get(Calendar.HOUR_OF_DAY);
				System.arraycopy(result, 0, intermediate, 0, result.length);
				for(int i = 0 ; i < intermediate.length; i++) {
					int tempInterval = (int) interval;
					// Partial first and last days add one to the slots they cover. With 2 whole
					// days, startHour 6 and endHour 18, slot 3 divides by 3 (end day only), slot
					// 10 by 4, and slot 20 by 3 (start day only).
					if(startHour != endHour || interval >= 0) {
						if(startHour != 0 && i >= startHour)
							tempInterval++;
						if(endHour != 0 && i < endHour)
							tempInterval++;
					}
					// A zero divisor leaves the copied total in place instead of dividing by zero.
					if(tempInterval == 0)
						continue;
					intermediate[i] = intermediate[i] / tempInterval;
				}
				record.setMeasureValue(destMeasureIndex, intermediate);
			}
		}
		else
		{
			// Bit-array values are not averaged; the array is copied, but its ByteBuffer elements
			// are the same objects as in the source measure.
			while(iter.hasNext()) {
				IRecord record = iter.next();
				ByteBuffer[] result = record.getBitArrayMeasureValues(srcMeasureIndex);
				ByteBuffer[] intermediate = new ByteBuffer[result.length];
				
				System.arraycopy(result, 0, intermediate, 0, result.length);
				record.setMeasureValue(destMeasureIndex, intermediate);
			}
		}
		
	}

	@Override
	public List<IMeasure> getDependentMeasures() {
		return Lists.newArrayList(srcMeasure);
	}
	
}
