/*
 * Singleton AspectJ aspect applying GeneralCacheStatsTemplate to time-series requests:
 * getTimeseriesFromRRCache executions are counted and timed as cached lookups, and
 * servTimeseriesDirect executions are timed as misses.
 */
package com.welmerix.rubix.stats.general.rrcache;

import com.welmerix.rubix.query.remote.flex.CachedQueryRequestKey;
import com.welmerix.rubix.query.remote.flex.QueryRequest;
import com.welmerix.rubix.stats.general.GeneralCacheStatsTemplate;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

@Aspect
public class TimeSeriesStats extends GeneralCacheStatsTemplate {

	private static final TimeSeriesStats TIME_SERIES_STATS = new TimeSeriesStats();
	
	private TimeSeriesStats() {
	}

	public static TimeSeriesStats getInstance() {
		return TIME_SERIES_STATS;
	}

	@Around("execution(* com.welmerix.rubix.query.remote.flex.RubixService.getTimeseriesFromRRCache(..))")
	public Object processQuery(ProceedingJoinPoint joinPoint) throws Throwable {
		return super.processQuery(joinPoint, ((CachedQueryRequestKey)joinPoint.getArgs()[0]).getQueryRequest().toString());
	}
	
	@Around("execution(* com.welmerix.rubix.query.remote.flex.RubixService.servTimeseriesDirect(..))")
	public Object processMissQuery(ProceedingJoinPoint joinPoint) throws Throwable {
		// The miss path expects a QueryRequest as the first argument and records its string form.
		return super.processMissQuery(joinPoint, ((QueryRequest)joinPoint.getArgs()[0]).toString());
	}

	/**
	 * Same instance as getInstance, so woven advice updates the counters exposed through
	 * getInstance.
	 */
	public static TimeSeriesStats aspectOf() {
		return TIME_SERIES_STATS;
	}
}
