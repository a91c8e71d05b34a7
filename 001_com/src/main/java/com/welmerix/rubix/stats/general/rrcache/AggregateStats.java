/*
 * Singleton AspectJ aspect that applies GeneralCacheStatsTemplate to aggregate requests:
 * executions of getAggregateFromRRCache feed processQuery as cached lookups, and
 * servAggregateDirect executions feed the miss path.
 */
package com.welmerix.rubix.stats.general.rrcache;

import com.welmerix.rubix.query.remote.flex.CachedQueryRequestKey;
import com.welmerix.rubix.query.remote.flex.QueryRequest;
import com.welmerix.rubix.stats.general.GeneralCacheStatsTemplate;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

@Aspect
public class AggregateStats extends GeneralCacheStatsTemplate {

	private static final AggregateStats AGGREGATE_STATS = new AggregateStats();

	private AggregateStats() {
		
	}
	
	public static AggregateStats getInstance() {
		return AGGREGATE_STATS;
	}
	
	@Around("execution(* com.welmerix.rubix.query.remote.flex.RubixService.getAggregateFromRRCache(..))")
	public Object processQuery(ProceedingJoinPoint joinPoint) throws Throwable {
		// The first argument is cast to CachedQueryRequestKey, and the text of its wrapped
		// QueryRequest is recorded as the query identifier.
		return super.processQuery(joinPoint, ((CachedQueryRequestKey)joinPoint.getArgs()[0]).getQueryRequest().toString());
	}
	
	@Around("execution(* com.welmerix.rubix.query.remote.flex.RubixService.servAggregateDirect(..))")
	public Object processMissQuery(ProceedingJoinPoint joinPoint) throws Throwable {
		return super.processMissQuery(joinPoint, ((QueryRequest)joinPoint.getArgs()[0]).toString());
	}

	/**
	 * Returns the same instance as getInstance, so advice and stats readers share counters.
	 */
	public static AggregateStats aspectOf() {
		return AGGREGATE_STATS;
	}
}
