package com.welmerix.rubix.configuration;

import com.welmerix.rubix.cache.CacheType;
import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.core.BasicCube;
import com.welmerix.rubix.core.ICube;
import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.util.Utility;
import com.welmerix.rubix.workflow.ICubeGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The application's cube "global": every dimension and basic measure at the bins' time
 * granularity, once cached as aggregates and once as time series, its rows spread over the cluster's
 * segments by SERVICE_ACCOUNT_NAME (the single mode drops the key). ExpandedCubeGenerator and
 * SingleNodeConfigurableCubeGenerator refine these.
 */
public class RubixCubeGenerator implements ICubeGenerator {

	private final TimeGranularity timeGranularity;

	public RubixCubeGenerator(TimeGranularity timeGranularity) {
		this.timeGranularity = timeGranularity;
	}

	@Override
	public Collection<ICube> getCube() {
		List<ICube> cubes = new ArrayList<ICube>();
		for (CacheType cacheType : new CacheType[] { CacheType.ALL_AGGREGATE, CacheType.ALL_TIMESERIES }) {
			LinkedHashSet<IDimension> dimensions = new LinkedHashSet<IDimension>(Arrays.<IDimension>asList(RubixDimension.values()));
			LinkedHashSet<IMeasure> measures = new LinkedHashSet<IMeasure>(Arrays.<IMeasure>asList(RubixMeasure.values()));
			cubes.add(new BasicCube(dimensions, Utility.<IDimension>asLinkedHashSet(), Utility.<IDimension>asLinkedHashSet(),
					timeGranularity, cacheType, RubixCacheConstants.GLOBAL, measures, timeGranularity.getName())
					.distributionKeys(Utility.<IDimension>asLinkedHashSet(RubixDimension.SERVICE_ACCOUNT_NAME)));
		}
		return cubes;
	}
}
