/*
 * Supplies extra search criteria taken from the authorisation service's generic subquery filters.
 * Each filter map becomes one inner list of EQUAL criteria, one criterion per dimension, so
 * {region→7, type→2} becomes [region=7, type=2]. When the service returns no filters, an empty
 * list is returned.
 */
package com.welmerix.rubix.search;

import com.google.common.base.Function;
import com.google.inject.internal.Lists;
import com.welmerix.rubix.authorize.AuthorisationService;
import com.welmerix.rubix.configuration.ConfigFactory;
import com.welmerix.rubix.query.IGenericDimension;
import com.welmerix.rubix.util.Utility;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DimensionFilterProvider implements ICriteriaProvider {

	@Override
	public List<List<SearchCriterion>> getAdditionalCriteria(SearchRequest searchRequest) {
		// The service is looked up on each call rather than held in a field.
		AuthorisationService authorisationService = (AuthorisationService) ConfigFactory.getInstance().getBean(AuthorisationService.class);
		Collection<Map<IGenericDimension, Object>> filterList = authorisationService.getGenericSubQueryFilters();
		if(Utility.isNullOrEmpty(filterList)){
			return Collections.emptyList();
		}
		List<List<SearchCriterion>> criteriaList = Lists.newArrayList();
		for(Map<IGenericDimension, Object> andFilter : filterList) {
			criteriaList.add(subqueryFilterToCriterionConverter.apply(andFilter));
		}
		return criteriaList;
	}
	
	private Function<Map<IGenericDimension, Object>, List<SearchCriterion>> subqueryFilterToCriterionConverter = new Function<Map<IGenericDimension, Object>, List<SearchCriterion>>()	{
		@Override
		public List<SearchCriterion> apply(Map<IGenericDimension, Object> input) {
			List<SearchCriterion> andList = Lists.newArrayList();
			for(IGenericDimension dimension : input.keySet()) {
				// The operator is stored as the enum name string so that GenericTableSearchService
				// can turn it back with Operator.valueOf.
				andList.add(new SearchCriterion(dimension.getName(), Operator.EQUAL.name(), input.get(dimension)));
			}
			return andList;
		}
	};
}
