/*
 * Keeps only the search rows whose "_ID" columns identify a record in an aggregate table produced
 * by the workflow Flow. filter builds an aggregate Request from the ID-column dimensions and from
 * the request's time range and granularity. It runs Flow.execute through the Logger aspect by
 * handing it a SearchResponsePSFilterExecuteClosure, which calls back into executeBody. It then
 * looks up each row's ID values in the response's IndexedTable. executeStaticPart is set in the
 * static initializer, so it is ready before any filter call builds its join point.
 */
package com.welmerix.rubix.search;

import com.google.common.collect.Lists;
import com.welmerix.rubix.aspectj.Logger;
import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.configuration.BinSource;
import com.welmerix.rubix.configuration.ConfigFactory;
import com.welmerix.rubix.configuration.IGenericConfig;
import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.core.IRecord;
import com.welmerix.rubix.workflow.Flow;
import com.welmerix.rubix.workflow.IKey;
import com.welmerix.rubix.workflow.IRequest;
import com.welmerix.rubix.workflow.IndexedTable;
import com.welmerix.rubix.workflow.Request;
import com.welmerix.rubix.workflow.RequestDataType;
import com.welmerix.rubix.workflow.Response;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * This filter is designed to remove search results that don't have corresponding
 * PS records. 
 */
public class SearchResponsePSFilter implements ISearchResponseFilter{

	/**
	 * Describes the Flow.execute call site; it is built once by initStaticParts and shared by
	 * every filter call.
	 */
	private static JoinPoint.StaticPart executeStaticPart;

	static {
		initStaticParts();
	}

	@Override
	public SearchResponse filter(SearchRequest searchRequest,
			SearchResponse searchResponse) {	
		
		// A null response is returned as is, and no flow runs.
		if (searchResponse == null) {
			return searchResponse;
		}
		LinkedList<String> databaseDimensions = (LinkedList<String>) searchResponse.getDimensionNames();	
		List<List<Object>> databaseResponses = searchResponse.getResponses();
		
		// remove all records that dont's match with PS dimensions
		List<List<Object>> filteredResponses = new LinkedList<List<Object>>();
		// The request's times are cast to int because that is how they are passed to the Request
		// constructor.
		int startTime = (int) searchRequest.getStartTime();
		int endTime = (int) searchRequest.getEndTime();
		// Holds only the "_ID" columns, in column order, so index i lines up with index i of each
		// list that getDimensionValues returns.
		List<IDimension> dimensions = getDimensions(databaseDimensions);
		List hMeasure = new LinkedList();
		Map<IKey, Object> reqParamKeyObjectMap = new HashMap<IKey, Object>();
		Response response = new Response();
		// An aggregate request over the ID dimensions, with an empty measure list and an empty
		// parameter map.
		IRequest request = new Request(Lists.newLinkedList(dimensions), hMeasure, null, startTime, 
				endTime, null, null, RequestDataType.Aggregate, reqParamKeyObjectMap,
				TimeGranularity.getTimeGranularity(searchRequest.getTimeGranularity()), BinSource.getDefault(),false);
		Flow flow = ConfigFactory.getInstance().getBean(Flow.class);
		// flow.execute runs through the tracing advice of the logger aspect
		JoinPoint point = Factory.makeJP(executeStaticPart, this, flow, request, response);
		try {
			Logger.aspectOf().tracecall(new SearchResponsePSFilterExecuteClosure(
					new Object[] { this, flow, request, response, point }).linkClosureAndJoinPoint(4112));
		} catch (Throwable thrown) {
			// Whatever the flow or the advice throws reaches the caller unchanged, checked or not.
			throw rethrow(thrown);
		}
		// The table is read from the same Response object that the flow was given.
		IndexedTable outputTable = response.getTable();
				
		for (List<Object> singleDatabaseRecord : databaseResponses) {
			
			LinkedList<Integer> dimensionValues = getDimensionValues(singleDatabaseRecord,
					databaseDimensions);
			// dimensions in getDimensionValues may be not be ordered correctly. Once ordered correctly, it 
			// may be passed to result table for search
			Integer orderedDimValues[] = new Integer[dimensionValues.size()];
			// Each value goes to the column index the output table uses for its dimension. For
			// example, if the table orders the dimensions as B, A and the row gives A=5, B=7, the
			// key becomes [7, 5].
			for (int i=0; i<dimensionValues.size(); i++) {
				IDimension dimension = dimensions.get(i);
				int outputIndex = outputTable.getIndexForDimension(dimension);
				orderedDimValues[outputIndex] = dimensionValues.get(i);
			}
			
			// A non-null record means the table holds this ID combination, so the row is kept.
			IRecord record = outputTable.getRecord(Arrays.asList(orderedDimValues));
			
			if (record != null) {
				filteredResponses.add(singleDatabaseRecord);
			}
		}
		
		// The response is changed in place and returned; its dimension names are left as they
		// were.
		searchResponse.setResponses(filteredResponses);
		return searchResponse;
	}

