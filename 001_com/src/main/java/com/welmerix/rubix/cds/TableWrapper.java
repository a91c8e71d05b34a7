/*
 * Adds appending and merging of another table's rows to Table.
 */
package com.welmerix.rubix.cds;

public interface TableWrapper extends Table {

	public void appendTable(Table table);
	
	public void mergeTable(Table table);
}
