/*
 * Wraps one list of single filters and compares it by value, so requests that carry equal filter
 * groups hash and compare alike; list order counts, so the same filters in another order make a
 * different group.
 */
package com.welmerix.rubix.query.remote.flex;

import java.io.Serializable;
import java.util.List;

/**
 * The single filters that hold together (AND); the FilterData of a request are alternatives (OR).
 */
public class FilterData implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<SingleFilter> filters;

	public List<SingleFilter> getFilters() {
		return filters;
	}

	public void setFilters(List<SingleFilter> filters) {
		this.filters = filters;
	}

	@Override
	public int hashCode() {
		// A null list hashes to 31, the same as 31 times 1 plus 0.
		return 31 + ((filters == null) ? 0 : filters.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		FilterData other = (FilterData) obj;
		return filters == null ? other.filters == null : filters.equals(other.filters);
	}

	@Override
	public String toString() {
		return "FilterData [filters=" + filters + "]";
	}
}
