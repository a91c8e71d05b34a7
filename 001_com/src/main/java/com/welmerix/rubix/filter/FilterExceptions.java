package com.welmerix.rubix.filter;

/**
 * Error codes of the saved-filter service, sent to the client as the RubixException code.
 */
public enum FilterExceptions {
	FILTER_ALREADY_EXISTS,
	FILTER_NOT_SAVED,
	FILTER_NOT_UPDATED,
	FILTER_NOT_DELETED,
	NO_FILTER,
	MULTIPLE_FILTERS;

	public String getName() {
		return name();
	}
}
