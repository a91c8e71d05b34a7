/*
 * Runs queued CSV reports through AMF against the started program. Once per class it makes a temp
 * report folder, points RubixProperties.ReportFolder at it, creates a user and opens one shared
 * AMF connection as that user, which @AfterClass closes. The test queues a report with add and
 * polls serveDataExportGridMultiple until the status leaves Running. It then reads the CSV file
 * from the folder and checks that serveDataExportGridAll, given the time before queueing, lists
 * this report first.
 */
package com.welmerix.rubix.query.remote.flex;

import static insta.server.TestInsta.T0;
import static org.junit.Assert.assertEquals;

import com.welmerix.rubix.ProgramUnderTest;
import com.welmerix.rubix.configuration.RubixProperties;

import flex.messaging.io.amf.client.AMFConnection;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Queued reports over AMF, as a Flex client asks for them: the destination AsynchRubixService of
 * the started program, called by a signed-in user of its own.
 */
public class AsynchRubixServiceTest {

	/**
	 * The current time in base 36 makes the user name differ on each run, so createUser never
	 * meets a name made by an earlier run.
	 */
	private static final String USER = "report" + Long.toString(System.currentTimeMillis(), 36);

	private static File reportFolder;
	private static AMFConnection amf;

	@BeforeClass
	public static void start() throws Exception {
		reportFolder = Files.createTempDirectory("reports").toFile();
		// Set before any report is queued, so the finished file is written where the test reads
		// it.
		RubixProperties.ReportFolder.setValue(reportFolder.getPath());
		ProgramUnderTest.createUser(USER, "Secret-1");
		amf = ProgramUnderTest.amf(USER, "Secret-1");
	}

	@AfterClass
	public static void stop() {
		if (amf != null) {
			amf.close();
		}
	}

	@SuppressWarnings("unchecked")
	private static List<ReportStatusResponse> grid(Integer reportId) throws Exception {
		ReportQueryRequest query = new ReportQueryRequest();
		query.setReportId(reportId);
		// Asks for the status of one report id by passing a single-element list of requests.
		return (List<ReportStatusResponse>) amf.call("AsynchRubixService.serveDataExportGridMultiple", Collections.singletonList(query));
	}

	/** No JUnit timeout: the AMF client reads with the validator of this thread (ProgramUnderTest). */
	@Test
	public void queuedReportBecomesAvailableWithItsRowsAndIsListed() throws Exception {
		ReportGenerateRequest request = new ReportGenerateRequest();
		request.setReportNamePrefix("usage");
		// Six hourly bins from T0 with length -1, sorted by account ascending, so the CSV rows
		// come out in the order 1, 2, 3.
		request.setQueryRequest(QueryJsonUtil.fromJsonToQueryRequest("{\"startTime\":" + T0 + ",\"endTime\":" + (T0 + 6 * 3600)
				+ ",\"timeGranularity\":3600,\"length\":-1,\"responseDimensions\":[\"SERVICE_ACCOUNT_NAME\"],"
				+ "\"responseMeasures\":[\"DownloadVolume\"],\"sortProperty\":\"SERVICE_ACCOUNT_NAME\",\"sortDirection\":\"ASC\"}"));
		long before = System.currentTimeMillis();
		ReportStatusResponse queued = (ReportStatusResponse) amf.call("AsynchRubixService.add", request);
		// The report name is the prefix, an underscore and the report id, with a .csv extension.
		assertEquals("usage_" + queued.getReportId() + ".csv", queued.getReportName());
		assertEquals(USER, queued.getUser());

		ReportStatusResponse status = grid(queued.getReportId()).get(0);
		long deadline = System.currentTimeMillis() + 60000;
		// Only Running is waited on, for at most 60 seconds; any other status ends the loop and
		// must then be Available.
		while ("Running".equals(status.getReportStatus()) && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
			status = grid(queued.getReportId()).get(0);
		}
		assertEquals("Available", status.getReportStatus());
		// The header names the dimension and then the measure, and each row ends in CRLF.
		assertEquals("SERVICE_ACCOUNT_NAME,DownloadVolume\r\n1,390.0\r\n2,450.0\r\n3,110.0\r\n",
				new String(Files.readAllBytes(new File(reportFolder, queued.getReportName()).toPath()), StandardCharsets.UTF_8));

		@SuppressWarnings("unchecked")
		List<ReportStatusResponse> since = (List<ReportStatusResponse>) amf.call("AsynchRubixService.serveDataExportGridAll", before);
		// The list is read from its first entry, which must be the report queued above.
		assertEquals(queued.getReportId(), since.get(0).getReportId());
		assertEquals("Available", since.get(0).getReportStatus());
	}
}
