/*
 * Runs one SQL request and returns rows keyed by row number and column name.
 */
package com.welmerix.rubix.sql.query;

import com.welmerix.rubix.query.data.Table;

public interface ISqlQueryExecutor {

	public Table<Integer, String, Object> executeQuery(ISqlTypeQueryRequest queryRequest);

}
