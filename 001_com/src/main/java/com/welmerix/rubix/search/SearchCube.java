/*
 * Fills and maintains a Hibernate-backed search table from aggregated cube data. A scheduled task
 * polls the controller for the last persisted bin time and calls the time-range load. That load
 * queries the data service over the generic dimension names and passes the converted response to
 * the response load; the cube load reaches the same step through the controller's DAO table. The
 * response load turns each result record into a search table instance through reflective setters,
 * saves the unseen ones, logs locally held keys and widens the stored time range. Each public load
 * body runs inside the logging aspect through a closure object.
 */
package com.welmerix.rubix.search;

import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.cds.AggrTableImpl;
import com.welmerix.rubix.configuration.BinSource;
import com.welmerix.rubix.configuration.ConfigFactory;
import com.welmerix.rubix.configuration.IGenericConfig;
import com.welmerix.rubix.configuration.RubixProperties;
import com.welmerix.rubix.core.Controller;
import com.welmerix.rubix.core.IAnnotator;
import com.welmerix.rubix.core.ICube;
import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.core.IRecordPostProcessor;
import com.welmerix.rubix.core.distribution.RubixDistribution;
import com.welmerix.rubix.hibernate.SessionContext;
import com.welmerix.rubix.hibernate.SessionFactory;
import com.welmerix.rubix.nameid.UpdateInfo;
import com.welmerix.rubix.nameid.UpdateRequest;
import com.welmerix.rubix.query.DataService;
import com.welmerix.rubix.query.IAggregateResponse;
import com.welmerix.rubix.query.IGenericDimension;
import com.welmerix.rubix.query.IQueryRequest;
import com.welmerix.rubix.query.data.AggregateTableData;
import com.welmerix.rubix.query.remote.flex.AggregateResponse;
import com.welmerix.rubix.query.remote.flex.AggregateResultSet;
import com.welmerix.rubix.query.remote.flex.NameValue;
import com.welmerix.rubix.query.remote.flex.QueryRequest;
import com.welmerix.rubix.util.ConverterService;
import com.welmerix.rubix.util.Utility;
import com.welmerix.rubix.workflow.IndexedTable;
import com.welmerix.rubix.workflow.IndexedTableFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The generic dimension names double as query columns and as property names on the search table
 * class, which is taken from the configured sample instance.
 */
public class SearchCube implements ISearchCube{
	
	private Logger logger = LoggerFactory.getLogger(SearchCube.class);

	/**
	 * Ordered set: its names become the query dimensions, and its mapped dimensions make up
	 * getDimensions.
	 */
	protected LinkedHashSet<IGenericDimension> genericDimensions;
	/**
	 * Supplies the sample search table whose class drives reflection and Hibernate criteria, plus
	 * the time granularity used by queries and the scheduler.
	 */
	protected SearchTableConfiguration searchTableConfiguration;
	protected ISearchDataForcedLoader dataLoader;	
	protected IResponseLoader responseLoader;
	protected ISearchResponseFilter filter;
	protected ICriteriaProvider criteriaProvider;	
	protected LinkedHashSet<IDimension> keys;
	protected LinkedHashSet<IAnnotator> annotators;
	protected LinkedHashSet<IRecordPostProcessor> recordProcessor;
	/**
	 * Set only through setBinClass; read by getBinClass and toString.
	 */
	private String binClass_;
	/**
	 * Null unless set through setReqFilters or the constructor taking a filter map.
	 */
	private Collection<Map<IDimension,Integer>> reqFilters;

	// Join point descriptions handed to the logging aspect
	private static JoinPoint.StaticPart servAggregateCall;
	private static JoinPoint.StaticPart loadByTimeExecution;
	private static JoinPoint.StaticPart loadFromResponseExecution;
	private static JoinPoint.StaticPart populateDimensionSetCall;
	private static JoinPoint.StaticPart loadFromCubeExecution;

	static {
		// Runs once at class load so every static part exists before any load method builds a join
		// point from it.
		initJoinPoints();
	}


	/**
	 * Uses empty key, annotator and post-processor sets; request filters stay null.
	 */
	public SearchCube(LinkedHashSet<IGenericDimension> genericDimensions, 
			SearchTableConfiguration searchTableConfiguration, ISearchDataForcedLoader dataLoader,
			IResponseLoader responseLoader, ISearchResponseFilter filter,
			ICriteriaProvider criteriaProvider) {
		this(genericDimensions, searchTableConfiguration, 
				dataLoader, responseLoader, filter, 
				criteriaProvider, Utility.<IDimension>asLinkedHashSet(), 
				Utility.<IAnnotator>asLinkedHashSet(), 
				Utility.<IRecordPostProcessor>asLinkedHashSet());
	}

