/*
 * Turns one SQL SELECT into a QueryRequest and, through executeQuery, runs it on the RubixService
 * as either an aggregate or a timeseries query. The text is parsed with JSqlParser and walked by
 * this object as a visitor. visit(PlainSelect) fills in the select items, the first ORDER BY
 * element and the LIMIT, then passes the WHERE clause, always wrapped in a Parenthesis, to
 * visit(Parenthesis). There each condition is sorted by its column into a dimension,
 * response-filter or timestamp bucket, and conditions on any other column are applied at once. A
 * default time window is added when needed, and each bucket is then handed to a FilterVisitor. The
 * request, the bucket map and the time zone are instance state filled across these calls, and
 * nothing here clears them between queries.
 */
package com.welmerix.rubix.sql;

import com.google.common.base.Function;
import com.google.inject.internal.Lists;
import com.google.inject.internal.Maps;
import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.configuration.ConfigFactory;
import com.welmerix.rubix.configuration.IGenericConfig;
import com.welmerix.rubix.configuration.RubixProperties;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.filter.Operator;
import com.welmerix.rubix.parameters.FilterObject;
import com.welmerix.rubix.query.IGenericDimension;
import com.welmerix.rubix.query.SortDirection;
import com.welmerix.rubix.query.remote.flex.FilterData;
import com.welmerix.rubix.query.remote.flex.NameValue;
import com.welmerix.rubix.query.remote.flex.QueryRequest;
import com.welmerix.rubix.query.remote.flex.ResponseFilter;
import com.welmerix.rubix.query.remote.flex.RubixService;
import com.welmerix.rubix.query.remote.flex.SingleFilter;
import com.welmerix.rubix.search.SearchRequest;
import com.welmerix.rubix.usermanagement.PSUserService;
import com.welmerix.rubix.util.ConverterService;
import com.welmerix.rubix.util.Utility;
import com.rubix.jdbc.driver.RubixAggregateResultSet;
import com.rubix.jdbc.driver.RubixTimeseriesResultSet;

