package com.welmerix.rubix.query.remote.flex;

import java.io.Serializable;

/**
 * Asks the data export grid for the state of one report, by its id.
 */
public class ReportQueryRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer reportId;

	public Integer getReportId() {
		return reportId;
	}

	public void setReportId(Integer reportId) {
		this.reportId = reportId;
	}

	@Override
	public String toString() {
		return "ReportQueryRequest [reportId=" + reportId + "]";
	}
}
