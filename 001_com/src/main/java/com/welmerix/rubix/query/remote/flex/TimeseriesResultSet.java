/*
 * Holds one row as a list of dimension strings plus one value list per measure, kept as Objects;
 * getMeasures builds a fresh Double copy of them, while getGenericMeasures returns the stored
 * lists themselves. Equality and hash code cover both lists.
 */
package com.welmerix.rubix.query.remote.flex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One time series row as a client gets it: dimension values as strings in record and, per response
 * measure, its values at the response timestamps.
 */
public class TimeseriesResultSet implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<String> record;

	private List<List<Object>> measures;

	public TimeseriesResultSet() {
	}

	public TimeseriesResultSet(List<String> record, List<List<Object>> measures) {
		super();
		this.record = record;
		this.measures = measures;
	}

	public List<String> getRecord() {
		return record;
	}

	public void setRecord(List<String> record) {
		this.record = record;
	}

	public List<List<Double>> getMeasures() {
		// Every value must be a number or null.
		List<List<Double>> doubleMeasures = new ArrayList<List<Double>>();
		// Each call builds new lists, so changes to the result never reach the stored measures;
		// measures must be set first, and a non-Number element throws ClassCastException.
		for(List<Object> values : measures) {
			List<Double> doubleValues = new ArrayList<Double>();
			for(Object obj : values) {
				// An Integer 5 becomes 5.0 and a Long 7 becomes 7.0; null stays null, so a gap
				// keeps its index position.
				doubleValues.add(obj == null ? null : ((Number) obj).doubleValue());
			}
			doubleMeasures.add(doubleValues);
		}
		return doubleMeasures;
	}

	public List<List<Object>> getGenericMeasures() {
		return measures;
	}

	public void setMeasures(List<List<Object>> measures) {
		this.measures = measures;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((measures == null) ? 0 : measures.hashCode());
		result = prime * result + ((record == null) ? 0 : record.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		TimeseriesResultSet other = (TimeseriesResultSet) obj;
		// Stored Objects are compared as they are, so an Integer 5 and a Double 5.0 at the same
		// place make rows unequal, although getMeasures returns the same for both.
		return (measures == null ? other.measures == null : measures.equals(other.measures))
				&& (record == null ? other.record == null : record.equals(other.record));
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("TimeseriesResultSet [measures=");
		// toString shows at most 10 entries of each list.
		builder.append(measures != null ? measures
				.subList(0, Math.min(measures.size(), 10)) : null);
		builder.append(", record=");
		builder.append(record != null ? record.subList(0,
				Math.min(record.size(), 10)) : null);
		builder.append("]");
		return builder.toString();
	}
}
