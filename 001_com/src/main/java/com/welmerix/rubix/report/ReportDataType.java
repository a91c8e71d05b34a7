package com.welmerix.rubix.report;

/*
 * enum to keep list available types of report response.
 */
public enum ReportDataType {
	/**
	 * One value for each generateReport overload in IReportGenerator.
	 */
	Aggregate,
	TimeSeries
}
