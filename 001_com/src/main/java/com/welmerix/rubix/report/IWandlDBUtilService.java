/*
 * Contract for recording report entries and their status, and for serving status responses for one
 * request id, for a list of query requests, or for all entries from a minimum create date.
 */
package com.welmerix.rubix.report;

import com.welmerix.rubix.query.remote.flex.ReportGenerateRequest;
import com.welmerix.rubix.query.remote.flex.ReportQueryRequest;
import com.welmerix.rubix.query.remote.flex.ReportStatusResponse;

import java.util.List;

public interface IWandlDBUtilService {
	 
	public ReportStatusResponse createNewReportEntry(
			ReportGenerateRequest reportGenerateRequest);

	/**
	 * Takes a ReportStatus, whose integer code is available through getIntValue.
	 */
	public void updateReportStatus(Integer reportId, ReportStatus reportStatus);

	public List<ReportStatusResponse> serveDataExportGridMultiple(
			List<ReportQueryRequest> reportRequestQueryList);

	public ReportStatusResponse serveDataExportGrid(Integer requestId);

	public List<ReportStatusResponse> serveDataExportGridAll(long minCreateDate);
	 
}
