/*
 * Serves the JAX-RS resource under /queryresponse for Rubix queries, exports and metadata, and
 * each endpoint passes its super, user and password query parameters to
 * Authentication.authenticate. Aggregate and timeseries queries, whether sent as JSON or parsed
 * from SQL, go through servQuery. servQuery validates the request, runs it on the RubixService
 * bean, times it and maps failures to BadRequestException with HTTP status codes. The export
 * endpoints tag the request with a data type and a service, then setResponseForDataExport streams
 * the produced file. Cube and dependent-measure metadata are built lazily into static fields that
 * every instance shares.
 */
package com.welmerix.rubix.report.servlet;

import com.welmerix.rubix.RubixWebService.Authentication;
import com.welmerix.rubix.RubixWebService.BadRequestException;
import com.welmerix.rubix.RubixWebService.IRequestValidation;
import com.welmerix.rubix.RubixWebService.RequestValidationParams;
import com.welmerix.rubix.RubixWebService.ValidationResponse;
import com.welmerix.rubix.cache.Interval;
import com.welmerix.rubix.configuration.ConfigFactory;
import com.welmerix.rubix.configuration.IGenericConfig;
import com.welmerix.rubix.core.ICube;
import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.core.MeasureType;
import com.welmerix.rubix.core.distribution.RubixDistribution;
import com.welmerix.rubix.exceptions.RubixExceptionConstants;
import com.welmerix.rubix.query.CSVDataExporter;
import com.welmerix.rubix.query.DataExportRequest;
import com.welmerix.rubix.query.DataExportResponse;
import com.welmerix.rubix.query.DataExporterUtil;
import com.welmerix.rubix.query.IDataExporter;
import com.welmerix.rubix.query.IGenericDimension;
import com.welmerix.rubix.query.remote.flex.AggregateResponse;
import com.welmerix.rubix.query.remote.flex.AggregateResponseExtended;
import com.welmerix.rubix.query.remote.flex.FilterData;
import com.welmerix.rubix.query.remote.flex.IRubixService;
import com.welmerix.rubix.query.remote.flex.QueryJsonUtil;
import com.welmerix.rubix.query.remote.flex.QueryRequest;
import com.welmerix.rubix.query.remote.flex.RubixService;
import com.welmerix.rubix.query.remote.flex.SingleFilter;
import com.welmerix.rubix.query.remote.flex.TimeseriesResponse;
import com.welmerix.rubix.query.remote.flex.TimeseriesResponseExtended;
import com.welmerix.rubix.report.BinSourceData;
import com.welmerix.rubix.report.Cube;
import com.welmerix.rubix.report.GDMetadataList;
import com.welmerix.rubix.report.Range;
import com.welmerix.rubix.scheduler.QueryRequestPrefetchTaskManager;
import com.welmerix.rubix.sql.SelectRubixSqlParser;
import com.welmerix.rubix.sql.configuration.SqlConfig;
import com.welmerix.rubix.sql.query.SqlService;
import com.welmerix.rubix.usermanagement.PSUserService;
import com.welmerix.rubix.util.Utility;
import com.welmerix.rubix.workflow.CubeManager;
import com.welmerix.rubix.workflow.IMeasureProcessorMap;
import com.welmerix.rubix.workflow.RequestDataType;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rubix.exception.RubixException;

/**
 * Rest Api Controller class for rubix query service endpoints
 *
 */
@SuppressWarnings({ "rawtypes", })
@Path(value = "/queryresponse")
public class AggregateRG {
	
	@Context
	UriInfo info;
	
	@Context
	HttpServletRequest request;
	
	@Context
	HttpServletResponse response;
	
	// Set from ConfigFactory by servQuery on each call, just before the query runs.
	private RubixService flexService; 
	
	// Static cache from each measure to the non-empty set of measures it depends on. It is filled
	// once by getDependentMeausreMap and kept while it is non-null.
	private static Map<IMeasure, Set<IMeasure>> dependentMeasureMap;
	
