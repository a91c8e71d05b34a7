/*
 * Follows a Flex query from client names to core terms and back. QueryRequests read from JSON are
 * converted by a ConverterService built on RubixGenericConfig, and the test checks each field of
 * the resulting core request. serve() then filters, counts and sorts a fixed three-row table in
 * the order DataService.servAggregate ends with, and converts the answer back to names. Other
 * tests check that an unknown name is refused, convert a timeseries response, and compare the
 * QueryMonitor MBean's answer over JMX with what FlexService.servAggregate returns over AMF.
 */
package com.welmerix.rubix.query.remote.flex;

import static insta.server.TestInsta.T0;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welmerix.rubix.ProgramUnderTest;
import com.welmerix.rubix.configuration.RubixGenericConfig;
import com.welmerix.rubix.configuration.RubixMeasure;
import com.welmerix.rubix.core.ICubeProperty;
import com.welmerix.rubix.filter.FilterOperation;
import com.welmerix.rubix.filter.Operator;
import com.welmerix.rubix.parameters.FilterObject;
import com.welmerix.rubix.query.FlexDimensionCovertorMap;
import com.welmerix.rubix.query.IGenericDimension;
import com.welmerix.rubix.query.SortDirection;
import com.welmerix.rubix.query.data.AggregateTableData;
import com.welmerix.rubix.query.data.DenseTable;
import com.welmerix.rubix.query.data.Table;
import com.welmerix.rubix.util.ConverterService;
import com.welmerix.rubix.workflow.ReqParamKey;

import flex.messaging.io.amf.client.AMFConnection;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Collections;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.RuntimeMBeanException;

import org.junit.Test;

/**
 * The path of FlexService.servAggregate: the Flex request, named by strings, converted by
 * ConverterService into the core request the engine serves, and the engine's table answered back
 * by names; and a request given as JSON to the started program's QueryMonitor MBean.
 */
public class FlexQueryPathTest {

	/**
	 * One JSON request carries every field the converter handles: a NOT_EQUAL node filter on "7",
	 * a response filter above 5.0, an M_ID parameter, and sorting by DownloadVolumePercent
	 * descending.
	 */
	private static final String JSON = "{\"startTime\":1000,\"endTime\":4600,\"length\":10,\"timeGranularity\":3600,"
			+ "\"responseDimensions\":[\"SERVICE_ACCOUNT_NAME\"],\"responseMeasures\":[\"DownloadVolumePercent\"],"
			+ "\"filterData\":[{\"filters\":[{\"dimension\":\"DEST_DELIVERY_NODE_ID\",\"value\":\"7\",\"condition\":\"NOT_EQUAL\"}]}],"
			+ "\"responseFilters\":[{\"cubeProperty\":\"DownloadVolumePercent\",\"operator\":\"GREATER_THAN\",\"values\":[5.0]}],"
			+ "\"paramMap\":[{\"name\":\"M_ID\",\"value\":\"dash\"}],\"sortProperty\":\"DownloadVolumePercent\",\"sortDirection\":\"DSC\"}";

	private final RubixGenericConfig config = new RubixGenericConfig();
	/**
	 * The converter resolves names through the same config that supplies account, so the dimension
	 * objects compare equal.
	 */
	private final ConverterService converter = new ConverterService(config, new FlexDimensionCovertorMap());
	private final IGenericDimension account = config.getNameToGenericDimensionMap().get("SERVICE_ACCOUNT_NAME");

	/** The engine's answer as it leaves it: account ids with their measure values. */
	private AggregateTableData engineTable() {
		// Accounts 11, 12 and 13 with 12.5, 3.0 and 8.0, as the engine would hand them back before
		// any response filter.
		Table<Integer, ICubeProperty, Object> table = DenseTable.create();
		double[] values = { 12.5, 3.0, 8.0 };
		for (int row = 0; row < values.length; row++) {
			table.put(row, account, 11 + row);
			table.put(row, RubixMeasure.DownloadVolumePercent, values[row]);
		}
		AggregateTableData tableData = new AggregateTableData();
		tableData.setInternalTable(table);
		tableData.setTotalNumberOfRows(values.length);
		return tableData;
	}

	/** Serves a converted request from the engine's table, as DataService.servAggregate ends. */
	private AggregateResponse serve(QueryRequest request) {
		com.welmerix.rubix.query.QueryRequest core = converter.convertQueryRequest(request);
		// The converted response filter, greater than 5.0, keeps account 11 (12.5) and account 13
		// (8.0).
		AggregateTableData tableData = engineTable().applyMeasureFilter(core.getResponseFilters());
		// Copying the filtered row count here is what makes the response report 2 total records
		// rather than 3.
		tableData.setTotalRecordsAvailable(tableData.getTotalNumberOfRows());
		tableData.sort(-1, false);
		// The core response holds dimension objects and raw ids; this converter turns them into
		// names and string values for Flex.
		return converter.aggregateResponseConvertor.apply(
				tableData.convertToResponse(core.getResponseDimensions(), core.getResponseMeasures()));
	}

