/*
 * Accepts every time range; both table bounds are ignored.
 */
package com.welmerix.rubix.query;

public class DummyRequestValidator implements IRequestValidator {

	@Override
	public boolean validateTimeRange(long minTimeOfQueriedTable,
			long maxTimeOfQueriedTable) {
		return true;
	}
}
