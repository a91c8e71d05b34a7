/*
 * Holds a request's filter groups, each a FilterObject mapping generic dimensions to EQUAL or
 * NOT_EQUAL value conditions, with an optional bloom filter, plus a cached union of the filtered
 * dimensions and optional nested child requests. The dimension set is either passed in by the
 * caller or rebuilt from the filters by computeDimensions, which the getters also run lazily when
 * it is null. copy rebuilds the conditions while dropping skipped dimensions, and recurses into
 * the children. writeExternal and readExternal must walk the dimensions in the same LinkedHashSet
 * order, because only per-dimension counts are written, not the dimension keys themselves. Static
 * factories and deprecated getters convert to and from flat dimension-to-value maps.
 */
package com.welmerix.rubix.parameters;

import com.welmerix.rubix.cds.ByteBuffer;
import com.welmerix.rubix.configuration.ConfigFactory;
import com.welmerix.rubix.configuration.IGenericConfig;
import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.parameters.FilterObject.BloomFilter;
import com.welmerix.rubix.parameters.FilterObject.Condition;
import com.welmerix.rubix.parameters.FilterObject.SingleFilter;
import com.welmerix.rubix.query.IGenericDimension;
import com.welmerix.rubix.util.Utility;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

public class FilterRequest implements Externalizable {

    private static final long serialVersionUID = -3558873240402766322L;
    
    /**
     * Nested child requests: when non-null, setBloomFilter works on them instead of this request's
     * own filters, and copy copies them. writeExternal does not write them; readExternal sets an
     * empty list only when the stored filter count is zero.
     */
    private List<FilterRequest> filterRequests;
    
    /**
     * Resolved once, when the class loads, from the configuration bean. Only
     * getFilterRequestFromLegacyMap uses it; a dimension missing from the map becomes a null key
     * there.
     */
    private static final Map<IDimension, IGenericDimension> dimensionToGenericDimensionMap = ConfigFactory.getInstance().getBean(IGenericConfig.class).getDimensionToGenericDimensionMap();
    
    private Collection<FilterObject> filters;

	/**
	 * Cached union of the dimensions used by the filters; volatile so that a lazily built set is
	 * seen by other threads. It is not updated if the filters collection is changed afterwards.
	 */
	private volatile Set<IGenericDimension> filterGenericDimensions;
	
	/**
	 * No-argument constructor needed for Externalizable; filters stays null until readExternal or
	 * setFilters fills it.
	 */
	public FilterRequest() {
	}
    
	@Deprecated
	public FilterRequest(Collection<FilterObject> filters) {
		// Passes a throwaway empty set so the two-argument constructor's null check passes;
		// computeDimensions then replaces it with the set built from filters.
		this(filters, new HashSet<IGenericDimension>()); //As we are recomputing the dimensions
		computeDimensions();
	}
	
	/**
	 * Both arguments are required and stored by reference, so the caller's set is shared and is
	 * assumed to match the dimensions in filters.
	 */
	public FilterRequest(Collection<FilterObject> filters, Set<IGenericDimension> genericDimensions) {
		if (filters == null) {
			throw new RuntimeException("filters cannot be null!");
		}
		
		if (genericDimensions == null)
			throw new RuntimeException("filterGenericDimensions cannot be null!");
		
		this.filters = filters;
		this.filterGenericDimensions = genericDimensions;
	}
    
    public static FilterRequest newEmptyFilterRequest() {
    	return new FilterRequest(FilterObject.newFilterObjectCollection(), new HashSet<IGenericDimension>());
    }
    
    public Collection<FilterObject> getFilters() {
        return filters;
    }

    @Deprecated
    public void setFilters(Collection<FilterObject> filters) {
    	setFilters(filters, new HashSet<IGenericDimension>());
    	computeDimensions(); //As we are ignoring setting the filterGenericDimensions
    }
    
    /**
     * Unlike the constructor this makes no null checks; a null dimension set is rebuilt later by
     * the getters.
     */
    public void setFilters(Collection<FilterObject> filters, Set<IGenericDimension> filterGenericDimensions) {
    	 this.filters = filters;
    	 this.filterGenericDimensions = filterGenericDimensions;
    }

    public List<FilterRequest> getFilterRequests() {
		return filterRequests;
	}

