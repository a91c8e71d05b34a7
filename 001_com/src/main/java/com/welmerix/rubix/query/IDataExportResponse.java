package com.welmerix.rubix.query;

/**
 * IDataExportResponse is just a marker interface for indicating 
 * a successful exporting of data to file.
 */
public interface IDataExportResponse {

	
}
