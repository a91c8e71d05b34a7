package com.welmerix.rubix.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.welmerix.rubix.query.data.Table;
import com.welmerix.rubix.query.remote.flex.AggregateResponse;
import com.welmerix.rubix.query.remote.flex.QueryRequest;
import com.welmerix.rubix.sql.configuration.SqlConfig;
import com.welmerix.rubix.sql.configuration.SqlDataSourceApplicationContext;
import com.welmerix.rubix.sql.query.HiveSqlQueryRequest;
import com.welmerix.rubix.sql.query.ISqlQueryExecutor;
import com.welmerix.rubix.sql.query.SqlService;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.Scanner;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The SQL engine (/queryresponse/sqlaggregate): SqlService, served by the SQL resolver, runs a
 * request as SQL on the engine hive.properties names (the machine's PostgreSQL).
 */
public class SqlEngineTest {

	@BeforeClass
	public static void createTheEngineTable() throws Exception {
		InputStream in = SqlEngineTest.class.getClassLoader().getResourceAsStream("hive-global.sql");
		String script = new Scanner(in, "UTF-8").useDelimiter("\\A").next().replaceAll("(?m)^--.*$", "");
		try (Connection connection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "");
				Statement statement = connection.createStatement()) {
			for (String sql : script.split(";")) {
				if (!sql.trim().isEmpty()) {
					statement.execute(sql);
				}
			}
		}
	}

	@Test
	public void aggregateRequestAnswersTheEngineRows() {
		QueryRequest request = new QueryRequest();
		request.setResponseDimensions(Arrays.asList("SERVICE_ACCOUNT_NAME"));
		request.setResponseMeasures(Arrays.asList("DownloadVolume"));
		request.setStartTime(1356998400L);
		request.setEndTime(1357020000L);
		request.setSortProperty("DownloadVolume");
		request.setSortDirection("DSC");
		request.setLength(2);

		AggregateResponse response = SqlConfig.getInstance().getBean(SqlService.class).servAggregate(request);

		assertEquals(2, response.getTotalRecords());
		assertEquals(Arrays.<Object> asList(2), response.getResults().get(0).getRecord());
		assertEquals(Arrays.asList(450.0), response.getResults().get(0).getMeasures());
		assertEquals(Arrays.<Object> asList(1), response.getResults().get(1).getRecord());
		assertEquals(Arrays.asList(390.0), response.getResults().get(1).getMeasures());
	}

	@Test
	public void failedQueryLeavesTheEngineUsable() {
		ISqlQueryExecutor executor = SqlDataSourceApplicationContext.getInstance().getBean(ISqlQueryExecutor.class);
		try {
			executor.executeQuery(new HiveSqlQueryRequest("select nothing from no_such_table"));
			fail("a query on a missing table must fail");
		} catch (IllegalStateException expected) {
		}
		HiveSqlQueryRequest request = new HiveSqlQueryRequest("select count(*) as n from global");
		request.setOrigialColumnNamesWithCase(Collections.<String> emptyList());
		Table<Integer, String, Object> table = executor.executeQuery(request);
		assertEquals(11L, table.get(1, "n"));
	}
}
