/*
 * Carries one serializable dimension filter as three strings, with equality and hash code over all
 * three so duplicate filters compare equal.
 */
package com.welmerix.rubix.query.remote.flex;

import java.io.Serializable;

/**
 * One dimension filter of a {@link FilterData}: the dimension's name, its value as a string and the
 * condition name (EQUAL or NOT_EQUAL of FilterObject.Condition).
 */
public class SingleFilter implements Serializable {

	private static final long serialVersionUID = 1L;

	private String dimension;
	private String value;
	private String condition;

	public String getDimension() {
		return dimension;
	}

	public void setDimension(String dimension) {
		this.dimension = dimension;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Each field adds to the hash the same way equals compares it: null counts as 0 and
		// matches only null, and strings compare case-sensitively, so a condition of "equal"
		// differs from "EQUAL".
		result = prime * result + ((condition == null) ? 0 : condition.hashCode());
		result = prime * result + ((dimension == null) ? 0 : dimension.hashCode());
		result = prime * result + ((value == null) ? 0 : value.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Comparing getClass rather than using instanceof means a subclass instance never equals a
		// plain SingleFilter, which keeps equals symmetric.
		if (obj == null || getClass() != obj.getClass())
			return false;
		SingleFilter other = (SingleFilter) obj;
		return (condition == null ? other.condition == null : condition.equals(other.condition))
				&& (dimension == null ? other.dimension == null : dimension.equals(other.dimension))
				&& (value == null ? other.value == null : value.equals(other.value));
	}

	@Override
	public String toString() {
		return "SingleFilter [dimension=" + dimension + ", value=" + value + ", condition=" + condition + "]";
	}
}
