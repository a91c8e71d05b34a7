package com.welmerix.rubix.configuration;

import static com.welmerix.rubix.configuration.ApplicationTest.expect;
import static com.welmerix.rubix.configuration.ApplicationTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.welmerix.rubix.ProgramUnderTest;
import com.welmerix.rubix.query.remote.flex.AggregateResponse;
import com.welmerix.rubix.query.remote.flex.QueryJsonUtil;
import com.welmerix.rubix.query.remote.flex.TimeseriesResponse;
import com.welmerix.rubix.query.remote.flex.TimeseriesResultSet;
import com.welmerix.rubix.sql.SqlInterfaceTest;

import flex.messaging.io.amf.client.AMFConnection;

import insta.server.InstaServer;
import insta.server.TestInsta;

import java.io.File;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.management.ObjectName;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The name dimensions SERVICE_ACCOUNT and DEST_DELIVERY_NODE of the started program, over Flex and
 * REST and in the search, with the names the Insta replacement's data file gives the ids; a rename
 * reaches the answers and the search table once the names are reloaded.
 */
public class NameDimensionsTest {

	private static final String USER = "names" + Long.toString(System.currentTimeMillis(), 36);

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static Set<String> records(TimeseriesResponse series) {
		Set<String> records = new HashSet<String>();
		for (TimeseriesResultSet row : series.getResults()) {
			records.add(row.getRecord().get(0));
		}
		return records;
	}

	/** A query of DownloadVolume and DownloadVolumePercent per value of dimension over [T0 + from, T0 + to) hours of binSource, all rows. */
	private static String query(int from, int to, String dimension, String binSource) {
		return "{\"startTime\":" + (TestInsta.T0 + from * 3600) + ",\"endTime\":" + (TestInsta.T0 + to * 3600) + ",\"timeGranularity\":3600,\"length\":-1,"
				+ "\"responseDimensions\":[\"" + dimension + "\"],\"responseMeasures\":[\"DownloadVolume\",\"DownloadVolumePercent\"],\"binSource\":\"" + binSource + "\"}";
	}

	private static Object flex(AMFConnection amf, String operation, String query) throws Exception {
		return amf.call("FlexService." + operation, QueryJsonUtil.fromJsonToQueryRequest(query));
	}

