/*
 * Holds one search condition as a mutable bean. The operator stays a string rather than an
 * Operator constant. Equality and hashing use dimension, operator and value only, so two criteria
 * that differ only in the ignorable flag are equal and hash alike.
 */
package com.welmerix.rubix.search;

import java.io.Serializable;

/**
 * One condition of a search: a dimension, the name of a search {@link Operator} and a value. An
 * ignorable criterion does not count when the search cube to serve a request is chosen.
 */
public class SearchCriterion implements Serializable {

	private static final long serialVersionUID = 1L;

	private String dimension;
	/**
	 * Nothing here checks this against the Operator constants, so any text is accepted, including
	 * null.
	 */
	private String operator;
	private Object value;
	private boolean ignorableForSearchCubeSelection;

	public SearchCriterion() {
	}

	public SearchCriterion(String dimension, String operator, Object value) {
		// The flag defaults to false, so a criterion built this way counts when the search cube is
		// chosen.
		this(dimension, operator, value, false);
	}

	public SearchCriterion(String dimension, String operator, Object value, boolean ignorableForSearchCubeSelection) {
		this.dimension = dimension;
		this.operator = operator;
		this.value = value;
		this.ignorableForSearchCubeSelection = ignorableForSearchCubeSelection;
	}

	public String getDimension() {
		return dimension;
	}

	/**
	 * Reads the same field as getDimension.
	 */
	public String getDimensionName() {
		return dimension;
	}

	public void setDimension(String dimension) {
		this.dimension = dimension;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public boolean isIgnorableForSearchCubeSelection() {
		return ignorableForSearchCubeSelection;
	}

	public void setIgnorableForSearchCubeSelection(boolean ignorableForSearchCubeSelection) {
		this.ignorableForSearchCubeSelection = ignorableForSearchCubeSelection;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((dimension == null) ? 0 : dimension.hashCode());
		result = prime * result + ((operator == null) ? 0 : operator.hashCode());
		// The value is matched by its own equals and hashCode, so an Integer 5 and a Long 5 make
		// unequal criteria.
		result = prime * result + ((value == null) ? 0 : value.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		SearchCriterion other = (SearchCriterion) obj;
		return (dimension == null ? other.dimension == null : dimension.equals(other.dimension))
				&& (operator == null ? other.operator == null : operator.equals(other.operator))
				&& (value == null ? other.value == null : value.equals(other.value));
	}

	@Override
	public String toString() {
		// The ignorable flag is left out of the text.
		return "SearchCriterion [dimension=" + dimension + ", operator=" + operator + ", value=" + value + "]";
	}
}
