/*
 * Contract for writing a report to a path from either a time-series or an aggregate query
 * response, using a dimension converter map and the given measure.
 */
package com.welmerix.rubix.report;

import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.query.IAggregateResponse;
import com.welmerix.rubix.query.ITimeseriesResponse;
import com.welmerix.rubix.query.remote.flex.IDimensionConvertorMap;

public interface IReportGenerator {

	public void generateReport(ITimeseriesResponse response, String path, IDimensionConvertorMap dimensionConvertorMap, IMeasure timeseriesMeasure);
	
	public void generateReport(IAggregateResponse response, String path, IDimensionConvertorMap dimensionConvertorMap, IMeasure aggregateMeasure);
	
	/**
	 * Tells callers which of the two response kinds this generator produces.
	 */
	public ReportDataType getReportDataType();
}
