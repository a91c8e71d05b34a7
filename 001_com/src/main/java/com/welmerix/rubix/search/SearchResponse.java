/*
 * Serializable holder for search results: dimensionNames gives the column names, and each inner
 * list of responses is one row whose values line up by position with those names.
 */
package com.welmerix.rubix.search;

import java.io.Serializable;
import java.util.List;

public class SearchResponse implements Serializable{
	
	private static final long serialVersionUID = -6814760797154764558L;

	private List<String> dimensionNames;
	
	private List<List<Object>> responses;

	public List<String> getDimensionNames() {
		return dimensionNames;
	}

	public void setDimensionNames(List<String> dimensionNames) {
		this.dimensionNames = dimensionNames;
	}

	public List<List<Object>> getResponses() {
		return responses;
	}

	public void setResponses(List<List<Object>> responses) {
		this.responses = responses;
	}

	@Override
	public String toString() {
	    // Only the first 10 names and the first 10 rows are printed, so large results stay short
	    // in logs; a null field prints as null.
	    return "SearchResponse [dimensionNames="
		    + ((dimensionNames != null) ? dimensionNames.subList(0, Math.min(
			    dimensionNames.size(), 10)) : null) + ", responses="
		    + ((responses != null) ? responses.subList(0, Math.min(responses.size(), 10))
			    : null) + "]";
	}
}
