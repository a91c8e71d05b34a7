/*
 * Orders granularities when picking one to answer a query: the one with more GMsFBs under the
 * requested filters comes first, then the one with fewer dimensions, then by name. Both
 * granularities must be keys of the gmfs map.
 */
package com.welmerix.rubix.configuration;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GMFComparator implements Comparator<Granularity> {

	private static Logger logger = LoggerFactory.getLogger(GMFComparator.class);
	private Map<Granularity,Map<Filter, GMsFBs>> gmfs;
	private Collection<Filter> filters;
	
	public GMFComparator(Map<Granularity,Map<Filter, GMsFBs>> gmfs, Collection<Filter> filters) {
		this.gmfs = gmfs;
		this.filters = filters;
	}

	@Override
	public int compare(Granularity o1, Granularity o2) {

		Map<Filter, GMsFBs> filterGmfsMap1 = new HashMap<Filter, GMsFBs>(gmfs.get(o1));
		Map<Filter, GMsFBs> filterGmfsMap2 = new HashMap<Filter, GMsFBs>(gmfs.get(o2));
		
		// Filter.NONE is removed after the intersection, so the unfiltered entry never counts as a
		// match even when it is among the requested filters.
		filterGmfsMap1.keySet().retainAll(filters);
		filterGmfsMap1.remove(Filter.NONE);
		
		filterGmfsMap2.keySet().retainAll(filters);
		filterGmfsMap2.remove(Filter.NONE);
		
		// Example: if o1 matches 2 filters and o2 matches 1, priority is 1 - 2 = -1 and o1 sorts
		// first.
		int priority = (filterGmfsMap2!=null?filterGmfsMap2.size():0) - (filterGmfsMap1!=null?filterGmfsMap1.size():0);
		
		// On equal matches, a granularity with 3 dimensions against one with 5 gives 3 - 5 = -2,
		// so the smaller one sorts first.
		priority = priority==0?( o1.getDimensions().size() - o2.getDimensions().size() ):priority;
		
		logger.debug("Giving priority to Granularity {} over {}",
				( priority > 0 ? o2.getName() : o1.getName() ), 
				( priority > 0 ? o1.getName() : o2.getName() ));
		
		// A full tie falls back to the name, so granularities with distinct names never compare equal.
		priority = priority==0? String.valueOf(o1.getName()).compareTo(String.valueOf(o2.getName())): priority;
		return priority;
	}
	
		
}
