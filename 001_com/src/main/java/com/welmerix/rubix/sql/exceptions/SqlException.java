/*
 * Rubix exception for SQL failures that carries an error code. The constructors taking a String
 * code and a message join them into one text, such as SQL_ERROR: bad column. The enum forms pass
 * the constant name and the message separately.
 */
package com.welmerix.rubix.sql.exceptions;

import rubix.exception.RubixException;

public class SqlException extends RubixException {
	
	private static final long serialVersionUID = -7098657559863210L;
	
	public SqlException(String code){
		super(code);
	}
	
	public SqlException(String code, Throwable cause){
		super(code, cause);
	}
	
	public SqlException(SqlExceptionConstants code, Throwable cause){
		super(code.name(), cause);
	}
	
	public SqlException(SqlExceptionConstants code, String message, Throwable cause){
		super(code.name(), message, cause);
	}
	
	public SqlException(String code, String message){
		super(code + ": "+ message);
	}

	public SqlException(String code, String message, Throwable cause){
		super(code + ": "+ message, cause);
	}
	

}
