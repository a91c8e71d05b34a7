/*
 * Decides when Infinispan rebalances a cache. A status update is ignored when the cache has no
 * members, when it is already balanced with no joiners, or when a rebalance is in progress.
 * Otherwise the inherited cluster topology manager is asked to rebalance. The persisted default
 * distributed cache uses a custom check on owner counts and primary spread; other caches use the
 * inherited check.
 */
package com.welmerix.rubix.core.distribution;

import com.welmerix.rubix.configuration.RubixProperties;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.infinispan.distribution.ch.ConsistentHash;
import org.infinispan.remoting.transport.Address;
import org.infinispan.topology.ClusterCacheStatus;
import org.infinispan.topology.ClusterTopologyManager;
import org.infinispan.topology.DefaultRebalancePolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RubixRebalancePolicy extends DefaultRebalancePolicy {

	private static Logger logger = LoggerFactory.getLogger(RubixRebalancePolicy.class);

    @Override
    public void updateCacheStatus(String cacheName, ClusterCacheStatus cacheStatus) throws Exception {
        logger.trace("Cache {} status changed: joiners={}, topology={}", cacheName, cacheStatus.getJoiners(), cacheStatus.getCacheTopology());

        if (!cacheStatus.hasMembers()) {
            logger.trace("Not triggering rebalance for zero-members cache {}", cacheName);
            return;
        }

        if (!cacheStatus.hasJoiners() && isBalanced(cacheStatus.getCacheTopology().getCurrentCH(), cacheName)) {
            logger.trace("Not triggering rebalance for cache {}, no joiners and the current consistent hash is already balanced", cacheName);
            return;
        }

        if (cacheStatus.isRebalanceInProgress()) {
            logger.trace("Not triggering rebalance for cache {}, a rebalance is already in progress", cacheName);
            return;
        }

        logger.trace("Triggering rebalance for cache {}", cacheName);
        //we need to get the clusterTopologyManager object first.
        Field field = this.getClass().getSuperclass().getDeclaredField("clusterTopologyManager");
        field.setAccessible(true);
        ClusterTopologyManager clusterTopologyManager = (ClusterTopologyManager) field.get(this);
        clusterTopologyManager.triggerRebalance(cacheName);
    }
	
	  public boolean isBalanced(ConsistentHash ch, String cacheName) 
	    {
		  // The custom check applies only when there are at least MinClusterSize members, the
		  // cache is "__default_distributed_cache" and disk persistence is on.
		  int minClusterSize = RubixProperties.MinClusterSize.getIntValue();
		  // Custom balance check for the persisted default distributed cache
		  if(ch.getMembers().size() >= minClusterSize &&
					cacheName.equals("__default_distributed_cache") &&
						RubixProperties.CachePersistToDisk.getBooleanValue()) {
		    	// Example: 5 members and MinClusterSize 3 give minOwners 3; with 2 configured
		    	// owners, actualNumOwners is 2, so every segment must have exactly 2 owners. With
		    	// 3 members, minOwners is 1, and each segment may have 1 or 2 owners.
		    	int minOwners = ch.getMembers().size() - minClusterSize + 1;
		    	int numSegments = ch.getNumSegments();
		    	int actualNumOwners = Math.min(ch.getMembers().size(), ch.getNumOwners());
		    	for(int i = 0; i < numSegments; i++) {
		    	  	int s = ch.locateOwnersForSegment(i).size();
		    	  	if (minOwners >= actualNumOwners) {
		    	  		if(s != actualNumOwners) {
		    	  			return false;
		    	  		}
		    	  	} else {
		    	  		if(s < minOwners || s > actualNumOwners) {
		    	  			return false;
	    	  			}
		    	  	}
		    	}
		    	// When rebalanced affinity is in use and a rebalanced hash is present, it is
		    	// enough that every member owns at least one segment.
		    	if (RubixDistribution.getUseRebalancedAffinity() && RubixDistribution.getRebalancedConsistentHashForFactory() != null) {
					for (Address member : ch.getMembers()) {
						Set<Integer> assignedSegments = ch.getSegmentsForOwner(member);
						if (assignedSegments.size() < 1) {
							return false;
						}
					}
					return true;
				}
		    	//Check that primary segments are spread evenly across the members.
		        Map<Address, Integer> nodeToPrimarySegmentCount = getPrimarySegments(ch);
		        // Example: 10 segments over 3 members allow 3 or 4 primary segments per member.
		        // Members that own no primary segment have no entry in the map and are not
		        // checked.
		        int minSegments = ch.getNumSegments() / ch.getMembers().size();
		        int maxSegments = minSegments;
		        if (ch.getNumSegments() % ch.getMembers().size() != 0) {
		           maxSegments++;
		        }

		        for (Address add : nodeToPrimarySegmentCount.keySet()) {
		           int primarySegment = nodeToPrimarySegmentCount.get(add);
		           if (!(primarySegment <= maxSegments && primarySegment >= minSegments)) {
		              return false;
		           }
		        }
		        return true;
		    }
	    return isBalanced(ch);
	    }
  
    /**
     * Counts, for each address, how many segments it is the primary owner of.
     */
    private Map<Address, Integer> getPrimarySegments(ConsistentHash ch) {
       Map<Address, Integer> nodeToPrimarySegmentCount = new HashMap<Address, Integer>();
       for (int i = 0; i < ch.getNumSegments(); i++) {
          Address primaryOwner = ch.locatePrimaryOwnerForSegment(i);
          int count = 1;
          if (nodeToPrimarySegmentCount.containsKey(primaryOwner)) {
             count += nodeToPrimarySegmentCount.get(primaryOwner);
          }
          nodeToPrimarySegmentCount.put(primaryOwner, count);
       }
       return nodeToPrimarySegmentCount;
    }

}
