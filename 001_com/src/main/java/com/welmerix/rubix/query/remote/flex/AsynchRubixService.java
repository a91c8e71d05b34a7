/*
 * Accepts report generation requests, records each as a new report entry, and queues it for one
 * background thread that runs the query and builds the report. add returns the status response at
 * once. The processor thread takes requests in arrival order, runs each as the user who submitted
 * it, and marks the report Available or Failed through the database service. The data-export
 * methods pass straight through to that service.
 */
package com.welmerix.rubix.query.remote.flex;

import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.report.IReportGenerator;
import com.welmerix.rubix.report.IReportGeneratorFactory;
import com.welmerix.rubix.report.IWandlDBUtilService;
import com.welmerix.rubix.report.ReportDataType;
import com.welmerix.rubix.report.ReportStatus;
import com.welmerix.rubix.report.RequestWithSatutusResponse;
import com.welmerix.rubix.user.management.utils.HttpUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsynchRubixService{

	public static final Logger logger = LoggerFactory.getLogger(AsynchRubixService.class);

	/**
	 * Unbounded queue shared by add, the producer, and the single processor thread, the consumer.
	 */
	private BlockingQueue<RequestWithSatutusResponse> requestQueue;
	
	// get by external name, the name a Flex request carries
	private Map<String, IMeasure> measureNameMap;

	private RubixService flexService;

	private IDimensionConvertorMap dimConvertorMap;
	
	private IReportGeneratorFactory reportGeneratorFactory;
	
	private IWandlDBUtilService wandlDBUtilService;
	
	public AsynchRubixService(RubixService flexService, 
			Set<IMeasure> measure, IReportGeneratorFactory reportGeneratorFactory,
			IDimensionConvertorMap convertorMap, IWandlDBUtilService wandlDBUtilService) {
		this.flexService = flexService;
		this.measureNameMap = new HashMap<String, IMeasure>();
		for(IMeasure iMeasure : measure) {
			// A later measure with the same external name replaces an earlier one.
			this.measureNameMap.put(iMeasure.getExternalName(), iMeasure);
		}
		this.dimConvertorMap = convertorMap;
		this.requestQueue = new LinkedBlockingQueue<RequestWithSatutusResponse>();
		this.reportGeneratorFactory = reportGeneratorFactory;
		this.wandlDBUtilService = wandlDBUtilService;
		RequestProcessor requestProcessor = new RequestProcessor();
		// The processor starts only after every field it reads has been assigned above.
		new Thread(requestProcessor).start();
	}
	
	public ReportStatusResponse add(ReportGenerateRequest reportGenerateRequest){
		// The report is the signed-in user's: its query runs later on the processor thread as them.
		reportGenerateRequest.setUser(HttpUtils.getLoginInfo());
		// The entry is created before queuing, so the report id exists before processing begins.
		ReportStatusResponse reportStatusResponse = createNewReportEntry(reportGenerateRequest);
		try {
			requestQueue.put(new RequestWithSatutusResponse(reportGenerateRequest, reportStatusResponse));
			logger.info(" Added Request to Bolcking Queue." + reportGenerateRequest);
		} catch (InterruptedException e) {
			// On interruption the error is only logged, and the response created above is still
			// returned.
			logger.error("", e);
		}
		return reportStatusResponse;
	}

	private class RequestProcessor implements Runnable{

		@Override
		public void run() {
			// This loop never ends; an exception from one request is caught, so the thread goes on
			// to serve later requests.
			while(true){
				Integer reportId = null;
				try{
					logger.info("Going to poll ReportGenerateRequest Object from blocking queue");
					//Taking report generate request from queue
					RequestWithSatutusResponse requestWithReportId = requestQueue
							.take();
					logger.info("Got ReportGenerateRequest Object from blocking queue : " + requestWithReportId.getReportGenerateRequest());
					if(requestWithReportId != null){
						// If a failure happens before this assignment, reportId stays null and no
						// status is written.
						reportId = requestWithReportId.getReportStatusResponse().getReportId();
						// The query runs under this login info; HttpUtils.recycle in the finally
						// block runs after every request, whether it succeeds or fails.
						HttpUtils.setLoginInfo(requestWithReportId.getReportGenerateRequest().getUser());
						//Generating report
						generateReport(requestWithReportId); 
						//Update status
						updateReportStatus(reportId, ReportStatus.Available); 
					}
				}catch(Exception e){
					logger.error("Report Generation failed for ReportID: " + reportId, e);
					if(reportId != null){
						try{
							updateReportStatus(reportId, ReportStatus.Failed);	
						}catch(Exception statusException){
							logger.error("Status update to Failed did not succeed for ReportID: " + reportId, statusException);
						}
					}
				}finally{
					HttpUtils.recycle();
				}
			}
		}
	}

	private void generateReport(RequestWithSatutusResponse requestWithSatutusResponse){
		// The report generator is chosen by the first response measure's external name, so the
		// request must carry at least one response measure; a name not in the map looks up null.
		IMeasure reportMeasure = measureNameMap.get(requestWithSatutusResponse.getReportGenerateRequest().getQueryRequest().getResponseMeasures().get(0));
		IReportGenerator reportGenerator = reportGeneratorFactory.getReportGenerator(reportMeasure);
		ReportDataType dataType = reportGenerator.getReportDataType();
		// A data type other than Aggregate or TimeSeries generates nothing, and the caller still
		// marks the report Available.
		if(dataType.equals(ReportDataType.Aggregate)){
			reportGenerator.generateReport(flexService.servAggregateRaw(requestWithSatutusResponse.getReportGenerateRequest().getQueryRequest()),
					requestWithSatutusResponse.getReportStatusResponse().getReportName(), dimConvertorMap, reportMeasure);
		}else if(dataType.equals(ReportDataType.TimeSeries)){
			reportGenerator.generateReport(flexService.servTimeseriesRaw(requestWithSatutusResponse.getReportGenerateRequest().getQueryRequest()),
					requestWithSatutusResponse.getReportStatusResponse().getReportName(), dimConvertorMap, reportMeasure);
		}
	}
	
	/******************Methods for Data Export*****************************************************************/
	
	private ReportStatusResponse createNewReportEntry(ReportGenerateRequest reportGenerateRequest){
		return wandlDBUtilService.createNewReportEntry(reportGenerateRequest);
	}
	
	private void updateReportStatus(Integer reportId, ReportStatus reportStatus){
		wandlDBUtilService.updateReportStatus(reportId, reportStatus);
	}
	
	public List<ReportStatusResponse> serveDataExportGridMultiple(List<ReportQueryRequest> reportQueryRequest)  {
		return wandlDBUtilService.serveDataExportGridMultiple(reportQueryRequest);
	}
	
	public List<ReportStatusResponse> serveDataExportGridAll(long minCreateDate) {
		return wandlDBUtilService.serveDataExportGridAll(minCreateDate);
	}
	
}
