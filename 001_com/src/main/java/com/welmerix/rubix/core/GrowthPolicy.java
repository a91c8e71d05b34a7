/*
 * Computes the time range that comes before a given start/end range. MONTH hands the start time
 * alone to Utility. TIME_INTERVAL checks whether both ends sit on month, then week, then day
 * boundaries and steps back by whole units of the first one that fits; otherwise it shifts the
 * range back by its own length.
 */
package com.welmerix.rubix.core;

import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.util.Utility;

import java.util.Calendar;

/**
 * Enum which defines policies for computing the previous time range of a
 * given start/end time.
 */
public enum GrowthPolicy {
	MONTH {
	
		@Override
		public long[] getPreviousStartEndTime(long startTime, long endTime) {
			return Utility.getPreviousMonthStartEndTime(startTime);
		}
				
	}, TIME_INTERVAL {
		@Override
		public long[] getPreviousStartEndTime(long startTime, long endTime) {
			// Boundaries are tested coarsest first, so a month-aligned range is stepped back by
			// months even when it is also day aligned.
			if(Utility.floorFromGranularity(startTime, TimeGranularity.MONTH.getGranularity()) == startTime && 
					Utility.floorFromGranularity(endTime, TimeGranularity.MONTH.getGranularity()) == endTime) {
				return getPreviousStartEndTimeForGran(startTime, endTime, TimeGranularity.MONTH.getGranularity());
			}
			else if(Utility.floorFromGranularity(startTime, TimeGranularity.WEEK.getGranularity()) == startTime && 
					Utility.floorFromGranularity(endTime, TimeGranularity.WEEK.getGranularity()) == endTime) {
				return getPreviousStartEndTimeForGran(startTime, endTime, TimeGranularity.WEEK.getGranularity());
			}
			else if(Utility.floorFromGranularity(startTime, TimeGranularity.DAY.getGranularity()) == startTime && 
					Utility.floorFromGranularity(endTime, TimeGranularity.DAY.getGranularity()) == endTime) {
				return getPreviousStartEndTimeForGran(startTime, endTime, TimeGranularity.DAY.getGranularity());
			}
			// Unaligned fallback: a range from 100 to 160 has length 60, so the result is 40 to
			// 100.
			long timeInterval = endTime - startTime;
			return new long[]{startTime - timeInterval, endTime - timeInterval}; 
		}
	};
	
	abstract public long[] getPreviousStartEndTime(long startTime, long endTime);
	
	/**
	 * The result always ends at the given startTime, and its start moves back one unit for each
	 * step endTime needs to reach startTime. For example, a two-day range gives a start two days
	 * earlier. If endTime is not after startTime, the loop is skipped and both ends equal
	 * startTime.
	 */
	public static long[] getPreviousStartEndTimeForGran(long startTime, long endTime, long gran) {
		Calendar row = Utility.newCalendar();
		long[] timeInterval = new long[2];
		timeInterval[1] = startTime;
		long startTimeOne = startTime;
		// step back one granularity unit per unit covered by [startTime, endTime)
		while(endTime > startTime) {
			startTimeOne = Utility.getPreviousTimeForGranularity(startTimeOne, gran, row);
			endTime = Utility.getPreviousTimeForGranularity(endTime, gran, row);
		}
		timeInterval[0] = startTimeOne;
		return timeInterval;
	}
		
}
