/*
 * Post-processes a search response for a request and returns the filtered response.
 */
package com.welmerix.rubix.search;

public interface ISearchResponseFilter {

	public SearchResponse filter(SearchRequest searchRequest, SearchResponse aggregateResponse);
	
}
