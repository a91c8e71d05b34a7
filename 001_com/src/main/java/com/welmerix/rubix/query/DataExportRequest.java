package com.welmerix.rubix.query;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.welmerix.rubix.query.remote.flex.IRubixService;
import com.welmerix.rubix.query.remote.flex.QueryRequest;
import com.welmerix.rubix.workflow.RequestDataType;

/**
 * A request to export the result of one query to a file: the query, the name and type of the file
 * ("zip" for a zipped CSV, anything else for a plain CSV), and, set by the server, the kind of
 * result and the service that runs the query.
 */
public class DataExportRequest implements IDataExportRequest {

	/**
	 * The kinds of file an export hands back, with their file name extensions.
	 */
	public enum FILE_TYPE {
		ZIP(".zip"),
		RESULTS(".csv");

		private final String extension;

		private FILE_TYPE(String extension) {
			this.extension = extension;
		}

		public String getExtension() {
			return extension;
		}
	}

	private QueryRequest queryRequest;

	private String fileName;

	private String fileType;

	private RequestDataType requestDataType;

	private IRubixService rubixService;

	public QueryRequest getQueryRequest() {
		return queryRequest;
	}

	public void setQueryRequest(QueryRequest queryRequest) {
		this.queryRequest = queryRequest;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	@JsonIgnore
	public RequestDataType getRequestDataType() {
		return requestDataType;
	}

	@JsonIgnore
	public void setRequestDataType(RequestDataType requestDataType) {
		this.requestDataType = requestDataType;
	}

	@JsonIgnore
	public IRubixService getRubixService() {
		return rubixService;
	}

	@JsonIgnore
	public void setRubixService(IRubixService rubixService) {
		this.rubixService = rubixService;
	}

	/**
	 * The query whose result is exported.
	 */
	@JsonIgnore
	@Override
	public Object[] getInputData() {
		return new Object[] { queryRequest };
	}
}
