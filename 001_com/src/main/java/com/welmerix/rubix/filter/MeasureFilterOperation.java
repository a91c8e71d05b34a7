package com.welmerix.rubix.filter;

import com.welmerix.rubix.core.IMeasure;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

public class MeasureFilterOperation implements Serializable, IFilterOperation {

	private Map<IMeasure, Collection<SingleFilter>> singleFilters;
	
	/**
	 * Returns a HashSet, so duplicate SingleFilters (same operator and operand contents) collapse
	 * to one. A null varargs array gives an empty set.
	 */
	public static final Collection<SingleFilter> newSingleFilterCollection(SingleFilter... singleFilters) {
		Collection<SingleFilter> collection = new HashSet<SingleFilter>();
		if(singleFilters != null) {
			for(SingleFilter singleFilter : singleFilters) {
				collection.add(singleFilter);
			}
			return collection;
		} else {
			return collection;
		}
	}

	/**
	 * A filter made of an operator and its operands
	 */
	public class SingleFilter implements Serializable {

		private static final long serialVersionUID = -2622636580887371088L;
		
		private Operator operator;
		private Double[] operand;
		
		public SingleFilter() {
			
		}
		
		public SingleFilter(Operator operator, Double... operands) {
			this.operator= operator ;
			// The varargs array is stored without copying, so later changes to it change this
			// filter's equality and hash.
			this.operand= operands;
		}

		public Operator getOperator() {
			return operator;
		}
		/**
		 * Despite the name, this sets the operator.
		 */
		public void setValue(Operator operator) {
			this.operator = operator;
		}
		
		
		public Double[] getOperand() {
			return operand;
		}
		public void setOperand(Double... operand) {
			this.operand = operand;
		}
		
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// The enclosing operation is left out, as in equals: its own hash covers this filter.
			result = prime * result + Arrays.hashCode(operand);
			result = prime * result
					+ ((operator == null) ? 0 : operator.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			SingleFilter other = (SingleFilter) obj;
			if (!Arrays.equals(operand, other.operand))
				return false;
			// Operators are compared by identity.
			if (operator != other.operator)
				return false;
			return true;
		}

		@Override
		public String toString() {
			return "SingleFilter [operator=" + operator + ", operand="
					+ Arrays.toString(operand) + "]";
		}
	}

	/**
	 * @return Returns Measure id to a single filter collection map
	 */
	public Map<IMeasure, Collection<SingleFilter>> getSingleFilters() {
		return singleFilters;
	}

	/**
	 * Sets Measure id to a single filter collection map
	 * @param singleFilters
	 */
	public void setSingleFilters(
			Map<IMeasure, Collection<SingleFilter>> singleFilters) {
		this.singleFilters = singleFilters;
	}

	@Override
	public String toString() {
		return "MeasureFilterOperation [singleFilters=" + singleFilters + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((singleFilters == null) ? 0 : singleFilters.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MeasureFilterOperation other = (MeasureFilterOperation) obj;
		if (singleFilters == null) {
			if (other.singleFilters != null)
				return false;
		} else if (!singleFilters.equals(other.singleFilters))
			return false;
		return true;
	}
}
