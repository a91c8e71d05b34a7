package com.welmerix.rubix.transform;

/**
 * The time range of the table a transformation works on, in seconds.
 */
public class ConfigParams {

	private final long startTime;
	private final long endTime;

	public ConfigParams(long startTime, long endTime) {
		this.startTime = startTime;
		this.endTime = endTime;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}
}
