/*
 * Bundles a time series answer into four serializable lists: the no-argument constructor leaves
 * them null, and the full constructor and setters store the given lists, which the getters return
 * as they are, so callers share them. Equality and hash code cover all four lists, and toString
 * prints a bounded view of the long ones.
 */
package com.welmerix.rubix.query.remote.flex;

import java.io.Serializable;
import java.util.List;

/**
 * A time series answer as a client gets it: the names of the response dimensions and measures, the
 * timestamps, and one result set per row holding each measure's values at those timestamps.
 */
public class TimeseriesResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<TimeseriesResultSet> results;

	private List<String> responseDimensions;

	private List<String> responseMeasures;

	private List<Long> timestamps;

	public TimeseriesResponse() {
	}

	/**
	 * The lists are stored by reference, not copied, so later changes by the caller show in this
	 * response and in its hash code.
	 */
	public TimeseriesResponse(List<TimeseriesResultSet> results, List<String> responseDimensions,
			List<String> responseMeasures, List<Long> timestamps) {
		this.results = results;
		this.responseDimensions = responseDimensions;
		this.responseMeasures = responseMeasures;
		this.timestamps = timestamps;
	}

	public List<TimeseriesResultSet> getResults() {
		return results;
	}

	public void setResults(List<TimeseriesResultSet> results) {
		this.results = results;
	}

	public List<String> getResponseDimensions() {
		return responseDimensions;
	}

	public void setResponseDimensions(List<String> responseDimensions) {
		this.responseDimensions = responseDimensions;
	}

	public List<String> getResponseMeasures() {
		return responseMeasures;
	}

	public void setResponseMeasures(List<String> responseMeasures) {
		this.responseMeasures = responseMeasures;
	}

	public List<Long> getTimestamps() {
		return timestamps;
	}

	public void setTimestamps(List<Long> timestamps) {
		this.timestamps = timestamps;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((responseDimensions == null) ? 0 : responseDimensions.hashCode());
		result = prime * result + ((responseMeasures == null) ? 0 : responseMeasures.hashCode());
		// List.hashCode walks every element, so hashing a large response visits each result set
		// and, through its own hashCode, each measure value.
		result = prime * result + ((results == null) ? 0 : results.hashCode());
		result = prime * result + ((timestamps == null) ? 0 : timestamps.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		TimeseriesResponse other = (TimeseriesResponse) obj;
		// List.equals is order-sensitive: two responses with the same rows in another order are
		// not equal.
		return (responseDimensions == null ? other.responseDimensions == null : responseDimensions.equals(other.responseDimensions))
				&& (responseMeasures == null ? other.responseMeasures == null : responseMeasures.equals(other.responseMeasures))
				&& (results == null ? other.results == null : results.equals(other.results))
				&& (timestamps == null ? other.timestamps == null : timestamps.equals(other.timestamps));
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("TimeseriesResponse [responseDimensions=");
		builder.append(responseDimensions);
		builder.append(", responseMeasures=");
		builder.append(responseMeasures);
		builder.append(", timestamps=");
		// At most 10 timestamps and 10 result rows are printed.
		builder.append(timestamps != null ? timestamps.subList(0, Math.min(timestamps.size(), 10)) : null);
		builder.append(", results=");
		// subList(0, min(size, 10)) keeps short lists whole and cuts long ones: 3 rows print all
		// 3, 25 print the first 10, an empty list prints [] and a null one prints null.
		builder.append(results != null ? results.subList(0, Math.min(results.size(), 10)) : null);
		builder.append("]");
		return builder.toString();
	}
}
