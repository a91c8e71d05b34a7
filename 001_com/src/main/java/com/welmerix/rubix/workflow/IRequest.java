/*
 * Describes one data query: the dimensions and measures to return, filters, an integer start and
 * end time, sort order, time granularity, bin source and an open parameter map keyed by IKey.
 * IMeasureProcessor.getDependentDataRequest takes one request and returns the further requests a
 * processor needs. Callers read individual parameters through getParameter, with the enum
 * constants of ParamKey or ReqParamKey as keys.
 */
package com.welmerix.rubix.workflow;

import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.cds.Table;
import com.welmerix.rubix.configuration.BinSource;
import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.filter.MeasureFilterOperation;
import com.welmerix.rubix.parameters.Filter;
import com.welmerix.rubix.parameters.FilterRequest;
import com.welmerix.rubix.parameters.SortProperty;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IRequest {

	public List<IDimension> getDimensions();

	public List<IMeasure> getMeasures();
	
	public Set<IDimension> getCubeContextDimensions();
	
	public LinkedHashSet<IDimension> getDistributionKeys();
	
	public FilterRequest getFilterRequest();

	public List<MeasureFilterOperation> getMeasureFilters();

	public int getStartTime();

	public int getEndTime();

	public Filter getFilter();

	public SortProperty getSortProperty();

	public RequestDataType getRequestDataType();

	public Object getParameter(IKey key);

	public TimeGranularity getTimeGranularity();
	
	/**
	 * Builds a new request from the given dimensions, group-by set, measures, filter, time range,
	 * distribution keys and bin source, instead of changing this one.
	 */
	public IRequest createCopyRequest(List<IDimension> dimensions,
			Set<IDimension> dimensionsGroupBy, List<IMeasure> measures,
			FilterRequest filterExpression, int startTime, int endTime,
			LinkedHashSet<IDimension> distributionKeys, BinSource binsource);

	public Map<IKey, Object> getParamerterMap();

	public TimeGranularity getOutputTimeGranularity();

	Table getTable();
	
	BinSource getBinSource();

	/**
	 * The deprecated pair reads and replaces a collection of dimension-to-Integer maps held by the
	 * request.
	 */
	@Deprecated
	public Collection<Map<IDimension, Integer>> getFilters();

	@Deprecated
	public void setFilters(Collection<Map<IDimension, Integer>> dimBitMasksMap);
	
}
