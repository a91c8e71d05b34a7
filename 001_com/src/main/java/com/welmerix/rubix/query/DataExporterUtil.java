package com.welmerix.rubix.query;

/**
 * Chooses the exporter for a file type. Every type is written as CSV; "zip" zips that CSV.
 */
public class DataExporterUtil {

	private DataExporterUtil() {
	}

	public static IDataExporter getExporterInstance(String fileType) {
		return new CSVDataExporter();
	}
}
