/*
 * Turns a search criterion into a Hibernate IN restriction on its dimension; the criterion's value
 * must be a Collection, or the cast throws ClassCastException.
 */
package com.welmerix.rubix.search;

import com.google.common.base.Function;

import java.util.Collection;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

public class InCriteriaConverter implements Function<SearchCriterion, Criterion> {

	@Override
	public Criterion apply(SearchCriterion searchCriterion) {
		@SuppressWarnings("unchecked")
		Collection<Object> values = (Collection<Object>) searchCriterion.getValue(); 
		return Restrictions.in(searchCriterion.getDimension(), values);
	}

}
