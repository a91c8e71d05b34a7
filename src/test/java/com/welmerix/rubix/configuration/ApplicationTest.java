/*
 * Drives the running program over AMF as a Flex client does, as one user created and signed in for
 * the whole class. start creates the user, looks it up and opens the connection that every test
 * then shares; stop closes it. The tests check per-account aggregates with filters and top-K, an
 * hourly time series, a response-cache hit counted through its JMX stats bean, and saving,
 * reading, updating and deleting a filter. The expected numbers are those the Insta replacement
 * serves from T0.
 */
package com.welmerix.rubix.configuration;

import static insta.server.TestInsta.T0;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welmerix.rubix.ProgramUnderTest;
import com.welmerix.rubix.filter.FilterVO;
import com.welmerix.rubix.query.remote.flex.AggregateResponse;
import com.welmerix.rubix.query.remote.flex.AggregateResultSet;
import com.welmerix.rubix.query.remote.flex.NameValue;
import com.welmerix.rubix.query.remote.flex.QueryJsonUtil;
import com.welmerix.rubix.query.remote.flex.QueryRequest;
import com.welmerix.rubix.query.remote.flex.TimeseriesResponse;
import com.welmerix.rubix.user.management.UserManagementServiceF;
import com.welmerix.rubix.user.management.pojo.UserInfo;
import com.welmerix.rubix.user.management.ui.UserInfoVO;

import flex.messaging.io.amf.client.AMFConnection;
import flex.messaging.io.amf.client.exceptions.ServerStatusException;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The program as the README starts it (ProgramUnderTest: the web application in Jetty against the
 * Insta replacement), called over AMF as a Flex client does, by a user of its own signed in
 * through LoginServiceRubix.
 */
public class ApplicationTest {

	private static final long HOUR = 3600L;
	/**
	 * Base-36 current milliseconds after "app" give each run a user name of its own.
	 */
	private static final String USER = "app" + Long.toString(System.currentTimeMillis(), 36);

	private static UserInfo user;
	private static AMFConnection amf;

	@BeforeClass
	public static void start() throws Exception {
		// The user must exist before getUserByName can return it and before the AMF sign-in, which
		// uses the same password.
		ProgramUnderTest.createUser(USER, "Secret-1");
		user = UserManagementServiceF.getInstance().getUserByName(USER);
		amf = ProgramUnderTest.amf(USER, "Secret-1");
	}

	@AfterClass
	public static void stop() {
		// amf stays null if start failed before the connection was opened.
		if (amf != null) {
			amf.close();
		}
	}

	/** A query as the Flex client's JSON gives it: [T0, T0 + hours), hourly, two measures, all rows (length -1) unless more gives a length. */
	static QueryRequest request(long hours, String dimension, String filter, String more) {
		// For example, hours 6 makes endTime T0 + 21600. The length -1 is added only when more
		// holds no "length" key, so a top-K call keeps its own length.
		String json = "{\"startTime\":" + T0 + ",\"endTime\":" + (T0 + hours * HOUR) + ",\"timeGranularity\":3600,"
				+ "\"responseDimensions\":[\"" + dimension + "\"],\"responseMeasures\":[\"DownloadVolume\",\"DownloadVolumePercent\"]"
				+ (filter == null ? "" : ",\"filterData\":[{\"filters\":[" + filter + "]}]")
				+ (more.contains("\"length\"") ? "" : ",\"length\":-1") + more + "}";
		return QueryJsonUtil.fromJsonToQueryRequest(json);
	}

	/**
	 * One EQUAL condition on a dimension, with its id sent as a string.
	 */
	private static String equal(String dimension, int id) {
		return "{\"dimension\":\"" + dimension + "\",\"value\":\"" + id + "\",\"condition\":\"EQUAL\"}";
	}

	/** Each row's dimension value mapped to its measure values. */
	static Map<String, List<Double>> rows(AggregateResponse response) {
		Map<String, List<Double>> rows = new LinkedHashMap<String, List<Double>>();
		// Each row is keyed by the string of its first record value, its dimension, and keeps the
		// measures in order.
		for (AggregateResultSet row : response.getResults()) {
			List<Double> values = new ArrayList<Double>();
			for (Object value : row.getMeasures()) {
				// AMF may decode a number as any Number type, so each value is read back through
				// doubleValue.
				values.add(((Number) value).doubleValue());
			}
			rows.put(String.valueOf(row.getRecord().get(0)), values);
		}
		return rows;
	}

	static Map<String, List<Double>> expect(Object... keysAndValues) {
		Map<String, List<Double>> rows = new LinkedHashMap<String, List<Double>>();
		// The arguments come in threes: the row key, then its DownloadVolume, then its
		// DownloadVolumePercent.
		for (int i = 0; i < keysAndValues.length; i += 3) {
			rows.put((String) keysAndValues[i], Arrays.asList((Double) keysAndValues[i + 1], (Double) keysAndValues[i + 2]));
		}
		return rows;
	}

