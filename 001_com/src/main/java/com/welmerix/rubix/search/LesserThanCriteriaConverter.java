/*
 * Turns a criterion into a strict less-than Hibernate restriction, with the value passed
 * unchanged, so 5 keeps rows below 5.
 */
package com.welmerix.rubix.search;

import com.google.common.base.Function;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

public class LesserThanCriteriaConverter implements Function<SearchCriterion, Criterion>{

	@Override
	public Criterion apply(SearchCriterion searchCriterion) {
		return Restrictions.lt(searchCriterion.getDimension(), searchCriterion.getValue());
	}

}
