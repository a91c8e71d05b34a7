package com.rubix.jdbc.driver;

import com.welmerix.rubix.query.remote.flex.AggregateResponse;
import com.welmerix.rubix.query.remote.flex.AggregateResultSet;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An aggregate response as a JDBC result set: one row per result, with the response dimensions
 * and then the response measures as columns.
 */
public class RubixAggregateResultSet extends GenericResultSet {

	private static final long serialVersionUID = 1L;

	public RubixAggregateResultSet(AggregateResponse response) {
		super(rows(response), columns(response));
	}

	private static LinkedHashMap<String, Integer> columns(AggregateResponse response) {
		LinkedHashMap<String, Integer> columns = new LinkedHashMap<String, Integer>();
		if (response.getResponseDimensions() != null) {
			for (String dimension : response.getResponseDimensions()) {
				columns.put(dimension, Types.VARCHAR);
			}
		}
		if (response.getResponseMeasures() != null) {
			for (String measure : response.getResponseMeasures()) {
				columns.put(measure, Types.DOUBLE);
			}
		}
		return columns;
	}

	private static List<Map<String, Object>> rows(AggregateResponse response) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		if (response.getResults() == null) {
			return rows;
		}
		for (AggregateResultSet result : response.getResults()) {
			Map<String, Object> row = new HashMap<String, Object>();
			put(row, response.getResponseDimensions(), result.getRecord());
			put(row, response.getResponseMeasures(), result.getGenericMeasures());
			rows.add(row);
		}
		return rows;
	}

	private static void put(Map<String, Object> row, List<String> names, List<Object> values) {
		if (names == null || values == null) {
			return;
		}
		for (int i = 0; i < names.size() && i < values.size(); i++) {
			row.put(names.get(i), values.get(i));
		}
	}
}
