/*
 * Starts the program, creates a user and loads the hive-global.sql script into the Hive engine's
 * database, then tests the program's SQL entry points against that data. On the server socket a
 * request is a credentials line and an SQL line, and the reply is one serialized object: a
 * ResultSet, or an exception returned rather than thrown. The REST tests post to /queryresponse
 * with the user and password in the query string. Other tests cover the search service, the
 * parser's main, a table of the program's own database and the Hive executor after a failed query.
 */
package com.welmerix.rubix.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welmerix.rubix.ProgramUnderTest;
import com.welmerix.rubix.configuration.ConfigFactory;
import com.welmerix.rubix.configuration.RubixProperties;
import com.welmerix.rubix.hibernate.SessionContext;
import com.welmerix.rubix.hibernate.SessionFactory;
import com.welmerix.rubix.query.data.Table;
import com.welmerix.rubix.search.ISearchService;
import com.welmerix.rubix.search.Operator;
import com.welmerix.rubix.search.SearchCriteria;
import com.welmerix.rubix.search.SearchCriterion;
import com.welmerix.rubix.search.SearchRequest;
import com.welmerix.rubix.search.SearchResponse;
import com.welmerix.rubix.sql.configuration.SqlDataSourceApplicationContext;
import com.welmerix.rubix.sql.query.HiveSqlQueryRequest;
import com.welmerix.rubix.sql.query.ISqlQueryExecutor;
import com.welmerix.rubix.user.management.utils.HttpUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

import javax.sql.DataSource;

import org.hibernate.Session;
import org.hibernate.jdbc.Work;
import org.junit.BeforeClass;
import org.junit.Test;

import rubix.exception.RubixException;

/**
 * The SQL interface and the search of the started program: SQL over the server socket
 * (RubixSqlConnectionManager) and POST /queryresponse/sql on the Insta data, /sqlaggregate and
 * /exportsqlaggregate on the Hive engine (the machine's PostgreSQL), and the search cube loaded by
 * its schedule.
 */
public class SqlInterfaceTest {

	/**
	 * Sums DownloadVolume per account over a 21600-second window and keeps the top two, so the
	 * tests expect 450 before 390 and no third account with 110.
	 */
	private static final String AGGREGATE = "select SERVICE_ACCOUNT_NAME, sum(DownloadVolume) from global"
			+ " where startTime=1356998400 and endTime=1357020000 group by SERVICE_ACCOUNT_NAME"
			+ " order by DownloadVolume desc limit 2";

	private static String base;
	private static String user;
	private static String credentials;

	@BeforeClass
	public static void startTheProgram() throws Exception {
		base = ProgramUnderTest.start();
		// Base-36 milliseconds give each run its own user.
		user = "sql" + Long.toString(System.currentTimeMillis(), 36);
		ProgramUnderTest.createUser(user, "Secret-1");
		// Appended to every POST URL by post.
		credentials = "?user=" + user + "&password=Secret-1";
		// The Hive engine's table, written into its database through the engine's own data source.
		InputStream in = SqlInterfaceTest.class.getClassLoader().getResourceAsStream("hive-global.sql");
		// The \A delimiter reads the whole resource as one token, and the multiline pattern strips
		// each line starting with --. The script must therefore hold statements whose only ';'
		// characters end them, because each statement is split off at ';'.
		String script = new Scanner(in, "UTF-8").useDelimiter("\\A").next().replaceAll("(?m)^--.*$", "");
		// The engine's own data source, so the table lands where the Hive queries read it.
		DataSource hive = SqlDataSourceApplicationContext.getInstance().getBean(DataSource.class);
		try (Connection connection = hive.getConnection(); Statement statement = connection.createStatement()) {
			for (String sql : script.split(";")) {
				if (!sql.trim().isEmpty()) {
					statement.execute(sql);
				}
			}
		}
	}

	@Test(timeout = 60000)
	public void sqlOverTheSocketAnswersAsTheQueriesDo() throws Exception {
		// Each row is given as its columns joined by ':', e.g. account 2 with volume 450.0 becomes
		// "2:450.0".
		ResultSet aggregate = (ResultSet) sql(AGGREGATE);
		assertEquals(Arrays.asList("2:450.0", "1:390.0"), rows(aggregate, "SERVICE_ACCOUNT_NAME", "DownloadVolume"));

		// A 7200-second window yields two rows, at 1356998400 and 1357002000, for account 3.
		ResultSet timeseries = (ResultSet) sql("select SERVICE_ACCOUNT_NAME, ts, DownloadVolume from global"
				+ " where startTime=1356998400 and endTime=1357005600 and SERVICE_ACCOUNT_NAME = 3");
		// an hour without a record of the account answers the engine's -1
		assertEquals(Arrays.asList("3:1356998400:-1.0", "3:1357002000:40.0"), rows(timeseries, "SERVICE_ACCOUNT_NAME", "ts", "DownloadVolume"));

		// Insta availability must have at least one row, while the Rubix one only has to return a
		// readable result set.
		ResultSet insta = (ResultSet) sql("select * from insta_data_availability");
		assertTrue(insta.next());
		ResultSet rubix = (ResultSet) sql("select * from rubix_data_availability");
		rubix.getMetaData();

		// Malformed SQL comes back as an IllegalArgumentException object whose cause carries the
		// MALFORMED_REQUEST code.
		Object error = sql("selec SERVICE_ACCOUNT_NAME frm global");
		assertTrue(String.valueOf(error), error instanceof IllegalArgumentException);
		assertEquals("MALFORMED_REQUEST", ((RubixException) ((IllegalArgumentException) error).getCause()).getCode());

		// A wrong password is answered with a RubixException object, not a result set.
		Object refused = sql(user + ":wrong", AGGREGATE);
		assertEquals("INVALID_CREDENTIALS", ((RubixException) refused).getCode());
	}

