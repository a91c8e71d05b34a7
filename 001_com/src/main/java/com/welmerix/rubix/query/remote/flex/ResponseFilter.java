/*
 * Holds a serializable filter on one response measure as three plain fields, with equality and
 * hash code over all of them so equal filters match in sets and maps.
 */
package com.welmerix.rubix.query.remote.flex;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A filter on a measure of the response: the measure's name, the name of a filter.Operator and its
 * operands.
 */
public class ResponseFilter implements Serializable {

	private static final long serialVersionUID = 1L;

	private String cubeProperty;
	private String operator;
	private Double[] values;

	public String getCubeProperty() {
		return cubeProperty;
	}

	public void setCubeProperty(String cubeProperty) {
		this.cubeProperty = cubeProperty;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public Double[] getValues() {
		return values;
	}

	/**
	 * Varargs: a call with no arguments stores an empty array, while passing an existing array
	 * stores that very array, so later writes to it change getValues and hashCode.
	 */
	public void setValues(Double... values) {
		this.values = values;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((cubeProperty == null) ? 0 : cubeProperty.hashCode());
		result = prime * result + ((operator == null) ? 0 : operator.hashCode());
		// Arrays.hashCode and Arrays.equals work on the elements, so two filters whose distinct
		// arrays hold equal Doubles are equal; a null array matches only null.
		result = prime * result + Arrays.hashCode(values);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		ResponseFilter other = (ResponseFilter) obj;
		return (cubeProperty == null ? other.cubeProperty == null : cubeProperty.equals(other.cubeProperty))
				&& (operator == null ? other.operator == null : operator.equals(other.operator))
				&& Arrays.equals(values, other.values);
	}

	@Override
	public String toString() {
		return "ResponseFilter [cubeProperty=" + cubeProperty + ", operator=" + operator + ", values="
				+ Arrays.toString(values) + "]";
	}
}
