package com.welmerix.rubix.query.remote.flex;

import java.io.Serializable;

/**
 * The state of one exported report as the data export grid shows it: its id and name, who asked
 * for it, when, and its ReportStatus name.
 */
public class ReportStatusResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer reportId;
	private String reportName;
	private String user;
	private long createDate;
	private String reportStatus;

	public Integer getReportId() {
		return reportId;
	}

	public void setReportId(Integer reportId) {
		this.reportId = reportId;
	}

	public String getReportName() {
		return reportName;
	}

	public void setReportName(String reportName) {
		this.reportName = reportName;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public long getCreateDate() {
		return createDate;
	}

	public void setCreateDate(long createDate) {
		this.createDate = createDate;
	}

	public String getReportStatus() {
		return reportStatus;
	}

	public void setReportStatus(String reportStatus) {
		this.reportStatus = reportStatus;
	}

	@Override
	public String toString() {
		return "ReportStatusResponse [reportId=" + reportId + ", reportName=" + reportName + ", user=" + user
				+ ", createDate=" + createDate + ", reportStatus=" + reportStatus + "]";
	}
}
