package com.welmerix.rubix.filter;

import com.welmerix.rubix.query.remote.flex.NameValue;
import com.welmerix.rubix.query.remote.flex.ResponseFilter;
import com.welmerix.rubix.search.SearchRequest;
import com.welmerix.rubix.user.management.pojo.UserInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Wraps a Filter and exposes its fields through delegating accessors. Every accessor reads the
 * wrapped Filter, so an instance built with a null Filter throws on any property call.
 */
public class FilterVO implements Serializable{
	
	private Filter filter;
	
	/**
	 * Persistence set/get property
	 */
	public int getId() {
		return filter.getId();
	}

	public void setId(int id) {
		filter.setId(id);
	}
	
	/**
	 * default ctor
	 */
	public FilterVO()
	{
	    filter = new Filter();
	}

	
	/*
	 *  ctor with Filter instance
	 */
	public FilterVO(Filter filter) {
		this.filter = filter;
	}
	
	/**
	 * Returns internal filter object 
	 */
	Filter getFilter() {
	    return this.filter;
	}
	
	/**
	 * Returns module id
	 * ModuleId would be a service/app/dashboard name to which filter is associated
	 */
	public String getModuleId() {
		return filter.getModuleId();
	}
	
	/**
	 *  Sets module id
	 *  ModuleId would be a service/app/dashboard name to which filter is associated
	 * @param moduleId
	 */
	public void setModuleId(String moduleId) {
		filter.setModuleId(moduleId);
	}
	
	/**
	 *  Returns name of the filter
	 * @return name of the filter
	 */
	public String getName() {
		return filter.getName();
	}
	
	/**
	 * Sets name of the filter
	 * @param name name of the filter
	 */
	public void setName(String name) {
		filter.setName(name);
	}
	
	/**
	 * @return Returns owner user of the filter
	 */
	public UserInfo getUser() {
		return filter.getUser();
	}
	
	/**
	 * Sets owner user of the filter
	 * @param user owner user of the filter
	 */
	public void setUser(UserInfo user) {
		filter.setUser(user);
	}
	
	/**
	 * @return Description of the filter
	 */
	public String getDescription() {
		return filter.getDescription();
	}
	
	/**
	 * Sets description
	 * @param description description of the filter
	 */
	public void setDescription(String description) {
		filter.setDescription(description);
	}

	/**
	 * Returns filter settings
	 */
	public List<List<NameValue>> getFilterMap() {
		// Always returns a new outer list, and an empty one when no map is stored. Each row is an
		// Arrays.asList view over the stored array, so set() on a row writes into the filter,
		// while add() or remove() throws UnsupportedOperationException.
		List<List<NameValue>> nameVal = new ArrayList<List<NameValue>>();
		if(filter.getFilterMap() == null) return nameVal;
		for(NameValue[] currRow : filter.getFilterMap()) {
			nameVal.add(Arrays.asList(currRow));
		}
		return nameVal;
	}

	/**
	 * Sets filter settings
	 * @param filterMap the filterMap to set
	 */
	public void setFilterMap(List<List<NameValue>> filterMap) {
		// The argument must not be null, because size() is called on it. An empty list is stored
		// as a zero-length array and reads back as an empty list, the same as a null map.
		filter.setFilterMap(convertToStringArray(filterMap));
	}
	
	/**
	 * Converts filter parameters to NameValue array
	 * @param filterMap 
	 */
	private NameValue[][] convertToStringArray(List<List<NameValue>> filterMap)
	{
		// Rows keep their own lengths. For example, [[a, b], [c]] becomes NameValue[2][] with rows
		// of length 2 and 1.
		NameValue[][] filters = new NameValue[filterMap.size()][];
		int i = 0;
		// AMF hands a row the client sent as an array in as Object[], not as a List.
		for(Object currRowSent : (List<?>) filterMap)
		{
			List<?> currTuple = currRowSent instanceof Object[] ? Arrays.asList((Object[]) currRowSent) : (List<?>) currRowSent;
			NameValue[] currRow = new NameValue[currTuple.size()];
			currTuple.toArray(currRow);
			filters[i ++] = currRow;
		}
		return filters;
	}

	/**
	 * @return the searchRequest
	 */
	public SearchRequest getSearchRequest() {
		return filter.getSearchRequest();
	}

	/**
	 * @param searchRequest
	 *            the searchRequest to set
	 */
	public void setSearchRequest(SearchRequest searchRequest) {
		filter.setSearchRequest(searchRequest);
	}

	/**
	 * @return the responsefilters
	 * @uml.property  name="responsefilters"
	 */
	public ArrayList<ResponseFilter> getResponseFilters() {
		return filter.getResponseFilters();
	}

	/**
	 * @param responseFilters
	 *            the responsefilters to set
	 * @uml.property name="responsefilters"
	 */
	public void setResponseFilters(ArrayList<ResponseFilter> responseFilters) {
		filter.setResponseFilters(responseFilters);
	}

	/**
	 * @return version of the filter
	 */
	public int getVersion() {
		return filter.getVersion();
	}

	/**
	 * Sets version
	 * When updated filter is saved, existing version is incremented
	 * When a new filter is saved, version is set to 1 
	 * @param version
	 */
	public void setVersion(int version) {
		filter.setVersion(version);
	}
	
	/**
	 * toString method
	 */
	@Override
	public String toString() {
		// Goes through getFilterMap, so rows print as lists rather than array identities.
		return getName() + ", " + getFilterMap();
	}
}