	@Test
	public void flexRequestIsServedInCoreTermsAndAnsweredByName() {
		QueryRequest request = QueryJsonUtil.fromJsonToQueryRequest(JSON);
		// The sub-query is the same JSON, so its converted dimensions must equal the outer ones.
		request.setSubQuery(QueryJsonUtil.fromJsonToQueryRequest(JSON));
		com.welmerix.rubix.query.QueryRequest core = converter.convertQueryRequest(request);

		assertEquals(Collections.singleton(account), core.getResponseDimensions());
		assertEquals(Collections.singleton(RubixMeasure.DownloadVolumePercent), core.getResponseMeasures());
		// Takes the first FilterObject and its single filters for DEST_DELIVERY_NODE_ID; the JSON
		// string "7" arrives as the Integer 7.
		FilterObject.SingleFilter nodeFilter = core.getFilterRequest().getFilters().iterator().next().getSingleFilters()
				.get(config.getNameToGenericDimensionMap().get("DEST_DELIVERY_NODE_ID")).iterator().next();
		assertEquals(Integer.valueOf(7), nodeFilter.getValue());
		assertEquals(FilterObject.Condition.NOT_EQUAL, nodeFilter.getCondition());
		FilterOperation responseFilter = core.getResponseFilters().get(0);
		assertEquals(RubixMeasure.DownloadVolumePercent, responseFilter.getMeasure());
		assertEquals(Operator.GREATER_THAN, responseFilter.getOperator());
		// The parameter named M_ID in the JSON is keyed by the ReqParamKey constant after
		// conversion.
		assertEquals("dash", core.getParamerterMap().get(ReqParamKey.M_ID));
		assertEquals(RubixMeasure.DownloadVolumePercent, core.getSortProperty());
		assertEquals(SortDirection.DSC, core.getSortDirection());
		assertEquals(core.getResponseDimensions(), core.getSubQuery().getResponseDimensions());

		AggregateResponse response = serve(request);
		assertEquals(Arrays.asList("SERVICE_ACCOUNT_NAME"), response.getResponseDimensions());
		assertEquals(Arrays.asList("DownloadVolumePercent"), response.getResponseMeasures());
		// Of the three rows only accounts 11 and 13 pass, in that order, with account ids given as
		// strings.
		assertEquals(2, response.getTotalRecords());
		assertEquals(Arrays.<Object>asList("11"), response.getResults().get(0).getRecord());
		assertEquals(Arrays.asList(12.5), response.getResults().get(0).getMeasures());
		assertEquals(Arrays.<Object>asList("13"), response.getResults().get(1).getRecord());
	}

	@Test(expected = IllegalStateException.class)
	public void aNameTheApplicationDoesNotHaveIsRefused() {
		// NOPE is no dimension in the config, so convertQueryRequest throws IllegalStateException.
		converter.convertQueryRequest(QueryJsonUtil.fromJsonToQueryRequest(JSON.replace("[\"SERVICE_ACCOUNT_NAME\"]", "[\"NOPE\"]")));
	}

	@Test
	public void timeseriesAnswerIsNamedForFlex() {
		// A core answer with one account, one measure and two sample times, 0 and 300.
		com.welmerix.rubix.query.TimeseriesResponse core = new com.welmerix.rubix.query.TimeseriesResponse(
				Arrays.asList(account), Arrays.<com.welmerix.rubix.core.IMeasure>asList(RubixMeasure.DownloadVolumePercent),
				Arrays.asList(0L, 300L));
		core.setResults(Arrays.asList(new com.welmerix.rubix.query.TimeseriesResultSet(Arrays.<Object>asList(11),
				Arrays.asList(Arrays.asList(1.0, 2.0)))));
		// The convertor is static, so no ConverterService instance is needed; only the record
		// changes, 11 becoming "11".
		TimeseriesResponse response = ConverterService.timeseriesResponseConvertor.apply(core);
		assertEquals(Arrays.asList("11"), response.getResults().get(0).getRecord());
		assertEquals(Arrays.asList(Arrays.asList(1.0, 2.0)), response.getResults().get(0).getMeasures());
		assertEquals(Arrays.asList(0L, 300L), response.getTimestamps());
	}

	/**
	 * The QueryMonitor MBean the start registers, invoked as from JConsole (a thread with no signed-in
	 * user): it answers a good JSON aggregate with the numbers a Flex user gets, and a malformed one
	 * with its error.
	 */
	@Test
	public void queryMonitorAnswersAJsonQueryOverJmx() throws Exception {
		// A fresh user per run, as in the class's other tests of the started program.
		String user = "jmx" + Long.toString(System.currentTimeMillis(), 36);
		ProgramUnderTest.createUser(user, "Secret-1");
		String json = "{\"startTime\":" + T0 + ",\"endTime\":" + (T0 + 6 * 3600) + ",\"timeGranularity\":3600,\"length\":-1,"
				+ "\"responseDimensions\":[\"SERVICE_ACCOUNT_NAME\"],\"responseMeasures\":[\"DownloadVolume\"],"
				+ "\"sortProperty\":\"SERVICE_ACCOUNT_NAME\",\"sortDirection\":\"ASC\"}";
		AMFConnection amf = ProgramUnderTest.amf(user, "Secret-1");
		String flex;
		try {
			// The toString of the AMF answer becomes the exact text the MBean must return.
			flex = amf.call("FlexService.servAggregate", QueryJsonUtil.fromJsonToQueryRequest(json)).toString();
		} finally {
			amf.close();
		}
		assertTrue(flex, flex.contains("[measures=[390.0], record=[1]]"));

		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		ObjectName name = new ObjectName("com.welmerix.rubix.query.remote.flex.mbean:type=QueryMonitorMBean");
		String[] signature = { String.class.getName() };
		// The MBean runs on a thread with no signed-in user, yet its answer must equal the
		// signed-in Flex user's answer string.
		assertEquals(flex, server.invoke(name, "executeAggregateQueryString", new Object[] { json }, signature));
		try {
			// A truncated JSON string; the MBean server wraps the runtime exception in
			// RuntimeMBeanException.
			server.invoke(name, "executeAggregateQueryString", new Object[] { "{\"startTime\":" }, signature);
			// AssertionError is an Error, so the catch below does not swallow it and the test
			// fails if no exception came.
			throw new AssertionError("a malformed query was answered");
		} catch (RuntimeMBeanException e) {
			assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof IllegalArgumentException);
		}
	}
}
