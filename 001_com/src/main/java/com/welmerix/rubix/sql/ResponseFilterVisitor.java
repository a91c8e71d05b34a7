/*
 * Collects numeric comparisons from a parenthesized WHERE fragment into ResponseFilter objects and
 * stores them on the request. visitFilter sends the inner expression through this visitor. Each
 * comparison visit records three things: the left side as the cube property, an operator name, and
 * the right side parsed as a double. The filter list is a field that is never cleared, so a second
 * visitFilter call on the same instance adds to the filters from the first call.
 */
package com.welmerix.rubix.sql;

import com.welmerix.rubix.filter.Operator;
import com.welmerix.rubix.query.remote.flex.QueryRequest;
import com.welmerix.rubix.query.remote.flex.ResponseFilter;

import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.operators.relational.Between;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;

public class ResponseFilterVisitor extends FilterVisitor {

	public ResponseFilterVisitor(QueryRequest request, String timezone) {
		super(request, timezone);
	}

	/**
	 * The same list object is handed to the request, so it holds every filter this instance has
	 * gathered.
	 */
	private List<ResponseFilter> filters = new ArrayList<ResponseFilter>();

	/**
	 * The list is set on the request only after the walk, once every comparison under the
	 * parenthesis has been added.
	 */
	public void visitFilter(Parenthesis paren) {
		paren.getExpression().accept(this);
		request.setResponseFilters(filters);
	}

	/**
	 * The bounds are parsed as doubles in start, end order: x BETWEEN 1 AND 5 gives property x
	 * with values 1.0 and 5.0.
	 */
	public void visit(Between between) {
		ResponseFilter filter = new ResponseFilter();
		filter.setCubeProperty(between.getLeftExpression().toString());
		filter.setOperator(Operator.EQUAL.name());
		filter.setValues(Double.parseDouble(between.getBetweenExpressionStart()
				.toString()), Double.parseDouble(between
				.getBetweenExpressionEnd().toString()));
		filters.add(filter);
	}

	/**
	 * The right side must render as a number. A quoted string or a column name makes
	 * Double.parseDouble throw NumberFormatException, and no filter is added.
	 */
	public void visit(EqualsTo equalsTo) {
		ResponseFilter filter = new ResponseFilter();
		filter.setCubeProperty(equalsTo.getLeftExpression().toString());
		filter.setOperator(Operator.EQUAL.name());
		filter.setValues(Double.parseDouble(equalsTo.getRightExpression().toString()));
		filters.add(filter);
	}

	/**
	 * For price > 10 this yields property price, GREATER_THAN and value 10.0.
	 */
	public void visit(GreaterThan greaterThan) {
		ResponseFilter filter = new ResponseFilter();
		filter.setCubeProperty(greaterThan.getLeftExpression().toString());
		filter.setOperator(Operator.GREATER_THAN.name());
		filter.setValues(Double.parseDouble(greaterThan.getRightExpression()
				.toString()));
		filters.add(filter);
	}

	public void visit(GreaterThanEquals greaterThanEquals) {
		ResponseFilter filter = new ResponseFilter();
		// The left side's toString is used as written, so a qualified column t.x becomes the
		// property t.x.
		filter.setCubeProperty(greaterThanEquals.getLeftExpression().toString());
		filter.setOperator(Operator.GREATER_THAN_EQUAL.name());
		filter.setValues(Double.parseDouble(greaterThanEquals
				.getRightExpression().toString()));
		filters.add(filter);
	}

	public void visit(MinorThan minorThan) {
		ResponseFilter filter = new ResponseFilter();
		// A negative literal such as x < -2.5 parses to -2.5 only if its toString has the plain
		// numeric form that parseDouble accepts.
		filter.setCubeProperty(minorThan.getLeftExpression().toString());
		filter.setOperator(Operator.LESS_THAN.name());
		filter.setValues(Double.parseDouble(minorThan.getRightExpression()
				.toString()));
		filters.add(filter);
	}

	public void visit(MinorThanEquals minorThanEquals) {
		ResponseFilter filter = new ResponseFilter();
		filter.setCubeProperty(minorThanEquals.getLeftExpression().toString());
		filter.setOperator(Operator.LESS_THAN_EQUAL.name());
		filter.setValues(Double.parseDouble(minorThanEquals.getRightExpression()
				.toString()));
		filters.add(filter);
	}
}
