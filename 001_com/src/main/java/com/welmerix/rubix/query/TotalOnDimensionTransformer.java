/*
 * Turns measure values into percentages of a denominator measure's totals, grouped by one generic
 * dimension. init builds a per-query copy: it queries the data service again for the denominator
 * grouped only by that dimension, with filters removed, and stores each dimension value's total
 * and the grand total. convertTo divides 100 × value by the total for the row's dimension value.
 * If the table lacks that dimension, it divides by the total for a value filtered in the request,
 * or else by the grand total. The servAggregate call is routed through the Logger aspect's
 * tracecall using a join point and a closure.
 */
package com.welmerix.rubix.query;

import com.welmerix.rubix.aspectj.Logger;
import com.welmerix.rubix.core.ICubeProperty;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.parameters.FilterObject;
import com.welmerix.rubix.query.data.AbstractTableData;
import com.welmerix.rubix.query.data.Table;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * The Transformer to calculate percentage on a particular dimension
 *
 */
public class TotalOnDimensionTransformer extends AbstractConvertor<Double, Double> {

	public TotalOnDimensionTransformer(IMeasure denominatorMeasure,
			IGenericDimension basicDimension) {
		super();
		this.denominatorMeasure = denominatorMeasure;
		this.basicDimension = basicDimension;
		aggregateResponseMap = new HashMap<Object, Double>();
	}
	
	/**
	 * Private constructor to make clone of this object 
	 */
	private TotalOnDimensionTransformer() {
		aggregateResponseMap = new HashMap<Object, Double>();
		}
	
	private IMeasure denominatorMeasure;
	private IGenericDimension basicDimension;
	private Map<Object, Double> aggregateResponseMap;
	private Table<Integer, ICubeProperty, Object> currentTable_;
	private IQueryRequest queryRequest_;
	private double totalValue;
	private static JoinPoint.StaticPart servAggregateStaticPart;

	static {
		initStaticParts();
	}
	
	@Override
	public TotalOnDimensionTransformer init(DataService service, IQueryRequest queryRequest, AbstractTableData tableData) {
		try {
		TotalOnDimensionTransformer transformer = new TotalOnDimensionTransformer();
		transformer.denominatorMeasure = this.denominatorMeasure;
		transformer.basicDimension = this.basicDimension;
		Table currentTable = tableData.getInternalTable();
		transformer.currentTable_ = currentTable;
		transformer.queryRequest_ = queryRequest;
		transformer.totalValue = 0;
		
		QueryRequest newRequest = new QueryRequest(queryRequest);
		newRequest.setResponseMeasures(Collections.singleton(denominatorMeasure));
		newRequest.setResponseDimensions(Collections.singleton(this.basicDimension));
		// Setting filters to null to aggregate all the baseMeasure or measure data for that particular dimension.
		newRequest.setFilterRequest(null);
		// Offset, length and sort property are also reset from the original request's values.
		newRequest.setOffset(0);
		newRequest.setLength(-1);
		newRequest.setSortProperty(null);
		// service.servAggregate(newRequest), routed through the tracing aspect
		JoinPoint joinPoint = Factory.makeJP(servAggregateStaticPart, this, service, newRequest);
		Logger logger = Logger.aspectOf();
		Object[] closureState = new Object[] { this, service, newRequest, joinPoint };
		// tracecall receives the closure linked to the join point; running the closure performs
		// service.servAggregate(newRequest) through servAggregateBody.
		IAggregateResponse servAggregate = (IAggregateResponse) logger.tracecall(
				new TotalOnDimensionTransformer$AjcClosure1(closureState).linkClosureAndJoinPoint(4112));
		// The request asks for one measure and one dimension, so entry 0 of each holds them.
		// Example: rows (A, 30) and (B, 70) give a map {A=30, B=70} and a totalValue of 100. A
		// repeated dimension value overwrites its map entry, but both amounts still go into
		// totalValue.
		for (int i = 0; i < servAggregate.getResults().size(); i++) {
			AggregateResultSet resultSet = servAggregate.getResults().get(i);
			Double measure = (Double) resultSet.getGenericMeasures().get(0);
			Object dimensionValue = resultSet.getRecord().get(0);
			transformer.aggregateResponseMap.put(dimensionValue, measure);
			transformer.totalValue += measure;
		}
		return transformer;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
		}

	@Override
	public Double convertTo(Integer keyVal, Double val) {
		if(currentTable_.contains(keyVal, basicDimension)) {
			Object object = currentTable_.get(keyVal, basicDimension);
			Double measure = aggregateResponseMap.get(object);
			return ((100 * val) / measure);
		} else {
			/**
			 * Code to check if there is a filter on the basic dimension with respect to which total percentage is required. 
			 * If true then % for that dimension value otherwise the percentage value with respect to all the records.  
			 */
			Integer dimension = new Integer(-1);
			// Looks for filter entries whose key is the same object as basicDimension. It takes
			// the first single filter's value from each such entry, and a later match overwrites
			// an earlier one; the filter's condition is ignored.
			if (queryRequest_.getFilterRequest() != null)
			for(FilterObject filterObject : queryRequest_.getFilterRequest().getFilters()) {
				for (Map.Entry<IGenericDimension, Collection<FilterObject.SingleFilter>> entry : filterObject.getSingleFilters().entrySet()) {
					if (entry.getKey() == basicDimension ) {
						Collection<FilterObject.SingleFilter> singleFilters = entry.getValue();
						for (FilterObject.SingleFilter singleFilter : singleFilters) {
							dimension = singleFilter.getValue();
							break;
						}
					}
				}
			}
			// With no such filter the grand total is used: val 25 with totalValue 100 gives 25.0.
			if (dimension != -1) {
			Double adnAggDenominatorValue = aggregateResponseMap.get(dimension);
			return ((100 * val) / adnAggDenominatorValue);
			} else {
		return ((100 * val) / totalValue);
			}
		}
	}

	/**
	 * Only service and request are used; the transformer and join point are part of the closure's
	 * state.
	 */
	static final IAggregateResponse servAggregateBody(TotalOnDimensionTransformer transformer,
			DataService service, IQueryRequest request, JoinPoint point) {
		return service.servAggregate(request);
	}

	/**
	 * Runs once at class load to describe the servAggregate call signature for the join point that
	 * init builds.
	 */
	private static void initStaticParts() {
		Factory factory = new Factory("TotalOnDimensionTransformer.java", TotalOnDimensionTransformer.class);
		servAggregateStaticPart = factory.makeSJP("method-call",
				factory.makeMethodSig("1", "servAggregate", "com.welmerix.rubix.query.DataService",
						"com.welmerix.rubix.query.IQueryRequest", "request", "", "com.welmerix.rubix.query.IAggregateResponse"), 58);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
