package com.welmerix.rubix.RubixWebService;

/**
 * The outcome of a request validation; the error message is set only when it failed.
 */
public class ValidationResponse {

	private final boolean validated;

	private final String errorMsg;

	public ValidationResponse(boolean validated, String errorMsg) {
		this.validated = validated;
		this.errorMsg = errorMsg;
	}

	public boolean isValidated() {
		return validated;
	}

	public String getErrorMsg() {
		return errorMsg;
	}
}
