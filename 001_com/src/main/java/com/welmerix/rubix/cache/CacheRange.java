/*
 * Serves as a value key for a range cache. Two ranges are equal exactly when both start and end
 * match, and hashCode uses both fields, so equal keys hash alike.
 */
package com.welmerix.rubix.cache;

import java.io.Serializable;

/**
 * Key of a range cache: the time range [startTime, endTime) in seconds.
 */
public class CacheRange implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long startTime;
	private final long endTime;

	public CacheRange(long startTime, long endTime) {
		this.startTime = startTime;
		this.endTime = endTime;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CacheRange))
			return false;
		CacheRange other = (CacheRange) obj;
		return startTime == other.startTime && endTime == other.endTime;
	}

	@Override
	public int hashCode() {
		// Each long is folded to an int by xoring its two halves. The start's hash is multiplied
		// by 31 before the end's hash is added.
		return (int) (startTime ^ (startTime >>> 32)) * 31 + (int) (endTime ^ (endTime >>> 32));
	}

	@Override
	public String toString() {
		return "[" + startTime + "," + endTime + ")";
	}
}
