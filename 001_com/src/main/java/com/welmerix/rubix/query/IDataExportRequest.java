package com.welmerix.rubix.query;

/**
 * IDataExportRequest is the medium through which a user can pass the 
 * data for which it needs to be exported to file.
 */
public interface IDataExportRequest {

	/**
	 * @return the input data
	 */
	public Object[] getInputData();
}