	/**
	 * Stores every argument as given, with no null checks; reqFilters stays null.
	 */
	public SearchCube(LinkedHashSet<IGenericDimension> genericDimensions, 
			SearchTableConfiguration searchTableConfiguration, ISearchDataForcedLoader dataLoader,
			IResponseLoader responseLoader, ISearchResponseFilter filter,
			ICriteriaProvider criteriaProvider, LinkedHashSet<IDimension> keys,
			LinkedHashSet<IAnnotator> annotators,
			LinkedHashSet<IRecordPostProcessor> recordProcessor) {
		this.genericDimensions = genericDimensions;
		this.searchTableConfiguration = searchTableConfiguration;
		this.dataLoader = dataLoader;
		this.responseLoader = responseLoader;
		this.filter = filter;
		this.criteriaProvider = criteriaProvider;

		this.keys = keys;
		this.annotators = annotators;
		this.recordProcessor = recordProcessor;
	}
	
	/**
	 * Same defaults as the first constructor, but also records the single filter map.
	 */
	public SearchCube(LinkedHashSet<IGenericDimension> genericDimensions, 
			SearchTableConfiguration searchTableConfiguration, ISearchDataForcedLoader dataLoader,
			IResponseLoader responseLoader, ISearchResponseFilter filter,
			ICriteriaProvider criteriaProvider, Map<IDimension,Integer> reqFiltersMap) {
		this(genericDimensions, searchTableConfiguration, 
				dataLoader, responseLoader, filter, 
				criteriaProvider, Utility.<IDimension>asLinkedHashSet(), 
				Utility.<IAnnotator>asLinkedHashSet(), 
				Utility.<IRecordPostProcessor>asLinkedHashSet(), reqFiltersMap);
	}
	

	public SearchCube(LinkedHashSet<IGenericDimension> genericDimensions, 
			SearchTableConfiguration searchTableConfiguration, ISearchDataForcedLoader dataLoader,
			IResponseLoader responseLoader, ISearchResponseFilter filter,
			ICriteriaProvider criteriaProvider, LinkedHashSet<IDimension> keys,
			LinkedHashSet<IAnnotator> annotators,
			LinkedHashSet<IRecordPostProcessor> recordProcessor, Map<IDimension,Integer> reqFiltersMap) {
		this.genericDimensions = genericDimensions;
		this.searchTableConfiguration = searchTableConfiguration;
		this.dataLoader = dataLoader;
		this.responseLoader = responseLoader;
		this.filter = filter;
		this.criteriaProvider = criteriaProvider;

		this.keys = keys;
		this.annotators = annotators;
		this.recordProcessor = recordProcessor;
		
		// Wraps the one map in a set, so getReqFilters returns a collection of one; a null map
		// becomes a single null element.
		Collection<Map<IDimension, Integer>> reqFiltersList = new HashSet<Map<IDimension,Integer>>();
		reqFiltersList.add(reqFiltersMap);
		setReqFilters(reqFiltersList);
	}
	
	@Override
	public LinkedHashSet<IDimension> getKeys() {
		return keys;
	}

	@Override
	public LinkedHashSet<IAnnotator> getAnnotators() {
		return annotators;
	}

	@Override
	public LinkedHashSet<IRecordPostProcessor> getRecordProcessor() {
		return recordProcessor;
	}

	@Override
	public Set<IDimension> getDimensions() {
		// Builds a new ordered set on each call by merging every generic dimension's mapped
		// dimensions; a dimension shared by two generic dimensions appears once, at its first
		// position.
		LinkedHashSet<IDimension> regulerDimensions = new LinkedHashSet<IDimension>();
		for(IGenericDimension genericDimension: genericDimensions) {
			regulerDimensions.addAll(genericDimension.getMappingDimensions());
		}
		return regulerDimensions;
	}

	@Override
	public ISearchTable getSearchTable() {
		return  searchTableConfiguration.getSearchTable();		
	}

	/**
	 * Utility to generate setter method name
	 */

	private String setterMethodName(String param) {
		StringBuilder setterMethodName = new StringBuilder();
		setterMethodName.append("set");
		// Capitalizes only the first character, so "deviceId" gives "setDeviceId"; an empty name
		// throws StringIndexOutOfBoundsException.
		setterMethodName.append(param.substring(0, 1).toUpperCase());	
		setterMethodName.append(param.substring(1));
		return setterMethodName.toString();
	}

