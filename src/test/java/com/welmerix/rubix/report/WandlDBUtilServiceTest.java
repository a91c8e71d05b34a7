package com.welmerix.rubix.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.welmerix.rubix.hibernate.SessionContext;
import com.welmerix.rubix.query.remote.flex.ReportGenerateRequest;
import com.welmerix.rubix.query.remote.flex.ReportQueryRequest;
import com.welmerix.rubix.query.remote.flex.ReportStatusResponse;
import com.welmerix.rubix.user.management.UmTestSupport;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The report entries AsynchRubixService keeps in the database: a queued report is Running under
 * its own file name, its status changes are kept, and the data export grid lists it.
 */
public class WandlDBUtilServiceTest {

	@Test
	public void queuedReportGoesFromRunningToAvailableAndIsListed() {
		UmTestSupport.setUp();
		WandlDBUtilService service = new WandlDBUtilService(SessionContext.DISTRIBUTED);
		ReportGenerateRequest request = new ReportGenerateRequest();
		request.setUser("alice");
		request.setReportNamePrefix("usage");
		ReportStatusResponse created = service.createNewReportEntry(request);
		assertEquals("Running", created.getReportStatus());
		assertEquals("usage_" + created.getReportId() + ".csv", created.getReportName());

		service.updateReportStatus(created.getReportId(), ReportStatus.Available);

		ReportQueryRequest query = new ReportQueryRequest();
		query.setReportId(created.getReportId());
		ReportQueryRequest unknown = new ReportQueryRequest();
		unknown.setReportId(-1);
		List<ReportStatusResponse> listed = service.serveDataExportGridMultiple(Arrays.asList(unknown, query));
		assertEquals(1, listed.size());
		assertEquals("Available", listed.get(0).getReportStatus());
		assertEquals("alice", listed.get(0).getUser());
		assertEquals(created.getReportId(), service.serveDataExportGridAll(1).get(0).getReportId());
		assertNull(service.serveDataExportGrid(-1));
	}
}
