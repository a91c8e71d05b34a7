/*
 * Divides each row's value by the same-dimension result of a dependent measure, scaled by a
 * multiplication factor. init fetches the divisors once for all rows and returns a new instance
 * holding them, keyed by dimension tuple. convertTo then looks up each row's tuple in the table
 * and divides. A time-series request stores one divisor per time point for the array convertTo,
 * while any other request stores one divisor, and the scalar convertTo reads only the first entry.
 */
package com.welmerix.rubix.query;

import com.google.common.collect.Lists;
import com.welmerix.rubix.core.ICubeProperty;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.distributed.query.DataServiceUtil;
import com.welmerix.rubix.query.data.AbstractTableData;
import com.welmerix.rubix.query.data.Table;
import com.welmerix.rubix.workflow.RequestDataType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unchecked")
public class MeasureDivisionTransformer extends AbstractConvertor<Double, Double> {

	private IMeasure dependentMeasure;

	private Set<IGenericDimension> genericDimesionsList;

	/**
	 * Keyed by each result record's dimension value list; lookups build an ArrayList in set
	 * iteration order, so a hit needs the same values in that order.
	 */
	private Map<Collection<Object>, List<Double>> aggregateResponseMap;
	
	/**
	 * Row table of the data being transformed; only init sets it, so init must run before
	 * convertTo.
	 */
	private Table<Integer, ICubeProperty, Object> currentTable_;
	
	private Double multiplicationFactor;

	public MeasureDivisionTransformer(IMeasure dependentMeasure) {
		this.dependentMeasure = dependentMeasure;
		this.aggregateResponseMap = new HashMap<Collection<Object>, List<Double>>();
		this.multiplicationFactor = 1.0;
	}
	
	/**
	 * Used only by init, which then copies the measure and factor onto the new instance.
	 */
	private MeasureDivisionTransformer() {
		this.aggregateResponseMap = new HashMap<Collection<Object>, List<Double>>();
	}
	
	public MeasureDivisionTransformer(IMeasure dependentMeasure, Double multFactor) {
		this.dependentMeasure = dependentMeasure;
		this.aggregateResponseMap = new HashMap<Collection<Object>, List<Double>>();
		this.multiplicationFactor = multFactor;
	}

	@Override
	public MeasureDivisionTransformer init(DataService dataService, IQueryRequest request, AbstractTableData valueSet) {

		MeasureDivisionTransformer pt = new MeasureDivisionTransformer();
		pt.dependentMeasure = this.dependentMeasure;
		pt.multiplicationFactor = this.multiplicationFactor;
		
		Table<Integer, ICubeProperty, Object> currentTable = valueSet.getInternalTable();
		pt.currentTable_ = currentTable;
		QueryRequest newQueryRequest = new QueryRequest(request);
		// Divisors are grouped by the filterable subset of the response dimensions, and convertTo
		// looks rows up by the same set.
		pt.genericDimesionsList = DataServiceUtil.getFilterableDimesions(request.getResponseDimensions());
		newQueryRequest.setResponseDimensions(pt.genericDimesionsList);
		newQueryRequest.setResponseMeasures(Collections.singleton(pt.dependentMeasure));
		// The caller's sort and paging settings are replaced before the divisor query runs.
		newQueryRequest.setSortProperty(null);
		newQueryRequest.setOffset(0);
		newQueryRequest.setLength(-1);
		Collection list = new ArrayList();
		for(Integer rowKey:currentTable.rowKeySet()){
			Map<IGenericDimension, Object> filtermap = new HashMap<IGenericDimension, Object>();
			for (IGenericDimension iGenericDimension : pt.genericDimesionsList) {
				Integer val = (Integer) currentTable.get(rowKey, iGenericDimension);
				filtermap.put(iGenericDimension, val);
			}
			if (!filtermap.isEmpty()) {
				list.add(filtermap);
			}
		}
		
		if(request.getRequestDataType() != null && request.getRequestDataType().equals(RequestDataType.TimeSeries)){
			
			ITimeseriesResponse timeSeries = dataService.servTimeseries(newQueryRequest);
			for(int i=0;i<timeSeries.getResults().size();i++){
				TimeseriesResultSet resultSet = (TimeseriesResultSet) timeSeries.getResults().get(i);
				List measure = (List) resultSet.getMeasures().get(0);
				List dimensionList = resultSet.getRecord();
				// Each record keeps its whole series, indexed by time point, for the array
				// convertTo.
				pt.aggregateResponseMap.put(dimensionList, measure);
			}
			
		} else {
			
			IAggregateResponse servAggregate = dataService.servAggregate(newQueryRequest);
			for(int i=0;i<servAggregate.getResults().size();i++){
				AggregateResultSet resultSet = (AggregateResultSet) servAggregate.getResults().get(i);
				Double measure = (Double) resultSet.getGenericMeasures().get(0);
				List dimensionList = resultSet.getRecord();
				// Wrapped in a one-element list so that both branches share the map's value type.
				pt.aggregateResponseMap.put(dimensionList, Lists.newArrayList(measure));
			}
		}
		return pt;
	}

	@Override
	public Double convertTo(Integer keyVal, Double val) {
		
		List dimensionList = new ArrayList<Object>();
		for(IGenericDimension iGenericDimension:genericDimesionsList){
			Object object = (Object) currentTable_.get(keyVal, iGenericDimension);
			dimensionList.add(object);
		}
		List dList = aggregateResponseMap.get(dimensionList);
		// A row whose tuple got no divisor result yields 0.0.
		if(dList == null){
			return 0.0;
		}
		Double measure = (Double)dList.get(0);		
		// A zero divisor is returned as is instead of being divided by, so the result is 0.0
		// rather than infinity or NaN.
		if(measure.doubleValue() == 0.0){
			return measure;
		}
		// E.g. factor 100, value 25 and divisor 200 give 12.5.
		Double dependentValue = (multiplicationFactor * val)/ measure;
		return dependentValue;
	}

	/**
	 * Divides position i by the divisor at position i, so the divisor list needs at least as many
	 * entries as values.
	 */
	@Override
	public Double[] convertTo(Integer keyVal, Double[] values) {
		
		List dimensionList = new ArrayList<Object>();
		for(IGenericDimension iGenericDimension:genericDimesionsList){
			 Object object = (Object) currentTable_.get(keyVal, iGenericDimension);
			dimensionList.add(object);
		}
		List<Double> divisorMeasures = aggregateResponseMap.get(dimensionList);
		Double[] resultant = new Double[values.length];
		
		for(int i=0;i<values.length;i++){
			// A missing tuple turns every position into 0.0.
			if(divisorMeasures == null){
				resultant[i] = 0.0;
				continue;
			}
			Double divisor = divisorMeasures.get(i);
			if(divisor == 0.0){
				resultant[i] = divisor;
			} else{
				Double dependentValue = (multiplicationFactor * values[i])/ divisor;
				resultant[i] = dependentValue;
			}
		}
		
		return resultant;
	}
}
