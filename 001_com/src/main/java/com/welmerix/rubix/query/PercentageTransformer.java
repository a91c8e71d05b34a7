/*
 * Turns a measure's values into shares of a total, scaled by multFactor (100 for percentages). The
 * configured instance acts as a template. init builds a fresh transformer holding the total,
 * either summed from the table in hand when isProfileBitRate is set, or fetched by a separate
 * aggregate query. That query goes through the Logger aspect's tracecall, which runs
 * PercentageTransformer$AjcClosure1 and so servAggregateBody. The convertTo methods then divide
 * each value by that total.
 */
package com.welmerix.rubix.query;

import com.welmerix.rubix.aspectj.Logger;
import com.welmerix.rubix.core.AggregationContext;
import com.welmerix.rubix.core.DataMergeType;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.query.data.AbstractTableData;
import com.welmerix.rubix.query.data.AggregateTableData;
import com.welmerix.rubix.query.data.Table;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class PercentageTransformer extends AbstractConvertor<Double, Double>{

	private IMeasure dependentMeasure;
	/**
	 * Stays 0.0 on the template and on any copy whose query returned no result set, so convertTo
	 * then yields zeros.
	 */
	private Double total = 0.0;
	private int multFactor;
	private boolean isProfileBitRate;
	private static JoinPoint.StaticPart servAggregateCall;

	static {
		initJoinPoints();
	}
	
	/**
	 * Converts to percentages, i.e. uses a multiplier factor of 100
	 * @param dependentMeasure
	 */
	public PercentageTransformer(IMeasure dependentMeasure){
		this(dependentMeasure, 100,false);
	}
	
	public PercentageTransformer(IMeasure dependentMeasure, int multFactor,boolean isProfileBitRate){
		this.dependentMeasure = dependentMeasure;
		this.multFactor = multFactor;
		this.isProfileBitRate=isProfileBitRate;
	}
	
	private PercentageTransformer(){
	}
	
	@Override
	public PercentageTransformer init(DataService dataService, IQueryRequest queryRequest, AbstractTableData abstractTableData){
		PercentageTransformer transformer = new PercentageTransformer();
		transformer.dependentMeasure  = this.dependentMeasure;
		transformer.multFactor = this.multFactor;
		// Profile bit-rate mode sums the dependent measure over every row of the given table
		// instead of querying.
		if(isProfileBitRate){
			Table currentTable = abstractTableData.getInternalTable();
			// The sum starts from the aggregation function's initial value, and each cell is
			// folded in with a vertical-merge context built from that row's dimension values.
			Double sum =  dependentMeasure.getAggregationFunction().init();
			for(int i = 0; i< abstractTableData.getNumberOfRows(); i++) {
				Object obj = currentTable.get(i, transformer.dependentMeasure);
				List<Object> currentKeySetValues = abstractTableData.getDimensionValuesForRowKey(i);
				if(abstractTableData instanceof AggregateTableData){
					sum = (Double)transformer.dependentMeasure.getAggregationFunction().compute(sum, (Double)obj,new AggregationContext(currentKeySetValues, abstractTableData.getDimensions(), DataMergeType.VERTICAL,false));	
				}else{
					// Other table data hold a double array per cell, and every element is folded
					// in; with an adding function, cells [1, 2] and [3] sum to 6.
					double[] objVal=(double[]) obj;
					for(int j=0; j<objVal.length; j++){
						sum = transformer.dependentMeasure.getAggregationFunction().compute(sum, objVal[j],new AggregationContext(currentKeySetValues, abstractTableData.getDimensions(), DataMergeType.VERTICAL,false));
					}
				}	        
			}	 
			transformer.total = (Double)sum;
			return transformer;
		}
		// Copies the caller's request but asks only for the dependent measure, with no response
		// dimensions, no sort, offset 0 and length -1, so no page or dimension split narrows the
		// total.
		QueryRequest newQueryRequest = new QueryRequest(queryRequest);
		newQueryRequest.setResponseDimensions(Collections.<IGenericDimension>emptySet());
		newQueryRequest.setResponseMeasures(Collections.singleton(dependentMeasure));
		newQueryRequest.setOffset(0);
		newQueryRequest.setLength(-1);
		newQueryRequest.setSortProperty(null);
		QueryRequest rServiceRequest = newQueryRequest;
		JoinPoint joinPoint = Factory.makeJP(servAggregateCall, this, dataService, rServiceRequest);
		IAggregateResponse rServiceResponse;
		try {
			// the servAggregate call is traced through the logging aspect
			rServiceResponse = (IAggregateResponse) Logger.aspectOf().tracecall(
					new PercentageTransformer$AjcClosure1(new Object[] {this, dataService, rServiceRequest, joinPoint})
					.linkClosureAndJoinPoint(4112));
		} catch (Throwable t) {
			// rethrow passes any checked throwable through unchanged, and the throw keeps the
			// compiler satisfied.
			throw rethrow(t);
		}
		
		Iterator<AggregateResultSet> iterator = rServiceResponse.getResults().iterator();
		// Only the first generic measure of the first result set becomes the total.
		if(iterator.hasNext()) {		
			AggregateResultSet currentResultSet = iterator.next();
			transformer.total = (Double) currentResultSet.getGenericMeasures().iterator().next();
		}
		return transformer;
		
	}

	@Override
	public Double convertTo(Double key) {
		if(total == 0){
			return 0.0;
		}
		// For example, multFactor 100, key 30 and total 120 give 25.0.
		return multFactor * key / total;
	}

	@Override
	public Double[] convertTo(Integer keyVal, Double[] row) {
		Double[] gens = new Double[row.length];
		Double totalLocal = total;
		for(int i=0; i<row.length; i++){
			// A zero total is copied into the slot instead of dividing; otherwise row [10, 30]
			// with total 40 and multFactor 100 gives [25.0, 75.0].
			if(totalLocal == 0){
				gens[i] = totalLocal;
			} else {
				gens[i] = multFactor *row[i] / totalLocal;
			}
		}
		return gens;
	}

	/**
	 * Makes the actual servAggregate call when the closure runs; the transformer and join point
	 * arguments are not used.
	 */
	static final IAggregateResponse servAggregateBody(PercentageTransformer transformer, DataService service,
			IQueryRequest request, JoinPoint joinPoint) {
		return service.servAggregate(request);
	}

	private static void initJoinPoints() {
		Factory factory = new Factory("PercentageTransformer.java", PercentageTransformer.class);
		servAggregateCall = factory.makeSJP("method-call",
				factory.makeMethodSig("1", "servAggregate", "com.welmerix.rubix.query.DataService",
				"com.welmerix.rubix.query.IQueryRequest", "request", "", "com.welmerix.rubix.query.IAggregateResponse"), 48);
	}

	// Rethrows the throwable unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
