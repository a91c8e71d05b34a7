package com.welmerix.rubix.filter;

import com.welmerix.rubix.core.MeasureRange;

/**
 * Comparison of a measure value with a filter's operands. EQUAL with two operands holds for the
 * values between them, both included (an SQL BETWEEN). A null value passes no filter.
 */
public enum Operator {

	EQUAL {
		@Override
		public boolean eval(Double value, Double... operand) {
			if (value == null)
				return false;
			if (operand.length > 1)
				return value >= operand[0] && value <= operand[1];
			return value.equals(operand[0]);
		}

		@Override
		boolean isValidIn(MeasureRange range, Double... operand) {
			if (operand.length > 1)
				return !(operand[0] <= range.getMin() && range.getMax() <= operand[1]);
			return !(range.getMin() == range.getMax() && range.getMin() == operand[0]);
		}
	},
	IN {
		@Override
		public boolean eval(Double value, Double... operand) {
			if (value == null)
				return false;
			for (Double op : operand) {
				if (value.equals(op))
					return true;
			}
			return false;
		}

		@Override
		boolean isValidIn(MeasureRange range, Double... operand) {
			return !(range.getMin() == range.getMax() && eval(range.getMin(), operand));
		}
	},
	GREATER_THAN {
		@Override
		public boolean eval(Double value, Double... operand) {
			return value != null && value > operand[0];
		}

		@Override
		boolean isValidIn(MeasureRange range, Double... operand) {
			return range.getMin() <= operand[0];
		}
	},
	GREATER_THAN_EQUAL {
		@Override
		public boolean eval(Double value, Double... operand) {
			return value != null && value >= operand[0];
		}

		@Override
		boolean isValidIn(MeasureRange range, Double... operand) {
			return range.getMin() < operand[0];
		}
	},
	LESS_THAN {
		@Override
		public boolean eval(Double value, Double... operand) {
			return value != null && value < operand[0];
		}

		@Override
		boolean isValidIn(MeasureRange range, Double... operand) {
			return range.getMax() >= operand[0];
		}
	},
	LESS_THAN_EQUAL {
		@Override
		public boolean eval(Double value, Double... operand) {
			return value != null && value <= operand[0];
		}

		@Override
		boolean isValidIn(MeasureRange range, Double... operand) {
			return range.getMax() > operand[0];
		}
	};

	/**
	 * @return whether the value passes this comparison with the operands
	 */
	public abstract boolean eval(Double value, Double... operand);

	/**
	 * @return whether the filter can drop a value of the measure's range; with no range known it
	 *         can
	 */
	public boolean isValid(MeasureRange range, Double... operand) {
		return range == null || isValidIn(range, operand);
	}

	abstract boolean isValidIn(MeasureRange range, Double... operand);
}
