/*
 * Carries the parameters of one query: dimensions, measures, filters, a time range, sort, data
 * type, granularities, distribution keys, keyed extra parameters, a bin source, measure filters
 * and a result table. Most constructors fill in what they lack with null or an empty map and
 * delegate, directly or in steps, to the sixteen-argument constructor, which turns null
 * dimensions, cube-context dimensions and filter request into empty values and copies the
 * parameter map. Deprecated overloads take the legacy collection of dimension-to-integer maps and
 * convert it through FilterRequest. createCopyRequest derives a new request that keeps this one's
 * sort, filter, data type, parameters and granularities.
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

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Request implements IRequest {

	/**
	 * Every constructor except the no-arg one replaces null with an empty ArrayList and otherwise
	 * stores the caller's list itself, so later changes to that list show through here.
	 */
	List<IDimension> dimensions;

	/**
	 * Stored as given even when null; no constructor substitutes an empty list.
	 */
	List<IMeasure> measures;
	
	/**
	 * Replaced by an empty HashSet when null, in the same constructors that do this for
	 * dimensions.
	 */
	Set<IDimension> cubeContextDimensions;
	
	/**
	 * The sixteen-argument constructor substitutes FilterRequest.newEmptyFilterRequest() for null;
	 * the no-arg constructor, the deprecated fifteen-argument constructor and setFilterRequest can
	 * still leave it null.
	 */
	FilterRequest filterRequest;

	/**
	 * startTime and endTime are plain ints taken from the caller; nothing here checks that
	 * startTime comes before endTime.
	 */
	int startTime;

	int endTime;
	
	Filter filter;
	
	SortProperty sortProperty;
	
	RequestDataType requestDataType;
	
	TimeGranularity timeGranularity;
	
	TimeGranularity outputTimeGranularity;
	
	/**
	 * A LinkedHashSet, so iteration follows insertion order; equals between two such sets still
	 * ignores order.
	 */
	LinkedHashSet<IDimension> distributionKeys;
	
	/**
	 * Stays null unless a non-null map reached a constructor or addToParamerterMap was called;
	 * constructors copy the given map into a new HashMap, so entries added later do not reach the
	 * caller's map.
	 */
	private Map<IKey, Object> paramerterMap_;
	
	/**
	 * Set only through setTable; neither the copy constructor nor createCopyRequest carries it
	 * over, yet it counts in equals and hashCode.
	 */
	private Table table;
	
	private BinSource binSource;

    /**
     * Set only by the sixteen-argument constructor and setMeasureFilters; every overload without
     * this parameter passes null.
     */
    private List<MeasureFilterOperation> measureFilters;
	
	/**
	 * Legacy form: converts the legacy filter maps to a FilterRequest and starts with an empty,
	 * non-null parameter map, so getParameter returns null for any key.
	 */
	@Deprecated
	public Request(List<IDimension> dimensions, List<IMeasure> measures,
			Collection<Map<IDimension, Integer>> filters, int startTime,
			int endTime, Filter filter, SortProperty sortProperty,
			RequestDataType requestDataType, BinSource binSource) {
		this(dimensions, measures, FilterRequest.getFilterRequestFromLegacyMap(filters), startTime,
				endTime, filter, sortProperty, requestDataType, new HashMap<IKey, Object>(), binSource, false);
	}

	/**
	 * Legacy form with caller parameters; the time granularity passed on is null.
	 */
	@Deprecated
	public Request(List<IDimension> dimensions, List<IMeasure> measures,
			Collection<Map<IDimension, Integer>> filters, int startTime,
			int endTime, Filter filter, SortProperty sortProperty,
			RequestDataType requestDataType, Map<IKey, Object> paramerterMap, BinSource binSource) {
		this(dimensions, measures, FilterRequest.getFilterRequestFromLegacyMap(filters), startTime,
				endTime, filter, sortProperty, requestDataType, paramerterMap, null, binSource, false);	
	}
	
	/**
	 * Cube-context dimensions, output granularity and distribution keys are passed as null; the
	 * cube-context dimensions then become an empty set in the sixteen-argument constructor.
	 */
	@Deprecated
	public Request(List<IDimension> dimensions, List<IMeasure> measures,
			Collection<Map<IDimension, Integer>> filters, int startTime,
			int endTime, Filter filter, SortProperty sortProperty,
			RequestDataType requestDataType, Map<IKey, Object> paramerterMap, TimeGranularity timeGranularity, BinSource binSource) {
		this(dimensions, null, measures, FilterRequest.getFilterRequestFromLegacyMap(filters), startTime,
				endTime, filter, sortProperty, requestDataType, paramerterMap, timeGranularity, null, null, binSource, false);	
	}
	
	/**
	 * Legacy form with cube-context dimensions; all three time and distribution settings are
	 * passed as null.
	 */
	@Deprecated
	public Request(List<IDimension> dimensions, Set<IDimension> cubeContextDimensions, List<IMeasure> measures,
			Collection<Map<IDimension, Integer>> filters, int startTime,
			int endTime, Filter filter, SortProperty sortProperty,
			RequestDataType requestDataType, Map<IKey, Object> paramerterMap, BinSource binSource) {
		this(dimensions, cubeContextDimensions, measures, FilterRequest.getFilterRequestFromLegacyMap(filters), startTime,
				endTime, filter, sortProperty, requestDataType, paramerterMap,null,null,null, binSource, false);	
	}
	
	/**
	 * Assigns fields directly instead of delegating, so measureFilters stays null and
	 * filterRequest is whatever the legacy conversion returns, with no empty-request fallback.
	 */
	@Deprecated
	public Request(List<IDimension> dimensions, Set<IDimension> cubeContextDimensions, List<IMeasure> measures,
			Collection<Map<IDimension, Integer>> filters, int startTime,
			int endTime, Filter filter, SortProperty sortProperty,
			RequestDataType requestDataType, Map<IKey, Object> paramerterMap, TimeGranularity timeGranularity, TimeGranularity outputTimeGranularity, 
			LinkedHashSet<IDimension> distributionKey, BinSource binSource) {
		this.dimensions = dimensions == null ? new ArrayList<IDimension>() : dimensions;
		this.cubeContextDimensions = cubeContextDimensions == null ? new HashSet<IDimension>() : cubeContextDimensions;
		this.measures = measures;
		this.filterRequest = FilterRequest.getFilterRequestFromLegacyMap(filters);
		this.startTime = startTime;
		this.endTime = endTime;
		this.filter = filter;
		this.sortProperty = sortProperty;
		this.requestDataType = requestDataType;
		if(paramerterMap != null)
		  this.paramerterMap_ = new HashMap<IKey, Object>(paramerterMap);
		this.timeGranularity = timeGranularity;
		this.outputTimeGranularity = outputTimeGranularity;
		this.distributionKeys = distributionKey;
		this.binSource = binSource;
	}
	
	
	/**
	 * The boolean is passed down the chain but never read; the sixteen-argument constructor stores
	 * nothing from it.
	 */
	public Request(List<IDimension> dimensions, List<IMeasure> measures,
			FilterRequest filterRequest, int startTime,
			int endTime, Filter filter, SortProperty sortProperty,
			RequestDataType requestDataType, BinSource binSource, boolean dummy) {
		this(dimensions, measures, filterRequest, startTime,
				endTime, filter, sortProperty, requestDataType, new HashMap<IKey, Object>(), binSource, dummy);
	}

	/**
	 * Leaves the time granularity null.
	 */
	public Request(List<IDimension> dimensions, List<IMeasure> measures,
			FilterRequest filterRequest, int startTime,
			int endTime, Filter filter, SortProperty sortProperty,
			RequestDataType requestDataType, Map<IKey, Object> paramerterMap, BinSource binSource, boolean dummy) {
		this(dimensions, measures, filterRequest, startTime,
				endTime, filter, sortProperty, requestDataType, paramerterMap, null, binSource, dummy);	
	}
	
	/**
	 * The only short overload that passes measure filters; cube-context dimensions, output
	 * granularity and distribution keys are null.
	 */
	public Request(List<IDimension> dimensions, List<IMeasure> measures,
        FilterRequest filterRequest, int startTime,
        int endTime, Filter filter, SortProperty sortProperty,
        RequestDataType requestDataType, Map<IKey, Object> paramerterMap, TimeGranularity timeGranularity,
        BinSource binSource, boolean dummy, List<MeasureFilterOperation> measureFilters) {
	    this(dimensions, null, measures, filterRequest, startTime,
            endTime, filter, sortProperty, requestDataType, paramerterMap, timeGranularity, null, null, binSource, dummy, measureFilters);
	}
	
	/**
	 * Same as the thirteen-argument overload with measureFilters null.
	 */
	public Request(List<IDimension> dimensions, List<IMeasure> measures,
			FilterRequest filterRequest, int startTime,
			int endTime, Filter filter, SortProperty sortProperty,
			RequestDataType requestDataType, Map<IKey, Object> paramerterMap, TimeGranularity timeGranularity, BinSource binSource, boolean dummy) {
		this(dimensions, null, measures, filterRequest, startTime,
				endTime, filter, sortProperty, requestDataType, paramerterMap, timeGranularity, null, null, binSource, dummy, null);	
	}
	
	/**
	 * Leaves both granularities and the distribution keys null.
	 */
	public Request(List<IDimension> dimensions, Set<IDimension> cubeContextDimensions, List<IMeasure> measures,
			FilterRequest filterRequest, int startTime,
			int endTime, Filter filter, SortProperty sortProperty,
			RequestDataType requestDataType, Map<IKey, Object> paramerterMap, BinSource binSource, boolean dummy) {
		this(dimensions, cubeContextDimensions, measures, filterRequest, startTime,
				endTime, filter, sortProperty, requestDataType, paramerterMap, null, null, null, binSource, dummy);	
	}
	
		/**
		 * Delegates with measureFilters null.
		 */
		public Request(List<IDimension> dimensions, Set<IDimension> cubeContextDimensions, List<IMeasure> measures,
				FilterRequest filterRequest, int startTime,
				int endTime, Filter filter, SortProperty sortProperty,
				RequestDataType requestDataType, Map<IKey, Object> paramerterMap, TimeGranularity timeGranularity, TimeGranularity outputTimeGranularity, 
				LinkedHashSet<IDimension> distributionKey, BinSource binSource, boolean dummy) {
			this(dimensions, cubeContextDimensions, measures, filterRequest, startTime,
					endTime, filter, sortProperty, requestDataType, paramerterMap, timeGranularity, outputTimeGranularity, distributionKey, binSource, dummy, null);
		}
		
        /**
         * The constructor every other non-deprecated one ends in.
         */
        public Request(List<IDimension> dimensions, Set<IDimension> cubeContextDimensions, List<IMeasure> measures,
                FilterRequest filterRequest, int startTime,
                int endTime, Filter filter, SortProperty sortProperty,
                RequestDataType requestDataType, Map<IKey, Object> paramerterMap, TimeGranularity timeGranularity, TimeGranularity outputTimeGranularity, 
                LinkedHashSet<IDimension> distributionKey, BinSource binSource, boolean dummy, List<MeasureFilterOperation> measureFilters) {
            this.dimensions = dimensions == null ? new ArrayList<IDimension>() : dimensions;
            this.cubeContextDimensions = cubeContextDimensions == null ? new HashSet<IDimension>() : cubeContextDimensions;
            this.measures = measures;
            // Guarantees a non-null filter request, so getFilters below returns a legacy map
            // instead of null for requests built here.
            this.filterRequest = filterRequest == null ? FilterRequest.newEmptyFilterRequest() : filterRequest;
            this.startTime = startTime;
            this.endTime = endTime;
            this.filter = filter;
            this.sortProperty = sortProperty;
            this.requestDataType = requestDataType;
            // A null map leaves paramerterMap_ null; a non-null one is copied so this request owns
            // its entries.
            if(paramerterMap != null)
              this.paramerterMap_ = new HashMap<IKey, Object>(paramerterMap);
            this.timeGranularity = timeGranularity;
            this.outputTimeGranularity = outputTimeGranularity;
            this.distributionKeys = distributionKey;
            this.binSource = binSource;
            this.measureFilters = measureFilters;
        }
        
        /**
         * Reads every value through the source's getters; lists and sets are shared with the
         * source, the parameter map is copied if present, and the table is not carried over.
         */
        public Request(IRequest request) {
            this(request.getDimensions(), request.getCubeContextDimensions(), request.getMeasures(), request.getFilterRequest(),
                    request.getStartTime(), request.getEndTime(), request.getFilter(), request.getSortProperty(),
                    request.getRequestDataType(), request.getParamerterMap(), request.getTimeGranularity(), request.getOutputTimeGranularity(),
                    request.getDistributionKeys(), request.getBinSource(), false, request.getMeasureFilters());
            
        }

        /**
         * Leaves every field null or zero, so getDimensions, getCubeContextDimensions and
         * getFilterRequest return null until set, unlike requests from the other constructors.
         */
        public Request() {
            
        }
        

	/**
	 * Replaces the given shape of the query while keeping filter, sortProperty, requestDataType,
	 * the parameter map (copied again) and both granularities; the copy has null measureFilters
	 * and no table.
	 */
	@Override
	public IRequest createCopyRequest(List<IDimension> dimensions, Set<IDimension> cubeContextDimensions, List<IMeasure> measures,
			FilterRequest filterRequest, int startTime, int endTime, LinkedHashSet<IDimension> distributionKeys, BinSource binSource) {
		return new Request(dimensions, cubeContextDimensions, measures, filterRequest, startTime, endTime, filter, sortProperty,
				requestDataType, paramerterMap_, this.timeGranularity, outputTimeGranularity, distributionKeys, binSource, false);
	}
	
	/**
	 * Same as the FilterRequest version after converting the legacy filter maps.
	 */
	@Deprecated
	public IRequest createCopyRequest(List<IDimension> dimensions, Set<IDimension> cubeContextDimensions, List<IMeasure> measures,
			Collection<Map<IDimension, Integer>> filters, int startTime, int endTime, LinkedHashSet<IDimension> distributionKeys, BinSource binSource) {
		return new Request(dimensions, cubeContextDimensions, measures, FilterRequest.getFilterRequestFromLegacyMap(filters), startTime, endTime, filter, sortProperty,
				requestDataType, paramerterMap_, this.timeGranularity, outputTimeGranularity, distributionKeys, binSource, false);
	}

	@Override
	public List<IDimension> getDimensions() {
		return dimensions;
	}

	public void setDimensions(List<IDimension> dimensions) {
		this.dimensions = dimensions;
	}

	@Override
	public List<IMeasure> getMeasures() {
		return measures;
	}

	public void setMeasures(List<IMeasure> measures) {
		this.measures = measures;
	}
	
	@Override
	public FilterRequest getFilterRequest() {
		return filterRequest;
	}
	
	public void setFilterRequest(FilterRequest filterRequest) {
		this.filterRequest = filterRequest;
	}

	/**
	 * Converts the current FilterRequest back to legacy form on each call; returns null only when
	 * filterRequest is null.
	 */
	@Deprecated
	@Override
	public Collection<Map<IDimension, Integer>> getFilters() {
		if(filterRequest != null){
			return filterRequest.getLegacyFilterMap();
		}
		return null;
	}

	/**
	 * Replaces the whole filter request with one converted from the legacy maps.
	 */
	@Deprecated
	@Override
	public void setFilters(Collection<Map<IDimension, Integer>> filters) {
		this.filterRequest = FilterRequest.getFilterRequestFromLegacyMap(filters);	
	}


	@Override
	public int getStartTime() {
		return startTime;
	}

	public void setStartTime(int startTime) {
		this.startTime = startTime;
	}

	@Override
	public int getEndTime() {
		return endTime;
	}

	public void setEndTime(int endTime) {
		this.endTime = endTime;
	}

	@Override
	public TimeGranularity getTimeGranularity() {
		return timeGranularity;
	}
	
	public void setTimeGranularity(TimeGranularity timeGranularity) {
		this.timeGranularity = timeGranularity;
	}
	
	@Override
	public Filter getFilter() {
		return filter;
	}

	public void setFilter(Filter filter) {
		this.filter = filter;
	}

	@Override
	public SortProperty getSortProperty() {
		return sortProperty;
	}

	public void setSortProperty(SortProperty sortProperty) {
		this.sortProperty = sortProperty;
	}

	@Override
	public RequestDataType getRequestDataType() {
		return requestDataType;
	}
	
	/**
	 * Returns null both when no parameter map exists and when the key is absent or mapped to null.
	 */
	@Override
	public Object getParameter(IKey key)
	{
		if(paramerterMap_ != null)
		  return paramerterMap_.get(key);
		return null;
	}
	
	/**
	 * Returns the internal map itself, possibly null; changes through it change this request and
	 * its hash code.
	 */
	@Override
    public Map<IKey, Object> getParamerterMap() {

        return paramerterMap_;
    }
	
	/**
	 * Creates the map on first use; putting an existing key overwrites its value.
	 */
	public void addToParamerterMap(IKey key, Object value){
		if(paramerterMap_ == null){
			paramerterMap_ = new HashMap<IKey, Object>();
		}
		paramerterMap_.put(key, value);
	}

	@Override
	public Set<IDimension> getCubeContextDimensions() {
		return cubeContextDimensions;
	}
	
	public void setCubeContextDimensions(Set<IDimension> cubeContextDimensions) {
		this.cubeContextDimensions = cubeContextDimensions;
	}
	
	@Override
	public TimeGranularity getOutputTimeGranularity() {
		return outputTimeGranularity;
	}
	
	public void setDistributionKeys(LinkedHashSet<IDimension> distributionKey) {
		this.distributionKeys = distributionKey;
	}

	@Override
	public LinkedHashSet<IDimension> getDistributionKeys() {
		return distributionKeys;
	}

	public void setRequestDataType(RequestDataType requestDataType) {
		this.requestDataType = requestDataType;
	}

	public void setOutputTimeGranularity(TimeGranularity outputTimeGranularity) {
		this.outputTimeGranularity = outputTimeGranularity;
	}
	
	public void setTable(Table table) {
		this.table = table;
	}
	
	@Override
	public Table getTable() {
		return table;
	}

	@Override
	public BinSource getBinSource() {
		return binSource;
	}

	public void setBinSource(BinSource binSource) {
		this.binSource = binSource;
	}

	/**
	 * Folds each field's hash in as result = 31 * result + h, with 0 for null; for example field
	 * hashes 5 then 7 give 31 * (31 * 1 + 5) + 7 = 1123. Every field is mutable, so changing one
	 * after storing the request in a hash-based collection changes its hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((binSource == null) ? 0 : binSource.hashCode());
		result = prime
				* result
				+ ((cubeContextDimensions == null) ? 0 : cubeContextDimensions
						.hashCode());
		result = prime * result
				+ ((dimensions == null) ? 0 : dimensions.hashCode());
		result = prime
				* result
				+ ((distributionKeys == null) ? 0 : distributionKeys.hashCode());
		result = prime * result + endTime;
		result = prime * result + ((filter == null) ? 0 : filter.hashCode());
		result = prime * result
				+ ((filterRequest == null) ? 0 : filterRequest.hashCode());
		result = prime * result
				+ ((measures == null) ? 0 : measures.hashCode());
		result = prime
				* result
				+ ((outputTimeGranularity == null) ? 0 : outputTimeGranularity
						.hashCode());
		result = prime * result
				+ ((paramerterMap_ == null) ? 0 : paramerterMap_.hashCode());
		result = prime * result
				+ ((requestDataType == null) ? 0 : requestDataType.hashCode());
		result = prime * result
				+ ((sortProperty == null) ? 0 : sortProperty.hashCode());
		result = prime * result + startTime;
		result = prime * result + ((table == null) ? 0 : table.hashCode());
		result = prime * result
				+ ((timeGranularity == null) ? 0 : timeGranularity.hashCode());
		result = prime * result
                + ((measureFilters == null) ? 0 : measureFilters.hashCode());
		return result;
	}

	/**
	 * Requires the exact same class, so a subclass instance never equals a Request. Object fields
	 * use equals, with null matching only null; requestDataType and both granularities are
	 * compared by reference.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Request other = (Request) obj;
		if (binSource == null) {
			if (other.binSource != null)
				return false;
		} else if (!binSource.equals(other.binSource))
			return false;
		if (cubeContextDimensions == null) {
			if (other.cubeContextDimensions != null)
				return false;
		} else if (!cubeContextDimensions.equals(other.cubeContextDimensions))
			return false;
		if (dimensions == null) {
			if (other.dimensions != null)
				return false;
		} else if (!dimensions.equals(other.dimensions))
			return false;
		if (distributionKeys == null) {
			if (other.distributionKeys != null)
				return false;
		} else if (!distributionKeys.equals(other.distributionKeys))
			return false;
		if (endTime != other.endTime)
			return false;
		if (filter == null) {
			if (other.filter != null)
				return false;
		} else if (!filter.equals(other.filter))
			return false;
		if (filterRequest == null) {
			if (other.filterRequest != null)
				return false;
		} else if (!filterRequest.equals(other.filterRequest))
			return false;
		if (measures == null) {
			if (other.measures != null)
				return false;
		} else if (!measures.equals(other.measures))
			return false;
		if (outputTimeGranularity != other.outputTimeGranularity)
			return false;
		if (paramerterMap_ == null) {
			if (other.paramerterMap_ != null)
				return false;
		} else if (!paramerterMap_.equals(other.paramerterMap_))
			return false;
		if (requestDataType != other.requestDataType)
			return false;
		if (sortProperty == null) {
			if (other.sortProperty != null)
				return false;
		} else if (!sortProperty.equals(other.sortProperty))
			return false;
		if (startTime != other.startTime)
			return false;
		if (table == null) {
			if (other.table != null)
				return false;
		} else if (!table.equals(other.table))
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
	 * Lists every field except measureFilters.
	 */
	@Override
	public String toString() {
	    return "Request [dimensions=" + dimensions + ", measures=" + measures + ", cubeContextDimensions="
                + cubeContextDimensions + ", filterRequest=" + filterRequest + ", startTime=" + startTime + ", endTime=" + endTime
                + ", filter=" + filter + ", sortProperty=" + sortProperty + ", requestDataType=" + requestDataType
                + ", timeGranularity=" + timeGranularity + ", outputTimeGranularity=" + outputTimeGranularity + ", distributionKeys="
                + distributionKeys + ", paramerterMap_=" + paramerterMap_ + ", table=" + table + ", binSource=" + binSource + "]";
	}

    @Override
    public List<MeasureFilterOperation> getMeasureFilters() {
        return measureFilters;
    }

    public void setMeasureFilters(List<MeasureFilterOperation> measureFilters) {
        this.measureFilters = measureFilters;
    }

	
}
