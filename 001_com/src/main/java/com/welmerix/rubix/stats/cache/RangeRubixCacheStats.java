/*
 * Aspect singleton that feeds the inherited counters from tryGet executions on RangeRubixCache
 * targets. aspectOf and getInstance return the same object, so the registered JMX bean sees what
 * the advice counts.
 */
package com.welmerix.rubix.stats.cache;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;

@Aspect
public class RangeRubixCacheStats extends CacheDetailsTemplate {

	private static final RangeRubixCacheStats RANGE_RUBIX_CACHE = new RangeRubixCacheStats();
	
	private RangeRubixCacheStats() {

	}

	public static RangeRubixCacheStats getInstance() {
		return RANGE_RUBIX_CACHE;
	}
	
	@Before(value = "execution(* com.welmerix.rubix.cache.RubixCache.tryGet(..)) " +
	"&& target(com.welmerix.rubix.cache.RangeRubixCache)")
	public void processBefore(JoinPoint joinPoint) {

		super.incrementQueryCount();
		super.incrementRequestDuration(joinPoint.getArgs());
	}

	@AfterReturning(pointcut = "execution(* com.welmerix.rubix.cache.RubixCache.tryGet(..)) " +
	"&& target(com.welmerix.rubix.cache.RangeRubixCache)",
	returning = "retval")
	public void processAfter(Object retval) {

		// A null return counts as a miss: no rows and no hit are added, though the query was
		// already counted before the call.
		super.incrementResponseRecords(retval);
		super.incrementCacheHitCount(retval);
	}
	
	@AfterThrowing(value = "execution(* com.welmerix.rubix.cache.RubixCache.tryGet(..)) " +
	"&& target(com.welmerix.rubix.cache.RangeRubixCache)")
	public void processOnException() {
		
		// Only the failure is counted here, so the hit ratio leaves thrown calls out of its
		// denominator.
		super.exceptionFromCache();
	}

	public static RangeRubixCacheStats aspectOf() {
		return RANGE_RUBIX_CACHE;
	}
}
