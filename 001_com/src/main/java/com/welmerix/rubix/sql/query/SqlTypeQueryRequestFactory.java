/*
 * Creates a HiveSqlQueryRequest when the engine property equals hive exactly, case included, and
 * returns null for any other value.
 */
package com.welmerix.rubix.sql.query;

import com.welmerix.rubix.configuration.RubixProperties;

public class SqlTypeQueryRequestFactory {
	
	public static ISqlTypeQueryRequest getSqlTypeQueryRequest() {
		if(RubixProperties.SqlQueryEngine.getValue().equals("hive")) {
			return new HiveSqlQueryRequest();
		}
		return null;
	}
}
