/*
 * A completion strategy over the hour-of-day field. It is built either from an explicit timestamp
 * list or from bounds drawn from one shared static calendar.
 */
package com.welmerix.rubix.workflow;

import com.welmerix.rubix.util.Utility;

import java.util.Calendar;
import java.util.List;

public class HBDTSCompletionStrategy extends TSCompletionStrategy {

	private static Calendar cal;
	private static final int calendarField = Calendar.HOUR_OF_DAY;
	
	static{
		cal = Utility.newCalendar();
	}
	
	/*
	* Completes the series with the given timestamps.
	*/
	public HBDTSCompletionStrategy(List<Long> allTimeStamps) {
		super(allTimeStamps);
	}

	public HBDTSCompletionStrategy() {
		// The end bound adds one after getTimeInSecUTC is applied, and the third argument converts
		// the field minimum plus one.
		super(Utility.getTimeInSecUTC(cal.getMinimum(calendarField)), 
				Utility.getTimeInSecUTC(cal.getMaximum(calendarField)) + 1, Utility.getTimeInSecUTC(cal.getMinimum(calendarField) + 1));
	}
}
