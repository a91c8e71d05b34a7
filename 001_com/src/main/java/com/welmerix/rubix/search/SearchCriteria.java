package com.welmerix.rubix.search;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The conditions of a search: lists of criteria that all must hold, any list of which may match,
 * and an optional sort order.
 */
public class SearchCriteria implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<List<SearchCriterion>> criterionsList;
	private SortOrder sortOrder;

	public SearchCriteria() {
		criterionsList = new ArrayList<List<SearchCriterion>>();
	}

	public SearchCriteria(List<List<SearchCriterion>> criterionsList) {
		this.criterionsList = criterionsList;
	}

	public SearchCriteria(SearchCriteria searchCriteria) {
		this.criterionsList = new ArrayList<List<SearchCriterion>>();
		if (searchCriteria.criterionsList != null) {
			for (List<SearchCriterion> criteria : searchCriteria.criterionsList) {
				this.criterionsList.add(new ArrayList<SearchCriterion>(criteria));
			}
		}
		this.sortOrder = searchCriteria.sortOrder;
	}

	/**
	 * Adds a criterion to the first list of criteria.
	 */
	public void addCriteria(SearchCriterion criterion) {
		if (criterionsList.isEmpty()) {
			criterionsList.add(new ArrayList<SearchCriterion>());
		}
		criterionsList.get(0).add(criterion);
	}

	/**
	 * @return the first list of criteria, empty when there is none
	 */
	public List<SearchCriterion> getCriteria() {
		if (criterionsList == null || criterionsList.isEmpty()) {
			return new ArrayList<SearchCriterion>();
		}
		return criterionsList.get(0);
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
		return criterionsList == null ? other.criterionsList == null : criterionsList.equals(other.criterionsList);
	}

	@Override
	public String toString() {
		return "SearchCriteria [criterionsList=" + criterionsList + ", sortOrder=" + sortOrder + "]";
	}
}
