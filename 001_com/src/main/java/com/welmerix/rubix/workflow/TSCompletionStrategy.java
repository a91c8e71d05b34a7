/*
 * Produces the full list of timestamps for a time range, which getAllTimeStamps returns as stored.
 * The list is either given directly or built from startTime inclusive to endTime exclusive,
 * stepping by a fixed gap or to the next time of a granularity through a calendar, optionally in a
 * given time zone.
 */
package com.welmerix.rubix.workflow;

import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.util.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class TSCompletionStrategy implements ITSCompletionStrategy {
	
	List<Long> allTimeStamps_;
	
	public TSCompletionStrategy(List<Long> allTimeStamps_) {
		this.allTimeStamps_ = allTimeStamps_;
	}
	
	public TSCompletionStrategy(long startTime, long endTime,
			long timestampGap) {
		List<Long> allStamps = new ArrayList<Long>();
		
		// Example: start 0, end 10, gap 3 gives 0, 3, 6, 9; startTime at or after endTime gives an
		// empty list.
		for (long tempStamp = startTime; tempStamp < endTime; tempStamp += timestampGap) {
			allStamps.add(tempStamp);
		}
		this.allTimeStamps_ = allStamps;
	}
	
	public TSCompletionStrategy(long startTime, long endTime,
			TimeGranularity granularity) {
		List<Long> allTimeStamps_ = new ArrayList<Long>();
		long tempStamp;
		
		Calendar calendar =Utility.newCalendar();
		// Each step asks Utility.getNextTimeFromGranularity for the next stamp, reusing one
		// calendar for every step.
		for (tempStamp = startTime; tempStamp < endTime; tempStamp = Utility.getNextTimeFromGranularity(tempStamp, granularity.getGranularity(), calendar)) {
			allTimeStamps_.add(tempStamp);
		}
		this.allTimeStamps_ = allTimeStamps_;
	}
	
	public TSCompletionStrategy(long startTime, long endTime,
			TimeGranularity granularity, TimeZone timeZone) {
		List<Long> allTimeStamps_ = new ArrayList<Long>();
		long tempStamp;
		
		// Same as the previous constructor, but the calendar is created in the given time zone, so
		// the granularity steps are computed in that zone.
		Calendar calendar =Utility.newCalendar(timeZone);
		for (tempStamp = startTime; tempStamp < endTime; tempStamp = Utility.getNextTimeFromGranularity(tempStamp, granularity.getGranularity(), calendar)) {
			allTimeStamps_.add(tempStamp);
		}
		this.allTimeStamps_ = allTimeStamps_;
	}

	@Override
	public List<Long> getAllTimeStamps() {
		return allTimeStamps_;
	}
}
