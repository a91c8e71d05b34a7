/*
 * Holds one cube query as a mutable, serializable value: the measures and dimensions to return,
 * the context dimensions, the time window and granularity, filters, sort, paging, an optional
 * search request and an optional nested sub-query that can form a chain. The copy constructor
 * rebuilds the whole sub-query chain and gives each level its own copies of the three dimension
 * and measure sets, while the filters, parameter map and table data stay shared with the source.
 * equals and hashCode cover every field except the request mode and the lock flag, so two
 * separately built requests with the same content compare equal.
 */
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

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QueryRequest implements IQueryRequest, Serializable {  

	private static final long serialVersionUID = 351892756617907292L;
	/**
	 * Nested request one level down; the copy constructor copies it level by level and
	 * setQueryRequestModeRecursively passes the mode down through it.
	 */
	private IQueryRequest subQuery;
	private Set<IMeasure> responseMeasures;
	private Set<IGenericDimension> responseDimensions;
	private Set<IGenericDimension> cubeContextDimensions;
	private FilterRequest filterRequest;
	private IGenericDimension sortDimension;
	private Map<IKey,Object> paramerterMap;
	private ICubeProperty sortProperty;
	private SortDirection sortDirection;
	private List<FilterOperation> responseFilters;
	private List<MeasureFilterOperation> measureFilters;
	private int maxResultOffset;
	private int maxResults;
	/**
	 * Starts true, so a request built by either field constructor is optimizable until
	 * setOptimizable(false) is called.
	 */
	private boolean isOptimizable = true;
	private int length;
	private int offset;
	private long startTime;
	private long endTime;
	private TimeGranularity timeGranularity;
	/**
	 * Flag kept apart from the subQuery field; its setter shares the name setSubQuery with the one
	 * that sets the nested request and differs only in argument type.
	 */
	private boolean isSubQuery;
	private SearchRequest searchRequest_;
	private Table<Integer, ICubeProperty, Object> tableData;
	/**
	 * Null here is reported as SE by getBinSource.
	 */
	private BinSource binSource;
	private boolean copyTotalRecords = false;
	private boolean isSearchQuery;
	/**
	 * Copied by the copy constructor but left out of equals and hashCode.
	 */
	private boolean isCacheAndFlushLockAcquired = false;
	
	private RequestDataType requestDataType_;
	/**
	 * Every new request starts in UI mode unless the copy constructor takes another mode from its
	 * source.
	 */
	private QueryRequestMode reqMode = QueryRequestMode.UI;
	
	
	public QueryRequest() {
		
	}
	
	public QueryRequest(IQueryRequest queryRequest){
		
		// Each level of the chain becomes a new QueryRequest, so the copy's sub-query is a
		// QueryRequest even when the source's was another IQueryRequest.
		if(queryRequest.getSubQuery() != null)
			this.subQuery = new QueryRequest(queryRequest.getSubQuery());
		// A fresh LinkedHashSet keeps the source's iteration order and lets the copy's sets change
		// without touching the source; the source's three sets must be non-null, because
		// LinkedHashSet throws NullPointerException on a null collection.
		this.responseMeasures = new LinkedHashSet<IMeasure>(queryRequest.getResponseMeasures());
		this.responseDimensions = new LinkedHashSet<IGenericDimension>(queryRequest.getResponseDimensions());
		this.cubeContextDimensions = new LinkedHashSet<IGenericDimension>(queryRequest.getCubeContextDimensions());
		// From here on references are shared: the filter request, parameter map, filter lists and
		// table data are the same objects in source and copy, so changing them through one request
		// also changes the other.
		this.filterRequest = queryRequest.getFilterRequest();
		this.paramerterMap = queryRequest.getParamerterMap();
		this.sortDimension = queryRequest.getSortDimension();
		this.sortProperty = queryRequest.getSortProperty();
		this.sortDirection = queryRequest.getSortDirection();
		this.maxResults = queryRequest.getMaxResults();
		this.maxResultOffset = queryRequest.getMaxResultOffset();
		
		this.length = queryRequest.getLength();
		this.offset = queryRequest.getOffset();
		

		this.isOptimizable = queryRequest.isOptimizable();
		this.startTime = queryRequest.getStartTime();
		this.endTime = queryRequest.getEndTime();
		this.timeGranularity = queryRequest.getTimeGranularity();
		this.isSubQuery = queryRequest.isSubQuery();
		this.searchRequest_ = queryRequest.getSearchFilterRequest() ;
		this.responseFilters = queryRequest.getResponseFilters();
		this.measureFilters = queryRequest.getMeasureFilters();
		this.tableData = queryRequest.getTableData();
		// getBinSource turns a null source value into SE, so the copy holds SE explicitly.
		this.binSource = queryRequest.getBinSource();
		this.copyTotalRecords = queryRequest.getCopyTotalRecords();
		this.requestDataType_ = queryRequest.getRequestDataType();
		this.isCacheAndFlushLockAcquired = queryRequest.isLockAcquired();
		this.reqMode = queryRequest.getQueryRequestMode();
		// a search table load stays one through the optimizer's copies (DataService then leaves
		// the user's authorisation out)
		this.isSearchQuery = queryRequest.isSearchQuery();
		
	}
	
	public QueryRequest(Set<IGenericDimension> responseDimensions, Set<IGenericDimension> cubeContextDimensions, Set<IMeasure> responseMeasures, long startTime, long endTime) {
		// Delegates with no search request; fields it does not set keep their defaults:
		// optimizable true, mode UI, bin source null and paging values zero.
		this(responseDimensions, cubeContextDimensions, responseMeasures, null, startTime, endTime);
	}
	
	public QueryRequest(Set<IGenericDimension> responseDimensions, 
			Set<IGenericDimension> cubeContextDimensions,
			Set<IMeasure> responseMeasures, SearchRequest searchRequest, long startTime, long endTime) { 
		// The sets are stored as given, not copied, so later changes by the caller show up in this
		// request and in its hash code.
		this.responseMeasures = responseMeasures;
		this.responseDimensions = responseDimensions;
		this.cubeContextDimensions = cubeContextDimensions;
		this.searchRequest_ = searchRequest;
		this.startTime = startTime;
		this.endTime = endTime;
	}
	
	
	
	/**
	 * Returns the same field as getSearchFilterRequest.
	 */
	public SearchRequest getSearchRequest(){
		return searchRequest_;
	}
	
	public void setSearchRequest(SearchRequest searchRequest){
		searchRequest_ = searchRequest;
	}
	
	public IQueryRequest getSubQuery() {
		return subQuery;
	}
	
	/**
	 * Sets the nested request only; the isSubQuery flag is changed separately through
	 * setSubQuery(boolean).
	 */
	public void setSubQuery(IQueryRequest subQuery) {
		this.subQuery = subQuery;
	}
	
	public Set<IMeasure> getResponseMeasures() {
		return responseMeasures;
	}
	
	public void setResponseMeasures(Set<IMeasure> responseMeasures) {
		this.responseMeasures = responseMeasures;
	}
	
	public Set<IGenericDimension> getResponseDimensions() {
		return responseDimensions;
	}
	
	public void setResponseDimensions(Set<IGenericDimension> responseDimensions) {
		this.responseDimensions = responseDimensions;	
	}
	
	public Set<IGenericDimension> getCubeContextDimensions() {
		return cubeContextDimensions;
	}
	
	public void setCubeContextDimensions(Set<IGenericDimension> cubeContextDimensions) {
		this.cubeContextDimensions = cubeContextDimensions;	
	}
	
	public FilterRequest getFilterRequest() {
		return filterRequest;
	}
	
	public void setFilterRequest(FilterRequest filterRequest) {
		this.filterRequest = filterRequest;	
	}
	
	public IGenericDimension getSortDimension() {
		return sortDimension;
	}
	
	public void setSortDimension(IGenericDimension sortDimension) {
		this.sortDimension = sortDimension;	
	}
	
	public ICubeProperty getSortProperty() {
		return sortProperty;
	}
	
	public void setSortProperty(ICubeProperty sortProperty) {
		this.sortProperty = sortProperty;	
	}
	
	public SortDirection getSortDirection() {
		return sortDirection;
	}
	
	public SearchRequest getSearchFilterRequest() {
		return searchRequest_;
	}

	public void setSortDirection(SortDirection sortDirection) {
		this.sortDirection = sortDirection;	
	}
	
	public int getMaxResults() {
		return maxResults;
	}

	public void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}

	public boolean isOptimizable() {
		return isOptimizable;
	}
	
	public void setOptimizable(boolean isOptimizable) {
		this.isOptimizable = isOptimizable;
	}

	public int getLength() {
		return length;
	}
	
	public void setLength(int length) {
		this.length = length;
	}
	
	public int getOffset() {
		return offset;
	}
	
	public void setOffset(int offset) {
		this.offset = offset;
	}
	
	public long  getStartTime() {
		return startTime;
	}
	
	public  void setStartTime( long startTime) {
		this.startTime = startTime;
	}
	
	public long  getEndTime() {
		return endTime;
	}
	
	public void setEndTime( long endTime) {
		this.endTime = endTime;
	}
	
	public TimeGranularity getTimeGranularity() {
		return timeGranularity;
	}
	
	public void setTimeGranularity(TimeGranularity timeGranularity) {
		this.timeGranularity = timeGranularity;
	}

	public boolean isSubQuery() {
		return isSubQuery;
	}

	public void setSubQuery(boolean isSubQuery) {
		this.isSubQuery = isSubQuery;
	}
	
	public Map<IKey,Object> getParamerterMap() {
		return paramerterMap;
	}
	
	public void setParamerterMap(Map<IKey,Object> paramerterMap) {
		this.paramerterMap = paramerterMap;
	}

	public int getMaxResultOffset() {
		return maxResultOffset;
	}

	public void setMaxResultOffset(int maxResultOffset) {
		this.maxResultOffset = maxResultOffset;
	}

	public List<FilterOperation> getResponseFilters() {
		return responseFilters;
	}

	/**
	 * Despite the parameter name, this replaces the response filters; measure filters are set by
	 * setMeasureFilters.
	 */
	public void setResponseFilters(List<FilterOperation> measureFilters) {
		this.responseFilters = measureFilters;
	}
	
	public List<MeasureFilterOperation> getMeasureFilters() {
		return measureFilters;
	}

	public void setMeasureFilters(List<MeasureFilterOperation> measureFilters) {
		this.measureFilters = measureFilters;
	}

	public void setTableData(Table<Integer, ICubeProperty, Object> tableData) {
		this.tableData = tableData;	
	}

	public Table<Integer, ICubeProperty, Object> getTableData() {
		return this.tableData;
	}
	
	public BinSource getBinSource() {
		// The field itself stays null, so equals and hashCode still see null while readers get SE.
		if(binSource == null) {
			return BinSource.SE;
		}
		return binSource;
	}

	public void setBinSource(BinSource binSource) {
		this.binSource = binSource;
	}
	
	public void setCopyTotalRecords(boolean copyTotalRecords) {
		this.copyTotalRecords = copyTotalRecords;
	}

	public boolean isSearchQuery() {
		return isSearchQuery;
	}

	public void setSearchQuery(boolean isSearchQuery) {
		this.isSearchQuery = isSearchQuery;
	}

	public boolean getCopyTotalRecords() {
		return copyTotalRecords;
	}

	/**
	 * Folds the same fields that equals compares into one int with the usual multiply-by-31 chain,
	 * so equal requests give equal hashes; a field added to one method must be added to the other.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((binSource == null) ? 0 : binSource.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode gives for true and false; isOptimizable
		// below uses 1 and 0 instead, which is fine as long as equals compares the same flag.
		result = prime * result + (copyTotalRecords ? 1231 : 1237);
		result = prime
				* result
				+ ((cubeContextDimensions == null) ? 0
						: cubeContextDimensions.hashCode());
		// Folds the long into an int by xoring its upper half onto its lower half, as
		// Long.hashCode does; for endTime 2^32 + 5 the result is 5 ^ 1 = 4.
		result = prime * result + (int) (endTime ^ (endTime >>> 32));
		result = prime * result
				+ ((filterRequest == null) ? 0 : filterRequest.hashCode());
		result = prime * result + (isSearchQuery ? 1231 : 1237);
		result = prime * result + (isSubQuery ? 1231 : 1237);
		result = prime * result + length;
		result = prime * result + maxResultOffset;
		result = prime * result + maxResults;
		result = prime * result + offset;
		result = prime * result + (isOptimizable ? 1 : 0);
		result = prime * result
				+ ((paramerterMap == null) ? 0 : paramerterMap.hashCode());
		result = prime
				* result
				+ ((requestDataType_ == null) ? 0 : requestDataType_.hashCode());
		result = prime
				* result
				+ ((responseDimensions == null) ? 0 : responseDimensions
						.hashCode());
		result = prime
				* result
				+ ((responseFilters == null) ? 0 : responseFilters.hashCode());
		result = prime * result
				+ ((responseMeasures == null) ? 0 : responseMeasures.hashCode());
		result = prime * result
				+ ((searchRequest_ == null) ? 0 : searchRequest_.hashCode());
		result = prime * result
				+ ((sortDimension == null) ? 0 : sortDimension.hashCode());
		result = prime * result
				+ ((sortDirection == null) ? 0 : sortDirection.hashCode());
		result = prime * result
				+ ((sortProperty == null) ? 0 : sortProperty.hashCode());
		result = prime * result + (int) (startTime ^ (startTime >>> 32));
		// Calls the nested request's hashCode, so hashing walks the whole sub-query chain.
		result = prime * result
				+ ((subQuery == null) ? 0 : subQuery.hashCode());
		result = prime * result
				+ ((tableData == null) ? 0 : tableData.hashCode());
		result = prime * result
				+ ((timeGranularity == null) ? 0 : timeGranularity.hashCode());
		result = prime * result
				+ ((measureFilters == null) ? 0 : measureFilters.hashCode());
		
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// getClass rather than instanceof, so an instance of a subclass never equals a plain
		// QueryRequest.
		if (getClass() != obj.getClass())
			return false;
		QueryRequest other = (QueryRequest) obj;
		// Raw fields are compared, so a request with a null bin source and one set to SE differ
		// here even though getBinSource returns SE for both.
		if (binSource == null) {
			if (other.binSource != null)
				return false;
		} else if (!binSource.equals(other.binSource))
			return false;
		if (copyTotalRecords != other.copyTotalRecords)
			return false;
		if (cubeContextDimensions == null) {
			if (other.cubeContextDimensions != null)
				return false;
		} else if (!cubeContextDimensions.equals(other.cubeContextDimensions))
			return false;
		if (endTime != other.endTime)
			return false;
		if (filterRequest == null) {
			if (other.filterRequest != null)
				return false;
		} else if (!filterRequest.equals(other.filterRequest))
			return false;
		if (isSearchQuery != other.isSearchQuery)
			return false;
		if (isSubQuery != other.isSubQuery)
			return false;
		if (length != other.length)
			return false;
		if (maxResultOffset != other.maxResultOffset)
			return false;
		if (maxResults != other.maxResults)
			return false;
		if (offset != other.offset)
			return false;
		if (isOptimizable != other.isOptimizable)
			return false;
		if (paramerterMap == null) {
			if (other.paramerterMap != null)
				return false;
		} else if (!paramerterMap.equals(other.paramerterMap))
			return false;
		// Enum fields are compared by identity, which matches equals for enum constants;
		// sortDirection and timeGranularity are handled the same way below.
		if (requestDataType_ != other.requestDataType_)
			return false;
		if (responseDimensions == null) {
			if (other.responseDimensions != null)
				return false;
		} else if (!responseDimensions.equals(other.responseDimensions))
			return false;
		if (responseFilters == null) {
			if (other.responseFilters != null)
				return false;
		} else if (!responseFilters.equals(other.responseFilters))
			return false;
		if (responseMeasures == null) {
			if (other.responseMeasures != null)
				return false;
		} else if (!responseMeasures.equals(other.responseMeasures))
			return false;
		if (searchRequest_ == null) {
			if (other.searchRequest_ != null)
				return false;
		} else if (!searchRequest_.equals(other.searchRequest_))
			return false;
		if (sortDimension == null) {
			if (other.sortDimension != null)
				return false;
		} else if (!sortDimension.equals(other.sortDimension))
			return false;
		if (sortDirection != other.sortDirection)
			return false;
		if (sortProperty == null) {
			if (other.sortProperty != null)
				return false;
		} else if (!sortProperty.equals(other.sortProperty))
			return false;
		if (startTime != other.startTime)
			return false;
		// Recurses into the nested request, so two chains are equal only when every level matches.
		if (subQuery == null) {
			if (other.subQuery != null)
				return false;
		} else if (!subQuery.equals(other.subQuery))
			return false;
		if (tableData == null) {
			if (other.tableData != null)
				return false;
		} else if (!tableData.equals(other.tableData))
			return false;
		if (timeGranularity != other.timeGranularity)
			return false;
		if (measureFilters == null) {
			if (other.measureFilters != null)
				return false;
		} else if (!measureFilters.equals(other.measureFilters))
			return false;
		return true;
	}

	/**
	 * Lists only some fields; sort dimension, max results, max result offset, bin source, measure
	 * filters and the search flag are not printed.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("QueryRequest [startTime=");
		builder.append(startTime);
		builder.append(", endTime=");
		builder.append(endTime);
		builder.append(", requestDataType=");
		builder.append(requestDataType_);
		builder.append(", cubeContextDimensions=");
		builder.append(cubeContextDimensions);
		builder.append(", responseDimensions=");
		builder.append(responseDimensions);
		builder.append(", responseMeasures=");
		builder.append(responseMeasures);
		builder.append(", sortProperty=");
		builder.append(sortProperty);
		builder.append(", sortDirection=");
		builder.append(sortDirection);
		builder.append(", offset=");
		builder.append(offset);
		builder.append(", isOptimizable=");
		builder.append(isOptimizable);
		builder.append(", length=");
		builder.append(length);
		builder.append(", copyTotalRecords=");
		builder.append(copyTotalRecords);
		builder.append(", filterRequest=");
		builder.append(filterRequest);
		builder.append(", responseFilters=");
		builder.append(responseFilters);
		builder.append(", timeGranularity=");
		builder.append(timeGranularity);
		builder.append(", paramerterMap=");
		builder.append(paramerterMap);
		builder.append(", tableData=");
		builder.append(tableData);
		builder.append(", searchRequest_=");
		builder.append(searchRequest_);
		builder.append(", isSubQuery=");
		builder.append(isSubQuery);
		builder.append(", subQuery=");
		builder.append(subQuery);
		builder.append("]");
		builder.append(", reqMode="); builder.append(reqMode);builder.append("]");
		return builder.toString();
	}

	@Override
	public RequestDataType getRequestDataType() {
		return requestDataType_;
	}

	@Override
	public void setRequestDataType(RequestDataType requestDataType) {
		this.requestDataType_ = requestDataType;
	}
	
	/**
	 * Use getFilterRequest instead.
	 */
	@Deprecated
	public Collection<Map<IGenericDimension, Object>> getFilterMap() {
		// Returns null when no filter request is set, rather than an empty collection.
		if(filterRequest != null) {
			return filterRequest.getFilterMap();
		}
		return null;
	}
	
	/**
	* Use setFilterRequest instead.
	**/
	@Deprecated
	public void setFilterMap(Collection<Map<IGenericDimension, Object>> filterMap) {
		// Replaces the whole filter request with one built from the map.
		this.filterRequest = FilterRequest.getFilterRequestFromMap(filterMap);	
	}

	public void setLockAcquired(boolean b) {
		this.isCacheAndFlushLockAcquired = b;		
	}
	
	@Override
	public boolean isLockAcquired() {
		return isCacheAndFlushLockAcquired;
	}

	@Override
	public void setQueryRequestMode(QueryRequestMode requestMode) {
		reqMode = requestMode;
	}

	@Override
	public void setQueryRequestModeRecursively(QueryRequestMode requestMode) {
		// Sets this level first, then each nested request does the same for its own sub-query, so
		// the whole chain ends in the same mode.
		setQueryRequestMode(requestMode);
		if(subQuery != null)
			subQuery.setQueryRequestModeRecursively(requestMode);
	}

	@Override
	public QueryRequestMode getQueryRequestMode() {
		return reqMode;
	}


}
