/*
 * Contract for fetching the instances of a mapped class that match search criteria.
 */
package com.welmerix.rubix.search;

import java.util.List;

public interface IGenericSearchService {

	List getResults(Class searchTable, SearchCriteria searchCriteria);
}
