/*
 * Calls schedule on each search cube in the given collection, in iteration order.
 */
package com.welmerix.rubix.search;

import java.util.Collection;

public class SearchDataScheduler {

	public static void populateSearchData(Collection<ISearchCube> values) {
		for(ISearchCube isc : values) {
			isc.schedule();
		}
	}
}
