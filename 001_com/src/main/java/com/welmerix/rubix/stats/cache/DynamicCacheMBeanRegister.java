/*
 * Keeps one CacheLevelDetails MBean per RubixCache by weaving advice around cache lifecycle calls.
 * A bean is registered after RubixCache.init returns normally and removed before
 * RubixCacheFactory.removefromCacheManager runs. Both paths build the name from the same prefix
 * and replace '=' with '.'. Removal therefore finds the bean only when the string passed to
 * removefromCacheManager, after that rewrite, equals the rewritten cache identifier string.
 */
package com.welmerix.rubix.stats.cache;

import com.welmerix.rubix.cache.RubixCache;
import com.welmerix.rubix.cache.SingleEntityRubixCache;
import com.welmerix.rubix.core.CacheIdentifier;
import com.welmerix.rubix.stats.RubixStatsMBeansInitializer;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;

@Aspect
public class DynamicCacheMBeanRegister {

	public static final String JMX_CACHES_IDENTIFIER_PREFIX = "com.welmerix.rubix.stats:type=cache.caches";
	
	public static final String JMX_NAME_PREFIX = ",name=";
	
	/**
	 * Eager singleton returned by aspectOf.
	 */
	private static final DynamicCacheMBeanRegister INSTANCE = new DynamicCacheMBeanRegister();
	
	/**
	 * The one instance of the aspect, which the woven call sites advise through.
	 */
	public static DynamicCacheMBeanRegister aspectOf() {
		return INSTANCE;
	}
	
	
	@Before("execution(* com.welmerix.rubix.cache.RubixCacheFactory.removefromCacheManager(..))")
	public void deregisterDynamicMBean(JoinPoint joinPoint) throws MalformedObjectNameException, InstanceNotFoundException, MBeanRegistrationException {
		
		Object[] obj = joinPoint.getArgs();
		String cache = (String) obj[0];
		// '=' is not allowed in an unquoted ObjectName value, hence the rewrite to '.'.
		cache = cache.replaceAll("=", ".").trim();
		RubixStatsMBeansInitializer.deinitializeMBean(JMX_CACHES_IDENTIFIER_PREFIX + JMX_NAME_PREFIX + cache);
	}
	
	@AfterReturning("execution(* com.welmerix.rubix.cache.RubixCache.init(..))")
	public void registerDynamicMBean(JoinPoint joinPoint) throws MalformedObjectNameException, MBeanRegistrationException, InstanceNotFoundException, InstanceAlreadyExistsException, NotCompliantMBeanException, NullPointerException{
		
		// getThis is the cache whose init just returned; an init that throws never reaches this
		// advice.
		RubixCache cache = (RubixCache) joinPoint.getThis();
		CacheIdentifier cacheIdentifier = cache.getCacheIdentifier();
		
		// disable for TMS cache or single entity cache
		if(!(cache instanceof SingleEntityRubixCache) && !cache.getCacheIdentifier().toString().contains("@TMS")){
			 
			String cacheString = cacheIdentifier.toString().replaceAll("=", ".").trim();
			// A cache initialized again under the same identifier replaces its previous bean.
			RubixStatsMBeansInitializer.initializeAndReplaceMBean(JMX_CACHES_IDENTIFIER_PREFIX + JMX_NAME_PREFIX + cacheString, new CacheLevelDetails(cache));
		}
	}
}
