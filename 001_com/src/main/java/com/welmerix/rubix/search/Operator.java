package com.welmerix.rubix.search;

import com.google.common.base.Function;

import org.hibernate.criterion.Criterion;

/**
 * The comparison of a search criterion, with the converter that turns such a criterion into a
 * Hibernate restriction on the search table.
 */
public enum Operator {
	EQUAL(new EqualCriteriaConverter()),
	IN(new InCriteriaConverter()),
	GREATER_THAN(new GreaterThanCriteraConvertor()),
	LESS_THAN(new LesserThanCriteriaConverter()),
	CONTAINS(new ContainsCriteriaConverter(false, false)),
	STARTS_WITH(new ContainsCriteriaConverter(true, false)),
	CONTAINS_IGNORE_CASE(new ContainsCriteriaConverter(false, true)),
	NOT_CONTAINS(new NotContainsCriteriaConverter()),
	INSENSITIVE_SEARCH(new InsensitiveSearchCriteriaConverter());

	private final Function<SearchCriterion, Criterion> criteriaConverter;

	Operator(Function<SearchCriterion, Criterion> criteriaConverter) {
		this.criteriaConverter = criteriaConverter;
	}

	public Function<SearchCriterion, Criterion> getCriteriaConverter() {
		return criteriaConverter;
	}
}
