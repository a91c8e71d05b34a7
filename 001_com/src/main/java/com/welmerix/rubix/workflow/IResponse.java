/*
 * Holds an IndexedTable result and returns records over an index range.
 */
package com.welmerix.rubix.workflow;

import com.welmerix.rubix.core.IRecord;

public interface IResponse {

	public IRecord iterator(int startIndex, int endIndex);

	public IndexedTable getTable();

	public void setTable(IndexedTable table);
}
