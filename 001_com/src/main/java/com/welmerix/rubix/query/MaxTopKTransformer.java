/*
 * Supplies the per-row maximum of a dependent measure, as its parent MinMaxTransformer does, plus
 * top-K helpers over a second, flow measure. getKVal and servAggregate both copy the request with
 * sort cleared and length -1, then aggregate it through DataService. getKVal then ranks the flow
 * values it gets back.
 */
package com.welmerix.rubix.query;

import com.welmerix.rubix.core.ICubeProperty;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.query.data.AggregateTableData;
import com.welmerix.rubix.query.data.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class MaxTopKTransformer extends MinMaxTransformer implements ITopKConvertor {

	private IMeasure intermediaryMeasure;
	/**
	 * Column whose values getKVal ranks; each cell is cast to Double.
	 */
	private IMeasure flowMeasure;

	public MaxTopKTransformer(IMeasure intermediaryMeasure, IMeasure flowMeasure){
		super(intermediaryMeasure);
		this.intermediaryMeasure = intermediaryMeasure;
		this.flowMeasure = flowMeasure;
	}

	@Override
	protected MinMaxTransformer getTransformerInstance(IMeasure intermediaryMeasure){
		// So init on this class returns a MaxTransformer: the initialized object does the lookups,
		// while flowMeasure and the top-K methods stay on the configured one.
		return new MaxTransformer(intermediaryMeasure);
	}

	@Override
	protected Double getExtreme(List<Double> list) {
		// Starting at negative infinity lets an all-negative list return its largest entry, e.g.
		// -5, -3 gives -3.
		Double temp = list.isEmpty() ? Double.MIN_VALUE : Double.NEGATIVE_INFINITY;
		for(int i=0;i<list.size();i++){
			if(list.get(i)>temp){
				temp = list.get(i);
			}
		}
		return temp;
	}

	/**
	 * Same scan as the list version, for a primitive array: 3, -2, 8 gives 8.
	 */
	protected Double getExtreme(double[] list) {
		Double temp = list.length == 0 ? Double.MIN_VALUE : Double.NEGATIVE_INFINITY;
		for(int i=0;i<list.length;i++){
			if(list[i]>temp){
				temp = list[i];
			}
		}
		return temp;
	}

	/**
	 * Returns the K-th largest flow value, or the smallest when K is not below the row count, or 0
	 * when there are no rows. E.g. values 9, 7, 4 with K=2 give 7, and with K=5 give 4.
	 */
	@Override
	public double getKVal(IQueryRequest request, SubQueryFilter subQueryFilter, DataService dataService, int K) {
		QueryRequest req = new QueryRequest(request);
		req.setSortProperty(null);
		req.setLength(-1);
		AggregateTableData data = dataService.computeAggregate(req, subQueryFilter);
		List<Double> valuesList = new ArrayList<Double>();
		Table<Integer, ICubeProperty, Object> table = data.getInternalTable();
		Set<Integer> rowKeySet = table.rowKeySet();
		for(Integer row : rowKeySet){
			Double val = (Double) table.get(row, flowMeasure);
			valuesList.add(val);
		}
		// Descending order puts the largest value at index 0, so the K-th largest sits at index
		// K-1.
		Collections.sort(valuesList, Collections.reverseOrder());
		if(valuesList.isEmpty()){
			return getMinValue();
		}
		if(K<valuesList.size()){
			return valuesList.get(K-1);
		}
		return valuesList.get(valuesList.size()-1);
	}

	@Override
	public AggregateTableData servAggregate(IQueryRequest request, SubQueryFilter subQueryFilter, DataService dataService) {
		QueryRequest req = new QueryRequest(request);
		req.setSortProperty(null);
		req.setLength(-1);
		AggregateTableData aggregateTableData = dataService.computeAggregate(req, subQueryFilter);
		// The query ran without the caller's sort, and the caller's sort direction and property
		// are set on the returned data instead.
		aggregateTableData.setSortDirection(request.getSortDirection());
		aggregateTableData.setSortProperty(request.getSortProperty());
		return aggregateTableData;
	}

	// the upper bound is the sum of all given values
	@Override
	public double getMaxValue(double... values) {
		double val = 0;
		if(values == null || values.length<= 0){
			return val;
		}else{
			for(int i=0;i<values.length;i++){
				val = val + values[i];
			}
			return val;
		}
	}

	@Override
	public double getMinValue(double... values) {
		// The lower bound is 0 whatever is passed, and getKVal returns it when there are no rows.
		return 0;
	}

}
