/*
 * Converts the cluster's node-to-segment assignment into string sets for the MBean, keyed by each
 * node's address text.
 */
package com.welmerix.rubix.core.distribution;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.infinispan.remoting.transport.Address;

public class RubixDistributionStats implements RubixDistributionStatsMBean{

	private static final String SEGMENTS = "Segments";
	private static final String NODE = "Node";
	
	public Map<String,Set<String>> getSegmentsPerNode() {
		RubixDistribution rubixDistribution = RubixDistribution.getInstance();
		Map<Address, Set<Integer>> nodesToSegment = rubixDistribution.getSegmentsForNodes();
		Map<String,Set<String>> map = new LinkedHashMap<String,Set<String>>();
		// The first entry is a header row, "Node" mapped to {"Segments"}; the LinkedHashMap keeps
		// it ahead of the node rows.
		Set<String> header = new HashSet<String>();
		header.add(SEGMENTS);
		map.put(NODE, header);
		for (Map.Entry<Address, Set<Integer>> entry : nodesToSegment.entrySet()){
			Set<String> set = new LinkedHashSet<String>();
			// Segment ids keep the order in which the distribution returns them.
			for (Integer segment : entry.getValue()) {
				set.add(segment.toString());
			}
			map.put(entry.getKey().toString(), set);
		}
		return map;	
	}
}
