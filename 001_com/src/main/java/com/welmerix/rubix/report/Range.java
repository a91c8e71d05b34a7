package com.welmerix.rubix.report;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The time range, in seconds, that data is available for (the shape of cache.lock.Range).
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Range {

	private long startTime;
	private long endTime;

	public Range() {
	}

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
}
