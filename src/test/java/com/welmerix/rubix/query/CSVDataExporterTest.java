package com.welmerix.rubix.query;

import static org.junit.Assert.assertEquals;

import com.welmerix.rubix.query.remote.flex.AggregateResponse;
import com.welmerix.rubix.query.remote.flex.AggregateResultSet;
import com.welmerix.rubix.query.remote.flex.IRubixService;
import com.welmerix.rubix.query.remote.flex.QueryRequest;
import com.welmerix.rubix.query.remote.flex.TimeseriesResponse;
import com.welmerix.rubix.query.remote.flex.TimeseriesResultSet;
import com.welmerix.rubix.workflow.RequestDataType;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

/**
 * The export of a query result as the REST export endpoints run it: the request's service answers
 * the query and the rows come back as CSV, or as a CSV in a zip.
 */
public class CSVDataExporterTest {

	/** Answers every query with one fixed response, as the query services answer REST. */
	private static final IRubixService SERVICE = new IRubixService() {
		public AggregateResponse servAggregate(QueryRequest request) {
			return new AggregateResponse(Arrays.asList(
					new AggregateResultSet(Arrays.<Object>asList("acme, inc", "node\"1"), Arrays.<Object>asList(12.5)),
					new AggregateResultSet(Arrays.<Object>asList("beta", null), Arrays.<Object>asList(3.0))),
					Arrays.asList("SERVICE_ACCOUNT_NAME", "DEST_DELIVERY_NODE_ID"), Arrays.asList("DownloadVolumePercent"), 2);
		}

		public TimeseriesResponse servTimeseries(QueryRequest request) {
			return new TimeseriesResponse(Collections.singletonList(new TimeseriesResultSet(Arrays.asList("acme"),
					Collections.singletonList(Arrays.<Object>asList(1.0, 2.0)))),
					Arrays.asList("SERVICE_ACCOUNT_NAME"), Arrays.asList("DownloadVolumePercent"), Arrays.asList(3600L, 7200L));
		}

		public List<AggregateResponse> servAggregateMultiple(List<QueryRequest> requests) {
			throw new UnsupportedOperationException();
		}

		public List<TimeseriesResponse> servTimeseriesMultiple(List<QueryRequest> requests) {
			throw new UnsupportedOperationException();
		}
	};

	@Test
	public void aggregateExportIsACsvOfTheRows() throws Exception {
		DataExportResponse response = export(RequestDataType.Aggregate, "csv");
		assertEquals("csv", response.getFileType());
		assertEquals("SERVICE_ACCOUNT_NAME,DEST_DELIVERY_NODE_ID,DownloadVolumePercent\r\n"
				+ "\"acme, inc\",\"node\"\"1\",12.5\r\n"
				+ "beta,,3.0\r\n", read(response.getInputStream()));
		assertEquals("usage.csv", CSVDataExporter.getFileName("usage", DataExportRequest.FILE_TYPE.RESULTS));
	}

	@Test
	public void timeseriesZipExportHoldsOneRowPerTimestamp() throws Exception {
		DataExportResponse response = export(RequestDataType.TimeSeries, "zip");
		assertEquals("zip", response.getFileType());
		ZipInputStream zip = new ZipInputStream(response.getInputStream());
		ZipEntry entry = zip.getNextEntry();
		assertEquals("usage.csv", entry.getName());
		assertEquals("SERVICE_ACCOUNT_NAME,timestamp,DownloadVolumePercent\r\n"
				+ "acme,3600,1.0\r\n"
				+ "acme,7200,2.0\r\n", read(zip));
	}

	private static DataExportResponse export(RequestDataType type, String fileType) {
		DataExportRequest request = new DataExportRequest();
		request.setQueryRequest(new QueryRequest());
		request.setFileName("usage");
		request.setFileType(fileType);
		request.setRequestDataType(type);
		request.setRubixService(SERVICE);
		return (DataExportResponse) DataExporterUtil.getExporterInstance(fileType).exportToFile(request);
	}

	private static String read(InputStream in) throws Exception {
		try {
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}
}
