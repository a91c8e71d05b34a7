/*
 * Calls the /queryresponse REST resource of the started program over HTTP. @BeforeClass starts the
 * program once, keeps its base URL and creates a user whose credentials travel as query
 * parameters. Each test goes through call(), which returns the status, the Content-Disposition
 * header and the body. query() builds the JSON for [T0, T0 + hours) in hourly bins. The tests
 * compare aggregate and timeseries numbers with those FlexService gives, count UniqueSubscribers
 * with a locally built PCSA sketch, check refusals and validation errors, read CSV and ZIP
 * exports, and check the cube, dimension and bin-time endpoints.
 */
package com.welmerix.rubix.report.servlet;

import static insta.server.TestInsta.T0;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.welmerix.common.pcsa.PCSAFunction;
import com.welmerix.rubix.ProgramUnderTest;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The REST resource /queryresponse of the started program, called as an HTTP client calls it, by a
 * user of its own (user and password parameters) over the Insta replacement's data file.
 */
public class QueryResponseTest {

	/**
	 * Seconds, since the query times and the timeGranularity of 3600 are in seconds.
	 */
	private static final long HOUR = 3600L;
	/**
	 * Differs on each run, so createUser gets a name not yet present.
	 */
	private static final String USER = "rest" + Long.toString(System.currentTimeMillis(), 36);
	private static final String CREDENTIALS = "user=" + USER + "&password=Secret-1";
	/**
	 * One ObjectMapper parses every JSON body the tests read.
	 */
	private static final ObjectMapper JSON = new ObjectMapper();

	private static String base;

	@BeforeClass
	public static void start() throws Exception {
		base = ProgramUnderTest.start() + "/queryresponse/";
		ProgramUnderTest.createUser(USER, "Secret-1");
	}

	/** The status, the Content-Disposition header and the body of one call. */
	private static final class Answer {
		int status;
		String disposition;
		byte[] body;

		JsonNode json() throws Exception {
			return JSON.readTree(body);
		}

