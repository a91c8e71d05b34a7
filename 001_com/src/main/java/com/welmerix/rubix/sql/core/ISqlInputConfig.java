/*
 * Holds the rewritten SQL to run; SqlService later passes it back with the results.
 */
package com.welmerix.rubix.sql.core;

public interface ISqlInputConfig {

	public String getModifiedQuery();
}
