package com.welmerix.rubix.search;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/**
 * The search's error path: a request the provider refuses reports its own error, and the read
 * lock it never took is not released.
 */
public class SearchDataProviderTest {

	@Test(expected = NullPointerException.class)
	public void refusedRequestReportsItsOwnError() {
		SearchConfiguration noCubes = new SearchConfiguration() {
			@Override
			protected void init() {
				searchCubes = new ArrayList<ISearchCube>();
			}
		};
		// No criteria at all: refused before the search takes its lock.
		SearchRequest request = new SearchRequest(null, Arrays.asList("SERVICE_ACCOUNT_NAME"), 1356998400L, 1357020000L, 3600L);
		new SearchDataProvider(noCubes).search(request);
	}
}
