/*
 * Loads a search cube's table on demand for a request and finds the cubes that can supply the
 * requested dimensions, keys and measures.
 */
package com.welmerix.rubix.search;

import com.welmerix.rubix.core.ICube;
import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.workflow.ICubeManager;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public interface ISearchDataForcedLoader {

	void load(ISearchCube searchCube, SearchRequest searchRequest);

	/**
	 * Returns cubes as a collection of cube collections. reqFilters has the same
	 * dimension-to-integer map form as ISearchCube.getReqFilters.
	 */
	Collection<Collection<ICube>> findCubes(SearchRequest searchRequest, ICubeManager cubeManager, 
			Set<IDimension> dimensions, Set<IDimension> keys,
			LinkedList<IMeasure> measures,Set<IDimension> searchDimension , ISearchCube searchCube,Collection<Map<IDimension, Integer>> reqFilters);
}