	@Test(timeout = 60000)
	public void restSqlAnswersTheAggregateRows() throws Exception {
		// The same top-two ordering as over the socket, checked on the JSON text.
		String json = post("/queryresponse/sql", "text/plain", AGGREGATE, 200);
		assertTrue(json, json.contains("450.0") && json.indexOf("450.0") < json.indexOf("390.0") && !json.contains("110.0"));
	}

	@Test(timeout = 60000)
	public void hiveEngineServesSqlAggregateAndItsExport() throws Exception {
		// The JSON form of AGGREGATE: the same window, measure and dimension, sorted descending,
		// with length 2.
		String query = "{\"startTime\":1356998400,\"endTime\":1357020000,\"responseDimensions\":[\"SERVICE_ACCOUNT_NAME\"],"
				+ "\"responseMeasures\":[\"DownloadVolume\"],\"sortProperty\":\"DownloadVolume\",\"sortDirection\":\"DSC\",\"length\":2}";
		String json = post("/queryresponse/sqlaggregate", "application/json", query, 200);
		assertTrue(json, json.contains("450.0") && json.indexOf("450.0") < json.indexOf("390.0") && !json.contains("110.0"));

		// The export wraps the same query under queryRequest; the check uses "450" and "390"
		// because the CSV may not print ".0".
		String csv = post("/queryresponse/exportsqlaggregate", "application/json",
				"{\"fileName\":\"accounts\",\"fileType\":\"csv\",\"queryRequest\":" + query + "}", 200);
		assertTrue(csv, csv.contains("450") && csv.contains("390"));
	}

	@Test(timeout = 60000)
	public void searchFindsTheLoadedDimensionValues() throws Exception {
		// served as the user's, as SessionFilter serves a request
		HttpUtils.setLoginInfo(user);
		// The search service is taken from the program's own bean factory, the one the started
		// program uses.
		ISearchService search = ConfigFactory.getInstance().getBean(ISearchService.class);
		SearchCriteria criteria = new SearchCriteria();
		criteria.addCriterions(new ArrayList<SearchCriterion>(Arrays.asList(
				new SearchCriterion("DEST_DELIVERY_NODE_ID", Operator.EQUAL.name(), 2))));
		SearchRequest request = new SearchRequest(criteria, Arrays.asList("SERVICE_ACCOUNT_NAME"), 1356998400L, 1357020000L, 3600L);
		SearchResponse response = null;
		// the scheduled load runs on start; wait for it
		for (int i = 0; i < 100 && (response == null || response.getResponses() == null || response.getResponses().isEmpty()); i++) {
			// Up to 100 tries of 200 ms, about 20 s, sleeping before each try so the scheduled
			// load has time to run.
			Thread.sleep(200);
			response = search.search(request);
		}
		// Only the first response column, the account, is compared.
		Set<Object> accounts = new HashSet<Object>();
		for (List<Object> row : response.getResponses()) {
			accounts.add(row.get(0));
		}
		// the load (no measures) reads the tuples of the smallest cube, the unique-subscriber bins
		assertEquals(new HashSet<Object>(Arrays.<Object> asList(1, 2, 3)), accounts);

		// The same loaded data, queried as the search table over the SQL socket.
		ResultSet found = (ResultSet) sql("select SERVICE_ACCOUNT_NAME from search where DEST_DELIVERY_NODE_ID = 1"
				+ " and SERVICE_ACCOUNT_NAME in (1, 2) and startTime = 1356998400 and endTime = 1357020000");
		assertEquals(new HashSet<String>(Arrays.asList("1", "2")), new HashSet<String>(rows(found, "SERVICE_ACCOUNT_NAME")));
	}

