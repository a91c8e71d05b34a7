/*
 * A RubixException subtype with no state of its own. Its four constructors pass an error code, and
 * optionally a message and a cause, straight to the matching RubixException constructor.
 */
package com.welmerix.rubix.core.distribution;

import rubix.exception.RubixException;

public class ViewChangeInProgressException extends RubixException {
 
	private static final long serialVersionUID = 1L;

	public ViewChangeInProgressException(String code) {
		super(code);
	}

	public ViewChangeInProgressException(String code, Throwable cause) {
		super(code, cause);
	}

	public ViewChangeInProgressException(String code, String message) {
		super(code, message);
	}

	public ViewChangeInProgressException(String code, String message,
			Throwable cause) {
		super(code, message, cause);
	}

}
