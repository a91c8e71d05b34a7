/*
 * Immutable holder for a bin time granularity and the first and last persisted bin times, all
 * longs that are set in the constructor and only read afterwards.
 */
package com.welmerix.rubix.user.management.login;

public class BinTimeRange {

	private long binTimeGranularity;
	private long firstBinPersistedTime;
	private long lastBinPersistedTime;
	
	/**
	 * Values are stored exactly as passed, with no check on their order or sign.
	 */
	public BinTimeRange(long binTimeGranularity, long firstBinPersistedTime, long lastBinPersistedTime) {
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
