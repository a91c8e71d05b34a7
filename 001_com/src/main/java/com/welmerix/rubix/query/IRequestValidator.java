package com.welmerix.rubix.query;

public interface IRequestValidator {

	/**
	 * The pair uses the same time units as getStartTime and getEndTime.
	 */
	boolean validateTimeRange(long startTime, long endTime);
}
