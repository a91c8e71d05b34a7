/*
 * Turns a criterion into a case-insensitive Hibernate LIKE that matches the value's string form
 * anywhere, so "ab" matches "xABy"; a null value throws NullPointerException.
 */
package com.welmerix.rubix.search;

import com.google.common.base.Function;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Restrictions;

public class InsensitiveSearchCriteriaConverter implements Function<SearchCriterion, Criterion> {

	@Override
	public Criterion apply(SearchCriterion searchCriterion) {
		return Restrictions.ilike(searchCriterion.getDimension(),
				searchCriterion.getValue().toString(), MatchMode.ANYWHERE);
	}

}
