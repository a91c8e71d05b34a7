package com.welmerix.rubix.core;

import java.io.Serializable;

/**
 * The values a measure can take, from min to max, both inclusive. A response filter that every
 * value of the range passes filters nothing.
 */
public class MeasureRange implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Any value: no filter is known to pass the whole range.
	 */
	public static final MeasureRange DEFAULT = new MeasureRange(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);

	private final double min;
	private final double max;

	public MeasureRange(double min, double max) {
		this.min = min;
		this.max = max;
	}

	public double getMin() {
		return min;
	}

	public double getMax() {
		return max;
	}

	@Override
	public String toString() {
		return "MeasureRange [min=" + min + ", max=" + max + "]";
	}
}
