/*
 * Each constant supplies a start value through init and a step through compute that folds a new
 * value into the running one. MAX and MIN start at the opposite extreme, ADD and HH sum, and
 * LATEST keeps the newest value. None of them reads the AggregationContext.
 */
package com.welmerix.rubix.core;

/**
 * 
 * Enum which defines default functions used for aggregation and compute of
 * {@link IMeasure}s.
 * 
 */

public enum Function implements INumericFunction {
	MAX {
		@Override
		public double init() {
			// Uses -Double.MAX_VALUE because Double.MIN_VALUE is positive; folding -5 then -2 from
			// this start gives -2.
			return -Double.MAX_VALUE;
		}

		@Override
		public double compute(double oldValue, double newValue, AggregationContext context) {
			return Math.max(oldValue, newValue);
		}
	},
	MIN {
		@Override
		public double init() {
			return Double.MAX_VALUE;
		}

		@Override
		public double compute(double oldValue, double newValue, AggregationContext context) {
			return Math.min(oldValue, newValue);
		}
	},
	ADD {
		@Override
		public double init() {
			return 0.0D;
		}

		@Override
		public double compute(double oldValue, double newValue, AggregationContext context) {
			return oldValue + newValue;
		}
	},
	HH {
		@Override
		public double init() {
			return 0.0D;
		}

		@Override
		public double compute(double oldValue, double newValue, AggregationContext context) {
			return oldValue + newValue;
		}
	},
	LATEST {
		@Override
		public double init() {
			return 0.0D;
		}

		@Override
		public double compute(double oldValue, double newValue, AggregationContext context) {
			return newValue;
		}
	};

	@Override
	@Deprecated
	public double compute(double oldValue, double newValue) {
		// Passes a null context, which none of the constants above reads.
		return compute(oldValue, newValue, null);
	}

}
