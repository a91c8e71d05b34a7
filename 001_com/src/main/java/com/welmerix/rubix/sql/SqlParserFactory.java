/*
 * Parses the SQL once with JSqlParser to choose which ISqlParser implementation will handle it,
 * returning a new parser on each call. The choice depends only on the FROM item, the select list
 * and whether there is a WHERE clause. The returned parser is given the SQL again through its own
 * methods.
 */
package com.welmerix.rubix.sql;

import com.welmerix.rubix.exceptions.RubixExceptionConstants;

import java.io.StringReader;
import java.util.regex.Pattern;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserManager;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rubix.exception.RubixException;

public class SqlParserFactory {

	/**
	 * One manager serves every call to getParser.
	 */
	static CCJSqlParserManager pm = new CCJSqlParserManager();
	private static Logger logger = LoggerFactory.getLogger(SqlParserFactory.class);

	public static ISqlParser getParser(String sql) {
		Statement statement;
		PlainSelect plain;
		try {
			statement = pm.parse(new StringReader(sql));
			// A non-SELECT statement or a non-plain select body fails this cast with
			// ClassCastException, which is reported as a malformed request.
			plain = (PlainSelect) ((Select) statement).getSelectBody();
		} catch (JSQLParserException | ClassCastException e) {
			logger.error("Invalid sql query :{}",sql);
			throw new IllegalArgumentException(new RubixException(RubixExceptionConstants.MALFORMED_REQUEST.name(),"Invalid sql query "+sql));
		}
		// The generic parser is picked for either availability table, a first select item of *, or
		// a first item containing "timestamp" in any case. For example, SELECT timestamp, bytes
		// FROM cube1 WHERE x = 1 goes to GenericSqlQueryParser.
		if (plain.getFromItem().toString().equalsIgnoreCase("insta_data_availability") ||
		        plain.getFromItem().toString().equalsIgnoreCase("rubix_data_availability") ||
				plain.getSelectItems().get(0).toString().equals("*") ||
				Pattern.compile(Pattern.quote(ISqlConstants.TIMESTAMP), Pattern.CASE_INSENSITIVE).matcher(plain.getSelectItems().get(0).toString()).find()) {
			return new GenericSqlQueryParser();
		} else if (plain.getFromItem().toString().equalsIgnoreCase("search")
				|| ((plain.getSelectItems().size() == 1) && plain.getWhere() == null)) {
			return new SelectSearchSqlParser();
		} else {
			return new SelectRubixSqlParser();
		}
	}
	
}