		String text() {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	private static Answer call(String method, String path, String body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(60000);
		connection.setRequestMethod(method);
		// GET calls pass null and send no body; any other body is sent as JSON.
		if (body != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		Answer answer = new Answer();
		answer.status = connection.getResponseCode();
		answer.disposition = connection.getHeaderField("Content-Disposition");
		// HttpURLConnection's getInputStream throws for statuses of 400 and above, so the error
		// stream is read instead; it may be null when there is no body, which gives an empty
		// array.
		try (InputStream in = answer.status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			answer.body = in == null ? new byte[0] : IOUtils.toByteArray(in);
		}
		return answer;
	}

	/** A query as ApplicationTest gives FlexService: [T0, T0 + hours), hourly, two measures, all rows. */
	private static String query(long hours, String filter, String more) {
		// The optional filter goes inside filterData, and more is appended as is, so it must begin
		// with a comma, as BY_ACCOUNT does.
		return "{\"startTime\":" + T0 + ",\"endTime\":" + (T0 + hours * HOUR) + ",\"timeGranularity\":3600,\"length\":-1,"
				+ "\"responseDimensions\":[\"SERVICE_ACCOUNT_NAME\"],\"responseMeasures\":[\"DownloadVolume\",\"DownloadVolumePercent\"]"
				+ (filter == null ? "" : ",\"filterData\":[{\"filters\":[" + filter + "]}]") + more + "}";
	}

	/**
	 * Limits a query to account 1.
	 */
	private static final String ACCOUNT_1 = "{\"dimension\":\"SERVICE_ACCOUNT_NAME\",\"value\":\"1\",\"condition\":\"EQUAL\"}";
	private static final String BY_ACCOUNT = ",\"sortProperty\":\"SERVICE_ACCOUNT_NAME\",\"sortDirection\":\"ASC\"";

	private static List<String> values(JsonNode array) {
		List<String> values = new ArrayList<String>();
		for (JsonNode value : array) {
			// Numbers become their double text (390 becomes "390.0") and anything else its text,
			// so records and measures can be compared as one list of strings.
			values.add(value.isNumber() ? String.valueOf(value.asDouble()) : value.asText());
		}
		return values;
	}

	@Test(timeout = 120000)
	public void aggregateAndTimeseriesGiveTheNumbersFlexServiceGives() throws Exception {
		// Six hours sorted by account, both measures, all rows.
		Answer aggregate = call("POST", "aggregate?" + CREDENTIALS, query(6, null, BY_ACCOUNT));
		assertEquals(aggregate.text(), 200, aggregate.status);
		List<List<String>> rows = new ArrayList<List<String>>();
		for (JsonNode row : aggregate.json().get("results")) {
			List<String> values = values(row.get("record"));
			values.addAll(values(row.get("measures")));
			rows.add(values);
		}
		// One row per account: the id, then DownloadVolume, then DownloadVolumePercent.
		assertEquals(aggregate.text(), Arrays.asList(Arrays.asList("1", "390.0", "39.0"), Arrays.asList("2", "450.0", "45.0"),
				Arrays.asList("3", "110.0", "11.0")), rows);

		// a query with a measure filter that every account passes is answered too
		Answer filtered = call("POST", "aggregate?" + CREDENTIALS, query(6, null, BY_ACCOUNT + ",\"measureFilters\":[{\"filters\":"
				+ "[{\"measure\":\"DownloadVolume\",\"singleFilters\":[{\"operator\":\"GREATER_THAN\",\"operand\":[100.0]}]}]}]"));
		assertEquals(filtered.text(), 200, filtered.status);
		assertEquals(filtered.text(), 3, filtered.json().get("results").size());

		// the credentials may also come as one super parameter, user:password
		Answer series = call("POST", "timeseries?super=" + USER + ":Secret-1", query(3, ACCOUNT_1, ""));
		assertEquals(series.text(), 200, series.status);
		List<Long> timestamps = new ArrayList<Long>();
		for (JsonNode timestamp : series.json().get("timestamps")) {
			timestamps.add(timestamp.asLong());
		}
		// query(3) covers three hourly bins, and the end time T0 + 3h is not itself a bin.
		assertEquals(series.text(), Arrays.asList(T0, T0 + HOUR, T0 + 2 * HOUR), timestamps);
		JsonNode account1 = series.json().get("results").get(0);
		assertEquals(Arrays.asList("1"), values(account1.get("record")));
		// The first measure list holds account 1's hourly DownloadVolume.
		assertEquals(Arrays.asList("150.0", "120.0", "90.0"), values(account1.get("measures").get(0)));
	}

	/** The distinct count of the subscriber ids by the data file's sketch (PCSA), as the union of an account's records gives it. */
	private static String distinct(long... ids) {
		// Each id is offered to a fresh sketch, so the expected value is the sketch's estimate,
		// not the exact count; String.valueOf matches the text values() makes from a JSON double.
		PCSAFunction pcsa = new PCSAFunction();
		ByteBuffer sketch = pcsa.newByteBuffer();
		for (long id : ids) {
			pcsa.offer(sketch, id);
		}
		return String.valueOf(pcsa.toDouble(sketch));
	}

	/** UniqueSubscribers over six hours, alone and beside DownloadVolume: per account the distinct count of its sketches. */
	@Test(timeout = 120000)
	public void uniqueSubscribersAreCountedAloneAndBesideTheVolume() throws Exception {
		// Accounts 1 and 2 each have eight subscriber ids and account 3 has four.
		List<String> counts = Arrays.asList(distinct(101, 102, 103, 104, 105, 106, 107, 108),
				distinct(201, 202, 203, 204, 205, 206, 207, 208), distinct(301, 302, 303, 304));
		List<String> volumes = Arrays.asList("390.0", "450.0", "110.0");
		for (String measures : new String[] { "[\"UniqueSubscribers\"]", "[\"UniqueSubscribers\",\"DownloadVolume\"]" }) {
			Answer aggregate = call("POST", "aggregate?" + CREDENTIALS,
					query(6, null, BY_ACCOUNT).replace("[\"DownloadVolume\",\"DownloadVolumePercent\"]", measures));
			assertEquals(aggregate.text(), 200, aggregate.status);
			// The response lists the measures in the order asked for.
			assertEquals(measures, aggregate.json().get("responseMeasures").toString());
			JsonNode results = aggregate.json().get("results");
			assertEquals(aggregate.text(), 3, results.size());
			for (int row = 0; row < 3; row++) {
				// Each expected row is the account id, its distinct count and, when it was asked
				// for, its volume.
				List<String> expected = new ArrayList<String>(Arrays.asList(String.valueOf(row + 1), counts.get(row)));
				if (measures.contains("DownloadVolume")) {
					expected.add(volumes.get(row));
				}
				List<String> values = values(results.get(row).get("record"));
				values.addAll(values(results.get(row).get("measures")));
				assertEquals(aggregate.text(), expected, values);
			}
		}
	}

	@Test(timeout = 60000)
	public void badCredentialsAreRefusedAndAnInvalidQueryGetsItsValidationError() throws Exception {
		// No credentials, a wrong password and an unknown user must each give 401 with code
		// INVALID_CREDENTIALS.
		for (String credentials : new String[] { "", "user=" + USER + "&password=wrong", "user=nobody" + USER + "&password=Secret-1" }) {
			Answer refused = call("POST", "aggregate?" + credentials, query(6, null, ""));
			assertEquals(credentials, 401, refused.status);
			assertEquals("INVALID_CREDENTIALS", refused.json().get("code").asText());
		}

		// The end time lies an hour before the start time, which validation refuses with 412 and a
		// message naming both times.
		Answer invalid = call("POST", "aggregate?" + CREDENTIALS, "{\"startTime\":" + (T0 + HOUR) + ",\"endTime\":" + T0 + "}");
		assertEquals(412, invalid.status);
		assertEquals("QUERY_VALIDATION_FAILED", invalid.json().get("code").asText());
		assertEquals("end time " + T0 + " is not after start time " + (T0 + HOUR), invalid.json().get("message").asText());
	}

	@Test(timeout = 120000)
	public void exportsAreAttachmentsHoldingTheRows() throws Exception {
		Answer csv = call("POST", "exportaggregate?" + CREDENTIALS,
				"{\"fileName\":\"usage\",\"fileType\":\"csv\",\"queryRequest\":" + query(6, null, BY_ACCOUNT) + "}");
		assertEquals(csv.text(), 200, csv.status);
		// The file name from the request body, with the type's extension, is sent as an
		// attachment.
		assertEquals("attachment;filename=\"usage.csv\"", csv.disposition);
		// The header lists dimensions, then measures; the numbers match the aggregate test.
		assertEquals("SERVICE_ACCOUNT_NAME,DownloadVolume,DownloadVolumePercent\r\n"
				+ "1,390.0,39.0\r\n2,450.0,45.0\r\n3,110.0,11.0\r\n", csv.text());

		// A timeseries export in zip form holds one CSV entry named after the file.
		Answer zip = call("POST", "exporttimeseries?" + CREDENTIALS,
				"{\"fileName\":\"usage\",\"fileType\":\"zip\",\"queryRequest\":" + query(3, ACCOUNT_1, "") + "}");
		assertEquals(zip.text(), 200, zip.status);
		assertEquals("attachment;filename=\"usage.zip\"", zip.disposition);
		ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(zip.body));
		// getNextEntry positions the stream at that entry, so IOUtils.toString reads only its
		// content.
		assertEquals("usage.csv", entries.getNextEntry().getName());
		// The timeseries CSV puts a timestamp column after the dimension and writes one row per
		// hour.
		assertEquals("SERVICE_ACCOUNT_NAME,timestamp,DownloadVolume,DownloadVolumePercent\r\n"
				+ "1," + T0 + ",150.0,15.0\r\n1," + (T0 + HOUR) + ",120.0,12.0\r\n1," + (T0 + 2 * HOUR) + ",90.0,9.0\r\n",
				IOUtils.toString(entries, StandardCharsets.UTF_8));
	}

	/** Cubes, dimensions and the bins the Insta replacement holds: hourly bins T0 .. T0 + 6h. */
	@Test(timeout = 60000)
	public void cubesDimensionsAndDataAvailability() throws Exception {
		// Each cube must list the same four dimensions with hourly granularity; measures are
		// gathered across all cubes.
		JsonNode cubes = call("GET", "cubes?" + CREDENTIALS, null).json();
		List<String> measures = new ArrayList<String>();
		for (JsonNode cube : cubes) {
			assertEquals(Arrays.asList("SERVICE_ACCOUNT_NAME", "DEST_DELIVERY_NODE_ID", "SERVICE_ACCOUNT", "DEST_DELIVERY_NODE"), values(cube.get("dimensions")));
			assertEquals(3600, cube.get("granularity").asLong());
			measures.addAll(values(cube.get("measures")));
		}
		assertTrue(measures.toString(), measures.containsAll(Arrays.asList("DownloadVolume", "DownloadVolumePercent")));
		JsonNode dimensions = call("GET", "gdimensions?" + CREDENTIALS, null).json().get("map");
		assertEquals("SERVICE_ACCOUNT_NAME", dimensions.get("SERVICE_ACCOUNT_NAME").get("name").asText());
		assertEquals("DEST_DELIVERY_NODE_ID", dimensions.get("DEST_DELIVERY_NODE_ID").get("iDimension").asText());

		// The data file's bins span [T0, T0 + 6h], as the expected JSON array text.
		String insta = "[" + T0 + "," + (T0 + 6 * HOUR) + "]";
		assertEquals(insta, call("POST", "pstimes?" + CREDENTIALS, "3600").text());
		// The bin class can be given as the seconds "3600" or as "60min", and both give the same
		// range.
		assertEquals(insta, call("POST", "psbintimes?" + CREDENTIALS, "60min").text());
		assertEquals("{\"startTime\":" + T0 + ",\"endTime\":" + (T0 + 6 * HOUR) + "}", call("GET", "range?granularity=3600&" + CREDENTIALS, null).text());
		// A granularity that is not a number of seconds gives 412 with code INVALID_GRANULARITY.
		Answer badGranularity = call("GET", "range?granularity=hourly&" + CREDENTIALS, null);
		assertEquals(412, badGranularity.status);
		assertEquals("INVALID_GRANULARITY", badGranularity.json().get("code").asText());

		JsonNode binSources = call("POST", "binsources?" + CREDENTIALS, "60min").json();
		List<String> names = new ArrayList<String>();
		for (JsonNode binSource : binSources) {
			names.add(binSource.get("name").asText());
		}
		assertTrue(names.toString(), names.contains("SERVICE_SE_BIN"));

		JsonNode availability = call("GET", "rubixPSavailability?binClass=60min&" + CREDENTIALS, null).json();
		// Availability is keyed by bin source, then by "-1", and spans the data file's six hours.
		JsonNode serviceEdge = availability.get("InstaBinAvailability").get("SERVICE_SE_BIN").get("-1");
		assertEquals(T0, serviceEdge.get("startTime").asLong());
		assertEquals(T0 + 6 * HOUR, serviceEdge.get("endTime").asLong());
		// the prefetch scheduler has loaded nothing into the cache yet
		assertTrue(availability.get("RubixDataAvailability").isNull());
		// With nothing loaded into the cache, the first bin time is a JSON null.
		assertNull(call("GET", "rubixbintimes?binClass=60min&" + CREDENTIALS, null).json().get(0).textValue());
	}
}
