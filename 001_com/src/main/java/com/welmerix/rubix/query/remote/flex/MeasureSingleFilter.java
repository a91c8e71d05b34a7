/*
 * Holds an operator name with its Double operands and compares them by array content rather than
 * by array identity.
 */
package com.welmerix.rubix.query.remote.flex;

import java.io.Serializable;
import java.util.Arrays;

/**
 * One condition on a measure: the name of a filter.Operator and its operands.
 */
public class MeasureSingleFilter implements Serializable {

	private static final long serialVersionUID = 1L;

	private String operator;
	private Double[] operand;

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public Double[] getOperand() {
		return operand;
	}

	/**
	 * Varargs: setOperand(1.0, 5.0) stores a two-element array, and a caller's array passed whole
	 * is stored as that same array.
	 */
	public void setOperand(Double... operand) {
		this.operand = operand;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Arrays.hashCode hashes the elements, and gives 0 for a null array.
		result = prime * result + Arrays.hashCode(operand);
		result = prime * result + ((operator == null) ? 0 : operator.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		MeasureSingleFilter other = (MeasureSingleFilter) obj;
		// Two null operand arrays are equal; a null and an empty array are not.
		return Arrays.equals(operand, other.operand)
				&& (operator == null ? other.operator == null : operator.equals(other.operator));
	}

	@Override
	public String toString() {
		return "MeasureSingleFilter [operator=" + operator + ", operand=" + Arrays.toString(operand) + "]";
	}
}
