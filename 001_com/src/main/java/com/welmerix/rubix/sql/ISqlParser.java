/*
 * Contract for the parsers SqlParserFactory returns: build a query object from SQL, or run SQL and
 * return a serializable result.
 */
package com.welmerix.rubix.sql;

import java.io.Serializable;

import net.sf.jsqlparser.statement.select.SubSelect;

public interface ISqlParser {
	
	Object getQuery(String sqlQuery);
	
	Object getQuery(SubSelect subSelect);
	
	Serializable executeQuery(String sqlQuery);
	
	Serializable executeQuery(String sqlQuery,final String timeZone);
}
