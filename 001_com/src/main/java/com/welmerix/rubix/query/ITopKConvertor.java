/*
 * Contract for top-K handling: derives a K value and aggregate table data for a request and
 * sub-query filter through a DataService, plus max and min helpers over measure values.
 */
package com.welmerix.rubix.query;

import com.welmerix.rubix.query.data.AggregateTableData;

public interface ITopKConvertor {

	public double getKVal(IQueryRequest queryRequest, SubQueryFilter subQueryFilter, DataService rubixQueryHandlerService, int KVal);

	public AggregateTableData servAggregate(IQueryRequest queryRequest, SubQueryFilter subQueryFilter, DataService rubixQueryHandlerService);

	public double getMaxValue(double... measureValues);

	public double getMinValue(double... measureValues);
}
