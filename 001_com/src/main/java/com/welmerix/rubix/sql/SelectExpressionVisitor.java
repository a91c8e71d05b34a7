/*
 * Classifies one SELECT item and records it on a search or query request. Each visitSelect method
 * first walks the expression. visit(Function) notes the function name and descends into its first
 * argument, and visit(Column) sets the column names and flags. The method then routes the name
 * using those flags and lookups in SelectRubixSqlParser's dimension and measure maps.
 */
package com.welmerix.rubix.sql;

import com.welmerix.rubix.query.remote.flex.QueryRequest;
import com.welmerix.rubix.search.SearchRequest;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.schema.Column;

public class SelectExpressionVisitor extends AbstractExpressionVisitor {

	/**
	 * The enclosing function's name; null when the column is selected bare.
	 */
	private String function;
	private String columnName;
	/**
	 * The column name without any function wrapper, used for dimension lookups.
	 */
	private String columnNameWithoutFunction;
	private boolean isCubeContextDimension;
	private boolean isTimeseries;

	/**
	 * Columns on table alias c go to the cube context dimensions under their full name. Other
	 * columns are added as response dimensions only if their lowercased bare name is a key of
	 * DIMENSIONS_MAP; anything else is ignored.
	 */
	public void visitSelectSearchExpression(Expression expr, SearchRequest request) {
		expr.accept(this);
		if (isCubeContextDimension) {
			request.getCubeContextDimensions().add(columnName);
		} else {
			String mappedDimensionName = null;
			if ((mappedDimensionName = SelectRubixSqlParser.DIMENSIONS_MAP
					.get(columnNameWithoutFunction.toLowerCase())) != null) {
				request.getResponseDimensions().add(mappedDimensionName);
			}
		}
	}

	/**
	 * Checks run in this order: cube context column, then ts, then a dimension match on the bare
	 * name, then a measure match on the possibly wrapped name. For example, AVG(bytes) first looks
	 * up "bytes" in the dimensions map, then "avg(bytes)" in the measures map. A ts column adds
	 * nothing and switches aggregation off instead.
	 */
	public void visitSelectExpression(Expression expr, QueryRequest request,
			SelectRubixSqlParser parser) {
		expr.accept(this);
		if (isCubeContextDimension) {
			request.getCubeContextDimensions().add(columnName);
		} else if (isTimeseries) {
			parser.setAggregate(false);
		} else {
			String mappedDimensionName = null;
			if ((mappedDimensionName = SelectRubixSqlParser.DIMENSIONS_MAP
					.get(columnNameWithoutFunction.toLowerCase())) != null) {
				request.getResponseDimensions().add(mappedDimensionName);
			} else if ((mappedDimensionName = SelectRubixSqlParser.MEASURES_MAP
					.get(columnName.toLowerCase())) != null) {
				request.getResponseMeasures().add(mappedDimensionName);
			}
		}
	}

	public String getColumnName(Expression expr) {
		expr.accept(this);
		return columnName;
	}

	/**
	 * Only the first parameter is visited, so the column inside it sets the names.
	 */
	public void visit(Function function) {
		this.function = function.getName();
		((Expression) function.getParameters().getExpressions().get(0)).accept(this);
	}

	public void visit(Column tableColumn) {
		String columnName = tableColumn.getColumnName();
		this.columnName = this.columnNameWithoutFunction = columnName;
		// An unqualified column's table has no name, hence the null check.
		if (tableColumn.getTable().getName() != null
				&& tableColumn.getTable().getName().equals("c")) {
			isCubeContextDimension = true;
			
		} else if (columnName.equals("ts")) {
			isTimeseries = true;

		} else {
			// Only ordinary columns get the function wrapper; cube context and ts columns keep the
			// bare name.
			this.columnName = getSelectColumnName(columnName);
		}
		return;
	}

	/**
	 * No function, or SUM in any case, leaves the name bare. Any other function wraps it: MAX on
	 * bytes gives MAX(bytes), with the function name in its parsed case.
	 */
	private String getSelectColumnName(String tableColumn) {
		if (function == null || function.equalsIgnoreCase("SUM")) {
			return tableColumn;
		}
		return function + "(" + tableColumn + ")";
	}
}
