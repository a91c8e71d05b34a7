/*
 * Declares the lookups its callers need: dimensions by name, measures from a string, related cube
 * entities for a cache type, fresh transformation contexts, rule-adjusted time ranges and request
 * filters, and beans looked up by class.
 */
package com.welmerix.rubix.core;

import com.welmerix.rubix.cache.CacheType;
import com.welmerix.rubix.cache.Interval;
import com.welmerix.rubix.cache.Intervals;
import com.welmerix.rubix.rules.IRule;

import java.util.Collection;
import java.util.Map;

public interface Resolver {

	IDimension getDimension(String dimensionName);

	Collection<IMeasure> getMeasure(String measureString);

	Collection<ICube> getAllEntities(ICube entity, CacheType cacheType);
	
	ITransformationContext getNewTContextInstance();
	
	Intervals getModifiedRanges(Intervals requestedIntervals, Collection<Class<? extends IRule>> ruleList);

	Collection<Map<IDimension, Integer>> getModifiedRequestFilters(
			Collection<Map<IDimension, Integer>> requestedFilters,
			Integer ruleId, Interval interval);
	
	<T> T getBean(Class<T> klass);
}
