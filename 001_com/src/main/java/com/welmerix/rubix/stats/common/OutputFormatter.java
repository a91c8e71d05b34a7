/*
 * Rounds statistic values to the configured decimal places and clamps negatives to zero.
 */
package com.welmerix.rubix.stats.common;

import com.welmerix.rubix.configuration.RubixProperties;
import com.welmerix.rubix.util.Utility;

public class OutputFormatter {

	public static double formatDoubleValue(double inputValue) {

		double outputValue = Utility.roundDoubleValue(inputValue,
				RubixProperties.NoOfDecimalPlacesForRoundingInStats
						.getIntValue());
		if (outputValue <= 0) {
			outputValue = 0;
		} else {
			// Positive results under 0.001 are raised to 0.001, so they never read as zero.
			outputValue = Math.max(outputValue, 0.001);
		}
		return outputValue;
	}

}
