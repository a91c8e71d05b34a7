/*
 * Read-only view of an aggregate result: result sets, dimensions, measures, total record count.
 */
package com.welmerix.rubix.query;

import com.welmerix.rubix.core.IMeasure;

import java.util.List;

public interface IAggregateResponse {

	List<AggregateResultSet> getResults();

	List<IGenericDimension> getResponseDimensions();

	List<IMeasure> getResponseMeasures();

	int getTotalRecords();
}
