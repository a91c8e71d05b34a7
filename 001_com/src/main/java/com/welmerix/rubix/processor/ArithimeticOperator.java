/*
 * Defines binary operations on doubles used by ArithimeticOperationProcessor; two of them replace
 * results that would otherwise be negative or undefined with 0.0.
 */
package com.welmerix.rubix.processor;

public enum ArithimeticOperator {
	
	ADD {
		@Override
		double operate(double op1, double op2) {
			return op1 + op2;
		}
	},
	SUBSTRACT {
		@Override
		double operate(double op1, double op2) {
			return op1 - op2;
		}
	},
	SUBSTRACT_N0_NEGETIVE {
		@Override
		double operate(double op1, double op2) {
			double result = op1  - op2;
			// Clamps at zero, so 3 minus 5 gives 0.0; a NaN result passes through.
			if(result < 0)
				return 0.0;
			return result;
		}
	},
	DIVIDE {
		@Override
		double operate(double op1, double op2) {
			// A zero divisor, including negative zero, gives 0.0 instead of infinity or NaN.
			if(op2 == 0)
				return 0.0;
			return op1 / op2;
		}
	},
	MULTIPLY {
		@Override
		double operate(double op1, double op2) {
			return op1 * op2;
		}
	};
	
	abstract double operate(double op1 , double op2);
}
