package com.welmerix.rubix.core;

/**
 * Values written in place of a measure that cannot be computed: UNKNOWN_MEASURE for a missing
 * sample, UNKNOWN_GROWTH for a growth without a previous value. Growth never falls below -100 and
 * measures are never negative, so neither can be taken for a real value.
 */
public enum MeasureConstants {
	UNKNOWN_MEASURE(-1),
	UNKNOWN_GROWTH(-100000);

	private final int value;

	private MeasureConstants(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
