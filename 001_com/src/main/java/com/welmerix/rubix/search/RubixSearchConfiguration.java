package com.welmerix.rubix.search;

import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.configuration.ConfigFactory;
import com.welmerix.rubix.configuration.IGenericConfig;
import com.welmerix.rubix.query.IGenericDimension;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * The application's search configuration: one search cube over the generic dimensions
 * SERVICE_ACCOUNT_NAME and DEST_DELIVERY_NODE_ID and their names SERVICE_ACCOUNT and
 * DEST_DELIVERY_NODE, kept in RubixSearchTable at the cache's time
 * granularity and loaded on demand by SearchDataForcedLoader. The generic config and the time
 * granularity must be served by ConfigFactory when it is made.
 */
public class RubixSearchConfiguration extends SearchConfiguration {

	@Override
	protected void init() {
		IGenericConfig genericConfig = ConfigFactory.getInstance().getBean(IGenericConfig.class);
		TimeGranularity timeGranularity = ConfigFactory.getInstance().getBean(TimeGranularity.class);
		LinkedHashSet<IGenericDimension> genericDimensions = new LinkedHashSet<IGenericDimension>();
		genericDimensions.add(genericConfig.getGenericDimension("SERVICE_ACCOUNT_NAME"));
		genericDimensions.add(genericConfig.getGenericDimension("DEST_DELIVERY_NODE_ID"));
		genericDimensions.add(genericConfig.getGenericDimension("SERVICE_ACCOUNT"));
		genericDimensions.add(genericConfig.getGenericDimension("DEST_DELIVERY_NODE"));
		searchCubes = new ArrayList<ISearchCube>();
		searchCubes.add(new SearchCube(genericDimensions,
				new SearchTableConfiguration(new RubixSearchTable(), timeGranularity.getGranularity()),
				new SearchDataForcedLoader(), null, null, null));
	}

}