	public void setFilterRequests(List<FilterRequest> filterRequests) {
		this.filterRequests = filterRequests;
	}
    
    /**
     * Counts as empty when filters is null or empty, or when no non-null FilterObject has a
     * non-empty single-filter map; a FilterObject holding only a bloom filter still counts as
     * empty.
     */
    public boolean isEmptyOrNullFilter() {
        if (filters == null || filters.size() == 0)
            return true;

        for (FilterObject filterObject : filters) {
            if(filterObject != null){
                Map<IGenericDimension, Collection<SingleFilter>> singleFilters = filterObject.getSingleFilters();
                if(singleFilters != null && singleFilters.size() > 0){
                    return false;
                }
            }

        }
        return true;
    }
    
	
    /**
     * Constructs a copy of this {@link FilterRequest} object.
     */
	public FilterRequest copy() {
	  return copy(null);
	}
	
	/**
     * Constructs a copy of this {@link FilterRequest} object for the conditions not involving any of the specified dimensions.
     */
	public FilterRequest copy(Set<IDimension> skipDimensions) {
	  // A null skip set means nothing is skipped.
	  if(skipDimensions == null){
	    skipDimensions = new HashSet<IDimension>();
	  }
	  Collection<FilterObject> newFilterObjects = FilterObject.newFilterObjectCollection();
	  // Stays null when filters is null, so copy then returns null rather than an empty request.
	  FilterRequest filterRequest = null;
	  if (filters != null) {
		  for (FilterObject filterObject : filters) {
			  FilterObject newFilterObject = new FilterObject();
			  Map<IGenericDimension, Collection<SingleFilter>> newSingleFerMap = new HashMap<IGenericDimension, Collection<SingleFilter>>();
			  for (IGenericDimension dimension : filterObject.getSingleFilters().keySet()) {
			    // The skip set holds IDimension values, so each generic dimension is compared
			    // through getIDimension.
			    if(skipDimensions.contains(dimension.getIDimension())){
			      continue;
			    }
			    Collection<SingleFilter> oldSingleFilters = filterObject.getSingleFilters().get(dimension);
			    Collection<SingleFilter> newSingleFilters = FilterObject.newSingleFilterCollection();
			    for (SingleFilter oldSingleFilter : oldSingleFilters) {
			            // Rebuilt from value and condition as an inner instance of the source
			            // FilterObject, so the copy holds new SingleFilter objects.
			            SingleFilter newSingleFilter = filterObject.new SingleFilter(oldSingleFilter.getValue(),
			                    oldSingleFilter.getCondition());
			            newSingleFilters.add(newSingleFilter);			            
			        }
					newSingleFerMap.put(dimension, newSingleFilters);
		        }
			  newFilterObject.setSingleFilters(newSingleFerMap);
			  
			  BloomFilter oldBloomFilter = filterObject.getBloomFilter();
			  // The bloom filter is kept unless its compressed dimension is in the skip set; its
			  // buffer is passed through duplicate().
			  if (oldBloomFilter != null && !skipDimensions.contains(oldBloomFilter.getCompressedDimension())) {
			      BloomFilter newBloomFilter = filterObject.new BloomFilter(oldBloomFilter.getCompressedDimension(), oldBloomFilter.getFilterDimension(), oldBloomFilter.getValue().duplicate());
			      newFilterObject.setBloomFilter(newBloomFilter);
			    }
			  // A FilterObject whose getDimensions is null or empty after skipping is dropped, so
			  // groups that only constrained skipped dimensions disappear.
			  if(!Utility.isNullOrEmpty(newFilterObject.getDimensions())){
				  newFilterObjects.add(newFilterObject);
			  }
		   }
		  
		    // Works on a copy of the cached set, so removing skipped dimensions leaves this
		    // request unchanged.
		    Set<IGenericDimension> filterDimensions = new HashSet<IGenericDimension>(getGenericDimensions());
		    Iterator<IGenericDimension> iterator = filterDimensions.iterator();
		    while(iterator.hasNext()){
		      if(skipDimensions.contains(iterator.next().getIDimension())){
		        iterator.remove();
		      }
		    }
		    filterRequest = new FilterRequest(newFilterObjects, filterDimensions);
		    if (filterRequests != null) {
				List<FilterRequest> requests = new ArrayList<FilterRequest>();
				for(FilterRequest innerFilterRequest : filterRequests) {
					// Children are copied with the same skip set.
					requests.add(innerFilterRequest.copy(skipDimensions));
				}
				filterRequest.setFilterRequests(requests);
			}
	  }
	  return filterRequest;
	}
	
