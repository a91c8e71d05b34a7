package com.welmerix.rubix.parameters;

import com.welmerix.rubix.cds.ByteBuffer;
import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.query.IGenericDimension;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * One conjunction of dimension filters: a record matches when, for every dimension, it meets all
 * the single filters on that dimension. A FilterRequest holds several, any of which may match. An
 * optional bloom filter narrows the values of a compressed dimension further.
 */
public class FilterObject implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The condition of a single filter. getBoolean is true for the equality.
	 */
	public enum Condition {
		EQUAL(true),
		NOT_EQUAL(false);

		private final boolean booleanValue;

		Condition(boolean booleanValue) {
			this.booleanValue = booleanValue;
		}

		public boolean getBoolean() {
			return booleanValue;
		}

		/**
		 * Picks, from an index of a dimension (value id to segment to tuple ids), the tuples per
		 * segment that meet this condition for the value id: those having the value for EQUAL, those
		 * having any other value for NOT_EQUAL. Returns null when nothing in the index meets it.
		 */
		public Map<Integer, Set<Integer>> getTuples(Integer value, Map<Integer, Map<Integer, Set<Integer>>> valueToSegmentTuples) {
			if (valueToSegmentTuples == null)
				return null;
			if (booleanValue)
				return valueToSegmentTuples.get(value);
			Map<Integer, Set<Integer>> tuples = new HashMap<Integer, Set<Integer>>();
			for (Map.Entry<Integer, Map<Integer, Set<Integer>>> entry : valueToSegmentTuples.entrySet()) {
				if (entry.getKey().equals(value))
					continue;
				for (Map.Entry<Integer, Set<Integer>> segmentTuples : entry.getValue().entrySet()) {
					Set<Integer> segmentSet = tuples.get(segmentTuples.getKey());
					if (segmentSet == null) {
						segmentSet = new HashSet<Integer>();
						tuples.put(segmentTuples.getKey(), segmentSet);
					}
					segmentSet.addAll(segmentTuples.getValue());
				}
			}
			return tuples.isEmpty() ? null : tuples;
		}
	}

	/**
	 * Sorts EQUAL filters before NOT_EQUAL ones.
	 */
	public static final Comparator<SingleFilter> SINGLEFILTER_SORT_ON_EQUAL_CONDITION = new Comparator<SingleFilter>() {
		@Override
		public int compare(SingleFilter o1, SingleFilter o2) {
			return Boolean.compare(o2.getCondition().getBoolean(), o1.getCondition().getBoolean());
		}
	};

	private Map<IGenericDimension, Collection<SingleFilter>> singleFilters;

	private BloomFilter bloomFilter;

	/**
	 * Returns a List, which FilterRequest's serialization relies on.
	 */
	public static final Collection<SingleFilter> newSingleFilterCollection(SingleFilter... singleFilters) {
		Collection<SingleFilter> collection = new ArrayList<SingleFilter>();
		if (singleFilters != null) {
			Collections.addAll(collection, singleFilters);
		}
		return collection;
	}

	public static final Collection<FilterObject> newFilterObjectCollection(FilterObject... filterObjects) {
		Collection<FilterObject> collection = new ArrayList<FilterObject>();
		if (filterObjects != null) {
			Collections.addAll(collection, filterObjects);
		}
		return collection;
	}

	/**
	 * A condition on the value id of one dimension.
	 */
	public class SingleFilter implements Serializable {

		private static final long serialVersionUID = 1L;

		private Integer value;
		private Condition condition;

		public SingleFilter() {
		}

		public SingleFilter(Integer value, Condition condition) {
			this.value = value;
			this.condition = condition;
		}

		public Integer getValue() {
			return value;
		}

		public void setValue(Integer value) {
			this.value = value;
		}

		public Condition getCondition() {
			return condition;
		}

		public void setCondition(Condition condition) {
			this.condition = condition;
		}

		// Compared by value and condition only, so equal filters of different objects are equal.
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((condition == null) ? 0 : condition.hashCode());
			result = prime * result + ((value == null) ? 0 : value.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null || getClass() != obj.getClass())
				return false;
			SingleFilter other = (SingleFilter) obj;
			return condition == other.condition && (value == null ? other.value == null : value.equals(other.value));
		}

		@Override
		public String toString() {
			return "SingleFilter [value=" + value + ", condition=" + condition + "]";
		}
	}

	/**
	 * A bloom filter over the values of filterDimension that go with the filtered value of the
	 * compressed dimension.
	 */
	public class BloomFilter implements Serializable {

		private static final long serialVersionUID = 1L;

		private IDimension compressedDimension;
		private IDimension filterDimension;
		private transient ByteBuffer value;

		public BloomFilter(IDimension compressedDimension, IDimension filterDimension, ByteBuffer value) {
			this.compressedDimension = compressedDimension;
			this.filterDimension = filterDimension;
			this.value = value;
		}

		public IDimension getCompressedDimension() {
			return compressedDimension;
		}

		public IDimension getFilterDimension() {
			return filterDimension;
		}

		public ByteBuffer getValue() {
			return value;
		}

		@Override
		public String toString() {
			return "BloomFilter [compressedDimension=" + compressedDimension + ", filterDimension=" + filterDimension + "]";
		}
	}

	public Map<IGenericDimension, Collection<SingleFilter>> getSingleFilters() {
		return singleFilters;
	}

	public void setSingleFilters(Map<IGenericDimension, Collection<SingleFilter>> singleFilters) {
		this.singleFilters = singleFilters;
	}

	public BloomFilter getBloomFilter() {
		return bloomFilter;
	}

	public void setBloomFilter(BloomFilter bloomFilter) {
		this.bloomFilter = bloomFilter;
	}

	/**
	 * @return a new set of the dimensions that have single filters
	 */
	public Set<IGenericDimension> getDimensions() {
		Set<IGenericDimension> dimensions = new HashSet<IGenericDimension>();
		if (singleFilters != null) {
			dimensions.addAll(singleFilters.keySet());
		}
		return dimensions;
	}

	/**
	 * A bloom filter for a value of the dimension fits this object only when its filters on the
	 * dimension are exactly one EQUAL on that value.
	 */
	public boolean validateForBloomFilter(IGenericDimension dimension, Integer dimensionValue) {
		if (singleFilters == null)
			return false;
		Collection<SingleFilter> filters = singleFilters.get(dimension);
		if (filters == null || filters.size() != 1)
			return false;
		SingleFilter filter = filters.iterator().next();
		return filter.getCondition() == Condition.EQUAL && filter.getValue() != null && filter.getValue().equals(dimensionValue);
	}

	@Override
	public int hashCode() {
		return 31 + ((singleFilters == null) ? 0 : singleFilters.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		FilterObject other = (FilterObject) obj;
		return singleFilters == null ? other.singleFilters == null : singleFilters.equals(other.singleFilters);
	}

	@Override
	public String toString() {
		return "FilterObject [singleFilters=" + singleFilters + ", bloomFilter=" + bloomFilter + "]";
	}
}
