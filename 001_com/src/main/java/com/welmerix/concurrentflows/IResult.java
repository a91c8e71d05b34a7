package com.welmerix.concurrentflows;

/**
 * Statistics of one decoded integer series.
 */
public interface IResult {

	public float getMaxValue();

	public float getMinValue();

	public float getMeanValue();

	/**
	 * The series' percentile value (the 95th percentile unless the series function was made for
	 * another).
	 */
	public float getPxValue();
}
