/*
 * Supplies the ISqlProcessor that SqlService applies around each aggregate query.
 */
package com.welmerix.rubix.sql.core;

public interface ISqlGenericConfig {

	public ISqlProcessor getSqlProcessor();
}