	/**
	 * Utility to generate getter method name
	 */
	private String getterMethodName(String param) {
		StringBuilder getterMethodName = new StringBuilder();
		getterMethodName.append("get");
		// Same rule as the setter name, so "local" gives "getLocal".
		getterMethodName.append(param.substring(0, 1).toUpperCase());
		getterMethodName.append(param.substring(1));
		return getterMethodName.toString();
	}


	/**
	 * Entry point used by the scheduler; the work is done in loadDataToTableFromRequestAdvice,
	 * reached through closure 3 when the aspect proceeds.
	 */
	@Override
	public void loadDataToTable(int startTime, int endTime) {
		try {
			// The body runs through the logging aspect, which only updates counters
			JoinPoint joinPoint = Factory.makeJP(loadByTimeExecution, this, this,
					Conversions.intObject(startTime), Conversions.intObject(endTime));
			// The slot order must match what SearchCube$AjcClosure3.run reads: this, start, end,
			// join point.
			Object[] state = new Object[] { this, Conversions.intObject(startTime),
					Conversions.intObject(endTime), joinPoint };
			com.welmerix.rubix.aspectj.Logger.aspectOf()
					.countersOnly(new SearchCube$AjcClosure3(state).linkClosureAndJoinPoint(69648));
		} catch (Throwable t) {
			// Checked throwables from the aspect pass through unchanged rather than being wrapped.
			throw rethrow(t);
		}
	}

	/**
	 * Target of closure 1; the aspect's tracecall wraps this plain data service call.
	 */
	static final IAggregateResponse servAggregateAdvice(SearchCube searchCube, DataService service,
			IQueryRequest request, JoinPoint joinPoint) {
		return service.servAggregate(request);
	}

