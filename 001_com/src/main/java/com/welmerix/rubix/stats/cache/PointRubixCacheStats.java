/*
 * Counts tryGet calls on point caches into one shared CacheDetailsTemplate instance, which is also
 * the object registered as the JMX bean. Each call bumps the query count and time range before
 * running. It then records rows and a hit on normal return, or a failure on exception.
 */
package com.welmerix.rubix.stats.cache;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;

@Aspect
public class PointRubixCacheStats extends CacheDetailsTemplate {

	private static final PointRubixCacheStats POINT_RUBIX_CACHE = new PointRubixCacheStats();
	
	private PointRubixCacheStats() {

	}

	public static PointRubixCacheStats getInstance() {
		return POINT_RUBIX_CACHE;
	}
	
	/**
	 * The extra exclusion leaves objects that are also TreeRubixCache to TreeRubixCacheStats, so
	 * such calls are not counted here as well.
	 */
	@Before(value = "execution(* com.welmerix.rubix.cache.RubixCache.tryGet(..)) " +
			"&& target(com.welmerix.rubix.cache.PointRubixCache) " +
	"&& !target(com.welmerix.rubix.cache.TreeRubixCache)")
	public void processBefore(JoinPoint joinPoint) {

		super.incrementQueryCount();
		super.incrementRequestDuration(joinPoint.getArgs());
	}

	@AfterReturning(pointcut = "execution(* com.welmerix.rubix.cache.RubixCache.tryGet(..)) " +
			"&& target(com.welmerix.rubix.cache.PointRubixCache) " +
			"&& !target(com.welmerix.rubix.cache.TreeRubixCache)",
			returning = "retval")
	public void processAfter(Object retval) {

		super.incrementResponseRecords(retval);
		super.incrementCacheHitCount(retval);
	}
	
	@AfterThrowing(value = "execution(* com.welmerix.rubix.cache.RubixCache.tryGet(..)) " +
			"&& target(com.welmerix.rubix.cache.PointRubixCache) " +
			"&& !target(com.welmerix.rubix.cache.TreeRubixCache)")
	public void processOnException() {
		
		super.exceptionFromCache();
	}

	/**
	 * Returns the same object as getInstance, so woven advice and JMX share counters.
	 */
	public static PointRubixCacheStats aspectOf() {
		return POINT_RUBIX_CACHE;
	}
}
