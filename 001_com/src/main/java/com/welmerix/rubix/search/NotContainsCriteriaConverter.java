/*
 * Builds the negation of a case-insensitive substring match, so value "ab" excludes rows whose
 * dimension contains "Ab" anywhere; a null value throws NullPointerException.
 */
package com.welmerix.rubix.search;

import com.google.common.base.Function;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Restrictions;

public class NotContainsCriteriaConverter implements Function<SearchCriterion, Criterion>{

	@Override
	public Criterion apply(SearchCriterion searchCriterion) {
		return Restrictions.not(Restrictions.ilike(searchCriterion.getDimension(), searchCriterion.getValue().toString(), MatchMode.ANYWHERE));
	}

}
