package com.welmerix.rubix.configuration;

import com.welmerix.rubix.cache.CacheType;
import com.welmerix.rubix.cache.Interval;
import com.welmerix.rubix.cache.Intervals;
import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.core.ICube;
import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.core.ITransformationContext;
import com.welmerix.rubix.core.Resolver;
import com.welmerix.rubix.rules.IRule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What the three run modes share: the resolver serves the application's dimensions, measures and
 * beans; the subclass loads the bins, granularities and filters in loadConfig, which the
 * constructor calls.
 */
public abstract class AbstractConfiguration implements Config {

	private final Resolver resolver;

	protected AbstractConfiguration(Resolver resolver) {
		this.resolver = resolver;
		loadConfig();
	}

	public abstract void loadConfig();

	@Override
	public IDimension getDimension(String name) {
		return resolver.getDimension(name);
	}

	@Override
	public Collection<IMeasure> getMeasure(String name) {
		return resolver.getMeasure(name);
	}

	@Override
	public <T> T getBean(Class<T> beanClass) {
		return resolver.getBean(beanClass);
	}

	@Override
	public Collection<ICube> getAllEntities(ICube entity, CacheType cacheType) {
		return resolver.getAllEntities(entity, cacheType);
	}

	@Override
	public ITransformationContext getNewTContextInstance() {
		return resolver.getNewTContextInstance();
	}

	@Override
	public Intervals getModifiedRanges(Intervals intervals, Collection<Class<? extends IRule>> ruleNames) {
		return resolver.getModifiedRanges(intervals, ruleNames);
	}

	@Override
	public Collection<Map<IDimension, Integer>> getModifiedRequestFilters(
			Collection<Map<IDimension, Integer>> requestFilters, Integer index, Interval interval) {
		return resolver.getModifiedRequestFilters(requestFilters, index, interval);
	}

	/**
	 * Every bin of the application has the base granularity.
	 */
	@Override
	public long getBinInterval(String binName) {
		return getBean(TimeGranularity.class).getGranularity();
	}

	/**
	 * The stored matrix nearest to the cube: its granularity holds the cube's input dimensions,
	 * its filter is one the cube's filter includes, and it holds the cube's input measures.
	 * Controller hands the bin source first and then the cube's bin class.
	 */
	@Override
	public GMsFBs getGMFContaining(ICube icube, Collection<Map<IDimension, Integer>> requestFilters,
			String binSource, String binClass) {
		Set<IDimension> dimensions = new HashSet<IDimension>(icube.getInputDimensions());
		Collection<Granularity> granularities = Granularity.getMatchingGranularity(dimensions);
		Map<IDimension, Integer> cubeFilter = icube.getFilterForGMF();
		List<Filter> filters = new ArrayList<Filter>();
		for (Filter filter : Filter.getAll()) {
			if (cubeFilter == null ? filter.getFilterMap().isEmpty()
					: cubeFilter.entrySet().containsAll(filter.getFilterMap().entrySet())) {
				filters.add(filter);
			}
		}
		return Bin.getNearestGMF(new HashSet<IMeasure>(icube.getInputMeasures()), granularities, filters,
				requestFilters, icube.getTimeGranularity(), binSource, binClass);
	}
}
