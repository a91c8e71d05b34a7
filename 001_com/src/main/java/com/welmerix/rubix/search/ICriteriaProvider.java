package com.welmerix.rubix.search;

import java.util.List;

/* This interface contains all filters applied to search results by system. */
public interface ICriteriaProvider {

	/**
	 * Each inner list is one group of criteria. An empty outer list adds nothing.
	 */
	public List<List<SearchCriterion>> getAdditionalCriteria(SearchRequest searchRequest);
}
