/*
 * Computes a new placement of sized segments across cluster nodes so that each node's base ratio,
 * as reported by NodeMemoryStats, moves toward the cluster base ratio. computeRebalance copies the
 * input stats and sets zero-size segments aside. It classifies the rest as small or large by size,
 * then runs a loop that repeatedly pairs the lowest-ratio node below the cluster ratio with the
 * highest-ratio node above it. Each pairing tries, in order, a covering set of segments, a set one
 * segment larger, and a one-for-one swap; when all fail, a large segment on the high node is
 * traded for smaller segments from another node. If the threshold is not met, remaining low/high
 * pairs and nodes within each partition are balanced, and zero-size segments are restored on the
 * returned copy.
 */
package com.welmerix.rubix.rebalance;

import com.welmerix.rubix.configuration.RubixProperties;
import com.welmerix.rubix.core.distribution.RubixConsistentHashFactory;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.infinispan.remoting.transport.Address;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IterativeMemoryRebalancer implements MemoryRebalancer {


  /**
   * Nodes whose ratio region is exactly zero are filed under LOW_BASE_RATIO by partitionNodes, so
   * HIGH_BASE_RATIO holds only nodes strictly above the cluster ratio.
   */
  private static enum PartitionKey
  {
    LOW_BASE_RATIO,
    HIGH_BASE_RATIO,
  }

  /**
   * Keys used by breakIntoSmallLargeSegmentNodes: a node is LARGE if it holds at least one large
   * segment, otherwise SMALL.
   */
  private static enum SegmentSize
  {
    LARGE,
    SMALL
  }

  /**
   * Orders segments with every small segment before every large one, then by size ascending, then
   * by id ascending. For example, small 5, small 9 and large 3 sort as 5, 9, 3.
   */
  private static class SegmentInfo implements Comparable<SegmentInfo> {

    private final Integer segmentId;
    private final Long segmentSize;
    /**
     * Mutable because segments are created as small and only later flagged large by
     * defineSmallLargeSegments. Changing it changes compareTo, so lists are re-sorted after
     * classification rather than trusted from before.
     */
    private Boolean isLarge;

    SegmentInfo(Integer segmentId, Long segmentSize, Boolean isLarge) {
      this.segmentId = segmentId;
      this.segmentSize = segmentSize;
      this.isLarge = isLarge;
    }

    @Override
    public int compareTo(SegmentInfo o) {
      // The large flag decides first, so a large segment always compares greater than a small one
      // whatever their sizes.
      if (!o.isLarge.equals(this.isLarge))
      {
        return this.isLarge ? 1 : -1;
      }
      else
      {
        if (!segmentSize.equals(o.segmentSize)) {
          return (this.segmentSize > o.segmentSize) ? 1 : -1;
        }
        if (!segmentId.equals(o.segmentId)) {
          return (this.segmentId > o.segmentId) ? 1 : -1;
        }
      }
      return 0;
    }

    @Override
    public boolean equals(Object o) {

      if (o == null)
        return false;
      if (o == this)
        return true;
      if (o.getClass() != getClass())
        return false;
      // Equality follows compareTo, so two instances are equal only when flag, size and id all
      // match.
      if (this.compareTo((SegmentInfo) o) == 0) {
        return true;
      }
      return false;
    }

  }

  private static Logger logger = LoggerFactory.getLogger(IterativeMemoryRebalancer.class);

  @Override
  public Map<Address, NodeMemoryStats> computeRebalance(
      Map<Address, NodeMemoryStats> inputNodeMemoryStatsMap) {
    // The end time is taken before zero-size segments are added back, so the logged duration
    // leaves that step out.
    long start = System.nanoTime();
    Map<Address, NodeMemoryStats> nodeMemoryStatsMap = new HashMap<Address, NodeMemoryStats>();
    // All later moves act on new NodeMemoryStats objects built by the copy constructor, placed in
    // a new map, rather than on the input map's entries.
    createCopyOfNodeMemoryStatsMap(inputNodeMemoryStatsMap,nodeMemoryStatsMap);
    removeZeroSizeSegments(nodeMemoryStatsMap);
    List<SegmentInfo> segmentList = getSegmentListFromNodeMap(nodeMemoryStatsMap);
    Map<Integer, SegmentInfo> segmentMap = defineSmallLargeSegments(segmentList);
    // The cluster ratio is taken once, after zero-size segments are removed, and stays fixed for
    // every iteration and pair phase below.
    double baseRatio = NodeMemoryStats.getClusterBaseRatio(nodeMemoryStatsMap);
    triggerRebalanceIteration(nodeMemoryStatsMap,segmentMap,segmentList,baseRatio);
    long end = System.nanoTime();
    addBackZeroSegments(inputNodeMemoryStatsMap,nodeMemoryStatsMap);
    logger.info("Time taken to execute IterativeMemoryRebalancer = " + ((end - start) / 1e9));
    return nodeMemoryStatsMap;
  }

  /**
   * Every address in the copy came from the input map, so the lookup by address finds the matching
   * source node for each copied node.
   */
  private void addBackZeroSegments(Map<Address, NodeMemoryStats> inputNodeMemoryStatsMap,Map<Address, NodeMemoryStats> nodeMemoryStatsMap)
  {
    for (NodeMemoryStats curNode : nodeMemoryStatsMap.values())
    {
      Address curAddress = curNode.getNodeAddress();
      NodeMemoryStats sourceNode = inputNodeMemoryStatsMap.get(curAddress);
      curNode.addZeroSegments(sourceNode);
    }
  }

  private void removeZeroSizeSegments(Map<Address, NodeMemoryStats> nodeMemoryStatsMap) {
    for (NodeMemoryStats curNode : nodeMemoryStatsMap.values())
    {
      curNode.removeZeroSizeSegments();
    }
  }

  /**
   * Fills the given output map in place with one new NodeMemoryStats per input entry, keyed by the
   * same address.
   */
  private static void createCopyOfNodeMemoryStatsMap(Map<Address, NodeMemoryStats> inputNodeMemoryStatsMap,
      Map<Address, NodeMemoryStats> outputNodeMemoryStatsMap)
  {
    for (Map.Entry<Address, NodeMemoryStats> entry : inputNodeMemoryStatsMap.entrySet())
    {
      outputNodeMemoryStatsMap.put(entry.getKey(),new NodeMemoryStats(entry.getValue()));
    }
  }


  private void triggerRebalanceIteration(Map<Address, NodeMemoryStats> nodeMemoryStatsMap,
      Map<Integer, SegmentInfo> segmentMap, List<SegmentInfo> segmentList, double baseRatio) {
    int segments = segmentList.size();
    // Caps failed iterations at twice the segment count; for 16 segments the loop stops after the
    // 32nd iteration whose balanceNodes call fails.
    int maxIteration = 2 * segments;
    int count = 0;
    NodeMemoryStats minBaseRatioNode = null;
    NodeMemoryStats maxBaseRatioNode = null;
    boolean thresholdReached = false;
    while(true)
    {
      // Each pass re-partitions the nodes because the previous pass moved segments and changed
      // their ratios.
      count++;
      // Break nodes into 2 partitions (low / high) based on node baseRatio against the cluster baseRatio
      Map<PartitionKey, List<NodeMemoryStats>> partitionMap = partitionNodes(nodeMemoryStatsMap,baseRatio);
      // In low partition : find node with min baseRatio
      minBaseRatioNode = getMinBaseRatioNode(partitionMap.get(PartitionKey.LOW_BASE_RATIO),1.0);
      // In high partition : find node with max baseRatio
      maxBaseRatioNode = getMinBaseRatioNode(partitionMap.get(PartitionKey.HIGH_BASE_RATIO),-1.0);
      // If one of them is null -> no rebalancing required
      if (minBaseRatioNode == null || maxBaseRatioNode == null)
      {
        // An empty low or high partition means every node is on one side of the cluster ratio.
        // This return also skips the pair phases after the loop.
        return;
      }
      if (minBaseRatioNode.isWithInBaseRatioThreshold(baseRatio) &&
          maxBaseRatioNode.isWithInBaseRatioThreshold(baseRatio))
      {
        // The threshold specified has been reached , we are done
        logger.info("Finished Execution for specified Threshold : minBaseRatioNode memory " + minBaseRatioNode.getUsedMemorySum() + " maxBaseRatioNode" + maxBaseRatioNode.getUsedMemorySum());
        thresholdReached = true;
        break;
      }
      // Perform balancing between these two nodes
      boolean result = balanceNodes(minBaseRatioNode, maxBaseRatioNode, baseRatio,0,segmentMap);
      // The iteration cap is checked only on this failure path, so passes whose balanceNodes
      // succeeds do not end the loop through count.
      if (!result)
      {
        // maxBaseRatioNode could not be balanced with small segments. We would need to unload
        // 1 large segment from it and add one large segment from other nodes.
        if (count >= maxIteration)
        {
          break;
        }
        // Falls back to trading one of the high node's large segments for smaller segments held by
        // any other node.
        result = balanceOutLargeSegments(maxBaseRatioNode,baseRatio,nodeMemoryStatsMap,segmentMap,segmentList);
        if (!result)
        {
          // Cannot balance this case, log error and stop iterating
          logger.error("Couldn't Rebalance Segments across cluster nodes with nodes " + nodeMemoryStatsMap);
          break;
        }
      }
    }
    // Balance low / high node pairs, then nodes within each partition around their average ratio
    if (!thresholdReached)
    {
      // Reached only when the loop ended without meeting the threshold. Cross-partition pairs are
      // balanced against the cluster ratio first, and then the partitions are rebuilt because
      // those moves shift nodes between them.
      balanceOutMinMaxNodesInPair(nodeMemoryStatsMap,baseRatio,segmentMap,segmentList);
      Map<PartitionKey, List<NodeMemoryStats>> partitionMap = partitionNodes(nodeMemoryStatsMap,baseRatio);
      balanceOutNodesInPair(partitionMap.get(PartitionKey.LOW_BASE_RATIO),baseRatio,segmentMap,segmentList, nodeMemoryStatsMap);
      balanceOutNodesInPair(partitionMap.get(PartitionKey.HIGH_BASE_RATIO),baseRatio,segmentMap,segmentList,nodeMemoryStatsMap);
    }
  }

  /**
   * Balances every pair within one partition toward the mean of the pair's ratios, repeating full
   * passes until one pass makes no successful balanceNodes call. A null list means the partition
   * had no nodes.
   */
  private void balanceOutNodesInPair(List<NodeMemoryStats> nodeList,
      Double baseRatio, Map<Integer, SegmentInfo> segmentMap,
      List<SegmentInfo> segmentList, Map<Address, NodeMemoryStats> nodeMemoryStatsMap) {

    if (nodeList == null)
    {
      return;
    }
    boolean noExit = true;
    while(noExit)
    {
      noExit = false;
      // Sorting uses NodeMemoryStats's natural order. For a pair to transfer, node i must have the
      // lower ratio, because findMinMemoryToTransfer turns negative when i is above the pair's
      // mean.
      Collections.sort(nodeList);
      for (int i=0;i<nodeList.size();i++)
      {
        for (int j=i+1;j<nodeList.size();j++)
        {
          // Example: ratios 0.40 and 0.60 give a target of 0.50. Node i is then 0.10 below the
          // target and node j is 0.10 above it.
          double curRatio = (nodeList.get(i).getNodeBaseRatio() + nodeList.get(j).getNodeBaseRatio())/2;
          boolean result = balanceNodes(nodeList.get(i), nodeList.get(j), curRatio,0,segmentMap);
          if (result)
          {
            noExit = true;
          }
        }
      }
    }
  }

  /**
   * Pairs every low-partition node with every high-partition node against the cluster ratio,
   * repeating with fresh partitions until a pass makes no successful transfer.
   */
  private void balanceOutMinMaxNodesInPair(
      Map<Address, NodeMemoryStats> nodeMemoryStatsMap, Double baseRatio,
      Map<Integer, SegmentInfo> segmentMap, List<SegmentInfo> segmentList) {
    boolean noExit = true;
    while(noExit)
    {
      noExit = false;
      Map<PartitionKey, List<NodeMemoryStats>> partitionMap = partitionNodes(nodeMemoryStatsMap,baseRatio);
      List<NodeMemoryStats> minNodes = partitionMap.get(PartitionKey.LOW_BASE_RATIO);
      if (minNodes == null)
      {
        return;
      }
      // High nodes are sorted and then reversed, so high nodes are tried in the reverse of the
      // order used for the low list.
      Collections.sort(minNodes);
      List<NodeMemoryStats> maxNodes = partitionMap.get(PartitionKey.HIGH_BASE_RATIO);
      if (maxNodes == null)
      {
        return;
      }
      Collections.sort(maxNodes);
      Collections.reverse(maxNodes);
      for (NodeMemoryStats minNode : minNodes)
      {
        for (NodeMemoryStats maxNode : maxNodes)
        {
          boolean result = balanceNodes(minNode,maxNode,baseRatio,0,segmentMap);
          if (result)
          {
            noExit = true;
          }
        }
      }
    }
  }

  /**
   * Tries to relieve maxBaseRatioNode by swapping out one of its large segments. Candidates are
   * every other node, split by whether they already hold a large segment, and the first successful
   * swap ends the search.
   */
  private boolean balanceOutLargeSegments(
      NodeMemoryStats maxBaseRatioNode, double baseRatio, Map<Address, NodeMemoryStats> nodeMemoryStatsMap, Map<Integer, SegmentInfo> segmentMap, List<SegmentInfo> segmentList) {
    List<NodeMemoryStats> nodeMemoryStatsList = new LinkedList<NodeMemoryStats>();
    for (NodeMemoryStats curNode : nodeMemoryStatsMap.values())
    {
      if (curNode.getNodeAddress().equals(maxBaseRatioNode.getNodeAddress()))
      {
        continue;
      }
      nodeMemoryStatsList.add(curNode);
    }
    // The high node's large segments are sorted ascending, so the smallest large segment is
    // offered first.
    List<SegmentInfo> largeSegmentList = getLargeSegments(maxBaseRatioNode,segmentMap);
    Map<SegmentSize,List<NodeMemoryStats>> smallLargeSegmentNodes = breakIntoSmallLargeSegmentNodes(nodeMemoryStatsList,segmentMap);
    for (SegmentInfo segmentInfo : largeSegmentList)
    {
      // Nodes with no large segment are tried before nodes that already hold one. A missing key in
      // the split map reaches balanceOutCurrentSegment as null and yields false.
      boolean result = balanceOutCurrentSegment(segmentInfo, smallLargeSegmentNodes.get(SegmentSize.SMALL),baseRatio,maxBaseRatioNode);
      if (result)
      {
        return true;
      }
      result = balanceOutCurrentSegment(segmentInfo,smallLargeSegmentNodes.get(SegmentSize.LARGE),baseRatio,maxBaseRatioNode);
      if (result)
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Picks, from nodeList, the node whose ratio would be lowest after taking segmentInfo and giving
   * back segments covering its size, then swaps them. Ties go to the node giving back fewer bytes.
   */
  private boolean balanceOutCurrentSegment(SegmentInfo segmentInfo,
      List<NodeMemoryStats> nodeList,Double baseRatio,NodeMemoryStats maxBaseRatioNode) {
    // A very large starting value, so the first node that passes all checks becomes the initial
    // choice.
    Double minDiff = 8.988465674311579E307;
    NodeMemoryStats nodeForBalancing = null;
    List<Integer> toBeMovedSegments = null;
    Long transferredSize = Long.MAX_VALUE;
    if (nodeList == null)
    {
      // Cannot be balanced
      return false;
    }
    for (NodeMemoryStats curNode : nodeList)
    {
      // The segments on the candidate chosen by getMinSegmentsForMemory for the large segment's
      // size are what it would hand back in exchange.
      List<Integer> segments = curNode.getMinSegmentsForMemory(segmentInfo.segmentSize);
      Long minSegmentSize = curNode.getSegmentSize(segments);
      // Net bytes the candidate gains. For example, a large segment of 30 swapped for segments
      // totalling 22 gives diff 8.
      long diff = segmentInfo.segmentSize - minSegmentSize;
      // Swapping one segment for a single segment of equal size changes no ratio, so that
      // candidate is skipped.
      if (diff == 0 && (segments.size() == 1))
      {
        continue;
      }
      if (!curNode.canAccomodateMemory(diff))
      {
        continue;
      }
      if (maxBaseRatioNode.getNoOfSegments() == 1 && 
          segments.size() == curNode.getNoOfSegments())
      {
        // If current node is being asked to transfer its segment, it should have atleast 1 segment remaining
        continue;
      }
      // The candidate's ratio after absorbing diff is the selection key; the lowest wins.
      Double curMin = curNode.getNodeBaseRatioWithAdditionalSize(diff);
      if (curMin.compareTo(minDiff) < 0)
      {
        minDiff = curMin;
        nodeForBalancing = curNode;
        toBeMovedSegments = new LinkedList<Integer>(segments);
        transferredSize = minSegmentSize;
      }
      else if (curMin.compareTo(minDiff) == 0)
      {
        // Take node with min data transferred
        if (minSegmentSize < transferredSize)
        {
          minDiff = curMin;
          nodeForBalancing = curNode;
          toBeMovedSegments = new LinkedList<Integer>(segments);
          transferredSize = minSegmentSize;
        }
      }
    }
    // Swap the large segment with the chosen node's segments
    if (nodeForBalancing != null)
    {
      // Transfer segments from nodeForBalancing to maxBaseRatioNode
      maxBaseRatioNode.addSegments(nodeForBalancing, toBeMovedSegments);
      // A fresh list is built for the reverse move, so the list just handed to addSegments is not
      // reused.
      toBeMovedSegments = new LinkedList<Integer>();
      // Transfer segment from maxBaseRatioNode to nodeForBalancing
      toBeMovedSegments.add(segmentInfo.segmentId);
      nodeForBalancing.addSegments(maxBaseRatioNode, toBeMovedSegments);
      return true;
    }
    return false;
  }

  /**
   * Groups nodes under SMALL or LARGE keys. A key is present only if at least one node falls under
   * it, so lookups can return null.
   */
  private Map<SegmentSize, List<NodeMemoryStats>> breakIntoSmallLargeSegmentNodes(
      List<NodeMemoryStats> nodeMemoryStatsList,
      Map<Integer, SegmentInfo> segmentMap) {
    Map<SegmentSize, List<NodeMemoryStats>> map = new HashMap<SegmentSize, List<NodeMemoryStats>>();
    for (NodeMemoryStats nodeMemoryStats : nodeMemoryStatsList)
    {
      SegmentSize key = SegmentSize.SMALL;
      if (hasLargeSegments(nodeMemoryStats, segmentMap))
      {
        key = SegmentSize.LARGE;
      }
      List<NodeMemoryStats> nodes = map.get(key);
      if (nodes == null)
      {
        nodes = new LinkedList<NodeMemoryStats>();
        map.put(key, nodes);
      }
      nodes.add(nodeMemoryStats);
    }
    return map;
  }

  /**
   * Every segment id on the node is expected in segmentMap; an id without an entry would make
   * segment null here.
   */
  private boolean hasLargeSegments(NodeMemoryStats nodeMemoryStats,
      Map<Integer, SegmentInfo> segmentMap) {
    Map<Integer, Long> curSegmentMap = nodeMemoryStats.getSegmentMemoryMap();
    for (Integer segmentId : curSegmentMap.keySet())
    {
      SegmentInfo segment = segmentMap.get(segmentId);
      if (segment.isLarge)
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the node's large segments sorted ascending by size, then id.
   */
  private List<SegmentInfo> getLargeSegments(
      NodeMemoryStats maxBaseRatioNode, Map<Integer, SegmentInfo> segmentMap) {
    List<SegmentInfo> segmentList = new ArrayList<SegmentInfo>();
    Map<Integer, Long> segmentMemoryMap = maxBaseRatioNode.getSegmentMemoryMap();
    for (Integer segmentId : segmentMemoryMap.keySet())
    {
      SegmentInfo segment = segmentMap.get(segmentId);
      if (segment.isLarge)
      {
        segmentList.add(segment);
      }
    }
    Collections.sort(segmentList);
    return segmentList;
  }

  /**
   * Moves segments from maxBaseRatioNode to minBaseRatioNode so that both get closer to baseRatio,
   * falling back to exchanging a single segment between them.
   * @param recursiveStep depth of nested balancing attempts; gives up beyond 1
   */
  private boolean balanceNodes(NodeMemoryStats minBaseRatioNode,
      NodeMemoryStats maxBaseRatioNode, Double baseRatio, int recursiveStep, Map<Integer,SegmentInfo> segmentMap) {
    // Allows depth 0 from direct callers and depth 1 from canMoveSegmentSize; a deeper request
    // fails at once.
    if (recursiveStep > 1)
    {
      return false;
    }
    // Find minimum memory to transfer from maxBaseRatioNode to minBaseRatioNode to keep it near to the average base ratio
    // specified
    Long memoryToTransfer = findMinMemoryToTransfer(minBaseRatioNode,maxBaseRatioNode,baseRatio);
    // Negative when either node is on the wrong side of baseRatio, for example when the source is
    // already below it; such a pair is not balanced.
    if (memoryToTransfer < 0)
    {
      return false;
    }
    // Find min segments in maxBaseRatioNode that contains this memory
    List<List<Integer>> minSegmentList = maxBaseRatioNode.getMinMinPlusOneSegmentsForMemory(memoryToTransfer);
    // Index 0 holds the smallest segment set covering the amount and index 1 a set one segment
    // larger, as returned by getMinMinPlusOneSegmentsForMemory.
    List<Integer> minSegmentsToTransfer = minSegmentList.get(0);
    if (!minSegmentsToTransfer.isEmpty())
    {
      // A set whose total size is zero would move nothing, so it is not attempted.
      if (maxBaseRatioNode.getSegmentSize(minSegmentsToTransfer).compareTo(0L) > 0)
      {
        boolean result = false;
        // The set is moved whole only if it leaves the source with at least one segment.
        if (minSegmentsToTransfer.size() < maxBaseRatioNode.getNoOfSegments())
        {
          result = minBaseRatioNode.addSegments(maxBaseRatioNode,minSegmentsToTransfer);
        }
        else
        {
          // All segments of the node were selected; keep the smallest one on the source node
          int minIndex = maxBaseRatioNode.getMinSegmentIndexFromSegmentList(minSegmentsToTransfer);
          // A negative index means no smallest segment was found, and nothing moves in that
          // branch.
          if (minIndex > -1)
          {
            // Dropping the smallest segment keeps one on the source. With segments of sizes 4, 10
            // and 12, all selected, the 4 stays and 10 and 12 move.
            minSegmentsToTransfer.remove(minIndex);
            if (!minSegmentsToTransfer.isEmpty())
            {
              result = minBaseRatioNode.addSegments(maxBaseRatioNode, minSegmentsToTransfer);
            }
          }
        }
        if (result)
        {
          return true;
        }
      }
    }
    // Try adding min + 1 segments list
    List<Integer> minPlusOneSegmentsToTransfer = minSegmentList.get(1);
    // The same keep-one-segment rule applied to the one-larger set before it is considered.
    if (minPlusOneSegmentsToTransfer.size() == maxBaseRatioNode.getNoOfSegments())
    {
      int index = maxBaseRatioNode.getMinSegmentIndexFromSegmentList(minPlusOneSegmentsToTransfer);
      if (index > -1)
      {
        minPlusOneSegmentsToTransfer.remove(index);
      }
    }
    if (!minPlusOneSegmentsToTransfer.isEmpty())
    {
      Long segmentSize = maxBaseRatioNode.getSegmentSize(minPlusOneSegmentsToTransfer);
      // A zero total would leave both ratios unchanged, so the set is skipped.
      if (segmentSize != 0)
      {
        // canMoveSegmentSize decides whether this larger set still narrows the gap between the two
        // nodes, or leads to a successful follow-up balance when the gap is unchanged.
        if (canMoveSegmentSize(segmentSize,minBaseRatioNode,baseRatio,maxBaseRatioNode,minPlusOneSegmentsToTransfer,recursiveStep, segmentMap))
        {
          boolean result = minBaseRatioNode.addSegments(maxBaseRatioNode, minPlusOneSegmentsToTransfer);
          if (result)
          {
            return result;
          }
          else
          {
            return true;
          }
        }
      }
    }
    // Fall back to exchanging a single segment between the nodes
    boolean result = exchangeSingleSegmentBetweenNodes(maxBaseRatioNode,minBaseRatioNode,segmentMap);
    // Last resort when neither segment set could be moved: swap one segment from each side.
    if (result)
    {
      return true;
    }
    return false;
  }


  /**
   * Exchange 1 segment between 2 nodes
   * Case 1: NodeA has more base ratio as compared to NodeB
   * 1. For each of its segments, go in decreasing order
   * 2. For each segment: Find a segment in other node B whose size is less than the segment, and whose exchange
   * reduces the difference in base ratios
   * Choose the segment transfer, which causes the least difference in nodeA and nodeB
   * @param maxBaseRatioNode
   * @param minBaseRatioNode
   * @param segmentMap
   * @return true if an exchange was made
   */
  private boolean exchangeSingleSegmentBetweenNodes(NodeMemoryStats maxBaseRatioNode,
      NodeMemoryStats minBaseRatioNode, Map<Integer, SegmentInfo> segmentMap) {
    // Both lists are sorted with the largest segment first. Because every large segment is at
    // least as big as every small one, this is also descending by size.
    List<SegmentInfo> sortedMaxNodeSegmentList = getSegmentListForNode(maxBaseRatioNode,segmentMap);
    List<SegmentInfo> sortedMinNodeSegmentList = getSegmentListForNode(minBaseRatioNode,segmentMap);
    // A very large starting gap, so the first valid exchange becomes the initial choice.
    Double ratioDifference = 8.988465674311579E307;
    Long dataTransferred = Long.MAX_VALUE;
    SegmentInfo finalMaxSegment = null;
    SegmentInfo finalMinSegment = null;
    // For each segment on the high node, only its single best counterpart is evaluated. The
    // overall winner is the pair leaving the smallest ratio gap, with ties going to the pair
    // moving fewer total bytes.
    for (int i=0;i<sortedMaxNodeSegmentList.size();i++)
    {
      // Find min segment in minSortedList for which replacing maxSegment with minSegment decreases
      // difference in nodeBaseRatios most
      SegmentInfo maxSegment = sortedMaxNodeSegmentList.get(i);
      SegmentInfo minSegment = findMinSegmentCanBeExchanged(maxSegment, sortedMinNodeSegmentList,maxBaseRatioNode,minBaseRatioNode);
      if (minSegment == null) 
      {
        continue;
      }
      // Always positive for a found counterpart, since findMinSegmentCanBeExchanged only returns
      // strictly smaller segments.
      long diff = maxSegment.segmentSize - minSegment.segmentSize;
      if (diff > 0)
      {
        Double maxRatio = maxBaseRatioNode.getNodeBaseRatioWithAdditionalSize(-diff);
        Double minRatio = minBaseRatioNode.getNodeBaseRatioWithAdditionalSize(diff);
        Double curDifference = Math.abs(maxRatio - minRatio);
        if (curDifference.compareTo(ratioDifference) < 0)
        {
          ratioDifference = curDifference;
          finalMaxSegment = maxSegment;
          finalMinSegment = minSegment;
          dataTransferred = maxSegment.segmentSize + minSegment.segmentSize;
        }
        else if (curDifference.compareTo(ratioDifference) == 0)
        {
          // Both segments move, so data transferred is their sum; for example, swapping 30 and 12
          // moves 42.
          Long curDataTransferred = maxSegment.segmentSize + minSegment.segmentSize;
          if (dataTransferred > curDataTransferred)
          {
            ratioDifference = curDifference;
            finalMaxSegment = maxSegment;
            finalMinSegment = minSegment;
            dataTransferred = curDataTransferred;
          }
        }
      }
    }
    // The swap edits both nodes directly: each gains the other's chosen segment and loses its own.
    if (finalMaxSegment != null && finalMinSegment != null)
    {
      maxBaseRatioNode.addSegment(finalMinSegment.segmentId, finalMinSegment.segmentSize);
      maxBaseRatioNode.removeSegment(finalMaxSegment.segmentId);
      minBaseRatioNode.addSegment(finalMaxSegment.segmentId, finalMaxSegment.segmentSize);
      minBaseRatioNode.removeSegment(finalMinSegment.segmentId);
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Scans the min node's descending list for the first segment strictly smaller than maxSegment.
   * Only that one is tested, and it is returned only if the min node can absorb the size
   * difference and the swap narrows the ratio gap. For example, with maxSegment 50 and min-node
   * segments 60, 50, 40 and 10, only 40 is checked, for a difference of 10.
   */
  private SegmentInfo findMinSegmentCanBeExchanged(SegmentInfo maxSegment,
      List<SegmentInfo> sortedMinNodeSegmentList, NodeMemoryStats maxBaseRatioNode, NodeMemoryStats minBaseRatioNode) {
    SegmentInfo finalMinSegment = null;
    for (int i=0;i<sortedMinNodeSegmentList.size();i++)
    {
      SegmentInfo minSegment = sortedMinNodeSegmentList.get(i);
      if (minSegment.segmentSize < maxSegment.segmentSize)
      {
        long diff = maxSegment.segmentSize - minSegment.segmentSize;
        if (minBaseRatioNode.canAccomodateMemory(diff))
        {
          Double curDifference = Math.abs(maxBaseRatioNode.getNodeBaseRatio()  - minBaseRatioNode.getNodeBaseRatio());
          Double finalDifference = Math.abs(maxBaseRatioNode.getNodeBaseRatioWithAdditionalSize(-diff) - minBaseRatioNode.getNodeBaseRatioWithAdditionalSize(diff));
          if (finalDifference.compareTo(curDifference) < 0)
          {
            finalMinSegment =  minSegment;
          }
        }
        // The loop stops at the first smaller segment whether or not it qualified, so smaller ones
        // further down are never tried.
        break;
      }
    }
    return finalMinSegment;
  }

  /**
   * Looks up each of the node's segment ids in segmentMap and returns them largest first.
   */
  private List<SegmentInfo> getSegmentListForNode(
      NodeMemoryStats curNode, Map<Integer, SegmentInfo> segmentMap) {
    List<SegmentInfo> segmentList = new ArrayList<SegmentInfo>();
    for (Integer segmentId : curNode.getAllSegments())
    {
      segmentList.add(segmentMap.get(segmentId));
    }
    Collections.sort(segmentList);
    Collections.reverse(segmentList);
    return segmentList;
  }

  /**
   * Returns true when moving segmentSize from the max node to the min node strictly narrows the
   * gap between their ratios. For example, a gap of 0.40 falling to 0.10 returns true.
   */
  private boolean canMoveSegmentSize(Long segmentSize,
      NodeMemoryStats minBaseRatioNode, Double baseRatio,
      NodeMemoryStats maxBaseRatioNode, List<Integer> minPlusOneSegmentsToTransfer,int recursiveStep, Map<Integer, SegmentInfo> segmentMap) {
    // A set larger than the min node's whole configured memory is rejected outright.
    if (segmentSize > minBaseRatioNode.getMaxConfiguredMemory())
    {
      return false;
    }
    Double currentBaseRatioDiff = Math.abs(minBaseRatioNode.getNodeBaseRatio() - maxBaseRatioNode.getNodeBaseRatio());
    Double newBaseRatioDiff = Math.abs(minBaseRatioNode.getNodeBaseRatioWithAdditionalSize(segmentSize) - 
        maxBaseRatioNode.getNodeBaseRatioWithAdditionalSize(-segmentSize)); 
    // An unchanged gap is not rejected outright; it is tested by a trial move on copies, so a
    // transfer that only pays off after a second step can still be accepted.
    if (newBaseRatioDiff.compareTo(currentBaseRatioDiff) < 0)
    {
      return true;
    }
    else if (newBaseRatioDiff.compareTo(currentBaseRatioDiff) == 0)
    {
      // Transfer minPlusOneSegmentsToTransfer and run balance routine for nodes. If they return true with 
      // recursive step + 1, then current transfer returns true
      NodeMemoryStats newMinNode = new NodeMemoryStats(minBaseRatioNode);
      // Copies are used so the trial move and nested balance do not touch the real nodes unless
      // the trial succeeds.
      NodeMemoryStats newMaxNode = new NodeMemoryStats(maxBaseRatioNode);
      boolean result = newMinNode.addSegments(newMaxNode, minPlusOneSegmentsToTransfer);
      if (result)
      {
        // The nested call runs at recursiveStep + 1, so a trial started from depth 1 asks for
        // depth 2 and fails at once in balanceNodes.
        result = balanceNodes(newMaxNode, newMinNode,baseRatio,recursiveStep+1, segmentMap);
        if (result)
        {
          // Current segment has been moved, 
          // Now migrate data in actual objects
          minBaseRatioNode.addSegments(maxBaseRatioNode,minPlusOneSegmentsToTransfer);
          // In this branch the real nodes have already been changed before the method returns,
          // whatever the result of this second balance.
          result = balanceNodes(maxBaseRatioNode, minBaseRatioNode,baseRatio,recursiveStep+1, segmentMap);
          return result;
        }
      }
    }
    return false;
  }

  /**
   * The amount that brings the nearer of the two nodes exactly to baseRatio. For example, with
   * baseRatio 0.5, a min node at 0.3 with 400 configured gives 80, and a max node at 0.65 with 400
   * configured gives 60, so 60 is returned.
   */
  private Long findMinMemoryToTransfer(NodeMemoryStats minBaseRatioNode,
      NodeMemoryStats maxBaseRatioNode, Double baseRatio) {
    Double minNodeMemoryDeviation = (baseRatio - minBaseRatioNode.getNodeBaseRatio()) * minBaseRatioNode.getMaxConfiguredMemory();
    Double maxNodeMemoryDeviation = (maxBaseRatioNode.getNodeBaseRatio() - baseRatio) * maxBaseRatioNode.getMaxConfiguredMemory();
    // The minimum is truncated toward zero, so 59.9 becomes 59.
    Long minMemoryToTransfer = Double.valueOf(Math.min(minNodeMemoryDeviation, maxNodeMemoryDeviation)).longValue();
    return minMemoryToTransfer;
  }

  /**
   * Returns the node with the lowest ratio when d is 1.0 and the highest when d is -1.0. A null
   * list yields null.
   */
  private NodeMemoryStats getMinBaseRatioNode(
      List<NodeMemoryStats> nodeMemoryStatList, Double d) {
    Double minBaseRatio = Double.MAX_VALUE;
    NodeMemoryStats node = null;
    if (nodeMemoryStatList == null)
    {
      return node;
    }
    for (NodeMemoryStats curNodeStats : nodeMemoryStatList)
    {
      Double curRatio = curNodeStats.getNodeBaseRatio();
      // With d = -1.0, ratios 0.4 and 0.6 become -0.4 and -0.6; the smaller value picks the 0.6
      // node.
      curRatio =  curRatio * d;
      if (curRatio.compareTo(minBaseRatio) < 0)
      {
        minBaseRatio = curRatio;
        node = curNodeStats;
      }
      else if (curRatio.compareTo(minBaseRatio) == 0)
      {
        // On a tie, the node holding more segments is chosen.
        if (curNodeStats.getSegmentMemoryMap().size() > node.getSegmentMemoryMap().size())
        {
          minBaseRatio = curRatio;
          node = curNodeStats;
        }
      }
    }
    return node;
  }

  private Map<PartitionKey, List<NodeMemoryStats>> partitionNodes(
      Map<Address, NodeMemoryStats> nodeMemoryStatsMap,double baseRatio) {
    Map<PartitionKey,List<NodeMemoryStats>> partitionMap = new HashMap<IterativeMemoryRebalancer.PartitionKey, List<NodeMemoryStats>>();
    for (NodeMemoryStats nodeStats : nodeMemoryStatsMap.values())
    {
      // A zero threshold means any deviation from baseRatio counts, so only a region of exactly
      // zero is at the ratio.
      int region = nodeStats.getRatioRegionWithBaseRatioThreshold(baseRatio,0.0d);
      // Starts as LOW, so a region of zero stays in the low partition.
      PartitionKey key = PartitionKey.LOW_BASE_RATIO;
      if (region < 0)
      {
        key = PartitionKey.LOW_BASE_RATIO;
      }
      else if (region > 0)
      {
        key = PartitionKey.HIGH_BASE_RATIO;
      }
      // Lists are created on first use, so a partition with no nodes is absent from the map and
      // callers see null.
      List<NodeMemoryStats> nodeList = partitionMap.get(key);
      if (nodeList == null)
      {
        nodeList = new LinkedList<NodeMemoryStats>();
        partitionMap.put(key, nodeList);
      }
      nodeList.add(nodeStats);
    }
    return partitionMap;
  }

  /**
   * Expects segmentList sorted ascending with no segment yet flagged large. Every segment smaller
   * than the sum of the two smallest nonzero sizes stays small, and that first segment at or above
   * the sum and everything after it become large.
   */
  private Map<Integer, SegmentInfo> defineSmallLargeSegments(
      List<SegmentInfo> segmentList) {
    Map<Integer, SegmentInfo> segmentMap = new HashMap<Integer, IterativeMemoryRebalancer.SegmentInfo>();
    // Example: sizes 0, 3, 5, 7, 8 and 20 give minSum 3 + 5 = 8. Then 7 stays small while 8 and 20
    // are flagged large.
    long minSum = 0;
    int curIndex = 0;
    // Leading zero-size segments are recorded as small and skipped; the loop stops at the first
    // nonzero segment.
    for (curIndex=0;curIndex<segmentList.size();curIndex++)
    {
      SegmentInfo curSegment = segmentList.get(curIndex);
      if (!(curSegment.segmentSize == 0))
      {
        break;
      }
      segmentMap.put(curSegment.segmentId, curSegment);
    }
    // For an empty list or only zero sizes, this and the next step do nothing, and the index
    // simply moves past the end.
    if (curIndex < segmentList.size())
    {
      SegmentInfo firstSegment = segmentList.get(curIndex);
      minSum+=firstSegment.segmentSize;
      segmentMap.put(firstSegment.segmentId, firstSegment);
    }
    // Moves to the second nonzero segment. The scan below starts from it again, which keeps it
    // small, since it is smaller than minSum whenever the first size is positive.
    curIndex++;
    if (curIndex < segmentList.size())
    {
      SegmentInfo secondSegment = segmentList.get(curIndex);
      minSum+=secondSegment.segmentSize;
      segmentMap.put(secondSegment.segmentId, secondSegment);
    }
    // Because the list is sorted by size, the first segment reaching minSum ends the small range.
    for (; curIndex < segmentList.size(); curIndex++)
    {
      SegmentInfo curSegment = segmentList.get(curIndex);
      if (curSegment.segmentSize < minSum)
      {
        segmentMap.put(curSegment.segmentId, curSegment);
        continue;
      }
      break;
    }
    // Everything from the breaking index to the end is flagged large and recorded.
    for (; curIndex < segmentList.size(); curIndex++)
    {
      SegmentInfo curSegment = segmentList.get(curIndex);
      curSegment.isLarge = true;
      segmentMap.put(curSegment.segmentId, curSegment);
    }
    return segmentMap;
  }

  /**
   * Collects every segment from every node with its size, all initially small, and sorts them
   * ascending for defineSmallLargeSegments.
   */
  private List<SegmentInfo> getSegmentListFromNodeMap(
      Map<Address, NodeMemoryStats> nodeMemoryStatsMap) {
    List<SegmentInfo> segmentInfoList = new LinkedList<IterativeMemoryRebalancer.SegmentInfo>();
    for (NodeMemoryStats nodeMemoryStats : nodeMemoryStatsMap.values())
    {
      for (Map.Entry<Integer, Long> segmentMap : nodeMemoryStats.getSegmentMemoryMap().entrySet())
      {
        segmentInfoList.add(new SegmentInfo(segmentMap.getKey(), segmentMap.getValue(),false));
      }
    }
    Collections.sort(segmentInfoList);
    return segmentInfoList;
  }

  /**
   * Example: a node that started with ids 1, 2 and 3 and ends with ids 2, 3 and 5 contributes 2.
   */
  private static Integer getNumberOfSegmentTransfers(
      Map<Address, NodeMemoryStats> initialMap,
      Map<Address, NodeMemoryStats> finalMap) 
  {
    Integer transfers = 0;
    for (Map.Entry<Address,NodeMemoryStats> initialEntry:initialMap.entrySet())
    {

      // Keeps, per node, only the segment ids still on that node in the final map. The count is
      // segments that did not move, and main subtracts it from the segment count to report transfers. finalMap
      // must contain every address of initialMap.
      initialEntry.getValue().getSegmentMemoryMap().keySet().
      retainAll(finalMap.get(initialEntry.getKey()).getSegmentMemoryMap().keySet());
      transfers += initialEntry.getValue().getSegmentMemoryMap().keySet().size();
    }
    return transfers;
  }

  public static void main(String []args) throws UnknownHostException
  {
    // Each run sets the shared RubixProperties deviation before building a rebalancer; the third
    // run uses 0.0 instead of 0.0025.
    RubixProperties.MemoryRebalancerBaseRatioDeviation.setValue("0.0025");
    MemoryRebalancer rebalancer = new IterativeMemoryRebalancer();
    Map<Address, NodeMemoryStats> nodeMemoryStatsMap = new HashMap<Address, NodeMemoryStats>();
    // Four nodes with four segments each, sizes drawn from 0 to 19 by truncating Math.random() *
    // 20, and 400 configured memory per node.
    IterativeMemoryRebalancer.generateData(nodeMemoryStatsMap, 4, 16, 400, 20);
    // Values are replaced with copies so that initialMap keeps the starting placement. This
    // matters because getNumberOfSegmentTransfers mutates the maps in initialMap.
    Map<Address, NodeMemoryStats> initialMap = new HashMap<Address, NodeMemoryStats>(nodeMemoryStatsMap);
    for (Map.Entry<Address, NodeMemoryStats> entry : nodeMemoryStatsMap.entrySet())
    {
      initialMap.put(entry.getKey(), new NodeMemoryStats(entry.getValue()));
    }
    System.out.println("TestCase 0:\n" + "Original configuration = " + initialMap);
    List<Long> memoryUsed = new ArrayList<Long>();
    for (NodeMemoryStats nodeMemoryStats:nodeMemoryStatsMap.values())
    {
      memoryUsed.add(nodeMemoryStats.getUsedMemorySum());
    }
    Collections.sort(memoryUsed);
    System.out.println(" Initial Memory Distribution = " + memoryUsed);
    Map<Address, NodeMemoryStats> result = rebalancer.computeRebalance(nodeMemoryStatsMap);
    memoryUsed = new ArrayList<Long>();
    for (NodeMemoryStats nodeMemoryStats:result.values())
    {
      memoryUsed.add(nodeMemoryStats.getUsedMemorySum());
    }
    Collections.sort(memoryUsed);
    System.out.println("Result configuration = " + result);
    System.out.println(" Memory Distribution = " + memoryUsed);
    // Transfers are the segment total minus the segments left in place; for example, 16 minus 11
    // unmoved gives 5.
    System.out.println(" Total Segment Transfers = " + (16 - getNumberOfSegmentTransfers(initialMap, result)));
    // Row i lists the segment sizes for node i, in segment id order starting from 1.
    int [][]data = {{1,28,16,16},{31,32,23,15},{11,14,31,34},{16,9,1,1}};
    RubixProperties.MemoryRebalancerBaseRatioDeviation.setValue("0.0025");
    rebalancer = new IterativeMemoryRebalancer();
    nodeMemoryStatsMap = new HashMap<Address, NodeMemoryStats>();
    generateData(nodeMemoryStatsMap, 4, 16, 400, data);
    initialMap = new HashMap<Address, NodeMemoryStats>(nodeMemoryStatsMap);
    for (Map.Entry<Address, NodeMemoryStats> entry : nodeMemoryStatsMap.entrySet())
    {
      initialMap.put(entry.getKey(), new NodeMemoryStats(entry.getValue()));
    }
    System.out.println("TestCase 1:\n" + "Original configuration = " + initialMap);
    memoryUsed = new ArrayList<Long>();
    for (NodeMemoryStats nodeMemoryStats:nodeMemoryStatsMap.values())
    {
      memoryUsed.add(nodeMemoryStats.getUsedMemorySum());
    }
    Collections.sort(memoryUsed);
    System.out.println(" Initial Memory Distribution = " + memoryUsed);
    result = rebalancer.computeRebalance(nodeMemoryStatsMap);
    memoryUsed = new ArrayList<Long>();
    for (NodeMemoryStats nodeMemoryStats:result.values())
    {
      memoryUsed.add(nodeMemoryStats.getUsedMemorySum());
    }
    Collections.sort(memoryUsed);
    System.out.println("Result configuration = " + result);
    System.out.println(" Memory Distribution = " + memoryUsed);
    System.out.println(" Total Segment Transfers = " + (16 - getNumberOfSegmentTransfers(initialMap, result)));
    // Four nodes with three segments each, ids 1 to 12, each node with 70000 configured memory and
    // no ignored extra memory.
    int [][]data2 = {{1053,337,1144},{1436,1424,1093},{2393,800,586},{758,692,961}};
    long []nodeRam = {70000,70000,70000,70000};
    long []ignoredRam = new long[4];
    Address []addresses = {RubixConsistentHashFactory.getAddressFromString("127.0.0.1"),RubixConsistentHashFactory.getAddressFromString("127.0.0.4"),
        RubixConsistentHashFactory.getAddressFromString("127.0.0.2"),RubixConsistentHashFactory.getAddressFromString("127.0.0.3")};
    RubixProperties.MemoryRebalancerBaseRatioDeviation.setValue("0.0");
    rebalancer = new IterativeMemoryRebalancer();
    nodeMemoryStatsMap = new HashMap<Address, NodeMemoryStats>();
    generateData(nodeMemoryStatsMap,nodeRam, data2,ignoredRam,addresses);
    initialMap = new HashMap<Address, NodeMemoryStats>(nodeMemoryStatsMap);
    for (Map.Entry<Address, NodeMemoryStats> entry : nodeMemoryStatsMap.entrySet())
    {
      initialMap.put(entry.getKey(), new NodeMemoryStats(entry.getValue()));
    }
    System.out.println("TestCase 3:\n" + "Original configuration = " + initialMap);
    memoryUsed = new ArrayList<Long>();
    for (NodeMemoryStats nodeMemoryStats:nodeMemoryStatsMap.values())
    {
      memoryUsed.add(nodeMemoryStats.getUsedMemorySum());
    }
    Collections.sort(memoryUsed);
    System.out.println(" Initial Memory Distribution = " + memoryUsed);
    result = rebalancer.computeRebalance(nodeMemoryStatsMap);
    memoryUsed = new ArrayList<Long>();
    for (NodeMemoryStats nodeMemoryStats:result.values())
    {
      memoryUsed.add(nodeMemoryStats.getUsedMemorySum());
    }
    Collections.sort(memoryUsed);
    System.out.println("Result configuration = " + result);
    System.out.println(" Memory Distribution = " + memoryUsed);
    // This run has 12 segments, so the unmoved count is subtracted from 12.
    System.out.println(" Total Segment Transfers = " + (12 - getNumberOfSegmentTransfers(initialMap, result)));
  }

  /**
   * Segment ids run consecutively across nodes; with three entries per row, node 0 gets ids 1 to 3
   * and node 1 gets ids 4 to 6. Each node is addressed from the string "127.0.0." plus its row
   * index.
   */
  private static void generateData(Map<Address, NodeMemoryStats> nodeMemoryStatsMap, 
      long []maxMemory, int [][]data2) {
    nodeMemoryStatsMap.clear();
    int curSegmentId = 1;
    for (int i=0;i<data2.length;i++)
    {
      Address remote = RubixConsistentHashFactory.getAddressFromString("127.0.0." + i);
      Map<Integer, Long> segmentMap = new HashMap<Integer, Long>();
      for (int j=0;j<data2[i].length;j++)
      {
        segmentMap.put(curSegmentId,(long) data2[i][j]);
        curSegmentId++;
      }
      NodeMemoryStats value = new NodeMemoryStats(segmentMap,0L);
      value.setMaxConfiguredMemory(maxMemory[i]);
      value.setNodeAddress(remote);
      nodeMemoryStatsMap.put(remote, value);
    }
  }

  /**
   * Same numbering as the other array-based generator, but addresses come from the supplied array
   * and each node also gets its ignored extra memory from ignoredRam.
   */
  private static void generateData(Map<Address, NodeMemoryStats> nodeMemoryStatsMap, 
      long []maxMemory, int [][]data2,long[] ignoredRam,Address[] addresses) {
    nodeMemoryStatsMap.clear();
    int curSegmentId = 1;
    for (int i=0;i<data2.length;i++)
    {
      Address remote = addresses[i];
      Map<Integer, Long> segmentMap = new HashMap<Integer, Long>();
      for (int j=0;j<data2[i].length;j++)
      {
        segmentMap.put(curSegmentId,(long) data2[i][j]);
        curSegmentId++;
      }
      NodeMemoryStats value = new NodeMemoryStats(segmentMap,0L);
      value.setMaxConfiguredMemory(maxMemory[i]);
      value.setNodeAddress(remote);
      value.setToBeIgnoredExtraMemoryWhileRebalancing(ignoredRam[i]);
      nodeMemoryStatsMap.put(remote, value);
    }
  }


  /**
   * Builds segments per node from the data rows, so each row must hold at least segments / nodes
   * values.
   */
  private static void generateData(Map<Address, NodeMemoryStats> nodeMemoryStatsMap, 
      int nodes, int segments, long maxMemory,int[][] data) throws UnknownHostException {
    nodeMemoryStatsMap.clear();
    int curSegmentId = 1;
    for (int i=0;i<nodes;i++)
    {
      Address remote = RubixConsistentHashFactory.getAddressFromString("127.0.0." + i);
      // Integer division: 16 segments over 4 nodes gives 4 per node, and any remainder segments
      // are not created.
      int it = segments / nodes;
      Map<Integer, Long> segmentMap = new HashMap<Integer, Long>();
      for (int j=0;j<it;j++)
      {
        segmentMap.put(curSegmentId,(long) data[i][j]);
        curSegmentId++;
      }
      NodeMemoryStats value = new NodeMemoryStats(segmentMap,0L);
      value.setMaxConfiguredMemory(maxMemory);
      value.setNodeAddress(remote);
      nodeMemoryStatsMap.put(remote, value);
    }

  }


  /**
   * Same layout as the fixed-data generator but with random sizes. Each node's stats are built
   * with 200 as the second constructor argument instead of 0.
   */
  private static void generateData(Map<Address, NodeMemoryStats> nodeMemoryStatsMap, 
      int nodes, int segments, long maxMemory,int factor) throws UnknownHostException {
    nodeMemoryStatsMap.clear();
    int curSegmentId = 1;
    for (int i=0;i<nodes;i++)
    {
      Address remote = RubixConsistentHashFactory.getAddressFromString("127.0.0." + i);
      int it = segments / nodes;
      Map<Integer, Long> segmentMap = new HashMap<Integer, Long>();
      for (int j=0;j<it;j++)
      {
        // Truncating the product gives sizes from 0 up to factor - 1, so zero-size segments can
        // occur and exercise the removal and restore steps.
        segmentMap.put(curSegmentId,(long) (Math.random() * factor));
        curSegmentId++;
      }
      NodeMemoryStats value = new NodeMemoryStats(segmentMap,200L);
      value.setMaxConfiguredMemory(maxMemory);
      value.setNodeAddress(remote);
      nodeMemoryStatsMap.put(remote, value);
    }

  }
}
