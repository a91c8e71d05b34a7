/*
 * Error codes for SqlException; each label equals the constant name, so toString and name agree.
 */
package com.welmerix.rubix.sql.exceptions;

public enum SqlExceptionConstants {

	SQL_TIMEOUT("SQL_TIMEOUT"),
	SQL_ERROR("SQL_ERROR");
	
	private String name;

	SqlExceptionConstants(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