	// Cube descriptions shared by all instances. They are read and replaced only inside
	// getCubeList's class lock.
	private static List<Cube> cube_list;
	
	// False when any cube threw while it was being described, which makes the next getCubeList
	// call rebuild cube_list from scratch.
	private static boolean cubeListComplete;
	
	private static Logger logger = LoggerFactory.getLogger(AggregateRG.class);


	// Exports aggregate results as a file download: it marks the request Aggregate, attaches the
	// RubixService bean and hands off to setResponseForDataExport. Authentication runs outside the
	// try, so its failures pass through unwrapped. Export failures become 406 UNABLE_TO_SERVE with
	// the stack trace.
	@POST
	@Consumes({
			"text/plain,text/html,application/x-www-form-urlencoded,application/json" })
	@Path(value = "exportaggregate")
	public Response exportAggregateData(DataExportRequest dataExportRequest, @QueryParam("super") String userinfo,
			@QueryParam("user") String user,
			@QueryParam("password") String password) throws IOException {
		Authentication.authenticate(userinfo, user, password);
		dataExportRequest.setRequestDataType(RequestDataType.Aggregate);
		IRubixService service = (IRubixService) ConfigFactory.getInstance().getBean(RubixService.class);
		dataExportRequest.setRubixService(service);
		try{
			return setResponseForDataExport(dataExportRequest);
		}catch(Exception e){	
			logger.error("Exception in executing request", e);
			throw new BadRequestException(HttpServletResponse.SC_NOT_ACCEPTABLE,
					RubixExceptionConstants.UNABLE_TO_SERVE.name() ,e.getMessage(), ExceptionUtils.getStackTrace(e));
		}		
	}
	
	// Same flow as exportAggregateData, but the request is marked TimeSeries, so the exporter
	// fetches timeseries data through the same RubixService.
	@POST
	@Consumes({
			"text/plain,text/html,application/x-www-form-urlencoded,application/json" })
	@Path(value = "exporttimeseries")
	public Response exportTimeseriesData(DataExportRequest dataExportRequest, 
			@QueryParam("super") String userinfo,
			@QueryParam("user") String user,
			@QueryParam("password") String password) throws IOException {
		Authentication.authenticate(userinfo, user, password);
		dataExportRequest.setRequestDataType(RequestDataType.TimeSeries);
		IRubixService service = (IRubixService) ConfigFactory.getInstance().getBean(RubixService.class);
		dataExportRequest.setRubixService(service);
		try{
			return setResponseForDataExport(dataExportRequest);
		}catch(Exception e){	
			logger.error("Exception in executing request", e);
			throw new BadRequestException(HttpServletResponse.SC_NOT_ACCEPTABLE,
					RubixExceptionConstants.UNABLE_TO_SERVE.name() ,e.getMessage(), ExceptionUtils.getStackTrace(e));
		}		
	}
	
	// Aggregate export served by the SqlService bean from SqlConfig instead of ConfigFactory's
	// RubixService. Its error mapping matches the other export endpoints.
	@POST
	@Consumes({
	"text/plain,text/html,application/x-www-form-urlencoded,application/json" })
	@Path(value = "exportsqlaggregate")
	public Response exportSqlAggregateData(DataExportRequest dataExportRequest, 
	@QueryParam("super") String userinfo,
	@QueryParam("user") String user,
	@QueryParam("password") String password) throws IOException {
	 Authentication.authenticate(userinfo, user, password);
	 dataExportRequest.setRequestDataType(RequestDataType.Aggregate);
	 IRubixService service = (IRubixService) SqlConfig.getInstance().getBean(
	   SqlService.class);
	 dataExportRequest.setRubixService(service);
	 try {
	  return setResponseForDataExport(dataExportRequest);
	 } catch (Exception e) {
	  logger.error("Exception in executing request", e);
	  throw new BadRequestException(HttpServletResponse.SC_NOT_ACCEPTABLE,
	    RubixExceptionConstants.UNABLE_TO_SERVE.name(), e.getMessage(),
	    ExceptionUtils.getStackTrace(e));
	 }
	}
	
