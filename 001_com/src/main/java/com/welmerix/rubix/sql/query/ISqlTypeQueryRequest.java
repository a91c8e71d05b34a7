package com.welmerix.rubix.sql.query;

import com.welmerix.rubix.workflow.RequestDataType;

import java.util.List;

/**
 * Timeout is in seconds, and 0 means no limit. The column name list holds requested dimensions and
 * measures in their original case, used to rename result columns.
 */
public interface ISqlTypeQueryRequest {

	/**
 	* Allow to get requestDataType
 	*
 	* @param N/A
 	* @return RequestDataType
 	* @throws N/A 
 	*/
	public RequestDataType getRequestDataType();
	
	/**
 	* Allow to set requestDataType
 	*
 	* @param RequestDataType
 	* @return N/A
 	* @throws N/A 
 	*/
	public void setRequestDataType(RequestDataType requestDataType);
	
	/**
 	* Allow to get origialColumnNamesWithCase
 	*
 	* @param N/A
 	* @return List<String>
 	* @throws N/A 
 	*/
	public List<String> getOrigialColumnNamesWithCase();
	
	/**
 	* Allow to set origialColumnNamesWithCase
 	*
 	* @param List<String>
 	* @return N/A
 	* @throws N/A 
 	*/
	public void setOrigialColumnNamesWithCase(List<String> origialColumnNamesWithCase);

	/**
 	* Allow to get query
 	*
 	* @param N/A
 	* @return String
 	* @throws N/A 
 	*/
	public String getQuery();
	
	/**
 	* Allow to set query
 	*
 	* @param String
 	* @return N/A
 	* @throws N/A 
 	*/
	public void setQuery(String query);
	
	/**
 	* Allow to get timeout
 	*
 	* @param N/A
 	* @return int
 	* @throws N/A 
 	*/
	public int getTimeout();
	
	/**
 	* Allow to set timeout
 	*
 	* @param int
 	* @return N/A
 	* @throws N/A 
 	*/
	public void setTimeout(int timeout);
}
