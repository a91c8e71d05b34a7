package com.welmerix.rubix.sql.core;

import com.welmerix.rubix.query.data.Table;

/**
 * The application's SQL processor. The application's table on the SQL engine holds the cube's
 * columns under their own names, so a query runs as written and its result table is kept as the
 * engine returns it.
 */
public class RubixSqlProcessor implements ISqlProcessor {

	@Override
	public ISqlInputConfig processInputSqlQuery(final String query) {
		return new ISqlInputConfig() {
			@Override
			public String getModifiedQuery() {
				return query;
			}
		};
	}

	@Override
	public Table processOutputResult(Table table, ISqlInputConfig config) {
		return table;
	}

}
