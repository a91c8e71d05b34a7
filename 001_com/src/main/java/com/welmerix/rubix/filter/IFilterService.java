package com.welmerix.rubix.filter;

import com.welmerix.rubix.search.SearchCriteria;
import com.welmerix.rubix.user.management.ui.UserInfoVO;

import java.util.List;

/**
 * Storage and lookup of FilterVO. Versioning belongs to the implementation: a first save stores
 * version 1 and each update increments it, so callers should not set the version themselves before
 * saving.
 */
public interface IFilterService {

	/**
	 * Saves or updates filters.
	 * On saving a filter, version is set to unity 
	 * On updating row filter, version is incremented
	 * @param filter filter to be saved
	 */
	public void saveFilter(FilterVO filter);

	/**
	 * Returns one of the filter associated with provided name
	 * @param userInfoVO user of the filter
	 */
	public FilterVO getFilter(String userName, UserInfoVO userInfoVO, String name);

	
	/**
	 * 
	 * @return Return all filters to which user is associated
	 */
	public List<FilterVO> getFilterByUser(UserInfoVO currentUser);

	/**
	 * 
	 * @return all filters associated to the user and the provided module id
	 */
	public List<FilterVO> getFilterByUserAndModule(UserInfoVO userInfoVO,
			String moduleId);

	/**
	 * 
	 * @param id
	 *            filter id to be deleted
	 *            deletes a filter with provided filterId
	 */
	public void deleteFilter(int id);
	
	/**
	 * This method returns FilterVOs as per the Search Criteria.
	 * @param searchCriteria
	 */
	public List<FilterVO> getFilters(SearchCriteria searchCriteria);

	/**
	 * Update Filter
	 * @param filterVO
	 */
	public void updateFilter(FilterVO filterVO);
}
