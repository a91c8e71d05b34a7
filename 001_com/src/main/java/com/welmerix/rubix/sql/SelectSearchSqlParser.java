/*
 * Parses a SQL SELECT with JSqlParser into a SearchRequest, and in executeQuery runs that request
 * on the ISearchService bean and packs the answer into a GenericResultSet. The string and
 * sub-select entry points both reach the private getQuery(PlainSelect). That method lets
 * SelectExpressionVisitor fill the response dimensions and flattens the WHERE tree through
 * toCriterions into OR-ed groups of AND-ed criteria. It then takes PSUserService's range for the
 * configured granularity when a time bound is zero. CriterionVisitor reads each leaf comparison,
 * either setting request times directly or producing one SearchCriterion whose dimension name
 * comes from SelectRubixSqlParser's map.
 */
package com.welmerix.rubix.sql;

import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.configuration.ConfigFactory;
import com.welmerix.rubix.search.ISearchService;
import com.welmerix.rubix.search.Operator;
import com.welmerix.rubix.search.Order;
import com.welmerix.rubix.search.SearchCriteria;
import com.welmerix.rubix.search.SearchCriterion;
import com.welmerix.rubix.search.SearchRequest;
import com.welmerix.rubix.search.SearchResponse;
import com.welmerix.rubix.search.SortOrder;
import com.welmerix.rubix.usermanagement.PSUserService;
import com.rubix.jdbc.driver.GenericResultSet;

import java.io.Serializable;
import java.io.StringReader;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.LikeExpression;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.parser.CCJSqlParserManager;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SubSelect;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns a SELECT on the search table into a SearchRequest: the selected dimensions are the
 * response dimensions, the WHERE clause gives the criteria (OR of ANDs of =, IN, &gt;, &lt;, LIKE on
 * dimensions) and startTime, endTime and timeGranularity, ORDER BY the sort order and LIMIT the
 * row limit. Without startTime and endTime the default time range of the cache granularity is
 * searched.
 */
public class SelectSearchSqlParser implements ISqlParser {

	private static Logger logger = LoggerFactory.getLogger(SelectSearchSqlParser.class);

	/**
	 * Shared by all instances of the parser; each getQuery(String) call parses through it.
	 */
	static CCJSqlParserManager pm = new CCJSqlParserManager();

	@Override
	public SearchRequest getQuery(String sqlQuery) {
		try {
			// A statement other than SELECT fails this cast, and a body other than a plain select
			// fails the next one, with ClassCastException rather than the IllegalArgumentException
			// below.
			Select select = (Select) pm.parse(new StringReader(sqlQuery));
			return getQuery((PlainSelect) select.getSelectBody());
		} catch (JSQLParserException e) {
			logger.error("Invalid sql query :{}", sqlQuery);
			// Callers see parse failures only as IllegalArgumentException carrying the query text.
			throw new IllegalArgumentException("Invalid sql query " + sqlQuery);
		}
	}

	@Override
	public SearchRequest getQuery(SubSelect subSelect) {
		// The path for a search select nested inside another query, with the same PlainSelect
		// cast.
		return getQuery((PlainSelect) subSelect.getSelectBody());
	}

	@Override
	public Serializable executeQuery(String sqlQuery) {
		SearchRequest searchRequest = getQuery(sqlQuery);
		// The search bean is looked up on each call.
		SearchResponse searchResponse = ConfigFactory.getInstance().getBean(ISearchService.class).search(searchRequest);
		// The search answers null when nothing matches: that is an empty result.
		LinkedHashMap<String, Integer> columns = new LinkedHashMap<String, Integer>();
		// Every column is declared VARCHAR whatever the dimension holds, in the order the
		// dimensions were selected, which the LinkedHashMap keeps.
		for (String dimension : searchRequest.getResponseDimensions()) {
			columns.put(dimension, Types.VARCHAR);
		}
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		if (searchResponse != null && searchResponse.getResponses() != null) {
			for (List<Object> response : searchResponse.getResponses()) {
				Map<String, Object> row = new HashMap<String, Object>();
				// Response rows are positional: value i belongs to the response's i-th dimension
				// name, so each row is keyed by the response's own names rather than the
				// request's.
				for (int i = 0; i < searchResponse.getDimensionNames().size(); i++) {
					row.put(searchResponse.getDimensionNames().get(i), response.get(i));
				}
				rows.add(row);
			}
		}
		return new GenericResultSet(rows, columns);
	}

	/**
	 * The search table holds no time zone dependent values, so the zone is not used.
	 */
	@Override
	public Serializable executeQuery(String sqlQuery, String timeZone) {
		return executeQuery(sqlQuery);
	}

