/*
 * Turns a SearchCriterion into a Hibernate strict greater-than restriction on its dimension
 * property.
 */
package com.welmerix.rubix.search;

import com.google.common.base.Function;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

public class GreaterThanCriteraConvertor implements Function<SearchCriterion, Criterion> {

	@Override
	public Criterion apply(SearchCriterion searchCriterion) {
		return Restrictions.gt(searchCriterion.getDimension(), searchCriterion.getValue());
	}

}
