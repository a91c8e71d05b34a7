/*
 * Checks the client-side QueryRequest. It is read from JSON by QueryJsonUtil, must give equal
 * objects for equal JSON so it can key a HashMap as the response cache does, and writes itself as
 * Hive SQL with text values quoted and names checked. Truncated JSON must be refused with
 * IllegalArgumentException. The last test writes aggregate and timeseries responses back to JSON
 * and looks for their key fields.
 */
package com.welmerix.rubix.query.remote.flex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.welmerix.rubix.sql.configuration.SqlQueryEngineType;
import com.welmerix.rubix.workflow.RequestDataType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The client form of a query: read from JSON as AggregateRG and QueryMonitor get it, used as the
 * key of the response cache, written as SQL for the SQL engine, and the answers written as JSON.
 */
public class QueryJsonUtilTest {

	/**
	 * The same request as the Flex path test: a NOT_EQUAL node filter, a response filter above
	 * 5.0, an M_ID parameter and a descending sort.
	 */
	private static final String JSON = "{\"startTime\":1000,\"endTime\":4600,\"length\":10,\"timeGranularity\":3600,"
			+ "\"responseDimensions\":[\"SERVICE_ACCOUNT_NAME\"],\"responseMeasures\":[\"DownloadVolumePercent\"],"
			+ "\"filterData\":[{\"filters\":[{\"dimension\":\"DEST_DELIVERY_NODE_ID\",\"value\":\"7\",\"condition\":\"NOT_EQUAL\"}]}],"
			+ "\"responseFilters\":[{\"cubeProperty\":\"DownloadVolumePercent\",\"operator\":\"GREATER_THAN\",\"values\":[5.0]}],"
			+ "\"paramMap\":[{\"name\":\"M_ID\",\"value\":\"dash\"}],\"sortProperty\":\"DownloadVolumePercent\",\"sortDirection\":\"DSC\"}";

	@Test
	public void jsonRequestBecomesAnEqualCacheKeyAndItsSql() {
		QueryRequest request = QueryJsonUtil.fromJsonToQueryRequest(JSON);
		assertEquals(1000, request.getStartTime());
		assertEquals(3600, request.getTimeGranularity());
		// The condition stays the string from the JSON; it becomes the enum only in the core
		// request.
		assertEquals("NOT_EQUAL", request.getFilterData().get(0).getFilters().get(0).getCondition());
		assertEquals(5.0, request.getResponseFilters().get(0).getValues()[0], 0);
		assertTrue(request.isOptimizable());

		// Two reads of the same JSON are one cache entry; another filter value is another entry.
		Map<QueryRequest, String> cache = new HashMap<QueryRequest, String>();
		cache.put(request, "cached");
		assertEquals("cached", cache.get(QueryJsonUtil.fromJsonToQueryRequest(JSON)));
		// Changing only the node filter value from 7 to 8 must give a different key.
		assertNotEquals(request, QueryJsonUtil.fromJsonToQueryRequest(JSON.replace("\"7\"", "\"8\"")));

		// The time range is half-open [1000, 4600), NOT_EQUAL becomes <>, the response filter
		// becomes a having clause on the sum, DSC becomes desc and length 10 becomes limit 10; the
		// numeric 7 stays unquoted.
		assertEquals("select SERVICE_ACCOUNT_NAME, sum(DownloadVolumePercent) as DownloadVolumePercent from global"
				+ " where timestamp >= 1000 and timestamp < 4600 and ((DEST_DELIVERY_NODE_ID <> 7))"
				+ " group by SERVICE_ACCOUNT_NAME having sum(DownloadVolumePercent) > 5.0"
				+ " order by DownloadVolumePercent desc limit 10",
				request.toSql(RequestDataType.Aggregate, SqlQueryEngineType.HIVE));
	}

	@Test
	public void sqlQuotesTextValuesAndRefusesOddNames() {
		QueryRequest request = QueryJsonUtil.fromJsonToQueryRequest(JSON.replace("\"7\"", "\"o'k\""));
		// The text value o'k is quoted, and its single quote is doubled.
		assertTrue(request.toSql(RequestDataType.Aggregate, SqlQueryEngineType.HIVE).contains("DEST_DELIVERY_NODE_ID <> 'o''k'"));
		// A sort property that is not a plain identifier makes toSql throw
		// IllegalArgumentException instead of writing it into the statement.
		request.setSortProperty("x; drop table global");
		try {
			request.toSql(RequestDataType.Aggregate, SqlQueryEngineType.HIVE);
			// An Error, so the IllegalArgumentException catch does not hide a missing refusal.
			throw new AssertionError("a name that is no identifier must be refused");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test(expected = IllegalArgumentException.class)
	public void malformedJsonIsRefused() {
		QueryJsonUtil.fromJsonToQueryRequest("{\"startTime\":");
	}

	@Test
	public void responsesAreWrittenAsJson() {
		AggregateResponse aggregate = new AggregateResponse(
				Arrays.asList(new AggregateResultSet(Arrays.<Object>asList("acme"), Arrays.<Object>asList(12.5))),
				Arrays.asList("SERVICE_ACCOUNT_NAME"), Arrays.asList("DownloadVolumePercent"), 1);
		// The extended response adds the time taken (42) beside the fields of the aggregate, which
		// reports 1 total record.
		String json = QueryJsonUtil.aggregateResponseToJson(new AggregateResponseExtended(aggregate, 42));
		assertTrue(json, json.contains("\"record\":[\"acme\"]") && json.contains("\"measures\":[12.5]")
				&& json.contains("\"totalRecords\":1") && json.contains("\"timeTaken\":42"));

		TimeseriesResponse timeseries = new TimeseriesResponse(
				Arrays.asList(new TimeseriesResultSet(Arrays.asList("acme"), Arrays.asList(Arrays.<Object>asList(1.0, 2.0)))),
				Arrays.asList("SERVICE_ACCOUNT_NAME"), Arrays.asList("DownloadVolumePercent"), Arrays.asList(0L, 300L));
		// Timestamps are written as integers and measures as one list of values per measure.
		json = QueryJsonUtil.timeseriesResponseToJson(timeseries);
		assertTrue(json, json.contains("\"timestamps\":[0,300]") && json.contains("\"measures\":[[1.0,2.0]]"));
	}
}
