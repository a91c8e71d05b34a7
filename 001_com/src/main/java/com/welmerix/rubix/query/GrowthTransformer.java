/*
 * Computes percentage growth of a measure for each row of a result table against the previous
 * period. init, called on a configured instance, returns a fresh per-query instance holding the
 * current table, its filterable response dimensions and previous-period values fetched through
 * DataService.servAggregate under the tracing aspect. convertTo is then called on that fresh
 * instance per row and cell: it rebuilds the row's dimension values as a key, looks up the
 * previous value and returns the percent change, or MeasureConstants.UNKNOWN_GROWTH.
 */
package com.welmerix.rubix.query;

import com.welmerix.rubix.aspectj.Logger;
import com.welmerix.rubix.configuration.RubixProperties;
import com.welmerix.rubix.core.GrowthPolicy;
import com.welmerix.rubix.core.ICubeProperty;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.core.MeasureConstants;
import com.welmerix.rubix.distributed.query.DataServiceUtil;
import com.welmerix.rubix.query.data.AbstractTableData;
import com.welmerix.rubix.query.data.Table;
import com.welmerix.rubix.util.Utility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * The Class GrowthTransformer.
 */
public class GrowthTransformer extends AbstractConvertor<Double, Double>{
	
	/** The dependent measure. */
	private IMeasure dependentMeasure;
	
	/** The generic dimesions list. */
	private Set<IGenericDimension> genericDimesionsList;
	
	/** The aggregate response map. */
	private Map<Collection<Object>, Double> aggregateResponseMap;
	
	/** The current table_. */
	private Table<Integer, ICubeProperty, Object> currentTable_;
	
	/** The growth policy_. */
	private GrowthPolicy growthPolicy_;
	
	/**
	 * Minus one means no minimum span is set and isValidTimeRange skips the check; only the int
	 * constructor sets it.
	 */
	private long minValidTime = -1;
	/**
	 * Filled in init as end minus start of the request.
	 */
	private long reqTimeRange = -1;
	
	/** Static part of the traced servAggregate call made from init. */
	private static JoinPoint.StaticPart servAggregateCall;
	
	static {
		initJoinPoints();
	}
	
	/**
	 * Instantiates a new growth transformer.
	 *
	 * @param dependentMeasure the dependent measure
	 */
	public GrowthTransformer(IMeasure dependentMeasure) {
		// Growth is compared against the previous month unless a policy is given.
		this(dependentMeasure, GrowthPolicy.MONTH);
	}

	/**
	 * Instantiates a new growth transformer.
	 *
	 * @param dependentMeasure the dependent measure
	 * @param growthPolicy the growth policy
	 */
	public GrowthTransformer(IMeasure dependentMeasure, GrowthPolicy growthPolicy) {
		this.dependentMeasure = dependentMeasure;
		this.aggregateResponseMap = new HashMap<Collection<Object>, Double>();
		this.growthPolicy_ = growthPolicy;
	}
	
	/**
	 * Instantiates a new growth transformer.
	 */
	private GrowthTransformer() {
		this.aggregateResponseMap = new HashMap<Collection<Object>, Double>();
	}
	
	/**
	 * validityTime is the shortest request span for which growth is reported; with 100 and a
	 * request spanning 60, every cell gets UNKNOWN_GROWTH.
	 */
	public GrowthTransformer(IMeasure dependentMeasure, int validityTime) {
		this(dependentMeasure, GrowthPolicy.MONTH);
		this.minValidTime = validityTime;
	}
	
