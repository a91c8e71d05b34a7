package com.welmerix.rubix.rebalance;

import java.util.Map;

import org.infinispan.remoting.transport.Address;

/**
 * It gives a solution to a new cache configuration(final cache configuration) that needs to be
 * applied on cache whose current configuration is passed as an argument.
 */
public interface MemoryRebalancer
{
	//It takes map of node to its corresponding membersMemoryStats as input.
	//It returns rebalanced map.
    public Map<Address, NodeMemoryStats> computeRebalance(Map<Address, NodeMemoryStats> membersMemoryStats);
}
