/*
 * Declares what the cube engine reads from a configuration source: dimension and measure lookup by
 * name, a fresh transformation context, rewriting of requested intervals and filters, bean and
 * bin-interval lookup, and the choice of a granularity, measures, filter and bin set for a cube
 * query. ConfigFactory picks which implementation serves it.
 */
package com.welmerix.rubix.configuration;

import com.welmerix.rubix.cache.CacheType;
import com.welmerix.rubix.cache.Interval;
import com.welmerix.rubix.cache.Intervals;
import com.welmerix.rubix.core.ICube;
import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.core.ITransformationContext;
import com.welmerix.rubix.rules.IRule;

import java.util.Collection;
import java.util.Map;

public interface Config {
	
	IDimension getDimension(String name);
	
	/**
	 * One name can stand for several measures, as FileConfiguration adds each of the returned
	 * measures separately.
	 */
	Collection<IMeasure> getMeasure(String name);
	
	ITransformationContext getNewTContextInstance();
	
	Intervals getModifiedRanges(Intervals intervals, Collection<Class<? extends IRule>> ruleNames );
	
	Collection<ICube> getAllEntities(ICube entity,CacheType cacheType);
	
	 String getTimeZone();

	Collection<Map<IDimension, Integer>> getModifiedRequestFilters(
			Collection<Map<IDimension, Integer>> requestFilters, Integer index, Interval interval);
	
	String[] getSEClasses();

	<T> T getBean(Class<T> beanClass);
	
	long getBinInterval(String binName);
	
	GMsFBs getGMFContaining(ICube icube, Collection<Map<IDimension, Integer>> requestFilters,
			String granularityName, String binSource);

}
