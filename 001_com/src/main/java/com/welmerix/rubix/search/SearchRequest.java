/*
 * Carries one search's inputs as a mutable serializable bean. The copy constructor yields lists
 * and criteria that can be changed without touching the source. Equality covers all seven fields,
 * though toString leaves out the cube context dimensions.
 */
package com.welmerix.rubix.search;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A search for the dimension value combinations that meet some criteria in a time range: which
 * dimensions to answer with, the criteria, and at most limit rows (0: no limit).
 */
public class SearchRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	private SearchCriteria searchCriteria;
	private List<String> responseDimensions;
	/**
	 * Compared and hashed like the other fields but not printed by toString, so two requests that
	 * log alike may still be unequal.
	 */
	private List<String> cubeContextDimensions;
	private long startTime;
	private long endTime;
	private long timeGranularity;
	private int limit;

	public SearchRequest() {
	}

	/**
	 * Leaves cubeContextDimensions null and limit 0.
	 */
	public SearchRequest(SearchCriteria searchCriteria, List<String> responseDimensions, long startTime, long endTime,
			long timeGranularity) {
		this.searchCriteria = searchCriteria;
		this.responseDimensions = responseDimensions;
		this.startTime = startTime;
		this.endTime = endTime;
		this.timeGranularity = timeGranularity;
	}

	public SearchRequest(SearchRequest searchRequest) {
		// Goes through the SearchCriteria copy constructor, which rebuilds the legacy list and
		// each inner list, so edits to the copy's lists stay local; the SearchCriterion objects in
		// them are shared.
		this.searchCriteria = searchRequest.searchCriteria == null ? null : new SearchCriteria(searchRequest.searchCriteria);
		// A null list stays null instead of becoming empty, which keeps equals between source and
		// copy true.
		this.responseDimensions = searchRequest.responseDimensions == null ? null : new ArrayList<String>(searchRequest.responseDimensions);
		this.cubeContextDimensions = searchRequest.cubeContextDimensions == null ? null : new ArrayList<String>(searchRequest.cubeContextDimensions);
		this.startTime = searchRequest.startTime;
		this.endTime = searchRequest.endTime;
		this.timeGranularity = searchRequest.timeGranularity;
		this.limit = searchRequest.limit;
	}

	public SearchCriteria getSearchCriteria() {
		return searchCriteria;
	}

	public void setSearchCriteria(SearchCriteria searchCriteria) {
		this.searchCriteria = searchCriteria;
	}

	public List<String> getResponseDimensions() {
		return responseDimensions;
	}

	public void setResponseDimensions(List<String> responseDimensions) {
		this.responseDimensions = responseDimensions;
	}

	public List<String> getCubeContextDimensions() {
		return cubeContextDimensions;
	}

	public void setCubeContextDimensions(List<String> cubeContextDimensions) {
		this.cubeContextDimensions = cubeContextDimensions;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public long getTimeGranularity() {
		return timeGranularity;
	}

	public void setTimeGranularity(long timeGranularity) {
		this.timeGranularity = timeGranularity;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((cubeContextDimensions == null) ? 0 : cubeContextDimensions.hashCode());
		// Folds the long into an int by xoring its high half into its low half; for endTime
		// 4294967297, which is 2^32 + 1, the high 1 cancels the low 1 and the term adds 0.
		result = prime * result + (int) (endTime ^ (endTime >>> 32));
		result = prime * result + limit;
		result = prime * result + ((responseDimensions == null) ? 0 : responseDimensions.hashCode());
		// SearchCriteria hashes and compares only its criteria lists and not its sort order, so
		// requests that differ only in sort order are equal.
		result = prime * result + ((searchCriteria == null) ? 0 : searchCriteria.hashCode());
		result = prime * result + (int) (startTime ^ (startTime >>> 32));
		result = prime * result + (int) (timeGranularity ^ (timeGranularity >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		SearchRequest other = (SearchRequest) obj;
		// The primitive fields are compared first, so unequal times or limits return false before
		// any list is walked.
		return startTime == other.startTime && endTime == other.endTime && timeGranularity == other.timeGranularity
				&& limit == other.limit
				&& (cubeContextDimensions == null ? other.cubeContextDimensions == null : cubeContextDimensions.equals(other.cubeContextDimensions))
				&& (responseDimensions == null ? other.responseDimensions == null : responseDimensions.equals(other.responseDimensions))
				&& (searchCriteria == null ? other.searchCriteria == null : searchCriteria.equals(other.searchCriteria));
	}

	@Override
	public String toString() {
		return "SearchRequest [searchCriteria=" + searchCriteria + ", responseDimensions=" + responseDimensions
				+ ", startTime=" + startTime + ", endTime=" + endTime + ", timeGranularity=" + timeGranularity
				+ ", limit=" + limit + "]";
	}
}