	/** The first record value of each result of a POST to /queryresponse/path. */
	private static Set<String> rest(String path, String query) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(ProgramUnderTest.start() + "/queryresponse/" + path
				+ "?user=" + USER + "&password=Secret-1").openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(query.getBytes(StandardCharsets.UTF_8));
		}
		Set<String> records = new HashSet<String>();
		for (JsonNode row : new ObjectMapper().readTree(connection.getInputStream()).get("results")) {
			records.add(row.get("record").get(0).asText());
		}
		return records;
	}

	/** The rows (id:name) of a search over the SQL interface, by name, over [T0, T0 + 6 hours). */
	private static Set<String> search(String where) throws Exception {
		ResultSet found = (ResultSet) SqlInterfaceTest.sql(USER + ":Secret-1", "select SERVICE_ACCOUNT_NAME, SERVICE_ACCOUNT from search where "
				+ where + " and startTime = " + TestInsta.T0 + " and endTime = " + (TestInsta.T0 + 6 * 3600));
		return new HashSet<String>(SqlInterfaceTest.rows(found, "SERVICE_ACCOUNT_NAME", "SERVICE_ACCOUNT"));
	}

	private static double nameIdMapSize() throws Exception {
		return Double.parseDouble((String) ManagementFactory.getPlatformMBeanServer()
				.getAttribute(new ObjectName("com.welmerix.rubix.cache:type=RubixCacheMonitorMBean"), "NameIdMapSize"));
	}

	@Test(timeout = 180000)
	public void answersAndSearchCarryTheNamesAndARenameOnceTheNamesAreReloaded() throws Exception {
		ProgramUnderTest.createUser(USER, "Secret-1");
		AMFConnection amf = ProgramUnderTest.amf(USER, "Secret-1");
		InstaServer restarted = null;
		try {
			long loaded = System.currentTimeMillis();
			String byAccount = query(0, 6, "SERVICE_ACCOUNT", "SERVICE_SE_BIN");
			assertEquals(expect("acme", 390.0, 39.0, "globex", 450.0, 45.0, "initech", 110.0, 11.0), rows((AggregateResponse) flex(amf, "servAggregate", byAccount)));
			Set<String> nodes = new HashSet<String>(Arrays.asList("node-east", "node-west"));
			assertEquals(nodes, records((TimeseriesResponse) flex(amf, "servTimeseries", query(0, 3, "DEST_DELIVERY_NODE", "SERVICE_SE_BIN"))));
			assertEquals(nodes, rest("aggregate", query(0, 6, "DEST_DELIVERY_NODE", "SERVICE_SE_BIN")));
			assertEquals(new HashSet<String>(Arrays.asList("acme", "globex", "initech")), rest("timeseries", query(0, 3, "SERVICE_ACCOUNT", "SERVICE_SE_BIN")));
			// the names are loaded by the first query or search load that meets them
			assertTrue(nameIdMapSize() > 0);
			assertEquals(new HashSet<String>(Arrays.asList("1:acme")), search("SERVICE_ACCOUNT like 'ac%'"));
			assertEquals(new HashSet<String>(Arrays.asList("1:acme", "2:globex", "3:initech")), search("DEST_DELIVERY_NODE = 'node-west'"));
			String startsWithAc = byAccount.replace("}", ",\"searchRequest\":{\"responseDimensions\":[\"SERVICE_ACCOUNT_NAME\"],\"startTime\":" + TestInsta.T0
					+ ",\"endTime\":" + (TestInsta.T0 + 6 * 3600) + ",\"searchCriteria\":{\"criteria\":[{\"dimension\":\"SERVICE_ACCOUNT\",\"operator\":\"STARTS_WITH\",\"value\":\"ac\"}]}}}");
			assertEquals(expect("acme", 390.0, 39.0), rows((AggregateResponse) flex(amf, "servAggregate", startsWithAc)));

			// the Insta replacement again: account 1 renamed, a new account 9 in trend bins the program has not read yet
			File renamed = folder.newFile();
			Files.write(renamed.toPath(), new String(Files.readAllBytes(TestInsta.DATA_FILE.toPath()), StandardCharsets.UTF_8)
					.replace("1=acme", "1=acme-corp 9=umbrella").replace("1357005600   2  1    25     2", "1357005600   2  1    25     2\n1357005600 9 1 5 1")
					.getBytes(StandardCharsets.UTF_8));
			restarted = TestInsta.start(renamed);
			// once the reload policy lets the names load again, the unknown id 9 reloads them and the change clears the response caches
			Thread.sleep(Math.max(0, loaded + RubixGenericConfig.NAME_RELOAD_SECONDS * 1000 + 1000 - System.currentTimeMillis()));
			assertTrue(rows((AggregateResponse) flex(amf, "servAggregate", query(1, 3, "SERVICE_ACCOUNT", "SERVICE_DME_TREND_BIN"))).containsKey("umbrella"));
			long deadline = System.currentTimeMillis() + 10000;
			while (rows((AggregateResponse) flex(amf, "servAggregate", byAccount)).containsKey("acme") && System.currentTimeMillis() < deadline) {
				Thread.sleep(200);
			}
			assertEquals(expect("acme-corp", 390.0, 39.0, "globex", 450.0, 45.0, "initech", 110.0, 11.0), rows((AggregateResponse) flex(amf, "servAggregate", byAccount)));
			// the search table takes the new name from the listeners, its range already loaded
			assertEquals(new HashSet<String>(Arrays.asList("1:acme-corp")), search("SERVICE_ACCOUNT like 'ac%'"));
		} finally {
			amf.close();
			if (restarted != null) {
				restarted.stop();
			}
			TestInsta.pointAt(ProgramUnderTest.insta());
		}
	}
}
