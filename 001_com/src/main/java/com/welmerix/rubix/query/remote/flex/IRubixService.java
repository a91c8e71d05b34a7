/*
 * Declares aggregate and timeseries query operations, each taking either one QueryRequest or a
 * list of them.
 */
package com.welmerix.rubix.query.remote.flex;

import java.util.List;

public interface IRubixService{
	
	List<AggregateResponse> servAggregateMultiple(List<QueryRequest> aggregateRequests);
	
	AggregateResponse servAggregate(QueryRequest request);
	
	List<TimeseriesResponse> servTimeseriesMultiple(List<QueryRequest> timeseriesRequests);
	
	TimeseriesResponse servTimeseries(QueryRequest request);

}