	/**
	 * Body of loadDataToTable(int, int): queries every generic dimension over the range with no
	 * measures and no filters, then loads the answer into the table.
	 */
	static final void loadDataToTableFromRequestAdvice(SearchCube searchCube, int startTime, int endTime,
			JoinPoint joinPoint) {
		try {
			// Make a list of input for definition pass to processor  
			LinkedList<String> argDimensions = new LinkedList<String>();  		        
			LinkedList<String> hMeasure = new LinkedList<String>(); // right now passing empty hMeasure index		

			// Generic Dimension can be added directly since its is assumed that its names in the cube and search table are same
			argDimensions.addAll(searchCube.getGenericDimensions());

			List<NameValue> filters = new ArrayList<NameValue>();

			List<QueryRequest> requests = new ArrayList<QueryRequest>();

			QueryRequest queryRequest = searchCube.createQueryRequest(startTime, endTime,
					argDimensions, hMeasure, filters, null, searchCube.searchTableConfiguration.getTimeGranularity());
			requests.add(queryRequest);
			// Both beans are looked up from the configuration factory on every call.
			DataService dataService = ConfigFactory.getInstance().getBean(DataService.class);
			ConverterService converterService = ConfigFactory.getInstance().getBean(ConverterService.class);
			com.welmerix.rubix.query.QueryRequest queryRequest1 = converterService.convertQueryRequest(queryRequest);
			// Marks the converted request as a search query whose lock is already held, and sets
			// the granularity object matching the configured value.
			queryRequest1.setSearchQuery(true);
			queryRequest1.setLockAcquired(true);
			queryRequest1.setTimeGranularity(TimeGranularity.getTimeGranularity(searchCube.searchTableConfiguration.getTimeGranularity()));

			// The data service call is traced by the logging aspect
			JoinPoint callPoint = Factory.makeJP(servAggregateCall, searchCube, dataService, queryRequest1);
			// The slot order must match SearchCube$AjcClosure1.run: cube, service, request, join
			// point.
			Object[] state = new Object[] { searchCube, dataService, queryRequest1, callPoint };
			IAggregateResponse aggregateResponse = (IAggregateResponse) com.welmerix.rubix.aspectj.Logger.aspectOf()
					.tracecall(new SearchCube$AjcClosure1(state).linkClosureAndJoinPoint(4112));
			// Converts to the remote response type that the response load takes.
			AggregateResponse response = converterService.aggregateResponseConvertor.apply(aggregateResponse);
			// This goes through the public method, so the nested load is also counted by the
			// aspect.
			searchCube.loadDataToTable(response, startTime, endTime);
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	@Override
	public Set<String> getGenericDimensions() {
		
		// Names follow generic dimension order; two dimensions with the same name collapse to one
		// entry.
		LinkedHashSet<String> genericsDims = new LinkedHashSet<String>();  
		
		for(IGenericDimension dim : this.genericDimensions){
			genericsDims.add(dim.getName());
		}
		return genericsDims;
	}

	@Override
	public ISearchDataForcedLoader getDataLoader() {
		return dataLoader;
	}

	@Override
	public IResponseLoader getResponseLoader() {
		return responseLoader;
	}

	@Override
	public ISearchResponseFilter getFilter() {
		return filter;
	}

	@Override
	public long getTimeGranularity() {
		return searchTableConfiguration.getTimeGranularity();
	}

	@Override
	public SearchTableConfiguration getSearchTableConfiguration() {  
		return searchTableConfiguration;
	}

	@Override
	public QueryRequest createQueryRequest(long startTimeSecs, long endTimeSecs, LinkedList<String> dimensions, LinkedList<String> hMeasure, 
			List<NameValue> filters, List<NameValue> paramMap,long timeGranularity) {

		QueryRequest queryRequest = new QueryRequest();
		// The same dimension list serves as both response dimensions and cube context dimensions.
		queryRequest.setResponseDimensions(dimensions);
		queryRequest.setResponseMeasures(hMeasure);
		queryRequest.setCubeContextDimensions(dimensions);
		queryRequest.setStartTime(startTimeSecs);
		queryRequest.setEndTime(endTimeSecs);
		queryRequest.setParamMap(paramMap);
		// Max results and length are both -1; the bin source is the default's name, and the
		// filters and param map are passed on as given.
		queryRequest.setMaxResults(-1);
		queryRequest.setLength(-1);		
		queryRequest.setBinSource(BinSource.getDefault().name());
		queryRequest.setFilterMap(filters);
		return queryRequest;
	}

	/**
	 * The body is loadDataToTableFromResponseAdvice, reached through closure 5.
	 */
	@Override
	public void loadDataToTable(AggregateResponse response, int startTime,
			int endTime) {
		try {
			// The body runs through the logging aspect, which only updates counters
			Object[] args = new Object[] { response, Conversions.intObject(startTime), Conversions.intObject(endTime) };
			JoinPoint joinPoint = Factory.makeJP(loadFromResponseExecution, this, this, args);
			// The slot order must match SearchCube$AjcClosure5.run: this, response, start, end,
			// join point.
			Object[] state = new Object[] { this, response, Conversions.intObject(startTime),
					Conversions.intObject(endTime), joinPoint };
			com.welmerix.rubix.aspectj.Logger.aspectOf()
					.countersOnly(new SearchCube$AjcClosure5(state).linkClosureAndJoinPoint(69648));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Body of loadDataToTable(AggregateResponse, int, int): builds entities, saves the new ones,
	 * logs local keys and then widens the stored time range.
	 */
	static final void loadDataToTableFromResponseAdvice(SearchCube searchCube, AggregateResponse response,
			int startTime, int endTime, JoinPoint joinPoint) {

		try {
			IGenericConfig genericConfig = ConfigFactory.getInstance().getBean(IGenericConfig.class);
			List<ISearchTable> searchTableList = new ArrayList<ISearchTable>();
			// Record values are read by position against this list, so value j of a record goes to
			// dimension j; a record shorter than the list throws NoSuchElementException.
			List<String> dimensions = response.getResponseDimensions();
			List<AggregateResultSet> aggrResultSetList = response.getResults();

			for (AggregateResultSet aggrResultSet: aggrResultSetList) {
				// A fresh instance for each record, created with the table class's no-argument
				// constructor.
				ISearchTable searchTable = searchCube.getSearchTable().getClass().newInstance();
				List<Object> record = aggrResultSet.getRecord();
				Iterator<Object> recordIterator = record.iterator() ;
				Class<? extends ISearchTable> mainTableClass = searchCube.getSearchTable().getClass() ;


				Iterator<String> dimensionIterator = dimensions.iterator() ;
				while (dimensionIterator.hasNext()) {   

					//Fetch the parameter  
					String param = dimensionIterator.next() ;

					// Fetch the value 
					String value = recordIterator.next().toString() ;

					// Fetch the setter method corresponding to parameter
					String setterMethod = searchCube.setterMethodName(param) ;
					Method setter = null ;

					// The generic config picks the setter type. Cached dimensions take an Integer
					// parsed from the value's string form, so 42 calls setX(Integer 42); other
					// dimensions take the string itself.
					IGenericDimension genericDim = genericConfig.getGenericDimension(param);
					// call setter method according to parameter and set its value			
					if(genericDim.isCachedDimension()) {
						setter = mainTableClass.getMethod(setterMethod, Integer.class) ;							
						setter.invoke(searchTable, Integer.parseInt(value));
					} else {
						setter = mainTableClass.getMethod(setterMethod, String.class) ;
						setter.invoke(searchTable, value);
					}            	

				}  
				searchTableList.add(searchTable);
			}
			// Reading existing rows, saving and building the local-key report all share one
			// transaction, which is committed in the finally block.
			Session session = SessionFactory.getInstance(SessionContext.DEFAULT).getSession();
			session.beginTransaction();
			try{	
				// Existing rows go into a HashSet, so matching uses the table class's equals and
				// hashCode; only instances not found there are saved.
				Set<ISearchTable> currentList = new HashSet<ISearchTable>();
				List<ISearchTable> searchTables = session.createCriteria(searchCube.getSearchTable().getClass()).list();
				currentList.addAll(searchTables);		

				List<ISearchTable> searchTableData = new ArrayList<ISearchTable>();            
				for(ISearchTable databaseSearchTable : searchTableList){
					if(!currentList.contains(databaseSearchTable)){
						searchTableData.add(databaseSearchTable);
						session.save(databaseSearchTable);
					}
				}
				StringBuffer bufff = new StringBuffer();
				// firstTry turns true at the first local row, so the header of dimension names and
				// the primary-segment query each run once per load.
				boolean firstTry=false;
				List<Integer> localKeysList = new ArrayList<Integer>();
				Set<Integer> primarySegments = RubixDistribution.getInstance().getPrimarySegmentsForNode();
				for(ISearchTable searchTable : searchTableData){
					boolean local = searchTable.isLocal();
					Class<? extends ISearchTable> mainTableClass = searchCube.getSearchTable().getClass();
					Iterator<String> iterator1 = dimensions.iterator() ;
					if(local){
						if(!firstTry){
							Iterator<String> iterator2 = dimensions.iterator() ;
							bufff.append("[");
							while (iterator2.hasNext()) {   

								//Fetch the parameter  
								String param = iterator2.next() ;
								bufff.append(param);
								bufff.append(" ");
							}
							bufff.append("]");
							firstTry = true;
							Criteria crit = session.createCriteria(searchCube.getSearchTable().getClass());
							// Rows whose local property is one of this node's primary segments;
							// only the count of this list is logged.
							crit.add(Restrictions.in("local", primarySegments));
							localKeysList = crit.list();
						}
						// A row's key values are appended only when its local bucket is a primary
						// segment of this node; for example, bucket 3 with segments {1,3} is
						// logged.
						Method method = mainTableClass.getMethod("getLocal");
						int localBucketId = (Integer) method.invoke(searchTable);
						if(primarySegments.contains(localBucketId)){
							bufff.append("[");
							while (iterator1.hasNext()) {       
								//Fetch the parameter  
								String param = iterator1.next() ;

								// Fetch the getter method corresponding to parameter
								String getterMethod = searchCube.getterMethodName(param) ;
								Method getter = null ;


								// call getter method according to parameter and get its value             
								getter = mainTableClass.getMethod(getterMethod) ;
								Object val = getter.invoke(searchTable);
								bufff.append(val+",");
							}
							bufff.append("]");
						}
					}
				}
				Criteria crit = session.createCriteria(searchCube.getSearchTable().getClass());
				List<ISearchTable> localSearchTables = crit.list();
				// Logs the total stored rows next to the count that lies in this node's primary
				// segments.
				searchCube.logger.info(new StringBuilder().append("Total keys=").append(localSearchTables.size()).append(" Total number of" +
						" local keys=").append(localKeysList.size()).toString());
				searchCube.logger.info(new StringBuilder().append("Local Distrbution keys =").append(bufff.toString()).toString());
			}
			finally{
				session.getTransaction().commit();
			}


			// The table's simple class name is also the key of its SearchDataTime row.
			String tableName = searchCube.searchTableConfiguration.getSearchTable().getClass().getSimpleName();
			searchCube.updateSearchDataTime(tableName, startTime, endTime);
		} catch (Exception e) {
			// Any failure, including reflection, parsing and Hibernate errors, surfaces as
			// IllegalArgumentException carrying the cause.
			throw new IllegalArgumentException(e) ;
		}


	}

	/**
	 * The body is loadDataToTableFromCubeAdvice, reached through closure 9.
	 */
	@Override
	public void loadDataToTable(ICube cube, int startTime, int endTime,
			Collection<Map<IDimension, Integer>> requestFilters) {
		try {
			// The body runs through the logging aspect, which only updates counters
			Object[] args = new Object[] { cube, Conversions.intObject(startTime), Conversions.intObject(endTime),
					requestFilters };
			JoinPoint joinPoint = Factory.makeJP(loadFromCubeExecution, this, this, args);
			// The slot order must match SearchCube$AjcClosure9.run: this, cube, start, end,
			// filters, join point.
			Object[] state = new Object[] { this, cube, Conversions.intObject(startTime),
					Conversions.intObject(endTime), requestFilters, joinPoint };
			com.welmerix.rubix.aspectj.Logger.aspectOf()
					.countersOnly(new SearchCube$AjcClosure9(state).linkClosureAndJoinPoint(69648));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Target of closure 7; the aspect's tracecall wraps this controller call.
	 */
	static final AggrTableImpl populateDimensionSetFromDaoAdvice(SearchCube searchCube, Controller controller,
			ICube cube, long rangeStartTime, long rangeEndTime, Collection<Map<IDimension, Integer>> requestFilters,
			JoinPoint joinPoint) {
		return controller.populateDimensionSetFromDAO(cube, rangeStartTime, rangeEndTime, requestFilters);
	}

	/**
	 * Body of loadDataToTable(ICube, int, int, Collection): reads the cube range from the DAO,
	 * reshapes it into a response and feeds it to the response load.
	 */
	static final void loadDataToTableFromCubeAdvice(SearchCube searchCube, ICube cube, int startTime, int endTime,
			Collection<Map<IDimension, Integer>> requestFilters, JoinPoint joinPoint) {
		try {
			try {
				Controller controller = Controller.getInstance();

				// The controller call is traced by the logging aspect
				Object[] args = new Object[] { cube, Conversions.longObject(startTime),
						Conversions.longObject(endTime), requestFilters };
				JoinPoint callPoint = Factory.makeJP(populateDimensionSetCall, searchCube, controller, args);
				Object[] state = new Object[] { searchCube, controller, cube, Conversions.longObject(startTime),
						Conversions.longObject(endTime), requestFilters, callPoint };
				AggrTableImpl aggrTable = (AggrTableImpl) com.welmerix.rubix.aspectj.Logger.aspectOf()
						.tracecall(new SearchCube$AjcClosure7(state).linkClosureAndJoinPoint(4112));

				// Indexes the DAO table by its measures, then builds aggregate table data keyed by
				// the configured generic dimensions and maps in the non-cached generic dimensions.
				IndexedTable table = IndexedTableFactory.getIndexedTable(aggrTable.getMeasures(), aggrTable, true);
				AggregateTableData tableData = new AggregateTableData();
				IGenericConfig genericConfig = ConfigFactory.getInstance().getBean(IGenericConfig.class);
				Set configuredDimensions = genericConfig.getGenericDimensions();
				tableData.initializeTableAggregate(cube.getOutputMeasures(), table,
						Utility.createDimensionsMap(configuredDimensions), null, null, startTime, endTime);
				tableData.addMappedDimension(Utility.getNonCachedDimension(searchCube.genericDimensions),
						Utility.createDimensionsMap(configuredDimensions), null);
				tableData.trimRecords(0, -1, false);
				new ArrayList<Object>();
				ConverterService converterService = ConfigFactory.getInstance().getBean(ConverterService.class);
				// The result is converted to the remote response type so that cube data takes the
				// same insert path as data service results.
				AggregateResponse aggregateResponse = converterService.aggregateResponseConvertor
						.apply(tableData.convertToResponse(searchCube.genericDimensions, new HashSet<>()));
				searchCube.loadDataToTable(aggregateResponse, startTime, endTime);
			} catch (Exception e) {
				// Failures are wrapped as IllegalArgumentException; the outer catch then passes
				// that on unchanged.
				throw new IllegalArgumentException(e);
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}



	/**
	 * Keeps one row per table name whose range only widens: a stored 100–200 followed by a load of
	 * 150–300 becomes 100–300. Synchronized on this cube instance.
	 */
	@Override
	public synchronized void updateSearchDataTime(String tableName, int startTimeSecs,
			int endTimeSecs) {
		Session session = SessionFactory.getInstance(SessionContext.DEFAULT).getSession();
		session.beginTransaction();
		try {
			SearchDataTime searchDataTime = (SearchDataTime) session.get(SearchDataTime.class, tableName);
			// The first load for this table stores the range exactly as given.
			if (searchDataTime == null) {
				searchDataTime = new SearchDataTime();
				searchDataTime.setTABLE_NAME(tableName);
				searchDataTime.setSTART_TIME(startTimeSecs);
				searchDataTime.setEND_TIME(endTimeSecs);
			} else {
				if(searchDataTime.getEND_TIME() < endTimeSecs) {
					searchDataTime.setEND_TIME(endTimeSecs);
				}
				if(searchDataTime.getSTART_TIME() > startTimeSecs) {
					searchDataTime.setSTART_TIME(startTimeSecs);
				}
			}
			// saveOrUpdate covers both the new row and the changed existing row.
			session.saveOrUpdate(searchDataTime);
		} finally {
			session.getTransaction().commit();
		}
	}

	/**
	 * Replaces every row whose dimension equals an old value with the matching new value, with all
	 * update entries in one transaction.
	 */
	@Override
	public void updateTable(UpdateRequest updateRequest) {

		logger.info("Updating search cube {} for update request {}", this, updateRequest);
		try {
			ISearchTable searchTable = searchTableConfiguration.getSearchTable();
			String genericDimension = updateRequest.getGenericDimension();

			// Get the type of 'newValue'
			Field field = searchTable.getClass().getDeclaredField(genericDimension);
			Class<?> classType = field.getType();

			// Fetch the setter method corresponding to parameter
			String setterMethod = setterMethodName(genericDimension);
			Session session = SessionFactory.getInstance(SessionContext.DEFAULT).getSession();
			session.beginTransaction();
			try {
				// Traverse the update information List
				for(UpdateInfo updateInfo : updateRequest.getUpdateInfoList()) {		  

					// First take all rows int the table and check which of them would be updated. Also use criteria to check if at all there is any such row
					Criteria criteria = session.createCriteria(searchTable.getClass());        
					// Each update entry runs its own equality query on the dimension property, so
					// rows changed by an earlier entry can match a later one.
					criteria.add(Restrictions.eq(genericDimension, updateInfo.getOldVal())); 
					List<?> searchTableList = criteria.list() ;

					// Traverse the list of all rows in table where criteria is satisfied and accordingly update each row 
					for(Object table : searchTableList) {          

						//Use the setter method reference and update the values 
						Class<? extends ISearchTable> mainTableClass = searchTable.getClass();
						Method setter = mainTableClass.getMethod(setterMethod, classType) ;
						setter.invoke(table, updateInfo.getNewVal()) ;

						session.saveOrUpdate(table);
					}          
				}
				// Commits only after every update succeeds; otherwise the finally block hands the
				// session to Utility.rollbackIfStillOpen.
				session.getTransaction().commit();
			} finally {
				Utility.rollbackIfStillOpen(session);
			}
		} catch (Exception e) {
			logger.error("Error encountered while updating table: ", e);
			// Logged first, then rethrown unchecked with the original cause.
			throw new RuntimeException(e);
		}

	}

	@Override
	public ICriteriaProvider getCriteriaProvider() {
		return criteriaProvider;
	}

	@Override
	public void schedule() {
		SearchDataSchedulerTask searchDataSchedulerTask = new SearchDataSchedulerTask(this);
		// Zero initial delay, the configured polling interval, and a task name built from this
		// cube's toString.
		SchedulingService.getInstance().addTask(searchDataSchedulerTask, 0,
				RubixProperties.SearchPollingInterval.getIntValue(), new StringBuilder().append("Task-").append(toString()).toString());
	}
	
	/**
	 * Loads the table from the last loaded time up to the controller's last persisted bin time, at
	 * the cube's granularity and the default bin source.
	 */
	static class SearchDataSchedulerTask implements Runnable {

		ISearchCube searchCube;
		/**
		 * Start of the next load; seeded from the first persisted bin time and moved to each
		 * successfully loaded end.
		 */
		long lastDatabaseUpdatedTime;
		long taskPollingTime;

		public SearchDataSchedulerTask(ISearchCube searchCube) {
			this.searchCube = searchCube;
			if (lastDatabaseUpdatedTime == 0) {
				// Seeds the first start from the earliest persisted bin at the configured
				// granularity and default bin source.
				Controller controller = Controller.getInstance();
				lastDatabaseUpdatedTime = controller.getFirstBinPersistedTime(
				TimeGranularity.getTimeGranularity(searchCube.getSearchTableConfiguration().getTimeGranularity()).getName(), BinSource.getDefault().name());
			}
		}

		@Override
		public void run() {
			try {
				Controller controller = Controller.getInstance();
				int endTimeSecs = (int) controller.getLastBinPersistedTime(
				TimeGranularity.getTimeGranularity(searchCube.getSearchTableConfiguration().getTimeGranularity()).getName(), BinSource.getDefault().name());
				int startTimeSecs = (int) lastDatabaseUpdatedTime;
				// Skips the run while the gap is below the minimum. For example, a start of 3600,
				// an end of 5400 and a minimum of 3600 give a gap of 1800, so the start stays
				// unchanged for the next poll.
				if (endTimeSecs - startTimeSecs < RubixProperties.SearchMinimumGapInterval.getIntValue()) {
					return;
				}
				searchCube.loadDataToTable(startTimeSecs, endTimeSecs);
				// Advanced only after a successful load, so a failed run retries the same range
				// next time.
				lastDatabaseUpdatedTime = endTimeSecs;
			} catch (Exception e) {
				// Errors are printed and swallowed, so no exception leaves run.
				e.printStackTrace();
			}
		}	}
@Override
public String toString() {
	// Also used as the scheduler task name, so it lists every field, including binClass_ and
	// reqFilters.
	return new StringBuilder().append("SearchCube [genericDimensions=").append(genericDimensions).append(", searchTableConfiguration=")
			.append(searchTableConfiguration).append(", dataLoader=").append(dataLoader).append(", responseLoader=")
			.append(responseLoader).append(", filter=").append(filter).append(", criteriaProvider=").append(criteriaProvider)
			.append(", keys=").append(keys).append(", annotators=").append(annotators).append(", recordProcessor=")
			.append(recordProcessor).append(", binClass_=").append(binClass_).append(", reqFilters=")
			.append(reqFilters).append("]").toString();
}

@Override
public String getBinClass() {
	return binClass_;
}

	/**
	 * Returns this so the call can be chained after construction.
	 */
	public SearchCube setBinClass(String binClass) {
		binClass_ = binClass;
		return this;
	}

	@Override
	public Collection<Map<IDimension, Integer>> getReqFilters() {
		return reqFilters;
	}

	public void setReqFilters(Collection<Map<IDimension, Integer>> reqFilters) {
		this.reqFilters = reqFilters;
	}

	private static void initJoinPoints() {
		// Each static part records the join point kind and the method signature that the logging
		// aspect sees; the file name passed here is part of that description.
		Factory factory = new Factory("SearchCube.java", SearchCube.class);
		servAggregateCall = factory.makeSJP("method-call",
				factory.makeMethodSig("1", "servAggregate", "com.welmerix.rubix.query.DataService",
				"com.welmerix.rubix.query.IQueryRequest", "request", "", "com.welmerix.rubix.query.IAggregateResponse"),
				198);
		loadByTimeExecution = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "loadDataToTable", "com.welmerix.rubix.search.SearchCube", "int:int",
				"startTime:endTime", "", "void"), 180);
		loadFromResponseExecution = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "loadDataToTable", "com.welmerix.rubix.search.SearchCube",
				"com.welmerix.rubix.query.remote.flex.AggregateResponse:int:int", "response:startTime:endTime", "",
				"void"), 263);
		populateDimensionSetCall = factory.makeSJP("method-call",
				factory.makeMethodSig("1", "populateDimensionSetFromDAO", "com.welmerix.rubix.core.Controller",
				"com.welmerix.rubix.core.ICube:long:long:java.util.Collection",
				"entity:rangeStartTime:rangeEndTime:requestFilters", "", "com.welmerix.rubix.cds.AggrTableImpl"), 387);
		loadFromCubeExecution = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "loadDataToTable", "com.welmerix.rubix.search.SearchCube",
				"com.welmerix.rubix.core.ICube:int:int:java.util.Collection", "cube:startTime:endTime:requestFilters", "",
				"void"), 383);
	}

	// Rethrows any throwable unchanged, checked or not
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast lets callers infer T as RuntimeException, so checked throwables
		// escape without being declared. The return type exists only so callers can write throw
		// rethrow(t).
		throw (T) thrown;
	}
	
}
