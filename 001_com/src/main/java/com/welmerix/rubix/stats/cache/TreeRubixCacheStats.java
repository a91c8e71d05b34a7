/*
 * Accumulates tryGet statistics for TreeRubixCache targets in a single instance shared by the
 * woven advice and the registration done in RubixStatsMBeansInitializer.
 */
package com.welmerix.rubix.stats.cache;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;

@Aspect
public class TreeRubixCacheStats extends CacheDetailsTemplate {

	private static final TreeRubixCacheStats TREE_RUBIX_CACHE = new TreeRubixCacheStats();
	
	private TreeRubixCacheStats() {

	}

	public static TreeRubixCacheStats getInstance() {
		return TREE_RUBIX_CACHE;
	}
	
	/**
	 * Tree caches are counted here alone, since PointRubixCacheStats excludes TreeRubixCache
	 * targets.
	 */
	@Before(value = "execution(* com.welmerix.rubix.cache.RubixCache.tryGet(..)) " +
	"&& target(com.welmerix.rubix.cache.TreeRubixCache)")
	public void processBefore(JoinPoint joinPoint) {

		super.incrementQueryCount();
		super.incrementRequestDuration(joinPoint.getArgs());
	}

	/**
	 * The returned value must be a Table or null; any other type makes the cast in the helpers
	 * throw ClassCastException.
	 */
	@AfterReturning(pointcut = "execution(* com.welmerix.rubix.cache.RubixCache.tryGet(..)) " +
	"&& target(com.welmerix.rubix.cache.TreeRubixCache)",
	returning = "retval")
	public void processAfter(Object retval) {

		super.incrementResponseRecords(retval);
		super.incrementCacheHitCount(retval);
	}
	
	@AfterThrowing(value = "execution(* com.welmerix.rubix.cache.RubixCache.tryGet(..)) " +
			"&& target(com.welmerix.rubix.cache.TreeRubixCache)")
	public void processOnException() {
		
		// Increments only the failed count; the query was already counted by the before advice.
		super.exceptionFromCache();
	}

	public static TreeRubixCacheStats aspectOf() {
		return TREE_RUBIX_CACHE;
	}
}
