/*
 * Holds the IndexedTable result of a request; iterator hands skip and needed straight to that
 * table, so a table must be set before paging.
 */
package com.welmerix.rubix.workflow;

import com.welmerix.rubix.core.IRecord;

public class Response implements IResponse {

	protected IndexedTable table;

	@Override
	public IRecord iterator(int skip, int needed) {
		return table.iterator(skip, needed);
	}
	
	@Override
	public IndexedTable getTable() {
		return table;
	}
	
	@Override
	public void setTable(IndexedTable table) {
		this.table = table;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Response [table=");
		builder.append(table);
		builder.append("]");
		return builder.toString();
	}
}
