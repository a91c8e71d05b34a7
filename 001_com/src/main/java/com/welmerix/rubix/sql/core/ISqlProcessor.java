/*
 * Rewrites a query before it runs and adjusts its result table afterwards.
 */
package com.welmerix.rubix.sql.core;

import com.welmerix.rubix.query.data.Table;

public interface ISqlProcessor {

	public ISqlInputConfig processInputSqlQuery(String query);
	
	public Table processOutputResult(Table table, ISqlInputConfig config);
	
}
