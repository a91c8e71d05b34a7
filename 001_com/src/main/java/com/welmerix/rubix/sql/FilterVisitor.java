/*
 * Base for expression visitors that write a parsed filter into a QueryRequest; subclasses share
 * the request and time zone given here, and visitFilter is their entry point.
 */
package com.welmerix.rubix.sql;

import com.welmerix.rubix.query.remote.flex.QueryRequest;

import net.sf.jsqlparser.expression.Parenthesis;

public abstract class FilterVisitor extends AbstractExpressionVisitor {

	protected QueryRequest request;
	
	protected String timeZone;
	
	public FilterVisitor(QueryRequest request, String timeZone) {
		 this.request = request;
		 this.timeZone = timeZone;
	}
	
	public abstract void visitFilter(Parenthesis parenthesis);
	
}
