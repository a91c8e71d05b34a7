package com.welmerix.rubix.query;

import java.util.ArrayList;
import java.util.List;

/**
 * One time series row: dimension values in record and, per response measure, the list of its
 * values at the response timestamps, each in response order.
 */
public class TimeseriesResultSet {

	private List<Object> record;

	private List<List<Object>> measures;

	@SuppressWarnings("unchecked")
	public TimeseriesResultSet(List<Object> record, List<? extends Object> measures) {
		super();
		this.record = record;
		// Each element is the value list of one measure.
		this.measures = (List<List<Object>>) measures;
	}

	public List<Object> getRecord() {
		return record;
	}

	public void setRecord(List<Object> record) {
		this.record = record;
	}

	public List<List<Double>> getMeasures() {
		// Every value must be a Double or null, or the cast throws ClassCastException.
		List<List<Double>> doubleMeasures = new ArrayList<List<Double>>();
		for(List<Object> values : measures) {
			List<Double> doubleValues = new ArrayList<Double>();
			for(Object obj : values) {
				doubleValues.add((Double)obj);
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
