/*
 * Describes a search cube: a search table together with its dimensions, keys, annotators and
 * record post-processors. It loads time-ranged data into the table from a cube or an aggregate
 * response, applies updates, and schedules itself. It also exposes the data loader, response
 * loader, response filter and criteria provider that searches on the table use.
 */
package com.welmerix.rubix.search;

import com.welmerix.rubix.core.IAnnotator;
import com.welmerix.rubix.core.ICube;
import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.core.IRecordPostProcessor;
import com.welmerix.rubix.nameid.UpdateRequest;
import com.welmerix.rubix.query.remote.flex.AggregateResponse;
import com.welmerix.rubix.query.remote.flex.NameValue;
import com.welmerix.rubix.query.remote.flex.QueryRequest;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ISearchCube {
	
	public Set<IDimension> getDimensions();
	
	public Set<String> getGenericDimensions();
	
	/**
	 * Deprecated overload that takes only a time range, without a source cube or request filters.
	 */
	@Deprecated
	public void loadDataToTable(int startTime, int endTime);
	
	public Set<IDimension> getKeys();
	
	/**
	 * The LinkedHashSet return type keeps annotators in a fixed iteration order, and
	 * getRecordProcessor does the same for processors.
	 */
	public LinkedHashSet<IAnnotator> getAnnotators();
	
	public LinkedHashSet<IRecordPostProcessor> getRecordProcessor();
	
	/**
	 * Loads from the given cube, limited by the filter maps from dimension to integer value, in
	 * the form that getReqFilters returns.
	 */
	public void loadDataToTable(ICube cube, int startTime, int endTime,
			Collection<Map<IDimension, Integer>> requestFilters);
	
	public void updateTable(UpdateRequest updateRequest);

	public ISearchTable getSearchTable();
	
	public ISearchDataForcedLoader getDataLoader();
	
	public long getTimeGranularity();
	
	public SearchTableConfiguration getSearchTableConfiguration();
	
	public IResponseLoader getResponseLoader();
	
	public ISearchResponseFilter getFilter();
	
	public ICriteriaProvider getCriteriaProvider();
	
	public String getBinClass();

	/**
	 * Loads the table from an aggregate response that has already been fetched, instead of
	 * querying a cube.
	 */
	void loadDataToTable(AggregateResponse aggregateResponse, int startTime,
			int endTime);

	public void schedule();
	
	public void updateSearchDataTime(String tableName,
			int startTime, int endTime);
	
	/**
	 * Builds a query request from dimension, measure and filter lists, parameters and a time granularity.
	 */
	public QueryRequest createQueryRequest(long startTimeSecs, long endTimeSecs,
			LinkedList<String> dimensions, LinkedList<String> measures,
			List<NameValue> filters, List<NameValue> paramMap, long timeGranularity);

	public Collection<Map<IDimension, Integer>> getReqFilters();
	
	
}