	@Override
	public GrowthTransformer init(DataService dataService, IQueryRequest queryRequest, AbstractTableData resultantTableData){

		// Index 0 is the previous period's start and index 1 its end, as used when the request is
		// built below.
		long[] previousMonthStartEndTime = this.growthPolicy_.getPreviousStartEndTime(queryRequest.getStartTime(), queryRequest.getEndTime());
		
		// Per-query state goes into a new instance so the configured one stays reusable; the copy
		// gets no growth policy, so only the configured instance can run init.
		GrowthTransformer pt = new GrowthTransformer();
		
		pt.dependentMeasure = this.dependentMeasure;
		
		Table<Integer, ICubeProperty, Object> currentTable = resultantTableData.getInternalTable();
		
		pt.currentTable_ = currentTable;
		
		QueryRequest previousMonthRequest = new QueryRequest(queryRequest);
		
		// Only filterable response dimensions form the row key used both for the stored values and
		// for convertTo lookups.
		pt.genericDimesionsList = DataServiceUtil.getFilterableDimesions(queryRequest.getResponseDimensions());
		
		pt.reqTimeRange = queryRequest.getEndTime() - queryRequest.getStartTime();
		
		pt.minValidTime = this.minValidTime;
		
		
		// When no growth request can be made, or growth is switched off below, the map stays empty
		// and every convertTo returns UNKNOWN_GROWTH.
		IQueryRequest growthRequest = Utility.getRequestForGrowth(queryRequest, previousMonthStartEndTime);
		if (growthRequest == null)
			return pt;
		
		if (!RubixProperties.GrowthEnabled.getBooleanValue()) {
			return pt;
		}
		
		
		// The previous-period query asks for the key dimensions and just the dependent measure, so
		// each record's first measure is that value.
		previousMonthRequest.setResponseDimensions(pt.genericDimesionsList);
		previousMonthRequest.setResponseMeasures(Collections.singleton(pt.dependentMeasure));
		previousMonthRequest.setStartTime(previousMonthStartEndTime[0]);
		previousMonthRequest.setEndTime(previousMonthStartEndTime[1]);
		// Sort and paging are reset (offset 0, length -1) instead of copying the caller's page.
		previousMonthRequest.setSortProperty(null);
		previousMonthRequest.setOffset(0);
		previousMonthRequest.setLength(-1);
		
		Collection<Map<IGenericDimension, Integer>> genericDimensionList = new ArrayList<Map<IGenericDimension, Integer>>();
		
		for (Integer rowKey : currentTable.rowKeySet()) {
			
			Map<IGenericDimension, Integer> filtermap = new HashMap<IGenericDimension, Integer>();
			for(IGenericDimension iGenericDimension : pt.genericDimesionsList) {
				Integer val = (Integer) currentTable.get(rowKey, iGenericDimension);
				filtermap.put(iGenericDimension, val);
			}
			if (!filtermap.isEmpty()) {
				genericDimensionList.add(filtermap);
			}
		}
		
		// the previous period query runs through the tracing aspect
		JoinPoint thisJoinPoint = Factory.makeJP(servAggregateCall, this, dataService, previousMonthRequest);
		IAggregateResponse previousMonthResponse;
		try {
			// The closure lets the Logger aspect trace the call and then run the servAggregate
			// body with the same request.
			previousMonthResponse = (IAggregateResponse) Logger.aspectOf().tracecall(
					new GrowthTransformer$AjcClosure1(new Object[] { this, dataService, previousMonthRequest, thisJoinPoint })
							.linkClosureAndJoinPoint(4112));
		} catch (Throwable t) {
			// rethrow passes the throwable on unchanged, checked ones included, without wrapping.
			throw rethrow(t);
		}
		
		for (int i=0;i<previousMonthResponse.getResults().size();i++) {
			AggregateResultSet record = previousMonthResponse.getResults().get(i);
			Double previousMonthValue = (Double) record.getGenericMeasures().get(0);
			List<Object> dimensionList = record.getRecord();
			
			// Keys are the record's dimension value list; convertTo hits only when the list it
			// builds in genericDimesionsList order equals this one.
			pt.aggregateResponseMap.put(dimensionList, previousMonthValue);
		}
		
		return pt;
	}

	@Override
	public Double convertTo(Integer keyVal, Double val) {
		
		List<Object> dimensionList = new ArrayList<Object>();
		
		for(IGenericDimension iGenericDimension : genericDimesionsList) {
			Object object = this.currentTable_.get(keyVal, iGenericDimension);
			dimensionList.add(object);
		
		}
		// keyVal is a row key of currentTable_, so the list matches the previous-period record for
		// the same dimension values.
		Double previousValue = this.aggregateResponseMap.get(dimensionList);
		
		// A zero previous value would divide by zero, so it is treated like a missing one.
		if (previousValue == null || previousValue == 0
				|| !isValidTimeRange()) {
			return (double) MeasureConstants.UNKNOWN_GROWTH.getValue();
		}

		// With val 120 and previous 100: (120 - 100) * 100 / 100 = 20.0 percent.
		Double growth =  ((val - previousValue) * 100) / previousValue;
		
		return growth;
	}
	
	/**
	 * Reports a short span as invalid: with minValidTime 100 and reqTimeRange 60 it returns false;
	 * a span of exactly 100 passes.
	 */
	private boolean isValidTimeRange() {
		if ((minValidTime == -1) || (reqTimeRange == -1)) {
			return true;
		}
		if (reqTimeRange >= minValidTime) {
			return true;
		}
		
		return false;
	}

	/**
	 * Body the closure calls, so the traced call still reaches DataService.servAggregate.
	 */
	static final IAggregateResponse servAggregate_aroundBody0(GrowthTransformer transformer, DataService service,
			IQueryRequest request, JoinPoint thisJoinPoint) {
		return service.servAggregate(request);
	}

	/**
	 * Builds the static join point part describing DataService.servAggregate(IQueryRequest) once,
	 * before any init call uses it.
	 */
	private static void initJoinPoints() {
		Factory factory = new Factory("GrowthTransformer.java", GrowthTransformer.class);
		servAggregateCall = factory.makeSJP("method-call",
				factory.makeMethodSig("1", "servAggregate", "com.welmerix.rubix.query.DataService",
						"com.welmerix.rubix.query.IQueryRequest", "request", "", "com.welmerix.rubix.query.IAggregateResponse"), 96);
	}

	/**
	 * T is inferred as an unchecked type at the call site, so any throwable escapes without a
	 * throws clause; the method never returns, and its return type lets callers write throw
	 * rethrow(t).
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
