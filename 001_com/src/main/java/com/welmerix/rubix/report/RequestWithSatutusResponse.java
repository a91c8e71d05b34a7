/*
 * Pairs a report generation request with its status response so both can be passed as one value.
 * Both fields are set only in the constructor and are never checked for null.
 */
package com.welmerix.rubix.report;

import com.welmerix.rubix.query.remote.flex.ReportGenerateRequest;
import com.welmerix.rubix.query.remote.flex.ReportStatusResponse;

public class RequestWithSatutusResponse{
	
	private ReportGenerateRequest reportGenerateRequest;
	private ReportStatusResponse reportStatusResponse;
	
	public RequestWithSatutusResponse(ReportGenerateRequest reportGenerateRequest, ReportStatusResponse reportStatusResponse){
		this.reportGenerateRequest = reportGenerateRequest;
		this.reportStatusResponse = reportStatusResponse;
	}
	
	public ReportGenerateRequest getReportGenerateRequest() {
		return reportGenerateRequest;
	}
	public ReportStatusResponse getReportStatusResponse() {
		return reportStatusResponse;
	}
	
	
}
