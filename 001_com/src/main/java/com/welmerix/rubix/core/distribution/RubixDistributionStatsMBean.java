package com.welmerix.rubix.core.distribution;

import java.util.Map;
import java.util.Set;

/**
 * This MBean is to get cluster-wide cache stats.
 * It gets a map of <Nodename, Collection of Segments> for the cluster.
 */
public interface RubixDistributionStatsMBean {
	/**
	 * Segment numbers are returned as strings.
	 */
	Map<String,Set<String>> getSegmentsPerNode();
}
