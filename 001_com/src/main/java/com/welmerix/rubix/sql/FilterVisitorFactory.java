/*
 * Picks the filter visitor for a filter type and returns a new one bound to the given request and
 * time zone.
 */
package com.welmerix.rubix.sql;

import com.welmerix.rubix.query.remote.flex.QueryRequest;

public class FilterVisitorFactory {

	public static FilterVisitor getFilterVisitor(SelectRubixSqlParser.FilterType filterType, QueryRequest request, String timeZone) {
		if (filterType == SelectRubixSqlParser.FilterType.DIMENSION)
			return new DimensionFilterVisitor(request, timeZone);
		else if (filterType == SelectRubixSqlParser.FilterType.RESPONSE_FILTER)
			return new ResponseFilterVisitor(request, timeZone);
		else if (filterType == SelectRubixSqlParser.FilterType.TIMESTAMP)
			return new TimeFilterVisitor(request, timeZone);
		// Any other type, including null, yields null, so callers must check the result.
		return null;
	}
}
