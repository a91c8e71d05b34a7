/*
 * Applies a memory rebalance on the local node by reusing the view-change handling inherited from
 * ViewChangeListener. handleSegmentRebalance passes the last executed consistent hash and the
 * rebalanced hash to handleClusterViewChange with a fixed topology id, and records the rebalance
 * only if that call succeeds. The overrides compare this node's primary segments under the two
 * hashes and, when cache data is persisted to disk, fetch newly owned segments from their old
 * owners.
 */
package com.welmerix.rubix.rebalance;

import com.welmerix.rubix.cache.sync.SegmentSyncManager;
import com.welmerix.rubix.configuration.RubixProperties;
import com.welmerix.rubix.core.distribution.RubixDistribution;
import com.welmerix.rubix.core.distribution.ViewChangeListener;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.infinispan.distribution.ch.ConsistentHash;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SegmentRebalanceHandler extends ViewChangeListener {
  
  private static Logger logger = LoggerFactory.getLogger(SegmentRebalanceHandler.class);
  
  /**
   * Integer.MIN_VALUE serves as the topology id for memory rebalances, kept apart from the ids of
   * real cluster view changes.
   */
  public static Integer MEMORY_REBALANCE_TOPOLOGY_ID = Integer.MIN_VALUE;
  
  public SegmentRebalanceHandler() {
    super();
  }
  
  public Boolean handleSegmentRebalance() {

    // Each check below ends the attempt with false, so nothing is recorded while the cluster shuts
    // down, changes view or holds the system lock.
    if (RubixDistribution.getInstance().isRubixClusterShutdownInProgress()) {
      return false;
    }

    logger.info("Handling Segment Rebalancing");

    if (RubixDistribution.getInstance().isRubixClusterViewChangeInProgress()) {
      logger.warn("Cluster View change is going on. Hence exiting Segment Rebalancing Handling");
      return false;
    }
    
    if (RubixDistribution.getInstance().isSystemLockHeld()) {
      logger.warn("System lock is held! Hence exiting Segment Rebalancing Handling");
      return false;
    }

    ConsistentHash consistentHashAtStart = RubixDistribution.getInstance().getLastExecutedInfinispanConsistentHash();
    ConsistentHash consistentHashAtEnd = RubixDistribution.getInstance().getRebalancedConsistentHash();
    boolean saveConsistentHash = handleClusterViewChange(consistentHashAtStart, consistentHashAtEnd, MEMORY_REBALANCE_TOPOLOGY_ID);
    if (saveConsistentHash) {
      // The end hash and its members are stored only after the inherited handling reports success.
      RubixDistribution.getInstance().putRubixClusterRebalanceToFinish(consistentHashAtEnd.getMembers(), consistentHashAtEnd);
    }
    return saveConsistentHash;
  }
  
  @Override
  protected Boolean handleNodeStateCase(ConsistentHash consistentHashAtStart, ConsistentHash consistentHashAtEnd, int newTopologyId) {
    
    Set<Integer> oldSegments = RubixDistribution.getInstance().getPrimarySegmentsForNode(consistentHashAtStart);
    Set<Integer> newSegments = RubixDistribution.getInstance().getPrimarySegmentsForNode( consistentHashAtEnd);

    logger.info("updating caches with newsegments {} oldsegments{}", newSegments, oldSegments);
    boolean result = true;
    // handleNodeJoinCase runs only when some old primary segment is missing from the new set.
    if (!newSegments.containsAll(oldSegments)) {
      result = handleNodeJoinCase(newSegments, newTopologyId);
    }

    // handleNodeLeaveCase runs only when new primary segments were gained and any earlier step
    // succeeded, so a failure stops the sequence.
    if (!oldSegments.containsAll(newSegments) && result) {
      result = handleNodeLeaveCase(newSegments, newTopologyId);
    }
    return result;
  }

  @Override
  protected void fetchSegmentsIfNeeded(ConsistentHash consistentHashAtStart, ConsistentHash consistentHashAtEnd) {

    if (RubixProperties.CachePersistToDisk.getBooleanValue()
        && !RubixDistribution.getInstance().isRubixClusterViewChangeInProgress()) {
      // Uses all segments of this node, not only primary ones, so a segment held before in any
      // role is not fetched again.
      Set<Integer> newSegments = RubixDistribution.getInstance().getSegmentsForNode(consistentHashAtEnd);
      Set<Integer> allOldSegment = RubixDistribution.getInstance().getSegmentsForNode(consistentHashAtStart);
      Set<Integer> primarySegmentsToFetch = new HashSet<Integer>(newSegments);
      primarySegmentsToFetch.removeAll(allOldSegment);

      if (primarySegmentsToFetch.isEmpty()) {
        return;
      }

      // Owners are looked up in the start hash, because that is where the data still lives before
      // the move.
      Map<InetAddress, Set<Integer>> nodeToSegmentMap = RubixDistribution.getInstance().locateOwnerForSegment(
          consistentHashAtStart, primarySegmentsToFetch);
      SegmentSyncManager.getInstance().getDataFromRemoteNode(nodeToSegmentMap,
          RubixDistribution.getInstance().getLocalIpAddress(),  primarySegmentsToFetch);
    } else if (RubixDistribution.getInstance().isRubixClusterViewChangeInProgress()) {
      logger.warn("Exiting from FetchSegmentsIfNeeded because of RehashInProgress");
    }
  }

}