import java.io.Serializable;
import java.io.StringReader;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TimeZone;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.AllComparisonExpression;
import net.sf.jsqlparser.expression.AnalyticExpression;
import net.sf.jsqlparser.expression.AnyComparisonExpression;
import net.sf.jsqlparser.expression.CaseExpression;
import net.sf.jsqlparser.expression.CastExpression;
import net.sf.jsqlparser.expression.DateValue;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExpressionVisitor;
import net.sf.jsqlparser.expression.ExtractExpression;
import net.sf.jsqlparser.expression.IntervalExpression;
import net.sf.jsqlparser.expression.InverseExpression;
import net.sf.jsqlparser.expression.JdbcNamedParameter;
import net.sf.jsqlparser.expression.JdbcParameter;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.TimeValue;
import net.sf.jsqlparser.expression.TimestampValue;
import net.sf.jsqlparser.expression.WhenClause;
import net.sf.jsqlparser.expression.operators.arithmetic.Addition;
import net.sf.jsqlparser.expression.operators.arithmetic.BitwiseAnd;
import net.sf.jsqlparser.expression.operators.arithmetic.BitwiseOr;
import net.sf.jsqlparser.expression.operators.arithmetic.BitwiseXor;
import net.sf.jsqlparser.expression.operators.arithmetic.Concat;
import net.sf.jsqlparser.expression.operators.arithmetic.Division;
import net.sf.jsqlparser.expression.operators.arithmetic.Modulo;
import net.sf.jsqlparser.expression.operators.arithmetic.Multiplication;
import net.sf.jsqlparser.expression.operators.arithmetic.Subtraction;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.Between;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExistsExpression;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.ItemsListVisitor;
import net.sf.jsqlparser.expression.operators.relational.LikeExpression;
import net.sf.jsqlparser.expression.operators.relational.Matches;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.sf.jsqlparser.expression.operators.relational.MultiExpressionList;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.expression.operators.relational.OldOracleJoinBinaryExpression;
import net.sf.jsqlparser.parser.CCJSqlParserManager;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.FromItemVisitor;
import net.sf.jsqlparser.statement.select.LateralSubSelect;
import net.sf.jsqlparser.statement.select.Limit;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.OrderByVisitor;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SelectItemVisitor;
import net.sf.jsqlparser.statement.select.SelectVisitor;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.select.SubJoin;
import net.sf.jsqlparser.statement.select.SubSelect;
import net.sf.jsqlparser.statement.select.ValuesList;
import net.sf.jsqlparser.statement.select.WithItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectRubixSqlParser implements ISqlParser, SelectVisitor, FromItemVisitor, ExpressionVisitor, ItemsListVisitor, SelectItemVisitor, OrderByVisitor {
	
	/**
	 * Buckets for WHERE conditions, chosen by column. MIXED is never stored as a key. It marks an
	 * AND whose sides fell into different buckets, or a leaf that was already applied directly to
	 * the request.
	 */
	enum FilterType {
		DIMENSION, RESPONSE_FILTER, TIMESTAMP, MIXED
	}

	private static Logger logger = LoggerFactory.getLogger(SelectRubixSqlParser.class);

	
	/**
	 * Chooses between servAggregate and servTimeseries in executeQuery. It starts as true.
	 */
	private boolean isAggregate = true;
	/**
	 * Stays null until executeQuery or setTimeZone sets it, or until createDefaultWhereExpression
	 * fills in the configured zone. It is passed to every FilterVisitor.
	 */
	private String timeZone;

	/**
	 * One parser manager shared by all instances and threads through this static field.
	 */
	static CCJSqlParserManager pm = new CCJSqlParserManager();
	/**
	 * The single result object. Each visit method adds to it, and every getQuery overload returns
	 * this same instance.
	 */
	private QueryRequest request = new QueryRequest();
	/**
	 * Supplies the request keys that visit(EqualsTo) accepts as extra name/value parameters.
	 */
	private ConverterService converter = ConfigFactory.getInstance().getBean(ConverterService.class);


	/**
	 * Built once at class load from the configured dimensions. Each key is the lowercased name and
	 * each value is the name as configured, so "Foo" is stored as "foo" -> "Foo". This lets
	 * lookups ignore the case of column names in the SQL.
	 */
	public static final Map<String, String> DIMENSIONS_MAP =  Utility.asMap(ConfigFactory.getInstance().getBean(IGenericConfig.class).getGenericDimensions(),
			new Function<IGenericDimension, Entry<String, String>>() {
				@Override
				public Entry<String, String> apply(IGenericDimension dimension) {
					return Maps.immutableEntry(dimension.getName().toLowerCase(), dimension.getName());
				}
	});

	/**
	 * Same lowercased-key scheme as DIMENSIONS_MAP, but keyed on each measure's external name. A
	 * column found here is classified as a response filter.
	 */
	public static final Map<String, String> MEASURES_MAP =  Utility.asMap(ConfigFactory.getInstance().getBean(IGenericConfig.class).getMeasures(),
			new Function<IMeasure, Entry<String, String>>() {
				@Override
				public Entry<String, String> apply(IMeasure measure) {
					return Maps.immutableEntry(measure.getExternalName().toLowerCase(), measure.getExternalName());
				}
	});

	/**
	 * Demo entry point that prints both lookup maps and the request built from one sample query.
	 */
	public static void main(String[] args) throws JSQLParserException {
		SelectRubixSqlParser adaptorTest= new SelectRubixSqlParser();
		
		
		System.out.println(DIMENSIONS_MAP);
		System.out.println(MEASURES_MAP);
		
		System.out.println(adaptorTest.getQuery("select sum(SERVICE_ACCOUNT_NAME), DEST_DELIVERY_NODE_ID,DownloadVolumePercent from global where startTime=1 and endTime=2  and timeGranularity = 3 and ((DEST_DELIVERY_NODE_ID =1 and SERVICE_ACCOUNT_NAME =2) or (DEST_DELIVERY_NODE_ID =3 and SERVICE_ACCOUNT_NAME =4)) AND (SERVICE_ACCOUNT_NAME, DEST_DELIVERY_NODE_ID) in (select DEST_DELIVERY_NODE_ID from global where startTime = 1) order by DEST_DELIVERY_NODE_ID DESC limit 50 offset 10"));
		
	}
	
	
	@Override
	public Serializable executeQuery(String query) {
		// Resolves the configured zone and passes its ID on, so both overloads store a zone ID
		// string.
		TimeZone tz = TimeZone.getTimeZone(RubixProperties.TimeZone.getValue());
		return executeQuery(query, tz.getID());
	}

	@Override
	public Serializable executeQuery(String query, String timeZone) {
		// Stored before parsing because the default time window and the FilterVisitors both read
		// this field during getQuery.
		this.timeZone = timeZone;

		// The whole SQL-to-request translation happens here. The branch below only decides which
		// service call runs it and which JDBC result-set type wraps the answer.
		QueryRequest queryRequest = getQuery(query);
		if(isAggregate()) {
			return new RubixAggregateResultSet(ConfigFactory.getInstance().getBean(RubixService.class).servAggregate(queryRequest));
		}
		else {
			return new RubixTimeseriesResultSet(ConfigFactory.getInstance().getBean(RubixService.class).servTimeseries(queryRequest));
		}
	}

	@Override
	public QueryRequest getQuery(String query) {
		try {
			// The parse result is cast to Select. A non-SELECT statement therefore ends in a
			// ClassCastException rather than the IllegalArgumentException below.
			net.sf.jsqlparser.statement.Statement statement = pm.parse(new StringReader(query));
			getQuery((Select) statement);
		} catch (JSQLParserException e) {
			logger.error("Invalid sql query :{}", query);
			// Parse errors are logged and rethrown as IllegalArgumentException carrying the query
			// text, so callers see a single exception type for bad syntax.
			throw new IllegalArgumentException("Invalid sql query "+query);
		}

		return request;		
	}
	
	public QueryRequest getQuery(Select select) {
		// The body must be a PlainSelect. A set operation such as a UNION fails this cast.
		PlainSelect plainSelect = (PlainSelect) select.getSelectBody();
		plainSelect.accept(this);
		return request;
	}
	
	
	public boolean isAggregate() {
		return isAggregate;
	}

	public void setAggregate(boolean isAggregate) {
		this.isAggregate = isAggregate;
	}

	/**
	 * The zone the WHERE clause's timestamps are read in, for callers that use getQuery directly.
	 */
	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}



	/**
	 * Used by visit(InExpression) on whichever parser SqlParserFactory returns for a sub-select.
	 * It fills that parser's own request field, which the caller then stores as a subquery.
	 */
	@Override
	public QueryRequest getQuery(SubSelect select) {
		PlainSelect plainSelect = (PlainSelect) select.getSelectBody();
		plainSelect.accept(this);
		return request;
	}


	
	@Override
	public void visit(ExpressionList expressionList) {
		System.out.println("expressionList");
	}

	@Override
	public void visit(MultiExpressionList multiExprList) {
		System.out.println("multiExprList");
	}

	@Override
	public void visit(NullValue nullValue) {
		System.out.println("nullValue");
	}

	@Override
	public void visit(net.sf.jsqlparser.expression.Function function) {
		System.out.println("function");
	}
	
	@Override
	public void visit(InverseExpression inverseExpression) {
		System.out.println("inverseExpression");
	}
	
	@Override
	public void visit(JdbcParameter jdbcParameter) {
		System.out.println("jdbcParameter");
	}

	@Override
	public void visit(JdbcNamedParameter jdbcNamedParameter) {
		System.out.println("jdbcNamedParameter");
	}

	@Override
	public void visit(DoubleValue doubleValue) {
		System.out.println("doubleValue");
	}

	@Override
	public void visit(LongValue longValue) {
		System.out.println("longValue");
	}	

	@Override
	public void visit(DateValue dateValue) {
		System.out.println("dateValue");
	}

	@Override
	public void visit(TimeValue timeValue) {
		System.out.println("timeValue");	
	}

	@Override
	public void visit(TimestampValue timestampValue) {
		System.out.println("timestampValue");	
	}

	@Override
	public void visit(Parenthesis parenthesis) {
		// Classifying also files the parts of a mixed AND into buckets. It also applies leaves on
		// unlisted columns, such as startTime=1, directly to the request.
		FilterType filterType = parseWhereClauseAndReturnFilterType(parenthesis);
		// When the whole expression falls under one kind it is filed as a single unit. When it is
		// MIXED, its parts were already filed during classification.
		if (filterType != FilterType.MIXED) {
			putExpressionInFilterType(parenthesis, filterType);
		}
		
		// This check runs after classification, so startTime and endTime set by visit(EqualsTo)
		// are already visible. For example, "startTime=1 and endTime=2" leaves both nonzero and no
		// default is added. A clause holding only a dimension condition leaves both at 0, so the
		// default window is added.
		if(filterExpressions.get(FilterType.TIMESTAMP) == null && (request.getStartTime() == 0 || request.getEndTime() == 0)) {
			filterExpressions.put(FilterType.TIMESTAMP, createDefaultWhereExpression()); 
		}

		// HashMap iteration gives no fixed order, so the buckets reach their FilterVisitors in an
		// unspecified order. Each bucket's expression is wrapped in a fresh Parenthesis first.
		for(Entry<FilterType, Expression > entry : filterExpressions.entrySet()) {
			FilterVisitor filterVisitor = FilterVisitorFactory.getFilterVisitor(entry.getKey(), request, timeZone);
			filterVisitor.visitFilter(new Parenthesis(entry.getValue()));
		}
	}

	/**
	 * A second condition of the same kind is AND-ed onto the one already held. For example,
	 * DIMENSION holding a=1 and then receiving b=2 ends up as (a=1 AND b=2).
	 */
	private void putExpressionInFilterType(Expression expression,
			FilterType filterType) {
		// A MIXED expression is never stored, because its leaves were either filed separately or
		// applied directly.
		if (filterType != FilterType.MIXED) {
			Expression exp  = filterExpressions.get(filterType);
			if (exp != null) {
				Expression andExpression = new Parenthesis(new AndExpression(exp, expression));
				expression = andExpression;
			}
			filterExpressions.put(filterType, expression);
		}
	}

	/**
	 * Accumulates one expression per FilterType while the WHERE clause is classified.
	 * visit(Parenthesis) later reads it and dispatches each entry.
	 */
	Map<FilterType, Expression> filterExpressions = new HashMap<FilterType, Expression>();

	public FilterType parseWhereClauseAndReturnFilterType(Expression exp) {
		if (exp instanceof Parenthesis) {
			return parseWhereClauseAndReturnFilterType(((Parenthesis) exp).getExpression());
		}
		else if (exp instanceof AndExpression) {
			// Both sides are classified before comparing, so any side effects of the left subtree,
			// such as filing or direct application, happen before those of the right.
			FilterType leftFilterType = parseWhereClauseAndReturnFilterType(((AndExpression) exp).getLeftExpression());
			FilterType rightFilterType = parseWhereClauseAndReturnFilterType(((AndExpression) exp).getRightExpression());
			// For example, (d=1 AND timestamp>=x) gives DIMENSION and TIMESTAMP, so each side is
			// filed in its own bucket and MIXED is returned. Two sides that are both MIXED return
			// MIXED without filing, since their leaves were already handled.
			if (leftFilterType != rightFilterType) {
				//push expression to map
				putExpressionInFilterType(((AndExpression) exp).getLeftExpression(), leftFilterType);
				putExpressionInFilterType(((AndExpression) exp).getRightExpression(), rightFilterType);
				return FilterType.MIXED;
			}
			else{
				return leftFilterType;
			}
		}
		else if (exp instanceof OrExpression) {
			FilterType leftFilterType = parseWhereClauseAndReturnFilterType(((OrExpression) exp).getLeftExpression());
			FilterType rightFilterType = parseWhereClauseAndReturnFilterType(((OrExpression) exp).getRightExpression());
			// Both sides of an OR must filter the same single kind of column, because one bucket
			// cannot hold a disjunction across kinds.
			if (leftFilterType != rightFilterType || leftFilterType == FilterType.MIXED) {
				// For example, (d=1 OR m>2) mixes dimension and response filter and is rejected. A
				// leaf on an unlisted column, such as startTime=1, reports MIXED and is also
				// rejected here, after it has already been applied.
				throw new IllegalArgumentException("Invalid where clause");
			}
			return leftFilterType;
		}
		else if (exp instanceof OldOracleJoinBinaryExpression || exp instanceof InExpression) {
			String columnName = null;
			if (exp instanceof	OldOracleJoinBinaryExpression) {
				// The left operand is cast to Column, so a comparison whose left side is not a
				// plain column fails with ClassCastException.
				columnName = ((Column)((OldOracleJoinBinaryExpression) exp).getLeftExpression()).getColumnName();
			}
			
			else if (((InExpression) exp).getLeftExpression() != null) {
				columnName = ((Column)((InExpression) exp).getLeftExpression()).getColumnName();
			}
			else {
				// A column list, as in (a, b) IN (select ...), is a sub-query filter.
				columnName = ((InExpression) exp).getLeftItemsList().toString();
			}
			// Lookup uses the lowercased name. A name present in both maps counts as a dimension
			// because that map is checked first.
			if (DIMENSIONS_MAP.get(columnName.toLowerCase()) != null) {
				return FilterType.DIMENSION;
			}
			else if(MEASURES_MAP.get(columnName.toLowerCase()) != null) {
				return FilterType.RESPONSE_FILTER;
			}
			else if(columnName.equalsIgnoreCase("timestamp")) {
				return FilterType.TIMESTAMP;
			}
			
			// A leaf on any other column is applied right away through this visitor, for example
			// startTime=1 reaching visit(EqualsTo) or a sub-select IN reaching
			// visit(InExpression). It then reports MIXED so it is not filed.
			exp.accept(this);
			return FilterType.MIXED;			
		}
		
		else {
			// Any other node kind, such as IS NULL, rejects the whole WHERE clause.
			throw new IllegalArgumentException("Wrong filter type "+exp);
		}
	}

	@Override
	public void visit(StringValue stringValue) {
		System.out.println("stringValue");
	}

	@Override
	public void visit(Addition addition) {
		System.out.println("addition");
	}

	@Override
	public void visit(Division division) {
		System.out.println("division");
	}

	@Override
	public void visit(Multiplication multiplication) {
		System.out.println("multiplication");		
	}

	@Override
	public void visit(Subtraction subtraction) {
		System.out.println("subtraction");		
	}

	@Override
	public void visit(AndExpression andExpression) {
		// Left is visited before right, so each leaf reaches its own visit method in source order.
		andExpression.getLeftExpression().accept(this);
		andExpression.getRightExpression().accept(this);
	}

	@Override
	public void visit(OrExpression orExpression) {
		System.out.println("orExpression");
	}

	/**
	 * Column-name extraction is delegated to a fresh SelectExpressionVisitor. The method is static
	 * and package-visible.
	 */
	static String parseLeftExpressionString(Expression exp) {
		return new SelectExpressionVisitor().getColumnName(exp);
	}
	

	@Override
	public void visit(Between between) {
		ResponseFilter filter = new ResponseFilter();
		
		filter.setCubeProperty(parseLeftExpressionString(between.getLeftExpression()));
		filter.setOperator(Operator.EQUAL.name());	
		// Both bounds are parsed as doubles from their SQL text, so a quoted or non-numeric bound
		// throws NumberFormatException.
		filter.setValues(Double.parseDouble(between.getBetweenExpressionStart().toString()), Double.parseDouble(between.getBetweenExpressionEnd().toString()));
		
		// The response-filter list is created on first use. The same lazy step appears in every
		// comparison visitor below.
		if (request.getResponseFilters() == null)
			request.setResponseFilters(Lists.<ResponseFilter>newArrayList());
		request.getResponseFilters().add(filter);
	}

	@Override
	public void visit(EqualsTo equalsTo) {
		// The three time fields match case-insensitively and are parsed as long from the literal's
		// text. startTime=5 sets 5, but startTime='5' renders as '5' and throws
		// NumberFormatException.
		if (parseLeftExpressionString(equalsTo.getLeftExpression()).equalsIgnoreCase("startTime")) {
			request.setStartTime(Long.valueOf(equalsTo.getRightExpression().toString()));
		}
		else if (parseLeftExpressionString(equalsTo.getLeftExpression()).equalsIgnoreCase("endTime")) {
			request.setEndTime(Long.valueOf(equalsTo.getRightExpression().toString()));
		}
		else if (parseLeftExpressionString(equalsTo.getLeftExpression()).equalsIgnoreCase("timeGranularity")) {
			request.setTimeGranularity(Long.valueOf(equalsTo.getRightExpression().toString()));
		}
		
		else if (converter.getRequestKeys().containsKey(parseLeftExpressionString(equalsTo.getLeftExpression()))) {
			if (request.getParamMap() == null) {
				request.setParamMap(new ArrayList<NameValue>());
			}
			String value = equalsTo.getRightExpression().toString();
			// Surrounding single or double quotes are stripped, so 'abc' is stored as abc.
			if((value.startsWith("\"") && value.toString().endsWith("\"")) || (value.toString().startsWith("'") && value.toString().endsWith("'"))) {
				value = value.substring(1, value.length()-1);
			}
			request.getParamMap().add(new NameValue(parseLeftExpressionString(equalsTo.getLeftExpression()), value));
		}
		
		else {
			// A column that is neither a time field nor a request key stops the whole query with
			// IllegalArgumentException.
			logger.error("invalid where clause {}", equalsTo);
			throw new IllegalArgumentException("invalid where clause "+equalsTo);
		}
			
	}

	@Override
	public void visit(GreaterThan greaterThan) {
		ResponseFilter filter = new ResponseFilter();
		
		filter.setCubeProperty(parseLeftExpressionString(greaterThan.getLeftExpression()));
		filter.setOperator(Operator.GREATER_THAN.name());
		// The right side must be numeric text, since it goes through Double.parseDouble. The same
		// rule holds for the other comparison visitors.
		filter.setValues(Double.parseDouble(greaterThan.getRightExpression().toString()));
		
		if (request.getResponseFilters() == null)
			request.setResponseFilters(Lists.<ResponseFilter>newArrayList());
		request.getResponseFilters().add(filter);		
	}

	@Override
	public void visit(GreaterThanEquals greaterThanEquals) {
		ResponseFilter filter = new ResponseFilter();
		
		filter.setCubeProperty(parseLeftExpressionString(greaterThanEquals.getLeftExpression()));
		filter.setOperator(Operator.GREATER_THAN_EQUAL.name());
		filter.setValues(Double.parseDouble(greaterThanEquals.getRightExpression().toString()));
		
		if (request.getResponseFilters() == null)
			request.setResponseFilters(Lists.<ResponseFilter>newArrayList());
		request.getResponseFilters().add(filter);
	}

	@Override
	public void visit(InExpression inExpression) {
		// The right side must be a sub-select. A literal list such as IN (1,2) fails this cast.
		SubSelect rightItemsList = (SubSelect) inExpression.getRightItemsList();
		// The parser is chosen from the sub-select's SQL text. Its result type then decides
		// whether a subquery or a search request is stored.
		ISqlParser parser = SqlParserFactory.getParser(rightItemsList.getSelectBody().toString());
		
		Object query = parser.getQuery(rightItemsList);
		if (parser instanceof SelectRubixSqlParser) {
			request.setSubQuery((QueryRequest)query);
		}
		else if (parser instanceof SelectSearchSqlParser) {
			request.setSearchRequest((SearchRequest)query);
		}
	}

	@Override
	public void visit(IsNullExpression isNullExpression) {
		System.out.println("isNullExpression");
	}

	@Override
	public void visit(LikeExpression likeExpression) {
		System.out.println("likeExpression");
	}

	@Override
	public void visit(MinorThan minorThan)
	{
		ResponseFilter filter = new ResponseFilter();
		
		filter.setCubeProperty(parseLeftExpressionString(minorThan.getLeftExpression()));
		filter.setOperator(Operator.LESS_THAN.name());
		filter.setValues(Double.parseDouble(minorThan.getRightExpression().toString()));
		
		if (request.getResponseFilters() == null)
			request.setResponseFilters(Lists.<ResponseFilter>newArrayList());
		request.getResponseFilters().add(filter);
	}

	@Override
	public void visit(MinorThanEquals minorThanEquals) {
		ResponseFilter filter = new ResponseFilter();
		
		filter.setCubeProperty(parseLeftExpressionString(minorThanEquals.getLeftExpression()));
		filter.setOperator(Operator.LESS_THAN_EQUAL.name());
		filter.setValues(Double.parseDouble(minorThanEquals.getRightExpression().toString()));
		
		if (request.getResponseFilters() == null)
			request.setResponseFilters(Lists.<ResponseFilter>newArrayList());
		request.getResponseFilters().add(filter);
	}

	@Override
	public void visit(NotEqualsTo notEqualsTo) {
		// Creates the filter-data list, its first element and that element's filter list as
		// needed, so the add below always has a target.
		if(request.getFilterData() == null) {
			request.setFilterData(Lists.<FilterData>newArrayList());
		}
		if (!request.getFilterData().iterator().hasNext()) {
			request.getFilterData().add(new FilterData());
		}
		if(request.getFilterData().iterator().next().getFilters() == null) {
			request.getFilterData().iterator().next().setFilters(Lists.<SingleFilter>newArrayList());
		}
		SingleFilter singleFilter = new SingleFilter();
		singleFilter.setDimension(parseLeftExpressionString(notEqualsTo.getLeftExpression()));
		singleFilter.setCondition(FilterObject.Condition.NOT_EQUAL.name());
		// The right side's text is kept as written, quotes included. So 'x' stays 'x', unlike the
		// stripping done in visit(EqualsTo).
		singleFilter.setValue((notEqualsTo.getRightExpression().toString()));
		// Every not-equal filter goes into the first FilterData element of the list.
		request.getFilterData().iterator().next().getFilters().add(singleFilter);
	}

	@Override
	public void visit(Column tableColumn) {
		System.out.println("tableColumn");
	}

	@Override
	public void visit(CaseExpression caseExpression) {
		System.out.println("caseExpression");
	}

	@Override
	public void visit(WhenClause whenClause) {
		System.out.println("whenClause");
		
	}

	@Override
	public void visit(ExistsExpression existsExpression) {
		System.out.println("existsExpression");		
	}

	@Override
	public void visit(AllComparisonExpression allComparisonExpression) {
		System.out.println("allComparisonExpression");		
	}

	@Override
	public void visit(AnyComparisonExpression anyComparisonExpression) {
		System.out.println("anyComparisonExpression");		
	}

	@Override
	public void visit(Concat concat) {
		System.out.println("concat");		
	}

	@Override
	public void visit(Matches matches) {
		System.out.println("matches");		
	}

	@Override
	public void visit(BitwiseAnd bitwiseAnd) {
		System.out.println("bitwiseAnd");		
	}

	@Override
	public void visit(BitwiseOr bitwiseOr) {
		System.out.println("bitwiseOr");		
	}

	@Override
	public void visit(BitwiseXor bitwiseXor) {
		System.out.println("bitwiseXor");		
	}

	@Override
	public void visit(CastExpression cast) {
		System.out.println("cast");		
	}

	@Override
	public void visit(Modulo modulo) {
		System.out.println("modulo");		
	}

	@Override
	public void visit(AnalyticExpression aexpr) {
		System.out.println("aexpr");		
	}

	@Override
	public void visit(ExtractExpression eexpr) {
		System.out.println("eexpr");		
	}

	@Override
	public void visit(IntervalExpression iexpr) {
		System.out.println("iexpr");		
	}

	@Override
	public void visit(Table tableName) {
		System.out.println("tableName");				
	}

	@Override
	public void visit(SubSelect subSelect) {
		System.out.println("subSelect");		
	}

	@Override
	public void visit(SubJoin subjoin) {
		System.out.println("subjoin");		
	}

	@Override
	public void visit(LateralSubSelect lateralSubSelect) {
		System.out.println("lateralSubSelect");		
	}

	@Override
	public void visit(ValuesList valuesList) {
		System.out.println("valuesList");		
	}

	@Override
	public void visit(PlainSelect plainSelect)
	{
		List<SelectItem> selectItems = plainSelect.getSelectItems();
		// Fresh lists are set before the select items are visited, because SelectExpressionVisitor
		// adds each item's dimension or measure into them.
		request.setResponseDimensions(Lists
				.<String> newArrayList());
		request.setResponseMeasures(Lists
				.<String> newArrayList());
		request.setCubeContextDimensions((List) Lists.newArrayList());
		for (SelectItem item : selectItems) {
			item.accept(this);
		}

		if (plainSelect.getOrderByElements() != null) {
			// Only the first ORDER BY element is read. Any others have no effect on the request.
			OrderByElement orderByElement = plainSelect.getOrderByElements().get(0);
			orderByElement.accept(this);
		}

		if (plainSelect.getLimit() != null) {
			Limit limit = plainSelect.getLimit();
			// Offset and row count are narrowed from long to int.
			request.setOffset((int) limit.getOffset());
			request.setLength((int) limit.getRowCount());
		} else {
			request.setOffset(0);
			// Without a LIMIT, offset is 0 and length is -1.
			request.setLength(-1);
		}
		Expression whereClause = plainSelect.getWhere();
		if (whereClause != null) {
			// Wrapping guarantees that accept reaches visit(Parenthesis), which drives bucket
			// classification. A bare AND would otherwise go to visit(AndExpression) and skip the
			// buckets.
			if (!(whereClause instanceof Parenthesis)) {
				whereClause = new Parenthesis(whereClause);
			}
		} else {
			// With no WHERE clause the default window becomes the whole filter. It classifies as
			// TIMESTAMP, so visit(Parenthesis) does not add a second window.
			whereClause = createDefaultWhereExpression();
		}
		whereClause.accept(this);		
	}

	/**
	 * Falls back to the configured zone when no zone was given. The bounds are moved on by that
	 * zone's offset, which TimeFilterVisitor takes off again, so the window is the bin range. The
	 * bin bounds are in seconds and are turned into milliseconds, so 1000 becomes 1,000,000 ms.
	 * The column is named TIMESTAMP so that classification puts the result in the TIMESTAMP
	 * bucket.
	 */
	private Expression createDefaultWhereExpression() {
		if (timeZone == null) {
			timeZone = TimeZone.getTimeZone(RubixProperties.TimeZone.getValue()).getID();
		}
		TimeZone tz = TimeZone.getTimeZone(timeZone);
		
		Column timestamp = new Column(new Table(), "TIMESTAMP");
		TimeGranularity timeGranularity = ConfigFactory.getInstance().getBean(TimeGranularity.class);
		long[] timestamps = new PSUserService().getTimeRangeBinClass(timeGranularity.getName());
		// The seconds are scaled to milliseconds before the zone offset is added. A bound of 1000
		// in a zone one hour ahead gives 1,000,000 + 3,600,000 = 4,600,000 ms.
		Timestamp timest = new Timestamp(timestamps[0]*1000 + tz.getOffset(timestamps[0]*1000)); 
		Timestamp timest2 = new Timestamp(timestamps[1]*1000 + tz.getOffset(timestamps[1]*1000)); 
		// Timestamp.toString renders in the JVM default zone, the zone TimestampValue reads the
		// text back in. The text is quoted to form an SQL literal.
		TimestampValue startTimeTs = new TimestampValue("'"+timest.toString()+"'");
		TimestampValue endTimeTs = new TimestampValue("'"+timest2.toString()+"'");
		GreaterThanEquals greaterThanEquals = new GreaterThanEquals();
		greaterThanEquals.setLeftExpression(timestamp);
		greaterThanEquals.setRightExpression(startTimeTs);
		MinorThanEquals minorThanEquals = new MinorThanEquals();
		minorThanEquals.setLeftExpression(timestamp);
		minorThanEquals.setRightExpression(endTimeTs);
		// Both comparisons are on TIMESTAMP, so classification returns TIMESTAMP for the whole
		// AND. The outer Parenthesis lets the result be fed straight to accept.
		AndExpression andExpression = new AndExpression(new Parenthesis(greaterThanEquals), new Parenthesis(minorThanEquals));
		return new Parenthesis(andExpression);	
	}

	@Override
	public void visit(SetOperationList setOpList) {
		System.out.println("setOpList");			
	}

	@Override
	public void visit(WithItem withItem) {
		System.out.println("withItem");		
	}

	@Override
	public void visit(AllColumns allColumns) {
	
	}

	@Override
	public void visit(AllTableColumns allTableColumns) {
	
	}

	@Override
	public void visit(SelectExpressionItem selectExpressionItem) {
		SelectExpressionVisitor selectExpressionVisitor = new SelectExpressionVisitor();
		// The helper receives both the request and this parser, and writes the item's response
		// dimension or measure into the request.
		selectExpressionVisitor.visitSelectExpression(selectExpressionItem.getExpression(), request, this);
	}

	@Override
	public void visit(OrderByElement orderBy) {		
		// The direction is set even when the element has no expression. ASC maps to ASC and
		// anything else to DSC.
		request.setSortDirection(orderBy.isAsc()?SortDirection.ASC.name():SortDirection.DSC.name());
		if(orderBy.getExpression()!=null){
			// The sort property is the column name as extracted by SelectExpressionVisitor, the
			// same helper used for WHERE columns.
			String expression = new SelectExpressionVisitor().getColumnName(orderBy.getExpression());
			request.setSortProperty(expression);
		}
	} 
}
