package com.welmerix.rubix.search;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The conditions of a search: lists of criteria that all must hold, any list of which may match,
 * and an optional sort order. The single list that addCriteria fills (getCriteria) is the legacy
 * form; a search takes it as its one list when no lists are given.
 */
public class SearchCriteria implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<SearchCriterion> criteria;
	private List<List<SearchCriterion>> criterionsList;
	private SortOrder sortOrder;

	public SearchCriteria() {
		criteria = new ArrayList<SearchCriterion>();
		criterionsList = new ArrayList<List<SearchCriterion>>();
	}

	public SearchCriteria(List<List<SearchCriterion>> criterionsList) {
		this();
		this.criterionsList = criterionsList;
	}

	public SearchCriteria(SearchCriteria searchCriteria) {
		this();
		if (searchCriteria.criteria != null) {
			this.criteria.addAll(searchCriteria.criteria);
		}
		if (searchCriteria.criterionsList != null) {
			for (List<SearchCriterion> criteria : searchCriteria.criterionsList) {
				this.criterionsList.add(new ArrayList<SearchCriterion>(criteria));
			}
		}
		this.sortOrder = searchCriteria.sortOrder;
	}

	/**
	 * Adds a criterion to the legacy list of criteria.
	 */
	public void addCriteria(SearchCriterion criterion) {
		if (criteria == null) {
			criteria = new ArrayList<SearchCriterion>();
		}
		criteria.add(criterion);
	}

	/**
	 * Adds a copy of the given criteria as one more list, all of which must hold.
	 */
	public void addCriterions(List<SearchCriterion> criterions) {
		if (criterionsList == null) {
			criterionsList = new ArrayList<List<SearchCriterion>>();
		}
		criterionsList.add(new ArrayList<SearchCriterion>(criterions));
	}

	/**
	 * @return true when no list of criteria is given
	 */
	public boolean isEmpty() {
		return criterionsList == null || criterionsList.isEmpty();
	}

	public List<SearchCriterion> getCriteria() {
		return criteria;
	}

	public void setCriteria(List<SearchCriterion> criteria) {
		this.criteria = criteria;
	}

	public List<SearchCriterion> getLegacyCriteria() {
		return criteria;
	}

	public List<List<SearchCriterion>> getCriterionsList() {
		return criterionsList;
	}

	public void setCriterionsList(List<List<SearchCriterion>> criterionsList) {
		this.criterionsList = criterionsList;
	}

	public SortOrder getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(SortOrder sortOrder) {
		this.sortOrder = sortOrder;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((criteria == null) ? 0 : criteria.hashCode());
		result = prime * result + ((criterionsList == null) ? 0 : criterionsList.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		SearchCriteria other = (SearchCriteria) obj;
		return (criteria == null ? other.criteria == null : criteria.equals(other.criteria))
				&& (criterionsList == null ? other.criterionsList == null : criterionsList.equals(other.criterionsList));
	}

	@Override
	public String toString() {
		return "SearchCriteria [criteria=" + criteria + ", criterionsList=" + criterionsList + ", sortOrder=" + sortOrder + "]";
	}
}
