/*
 * Holds prefetch settings for a cube: key maps, a sort direction and property, and a bin source,
 * each set through methods that return this so calls chain. Two flags use plain void setters and
 * cannot sit in a chain.
 */
package com.welmerix.rubix.core;

import com.welmerix.rubix.configuration.BinSource;
import com.welmerix.rubix.query.SortDirection;

import java.util.List;
import java.util.Map;

public class PrefetchConfiguration {

	/**
	 * Stays null until keys() is called. The list is stored as given, not copied.
	 */
	private List<Map<IDimension, Integer>> keys;
	private SortDirection sortDirection;
	private ICubeProperty sortProperty;
	private BinSource binSource;
	/**
	 * Preloading is on unless setShouldPreload(false) is called.
	 */
	private boolean shouldPreload = true;
	/**
	 * Forced population is off unless setForcePopulationOn(true) is called.
	 */
	private boolean forcePoulationOn = false;

	public List<Map<IDimension, Integer>> getKeys() {
		return keys;
	}

	/**
	 * Returns this, so settings chain, as in new PrefetchConfiguration().keys(k).sortDirection(d).
	 */
	public PrefetchConfiguration keys(List<Map<IDimension, Integer>> keys) {
		this.keys = keys;
		return this;
	}

	public SortDirection getSortDirection() {
		return sortDirection;
	}

	public PrefetchConfiguration sortDirection(SortDirection sortDirection) {
		this.sortDirection = sortDirection;
		return this;
	}

	public ICubeProperty getSortProperty() {
		return sortProperty;
	}

	public PrefetchConfiguration sortProperty(ICubeProperty sortProperty) {
		this.sortProperty = sortProperty;
		return this;
	}

	public BinSource getBinSource() {
		return binSource;
	}

	public PrefetchConfiguration binSource(BinSource binSource) {
		this.binSource = binSource;
		return this;
	}

	public boolean isShouldPreload() {
		return shouldPreload;
	}

	public void setShouldPreload(boolean prefetch) {
		this.shouldPreload = prefetch;
	}

	public boolean isForcePopulationOn() {
		return forcePoulationOn;
	}

	public void setForcePopulationOn(boolean isforcePoulationOn) {
		this.forcePoulationOn = isforcePoulationOn;
	}

}
