/*
 * An abstract registry of search cubes that subclasses fill in init, which the constructor calls.
 * getMatchingSearchCube collects the field names a request needs and the integer EQUAL values
 * shared by every criteria group. It then returns the first cube whose granularity fits, whose
 * first filter map agrees with those values, and whose table has every needed field. The other
 * methods expose the cubes read-only or as table class names.
 */
package com.welmerix.rubix.search;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;
import com.welmerix.rubix.authorize.AuthorisationService;
import com.welmerix.rubix.configuration.ConfigFactory;
import com.welmerix.rubix.configuration.IGenericConfig;
import com.welmerix.rubix.configuration.RubixProperties;
import com.welmerix.rubix.core.IDimension;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Configuration tasks for Searchable caches
 *
 **/
public abstract class SearchConfiguration {

	protected Collection<ISearchCube> searchCubes;

	/**
	 * init runs before subclass field initializers, so it cannot rely on fields that a subclass
	 * sets in its declarations.
	 */
	public SearchConfiguration() {
		init();
	}

	/**
	 * All {@link ISearchCube}s should be initialized in this function
	 */
	protected abstract void init();

	/**
	 * Returns the first search cube that can serve the given request.
	 * @throws IllegalArgumentException if no search cube matches
	 */
	public ISearchCube getMatchingSearchCube(SearchRequest searchRequest) {
		
		// Extract out the required dimensions for the request 
		IGenericConfig genericConfig = ConfigFactory.getInstance().getBean(IGenericConfig.class);
		// Needed field names, excluding criteria marked ignorable for cube selection.
		Set<String> fieldNames = new HashSet<String>();
		List<List<SearchCriterion>> criterionsList = 
				searchRequest.getSearchCriteria() == null ? null : searchRequest.getSearchCriteria().getCriterionsList();

		Map<String, Integer> criterionMapWithEqualOperator = new HashMap<String, Integer>();
		// Keeps only the integer EQUAL values common to every group. Group 1 seeds the map, and
		// each later group keeps a dimension only if its value matches. For example, {a=1,b=2}
		// then {a=1,b=3} leaves {a=1}, and a group without EQUAL criteria empties the map.
		if(criterionsList != null) {
    		int criterionsCount = 0;
    		for(List<SearchCriterion> criterions : criterionsList) {
    			criterionsCount++;
    			Map<String, Integer> tempMapWithEqualOperator = new HashMap<String, Integer>();
    			for(SearchCriterion criterion : criterions) {
    				if(!criterion.isIgnorableForSearchCubeSelection()) {
    				    fieldNames.add(criterion.getDimension());
    				}
    				// Only EQUAL criteria with integer values take part in matching the cube filters.
    				if(Operator.valueOf(criterion.getOperator()) == Operator.EQUAL && (criterion.getValue() instanceof Integer)) {
        				String dimension = criterion.getDimension();
        				Integer dimensionValue = ((Integer)criterion.getValue());
        				if(criterionsCount == 1) {
        					tempMapWithEqualOperator.put(dimension, dimensionValue);
        					continue;
        				}
        				if(criterionMapWithEqualOperator.containsKey(dimension)) {
        					int mapValue = criterionMapWithEqualOperator.get(dimension);
        					if(dimensionValue == mapValue) {
        						tempMapWithEqualOperator.put(dimension, dimensionValue);
        					}
        				}
    				}
    			}
    			criterionMapWithEqualOperator = tempMapWithEqualOperator;
    		}
		}

		// Response, context and authorised dimensions must also be fields of the table.
		fieldNames.addAll(searchRequest.getResponseDimensions());
		if(searchRequest.getCubeContextDimensions() != null) {
			fieldNames.addAll(searchRequest.getCubeContextDimensions());
		}
		AuthorisationService authorisationService = ConfigFactory.getInstance().getBean(AuthorisationService.class);
		fieldNames.addAll(authorisationService.getDimensionList()); 

		// Loop through each search cube and verify if that can cater to the fields requested
		boolean checkTimeGran = RubixProperties.CheckSearchCubeTimeGran.getBooleanValue();
		for(ISearchCube searchCube : searchCubes) { 
			Field[] fields = searchCube.getSearchTableConfiguration().getSearchTable().getFieldNames();
			Set<String> existingFieldNames = new HashSet<String>();
			for (Field field : fields) { 
				existingFieldNames.add(field.getName());
			}

			boolean matchesTimeGran = true;
			if(checkTimeGran) {
				// When the property is on, a request granularity of 0 matches any cube's
				// granularity.
				matchesTimeGran = searchRequest.getTimeGranularity() == 0 ? true : searchRequest.getTimeGranularity() == searchCube.getTimeGranularity();
			}
			if(matchesTimeGran) {
				Collection<Map<IDimension, Integer>> filtersInCube = searchCube.getReqFilters();
				Map<IDimension, Integer> filtersInCubeMap = null;
				// Only the first filter map of the cube is compared, after its keys are converted
				// to generic dimension names.
				if(filtersInCube != null && filtersInCube.size() > 0) {
					filtersInCubeMap = filtersInCube.iterator().next();
				}
				Map<String, Integer> filtersInCubeStringMap = new HashMap<String, Integer>();
				if(filtersInCubeMap != null) {
    				for(IDimension dimension : filtersInCubeMap.keySet()) {
    					filtersInCubeStringMap.put(genericConfig.getGenericDimension(dimension).getName(), filtersInCubeMap.get(dimension));
    				}
    				
    				// A cube is skipped when one of its filter dimensions is missing from the
    				// common EQUAL values or has a different value; extra request values are
    				// allowed. For example, a cube filter {region=5} fits {region=5, x=2} but not
    				// {region=6} or {}.
    				MapDifference<String, Integer> differenceMap = Maps.difference(filtersInCubeStringMap, criterionMapWithEqualOperator);
    				if(!differenceMap.entriesDiffering().isEmpty() || !differenceMap.entriesOnlyOnLeft().isEmpty()) {
    					continue;
    				}
				}
				
    			// The first cube that fits wins, so the order of searchCubes decides between
    			// several candidates.
    			if (existingFieldNames.containsAll(fieldNames)) {
    				return searchCube;
    			}
			}
		}

		throw new IllegalArgumentException("No Search Cube exists for SearchRequest : " + searchRequest);
	}

	public Collection<ISearchCube> getSearchCubes() {
		// A read-only view, so later changes to searchCubes still show through it.
		return Collections.unmodifiableCollection(searchCubes); 
	}

	/**
	 * @return simple class names of the search tables
	 */
	public Collection<String> getTableNames() {
		// Collections2.transform returns a lazy view that recomputes each name on every iteration.
		return Collections2.transform(searchCubes, new Function<ISearchCube, String>() {
			@Override
			public String apply(ISearchCube input) {
				return input.getSearchTable().getClass().getSimpleName();
			}
		});
	}

}
