/*
 * Base for transformers that replace each row's value with the extreme of a dependent measure's
 * time series for that row's dimension tuple. init runs one time-series query with the peak
 * aggregation policy over all tuples. It reduces each returned series through the subclass's
 * getExtreme and stores the results in a new instance from getTransformerInstance. convertTo on
 * that instance then looks rows up. Subclasses choose the reduction and the class to create.
 */
package com.welmerix.rubix.query;

import com.welmerix.rubix.core.ICubeProperty;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.distributed.query.DataServiceUtil;
import com.welmerix.rubix.query.data.AbstractTableData;
import com.welmerix.rubix.query.data.Table;
import com.welmerix.rubix.workflow.IKey;
import com.welmerix.rubix.workflow.ReqParamKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class MinMaxTransformer extends
		AbstractConvertor<Double, Double> implements
		IDimensionValueTransformer<Double, Double> {

	private IMeasure dependentMeasure;

	private Set<IGenericDimension> genericDimesionsList;

	/**
	 * Keyed by each result record's dimension value list, with one extreme per tuple.
	 */
	private Map<Collection<Object>, Double> aggregateResponseMap;
	
	private Table<Integer, ICubeProperty, Object> currentTable_;

	public MinMaxTransformer(IMeasure dependentMeasure) {
		this.dependentMeasure = dependentMeasure;
		this.aggregateResponseMap = new HashMap<Collection<Object>, Double>();
	}

	private MinMaxTransformer() {
		this.aggregateResponseMap = new HashMap<Collection<Object>, Double>();
	}
	
	protected abstract MinMaxTransformer getTransformerInstance(IMeasure dependentMeasure);

	@Override
	public MinMaxTransformer init(DataService dataService, IQueryRequest request,
			AbstractTableData valueSet) {

		// The new instance comes from the subclass, but getExtreme below runs on this instance.
		MinMaxTransformer pt = getTransformerInstance(dependentMeasure);
		pt.dependentMeasure = this.dependentMeasure;
		Table<Integer, ICubeProperty, Object> currentTable = valueSet.getInternalTable();
		pt.currentTable_ = currentTable;
		pt.genericDimesionsList = DataServiceUtil.getFilterableDimesions(request.getResponseDimensions());
		QueryRequest req = new QueryRequest(request);
		req.setResponseDimensions(pt.genericDimesionsList);
		req.setResponseMeasures(Collections.singleton(pt.dependentMeasure));
		Map<IKey, Object> paramerterMap = new HashMap<IKey, Object>();
		// Asks the data service for peak aggregation in the time series.
		paramerterMap.put(ReqParamKey.AGGREGATION_POLICY_PEAK, "Peak");
		req.setParamerterMap(paramerterMap);
		req.setSortProperty(null);
		req.setOffset(0);
		req.setLength(-1);
		ITimeseriesResponse timeSeries = dataService.servTimeseries(req);
		for(int i=0;i<timeSeries.getResults().size();i++){
			TimeseriesResultSet resultSet = (TimeseriesResultSet) timeSeries.getResults().get(i);
			List measure = (List) resultSet.getMeasures().get(0);
			List dimensionList = resultSet.getRecord();
			pt.aggregateResponseMap.put(dimensionList, getExtreme(measure));
		}
		
		return pt;

	}
	
	protected abstract Double getExtreme(List<Double> list);

	/**
	 * The incoming value is ignored; the result depends only on the row's dimension tuple, and a
	 * tuple with no result gives 0.0.
	 */
	@Override
	public Double convertTo(Integer keyVal, Double val) {
		
		List dimensionList = new ArrayList<Object>();
		// Values are collected in the set's iteration order, which must match the record order for
		// the lookup to hit.
		for(IGenericDimension iGenericDimension:genericDimesionsList){
			 Object object = (Object) currentTable_.get(keyVal, iGenericDimension);
			dimensionList.add(object);
		}
		return aggregateResponseMap.get(dimensionList) !=null ? aggregateResponseMap.get(dimensionList) : 0.0;
	}

}