	/**
	 * Each legacy map becomes one FilterObject with a single EQUAL condition per dimension; e.g.
	 * [{A:3, B:5}] gives {gA:[=3], gB:[=5]} with dimensions {gA, gB}. The outer request and its
	 * single child share the same filterObjects collection and dimension set, and because a child
	 * list is set, setBloomFilter on the result acts on that child.
	 */
	public static FilterRequest getFilterRequestFromLegacyMap(Collection<Map<IDimension, Integer>> filtersCollection) {
		Collection<FilterObject> filterObjects = FilterObject.newFilterObjectCollection();
		Set<IGenericDimension> filterDimensions = new HashSet<IGenericDimension>();
		if (filtersCollection != null) {
	        for (Map<IDimension, Integer> filter : filtersCollection) {
	        	FilterObject filterObject = new FilterObject();
	        	Map<IGenericDimension, Collection<SingleFilter>> singleFilterMap = new HashMap<IGenericDimension, Collection<SingleFilter>>();
	            for (IDimension dimension : filter.keySet()) {
	            	SingleFilter singleFilter = filterObject.new SingleFilter();
	            	singleFilter.setValue(filter.get(dimension));
	            	singleFilter.setCondition(Condition.EQUAL);
	            	singleFilterMap.put(dimensionToGenericDimensionMap.get(dimension), FilterObject.newSingleFilterCollection(singleFilter));
	            	filterDimensions.add(dimensionToGenericDimensionMap.get(dimension));
	            }
	            filterObject.setSingleFilters(singleFilterMap);
	            filterObjects.add(filterObject);
	        }
	    }
		FilterRequest filterRequest = new FilterRequest(filterObjects, filterDimensions);
		ArrayList<FilterRequest> filterRequests = new ArrayList<FilterRequest>();
		filterRequests.add(new FilterRequest(filterObjects, filterDimensions));
		filterRequest.setFilterRequests(filterRequests);
		return filterRequest;
	}
	
	/**
	 * Unlike the legacy variant, this sets no child request. Each value is cast to Integer, so any
	 * other value type throws ClassCastException. The dimension set is the union of each
	 * FilterObject's getDimensions.
	 */
	public static FilterRequest getFilterRequestFromMap(Collection<Map<IGenericDimension, Object>> filtersCollection) {
		Collection<FilterObject> filterObjects = FilterObject.newFilterObjectCollection();
		Set<IGenericDimension> filterGenericDimensions = new HashSet<IGenericDimension>();
		if (filtersCollection != null) {
	        for (Map<IGenericDimension, Object> filter : filtersCollection) {
	        	FilterObject filterObject = new FilterObject();
	        	Map<IGenericDimension, Collection<SingleFilter>> singleFilterMap = new HashMap<IGenericDimension, Collection<SingleFilter>>();
	            for (IGenericDimension dimension : filter.keySet()) {
	            	SingleFilter singleFilter = filterObject.new SingleFilter();
	            	singleFilter.setValue((Integer) filter.get(dimension));
	            	singleFilter.setCondition(Condition.EQUAL);
	            	singleFilterMap.put(dimension, FilterObject.newSingleFilterCollection(singleFilter));
	            }
	            filterObject.setSingleFilters(singleFilterMap);
	            filterObjects.add(filterObject);
	            filterGenericDimensions.addAll(filterObject.getDimensions());
	        }
	    }
		return new FilterRequest(filterObjects, filterGenericDimensions);
	}
	
