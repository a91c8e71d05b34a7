package com.welmerix.rubix.filter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welmerix.rubix.core.MeasureRange;

import org.junit.Test;

/**
 * The comparisons response filters apply to measure values, and whether a filter can drop any
 * value of a measure's range (QueryOptimizer keeps such requests apart).
 */
public class OperatorTest {

	@Test
	public void comparisonsOnMeasureValues() {
		assertTrue(Operator.GREATER_THAN_EQUAL.eval(5.0, 5.0));
		assertFalse(Operator.GREATER_THAN.eval(5.0, 5.0));
		assertTrue(Operator.LESS_THAN_EQUAL.eval(5.0, 5.0));
		assertFalse(Operator.LESS_THAN.eval(5.0, 5.0));
		assertTrue(Operator.IN.eval(3.0, 1.0, 3.0));
		// EQUAL with two operands is the SQL BETWEEN the SQL parser gives it.
		assertTrue(Operator.EQUAL.eval(4.0, 3.0, 5.0));
		assertFalse(Operator.EQUAL.eval(6.0, 3.0, 5.0));
		// A row without the measure passes no filter.
		assertFalse(Operator.LESS_THAN.eval(null, 5.0));
	}

	@Test
	public void aFilterEveryValueOfTheRangePassesIsNotValid() {
		MeasureRange nonNegative = new MeasureRange(0, Double.POSITIVE_INFINITY);
		assertFalse(Operator.GREATER_THAN_EQUAL.isValid(nonNegative, 0.0));
		assertTrue(Operator.GREATER_THAN.isValid(nonNegative, 0.0));
		assertTrue(Operator.LESS_THAN.isValid(nonNegative, 10.0));
		assertTrue(Operator.EQUAL.isValid(MeasureRange.DEFAULT, 1.0));
		// With no range known, a filter may drop values.
		assertTrue(Operator.GREATER_THAN_EQUAL.isValid(null, 0.0));
	}
}
