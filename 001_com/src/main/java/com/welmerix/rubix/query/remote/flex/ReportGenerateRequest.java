/*
 * Serializable carrier for one report request: the QueryRequest to run plus the user, report name
 * prefix and report type strings. Each field starts null and is set and read only through its own
 * getter and setter.
 */
package com.welmerix.rubix.query.remote.flex;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the serialized form's id is computed from the class
 * structure.
 */
@SuppressWarnings("serial")
public class ReportGenerateRequest implements Serializable {
	
	private QueryRequest queryRequest;
	private String user;
	private String reportNamePrefix;
	private String reportType;

	public QueryRequest getQueryRequest() {
		return queryRequest;
	}
	public void setQueryRequest(QueryRequest queryRequest) {
		this.queryRequest = queryRequest;
	}
	public String getUser() {
		return user;
	}
	public void setUser(String user) {
		this.user = user;
	}
	public String getReportNamePrefix() {
		return reportNamePrefix;
	}
	public void setReportNamePrefix(String reportNamePrefix) {
		this.reportNamePrefix = reportNamePrefix;
	}
	public String getReportType() {
		return reportType;
	}
	public void setReportType(String reportType) {
		this.reportType = reportType;
	}
}
