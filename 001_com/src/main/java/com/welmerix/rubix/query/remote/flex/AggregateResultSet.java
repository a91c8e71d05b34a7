/*
 * Keeps one result row as two lists, the dimension values and the measure values, and hands the
 * measures out either as stored or as doubles. Equality and hashing follow both lists element by
 * element, so two rows built from equal values match, and toString keeps long rows short.
 */
package com.welmerix.rubix.query.remote.flex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One result row as a client gets it: dimension values in record and measure values in measures,
 * each in response order.
 */
public class AggregateResultSet implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<Object> record;

	private List<Object> measures;

	/**
	 * Leaves both lists null; measures must be set before getMeasures is called, since that method
	 * iterates the list.
	 */
	public AggregateResultSet() {
	}

	public AggregateResultSet(List<Object> record, List<Object> measures) {
		super();
		this.record = record;
		this.measures = measures;
	}

	public List<Object> getRecord() {
		return record;
	}

	public void setRecord(List<Object> record) {
		this.record = record;
	}

	public List<Double> getMeasures() {
		// Every measure must be a number or null.
		List<Double> doubleMeasures = new ArrayList<Double>();
		for(Object obj : measures) {
			// Each Number is widened through doubleValue, e.g. Integer 3 gives 3.0 and Long 7
			// gives 7.0; any other type throws ClassCastException, and a new list is built on each
			// call.
			doubleMeasures.add(obj == null ? null : ((Number) obj).doubleValue());
		}
		return doubleMeasures;
	}


	/**
	 * Returns the stored list itself, so changes made to it change this row.
	 */
	public List<Object> getGenericMeasures() {
		return measures;
	}

	public void setMeasures(List<Object> measures) {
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
		AggregateResultSet other = (AggregateResultSet) obj;
		return (measures == null ? other.measures == null : measures.equals(other.measures))
				&& (record == null ? other.record == null : record.equals(other.record));
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("AggregateResultSet [measures=");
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