	@Test
	public void aggregateRowsPerAccountFilteredAndTopK() throws Exception {
		AggregateResponse all = (AggregateResponse) amf.call("FlexService.servAggregate",
				request(6, "SERVICE_ACCOUNT_NAME", null, ",\"sortProperty\":\"SERVICE_ACCOUNT_NAME\",\"sortDirection\":\"ASC\""));
		assertEquals(expect("1", 390.0, 39.0, "2", 450.0, 45.0, "3", 110.0, 11.0), rows(all));

		AggregateResponse node1 = (AggregateResponse) amf.call("FlexService.servAggregate", request(6, "SERVICE_ACCOUNT_NAME",
				equal("DEST_DELIVERY_NODE_ID", 1), ",\"sortProperty\":\"SERVICE_ACCOUNT_NAME\",\"sortDirection\":\"ASC\""));
		// The filter on node 1 keeps only that node's share of each account's volume.
		assertEquals(expect("1", 310.0, 31.0, "2", 260.0, 26.0, "3", 40.0, 4.0), rows(node1));

		AggregateResponse top = (AggregateResponse) amf.call("FlexService.servAggregate",
				request(6, "SERVICE_ACCOUNT_NAME", null, ",\"sortProperty\":\"DownloadVolume\",\"sortDirection\":\"DSC\",\"length\":1"));
		// Sorted by DownloadVolume with "DSC" and cut to length 1, only account 2, the largest at
		// 450, remains.
		assertEquals(expect("2", 450.0, 45.0), rows(top));
	}

	@Test
	public void timeseriesHasOneValuePerBin() throws Exception {
		TimeseriesResponse series = (TimeseriesResponse) amf.call("FlexService.servTimeseries",
				request(3, "SERVICE_ACCOUNT_NAME", equal("SERVICE_ACCOUNT_NAME", 1), ""));
		// AMF carries the times as numbers (doubles)
		List<Long> times = new ArrayList<Long>();
		for (Object time : series.getTimestamps()) {
			times.add(((Number) time).longValue());
		}
		// There is one timestamp per hourly bin, each at the start of its hour.
		assertEquals(Arrays.asList(T0, T0 + HOUR, T0 + 2 * HOUR), times);
		assertEquals(1, series.getResults().size());
		List<Double> volume = new ArrayList<Double>();
		for (Object value : series.getResults().get(0).getMeasures().get(0)) {
			volume.add(((Number) value).doubleValue());
		}
		// These three hours sum to 360 of account 1's 390 over six hours.
		assertEquals(Arrays.asList(150.0, 120.0, 90.0), volume);
	}

	/** The response cache's stats bean, registered by the start, counts the second query as a hit. */
	@Test
	public void secondIdenticalQueryIsServedFromTheResponseCache() throws Exception {
		QueryRequest query = request(2, "DEST_DELIVERY_NODE_ID", null, ",\"sortProperty\":\"DEST_DELIVERY_NODE_ID\",\"sortDirection\":\"ASC\"");
		// The count is read before the first call, which is a miss and leaves it as it is; only
		// the identical second call adds one hit.
		long hits = responseCacheHits();
		Map<String, List<Double>> first = rows((AggregateResponse) amf.call("FlexService.servAggregate", query));
		assertEquals(expect("1", 460.0, 46.0, "2", 130.0, 13.0), first);
		assertEquals(hits, responseCacheHits());
		assertEquals(first, rows((AggregateResponse) amf.call("FlexService.servAggregate", query)));
		assertEquals(hits + 1, responseCacheHits());
	}

	private static long responseCacheHits() throws Exception {
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		ObjectName name = new ObjectName("com.welmerix.rubix.stats:type=general,layer=RRCache,name=AggregateStats");
		long total = (Long) server.getAttribute(name, "TotalQueryCount");
		// Hits are the query count times the average hit ratio, rounded: 4 queries at 0.25 give 1.
		// With no queries the ratio is not read, and the result is 0.
		return total == 0 ? 0 : Math.round((Double) server.getAttribute(name, "AvgHitRatio") * total);
	}

	@Test
	public void filterIsSavedReadUpdatedAndDeleted() throws Exception {
		FilterVO filter = new FilterVO();
		filter.setName("accounts");
		filter.setModuleId("dashboard");
		filter.setUser(user);
		filter.setFilterMap(Collections.singletonList(Arrays.asList(new NameValue("SERVICE_ACCOUNT_NAME", "1"))));
		// The filter is stored under its name, user and module, and getFilter below looks it up by
		// the same three.
		amf.call("FilterService.saveFilter", filter);

		UserInfoVO owner = new UserInfoVO(user);
		FilterVO saved = (FilterVO) amf.call("FilterService.getFilter", "accounts", owner, "dashboard");
		assertEquals(Arrays.asList(Arrays.asList(new NameValue("SERVICE_ACCOUNT_NAME", "1"))), saved.getFilterMap());

		saved.setFilterMap(Collections.singletonList(Arrays.asList(new NameValue("SERVICE_ACCOUNT_NAME", "2"))));
		// The update goes through the copy read back, which carries the id the server gave it.
		amf.call("FilterService.updateFilter", saved);
		assertEquals(Arrays.asList(Arrays.asList(new NameValue("SERVICE_ACCOUNT_NAME", "2"))),
				((FilterVO) amf.call("FilterService.getFilter", "accounts", owner, "dashboard")).getFilterMap());

		// Once deleted by its id, the filter must no longer be found, and the server's error data
		// names NO_FILTER.
		amf.call("FilterService.deleteFilter", saved.getId());
		// the error's RubixException cannot be instantiated by the client (no public no-argument constructor)
		amf.setInstantiateTypes(false);
		try {
			amf.call("FilterService.getFilter", "accounts", owner, "dashboard");
			throw new AssertionError("the deleted filter was found");
		} catch (ServerStatusException e) {
			assertTrue(String.valueOf(e.getData()), String.valueOf(e.getData()).contains("NO_FILTER"));
		} finally {
			// The setting is restored in finally, so that later calls on the shared connection
			// decode typed objects again.
			amf.setInstantiateTypes(true);
		}
	}
}
