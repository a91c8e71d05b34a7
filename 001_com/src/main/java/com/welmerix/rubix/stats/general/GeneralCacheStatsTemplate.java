/*
 * Shared JMX counters for a cache measured through AspectJ advice: subclasses send a cached lookup
 * through processQuery and a miss through processMissQuery, each with a query string to record.
 * processQuery counts every lookup, treats a non-null result as a hit and keeps the slowest hit.
 * processMissQuery keeps the slowest miss without adding to any count. Counters are atomic, and
 * each slowest-query slot is compared and replaced under its own lock.
 */
package com.welmerix.rubix.stats.general;

import com.welmerix.rubix.stats.common.OutputFormatter;
import com.welmerix.rubix.stats.common.QueryDetails;

import java.util.concurrent.atomic.AtomicLong;

import org.aspectj.lang.ProceedingJoinPoint;

public abstract class GeneralCacheStatsTemplate 
							implements GeneralCacheStatsMXBean {

	protected AtomicLong queryCount = new AtomicLong(0);
	protected AtomicLong cacheHitsCount = new AtomicLong(0);
	/**
	 * Placeholders taking 0 ms, so the first query that takes at least 1 ms replaces them.
	 */
	protected QueryDetails slowestHitQuery = new QueryDetails("null", 0, 0);
	protected QueryDetails slowestMissQuery = new QueryDetails("null", 0, 0);


	private final Object LOCK_FOR_SLOWEST_HIT_QUERY = new Object();
	private final Object LOCK_FOR_SLOWEST_MISS_QUERY = new Object();
	
	public long getTotalQueryCount() {
		return queryCount.longValue();
	}

	public double getAvgHitRatio() {
		// Hits over lookups, e.g. 30 hits in 40 lookups gives 0.75 before formatting.
		return OutputFormatter.formatDoubleValue((double)cacheHitsCount.longValue() / queryCount.longValue());
	}

	public QueryDetails getSlowestHitQueryDetails() {
		return slowestHitQuery;
	}

	public QueryDetails getSlowestMissQueryDetails() {
		return slowestMissQuery;
	}
	
	public void incrementQueryCount() {
		queryCount.incrementAndGet();
	}
	
	public void incrementCacheHitCount(Object retval) {
		cacheHitsCount.incrementAndGet();
	}

	public Object processQuery(ProceedingJoinPoint joinPoint, String queryString) throws Throwable {
		incrementQueryCount();
		
		long currentTime = System.currentTimeMillis();
		Object retVal = joinPoint.proceed();
		long executionTime = System.currentTimeMillis() - currentTime;

		// A null result from the cached lookup is not a hit, though it is still counted in
		// queryCount.
		if (retVal!=null) {
			
			incrementCacheHitCount(retVal);

			synchronized (LOCK_FOR_SLOWEST_HIT_QUERY) {
				long currentSlowestTime = slowestHitQuery.getTimeTakenToServeInMillis();
				// Strictly greater, so a tie keeps the earlier query; currentTime is stored as the
				// start stamp.
				if (executionTime > currentSlowestTime) {
					QueryDetails query = new QueryDetails(queryString, executionTime, currentTime);
					slowestHitQuery = query;
				}				
			}
		}
		return retVal;
	}

	public Object processMissQuery(ProceedingJoinPoint joinPoint, String queryString) throws Throwable {

		long currentTime = System.currentTimeMillis();
		Object retVal = joinPoint.proceed();
		long executionTime = System.currentTimeMillis() - currentTime;

		synchronized (LOCK_FOR_SLOWEST_MISS_QUERY) {

			long currentSlowestTime = slowestMissQuery.getTimeTakenToServeInMillis();
			if (executionTime > currentSlowestTime) {
				QueryDetails query = new QueryDetails(queryString, executionTime, currentTime);
				slowestMissQuery = query;
			}
		}
		return retVal;
	}

}
