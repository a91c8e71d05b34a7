/*
 * Each public method gets a session from SessionFactory for the given context, runs one
 * transaction and maps ReportEntry rows to ReportStatusResponse through toResponse; each finally
 * calls rollbackIfStillOpen, so an exception before commit rolls the transaction back.
 * serveDataExportGrid is a one-id wrapper over serveDataExportGridMultiple.
 */
package com.welmerix.rubix.report;

import com.welmerix.rubix.hibernate.SessionContext;
import com.welmerix.rubix.hibernate.SessionFactory;
import com.welmerix.rubix.query.remote.flex.ReportGenerateRequest;
import com.welmerix.rubix.query.remote.flex.ReportQueryRequest;
import com.welmerix.rubix.query.remote.flex.ReportStatusResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.hibernate.Session;

/**
 * Keeps the report entries in the shared database (table report_entry) through Hibernate. A new
 * entry is Running; its report is written under the name prefix_id.csv.
 */
public class WandlDBUtilService implements IWandlDBUtilService {

	private static final String REPORT_EXTENSION = ".csv";

	private final SessionContext context;

	public WandlDBUtilService(SessionContext context) {
		this.context = context;
	}

	@Override
	public ReportStatusResponse createNewReportEntry(ReportGenerateRequest reportGenerateRequest) {
		Session session = SessionFactory.getInstance(context).getSession();
		try {
			session.beginTransaction();
			ReportEntry entry = new ReportEntry();
			entry.setUserName(reportGenerateRequest.getUser());
			entry.setReportType(reportGenerateRequest.getReportType());
			entry.setCreateDate(System.currentTimeMillis());
			entry.setStatus(ReportStatus.Running.getIntValue());
			// save comes before the name because save assigns the generated id that the name
			// needs; the name is then set on the persistent entry and written at commit. Prefix
			// traffic and id 42 give traffic_42.csv, and a null prefix gives report_42.csv.
			session.save(entry);
			String prefix = reportGenerateRequest.getReportNamePrefix() == null ? "report" : reportGenerateRequest.getReportNamePrefix();
			entry.setReportName(prefix + "_" + entry.getId() + REPORT_EXTENSION);
			session.getTransaction().commit();
			return toResponse(entry);
		} finally {
			rollbackIfStillOpen(session);
		}
	}

	@Override
	public void updateReportStatus(Integer reportId, ReportStatus reportStatus) {
		Session session = SessionFactory.getInstance(context).getSession();
		try {
			session.beginTransaction();
			// The status change is written by Hibernate's dirty checking at commit; for an unknown
			// id the throw happens inside try, so finally rolls back.
			ReportEntry entry = (ReportEntry) session.get(ReportEntry.class, reportId);
			if (entry == null) {
				throw new IllegalArgumentException("no report with id " + reportId);
			}
			entry.setStatus(reportStatus.getIntValue());
			session.getTransaction().commit();
		} finally {
			rollbackIfStillOpen(session);
		}
	}

	/**
	 * The entries of the requested ids, in request order; unknown ids are left out.
	 */
	@Override
	public List<ReportStatusResponse> serveDataExportGridMultiple(List<ReportQueryRequest> reportRequestQueryList) {
		Session session = SessionFactory.getInstance(context).getSession();
		try {
			session.beginTransaction();
			List<ReportStatusResponse> responses = new ArrayList<ReportStatusResponse>();
			for (ReportQueryRequest request : reportRequestQueryList) {
				// All lookups share one transaction; a repeated id yields a repeated response,
				// since each lookup is mapped anew.
				ReportEntry entry = (ReportEntry) session.get(ReportEntry.class, request.getReportId());
				if (entry != null) {
					responses.add(toResponse(entry));
				}
			}
			session.getTransaction().commit();
			return responses;
		} finally {
			rollbackIfStillOpen(session);
		}
	}

	/**
	 * The entry of the id; null when there is none.
	 */
	@Override
	public ReportStatusResponse serveDataExportGrid(Integer requestId) {
		ReportQueryRequest request = new ReportQueryRequest();
		request.setReportId(requestId);
		// With a one-element id list, the result holds zero or one entries.
		List<ReportStatusResponse> responses = serveDataExportGridMultiple(Collections.singletonList(request));
		return responses.isEmpty() ? null : responses.get(0);
	}

	/**
	 * The entries created at or after minCreateDate (milliseconds, as AsynchRubixService's Flex
	 * clients give it), newest first.
	 */
	@Override
	public List<ReportStatusResponse> serveDataExportGridAll(long minCreateDate) {
		Session session = SessionFactory.getInstance(context).getSession();
		try {
			session.beginTransaction();
			// createDate is in milliseconds from System.currentTimeMillis in createNewReportEntry;
			// ordering is by the generated id, not by createDate, and a minCreateDate of 0 returns
			// every entry with a non-negative createDate.
			@SuppressWarnings("unchecked")
			List<ReportEntry> entries = session.createQuery("from ReportEntry where createDate >= :minCreateDate order by id desc")
					.setLong("minCreateDate", minCreateDate).list();
			List<ReportStatusResponse> responses = new ArrayList<ReportStatusResponse>();
			for (ReportEntry entry : entries) {
				responses.add(toResponse(entry));
			}
			session.getTransaction().commit();
			return responses;
		} finally {
			rollbackIfStillOpen(session);
		}
	}

	private static ReportStatusResponse toResponse(ReportEntry entry) {
		ReportStatusResponse response = new ReportStatusResponse();
		response.setReportId(entry.getId());
		response.setReportName(entry.getReportName());
		response.setUser(entry.getUserName());
		response.setCreateDate(entry.getCreateDate());
		// The stored int status is turned back into a ReportStatus and sent as its string value.
		response.setReportStatus(ReportStatus.getReportStatus(entry.getStatus()).getStringValue());
		return response;
	}

	private static void rollbackIfStillOpen(Session session) {
		// After a successful commit wasCommitted is true, so this does nothing; the isOpen check
		// avoids touching a closed session.
		if (session.isOpen() && !session.getTransaction().wasCommitted()) {
			session.getTransaction().rollback();
		}
	}
}