	private SearchRequest getQuery(PlainSelect plainSelect) {
		SearchRequest request = new SearchRequest();
		// Created empty before the select items are read, because those items are visited straight
		// into the request.
		request.setResponseDimensions(new ArrayList<String>());
		request.setCubeContextDimensions(new ArrayList<String>());
		SearchCriteria searchCriteria = new SearchCriteria();
		request.setSearchCriteria(searchCriteria);

		for (SelectItem item : plainSelect.getSelectItems()) {
			if (!(item instanceof SelectExpressionItem)) {
				// SELECT * and table.* are not expression items and are refused here.
				throw new IllegalArgumentException("Search selects named dimensions, not " + item);
			}
			new SelectExpressionVisitor().visitSelectSearchExpression(((SelectExpressionItem) item).getExpression(), request);
		}
		if (request.getResponseDimensions().isEmpty()) {
			throw new IllegalArgumentException("No dimension selected in " + plainSelect);
		}

		// WHERE is read before the default time range is applied, because its startTime and
		// endTime conditions set the request times.
		if (plainSelect.getWhere() != null) {
			for (List<SearchCriterion> criterions : toCriterions(plainSelect.getWhere(), request)) {
				// A group is empty when all its conditions were time settings: WHERE startTime =
				// 10 AND endTime = 20 gives [[]], which adds no criteria.
				if (!criterions.isEmpty()) {
					searchCriteria.addCriterions(criterions);
				}
			}
		}
		// If either bound is still zero, both are replaced, so a query that gives only startTime
		// loses it to the granularity's full range.
		if (request.getStartTime() == 0 || request.getEndTime() == 0) {
			TimeGranularity timeGranularity = ConfigFactory.getInstance().getBean(TimeGranularity.class);
			// Throws IllegalArgumentException when the bin class has no bins.
			long[] timestamps = new PSUserService().getTimeRangeBinClass(timeGranularity.getName());
			request.setStartTime(timestamps[0]);
			request.setEndTime(timestamps[1]);
		}

		if (plainSelect.getOrderByElements() != null && !plainSelect.getOrderByElements().isEmpty()) {
			// Only the first ORDER BY element is used, as for the other selects.
			OrderByElement orderBy = plainSelect.getOrderByElements().get(0);
			// The ORDER BY column must map to a known dimension, or dimensionName throws.
			searchCriteria.setSortOrder(new SortOrder(dimensionName(orderBy.getExpression()), orderBy.isAsc() ? Order.asc : Order.desc));
		}
		// A negative limit leaves the number of rows uncapped.
		request.setLimit(plainSelect.getLimit() != null ? (int) plainSelect.getLimit().getRowCount() : -1);
		return request;
	}

	/**
	 * The WHERE clause as lists of criteria any of which may match, each holding criteria that all
	 * must hold: (a OR b) AND c gives [[a, c], [b, c]]. The request times are set on the request.
	 */
	private List<List<SearchCriterion>> toCriterions(Expression expression, SearchRequest request) {
		List<List<SearchCriterion>> result = new ArrayList<List<SearchCriterion>>();
		if (expression instanceof Parenthesis) {
			return toCriterions(((Parenthesis) expression).getExpression(), request);
		} else if (expression instanceof OrExpression) {
			result.addAll(toCriterions(((OrExpression) expression).getLeftExpression(), request));
			result.addAll(toCriterions(((OrExpression) expression).getRightExpression(), request));
		} else if (expression instanceof AndExpression) {
			// Distributes AND over OR by joining every left group with every right group: (a OR b)
			// AND (c OR d) gives [a,c], [a,d], [b,c], [b,d]. The right side is parsed again for
			// each left group, so its time settings are written to the request once per left
			// group.
			for (List<SearchCriterion> left : toCriterions(((AndExpression) expression).getLeftExpression(), request)) {
				for (List<SearchCriterion> right : toCriterions(((AndExpression) expression).getRightExpression(), request)) {
					// Copied so the groups share no list.
					List<SearchCriterion> both = new ArrayList<SearchCriterion>(left);
					both.addAll(right);
					result.add(both);
				}
			}
		} else {
			List<SearchCriterion> single = new ArrayList<SearchCriterion>();
			CriterionVisitor visitor = new CriterionVisitor(request);
			expression.accept(visitor);
			// Only CriterionVisitor's own visit methods set handled, so a leaf none of them takes
			// is refused here.
			if (!visitor.handled) {
				throw new IllegalArgumentException("Invalid search condition " + expression);
			}
			// A time condition leaves criterion null.
			if (visitor.criterion != null) {
				single.add(visitor.criterion);
			}
			// The group is added even when empty so that AND keeps the other side: [[]] AND [[c]]
			// gives [[c]], whereas no group would wipe out the product.
			result.add(single);
		}
		return result;
	}

	private static String dimensionName(Expression expression) {
		// The column name is lowercased before lookup, so dimension names match
		// case-insensitively; the map's value is returned.
		String column = SelectRubixSqlParser.parseLeftExpressionString(expression);
		String dimension = SelectRubixSqlParser.DIMENSIONS_MAP.get(column.toLowerCase());
		if (dimension == null) {
			throw new IllegalArgumentException("Unknown dimension " + column);
		}
		return dimension;
	}

