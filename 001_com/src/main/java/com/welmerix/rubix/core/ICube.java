package com.welmerix.rubix.core;

import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.configuration.BinSource;
import com.welmerix.rubix.rules.IRule;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Represents a logical object type. All data in system is expressed in form of
 * cubes
 * 
 */
public interface ICube {

	/***
	 * @return the set of IDimensions applicable to true data
	 */
	public Set<IDimension> getInputDimensions();

	public Set<IMeasure> getInputMeasures();

	/**
	 * Returned as LinkedHashSet, so iteration follows insertion order, unlike the plain Sets from
	 * the input getters.
	 */
	public LinkedHashSet<IDimension> getOutputDimensions();

	public LinkedHashSet<IMeasure> getOutputMeasures();

	/***
	 * Each unique {@link CacheIdentifier} is assumed to map to an actual cube
	 * 
	 * @return {@link CacheIdentifier} relevant to cube
	 */
	public CacheIdentifier getCacheIdentifier();

	/***
	 * @return {@link ICacheType} specifying persistence semantics
	 */
	public ICacheType getCacheType();

	/***
	 * @return the image of the id in raw data
	 */
	@Deprecated
	public Map<IDimension, Integer> getFilterForGMF();

	/**
	 * Holds the prefetch keys, sort settings and the preload and forced-population flags for this
	 * cube.
	 */
	public PrefetchConfiguration getPrefetchConfiguration();

	/***
	 * @param record
	 *            a sample cube from which to build this cube, the relevant
	 *            dimensions and measures will have to be accessed by the
	 *            respective indexes
	 * @return the records built for this cube
	 */
	public Collection<Record> transform(Record record,
			ITransformationContext context);

	public TimeGranularity getTimeGranularity();

	/**
	 * Keys and distribution keys are also ordered sets, so callers get a stable iteration order.
	 */
	public LinkedHashSet<IDimension> getKeys();

	public LinkedHashSet<IDimension> getDistributionKeys();
	
	public boolean isAggregate();
	
	@Deprecated
	public BinSource getBinSource();
	
	/**
	 * Gives the bin as a class name string, in place of the deprecated getBinSource.
	 */
	public String getBinClass();
	
	public boolean requiresTransform();

	/**
	 * @return - all the rules that this cube's depedencies.
	 */
	public Collection<Class<? extends IRule>> getRuleServices();
	
	/**
	 * @return true if the cache is not held in memory
	 */
	public boolean isNonMemoryCache();
}
