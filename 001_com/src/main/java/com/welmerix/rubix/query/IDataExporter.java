package com.welmerix.rubix.query;

/**
 * The Interface IDataExporter.
 */
public interface IDataExporter {

	/**
	 * Export result to file.
	 *
	 * @param request the request
	 * @return the data export response
	 */
	public IDataExportResponse exportToFile(IDataExportRequest request);
}
