/*
 * A mutable pair of an ISearchTable and a long time granularity. It is set through the constructor
 * or the setters, and neither value is checked here.
 */
package com.welmerix.rubix.search;

public class SearchTableConfiguration {

	private ISearchTable searchTable;
	private long timeGranularity;
	
	
	
	public SearchTableConfiguration(ISearchTable searchTable,
			long timeGranularity) {
		this.searchTable = searchTable;
		this.timeGranularity = timeGranularity;
	}
	
	public void setSearchTable(ISearchTable searchTable) {
		this.searchTable = searchTable;
	}
	
	public ISearchTable getSearchTable() {
		return this.searchTable;
	}
	
	public void setTimeGranularity(long timeGranularity) {
		this.timeGranularity = timeGranularity;
	}
	
	public long getTimeGranularity() {
		return this.timeGranularity;
	}
}
