package com.welmerix.rubix.configuration;

import com.welmerix.rubix.search.ISearchCube;
import com.welmerix.rubix.search.SearchConfiguration;

import java.util.ArrayList;

/**
 * The application's searchable caches.
 */
public class RubixSearchConfiguration extends SearchConfiguration {

	@Override
	protected void init() {
		searchCubes = new ArrayList<ISearchCube>();
	}
}
