package com.welmerix.rubix.workflow;

import com.welmerix.rubix.util.Utility;

import java.util.Calendar;

public class HBDHourlyTSCompletionStrategy extends TSCompletionStrategy {

	/**
	 * Shared by all instances; only its minimum and maximum are ever read.
	 */
	private static Calendar cal;
	
	static{
		cal = Utility.newCalendar();
	}
	
	/**
	 * For a field ranging 0 to 23, this passes start 0, end 24 and step 1.
	 */
	public HBDHourlyTSCompletionStrategy() {
		//endIndex is one greater, need to send one more than required.
		super((cal.getMinimum(Utility.calendarField)), cal.getMaximum(Utility.calendarField) + 1, 1L);
	}
	
}
