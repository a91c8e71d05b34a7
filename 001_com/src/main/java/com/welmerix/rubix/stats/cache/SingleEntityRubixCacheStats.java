/*
 * Collects tryGet statistics for SingleEntityRubixCache targets into one shared instance that is
 * both the woven aspect and the JMX bean. DynamicCacheMBeanRegister registers no per-cache bean
 * for such caches.
 */
package com.welmerix.rubix.stats.cache;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;

@Aspect
public class SingleEntityRubixCacheStats extends CacheDetailsTemplate {

	private static final SingleEntityRubixCacheStats SINGLE_ENTITY_RUBIX_CACHE = new SingleEntityRubixCacheStats();
	
	private SingleEntityRubixCacheStats() {

	}

	public static SingleEntityRubixCacheStats getInstance() {
		return SINGLE_ENTITY_RUBIX_CACHE;
	}
	
	@Before(value = "execution(* com.welmerix.rubix.cache.RubixCache.tryGet(..)) " +
	"&& target(com.welmerix.rubix.cache.SingleEntityRubixCache)")
	public void processBefore(JoinPoint joinPoint) {

		// Runs before tryGet, so a call counts as a query even if it then throws; the second and
		// third arguments feed the time-range total.
		super.incrementQueryCount();
		super.incrementRequestDuration(joinPoint.getArgs());
	}

	@AfterReturning(pointcut = "execution(* com.welmerix.rubix.cache.RubixCache.tryGet(..)) " +
	"&& target(com.welmerix.rubix.cache.SingleEntityRubixCache)",
	returning = "retval")
	public void processAfter(Object retval) {

		// Rows are added before the hit check, and both skip a null result.
		super.incrementResponseRecords(retval);
		super.incrementCacheHitCount(retval);
	}
	
	@AfterThrowing(value = "execution(* com.welmerix.rubix.cache.RubixCache.tryGet(..)) " +
	"&& target(com.welmerix.rubix.cache.SingleEntityRubixCache)")
	public void processOnException() {
		
		super.exceptionFromCache();
	}

	public static SingleEntityRubixCacheStats aspectOf() {
		return SINGLE_ENTITY_RUBIX_CACHE;
	}
}
