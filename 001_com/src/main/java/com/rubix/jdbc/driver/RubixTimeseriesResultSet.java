/*
 * Turns a time series response into the column types and row maps that GenericResultSet is built
 * from. The column types come first: dimensions as VARCHAR, then the timestamp as BIGINT, then
 * measures as DOUBLE. The rows are the response flattened, with one row for each pair of result
 * and timestamp.
 */
package com.rubix.jdbc.driver;

import com.welmerix.rubix.query.remote.flex.TimeseriesResponse;
import com.welmerix.rubix.query.remote.flex.TimeseriesResultSet;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A time series response as a JDBC result set: one row per result and timestamp, with the
 * response dimensions, the timestamp as column ts, and the response measures at that timestamp.
 */
public class RubixTimeseriesResultSet extends GenericResultSet {

	private static final long serialVersionUID = 1L;

	/** The column of the timestamp, named as a time series select names it. */
	public static final String TIMESTAMP_COLUMN = "ts";

	public RubixTimeseriesResultSet(TimeseriesResponse response) {
		super(rows(response), columns(response));
	}

	/**
	 * Column order is every dimension, then ts, then every measure. A null name list is skipped,
	 * so with no dimensions ts comes first. For example, dimensions [app] and measures [bytes]
	 * give app VARCHAR, ts BIGINT, bytes DOUBLE.
	 */
	private static LinkedHashMap<String, Integer> columns(TimeseriesResponse response) {
		LinkedHashMap<String, Integer> columns = new LinkedHashMap<String, Integer>();
		if (response.getResponseDimensions() != null) {
			for (String dimension : response.getResponseDimensions()) {
				columns.put(dimension, Types.VARCHAR);
			}
		}
		columns.put(TIMESTAMP_COLUMN, Types.BIGINT);
		if (response.getResponseMeasures() != null) {
			for (String measure : response.getResponseMeasures()) {
				columns.put(measure, Types.DOUBLE);
			}
		}
		return columns;
	}

	private static List<Map<String, Object>> rows(TimeseriesResponse response) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		// With no results or no timestamps the set has zero rows, but its columns are still built
		// from the names.
		if (response.getResults() == null || response.getTimestamps() == null) {
			return rows;
		}
		List<String> dimensions = response.getResponseDimensions();
		List<String> measures = response.getResponseMeasures();
		for (TimeseriesResultSet result : response.getResults()) {
			// Each result is expanded over every timestamp, so 2 results with 3 timestamps give 6
			// rows.
			for (int t = 0; t < response.getTimestamps().size(); t++) {
				Map<String, Object> row = new HashMap<String, Object>();
				if (dimensions != null && result.getRecord() != null) {
					// Record values pair with dimension names by position and stop at the shorter
					// list, so a missing value leaves that key out of the row map.
					for (int i = 0; i < dimensions.size() && i < result.getRecord().size(); i++) {
						row.put(dimensions.get(i), result.getRecord().get(i));
					}
				}
				row.put(TIMESTAMP_COLUMN, response.getTimestamps().get(t));
				if (measures != null && result.getGenericMeasures() != null) {
					for (int i = 0; i < measures.size() && i < result.getGenericMeasures().size(); i++) {
						List<Object> values = result.getGenericMeasures().get(i);
						// getGenericMeasures holds one value list per measure, indexed by
						// timestamp. A null list, or one shorter than the timestamps, gives null.
						// For example, values [5, 7] with 3 timestamps give null at t = 2.
						row.put(measures.get(i), values != null && t < values.size() ? values.get(t) : null);
					}
				}
				rows.add(row);
			}
		}
		return rows;
	}
}
