/*
 * Holds one result row: the dimension values in record and the measure values as untyped objects.
 * getMeasures gives a Double-typed copy of the measures.
 */
package com.welmerix.rubix.query;

import java.util.ArrayList;
import java.util.List;

public class AggregateResultSet {

	private List<Object> record;

	private List<Object> measures;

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
		// Every measure must be a Double or null, or the cast throws ClassCastException.
		List<Double> doubleMeasures = new ArrayList<Double>();
		for(Object obj : measures) {
			doubleMeasures.add((Double)obj);
		}
		return doubleMeasures;
	}
	
	/**
	 * Returns the stored list itself, so any change made through it reaches this row.
	 */
	public List<Object> getGenericMeasures() {
		return measures;
	}

	public void setMeasures(List<Object> measures) {
		this.measures = measures;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("AggregateResultSet [measures=");
		// Prints at most the first ten measures and the first ten record values. A null list
		// prints as null.
		builder.append(measures != null ? measures
				.subList(0, Math.min(measures.size(), 10)) : null);
		builder.append(", record=");
		builder.append(record != null ? record.subList(0,
				Math.min(record.size(), 10)) : null);
		builder.append("]");
		return builder.toString();
	}
}