	/**
	 * Walks names and values in step, so a row with fewer values than names throws
	 * NoSuchElementException. Only "_ID" columns are kept, parsed from their string form, so a
	 * non-integer value throws NumberFormatException.
	 */
	private static LinkedList<Integer> getDimensionValues(List<Object> databaseRecord, List<String> fieldNames) {
		
		LinkedList<Integer> dimensionValues = new LinkedList<Integer>();
		Iterator<String> fieldNameIter = fieldNames.iterator();
		Iterator<Object> fieldValueIter = databaseRecord.iterator();
		while(fieldNameIter.hasNext()) {
			String fieldName = fieldNameIter.next();
			Object fieldValue = fieldValueIter.next();
			if (isTypeID(fieldName)) {
				dimensionValues.add(Integer.valueOf(fieldValue.toString()));
			}
		}
		return dimensionValues;
	}
	
	/**
	 * Maps each "_ID" column name to its IDimension through the generic configuration, keeping
	 * column order.
	 */
	private static LinkedList<IDimension> getDimensions(List<String> fieldNames) {
		LinkedList<IDimension> dimensions = new LinkedList<IDimension>();
		Iterator<String> fieldNameIter = fieldNames.iterator();
		while(fieldNameIter.hasNext()) {
			String fieldName = fieldNameIter.next();
			if (isTypeID(fieldName)) {
				dimensions.add(ConfigFactory.getInstance().getBean(IGenericConfig.class).getGenericDimension(fieldName).getIDimension());
			}
		}
		return dimensions;
	}

	/**
	 * Plain suffix match, case-sensitive: "type_id" is not counted as an ID column.
	 */
	private static boolean isTypeID(String fieldName) {
		return fieldName.endsWith("_ID");
	}

	/**
	 * The advised body: SearchResponsePSFilterExecuteClosure.run calls this with the state array
	 * built in filter.
	 */
	static final void executeBody(SearchResponsePSFilter filter, Flow flow, IRequest request,
			Response response, JoinPoint point) {
		flow.execute(request, response);
	}

	/**
	 * Builds the static join point for a call to Flow.execute(IRequest, Response) that returns
	 * void.
	 */
	private static void initStaticParts() {
		Factory factory = new Factory("SearchResponsePSFilter.java", SearchResponsePSFilter.class);
		executeStaticPart = factory.makeSJP("method-call",
				factory.makeMethodSig("1", "execute", "com.welmerix.rubix.workflow.Flow",
				"com.welmerix.rubix.workflow.IRequest:com.welmerix.rubix.workflow.Response", "request:response", "", "void"),
				55);
	}

	// rethrows any throwable unchanged, without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The generic cast is unchecked and erased, so the original object is thrown; the
		// RuntimeException return type only lets callers write throw rethrow(...).
		throw (T) thrown;
	}
	
}
