/*
 * Holds a time span with inclusive ends and tests whether two spans overlap; toString prints both
 * ends through Utility.humanReadableTimeStamp.
 */
package com.welmerix.rubix.cache.lock;

import com.welmerix.rubix.util.Utility;

public class Range {

	long startTime;
	long endTime;

	public Range(long startTime, long endTime) {
		this.startTime = startTime;
		this.endTime = endTime;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	/**
	 * Ends are inclusive, so spans that only touch count as overlapping: [0,10] and [10,20] match
	 * on the first test. The third test catches r fully covering this span, e.g. [0,10] against
	 * [5,6].
	 */
	public boolean isOverlap(Range r) {
		boolean retVal = false;
		if (startTime <= r.startTime && r.startTime <= endTime) {
			retVal = true;
		} else if (startTime <= r.endTime && r.endTime <= endTime) {
			retVal = true;
		} else if (r.startTime <= startTime && endTime <= r.endTime) {
			retVal = true;
		}
		return retVal;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Range [startTime=");
		builder.append(Utility.humanReadableTimeStamp(startTime));
		builder.append(", endTime=");
		builder.append(Utility.humanReadableTimeStamp(endTime));
		builder.append("]");
		return builder.toString();
	}

}
