/*
 * Names the reportId request parameter that carries a report id in download URLs.
 */
package com.welmerix.rubix.report.servlet;

public enum DownloadServletConstants {

	REPORT_ID_PARAM("reportId");
	
	private String name;
	
	private DownloadServletConstants(String name){
		this.name = name;
	}
	
	public String getStringValue(){
		return this.name;
	}
}
