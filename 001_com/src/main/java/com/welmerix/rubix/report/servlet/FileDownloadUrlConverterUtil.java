/*
 * Builds a report download URL by appending ?reportId=<id> to a servlet URL, so "/dl" with 7 gives
 * "/dl?reportId=7". It returns null if either argument is null.
 */
package com.welmerix.rubix.report.servlet;

public class FileDownloadUrlConverterUtil {
	
	public static String getFileDownloadUrl(String servletUrl, Integer reportId){
		return ( (reportId != null && servletUrl != null)?
		new StringBuilder(servletUrl).
		append("?").
		append(DownloadServletConstants.REPORT_ID_PARAM.getStringValue()).
		append("=").
		append(reportId).toString() 
		: null
		);
	}

}
