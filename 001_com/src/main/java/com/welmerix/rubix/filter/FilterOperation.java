/*
 * Holds one numeric filter condition on a measure: an Operator, looked up by name, applied to
 * Double operands. eval tests a single record value and isValidFilter checks the operands against
 * the measure's range, both by handing the work to the operator; equals and hashCode let equal
 * conditions match.
 */
package com.welmerix.rubix.filter;

import com.welmerix.rubix.core.IMeasure;

import java.io.Serializable;
import java.util.Arrays;

public class FilterOperation implements Serializable, IFilterOperation {

	private IMeasure cubeProperty;
	private Operator operator;
	private Double[] operand;

	public FilterOperation(IMeasure cubeProperty, String operator,
			Double... operand) {
		this.cubeProperty = cubeProperty;
		this.operator = Operator.valueOf(operator);
		// The varargs array is kept as passed: calling with no operands stores an empty array, and
		// getOperand hands out this same array.
		this.operand = operand;
	}

	public IMeasure getMeasure() {
		return this.cubeProperty;
	}
	
	public void setMeasure(IMeasure measure) {
		this.cubeProperty = measure;
	}

	public Operator getOperator() {
		return operator;
	}

	public void setOperator(Operator operator) {
		this.operator = operator;
	}

	public Double[] getOperand() {
		return this.operand;
	}
	
	public void setOperand(Double ...operands) {
		this.operand = operands;
	}

	public boolean eval(Double record) {
		return this.operator.eval(record, this.operand);
	}
	
	public boolean isValidFilter() {
		boolean valid = true;
		// Needs both the measure and the operator to be set before it is called.
		valid = this.operator.isValid(this.cubeProperty.getMeasureRange(), this.operand);
		return valid;
	}

	@Override
	public String toString() {
		return "FilterOperation [cubeProperty=" + cubeProperty + ", operator="
				+ operator + ", operand=" + Arrays.toString(operand) + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((cubeProperty == null) ? 0 : cubeProperty.hashCode());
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
		FilterOperation other = (FilterOperation) obj;
		if (cubeProperty == null) {
			if (other.cubeProperty != null)
				return false;
		} else if (!cubeProperty.equals(other.cubeProperty))
			return false;
		// Operands compare element by element, so instances built from separate arrays holding
		// equal values are equal.
		if (!Arrays.equals(operand, other.operand))
			return false;
		if (operator != other.operator)
			return false;
		return true;
	}

}
