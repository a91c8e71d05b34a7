/*
 * Holds a filter request whose rows (FilterObjects) are OR-ed together, with each row holding
 * per-dimension single filters, plus a list of filter requests and a flag for a filter that can
 * match nothing. setFilterRequest keeps that list in step with the request: it reuses the
 * request's nested list if there is one, and otherwise wraps the request's rows in one new
 * request. multiplyFilters ANDs another filter into this one by pairing every row of each side and
 * merging conditions per dimension through mergeAndReduceForSameDimension. Pairs that contradict
 * are dropped, and if no pair survives the filter becomes invalid. Static factories build empty
 * filters and invalid ones.
 */
package com.welmerix.rubix.query;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.welmerix.rubix.configuration.ConfigFactory;
import com.welmerix.rubix.configuration.IGenericConfig;
import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.parameters.FilterObject;
import com.welmerix.rubix.parameters.FilterRequest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SubQueryFilter implements Serializable{

	private static final long serialVersionUID = 4472034010339866828L;
	private FilterRequest filterRequest;
	private List<FilterRequest> filterRequests;
	/**
	 * Set when a multiplication leaves no row or by newInvalidFilter(); once true, multiplyFilters
	 * returns at once, so the flag never resets there, and equals/hashCode take it into account.
	 */
	private boolean invalidFilter = false;

	public SubQueryFilter(FilterRequest filterRequest) {
		setFilterRequest(filterRequest);
	}
	
	public List<FilterRequest> getFilterRequests() {
		return filterRequests;
	}

	public void setFilterRequests(List<FilterRequest> filterRequests) {
		this.filterRequests = filterRequests;
	}

	public FilterRequest getFilterRequest() {
		return filterRequest;
	}


	/**
	 * With a null request only the field is replaced and filterRequests keeps its old list.
	 * Example: a request with two rows and no nested list gives filterRequests one new request
	 * over a fresh collection holding those two rows.
	 */
	public void setFilterRequest(FilterRequest filterRequest) {
		
		this.filterRequest = filterRequest;
		
		if(filterRequest != null) {
			
			if(filterRequest.getFilterRequests() == null) {
				Collection<FilterObject> filters = FilterObject.newFilterObjectCollection();
				filters.addAll(filterRequest.getFilters());
				FilterRequest tempFilterRequest = new FilterRequest(filters, filterRequest.getGenericDimensions());
				setFilterRequests(Lists.newArrayList(tempFilterRequest));
			} else {
				setFilterRequests(filterRequest.getFilterRequests());
			}
			
		}
	}
	
	/**
	 * Leaves filterRequests untouched, so after this call it may no longer match filterRequest.
	 */
	public void setFilterRequestOnly(FilterRequest filterRequest) {
		this.filterRequest = filterRequest;		
	}
	
	
	/**
	 * Multiplies (ANDs) this sub query filter with the given one, where each sub query filter
	 * represents a disjunction of filter rows. Every row of this filter is combined with every
	 * row of the source filter; rows whose conditions contradict each other are dropped.
	 * @param srcFilter
	 */
	public void multiplyFilters(SubQueryFilter srcFilter) {
		if (srcFilter == null)
			return;
		if(srcFilter.getFilterRequest() == null)
			return;
		// A filter ANDed with an equal one is unchanged.
		if(equals(srcFilter))
			return;
		// An invalid side absorbs the product: if either side matches nothing, so does the result.
		if(invalidFilter)
			return;
		if(srcFilter.isInvalidFilter()) {
			invalidFilter = true;
			return;
		}
		// Used only for its fresh, empty row collection, which collects the product rows.
		SubQueryFilter tempFilter = newEmptyFilter();
		Collection<FilterObject> srcFilterList = srcFilter.getFilterRequest().getFilters();
		Set<IGenericDimension> srcFilterDimensions = srcFilter.getFilterRequest().getGenericDimensions();  
		
		// With nothing on this side, the product is just the source's rows; setFilterRequest also
		// rebuilds filterRequests from them.
		if(filterRequest == null)
		{
			setFilterRequest(new FilterRequest(srcFilterList, srcFilterDimensions));	
			return;			
		}
		
		if(filterRequest.getFilters() == null || filterRequest.getFilters().isEmpty())
		{
		    setFilterRequest(new FilterRequest(srcFilterList, srcFilterDimensions));
			return;
		}
		
		// An empty source leaves this filter as it is.
		if(srcFilterList == null || srcFilterList.size() == 0)
		{			
			return;
		}

		Collection<FilterObject> tempSubQueryFilter = tempFilter.getFilterRequest().getFilters();
		// Product rows may mention dimensions from either side, so the result carries the union.
		Set<IGenericDimension> filterGenericDimensions = Sets.union(filterRequest.getGenericDimensions(), srcFilter.getFilterRequest().getGenericDimensions());
		/*
		 * if the dimensions of the two filters doesn't have any common 
		 * dimensions, only merge is enough.
		 */
		boolean isMergingDisjointDimensions = Sets.intersection(filterRequest.getGenericDimensions(), srcFilter.getFilterRequest().getGenericDimensions()).isEmpty();  
						    
		for(FilterObject thisFilterObject: filterRequest.getFilters()) {
			
			Map<IGenericDimension, Collection<FilterObject.SingleFilter>> filterMap = thisFilterObject.getSingleFilters();
			
			for(FilterObject srcFilterObject: srcFilterList) {

				Map<IGenericDimension, Collection<FilterObject.SingleFilter>> srcFilterMap = srcFilterObject.getSingleFilters();
				Map<IGenericDimension, Collection<FilterObject.SingleFilter>> filterRow = new HashMap<IGenericDimension, Collection<FilterObject.SingleFilter>>();
				
				// Rows are merged without any conflict checks; this row's entries go in last, so
				// they win on any key both maps share.
				if(isMergingDisjointDimensions) {
					filterRow.putAll(srcFilterMap);
					filterRow.putAll(filterMap);
				} else {

					boolean skipRow = false;
					// A pair where both rows are empty produces no product row.
					if((filterMap == null || filterMap.size() == 0) && (srcFilterMap == null || srcFilterMap.size() == 0)) {
						skipRow = true;
					} else {
						if(filterMap == null || filterMap.size() == 0) {
							filterRow.putAll(srcFilterMap);
						} else {
							if(srcFilterMap == null || srcFilterMap.size() == 0) {
								filterRow.putAll(filterMap);
							} else {
								// Dimensions in both rows are reduced to one condition list; the
								// first contradiction ends the loop and drops the whole pair.
								for(IGenericDimension dimension : filterMap.keySet()) {
									if(srcFilterMap.containsKey(dimension)) {
										Collection<FilterObject.SingleFilter> srcSingleFilterList = srcFilterMap.get(dimension);
										Collection<FilterObject.SingleFilter> thisSingleFilterList = filterMap.get(dimension);
										Collection<FilterObject.SingleFilter> resultSingleFilterList = FilterObject.newSingleFilterCollection();
										resultSingleFilterList.addAll(srcSingleFilterList);
										resultSingleFilterList.addAll(thisSingleFilterList);
										resultSingleFilterList = mergeAndReduceForSameDimension(resultSingleFilterList);
										if(resultSingleFilterList == null) {
											/*
											 * Contradicting conditions on the same dimension, the row can never match.
											 */
											skipRow = true;
											break;
										}
										filterRow.put(dimension, resultSingleFilterList);
									} else {
										/*
										 * dimension present only in this filter.
										 */
										filterRow.put(dimension, filterMap.get(dimension));
									}
								}
							}
						}
					}
					
					if(skipRow) continue; //when 1st filter has misdn = 1 and 2nd has misdn = 2 
				}
				
				FilterObject tempFilterObject = new FilterObject();
				
				//dimension that are present only in srcFilterList.
				for(IGenericDimension dimension : srcFilterMap.keySet()) {
					if(!filterRow.containsKey(dimension)) {
						filterRow.put(dimension, srcFilterMap.get(dimension));
					}					
				}
				
				tempFilterObject.setSingleFilters(filterRow);
				tempSubQueryFilter.add(tempFilterObject);
			}
		}
		
		// No row survived: nested requests and dimensions are cleared and the filter is marked
		// invalid. Otherwise the product rows replace this request's rows with the union of
		// dimensions, and the source's filterRequests are appended to this list.
		if(tempSubQueryFilter.size() == 0) {
			filterRequest.setFilterRequests(new ArrayList<FilterRequest>());
			filterRequest.setFilters(tempSubQueryFilter, Sets.<IGenericDimension>newHashSet());
			invalidFilter = true;
		} else {
			filterRequest.setFilters(tempSubQueryFilter, filterGenericDimensions);
			filterRequests.addAll(srcFilter.getFilterRequests());			
		}
	}
	
	/**
	 * This method does the operation "AND" of all the filters present for
	 * same dimension
	 * for example : MisDN EQ 1 AND MisDN NEQ 2 AND MisDN EQ 1 AND MisDN NEQ 3 AND MisDN EQ 1
	 * this behave as similar to MisDN EQ 1
	 * Returns null when the filters contradict each other.
	 */
	private Collection<FilterObject.SingleFilter> mergeAndReduceForSameDimension(
			Collection<FilterObject.SingleFilter> filters) {
		List<FilterObject.SingleFilter> tempFilters = new ArrayList<FilterObject.SingleFilter>();
		tempFilters.addAll(filters);
		Collection<FilterObject.SingleFilter> resultSet = FilterObject.newSingleFilterCollection();
		
		//EQ filters will be sorted first.
		Collections.sort(tempFilters, FilterObject.SINGLEFILTER_SORT_ON_EQUAL_CONDITION);
		
		// A condition whose getBoolean() is true counts as an equality. The first equality value
		// is kept, and repeats of it are dropped; a later equality with another value, or an
		// inequality on that value, returns null. Inequalities are kept only while no equality has
		// been seen. Example: EQ 1, EQ 1, NEQ 3 gives [EQ 1]; NEQ 3, NEQ 4 gives both; EQ 1, NEQ 1
		// gives null.
		Integer equalConditionValue = null; 
		for(FilterObject.SingleFilter filter : tempFilters) {
			if(filter.getCondition().getBoolean()) {
				if(equalConditionValue == null) {
					equalConditionValue = filter.getValue();
					resultSet.add(filter);
				} else if(!filter.getValue().equals(equalConditionValue)) {
					return null;
				}
			} else {
				if(equalConditionValue == null) {
					resultSet.add(filter);
				} else if(filter.getValue().equals(equalConditionValue)) {
					return null;
				} 
			} 
		}
		return resultSet;
	}

	/**
	 * ORs the other filter's rows into this one. When this side has no request it takes the
	 * other's request object itself, and filterRequests is not updated in either case.
	 */
	public void addAll(SubQueryFilter filter) {
		if(filter == null) return;
		if(filter.getFilterRequest() == null) return;
		if (filterRequest == null) {
			filterRequest = filter.getFilterRequest();
		} else {
			filterRequest.getFilters().addAll(filter
					.getFilterRequest().getFilters());
		}
	}

	/**
	 * Requires a non-null filterRequest.
	 */
	public void add(FilterObject filterObject) {
		filterRequest.getFilters().add(filterObject);
	}

	public static SubQueryFilter newEmptyFilter() {
		FilterRequest filterRequest = FilterRequest.newEmptyFilterRequest();
		return new SubQueryFilter(filterRequest);
	}
	
	public static SubQueryFilter newInvalidFilter() {
		FilterRequest filterRequest = FilterRequest.newEmptyFilterRequest();
		SubQueryFilter filter = new SubQueryFilter(filterRequest);
		filter.invalidFilter = true;
		return filter;
	}

	/**
	 * Builds one row with a single EQUAL Integer.MAX_VALUE condition for the generic dimension of
	 * each given dimension. Annotated dimensions are replaced by their annotator's input
	 * dimensions. The invalidFilter flag is not set here.
	 */
	public static SubQueryFilter newInvalidFilter(Collection<IDimension> dimensions) {
		Map<IDimension, IGenericDimension> dimensionToGenericDimensionMap = ConfigFactory.getInstance().getBean(IGenericConfig.class).getDimensionToGenericDimensionMap();
		
		FilterObject filterObject = new FilterObject();
		Map<IGenericDimension, Collection<FilterObject.SingleFilter>> filters = new HashMap<IGenericDimension, Collection<FilterObject.SingleFilter>>();
				
		for (IDimension dim : dimensions) {
			
			if (dim.getAnnotator() != null) {
				Set<IDimension> basicDims = dim.getAnnotator()
						.getInputDimensions();
				for (IDimension basicDim : basicDims) {
					FilterObject.SingleFilter singleFilter = getSingleFilter(filterObject,
							dimensionToGenericDimensionMap.get(basicDim),
							Integer.MAX_VALUE, FilterObject.Condition.EQUAL);
					filters.put(dimensionToGenericDimensionMap.get(basicDim),
							FilterObject.newSingleFilterCollection(singleFilter));
				}
			} else {
				FilterObject.SingleFilter singleFilter = getSingleFilter(filterObject,
						dimensionToGenericDimensionMap.get(dim),
						Integer.MAX_VALUE, FilterObject.Condition.EQUAL);
				filters.put(dimensionToGenericDimensionMap.get(dim),
						FilterObject.newSingleFilterCollection(singleFilter));
			}
		}	
			
		filterObject.setSingleFilters(filters);
		FilterRequest filterRequest = new FilterRequest(FilterObject.newFilterObjectCollection(filterObject), filterObject.getDimensions());
		return new SubQueryFilter(filterRequest);
	}
	
	private static FilterObject.SingleFilter getSingleFilter(
			FilterObject filterObject, 
			IGenericDimension dim,
			Integer value, 
			FilterObject.Condition condition) {
		
		// SingleFilter is an inner class, so it must be created through an owning FilterObject
		// instance.
		FilterObject.SingleFilter singleFilter = filterObject.new SingleFilter();
		singleFilter.setValue(value);
		singleFilter.setCondition(condition);
		return singleFilter;
	}
		
	public boolean isInvalidFilter() {
			return invalidFilter;
	}
	
	
	@Deprecated
	public Collection<Map<IDimension, Integer>> getSubQueryFilter() {
		// Returns null when there is no request.
		if(filterRequest != null)
			return filterRequest.getLegacyFilterMap();
		return null;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((filterRequest == null) ? 0 : filterRequest.hashCode());
		// 1231 and 1237 match Boolean.hashCode for true and false; filterRequests takes no part in
		// hashing or equality.
		result = prime * result + ((invalidFilter) ? 1231 : 1237);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SubQueryFilter other = (SubQueryFilter) obj;
		if (filterRequest == null) {
			if (other.filterRequest != null)
				return false;
		} else if (!filterRequest.equals(other.filterRequest))
			return false;
		return invalidFilter == other.invalidFilter;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("SubQueryFilter [filterRequest=");
		builder.append(filterRequest);
		builder.append(", invalidFilter=");
		builder.append(invalidFilter);
		builder.append("]");
		return builder.toString();
	}
	
}
