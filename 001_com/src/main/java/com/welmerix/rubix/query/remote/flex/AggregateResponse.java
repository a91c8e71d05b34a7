package com.welmerix.rubix.query.remote.flex;

import com.welmerix.rubix.query.data.Table;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * An aggregate answer as a client gets it: the names of the response dimensions and measures, one
 * result set per row, and the number of rows the whole answer has.
 */
public class AggregateResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<AggregateResultSet> results;

	private List<String> responseDimensions;

	private List<String> responseMeasures;

	private int totalRecords;

	public AggregateResponse() {
	}

	public AggregateResponse(List<AggregateResultSet> results, List<String> responseDimensions,
			List<String> responseMeasures, int totalRecords) {
		this.results = results;
		this.responseDimensions = responseDimensions;
		this.responseMeasures = responseMeasures;
		this.totalRecords = totalRecords;
	}

	/**
	 * Builds the response to a request from a table keyed by row number and column name, as the SQL
	 * engine returns it. Rows are taken in row-key order; each record holds the request's response
	 * dimensions and each measure list its response measures, in request order. A column the table
	 * lacks gives null.
	 */
	public static <R extends Comparable<R>> AggregateResponse fromRequestAndTable(QueryRequest request, Table<R, String, Object> table) {
		List<String> dimensions = request.getResponseDimensions() != null ? request.getResponseDimensions() : new ArrayList<String>();
		List<String> measures = request.getResponseMeasures() != null ? request.getResponseMeasures() : new ArrayList<String>();
		List<AggregateResultSet> results = new ArrayList<AggregateResultSet>();
		for (R row : new TreeSet<R>(table.rowKeySet())) {
			List<Object> record = new ArrayList<Object>();
			for (String dimension : dimensions) {
				record.add(table.containsColumn(dimension) ? table.get(row, dimension) : null);
			}
			List<Object> measureValues = new ArrayList<Object>();
			for (String measure : measures) {
				measureValues.add(table.containsColumn(measure) ? table.get(row, measure) : null);
			}
			results.add(new AggregateResultSet(record, measureValues));
		}
		return new AggregateResponse(results, new ArrayList<String>(dimensions), new ArrayList<String>(measures), results.size());
	}

	public List<AggregateResultSet> getResults() {
		return results;
	}

	public void setResults(List<AggregateResultSet> results) {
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

	public int getTotalRecords() {
		return totalRecords;
	}

	public void setTotalRecords(int totalRecords) {
		this.totalRecords = totalRecords;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((responseDimensions == null) ? 0 : responseDimensions.hashCode());
		result = prime * result + ((responseMeasures == null) ? 0 : responseMeasures.hashCode());
		result = prime * result + ((results == null) ? 0 : results.hashCode());
		result = prime * result + totalRecords;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		AggregateResponse other = (AggregateResponse) obj;
		return totalRecords == other.totalRecords
				&& (responseDimensions == null ? other.responseDimensions == null : responseDimensions.equals(other.responseDimensions))
				&& (responseMeasures == null ? other.responseMeasures == null : responseMeasures.equals(other.responseMeasures))
				&& (results == null ? other.results == null : results.equals(other.results));
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("AggregateResponse [responseDimensions=");
		builder.append(responseDimensions);
		builder.append(", responseMeasures=");
		builder.append(responseMeasures);
		builder.append(", results=");
		// At most 10 result rows are printed.
		builder.append(results != null ? results.subList(0, Math.min(results.size(), 10)) : null);
		builder.append(", totalRecords=");
		builder.append(totalRecords);
		builder.append("]");
		return builder.toString();
	}
}
