package com.welmerix.rubix.query;

import java.io.InputStream;

/**
 * An exported file: its type ("zip" or "csv") and a stream of its content.
 */
public class DataExportResponse implements IDataExportResponse {

	private final String fileType;

	private final InputStream inputStream;

	public DataExportResponse(String fileType, InputStream inputStream) {
		this.fileType = fileType;
		this.inputStream = inputStream;
	}

	public String getFileType() {
		return fileType;
	}

	public InputStream getInputStream() {
		return inputStream;
	}
}
