/*
 * Carries a client query as bean properties and writes the Hive SQL for an aggregate request.
 * equals and hashCode cover every field, the nested subQuery included, so two requests built alike
 * are one cache key, and any field changed afterwards changes the key. toSql reads the response
 * dimensions and measures, the time range, the three filter forms, the response filters, the sort
 * and the paging. Every name passes through sqlName and every filter string through sqlValue
 * before it enters the text, and the private helpers build and join the conditions.
 */
package com.welmerix.rubix.query.remote.flex;

import com.welmerix.rubix.search.SearchRequest;
import com.welmerix.rubix.sql.configuration.SqlQueryEngineType;
import com.welmerix.rubix.sql.ISqlConstants;
import com.welmerix.rubix.workflow.RequestDataType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A query as a client sends it (Flex, REST, SQL): dimensions, measures and filters by name, the
 * time range in seconds and the paging. ConverterService turns it into the core QueryRequest. It is
 * the key of the response cache, so equal requests are equal by value.
 */
public class QueryRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The table the SQL form of a request reads: the cube of the application.
	 */
	public static final String SQL_TABLE = "global";

	/**
	 * Plain identifiers: a letter or underscore, then letters, digits or underscores; "region_1"
	 * passes, while sqlName rejects "1region", "a.b" and "a b".
	 */
	private static final Pattern SQL_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
	/**
	 * toSql reads the range as start inclusive and end exclusive.
	 */
	private long startTime;
	private long endTime;
	/**
	 * Page size for toSql; zero or less writes no limit at all.
	 */
	private int length;
	private int maxResults;
	/**
	 * Rows skipped before the page; toSql writes it only when both it and length are above zero.
	 */
	private int offset;
	/**
	 * Starts true, unlike the other flags, and counts in equals and hashCode like every field.
	 */
	private boolean optimizable = true;
	private String sortProperty;
	/**
	 * In toSql only the exact text "ASC" sorts ascending; null, "asc" or any other text sorts
	 * descending.
	 */
	private String sortDirection;
	private String binSource;
	private int maxResultOffset;
	private SearchRequest searchRequest;
	private List<String> cubeContextDimensions;
	private List<String> responseDimensions;
	private List<String> responseMeasures;
	private long timeGranularity;
	private List<FilterData> filterData;
	private List<NameValue> filterMap;
	private List<List<NameValue>> filters;
	private List<ResponseFilter> responseFilters;
	private List<MeasureFilterData> measureFilters;
	private List<NameValue> paramMap;
	/**
	 * equals, hashCode and toString recurse into it, so a chain of subqueries must end in null.
	 */
	private QueryRequest subQuery;
	private boolean lockAcquired;
	private boolean searchQuery;

	public QueryRequest() {
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public int getMaxResults() {
		return maxResults;
	}

	public void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public boolean isOptimizable() {
		return optimizable;
	}

	public void setOptimizable(boolean optimizable) {
		this.optimizable = optimizable;
	}

	public String getSortProperty() {
		return sortProperty;
	}

	public void setSortProperty(String sortProperty) {
		this.sortProperty = sortProperty;
	}

	public String getSortDirection() {
		return sortDirection;
	}

	public void setSortDirection(String sortDirection) {
		this.sortDirection = sortDirection;
	}

	public String getBinSource() {
		return binSource;
	}

	public void setBinSource(String binSource) {
		this.binSource = binSource;
	}

	public int getMaxResultOffset() {
		return maxResultOffset;
	}

	public void setMaxResultOffset(int maxResultOffset) {
		this.maxResultOffset = maxResultOffset;
	}

	public SearchRequest getSearchRequest() {
		return searchRequest;
	}

	public void setSearchRequest(SearchRequest searchRequest) {
		this.searchRequest = searchRequest;
	}

	public List<String> getCubeContextDimensions() {
		return cubeContextDimensions;
	}

	public void setCubeContextDimensions(List<String> cubeContextDimensions) {
		this.cubeContextDimensions = cubeContextDimensions;
	}

	public List<String> getResponseDimensions() {
		return responseDimensions;
	}

	public void setResponseDimensions(List<String> responseDimensions) {
		this.responseDimensions = responseDimensions;
	}

	public List<String> getResponseMeasures() {
		return responseMeasures;
	}

	public void setResponseMeasures(List<String> responseMeasures) {
		this.responseMeasures = responseMeasures;
	}

	public long getTimeGranularity() {
		return timeGranularity;
	}

	public void setTimeGranularity(long timeGranularity) {
		this.timeGranularity = timeGranularity;
	}

	public List<FilterData> getFilterData() {
		return filterData;
	}

	public void setFilterData(List<FilterData> filterData) {
		this.filterData = filterData;
	}

	public List<NameValue> getFilterMap() {
		return filterMap;
	}

	public void setFilterMap(List<NameValue> filterMap) {
		this.filterMap = filterMap;
	}

	public List<List<NameValue>> getFilters() {
		return filters;
	}

	public void setFilters(List<List<NameValue>> filters) {
		this.filters = filters;
	}

	public List<ResponseFilter> getResponseFilters() {
		return responseFilters;
	}

	public void setResponseFilters(List<ResponseFilter> responseFilters) {
		this.responseFilters = responseFilters;
	}

	public List<MeasureFilterData> getMeasureFilters() {
		return measureFilters;
	}

	public void setMeasureFilters(List<MeasureFilterData> measureFilters) {
		this.measureFilters = measureFilters;
	}

	public List<NameValue> getParamMap() {
		return paramMap;
	}

	public void setParamMap(List<NameValue> paramMap) {
		this.paramMap = paramMap;
	}

	public QueryRequest getSubQuery() {
		return subQuery;
	}

	public void setSubQuery(QueryRequest subQuery) {
		this.subQuery = subQuery;
	}

	public boolean isLockAcquired() {
		return lockAcquired;
	}

	public void setLockAcquired(boolean lockAcquired) {
		this.lockAcquired = lockAcquired;
	}

	public boolean isSearchQuery() {
		return searchQuery;
	}

	public void setSearchQuery(boolean searchQuery) {
		this.searchQuery = searchQuery;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Long fields fold their high and low 32 bits together as Long.hashCode does: 2^32 + 1
		// gives (int) ((2^32 + 1) ^ 1) = (int) 2^32 = 0.
		result = prime * result + (int) (startTime ^ (startTime >>> 32));
		result = prime * result + (int) (endTime ^ (endTime >>> 32));
		result = prime * result + length;
		result = prime * result + maxResults;
		result = prime * result + offset;
		// Booleans add 1231 for true and 1237 for false, the values Boolean.hashCode uses.
		result = prime * result + (optimizable ? 1231 : 1237);
		result = prime * result + ((sortProperty == null) ? 0 : sortProperty.hashCode());
		result = prime * result + ((sortDirection == null) ? 0 : sortDirection.hashCode());
		result = prime * result + ((binSource == null) ? 0 : binSource.hashCode());
		result = prime * result + maxResultOffset;
		result = prime * result + ((searchRequest == null) ? 0 : searchRequest.hashCode());
		result = prime * result + ((cubeContextDimensions == null) ? 0 : cubeContextDimensions.hashCode());
		result = prime * result + ((responseDimensions == null) ? 0 : responseDimensions.hashCode());
		result = prime * result + ((responseMeasures == null) ? 0 : responseMeasures.hashCode());
		result = prime * result + (int) (timeGranularity ^ (timeGranularity >>> 32));
		result = prime * result + ((filterData == null) ? 0 : filterData.hashCode());
		result = prime * result + ((filterMap == null) ? 0 : filterMap.hashCode());
		result = prime * result + ((filters == null) ? 0 : filters.hashCode());
		result = prime * result + ((responseFilters == null) ? 0 : responseFilters.hashCode());
		result = prime * result + ((measureFilters == null) ? 0 : measureFilters.hashCode());
		result = prime * result + ((paramMap == null) ? 0 : paramMap.hashCode());
		result = prime * result + ((subQuery == null) ? 0 : subQuery.hashCode());
		result = prime * result + (lockAcquired ? 1231 : 1237);
		result = prime * result + (searchQuery ? 1231 : 1237);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// The check uses getClass rather than instanceof, so an instance of a subclass never
		// equals a plain QueryRequest. Each field checked here must also feed hashCode, or equal
		// requests could land in different cache buckets.
		if (obj == null || getClass() != obj.getClass())
			return false;
		QueryRequest other = (QueryRequest) obj;
		if (startTime != other.startTime)
			return false;
		if (endTime != other.endTime)
			return false;
		if (length != other.length)
			return false;
		if (maxResults != other.maxResults)
			return false;
		if (offset != other.offset)
			return false;
		if (optimizable != other.optimizable)
			return false;
		if (sortProperty == null ? other.sortProperty != null : !sortProperty.equals(other.sortProperty))
			return false;
		if (sortDirection == null ? other.sortDirection != null : !sortDirection.equals(other.sortDirection))
			return false;
		if (binSource == null ? other.binSource != null : !binSource.equals(other.binSource))
			return false;
		if (maxResultOffset != other.maxResultOffset)
			return false;
		if (searchRequest == null ? other.searchRequest != null : !searchRequest.equals(other.searchRequest))
			return false;
		// List fields compare element by element in order, so the same dimensions listed in
		// another order make a different request.
		if (cubeContextDimensions == null ? other.cubeContextDimensions != null : !cubeContextDimensions.equals(other.cubeContextDimensions))
			return false;
		if (responseDimensions == null ? other.responseDimensions != null : !responseDimensions.equals(other.responseDimensions))
			return false;
		if (responseMeasures == null ? other.responseMeasures != null : !responseMeasures.equals(other.responseMeasures))
			return false;
		if (timeGranularity != other.timeGranularity)
			return false;
		if (filterData == null ? other.filterData != null : !filterData.equals(other.filterData))
			return false;
		if (filterMap == null ? other.filterMap != null : !filterMap.equals(other.filterMap))
			return false;
		if (filters == null ? other.filters != null : !filters.equals(other.filters))
			return false;
		if (responseFilters == null ? other.responseFilters != null : !responseFilters.equals(other.responseFilters))
			return false;
		if (measureFilters == null ? other.measureFilters != null : !measureFilters.equals(other.measureFilters))
			return false;
		if (paramMap == null ? other.paramMap != null : !paramMap.equals(other.paramMap))
			return false;
		if (subQuery == null ? other.subQuery != null : !subQuery.equals(other.subQuery))
			return false;
		if (lockAcquired != other.lockAcquired)
			return false;
		if (searchQuery != other.searchQuery)
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Prints every field; the subQuery prints through its own toString, nested inside this
		// one.
		return "QueryRequest ["
				+ "startTime=" + startTime
				+ ", endTime=" + endTime
				+ ", length=" + length
				+ ", maxResults=" + maxResults
				+ ", offset=" + offset
				+ ", optimizable=" + optimizable
				+ ", sortProperty=" + sortProperty
				+ ", sortDirection=" + sortDirection
				+ ", binSource=" + binSource
				+ ", maxResultOffset=" + maxResultOffset
				+ ", searchRequest=" + searchRequest
				+ ", cubeContextDimensions=" + cubeContextDimensions
				+ ", responseDimensions=" + responseDimensions
				+ ", responseMeasures=" + responseMeasures
				+ ", timeGranularity=" + timeGranularity
				+ ", filterData=" + filterData
				+ ", filterMap=" + filterMap
				+ ", filters=" + filters
				+ ", responseFilters=" + responseFilters
				+ ", measureFilters=" + measureFilters
				+ ", paramMap=" + paramMap
				+ ", subQuery=" + subQuery
				+ ", lockAcquired=" + lockAcquired
				+ ", searchQuery=" + searchQuery + "]";
	}

	/**
	 * The SQL an SQL engine runs for this request: the response dimensions and the sum of each
	 * response measure over the time range, for the rows that meet any of the filter groups (each
	 * FilterData, the filter map and each filter list is a group of conditions that all hold),
	 * grouped by the dimensions, with the response filters, the sort and the page. Names must be
	 * plain identifiers; a value is written as a number when it is one, else as a quoted string.
	 */
	public String toSql(RequestDataType requestDataType, SqlQueryEngineType sqlQueryEngineType) {
		// Only an aggregate request on Hive is accepted; any other pair, null included, throws
		// before any text is built.
		if (requestDataType != RequestDataType.Aggregate || sqlQueryEngineType != SqlQueryEngineType.HIVE) {
			throw new IllegalArgumentException("No SQL for a " + requestDataType + " request on " + sqlQueryEngineType);
		}
		// Null lists count as empty, so a request with no measures selects only its dimensions.
		List<String> dimensions = responseDimensions != null ? responseDimensions : new ArrayList<String>();
		List<String> measures = responseMeasures != null ? responseMeasures : new ArrayList<String>();
		// Dimensions go in first and measure expressions after; the group by below takes the first
		// dimensions.size() entries, so this order must hold.
		List<String> columns = new ArrayList<String>();
		for (String dimension : dimensions) {
			columns.add(sqlName(dimension));
		}
		for (String measure : measures) {
			// For a measure "bytes" this gives "sum(bytes) as bytes", so the result column keeps
			// the measure's own name, the name AggregateResponse.fromRequestAndTable looks columns
			// up by.
			columns.add("sum(" + sqlName(measure) + ") as " + sqlName(measure));
		}
		StringBuilder sql = new StringBuilder("select ");
		sql.append(join(columns, ", ")).append(" from ").append(SQL_TABLE);
		// Half-open range: start 100 and end 200 take timestamps 100 through 199.
		sql.append(" where ").append(ISqlConstants.TIMESTAMP).append(" >= ").append(startTime);
		sql.append(" and ").append(ISqlConstants.TIMESTAMP).append(" < ").append(endTime);

		// Each group becomes a parenthesised AND of conditions; the groups are joined by OR, and
		// the whole is ANDed to the time range.
		List<String> groups = new ArrayList<String>();
		if (filterData != null) {
			for (FilterData data : filterData) {
				List<String> conditions = new ArrayList<String>();
				if (data.getFilters() != null) {
					for (SingleFilter filter : data.getFilters()) {
						// Only "NOT_EQUAL", in any case, gives <>; any other condition, null
						// included, gives =, since equalsIgnoreCase returns false for null.
						String comparison = "NOT_EQUAL".equalsIgnoreCase(filter.getCondition()) ? " <> " : " = ";
						conditions.add(sqlName(filter.getDimension()) + comparison + sqlValue(filter.getValue()));
					}
				}
				// addGroup drops a FilterData with no conditions, so no empty () reaches the text.
				addGroup(groups, conditions);
			}
		}
		if (filterMap != null) {
			addGroup(groups, equalConditions(filterMap));
		}
		if (filters != null) {
			for (List<NameValue> filterList : filters) {
				addGroup(groups, equalConditions(filterList));
			}
		}
		// For example, a FilterData region=east and a filter map country=us append " and ((region
		// = 'east') or (country = 'us'))"; with no conditions at all, nothing is appended.
		if (!groups.isEmpty()) {
			sql.append(" and (").append(join(groups, " or ")).append(")");
		}
		if (!dimensions.isEmpty()) {
			// Groups by the plain dimension columns only, never by the sum expressions.
			sql.append(" group by ").append(join(columns.subList(0, dimensions.size()), ", "));
		}
		if (responseFilters != null && !responseFilters.isEmpty()) {
			List<String> having = new ArrayList<String>();
			for (ResponseFilter filter : responseFilters) {
				// Each response filter tests the sum of its property, and all of them must hold
				// together in the having clause.
				having.add(measureCondition("sum(" + sqlName(filter.getCubeProperty()) + ")", filter.getOperator(), filter.getValues()));
			}
			sql.append(" having ").append(join(having, " and "));
		}
		if (sortProperty != null && !sortProperty.isEmpty()) {
			// The sort property must also be a plain identifier; it is written bare after order
			// by.
			sql.append(" order by ").append(sqlName(sortProperty)).append("ASC".equals(sortDirection) ? " asc" : " desc");
		}
		// Offset 20 and length 10 give " limit 20, 10"; offset 0 gives " limit 10"; with length 0,
		// neither is written.
		if (length > 0) {
			sql.append(" limit ");
			if (offset > 0) {
				sql.append(offset).append(", ");
			}
			sql.append(length);
		}
		return sql.toString();
	}

	/**
	 * Turns each pair into name = value for one AND group; an empty list gives no conditions,
	 * which addGroup then drops.
	 */
	private static List<String> equalConditions(List<NameValue> nameValues) {
		List<String> conditions = new ArrayList<String>();
		for (NameValue nameValue : nameValues) {
			conditions.add(sqlName(nameValue.getName()) + " = " + sqlValue(nameValue.getValue()));
		}
		return conditions;
	}

	/**
	 * Adds nothing for an empty list, so an all-empty filter set leaves groups empty and toSql
	 * writes no OR clause.
	 */
	private static void addGroup(List<String> groups, List<String> conditions) {
		if (!conditions.isEmpty()) {
			groups.add("(" + join(conditions, " and ") + ")");
		}
	}

	private static String measureCondition(String measure, String operator, Double[] values) {
		// Every operator needs at least one value; a null or empty array throws.
		if (values == null || values.length == 0) {
			throw new IllegalArgumentException("No value for the filter on " + measure);
		}
		// EQUAL with two or more values becomes an inclusive range over the first two: [10.0,
		// 20.0] gives "sum(x) between 10.0 and 20.0", and later values are not read.
		if ("EQUAL".equals(operator) && values.length > 1) {
			return measure + " between " + values[0] + " and " + values[1];
		} else if ("EQUAL".equals(operator)) {
			return measure + " = " + values[0];
		} else if ("IN".equals(operator)) {
			// IN lists every value; each Double prints through String.valueOf, so 5 appears as
			// 5.0.
			List<String> list = new ArrayList<String>();
			for (Double value : values) {
				list.add(String.valueOf(value));
			}
			return measure + " in (" + join(list, ", ") + ")";
		} else if ("GREATER_THAN".equals(operator)) {
			return measure + " > " + values[0];
		} else if ("GREATER_THAN_EQUAL".equals(operator)) {
			return measure + " >= " + values[0];
		} else if ("LESS_THAN".equals(operator)) {
			return measure + " < " + values[0];
		} else if ("LESS_THAN_EQUAL".equals(operator)) {
			return measure + " <= " + values[0];
		}
		// Operators match case-sensitively; any other text, null included, throws.
		throw new IllegalArgumentException("Invalid operator " + operator);
	}

	private static String sqlName(String name) {
		// The name goes into the SQL unquoted and unchanged, so it must match SQL_NAME in full;
		// null or any other text throws.
		if (name == null || !SQL_NAME.matcher(name).matches()) {
			throw new IllegalArgumentException("Invalid name " + name);
		}
		return name;
	}

	private static String sqlValue(String value) {
		if (value == null) {
			throw new IllegalArgumentException("Missing filter value");
		}
		// Plain decimals pass bare: "12", "-3" and "12.5" stay as they are, while "1e3", ".5" and
		// "+4" are quoted as strings.
		if (value.matches("-?[0-9]+(\\.[0-9]+)?")) {
			return value;
		}
		// Backslashes are doubled, then single quotes are doubled, and the result is wrapped in
		// single quotes: "a'b" becomes 'a''b' and "a\b" becomes 'a\\b'.
		return "'" + value.replace("\\", "\\\\").replace("'", "''") + "'";
	}

	/**
	 * Puts the separator between parts only: ["a", "b"] with ", " gives "a, b", and an empty
	 * collection gives an empty string.
	 */
	private static String join(Collection<String> parts, String separator) {
		StringBuilder builder = new StringBuilder();
		for (String part : parts) {
			if (builder.length() > 0) {
				builder.append(separator);
			}
			builder.append(part);
		}
		return builder.toString();
	}
}
