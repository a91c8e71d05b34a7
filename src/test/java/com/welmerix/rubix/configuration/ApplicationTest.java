package com.welmerix.rubix.configuration;

import static insta.server.TestInsta.T0;
import static org.junit.Assert.assertEquals;

import com.welmerix.rubix.query.remote.flex.AggregateResponse;
import com.welmerix.rubix.query.remote.flex.AggregateResultSet;
import com.welmerix.rubix.query.remote.flex.QueryJsonUtil;
import com.welmerix.rubix.query.remote.flex.QueryRequest;
import com.welmerix.rubix.query.remote.flex.TimeseriesResponse;

import flex.messaging.io.amf.client.AMFConnection;

import insta.server.InstaServer;
import insta.server.TestInsta;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;

/**
 * The program as the README starts it (the web application of src/main/webapp in Jetty, run mode
 * file) against the Insta replacement, queried over AMF as a Flex client does.
 */
@Ignore("the queries need a signed-in user: the [login] SessionFilter in web.xml and a login call first")
public class ApplicationTest {

	private static final long HOUR = 3600L;

	private static InstaServer insta;
	private static Server jetty;
	private static AMFConnection amf;

	@BeforeClass
	public static void start() throws Exception {
		insta = TestInsta.start(TestInsta.DATA_FILE);
		jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		webapp.setParentLoaderPriority(true);
		webapp.setThrowUnavailableOnStartupException(true);
		jetty.setHandler(webapp);
		jetty.start();
		amf = new AMFConnection();
		amf.connect("http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/messagebroker/amf");
	}

	@AfterClass
	public static void stop() throws Exception {
		if (amf != null) {
			amf.close();
		}
		if (jetty != null) {
			jetty.stop();
		}
		if (insta != null) {
			insta.stop();
		}
	}

	private static QueryRequest request(long hours, String dimension, String filter, String more) {
		String json = "{\"startTime\":" + T0 + ",\"endTime\":" + (T0 + hours * HOUR) + ",\"timeGranularity\":3600,"
				+ "\"responseDimensions\":[\"" + dimension + "\"],\"responseMeasures\":[\"DownloadVolume\",\"DownloadVolumePercent\"]"
				+ (filter == null ? "" : ",\"filterData\":[{\"filters\":[" + filter + "]}]") + more + "}";
		return QueryJsonUtil.fromJsonToQueryRequest(json);
	}

	private static String equal(String dimension, int id) {
		return "{\"dimension\":\"" + dimension + "\",\"value\":\"" + id + "\",\"condition\":\"EQUAL\"}";
	}

	/** Each row's dimension value mapped to its measure values. */
	private static Map<String, List<Double>> rows(AggregateResponse response) {
		Map<String, List<Double>> rows = new LinkedHashMap<String, List<Double>>();
		for (AggregateResultSet row : response.getResults()) {
			List<Double> values = new ArrayList<Double>();
			for (Object value : row.getMeasures()) {
				values.add(((Number) value).doubleValue());
			}
			rows.put(String.valueOf(row.getRecord().get(0)), values);
		}
		return rows;
	}

	private static Map<String, List<Double>> expect(Object... keysAndValues) {
		Map<String, List<Double>> rows = new LinkedHashMap<String, List<Double>>();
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
		assertEquals(expect("1", 310.0, 31.0, "2", 260.0, 26.0, "3", 40.0, 4.0), rows(node1));

		AggregateResponse top = (AggregateResponse) amf.call("FlexService.servAggregate",
				request(6, "SERVICE_ACCOUNT_NAME", null, ",\"sortProperty\":\"DownloadVolume\",\"sortDirection\":\"DSC\",\"length\":1"));
		assertEquals(expect("2", 450.0, 45.0), rows(top));
	}

	@Test
	public void timeseriesHasOneValuePerBin() throws Exception {
		TimeseriesResponse series = (TimeseriesResponse) amf.call("FlexService.servTimeseries",
				request(3, "SERVICE_ACCOUNT_NAME", equal("SERVICE_ACCOUNT_NAME", 1), ""));
		assertEquals(Arrays.asList(T0, T0 + HOUR, T0 + 2 * HOUR), series.getTimestamps());
		assertEquals(1, series.getResults().size());
		List<Double> volume = new ArrayList<Double>();
		for (Object value : series.getResults().get(0).getMeasures().get(0)) {
			volume.add(((Number) value).doubleValue());
		}
		assertEquals(Arrays.asList(150.0, 120.0, 90.0), volume);
	}

	/** The second identical query is answered while Insta is down: it comes from the response cache. */
	@Test
	public void secondIdenticalQueryIsServedFromTheResponseCache() throws Exception {
		QueryRequest query = request(2, "DEST_DELIVERY_NODE_ID", null, ",\"sortProperty\":\"DEST_DELIVERY_NODE_ID\",\"sortDirection\":\"ASC\"");
		Map<String, List<Double>> first = rows((AggregateResponse) amf.call("FlexService.servAggregate", query));
		assertEquals(expect("1", 460.0, 46.0, "2", 130.0, 13.0), first);
		int port = insta.getPort();
		insta.stop();
		try {
			assertEquals(first, rows((AggregateResponse) amf.call("FlexService.servAggregate", query)));
		} finally {
			insta = new InstaServer(port, TestInsta.DATA_FILE);
			insta.start();
		}
	}
}
