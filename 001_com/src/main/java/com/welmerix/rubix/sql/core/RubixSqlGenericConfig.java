package com.welmerix.rubix.sql.core;

/**
 * The application's SQL generic config: its queries and result tables go through
 * RubixSqlProcessor.
 */
public class RubixSqlGenericConfig extends AbstractSqlGenericConfig {

	private final ISqlProcessor sqlProcessor = new RubixSqlProcessor();

	@Override
	public ISqlProcessor getSqlProcessor() {
		return sqlProcessor;
	}

}
