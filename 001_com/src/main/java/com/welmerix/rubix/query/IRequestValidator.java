package com.welmerix.rubix.query;

import com.welmerix.rubix.RubixWebService.IRequestValidation;
import com.welmerix.rubix.RubixWebService.RequestValidationParams;
import com.welmerix.rubix.RubixWebService.ValidationResponse;
import com.welmerix.rubix.query.remote.flex.QueryRequest;

public interface IRequestValidator extends IRequestValidation {

	/**
	 * The pair uses the same time units as getStartTime and getEndTime.
	 */
	boolean validateTimeRange(long startTime, long endTime);

	/**
	 * The REST form of the same check: a query is valid when it is present, its end lies after
	 * its start and its time range passes validateTimeRange.
	 */
	default ValidationResponse validateRequest(RequestValidationParams params) {
		QueryRequest query = params.getQueryRequest();
		if (query == null) {
			return new ValidationResponse(false, "query request is missing");
		}
		if (query.getEndTime() <= query.getStartTime()) {
			return new ValidationResponse(false, "end time " + query.getEndTime() + " is not after start time " + query.getStartTime());
		}
		if (!validateTimeRange(query.getStartTime(), query.getEndTime())) {
			return new ValidationResponse(false, "time range " + query.getStartTime() + " - " + query.getEndTime() + " is not valid");
		}
		return new ValidationResponse(true, null);
	}
}
