/*
 * Key for a cached query result, built from the request data type, the query request and a
 * sub-query filter. equals and hashCode both cover all three fields and treat two null fields as
 * equal, so keys built from equal parts find the same cache entry.
 */
package com.welmerix.rubix.query.remote.flex;

import com.welmerix.rubix.query.SubQueryFilter;
import com.welmerix.rubix.workflow.RequestDataType;

import java.io.Serializable;

public class CachedQueryRequestKey implements Serializable {
	
	private RequestDataType requestDataType;
	
	private QueryRequest queryRequest;
	
	private SubQueryFilter subQueryFilter;

	
	public CachedQueryRequestKey(RequestDataType requestDataType, QueryRequest queryRequest, SubQueryFilter subQueryFilter) {
		this.requestDataType = requestDataType;
		this.queryRequest = queryRequest;
		this.subQueryFilter = subQueryFilter;
	}

	/**
	 * @return the requestDataType
	 */
	public RequestDataType getRequestDataType() {
		return requestDataType;
	}

	/**
	 * @return the queryRequest
	 */
	public QueryRequest getQueryRequest() {
		return queryRequest;
	}

	/**
	 * @param queryRequest the queryRequest to set
	 */
	public void setQueryRequest(QueryRequest queryRequest) {
		// Both setters change fields that hashCode uses, so a key must not be changed while it is
		// held in a hash-based map or set, or lookups will miss it.
		this.queryRequest = queryRequest;
	}

	/**
	 * @return the subQueryFilter
	 */
	public SubQueryFilter getSubQueryFilter() {
		return subQueryFilter;
	}

	/**
	 * @param subQueryFilter the subQueryFilter to set
	 */
	public void setSubQueryFilter(SubQueryFilter subQueryFilter) {
		this.subQueryFilter = subQueryFilter;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("CachedQueryRequestKey [requestDataType=");
		builder.append(requestDataType);
		builder.append(", queryRequest=");
		builder.append(queryRequest);
		builder.append(", subQueryFilter=");
		builder.append(subQueryFilter);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Example: with all three fields null, the result is 31, then 961, then 29791.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((requestDataType == null) ? 0 : requestDataType.hashCode());
		result = prime * result
				+ ((queryRequest == null) ? 0 : queryRequest.hashCode());
		result = prime
				* result
				+ ((subQueryFilter == null) ? 0 : subQueryFilter.hashCode());
		return result;
	}

	/**
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing getClass means a subclass instance never equals a CachedQueryRequestKey, which
		// keeps equals symmetric.
		if (getClass() != obj.getClass())
			return false;
		CachedQueryRequestKey other = (CachedQueryRequestKey) obj;
		if (requestDataType == null) {
			if (other.requestDataType != null)
				return false;
		} else if (!requestDataType.equals(other.requestDataType))
			return false;
		if (queryRequest == null) {
			if (other.queryRequest != null)
				return false;
		} else if (!queryRequest.equals(other.queryRequest))
			return false;
		if (subQueryFilter == null) {
			if (other.subQueryFilter != null)
				return false;
		} else if (!subQueryFilter.equals(other.subQueryFilter))
			return false;
		return true;
	}
}
