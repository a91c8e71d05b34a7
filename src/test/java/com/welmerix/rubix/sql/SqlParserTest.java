/*
 * Feeds SQL strings through SqlParserFactory and the parsers it returns, and checks the requests
 * they build. An aggregate select on global becomes a QueryRequest and a select on search becomes
 * a SearchRequest. An OR that mixes dimension and measure groups, or a statement that is not a
 * select, is refused with IllegalArgumentException. Each test builds its own parser, so no state
 * passes between tests.
 */
package com.welmerix.rubix.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welmerix.rubix.query.remote.flex.QueryRequest;
import com.welmerix.rubix.search.Operator;
import com.welmerix.rubix.search.SearchCriterion;
import com.welmerix.rubix.search.SearchRequest;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import rubix.exception.RubixException;

/**
 * The SQL interface's parsing, with the application's dimensions and measures: SqlParserFactory
 * picks the parser by the shape of the select, and each turns it into its request.
 */
public class SqlParserTest {

	@Test
	public void aggregateSelectBecomesItsQueryRequest() {
		// The where clause's startTime and endTime are 21600 seconds (six hours) apart and are
		// expected as the request's time range. DEST_DELIVERY_NODE_ID = 1 is expected as the first
		// filter.
		String sql = "select SERVICE_ACCOUNT_NAME, sum(DownloadVolume), max(DownloadVolume) from global"
				+ " where startTime=1356998400 and endTime=1357020000 and DEST_DELIVERY_NODE_ID = 1"
				+ " group by SERVICE_ACCOUNT_NAME order by DownloadVolume desc limit 5";
		ISqlParser parser = SqlParserFactory.getParser(sql);
		// This select on global gets SelectRubixSqlParser; the search test below gets
		// SelectSearchSqlParser for a select on search.
		assertTrue(parser instanceof SelectRubixSqlParser);

		QueryRequest request = (QueryRequest) parser.getQuery(sql);

		// Only the group-by column is a response dimension. sum(DownloadVolume) is listed under
		// the measure's bare name.
		assertEquals(Arrays.asList("SERVICE_ACCOUNT_NAME"), request.getResponseDimensions());
		// max(DownloadVolume) keeps its function
		assertEquals(Arrays.asList("DownloadVolume", "MAX(DownloadVolume)"), request.getResponseMeasures());
		assertEquals(1356998400L, request.getStartTime());
		assertEquals(1357020000L, request.getEndTime());
		assertEquals("DownloadVolume", request.getSortProperty());
		// desc comes back as the code DSC, and limit 5 as the request length.
		assertEquals("DSC", request.getSortDirection());
		assertEquals(5, request.getLength());
		assertEquals("DEST_DELIVERY_NODE_ID", request.getFilterData().get(0).getFilters().get(0).getDimension());
		// The filter value is the string "1", though the SQL writes it as a number.
		assertEquals("1", request.getFilterData().get(0).getFilters().get(0).getValue());
	}

	@Test
	public void timestampFilterIsReadInTheGivenZone() {
		SelectRubixSqlParser parser = new SelectRubixSqlParser();
		// One hour east of GMT, so a wall time in this zone is the UTC instant one hour earlier.
		parser.setTimeZone("GMT+01:00");
		QueryRequest request = parser.getQuery("select SERVICE_ACCOUNT_NAME, ts, DownloadVolume from global"
				+ " where timestamp >= {ts '2013-01-01 01:00:00'} and timestamp <= {ts '2013-01-01 03:00:00'}");

		// The select has no aggregate function and no group by, so the parser reports it as a
		// plain select.
		assertEquals(false, parser.isAggregate());
		// The expected start is the JVM default zone's reading of the lower bound in seconds,
		// moved back by the zone's 3600-second offset. The end adds the 7200 seconds between the
		// two bounds.
		long local = java.sql.Timestamp.valueOf("2013-01-01 01:00:00").getTime() / 1000;
		assertEquals(local - 3600, request.getStartTime());
		assertEquals(local - 3600 + 7200, request.getEndTime());
	}

	@Test
	public void searchSelectBecomesItsSearchRequest() {
		String sql = "select SERVICE_ACCOUNT_NAME from search where (DEST_DELIVERY_NODE_ID in (1, 2)"
				+ " or SERVICE_ACCOUNT_NAME = 3) and startTime = 1356998400 and endTime = 1357020000 limit 10";
		ISqlParser parser = SqlParserFactory.getParser(sql);
		assertTrue(parser instanceof SelectSearchSqlParser);

		SearchRequest request = (SearchRequest) parser.getQuery(sql);

		assertEquals(Arrays.asList("SERVICE_ACCOUNT_NAME"), request.getResponseDimensions());
		assertEquals(1356998400L, request.getStartTime());
		assertEquals(1357020000L, request.getEndTime());
		assertEquals(10, request.getLimit());
		List<List<SearchCriterion>> criterions = request.getSearchCriteria().getCriterionsList();
		// Each branch of the OR becomes its own inner list holding one criterion. The in list
		// keeps its values as the numbers 1 and 2.
		assertEquals(Arrays.asList(
				Arrays.asList(new SearchCriterion("DEST_DELIVERY_NODE_ID", Operator.IN.name(), Arrays.<Object> asList(1, 2))),
				Arrays.asList(new SearchCriterion("SERVICE_ACCOUNT_NAME", Operator.EQUAL.name(), 3))), criterions);
	}

	@Test
	public void orOfMixedDimensionAndMeasureGroupsIsRefused() {
		String sql = "select SERVICE_ACCOUNT_NAME, sum(DownloadVolume) from global where startTime=1356998400"
				+ " and endTime=1357020000 and ((DEST_DELIVERY_NODE_ID = 1 and DownloadVolume > 10)"
				+ " or (DEST_DELIVERY_NODE_ID = 2 and DownloadVolume > 20)) group by SERVICE_ACCOUNT_NAME";
		try {
			QueryRequest request = (QueryRequest) SqlParserFactory.getParser(sql).getQuery(sql);
			// Reached only if the parser accepted the SQL. The message then shows the filter data
			// it built.
			fail("an OR across dimension and measure filters must be refused, not ANDed: " + request.getFilterData());
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void nonSelectStatementIsAMalformedRequest() {
		try {
			// The factory itself refuses the statement, before any getQuery call.
			SqlParserFactory.getParser("delete from global");
			fail("a delete must be refused");
		} catch (IllegalArgumentException expected) {
			// The IllegalArgumentException carries a RubixException as its cause, and that cause's
			// code names the failure.
			assertEquals("MALFORMED_REQUEST", ((RubixException) expected.getCause()).getCode());
		}
	}
}
