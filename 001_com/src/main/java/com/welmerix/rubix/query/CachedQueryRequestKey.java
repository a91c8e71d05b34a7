/*
 * Pairs a request with its filter so that both decide a cache hit: two keys match only when both
 * parts are equal. The fields are final, but the constructor keeps the given objects without
 * copying them, so changing one after the key is stored changes its hash.
 */
package com.welmerix.rubix.query;

import java.io.Serializable;

/**
 * Key of the sub-query cache of DataService: a core request and the sub-query filter it runs under.
 * The equals and hashCode methods compare both fields and accept nulls.
 */
public class CachedQueryRequestKey implements Serializable {

	private static final long serialVersionUID = 1L;

	private final IQueryRequest queryRequest;

	private final SubQueryFilter subQueryFilter;

	public CachedQueryRequestKey(IQueryRequest queryRequest, SubQueryFilter subQueryFilter) {
		this.queryRequest = queryRequest;
		this.subQueryFilter = subQueryFilter;
	}

	/**
	 * @return the queryRequest
	 */
	public IQueryRequest getQueryRequest() {
		return queryRequest;
	}

	/**
	 * @return the subQueryFilter
	 */
	public SubQueryFilter getSubQueryFilter() {
		return subQueryFilter;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("CachedQueryRequestKey [queryRequest=");
		builder.append(queryRequest);
		builder.append(", subQueryFilter=");
		builder.append(subQueryFilter);
		builder.append("]");
		return builder.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A 31-based fold with null counted as 0: with both fields null the hash is 31 * (31 * 1 +
		// 0) + 0 = 961.
		result = prime * result
				+ ((queryRequest == null) ? 0 : queryRequest.hashCode());
		result = prime
				* result
				+ ((subQueryFilter == null) ? 0 : subQueryFilter.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The class must match exactly, so a subclass key never equals a key of this class.
		if (getClass() != obj.getClass())
			return false;
		CachedQueryRequestKey other = (CachedQueryRequestKey) obj;
		// A null part matches only another null part.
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
