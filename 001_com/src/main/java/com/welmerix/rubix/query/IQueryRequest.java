package com.welmerix.rubix.query;

import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.configuration.BinSource;
import com.welmerix.rubix.core.ICubeProperty;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.filter.FilterOperation;
import com.welmerix.rubix.filter.MeasureFilterOperation;
import com.welmerix.rubix.parameters.FilterRequest;
import com.welmerix.rubix.query.data.Table;
import com.welmerix.rubix.search.SearchRequest;
import com.welmerix.rubix.workflow.IKey;
import com.welmerix.rubix.workflow.RequestDataType;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A Query resembles the following SQL format for QueryRequest
 *SELECT <Dimension Name list>,<MeasureFunction(Measure Name)> FROM <Cube> WHERE <Time Filter Key> BETWEEN Start Time AND End Time <Client Specific Filter> Group by <Dimension Name List> 
 *ORDER BY <Sort Property Name> <Sort Direction> OFFSET (0-Based) <Max results offset> LIMIT <MaxResults> 
 *  
 * Sub Queries are fired recursively and are used to fetch complete set of dimensions which have been used in filter
 * e.g. If we fire a QueryRequest asking for Bytes & Packets by Protocol where Ports are 10 and 20 the SQL Equivalent would be 
 * 
 * SELECT Protocol, SUM(Bytes), SUM(Packets) WHERE Port IN (10,20) GROUP BY Protocol whose corresponding sub query will be 
 * 
 * SELECT DISTINCT Protocol WHERE Port IN (10,20) 
 * 
 * @see com.welmerix.rubix.core.IDimension
 * @see com.welmerix.rubix.core.IMeasure
 * @see Cube
 *
 */

public interface IQueryRequest {

	/**
	 * Subquery of a query request
	 * @return
	 */
	public IQueryRequest getSubQuery();
	
	/**
	 * Attaches a child query. The boolean overload below only sets the sub-query flag.
	 */
	public void setSubQuery(IQueryRequest subQuery);
	/**
	 * Set of Measures to be fetched
	 * @return
	 */
	public Set<IMeasure> getResponseMeasures();

	/**
	 * Set of dimensions to be fetched.
	 * @return
	 */
	public Set<IGenericDimension> getResponseDimensions();

	public Set<IGenericDimension> getCubeContextDimensions();
	/**
	 *  Input format Set<And of Filters>, Filter <Or of QueryDimensionValue(<Key,Value>)>
	 * @return
	 */
	
	public FilterRequest getFilterRequest();
	
	public List<FilterOperation> getResponseFilters();
	
	public void setFilterRequest(FilterRequest filterRequest);
	
	/**
	 * Map for holding various Parameters of QueryRequest
	 */
	public Map<IKey, Object> getParamerterMap();
	
	/**
	 * Used for Sort property 
	 */
	@Deprecated
	public IGenericDimension getSortDimension();
	
	/**
	 * Replaces the deprecated getSortDimension.
	 */
	public ICubeProperty getSortProperty();
	
	/**
	 * Sort Direction
	 */
	public SortDirection getSortDirection();

	
	/**
	 * Request to fetch results for search key querying KB.
	 * @return
	 */
	public SearchRequest getSearchFilterRequest();

	public boolean isSubQuery();

	public void setSubQuery(boolean isSubQueryRequest);

	/**
	 * @param Max size of results for a dimension in case of Paging:
	 * Limit in case of SQL
	 * @return
	 */
	@Deprecated
	public int getMaxResults();

	/**
	 * @param Max size of results for a dimension in case of Paging:
	 * Offset in case of SQL
	 * @return
	 */
	@Deprecated
	public int getMaxResultOffset();
	
	/** @param Max size of results for a dimension in case of Paging:
	 * Limit in case of SQL
	 * @return
	 */
	public int getLength();

	/**
	 * @param 0-based Offset String
	 * Offset in case of SQL
	 * @return
	 */
	public int getOffset();

	/**
	 * Start Time of the Query
	 * @return
	 */
	public long getStartTime();

	/**
	 * End Time of the Query
	 * @return
	 */
	public long getEndTime();
	
	/**
	 * Legacy method for identifying whether QueryRequest is a search QueryRequest or not
	 * @return
	 */
	public boolean isSearchQuery();
	
	/**
	 * The Granularity of sample
	 * @return
	 */
	public TimeGranularity getTimeGranularity();

	/**
	 * Rows are keyed by Integer index and columns by cube property.
	 */
	public Table<Integer, ICubeProperty, Object> getTableData();

	public BinSource getBinSource();

	/**
	 * HourByDayTransformer sets this to true on the top-level query that carries its sub-query.
	 */
	public boolean getCopyTotalRecords();
	
	/**
	 * HourByDayTransformer fetches data only for TimeSeries and switches its sub-query to
	 * Aggregate.
	 */
	public RequestDataType getRequestDataType();
	
	/**
	 * Mutates this request in place; copy it first when the caller's request must stay unchanged.
	 */
	public void setRequestDataType(RequestDataType requestDataType);

	@Deprecated
	public Collection<Map<IGenericDimension, Object>> getFilterMap(); 
	
	@Deprecated
	public void setFilterMap(Collection<Map<IGenericDimension, Object>> filterMap); 

	public boolean isLockAcquired();
	
	public List<MeasureFilterOperation> getMeasureFilters();

	/**
	 * @param queryRequestMode
	 */
	public void setQueryRequestMode(QueryRequestMode queryRequestMode);
	
	public void setQueryRequestModeRecursively(QueryRequestMode queryRequestMode);

	public QueryRequestMode getQueryRequestMode();
	
	public boolean isOptimizable();

}