	// Chooses an exporter from the requested file type and runs it. The file type reported in the
	// exporter's response, not the one requested, sets the output: "zip" gives application/zip and
	// a ZIP file name, and any other value gives text/csv with a RESULTS file name.
	private Response setResponseForDataExport(
			DataExportRequest dataExportRequest) throws IOException {
		IDataExporter dataExporter = DataExporterUtil.getExporterInstance(dataExportRequest.getFileType());
		DataExportResponse dataExporterResponse 
				= (DataExportResponse) dataExporter.exportToFile(dataExportRequest);
		ResponseBuilder rBuild = Response.ok();
		String fileName;
		if(dataExporterResponse.getFileType().equals("zip")){
			rBuild.type("application/zip");
			fileName = CSVDataExporter.getFileName(dataExportRequest.getFileName(), DataExportRequest.FILE_TYPE.ZIP);
		}else{
			rBuild.type("text/csv");
			fileName = CSVDataExporter.getFileName(dataExportRequest.getFileName(), DataExportRequest.FILE_TYPE.RESULTS);
		}
		// The name is escaped so the filename parameter stays one quoted string: a requested name
		// q"1.csv is written as filename="q\"1.csv".
		rBuild.header("Content-Disposition", new StringBuilder("attachment;filename=\"").append(quotedStringContent(fileName)).append("\"").toString());
		// The exporter's stream is handed over as the entity, and JAX-RS reads it while writing
		// the response body.
		rBuild.entity(dataExporterResponse.getInputStream());
		return rBuild.build();
	}
	
