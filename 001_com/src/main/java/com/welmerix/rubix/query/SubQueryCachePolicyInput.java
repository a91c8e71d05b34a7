/*
 * Bundles what is known about one cached sub-query result: the request and sub-query filter taken
 * from its cache key, the cached aggregate table, whether it is the top query, and how many keys
 * were present in the cache. The constructor unpacks the key, so the key must be non-null; the
 * other values are stored as given.
 */
package com.welmerix.rubix.query;

import com.welmerix.rubix.query.data.AggregateTableData;

import java.io.Serializable;

public class SubQueryCachePolicyInput implements Serializable {
	
	private static final long serialVersionUID = 1911435254017948463L;
	
	private IQueryRequest queryRequest;
	private SubQueryFilter subQueryFilter;
	private boolean isTopQuery;
	private int noOfKeysPresentInCache;
	private AggregateTableData responseTableData;
	
	public SubQueryCachePolicyInput(){
	}
	
	/**
	 * The key's request and filter are stored as references, not copied, so later changes to them
	 * show through this object.
	 */
	public SubQueryCachePolicyInput(CachedQueryRequestKey key, AggregateTableData value, boolean isTopQuery, int noOfKeysPresentInCache){
		
		this.queryRequest = key.getQueryRequest();
		this.subQueryFilter = key.getSubQueryFilter();
		this.isTopQuery = isTopQuery;
		// The count is stored as passed in; this class does not look at the cache itself.
		this.noOfKeysPresentInCache=noOfKeysPresentInCache;
		this.responseTableData = value;
		
	}
	
	public IQueryRequest getQueryRequest() {
		return queryRequest;
	}
	public void setQueryRequest(IQueryRequest queryRequest) {
		this.queryRequest = queryRequest;
	}
	public SubQueryFilter getSubQueryFilter() {
		return subQueryFilter;
	}
	public void setSubQueryFilter(SubQueryFilter subQueryFilter) {
		this.subQueryFilter = subQueryFilter;
	}
	public boolean isTopQuery() {
		return isTopQuery;
	}
	public void setTopQuery(boolean isTopQuery) {
		this.isTopQuery = isTopQuery;
	}
	public int getNoOfKeysPresentInCache() {
		return noOfKeysPresentInCache;
	}
	public void setNoOfKeysPresentInCache(int noOfKeysPresentInCache) {
		this.noOfKeysPresentInCache = noOfKeysPresentInCache;
	}
	public AggregateTableData getResponseTableData() {
		return responseTableData;
	}
	public void setResponseTableData(AggregateTableData responseTableData) {
		this.responseTableData = responseTableData;
	}
	
	
}
