package com.welmerix.rubix.RubixWebService;

/**
 * Validates a REST query before it is served. query.IRequestValidator (the time range check the
 * query services use) extends it, so the same validator bean serves both.
 */
public interface IRequestValidation {

	public ValidationResponse validateRequest(RequestValidationParams params);
}
