/*
 * Builds a Hibernate LIKE restriction from a SearchCriterion, matching its value anywhere in the
 * property or only as a prefix, optionally case-insensitive.
 */
package com.welmerix.rubix.search;

import com.google.common.base.Function;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

public class ContainsCriteriaConverter implements Function<SearchCriterion, Criterion> {

	private boolean isStartsWith = false;
	private boolean ignoreCase = false;
	
	public ContainsCriteriaConverter(boolean isStartsWith, boolean ignoreCase) {
		this.isStartsWith = isStartsWith;
		this.ignoreCase = ignoreCase;
	}
	@Override
	public Criterion apply(SearchCriterion searchCriterion) {
		// For value abc this gives %abc% for contains and abc% for starts-with; the value itself
		// is inserted without change.
		String containsVal = (isStartsWith ? "" : "%") + (searchCriterion.getValue()) + "%";
		if(ignoreCase) {
			return Restrictions.like(searchCriterion.getDimension(), containsVal).ignoreCase();
		}
		return Restrictions.like(searchCriterion.getDimension(), containsVal);
	}
	
	
}
