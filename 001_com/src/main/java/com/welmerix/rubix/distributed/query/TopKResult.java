/*
 * Mutable holder that pairs a sub-query filter with a record count and a flag telling whether the
 * top-K outcome is valid; the constructor sets all three fields and the setters can replace them.
 */
package com.welmerix.rubix.distributed.query;

import com.welmerix.rubix.query.SubQueryFilter;

public class TopKResult {
	private SubQueryFilter filter;
	private int totalRecords;
	private boolean validTopK;
	
	public SubQueryFilter getFilter() {
		return filter;
	}
	public void setFilter(SubQueryFilter filter) {
		this.filter = filter;
	}
	public int getTotalRecords() {
		return totalRecords;
	}
	public void setTotalRecords(int totalRecords) {
		this.totalRecords = totalRecords;
	}
	public TopKResult( SubQueryFilter filter, int totalRecords, boolean validTopK) {
		super();
		this.filter = filter;
		this.totalRecords = totalRecords;
		this.validTopK = validTopK;
	}
	public boolean isValidTopK() {
		return validTopK;
	}
	public void setValidTopK(boolean validTopK) {
		this.validTopK = validTopK;
	}
}