	/**
	 * Flattens each FilterObject into one map that keeps only the first condition's value per
	 * dimension and discards the condition; e.g. {g:[!=4, =7]} becomes {d:4}. Dimensions with null
	 * or empty lists are left out.
	 */
	@Deprecated
	public Collection<Map<IDimension, Integer>> getLegacyFilterMap() {
		Collection<Map<IDimension, Integer>> legacyFiltersCollection = new ArrayList<Map<IDimension,Integer>>();
		if (filters != null) {
			for (FilterObject filterObject : filters) {
				Map<IDimension, Integer> filterMap = new HashMap<IDimension, Integer>();
				Map<IGenericDimension, Collection<SingleFilter>> singleFiltersMap = filterObject.getSingleFilters();
				for (IGenericDimension dimension : singleFiltersMap.keySet()) {
					Collection<SingleFilter> singleFiltersList = singleFiltersMap.get(dimension);
					if (singleFiltersList != null && singleFiltersList.size() > 0) {
						for(SingleFilter singleFilter : singleFiltersList) {
							filterMap.put(dimension.getIDimension(), singleFilter.getValue());
							break; //Break on finding first element as legacy map does not support multiple filter on same dimension
						}
					}
				}
				legacyFiltersCollection.add(filterMap);
			}
		}
		return legacyFiltersCollection;
	}
	
	/**
	 * Same flattening as getLegacyFilterMap, but the keys stay generic dimensions.
	 */
	@Deprecated
	public Collection<Map<IGenericDimension, Object>> getFilterMap() {
		Collection<Map<IGenericDimension, Object>> legacyFiltersCollection = new ArrayList<Map<IGenericDimension,Object>>();
		if (filters != null) {
			for (FilterObject filterObject : filters) {
				Map<IGenericDimension, Object> filterMap = new HashMap<IGenericDimension, Object>();
				Map<IGenericDimension, Collection<SingleFilter>> singleFiltersMap = filterObject.getSingleFilters();
				for (IGenericDimension dimension : singleFiltersMap.keySet()) {
					Collection<SingleFilter> singleFiltersList = singleFiltersMap.get(dimension);
					if (singleFiltersList != null && singleFiltersList.size() > 0) {
						for(SingleFilter singleFilter : singleFiltersList) {
							filterMap.put(dimension, singleFilter.getValue());
							break; //Break on finding first element as legacy map does not support multiple filter on same dimension
						}
					}
				}
				legacyFiltersCollection.add(filterMap);
			}
		}
		return legacyFiltersCollection;
	}


	/**
	 * Compares underlying IDimension values through getDimensions, which builds a new set on every
	 * call.
	 */
	public boolean hasFilterOnDimension(IDimension dimension) {
		return getDimensions().contains(dimension);
	}
	
	public Set<IDimension> getDimensions() {
		if (filterGenericDimensions == null)
			computeDimensions();
		
		Set<IDimension> filterDimensions = new HashSet<IDimension>();
		for (IGenericDimension genericDimension : filterGenericDimensions) {
			filterDimensions.add(genericDimension.getIDimension());
		}
		return filterDimensions;
	}

	public Set<IGenericDimension> getGenericDimensions() {
		if (filterGenericDimensions == null)
			computeDimensions();
		
		return filterGenericDimensions;
	}
	
	/**
	 * Iterates filters, so filters must be non-null here.
	 */
	private void computeDimensions() {
		filterGenericDimensions = new HashSet<IGenericDimension>();
		for(FilterObject filter : filters) {
			for(IGenericDimension dimension : filter.getDimensions()) {
				filterGenericDimensions.add(dimension);
			}
		}
	}

