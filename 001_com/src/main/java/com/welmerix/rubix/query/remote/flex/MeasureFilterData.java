/*
 * Groups measure conditions in two value classes: the outer one holds a list of MultiFilter, and
 * each MultiFilter pairs a measure name with its MeasureSingleFilter list. Both compare and hash
 * by their fields, so requests holding them compare by content.
 */
package com.welmerix.rubix.query.remote.flex;

import java.io.Serializable;
import java.util.List;

/**
 * Conditions on measures: each MultiFilter names a measure and the single filters it must meet.
 */
public class MeasureFilterData implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<MultiFilter> filters;

	public List<MultiFilter> getFilters() {
		return filters;
	}

	public void setFilters(List<MultiFilter> filters) {
		this.filters = filters;
	}

	@Override
	public int hashCode() {
		// Gives the same result as the usual 31 chain over one field; a null list gives 31.
		return 31 + ((filters == null) ? 0 : filters.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		MeasureFilterData other = (MeasureFilterData) obj;
		// Lists compare element by element in order, so two MultiFilter lists with the same
		// members in another order are unequal.
		return filters == null ? other.filters == null : filters.equals(other.filters);
	}

	@Override
	public String toString() {
		return "MeasureFilterData [filters=" + filters + "]";
	}

	/**
	 * The single filters on one measure, named by its external name.
	 */
	public static class MultiFilter implements Serializable {

		private static final long serialVersionUID = 1L;

		private String measure;
		private List<MeasureSingleFilter> singleFilters;

		public String getMeasure() {
			return measure;
		}

		public void setMeasure(String measure) {
			this.measure = measure;
		}

		public List<MeasureSingleFilter> getSingleFilters() {
			return singleFilters;
		}

		public void setSingleFilters(List<MeasureSingleFilter> singleFilters) {
			this.singleFilters = singleFilters;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Measure first, then the filter list; with both null the result is 31 * (31 * 1 + 0)
			// + 0 = 961.
			result = prime * result + ((measure == null) ? 0 : measure.hashCode());
			result = prime * result + ((singleFilters == null) ? 0 : singleFilters.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null || getClass() != obj.getClass())
				return false;
			MultiFilter other = (MultiFilter) obj;
			// Measure names match by case-sensitive String.equals, so "Bytes" and "bytes" are
			// different measures here.
			return (measure == null ? other.measure == null : measure.equals(other.measure))
					&& (singleFilters == null ? other.singleFilters == null : singleFilters.equals(other.singleFilters));
		}

		@Override
		public String toString() {
			return "MultiFilter [measure=" + measure + ", singleFilters=" + singleFilters + "]";
		}
	}
}