	private static Object value(Expression expression) {
		if (expression instanceof StringValue) {
			return ((StringValue) expression).getValue();
		} else if (expression instanceof LongValue) {
			// Narrowed when it fits an int: 42 becomes Integer 42, while 3000000000 stays a Long.
			long value = ((LongValue) expression).getValue();
			// Dimension ids are integers in the search table.
			if (value == (int) value) {
				return Integer.valueOf((int) value);
			}
			return Long.valueOf(value);
		} else if (expression instanceof DoubleValue) {
			return ((DoubleValue) expression).getValue();
		}
		throw new IllegalArgumentException("Invalid value " + expression);
	}

	/**
	 * Reads one comparison: the request times, or one criterion on a dimension.
	 */
	private static class CriterionVisitor extends AbstractExpressionVisitor {

		private final SearchRequest request;
		/**
		 * Null after a time condition; otherwise it holds the single criterion read from the
		 * comparison.
		 */
		private SearchCriterion criterion;
		/**
		 * Read by toCriterions to tell a taken comparison from an unsupported one.
		 */
		private boolean handled;

		CriterionVisitor(SearchRequest request) {
			this.request = request;
		}

		@Override
		public void visit(EqualsTo equalsTo) {
			handled = true;
			String column = SelectRubixSqlParser.parseLeftExpressionString(equalsTo.getLeftExpression());
			// Time columns are parsed from the right side's text with Long.valueOf, so a quoted
			// value such as '10' fails with NumberFormatException.
			if (column.equalsIgnoreCase(ISqlConstants.START_TIME)) {
				request.setStartTime(Long.valueOf(equalsTo.getRightExpression().toString()));
			} else if (column.equalsIgnoreCase(ISqlConstants.END_TIME)) {
				request.setEndTime(Long.valueOf(equalsTo.getRightExpression().toString()));
			} else if (column.equalsIgnoreCase(ISqlConstants.TIME_GRANULARITY)) {
				request.setTimeGranularity(Long.valueOf(equalsTo.getRightExpression().toString()));
			} else {
				criterion = new SearchCriterion(dimensionName(equalsTo.getLeftExpression()), Operator.EQUAL.name(),
						value(equalsTo.getRightExpression()));
			}
		}

		@Override
		public void visit(InExpression inExpression) {
			handled = true;
			// IN (SELECT ...) gives a sub-select rather than an expression list and is refused.
			if (!(inExpression.getRightItemsList() instanceof ExpressionList)) {
				throw new IllegalArgumentException("IN takes a list of values in a search: " + inExpression);
			}
			List<Object> values = new ArrayList<Object>();
			for (Object expression : ((ExpressionList) inExpression.getRightItemsList()).getExpressions()) {
				values.add(value((Expression) expression));
			}
			criterion = new SearchCriterion(dimensionName(inExpression.getLeftExpression()), Operator.IN.name(), values);
		}

		@Override
		public void visit(GreaterThan greaterThan) {
			handled = true;
			// Only strict > and < are read here; >= and <= are other expression types and are not
			// taken.
			criterion = new SearchCriterion(dimensionName(greaterThan.getLeftExpression()), Operator.GREATER_THAN.name(),
					value(greaterThan.getRightExpression()));
		}

		@Override
		public void visit(MinorThan minorThan) {
			handled = true;
			criterion = new SearchCriterion(dimensionName(minorThan.getLeftExpression()), Operator.LESS_THAN.name(),
					value(minorThan.getRightExpression()));
		}

		/**
		 * LIKE 'ab%' is STARTS_WITH ab, LIKE '%ab%' CONTAINS ab, LIKE 'ab' EQUAL ab, and NOT LIKE
		 * '%ab%' NOT_CONTAINS ab.
		 */
		@Override
		public void visit(LikeExpression likeExpression) {
			handled = true;
			// Goes through value, so a numeric pattern such as LIKE 5 becomes the text 5.
			String pattern = String.valueOf(value(likeExpression.getRightExpression()));
			String dimension = dimensionName(likeExpression.getLeftExpression());
			boolean leading = pattern.startsWith("%");
			// A lone '%' counts as leading only, giving the empty text with CONTAINS; '%ab%' gives
			// leading and trailing with text ab.
			boolean trailing = pattern.length() > (leading ? 1 : 0) && pattern.endsWith("%");
			String text = pattern.substring(leading ? 1 : 0, trailing ? pattern.length() - 1 : pattern.length());
			// NOT LIKE is always NOT_CONTAINS of the stripped text: NOT LIKE 'ab' and NOT LIKE
			// 'ab%' both give NOT_CONTAINS ab.
			if (likeExpression.isNot()) {
				criterion = new SearchCriterion(dimension, Operator.NOT_CONTAINS.name(), text);
			} else if (!leading && !trailing) {
				criterion = new SearchCriterion(dimension, Operator.EQUAL.name(), text);
			} else {
				// '%ab', leading only, is also CONTAINS ab, because the trailing side is not
				// checked once leading holds.
				criterion = new SearchCriterion(dimension, leading ? Operator.CONTAINS.name() : Operator.STARTS_WITH.name(), text);
			}
		}

		@Override
		public void visit(Parenthesis parenthesis) {
			throw new IllegalArgumentException("Invalid search condition " + parenthesis);
		}
	}
}
