/*
 * Converts a query string through QueryJsonUtil into a QueryRequest, runs it on the wrapped
 * RubixService and returns the result's toString. Before each call the thread context class loader
 * is switched to this class's loader, so the conversion and the service call see its classes.
 */
package com.welmerix.rubix.query.remote.flex.mbean;

import com.welmerix.rubix.query.remote.flex.QueryJsonUtil;
import com.welmerix.rubix.query.remote.flex.RubixService;

public class QueryMonitor implements QueryMonitorMBean {
	
	private RubixService flexService;
	
	public QueryMonitor(RubixService flexService) {
		this.flexService = flexService;
	}

	@Override
	public String executeAggregateQueryString(String queryRequestString) {
		Thread thread = Thread.currentThread();
		ClassLoader previousLoader = thread.getContextClassLoader();
		thread.setContextClassLoader(QueryMonitor.class.getClassLoader());
		try {
			return flexService.servAggregate(
					QueryJsonUtil.fromJsonToQueryRequest(queryRequestString)).toString();
		} finally {
			// Done in finally so the caller's loader comes back even when conversion or the
			// service call throws.
			thread.setContextClassLoader(previousLoader);
		}
	}

	public String executeTimeseriesQueryString(String queryRequestString) {
		Thread.currentThread().setContextClassLoader(QueryMonitor.class.getClassLoader());
		return flexService.servTimeseries(
				QueryJsonUtil.fromJsonToQueryRequest(queryRequestString)).toString();
	}

}