	// Converts value into the body of an HTTP quoted-string. It drops control characters below
	// 0x20 and DEL (0x7f), and puts a backslash before each double quote and backslash. For
	// example, q"1<TAB>x becomes q\"1x. A null value returns null.
	private static String quotedStringContent(String value) {
		if (value == null)
			return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c < 0x20 || c == 0x7f)
				continue;
			if (c == '"' || c == '\\')
				sb.append('\\');
			sb.append(c);
		}
		return sb.toString();
	}
	
	// Returns metadata for each generic dimension in the configured name-to-dimension map.
	@GET
	@Produces({ "application/json" })
	@Path(value = "gdimensions")
	public GDMetadataList getResponseAsJson(@QueryParam("super") String userinfo,
			@QueryParam("user") String user,
			@QueryParam("password") String password)  {
		Authentication.authenticate(userinfo, user, password);
		IGenericConfig iGenericConfig = (IGenericConfig) ConfigFactory.getInstance().getBean(IGenericConfig.class);
		GDMetadataList gdMetadataList = new GDMetadataList().getMetadataWrapperList(iGenericConfig
				.getNameToGenericDimensionMap());

		return gdMetadataList;
	}

	// Returns the time range that PSUserService gives for the granularity sent as the JSON body.
	@POST
	@Produces({ "application/json" })
	@Consumes({ "application/json" })
	@Path(value = "pstimes")
	public long[] getPSTimes(Long granularity,
			@QueryParam("super") String userinfo,
			@QueryParam("user") String user,
			@QueryParam("password") String password)  {
		Authentication.authenticate(userinfo, user, password);
		return new PSUserService().getTimeRange(granularity);
	}
	
	// Returns the time range that PSUserService gives for the bin class sent as the JSON body.
	@POST
	@Produces({ "application/json" })
	@Consumes({ "application/json" })
	@Path(value = "psbintimes")
	public long[] getPSTimesBinClass(String binClass,
			@QueryParam("super") String userinfo,
			@QueryParam("user") String user,
			@QueryParam("password") String password)  {
		Authentication.authenticate(userinfo, user, password);
		return new PSUserService().getTimeRangeBinClass(binClass);
	}
	
	// GET form of the bin-class time range: binClass comes from the query string and the result is
	// a boxed Long array.
	@GET
	@Produces({ "application/json" })
	@Path(value = "rubixbintimes")
	public Long[] getRubixBinTimesBinClass(@QueryParam("binClass") String binClass,
			@QueryParam("super") String userinfo,
			@QueryParam("user") String user,
			@QueryParam("password") String password)  {
		Authentication.authenticate(userinfo, user, password);
		return new PSUserService().getRubixTimeRange(binClass);
	}
	
	// Collects four availability views for one bin class under fixed keys. The last three are
	// looked up by binClass in maps keyed by bin class, so an absent bin class stores null under
	// that key.
	@GET
	@Produces({ "application/json" })
	@Path(value = "rubixPSavailability")
	public Map<String, Map<String, Object>> getRubixBinTimesBinClassForAllGran(@QueryParam("binClass") String binClass,
			@QueryParam("super") String userinfo,
			@QueryParam("user") String user,
			@QueryParam("password") String password)  {
		Authentication.authenticate(userinfo, user, password);
		Map<String, Map<String, Object>> avaMap = new HashMap<String, Map<String, Object>>();
		PSUserService psUserService = new PSUserService();
		
		avaMap.put("RubixDataAvailability", psUserService.getRubixTimeIntervalForBinClass(binClass));
		
		avaMap.put("SchedulerAvailability", (Map) QueryRequestPrefetchTaskManager.getInstance().getBinclassToBinSourceToRubixAvailability().get(binClass));
		
		avaMap.put("InstaJobAvailability", (Map) RubixDistribution.getInstance().getBinClassToBinSourceMapJobTime(Integer.MAX_VALUE).get(binClass));
		
		avaMap.put("InstaBinAvailability", (Map) RubixDistribution.getInstance().getBinClassToBinSourceMap().get(binClass));
		
		return avaMap;
	}

	// JSON aggregate query. It calls servQuery with isAggregate true and returns that result as an
	// AggregateResponse.
	@POST
	@Produces({ "application/json" })
	@Consumes({ "application/json" })
	@Path(value = "aggregate")
	public AggregateResponse postData(QueryRequest query, 
			@QueryParam("super") String userinfo,
			@QueryParam("user") String user,
			@QueryParam("password") String password,
			@QueryParam("getAddInfo") boolean getAdditionalInfo) {
		return (AggregateResponse) servQuery(query, userinfo, user, password, getAdditionalInfo, true);
	}

	// Parses a SQL select into a QueryRequest and runs it as an aggregate or a timeseries query,
	// depending on what the parser found. The response goes back as JSON text. Parsing happens
	// before servQuery authenticates.
	@POST
	@Produces({ "text/plain" })
	@Consumes({ "text/plain" })
	@Path(value = "sql")
	public String postData(String sql, 
			@QueryParam("super") String userinfo,
			@QueryParam("user") String user,
			@QueryParam("password") String password,
			@QueryParam("getAddInfo") boolean getAdditionalInfo) {
		SelectRubixSqlParser parser = new SelectRubixSqlParser();
		// TimeZone.getTimeZone returns GMT for an ID it does not recognise, so getID always hands
		// the parser a valid zone ID.
		parser.setTimeZone(java.util.TimeZone.getTimeZone(com.welmerix.rubix.configuration.RubixProperties.TimeZone.getValue()).getID());
		QueryRequest queryRequest = parser.getQuery(sql);
		// isAggregate is read only after getQuery, which is the call that parses the statement.
		if(parser.isAggregate())
			return QueryJsonUtil.aggregateResponseToJson((AggregateResponse) servQuery(queryRequest, userinfo, user, password, getAdditionalInfo, parser.isAggregate()));
		return QueryJsonUtil.timeseriesResponseToJson((TimeseriesResponse) servQuery(queryRequest, userinfo, user, password, getAdditionalInfo, parser.isAggregate()));
	}
	
	// Turns PSUserService's map from bin-source name to interval into an array with one
	// BinSourceData per entry, in the map's iteration order.
	@POST
	@Produces({ "application/json" })
	@Consumes({ "application/json" })
	@Path(value = "binsources")
	public BinSourceData[] getAllBinSources(String binClass, 
			@QueryParam("super") String userinfo,
			@QueryParam("user") String user,
			@QueryParam("password") String password)  {
		Authentication.authenticate(userinfo, user, password);
		Map<String,Interval> binSources = new PSUserService().getAllBinSources(binClass);
		//getting the array of Bin Source Data
		BinSourceData binSourceData;
		// The array is sized from the map up front, and the index advances once per entry, so
		// every slot ends up filled.
		BinSourceData[] arrayofBinSourceData = new BinSourceData[binSources.size()];
		int arrayofDataIndex =0;
		Set<Entry<String, Interval>> entrySet = binSources.entrySet();
		for(Entry<String,Interval> entry : entrySet){
			binSourceData = new BinSourceData();
			binSourceData.setName(entry.getKey());
			binSourceData.setInterval(entry.getValue());
			arrayofBinSourceData[arrayofDataIndex++] = binSourceData;
		}
		return arrayofBinSourceData;
	}

	@POST
	@Produces({ "application/json" })
	@Consumes({ "application/json" })
	@Path(value = "timeseries")
	public TimeseriesResponse postDataTimeseries(QueryRequest query, 
			@QueryParam("super") String userinfo,
			@QueryParam("user") String user,
			@QueryParam("password") String password,
			@QueryParam("getAddInfo") boolean getAdditionalInfo) {
		return (TimeseriesResponse) servQuery(query, userinfo, user, password, getAdditionalInfo, false);
	}
	
	// Sends an aggregate query straight to the SqlService bean. It does not go through servQuery,
	// so the IRequestValidation check, the timing log and the exception mapping do not apply here.
	@POST
	@Produces({ "application/json" })
	@Consumes({ "application/json" })
	@Path(value = "sqlaggregate")
	public AggregateResponse postDataSqlAggregate(QueryRequest query, 
			@QueryParam("super") String userinfo,
			@QueryParam("user") String user,
			@QueryParam("password") String password,
			@QueryParam("getAddInfo") boolean getAdditionalInfo) {
		Authentication.authenticate(userinfo, user, password);
        SqlService service = (SqlService) SqlConfig.getInstance().getBean(SqlService.class);
        return service.servAggregate(query);
	}

	// Shared path for aggregate and timeseries queries. It authenticates, checks the query with
	// the IRequestValidation bean, then runs it on RubixService. It returns Serializable, so each
	// caller casts the result to the type that matches the isAggregate value it passed.
	private Serializable servQuery(QueryRequest query,
			String userinfo, String user,
			String password, boolean getAdditionalInfo, boolean isAggregate) {
		
		// Taken before authentication and validation, so the logged duration includes them as well
		// as the query itself.
		long startTime = System.currentTimeMillis();
		
		Authentication.authenticate(userinfo, user, password);
		
		RequestValidationParams params = new RequestValidationParams(query);
		ValidationResponse validationResponse = 
				((IRequestValidation)ConfigFactory.getInstance().getBean(IRequestValidation.class)).validateRequest(params);
		// A rejected query returns 412 QUERY_VALIDATION_FAILED with no stack trace, before any
		// query work is done.
		if(!validationResponse.isValidated()){
			logger.error("Query validation failed with error msg : " + validationResponse.getErrorMsg());
	    	throw new BadRequestException(HttpServletResponse.SC_PRECONDITION_FAILED, RubixExceptionConstants.QUERY_VALIDATION_FAILED.name(), validationResponse.getErrorMsg(),
	    			null);
		}
		
		flexService = (RubixService) ConfigFactory.getInstance().getBean(RubixService.class);
		try {
			if (isAggregate) {
				AggregateResponse aggregateResponse = flexService.servAggregate(query);
				long endTime = System.currentTimeMillis(); 
				logger.info("Time taken in executing aggregate query "+ query.toString() + " is " + (endTime - startTime) + " ms");
				// Example: with getAddInfo true and a 120 ms run, the result is an
				// AggregateResponseExtended carrying 120. A null response is returned as null even
				// when getAddInfo is true.
				return (getAdditionalInfo && aggregateResponse != null) ? new AggregateResponseExtended(aggregateResponse, endTime - startTime) : aggregateResponse;
			}
			
			TimeseriesResponse timeseriesResponse = flexService.servTimeseries(query);
			long endTime = System.currentTimeMillis(); 
			logger.info("Time taken in executing timeseries query "+ query.toString() + " is " + (endTime - startTime) + " ms");
			
			return (getAdditionalInfo && timeseriesResponse != null) ? new TimeseriesResponseExtended(timeseriesResponse, endTime - startTime) : timeseriesResponse;
		} catch (Exception e) {
			// Utility.getRubixException decides the mapping. A RubixException with code
			// QUERY_VALIDATION_FAILED becomes 412 without a stack trace, the same as the
			// pre-check. Any other RubixException becomes 406 with its own code. Anything else
			// becomes 406 UNABLE_TO_SERVE.
			logger.error("Exception in executing request : " + query, e);
			RubixException rbException = Utility.getRubixException(e);
			if(rbException != null){
				if(rbException.getCode().equals(RubixExceptionConstants.QUERY_VALIDATION_FAILED.name())){
					throw new BadRequestException(HttpServletResponse.SC_PRECONDITION_FAILED, RubixExceptionConstants.QUERY_VALIDATION_FAILED.name(), rbException.getMessage(),
			    			null);
				}else{
					throw new BadRequestException(HttpServletResponse.SC_NOT_ACCEPTABLE,
							rbException.getCode() ,rbException.getMessage(), ExceptionUtils.getStackTrace(e));
				}
			}else{
				throw new BadRequestException(HttpServletResponse.SC_NOT_ACCEPTABLE,
					RubixExceptionConstants.UNABLE_TO_SERVE.name() ,e.getMessage(), ExceptionUtils.getStackTrace(e));
			}
		}
		

	}

	// Returns getCubeList's cached list and logs the elapsed time. Once a complete build exists,
	// this is only a lookup under the class lock.
	@GET
	@Produces({ "application/json" })
	@Path(value = "cubes")
	public List<Cube> getCubes(@QueryParam("super") String userinfo,
			@QueryParam("user") String user,
			@QueryParam("password") String password) {
		
		double startTime = System.currentTimeMillis();
		Authentication.authenticate(userinfo, user, password);
		List<Cube> cubeList = getCubeList();
		double endTime = System.currentTimeMillis();
		logger.info("Time taken in running cube api is " + ( endTime - startTime) + " ms");
		return cubeList;
	}

	// Returns the time range for a granularity sent as a decimal string. A null or non-numeric
	// value, such as "abc", makes Long.valueOf throw NumberFormatException, which becomes 412
	// INVALID_GRANULARITY. A failure inside getTimeRange is reported under the same code with its
	// own message.
	@GET
	@Produces({ "application/json" })
	@Path(value = "range")
	public Range getRange(
			@QueryParam("granularity") String granularity,
			@QueryParam("super") String userinfo,
			@QueryParam("user") String user,
			@QueryParam("password") String password) {
		
		double startTime = System.currentTimeMillis();
		Authentication.authenticate(userinfo, user, password);
		long gran;
		try{
			gran = Long.valueOf(granularity).longValue();
		}catch(Exception e){
			throw new BadRequestException(HttpServletResponse.SC_PRECONDITION_FAILED, 
					RubixExceptionConstants.INVALID_GRANULARITY.name(), "granularity " + granularity + " is not valid", ExceptionUtils.getStackTrace(e));	
		}
		
		long[] t;
		try {
			t = new PSUserService().getTimeRange(gran);
		} catch (Exception e) {
			throw new BadRequestException(HttpServletResponse.SC_PRECONDITION_FAILED, 
					RubixExceptionConstants.INVALID_GRANULARITY.name(), e.getMessage() , ExceptionUtils.getStackTrace(e));
		}
		double endTime = System.currentTimeMillis();
		logger.info("Time taken in running range api is " + ( endTime - startTime) + " ms");
		// The range is built from the first two elements of the array that getTimeRange returns.
		return new Range(t[0], t[1]);
	
	}
	
	// Builds the cube descriptions and caches them in a static field, rebuilding them on the next
	// call if any cube failed. A complete list is kept for the life of the
	// process, so later cube or config changes are not reflected. The class lock makes concurrent
	// first callers build the list only once.
	public List<Cube> getCubeList(){
		
		synchronized (getClass()) {
			
			// A cached list is reused only if it was built with no per-cube failure. Otherwise
			// everything is rebuilt.
			if(cube_list != null && cubeListComplete)
				return cube_list;
			
			// The list is replaced and the flag is set true before the build, and any failing cube
			// below sets it back to false. A build with failures still returns the cubes that
			// succeeded.
			cube_list = new ArrayList<Cube>(); 
			cubeListComplete = true;
			CubeManager cubeManager =  ((CubeManager)ConfigFactory.getInstance().getBean(CubeManager.class));
			IGenericConfig genericConfig =  ((IGenericConfig)ConfigFactory.getInstance().getBean(IGenericConfig.class));
			Collection<ICube> r_cubes = cubeManager.getCubes();
			
			for(ICube cube : r_cubes){
				
				// Any exception while describing this cube is caught below. That cube is left out
				// and the list is marked incomplete.
				try {
					
					Cube resCube = new Cube();
					
					Set<IMeasure> r_measures = cube.getOutputMeasures();
					List<String> measures = new ArrayList<String>();
					
					for(IMeasure measure : r_measures){
						// Byte-array measures are left out of both the measure list and the
						// derived-measure list.
						if(!Utility.isByteArrayMeasure(measure))
							measures.add(measure.getExternalName());
					}
					resCube.setMeasures(measures);
					
					
					List<String> derivedMeasures = new ArrayList<String>();
					// A measure is listed as derived for this cube when all the measures it
					// depends on are outputs of the cube. It must also not be an output itself,
					// not be a byte-array measure and not be of type DERIVED_DYNAMIC. For example,
					// X depending on {A, B} is listed for a cube that outputs A, B and C, but not
					// for one that outputs only A and C.
					for(Entry<IMeasure, Set<IMeasure>> entry : getDependentMeausreMap().entrySet()){
						
						if(r_measures.containsAll(entry.getValue())){
							
							if(!r_measures.contains(entry.getKey()) && !Utility.isByteArrayMeasure(entry.getKey()) 
									&& entry.getKey().getType() != MeasureType.DERIVED_DYNAMIC){
								
								derivedMeasures.add(entry.getKey().getExternalName());
							}
						}
					}
					resCube.setDerivedMeasures(derivedMeasures);
					
					// The cube's name is the key of the first entry in its cache identifier.
					resCube.setName(cube.getCacheIdentifier().getKeyOfFirstEntry());
					
					List<String> dimensions = new ArrayList<String>();
					Set<IDimension> r_dimension = cube.getOutputDimensions();
					Set<IGenericDimension> genericDimensions = genericConfig.getGenericDimensions();
					// A generic dimension is listed when its single IDimension is an output of the
					// cube, or when all of its mapping dimensions are. If both are null, it is
					// skipped.
					for (IGenericDimension genericDimension : genericDimensions) {
						if(	(genericDimension.getIDimension() != null &&
							r_dimension.contains(genericDimension.getIDimension())) 
							|| 
							(genericDimension.getMappingDimensions() != null &&
							r_dimension.containsAll(genericDimension.getMappingDimensions()))){
							dimensions.add(genericDimension.getName());
						}
					}
					resCube.setDimensions(dimensions);
					
					List<FilterData> filters = new ArrayList<FilterData>();
					if(cube.getPrefetchConfiguration() != null && cube.getPrefetchConfiguration().getKeys() != null) {
						
						// Each prefetch key map becomes one FilterData holding an EQUAL filter per
						// dimension. Each filter uses the generic dimension name and the integer
						// as text, so {d→3} gives d EQUAL "3".
						for(Map<IDimension, Integer> r_df : cube.getPrefetchConfiguration().getKeys()){
							
							List<SingleFilter> filterList = new ArrayList<SingleFilter>();
							FilterData filterData = new FilterData();
							
							for(IDimension r_d : r_df.keySet()){
								String dim = genericConfig.getGenericDimension(r_d).getName();
								String val = r_df.get(r_d).toString(); 
								
								String condition = "EQUAL";
								SingleFilter filter = new SingleFilter();
								filter.setDimension(dim);
								filter.setValue(val);
								filter.setCondition(condition);
								
								filterList.add(filter);
							}
							filterData.setFilters(filterList);
							filters.add(filterData);
						}
					}
					
					// Cube keys add one more FilterData that lists each key's generic dimension
					// name, with no value or condition set.
					if(cube.getKeys() != null && !cube.getKeys().isEmpty()) {
						
						FilterData filterData = new FilterData();
						List<SingleFilter> filterList = new ArrayList<SingleFilter>();
						for(IDimension k : cube.getKeys()){
							String dim = genericConfig.getGenericDimension(k).getName();
							
							SingleFilter filter = new SingleFilter();
							filter.setDimension(dim);
							filterList.add(filter);
						}
						filterData.setFilters(filterList);
						filters.add(filterData);
					}
					resCube.setFilterData(filters);
					
					resCube.setGranularity(cube.getTimeGranularity().getGranularity());
					
					cube_list.add(resCube); 
				}
				catch(Exception e) {
					// Catching per cube lets the remaining cubes still be listed. The false flag
					// forces a full rebuild on the next call.
					logger.error("Error in pouplating cube details for cube :" + cube.getCacheIdentifier().getKeyOfFirstEntry(), e);
					cubeListComplete = false;
				}
			}
			
			
			return cube_list;
		}		
	}

	// Builds, once, a map from each configured measure to the measures it depends on, using
	// Utility.getDependentMeasures and the IMeasureProcessorMap bean. Measures with no
	// dependencies, or whose lookup throws, are left out. Because it is private, its only caller
	// is getCubeList, inside the class lock.
	private Map<IMeasure, Set<IMeasure>> getDependentMeausreMap() {
		
		if(dependentMeasureMap != null)
			return dependentMeasureMap;
		
		// The field is assigned before the loop fills it, so later calls return this map even if
		// some measures failed.
		dependentMeasureMap = new HashMap<IMeasure, Set<IMeasure>>();
		IMeasureProcessorMap measureProcessorMap = (IMeasureProcessorMap)ConfigFactory.getInstance().getBean(IMeasureProcessorMap.class);
		IGenericConfig genericConfig =  ((IGenericConfig)ConfigFactory.getInstance().getBean(IGenericConfig.class));
		Set<IMeasure> allMeasures = genericConfig.getMeasures();
		for(IMeasure measure : allMeasures){
			try{
				Set<IMeasure> dependentMeasureSet = Utility.getDependentMeasures(measure, measureProcessorMap);
				if(dependentMeasureSet != null && dependentMeasureSet.size() > 0){
					dependentMeasureMap.put(measure, dependentMeasureSet);
				}
				
			}catch(Exception e){
				// Only the measure name is logged here, because the exception is not passed to the
				// logger.
				logger.error("Error in populating dependent measures for measure : " + measure.getExternalName());
			}
		}
		return dependentMeasureMap;
	}
	
}
