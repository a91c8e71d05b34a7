/*
 * Keeps cumulative query statistics in atomic counters that subclass advice updates concurrently,
 * and turns them into averages only when a JMX getter is read. Counters are never reset, so every
 * figure covers the span since this class was loaded.
 */
package com.welmerix.rubix.stats.cache;

import com.welmerix.rubix.cds.Table;
import com.welmerix.rubix.stats.common.OutputFormatter;

import java.util.concurrent.atomic.AtomicLong;

public abstract class CacheDetailsTemplate implements CacheStatsMXBean {

	/**
	 * Set once when the class initializes and shared by all subclasses.
	 */
	public static final long APP_START_TIME = System.currentTimeMillis();

	protected AtomicLong queryCount = new AtomicLong(0L);

	protected AtomicLong totalResponseRows = new AtomicLong(0L);

	protected AtomicLong cacheHitsCount = new AtomicLong(0L);
	
	protected AtomicLong failedQueriesCount = new AtomicLong(0L);
	
	protected AtomicLong totalRequestTimeRange = new AtomicLong(0L);

	@Override
	public long getTotalQueryCount() {
		return queryCount.longValue();
	}

	/**
	 * Total number of queries made per minute
	 */
	@Override
	public double getAvgCacheAccessRate() {

		long currentTime = System.currentTimeMillis();
		// Elapsed milliseconds times 0.001 over 60 gives minutes, and capping at the raw count
		// stops early extrapolation: 120 queries after 30 s gives 240, capped to 120.
		return OutputFormatter.formatDoubleValue(Math.min(
				queryCount.longValue() / ((currentTime - APP_START_TIME) * 0.001 / 60),
				queryCount.longValue()));
	}

	@Override
	public double getAverageResponseSize() {

		// Averages rows over hits only; with no hits the division yields NaN or infinity before
		// formatting.
		return OutputFormatter.formatDoubleValue((double)(totalResponseRows.longValue()) / cacheHitsCount.longValue());

	}

	/**
	 * Ratio of cache hits to queries that did not fail
	 */
	@Override
	public double getAvgHitRatio() {

		// Example: 10 queries, 2 failed and 4 hits give 4 / 8 = 0.5.
		return OutputFormatter.formatDoubleValue((double)cacheHitsCount.longValue() / (queryCount.longValue() - failedQueriesCount.longValue()));
	}

	@Override
	public double getAvgRequestTimeRange() {

		return OutputFormatter.formatDoubleValue((double)totalRequestTimeRange.longValue() / queryCount.longValue());
	}

	public void incrementQueryCount(){

		this.queryCount.incrementAndGet();
	}

	public void incrementResponseRecords(Object retval){

		Table table = (Table)retval;
		if (table != null) {
			this.totalResponseRows.addAndGet(table.getNumberOfRecords());
		}
	}
	
	public void exceptionFromCache(){
		
		this.failedQueriesCount.incrementAndGet();
	}

	public void incrementCacheHitCount(Object retval){

		Table table = (Table)retval;
		if (table != null) {
			this.cacheHitsCount.incrementAndGet();
		}
	}

	/**
	 * Expects the call's second and third arguments to be Long start and end times and adds their
	 * difference; argument arrays of length 2 or less are ignored.
	 */
	public void incrementRequestDuration(Object[] methodArgs){

		if (methodArgs != null && methodArgs.length > 2) {
			Long startTime = (Long)methodArgs[1];
			Long endTime = (Long)methodArgs[2];
			this.totalRequestTimeRange.addAndGet(endTime - startTime);
		}
	}
}
