/*
 * Holds a bin granularity and the first and last persisted bin times, all set once in the
 * constructor and exposed only through getters.
 */
package com.welmerix.rubix.usermanagement;

public class BinTimeRange {
	private long binTimeGranularity;
	private long firstBinPersistedTime;
	private long lastBinPersistedTime;

	public BinTimeRange(long binTimeGranularity, long firstBinPersistedTime, long lastBinPersistedTime) {
		super();
		this.binTimeGranularity = binTimeGranularity;
		this.firstBinPersistedTime = firstBinPersistedTime;
		this.lastBinPersistedTime = lastBinPersistedTime;
	}

	public long getBinTimeGranularity() {
		return binTimeGranularity;
	}

	public long getFirstBinPersistedTime() {
		return firstBinPersistedTime;
	}

	public long getLastBinPersistedTime() {
		return lastBinPersistedTime;
	}
}