	/**
	 * When child requests exist, the call goes only to them. Otherwise, in each FilterObject it
	 * finds the first dimension whose IDimension is the same instance (==) as compressedDimension
	 * and that validateForBloomFilter accepts for dimensionValue. It attaches a bloom filter using
	 * a duplicate() of the buffer, and the break limits this to one per FilterObject.
	 */
	public void setBloomFilter(IDimension compressedDimension, Integer dimensionValue, IDimension bloomFilterDimension,
			ByteBuffer bloomFilterBuffer) {
	    if(filterRequests != null) {
	    	for(FilterRequest filterRequest : filterRequests)
	    		filterRequest.setBloomFilter(compressedDimension, dimensionValue, bloomFilterDimension, bloomFilterBuffer);
	    	return;
	    }
	    for(FilterObject filterObject : filters) {
	    	for(IGenericDimension genDim : filterObject.getDimensions())
	    		if(genDim.getIDimension() == compressedDimension && filterObject.validateForBloomFilter(genDim, dimensionValue)) {
	    			filterObject.setBloomFilter(filterObject.new BloomFilter(compressedDimension, bloomFilterDimension, bloomFilterBuffer.duplicate()));
	    			break;
	    		}
	    }
	    return;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((filters == null) ? 0 : filters.hashCode());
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
		FilterRequest other = (FilterRequest) obj;
		if (filters == null) {
			if (other.filters != null)
				return false;
		} else if (!filters.equals(other.filters))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Reports only the number of filter groups.
		return new StringBuilder().append("FilterRequest").append(" [filters size =").append(filters.size()).append("]").toString();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// Layout: an int group count; if it is zero nothing else is written. Otherwise the ordered
		// dimension set follows, then, for each group and each dimension in that order, an int
		// condition count and a (byte condition, int value) pair per condition. For example, the
		// group {g1:[=5]} with dimensions [g1, g2] writes 1, set, 1, 1, 5, 0.
		out.writeInt(filters.size());
		if (filters.size() == 0)	
			return;

		// A LinkedHashSet fixes the iteration order, and that same object is written and iterated,
		// so the reader rebuilds the groups in the same order.
		LinkedHashSet<IGenericDimension> genericDimensions = new LinkedHashSet<IGenericDimension>(getGenericDimensions());
		out.writeObject(genericDimensions);
		
		for(FilterObject filter : filters) {
			Map<IGenericDimension, Collection<SingleFilter>> singleFiltersMap = filter.getSingleFilters();
			for(IGenericDimension dimension : genericDimensions) {
				Collection<SingleFilter> singleFilters = singleFiltersMap.get(dimension);
				// A missing or empty list writes 0, so the reader skips that dimension.
				if (CollectionUtils.isEmpty(singleFilters)) {
					out.writeInt(0);
					continue;
				}
				out.writeInt(singleFilters.size());
				for(int i = 0; i < singleFilters.size(); i++) {
					// Indexed access casts the collection to List, so each condition collection
					// must be a List.
					SingleFilter singleFilter = ((List<SingleFilter>) singleFilters).get(i);
					switch (singleFilter.getCondition()) {
					case EQUAL:
						// Condition codes are 1 for EQUAL and 0 for NOT_EQUAL, decoded the same
						// way in readExternal.
						out.write(1);
						break;
					case NOT_EQUAL:
						out.write(0);
						break;
					}
					out.writeInt(singleFilter.getValue());
				}
			}
		}
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// A zero count resets everything to empty, including the child list; otherwise
		// filterRequests is left as it was, which is null on a fresh instance.
		int size = Integer.valueOf(in.readInt());
		if (size == 0){
		  filterGenericDimensions = new HashSet<IGenericDimension>();
		  filters = FilterObject.newFilterObjectCollection();
		  filterRequests = new ArrayList<FilterRequest>();
			return;
	
		}
		// The cast relies on writeExternal having written a LinkedHashSet, whose order drives the
		// loop below.
		LinkedHashSet<IGenericDimension> genericDimensions = (LinkedHashSet<IGenericDimension>) in.readObject();
		this.filterGenericDimensions = genericDimensions;
		Collection<FilterObject> filterObjects = FilterObject.newFilterObjectCollection();
		for(int i = 0; i < size; i++) {
			FilterObject filterObject = new FilterObject();
			// Sized so that all dimensions fit without rehashing at the default 0.75 load factor;
			// e.g. 3 dimensions give (int)(3/0.75)+1 = 5.
			Map<IGenericDimension, Collection<SingleFilter>> singleFiltersMap = new HashMap<IGenericDimension, Collection<SingleFilter>>((int) (genericDimensions.size() / 0.75)+1);
			for(IGenericDimension genericDimension : genericDimensions) {
				int singleFilterSize =  in.readInt();
				// Dimensions with a zero count are left out of the map instead of being mapped to
				// empty collections, so an empty list does not survive a round trip.
				if(singleFilterSize > 0){
					Collection<SingleFilter> singleFilters = FilterObject.newSingleFilterCollection();
					for(int k = 0; k < singleFilterSize; k++) {
						SingleFilter filter = filterObject.new SingleFilter();
						switch (in.read()) {
						case 0:
							filter.setCondition(Condition.NOT_EQUAL);
							break;
						case 1:
							filter.setCondition(Condition.EQUAL);
							break;
						}
						filter.setValue(in.readInt());
						singleFilters.add(filter);
					}
					singleFiltersMap.put(genericDimension, singleFilters);
				}
			}
			filterObject.setSingleFilters(singleFiltersMap);
			filterObjects.add(filterObject);
		}
		filters = filterObjects;
	}
}
