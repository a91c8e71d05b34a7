/*
 * Mutable Hive query request holding the SQL text, the request data type, the requested column
 * names in their original casing, and a timeout in seconds.
 */
package com.welmerix.rubix.sql.query;

import com.welmerix.rubix.workflow.RequestDataType;

import java.util.List;

public class HiveSqlQueryRequest implements ISqlTypeQueryRequest {
	
	private String query;
	
	private RequestDataType requestDataType;
	
	private List<String> origialColumnNamesWithCase;
	
	private int timeoutSeconds;
	
	/**
	 * Leaves every field unset: the query and type are null, and the timeout is 0, which
	 * HiveQueryExecutor treats as no limit.
	 */
	public HiveSqlQueryRequest()
	{
		
	}
	
	/**
	 * The column names stay null and the timeout stays 0 until they are set.
	 */
	public HiveSqlQueryRequest(String query, RequestDataType requestDataType)
	{
		this.query = query;
		this.requestDataType = requestDataType;
	}
	
	/**
	 * Defaults to Aggregate, the only data type HiveQueryExecutor can turn into a table.
	 */
	public HiveSqlQueryRequest(String query) 
	{
		this(query, RequestDataType.Aggregate);
	}
	
	@Override
	public String getQuery() {
		return query;
	}

	@Override
	public void setQuery(String query) {
		this.query = query;
	}

	@Override
	public RequestDataType getRequestDataType() {
		return requestDataType;
	}

	@Override
	public void setRequestDataType(RequestDataType requestDataType) {
		this.requestDataType = requestDataType;
	}

	@Override
	public List<String> getOrigialColumnNamesWithCase() {
		return origialColumnNamesWithCase;
	}

	@Override
	public void setOrigialColumnNamesWithCase(List<String> origialColumnNamesWithCase) {
		this.origialColumnNamesWithCase = origialColumnNamesWithCase;
	}

	@Override
	public int getTimeout() {
		return timeoutSeconds;
	}

	@Override
	public void setTimeout(int timeoutSeconds) {
		this.timeoutSeconds = timeoutSeconds;
	}

}