	@Test(timeout = 60000)
	public void parserMainPrintsTheRequestItParses() throws Exception {
		// Started here too, so the parser's main can run when this test runs alone.
		ProgramUnderTest.start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// stdout is swapped to capture what main prints, and restored in finally even if main
		// throws.
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			SelectRubixSqlParser.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		String printed = out.toString("UTF-8");
		assertTrue(printed, printed.contains("DEST_DELIVERY_NODE_ID") && printed.contains("DownloadVolumePercent"));
	}

	@Test(timeout = 60000)
	public void sqlOnATableOfTheProgramsDatabaseKeepsTheTable() throws Exception {
		// a table of the program's own database (the one the SQL interface reads a cube's table in)
		Session session = SessionFactory.getInstance(SessionContext.DEFAULT).getSession();
		// Created and committed in the DEFAULT database before the socket queries, which run on
		// other connections.
		session.beginTransaction();
		session.doWork(new Work() {
			@Override
			public void execute(Connection connection) throws SQLException {
				try (Statement statement = connection.createStatement()) {
					statement.executeUpdate("create table SQL_SAMPLES (ACCOUNT varchar(50), VOLUME double)");
					statement.executeUpdate("insert into SQL_SAMPLES values ('1', 390)");
				}
			}
		});
		session.getTransaction().commit();

		// A query naming a missing column fails, and the following loop checks that the failure
		// left the table in place.
		Object failed = sql("select * from SQL_SAMPLES where NOSUCH = 1");
		assertTrue(String.valueOf(failed), !(failed instanceof ResultSet));
		// answered each time: the table is read before anything is dropped, and it is not dropped
		for (int i = 0; i < 2; i++) {
			// Asked twice, so the second answer shows the first successful query did not drop the
			// table either.
			Object answer = sql("select * from SQL_SAMPLES");
			assertTrue("answer " + i + ": " + answer, answer instanceof ResultSet);
			assertEquals(Arrays.asList("1:390.0"), rows((ResultSet) answer, "ACCOUNT", "VOLUME"));
		}
	}

	@Test
	public void failedHiveQueryLeavesTheEngineUsable() {
		ISqlQueryExecutor executor = SqlDataSourceApplicationContext.getInstance().getBean(ISqlQueryExecutor.class);
		try {
			// A failed query must surface as IllegalStateException; the count query after it
			// proves the engine still answers.
			executor.executeQuery(new HiveSqlQueryRequest("select nothing from no_such_table"));
			fail("a query on a missing table must fail");
		} catch (IllegalStateException expected) {
		}
		HiveSqlQueryRequest request = new HiveSqlQueryRequest("select count(*) as n from global");
		// Gives the request an empty list of original column names before executing it.
		request.setOrigialColumnNamesWithCase(Collections.<String> emptyList());
		Table<Integer, String, Object> table = executor.executeQuery(request);
		// The script loads 11 rows into global; the count is read from row 1 of the table as a
		// Long.
		assertEquals(11L, table.get(1, "n"));
	}

	private static Object sql(String sql) throws Exception {
		// Sends the SQL with this run's user and the password it was created with.
		return sql(user + ":Secret-1", sql);
	}

	/** One SQL text over the SQL interface's socket, with the credentials line; its answer. */
	public static Object sql(String userInfo, String sql) throws Exception {
		// A 30-second read timeout makes a silent server fail the call inside each test's
		// 60-second limit.
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), RubixProperties.SqlServerPort.getIntValue())) {
			socket.setSoTimeout(30000);
			Writer writer = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
			// The protocol is the credentials line, then the SQL on one line.
			writer.write(userInfo + "\n" + sql + "\n");
			writer.flush();
			// Reads one serialized object while the socket is still open; closing the writer first
			// would close the socket.
			return new ObjectInputStream(socket.getInputStream()).readObject();
		}
	}

	/** Each row of set as its columns' values joined by ':'. */
	public static List<String> rows(ResultSet set, String... columns) throws Exception {
		List<String> rows = new ArrayList<String>();
		while (set.next()) {
			StringBuilder row = new StringBuilder();
			for (String column : columns) {
				// The separator is put only between columns, and a null value is written as
				// "null".
				row.append(row.length() > 0 ? ":" : "").append(set.getString(column));
			}
			rows.add(row.toString());
		}
		return rows;
	}

	private static String post(String path, String type, String body, int status) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL(base + path + credentials).openConnection();
		http.setConnectTimeout(10000);
		http.setReadTimeout(30000);
		http.setRequestMethod("POST");
		http.setDoOutput(true);
		http.setRequestProperty("Content-Type", type);
		try (OutputStream out = http.getOutputStream()) {
			out.write(body.getBytes("UTF-8"));
		}
		// For codes of 400 and above the body comes from the error stream; a missing stream gives
		// an empty answer.
		InputStream in = http.getResponseCode() < 400 ? http.getInputStream() : http.getErrorStream();
		String answer = in == null ? "" : new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		// The body is part of the failure message, so a wrong status shows the server's answer.
		assertEquals(path + " " + answer, status, http.getResponseCode());
		return answer;
	}
}
