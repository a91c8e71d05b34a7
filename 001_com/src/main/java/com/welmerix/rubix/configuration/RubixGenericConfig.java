package com.welmerix.rubix.configuration;

import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.nameid.AddListener;
import com.welmerix.rubix.nameid.IChangeListener;
import com.welmerix.rubix.nameid.RRCacheUpdater;
import com.welmerix.rubix.nameid.TimedReloadPolicy;
import com.welmerix.rubix.nameid.UpdateListener;
import com.welmerix.rubix.query.IFilterPostProcessor;
import com.welmerix.rubix.query.IGenericDimension;
import com.welmerix.rubix.query.IGenericMeasure;
import com.welmerix.rubix.workflow.IKey;
import com.welmerix.rubix.workflow.ParamKey;
import com.welmerix.rubix.workflow.ReqParamKey;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import netreflex.messages.StringNameType;

/**
 * The application's dimensions, measures and request keys as queries name them. The cached id
 * dimensions each have a dimension of their names (SERVICE_ACCOUNT, DEST_DELIVERY_NODE), loaded from
 * Insta again at most once every NAME_RELOAD_SECONDS when an id or name is missing; a reload that
 * changes names clears the response caches (RRCacheUpdater) and renames them in the search table
 * (AddListener, UpdateListener). The measures start
 * as the basic ones; afterPropertiesSet adds the registered dynamic measures (MAX(..), PERCENT(..),
 * ...), so the measure processor map has to be built first.
 */
public class RubixGenericConfig extends AbstractGenericConfig {

	/** How long the names loaded stay before a missing id or name may load them again. */
	static final long NAME_RELOAD_SECONDS = 30;

	private final Set<IGenericDimension> genericDimensions = new LinkedHashSet<IGenericDimension>();
	private final Set<IMeasure> measures = new LinkedHashSet<IMeasure>(Arrays.<IMeasure>asList(RubixMeasure.values()));
	private final Set<IKey> keys = new LinkedHashSet<IKey>();
	private final Set<IGenericMeasure> genericMeasures = new HashSet<IGenericMeasure>();

	public RubixGenericConfig() {
		genericDimensions.add(new RubixGenericDimension(RubixDimension.SERVICE_ACCOUNT_NAME, StringNameType.SNT_SERVICE_ACCOUNT));
		genericDimensions.add(new RubixGenericDimension(RubixDimension.DEST_DELIVERY_NODE_ID, StringNameType.SNT_DELIVERY_NODE));
		// a policy each: a timed policy counts from the last load of whichever type it loaded
		genericDimensions.add(new RubixGenericDimension("SERVICE_ACCOUNT", RubixDimension.SERVICE_ACCOUNT_NAME, StringNameType.SNT_SERVICE_ACCOUNT,
				new TimedReloadPolicy(NAME_RELOAD_SECONDS), Arrays.<IChangeListener> asList(new RRCacheUpdater(), new AddListener("SERVICE_ACCOUNT"), new UpdateListener("SERVICE_ACCOUNT"))));
		genericDimensions.add(new RubixGenericDimension("DEST_DELIVERY_NODE", RubixDimension.DEST_DELIVERY_NODE_ID, StringNameType.SNT_DELIVERY_NODE,
				new TimedReloadPolicy(NAME_RELOAD_SECONDS), Arrays.<IChangeListener> asList(new RRCacheUpdater(), new AddListener("DEST_DELIVERY_NODE"), new UpdateListener("DEST_DELIVERY_NODE"))));
		keys.addAll(Arrays.asList(ReqParamKey.values()));
		keys.addAll(Arrays.asList(ParamKey.values()));
	}

	@Override
	public Set<IGenericDimension> getGenericDimensions() {
		return genericDimensions;
	}

	@Override
	public IGenericDimension getGenericDimension(String dimensionName) {
		return getNameToGenericDimensionMap().get(dimensionName);
	}

	@Override
	public IGenericDimension getGenericDimension(IDimension dimension) {
		return getDimensionToGenericDimensionMap().get(dimension);
	}

	/** The application has no node-local dimension. */
	@Override
	public IGenericDimension getLocalGenericDimension() {
		return null;
	}

	@Override
	public Set<IMeasure> getMeasures() {
		return measures;
	}

	@Override
	public Set<IKey> getKeys() {
		return keys;
	}

	/** Filled by afterPropertiesSet through getMeasureToGenericMeasureMap. */
	@Override
	public Set<IGenericMeasure> getGenericMeasures() {
		return genericMeasures;
	}

	/** Filters of the application's dimensions go to the store as they are. */
	@Override
	public IFilterPostProcessor getFilterProcessor(String genericDimensionName) {
		return null;
	}
}
