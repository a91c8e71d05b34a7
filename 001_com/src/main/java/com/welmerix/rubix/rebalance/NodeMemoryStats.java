/*
 * Tracks how many megabytes each cache segment uses on one node, against that node's memory limit,
 * so that a rebalancer can compare nodes and move segments between them. A node's base ratio is
 * its used memory (segment sizes plus the extra memory to ignore) divided by its limit. Nodes are
 * compared with each other, or with a cluster-wide ratio from getClusterBaseRatio, using a
 * deviation threshold that is loaded once into shared static state. A zero-one knapsack table
 * picks the fewest segments whose sizes add up to a target, and addSegments or addSegment then
 * move those segments between instances.
 */
package com.welmerix.rubix.rebalance;

import com.welmerix.rubix.configuration.RubixProperties;
import com.welmerix.rubix.core.distribution.RubixDistribution;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.infinispan.remoting.transport.Address;
import org.infinispan.remoting.transport.jgroups.JGroupsAddress;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeMemoryStats implements Serializable, Comparable<NodeMemoryStats> {
  
  private static final long serialVersionUID = 9136601512948011036L;

  /**
   * Shared by every instance; it is set at class load and stays 0.0 whenever the configured value
   * cannot be parsed.
   */
  private static Double threasholdDeviation;
  
  private static Logger logger = LoggerFactory.getLogger(NodeMemoryStats.class);
  
  /**
   * Map of Segment -> Memory Consumed : SegmentId - > Size in MB at the node
   */
  private Map<Integer, Long> segmentMemoryMap;

  /**
   * Upper memory bound in MB that base ratios are computed against.
   */
  private Long maxConfiguredMemory;

  /**
   * Transient because the default serialization skips it; writeObject and readObject carry it
   * across as the underlying JGroups address.
   */
  private transient Address nodeAddress;

  /**
   * Added to the used-memory sum, so it raises the base ratio and lowers free capacity without
   * being tied to any segment.
   */
  private Long toBeIgnoredExtraMemoryWhileRebalancing = 0L;

  static {
    resetThreasholdDeviation();
  }
  
  /**
   * Re-reads the deviation setting, so a changed property takes effect in later threshold checks;
   * it falls back to 0.0 first, making any parse failure mean that only an exact ratio match
   * counts as within threshold.
   */
  public static void resetThreasholdDeviation() {
    threasholdDeviation = 0.0;
    try {
      threasholdDeviation = Double.parseDouble(RubixProperties.MemoryRebalancerBaseRatioDeviation
          .getValue());
    } catch (Exception e) {
      logger.error("Wrong configured property = " + RubixProperties.MemoryRebalancerBaseRatioDeviation.name() + " with value = " + RubixProperties.MemoryRebalancerBaseRatioDeviation.getValue());
    }
  }

  public NodeMemoryStats(Map<Integer, Long> segmentMemoryMap, Long toBeIgnoredExtraMemoryWhileRebalancing) {
    super();
    // The JVM's maximum heap in bytes, divided twice by 1024, becomes MB to match the segment
    // sizes.
    setMaxConfiguredMemory(Runtime.getRuntime().maxMemory() / 1024 / 1024);
    setSegmentMemoryMap(segmentMemoryMap);
    setNodeAddress(RubixDistribution.getInstance().getNodeAddress());
    this.toBeIgnoredExtraMemoryWhileRebalancing = toBeIgnoredExtraMemoryWhileRebalancing;
  }

  public NodeMemoryStats() {
    super();
    setMaxConfiguredMemory(Runtime.getRuntime().maxMemory() / 1024 / 1024);
    setSegmentMemoryMap(new HashMap<Integer, Long>());
    setNodeAddress(RubixDistribution.getInstance().getNodeAddress());
    this.toBeIgnoredExtraMemoryWhileRebalancing = 0L;
  }

  /**
   * Used when the memory limit and address come from elsewhere instead of from the local JVM and
   * distribution.
   */
  public NodeMemoryStats(Long maxConfiguredMemory, Address nodeAddress, Long toBeIgnoredExtraMemoryWhileRebalancing) {
    super();
    setMaxConfiguredMemory(maxConfiguredMemory);
    setSegmentMemoryMap(new HashMap<Integer, Long>());
    setNodeAddress(nodeAddress);
    this.toBeIgnoredExtraMemoryWhileRebalancing = toBeIgnoredExtraMemoryWhileRebalancing;
  }
  
  /**
   * Copies the entries into a new HashMap, so moving segments in the copy leaves the source's map
   * unchanged; the address object is shared, not copied.
   */
  public NodeMemoryStats(NodeMemoryStats nodeMemoryStats) {
    super();
    this.segmentMemoryMap = new HashMap<Integer, Long>();
    for(Entry<Integer, Long> segmentMap : nodeMemoryStats.segmentMemoryMap.entrySet()) {
      this.segmentMemoryMap.put(segmentMap.getKey(), segmentMap.getValue());
    }
    this.maxConfiguredMemory = nodeMemoryStats.getMaxConfiguredMemory();
    this.nodeAddress = nodeMemoryStats.nodeAddress;
    this.toBeIgnoredExtraMemoryWhileRebalancing = nodeMemoryStats.toBeIgnoredExtraMemoryWhileRebalancing;
  }

  private void writeObject(ObjectOutputStream out) throws IOException {
    out.defaultWriteObject();
    // The cast requires the address to be a JGroupsAddress; the wrapped JGroups address is written
    // after the default fields.
    out.writeObject(((JGroupsAddress) nodeAddress).getJGroupsAddress());
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    // Must read in the same order writeObject wrote: default fields first, then the raw address,
    // which is re-wrapped.
    nodeAddress = new JGroupsAddress((org.jgroups.Address) in.readObject());
  }

  /**
   * @return the maxConfiguredMemory
   */
  public Long getMaxConfiguredMemory() {
    return maxConfiguredMemory;
  }

  /**
   * @param maxConfiguredMemory
   *          the maxConfiguredMemory to set
   */
  public void setMaxConfiguredMemory(Long maxConfiguredMemory) {
    this.maxConfiguredMemory = maxConfiguredMemory;
  }

  /**
   * @return the segmentMemoryMap
   */
  public Map<Integer, Long> getSegmentMemoryMap() {
    return segmentMemoryMap;
  }

  /**
   * @param segmentMemoryMap
   *          the segmentMemoryMap to set
   */
  public void setSegmentMemoryMap(Map<Integer, Long> segmentMemoryMap) {
    this.segmentMemoryMap = segmentMemoryMap;
  }

  /**
   * @return the nodeAddress
   */
  public Address getNodeAddress() {
    return nodeAddress;
  }

  /**
   * @param nodeAddress
   *          the nodeAddress to set
   */
  public void setNodeAddress(Address nodeAddress) {
    this.nodeAddress = nodeAddress;
  }

  /**
   * @return the toBeIgnoredExtraMemoryWhileRebalancing
   */
  public Long getToBeIgnoredExtraMemoryWhileRebalancing() {
    return toBeIgnoredExtraMemoryWhileRebalancing;
  }

  /**
   * @param toBeIgnoredExtraMemoryWhileRebalancing
   *          the toBeIgnoredExtraMemoryWhileRebalancing to set
   */
  public void setToBeIgnoredExtraMemoryWhileRebalancing(Long toBeIgnoredExtraMemoryWhileRebalancing) {
    this.toBeIgnoredExtraMemoryWhileRebalancing = toBeIgnoredExtraMemoryWhileRebalancing;
  }

  /**
   * Returns all segments in this node
   */
  public List<Integer> getAllSegments() {
    // Returns a new list, so callers can change it without touching the map.
    return new LinkedList<Integer>(segmentMemoryMap.keySet());
  }

  /**
   * Returns no of segment
   */
  public Integer getNoOfSegments() {
    return segmentMemoryMap.size();
  }

  /**
   * Returns the baseRatio (sumOfSegmentMemory/maxAllocatedMemory) for the node
   */
  public Double getNodeBaseRatio() {
    // Includes the ignored extra memory; for example 250 MB of segments plus 50 MB ignored on a
    // 1000 MB node gives 0.3.
    long memorySum = getUsedMemorySum();
    return (double) (memorySum / (maxConfiguredMemory * 1.0));
  }


  /**
   * Same ratio as if a segment of the given size were already here, which lets a caller test a
   * move before making it.
   */
  public Double getNodeBaseRatioWithAdditionalSize(Long segmentSize) {
    long memorySum = getUsedMemorySum() + segmentSize;
    return (double) (memorySum / (maxConfiguredMemory * 1.0));
  }

  /**
   * Returns the sum of segment Memory in the node
   */
  public Long getUsedMemorySum() {
    long memorySum = toBeIgnoredExtraMemoryWhileRebalancing;
    for (Long segmentMemory : segmentMemoryMap.values()) {
      memorySum = memorySum + segmentMemory;
    }
    return memorySum;
  }

  /**
   * Returns true if this node can accommodate extraMemory MB of memory else false
   * 
   * @param extraMemory
   */
  public boolean canAccomodateMemory(long extraMemory) {
    // A sum exactly equal to the limit still fits.
    if (getUsedMemorySum() + extraMemory > maxConfiguredMemory) {
      return false;
    }
    return true;
  }

  /**
   * The bound is inclusive: with a threshold of 0.1, cluster ratio 0.5 and node ratio 0.6, the
   * node is still within threshold.
   */
  public boolean isWithInBaseRatioThreshold(double baseRatio) {

    double curNodeBaseRatio = getNodeBaseRatio();
    Double ratioDeviation = Math.abs(baseRatio - curNodeBaseRatio);

    if (ratioDeviation.compareTo(threasholdDeviation) > 0) {
      return false;
    }
    return true;
  }

  /**
   * Removes segment with zero segment size
   */
  public boolean removeZeroSizeSegments() {
    // Ids are gathered first and removed after the loop, because removing during iteration over
    // the entry set would break the iteration; the result is always true.
    List<Integer> segmentsToBeRemoved = new LinkedList<Integer>();
    for (Entry<Integer, Long> segmentEntry : segmentMemoryMap.entrySet()) {
      if (segmentEntry.getValue() == 0L) {
        segmentsToBeRemoved.add(segmentEntry.getKey());
      }
    }
    segmentMemoryMap.keySet().removeAll(segmentsToBeRemoved);
    return true;
  }

  /**
   * Looks for cluster ratio assuming threshold = +- baseRatioThreshold and returns below :-1
   * else :0 above : +1
   */
  public Integer getRatioRegionWithBaseRatioThreshold(double baseRatio) {
    return getRatioRegionWithBaseRatioThreshold(baseRatio, threasholdDeviation);
  }

  /**
   * Example: baseRatio 0.5 and threshold 0.1 give -1 for a node at 0.35, 1 at 0.65, and 0 anywhere
   * from 0.4 to 0.6.
   */
  public Integer getRatioRegionWithBaseRatioThreshold(double baseRatio, double threshold) {
    double curNodeBaseRatio = getNodeBaseRatio();
    if (curNodeBaseRatio < (baseRatio - threshold)) {
      return -1;
    } else if (curNodeBaseRatio > (baseRatio + threshold)) {
      return 1;
    }
    return 0;
  }

  /**
   * Sums before dividing, so larger nodes weigh more than a plain average of node ratios would let
   * them; an empty map gives 0/0.0, which is NaN.
   */
  public static Double getClusterBaseRatio(Map<Address, NodeMemoryStats> nodeMemoryStats) {
    long sumMaxMemory = 0;
    long sumUsedMemory = 0;
    for (NodeMemoryStats nodeMemoryStat : nodeMemoryStats.values()) {
      sumMaxMemory += nodeMemoryStat.getMaxConfiguredMemory();
      sumUsedMemory += nodeMemoryStat.getUsedMemorySum();
    }
    return (Double) (sumUsedMemory / (sumMaxMemory * 1.0));
  }

  @Override
  public String toString() {
    return "Node:" + getNodeAddress() + ", SegmentDistribution : " + segmentMemoryMap.toString()
        + ", ignored memory = " + toBeIgnoredExtraMemoryWhileRebalancing;
  }

  /**
   * Returns two lists: the fewest segments whose sizes give the largest sum not above
   * memoryToTransfer, and the fewest giving the smallest sum above it. Example with segments
   * {1:30, 2:50, 3:20} and a target of 60: the first list is [2] (sum 50) and the second is [3, 2]
   * (sum 70). Either list is empty if no such sum exists.
   */
  public List<List<Integer>> getMinMinPlusOneSegmentsForMemory(Long memoryToTransfer) {

    // Ignored memory belongs to no segment, so it is removed before the table is sized.
    Long usedMemory = getUsedMemorySum() - toBeIgnoredExtraMemoryWhileRebalancing;
    Long maxSegmentSize = findMaxSegmentSize();
    usedMemory = Math.max(0, usedMemory);
    // No sum above target plus the largest single segment is needed to find the smallest sum above
    // the target, so this cap keeps the table small.
    usedMemory = Math.min(usedMemory, maxSegmentSize + memoryToTransfer);
    int dp[] = new int[(int) (usedMemory + 1)];
    // Half of MAX_VALUE marks a sum that cannot be reached and leaves room for the +1 in the
    // knapsack step without overflow.
    Arrays.fill(dp, Integer.MAX_VALUE / 2);
    // The row is the number of segments used, so rows run from 0 up to the segment count.
    int parent[][] = new int[segmentMemoryMap.size() + 1][dp.length];
    oneKnapSackDP(getSegmentMemoryMap(), dp, parent);
    // Keeps the downward search inside the table; the bound check in the loop below covers a
    // target equal to the length.
    if (memoryToTransfer > dp.length) {
      memoryToTransfer = (long) (dp.length - 1);
    }
    int minMax[] = new int[2];
    // Scans downward from the target, so the first reachable sum found is the largest one that
    // does not exceed it.
    for (int i = memoryToTransfer.intValue(); i > 0; i--) {
      if (i < dp.length && dp[i] < (Integer.MAX_VALUE / 2)) {
        minMax[0] = i;
        break;
      }
    }

    // Scans upward from just above the target for the smallest reachable sum; if none is found the
    // index stays 0 and the list built from it stays empty.
    for (int i = memoryToTransfer.intValue() + 1; i < dp.length; i++) {
      if (dp[i] < (Integer.MAX_VALUE / 2)) {
        minMax[1] = i;
        break;
      }
    }
    List<Integer> minSegments = new LinkedList<Integer>();
    List<Integer> minPlusOneSegments = new LinkedList<Integer>();
    int minIndex = dp[minMax[0]];
    int i = minMax[0];

    // segment count storing
    while (i > 0) {
      Integer segmentId = parent[minIndex][i];
      minSegments.add(segmentId);
      i -= segmentMemoryMap.get(segmentId);
      minIndex -= 1;
    }
    minIndex = dp[minMax[1]];
    int plusOneIndex = minMax[1];
    while (plusOneIndex > 0) {
      Integer segmentId = parent[minIndex][plusOneIndex];
      minPlusOneSegments.add(segmentId);
      plusOneIndex -= segmentMemoryMap.get(segmentId);
      minIndex -= 1;
    }
    List<List<Integer>> minSegmentList = new LinkedList<List<Integer>>();
    minSegmentList.add(minSegments);
    minSegmentList.add(minPlusOneSegments);
    return minSegmentList;
  }

  /**
   * Returns 0 for a node without segments.
   */
  private Long findMaxSegmentSize() {
    Long maxSegment = 0L;
    for (Long segmentSize : segmentMemoryMap.values()) {
      maxSegment = Math.max(maxSegment, segmentSize);
    }
    return maxSegment;
  }

  /**
   * Allot Min no of segments ( closest to sum <= base ratio share ) proportional to base ratio
   */
  public List<Integer> allotMinSegmentsProportionToBaseRatio(Map<Integer, Long> segmentMap, Double baseRatio) {
    // The node's share of memory at the target ratio, e.g. ratio 0.4 on a 2000 MB node gives 800
    // MB.
    Long memoryToFill = (Double.valueOf(baseRatio * maxConfiguredMemory)).longValue();
    // Chooses from the given map, not from this node's own map, and the chosen ids are then copied
    // into this node.
    List<Integer> segments = getMinSegmentsForMemory(memoryToFill, segmentMap);
    for (Integer segmentId : segments) {
      this.segmentMemoryMap.put(segmentId, segmentMap.get(segmentId));
    }
    return segments;
  }

  /**
   * Return segments searching Min no of segment ( largest sum not exceeding memoryToTransfer )
   */
  public List<Integer> getMinSegmentsForMemory(Long memoryToTransfer) {
    return getMinSegmentsForMemory(memoryToTransfer, getSegmentMemoryMap());
  }

  /**
   * Return segments with min no of segment ( largest sum not exceeding memoryToTransfer ) The segmentMemoryMap to be provided
   * so that the method can be used for fetch after consistent hash change.
   */
  private List<Integer> getMinSegmentsForMemory(Long memoryToTransfer, Map<Integer, Long> segmentMemoryMap) {
    // One slot per MB from 0 up to the target, so the target decides both the memory used and the
    // time taken.
    int dp[] = new int[(int) (memoryToTransfer + 1)];
    Arrays.fill(dp, Integer.MAX_VALUE / 2);
    int parent[][] = new int[segmentMemoryMap.size() + 1][dp.length];
    oneKnapSackDP(segmentMemoryMap, dp, parent);
    int minMemory = 0;
    // If no positive sum at or below the target is reachable, minMemory stays 0 and an empty list
    // is returned.
    for (int i = memoryToTransfer.intValue(); i > 0; i--) {
      if (dp[i] < (Integer.MAX_VALUE / 2)) {
        minMemory = i;
        break;
      }
    }

    int minIndex = dp[minMemory];
    List<Integer> minSegments = new LinkedList<Integer>();
    int i = minMemory;
    // segment count storing

    while (i > 0) {
      Integer segmentId = parent[minIndex][i];
      minSegments.add(segmentId);
      i -= segmentMemoryMap.get(segmentId);
      minIndex -= 1;
    }
    return minSegments;
  }

  // max capacity of knapsack is dp.length-1
  // dp will contain at the index of sum and value as no# elements to create that sum
  // parent is a 2d array telling how to reach that sum..it is pointer on partitions deciding which element was in sum

  private static void oneKnapSackDP(Map<Integer, Long> segmentMemoryMap, int[] dp, int[][] parent) {

    // Only the empty sum is reachable at first, with zero segments.
    dp[0] = 0;
    for (Entry<Integer, Long> segmentEntry : segmentMemoryMap.entrySet()) {
      Integer segmentId = segmentEntry.getKey();
      Long segmentSizeLong = segmentEntry.getValue();
      Integer segmentSize = segmentSizeLong.intValue();
      // Going from high sums to low ones uses each segment at most once; a zero-size segment never
      // improves a count, so it is never chosen.
      for (int i = dp.length - 1; i >= segmentSize; i--) {
        // Keeps the smaller segment count for each sum, and the parent entry records which segment
        // reached it at that count.
        if (dp[i] > dp[i - segmentSize] + 1) {
          dp[i] = dp[i - segmentSize] + 1;
          parent[dp[i]][i] = segmentId;
        }
      }
    }
  }

  /**
   * add all segments of maxBaseRatioNode corresponding to minSegmentsToTransfer to this segmentList & marked moved=true
   * if none moved false
   * 
   * @param minSegmentsToTransfer
   */
  public boolean addSegments(NodeMemoryStats maxBaseRatioNode, List<Integer> minSegmentsToTransfer) {

    boolean segmentMoved = false;
    // Returns false without moving anything if the list is as long as the source node's segment
    // count, so that node is never emptied this way.
    if (maxBaseRatioNode.getNoOfSegments() == minSegmentsToTransfer.size()) {
      return segmentMoved;
    }
    for (Integer segmentId : minSegmentsToTransfer) {
      // Ids the source no longer holds are skipped, so the result tells whether at least one
      // segment moved.
      if (maxBaseRatioNode.segmentMemoryMap.containsKey(segmentId)) {
        Long segmentSize = maxBaseRatioNode.segmentMemoryMap.get(segmentId);
        segmentMemoryMap.put(segmentId, segmentSize);
        maxBaseRatioNode.segmentMemoryMap.remove(segmentId);
        segmentMoved = true;
      }
    }
    return segmentMoved;

  }

  public boolean addSegment(Integer segmentId, Long segmentSize) {
    if (segmentMemoryMap.containsKey(segmentId)) {
      // Duplicate ids are refused rather than overwritten, so a segment's size is never replaced
      // in silence.
      throw new IllegalStateException("Segment already present in node with segmentId " + segmentId
          + " and segmentSize " + segmentSize);
    }
    segmentMemoryMap.put(segmentId, segmentSize);
    return true;
  }

  public boolean removeSegment(Integer segmentId) {
    if (!segmentMemoryMap.containsKey(segmentId)) {
      throw new IllegalStateException("Segment not present in node with segmentId " + segmentId);
    }
    segmentMemoryMap.remove(segmentId);
    return true;
  }

  public Long getSegmentSize(List<Integer> minPlusOneSegmentsToTransfer) {
    Long segmentsSize = 0L;
    for (Integer segmentId : minPlusOneSegmentsToTransfer) {
      // Sizes are looked up in this node's map, so each id must belong to this node.
      segmentsSize = (Long) (segmentsSize + (segmentMemoryMap.get(segmentId)));
    }
    return segmentsSize;
  }

  /**
   * Lower means less memory shared; nodes with different limits get a large value so they are not
   * treated as close to each other.
   */
  public Long getAffinity(NodeMemoryStats otherNode) {
    if (!this.maxConfiguredMemory.equals(otherNode.maxConfiguredMemory)) {
      return Long.MAX_VALUE / 2;
    }
    Set<Integer> commonSegments = new HashSet<Integer>(segmentMemoryMap.keySet());
    commonSegments.retainAll(otherNode.segmentMemoryMap.keySet());
    Long affinitySum = 0L;
    for (Integer segmentId : commonSegments) {
      // The sizes counted are this node's values for the shared ids.
      affinitySum = (Long) (affinitySum + segmentMemoryMap.get(segmentId));
    }
    return affinitySum;
  }

  @Override
  public int compareTo(NodeMemoryStats o) {
    
    // Base ratio takes first priority
    int compare = this.getNodeBaseRatio().compareTo(o.getNodeBaseRatio());

    if (compare != 0) {
      return compare;
    }

    // On equal ratios, the node with the larger limit sorts first.
    long diff = o.maxConfiguredMemory - this.maxConfiguredMemory;

    if (diff < 0) {
      return -1;
    } else if (diff > 0) {
      return 1;
    }

    // The address text breaks the final tie, so two different nodes compare as equal only if their
    // addresses print the same.
    return this.nodeAddress.toString().compareTo(o.nodeAddress.toString());
  }

  public void addZeroSegments(NodeMemoryStats sourceNode) {
    for (Entry<Integer, Long> segmentEntry : sourceNode.segmentMemoryMap.entrySet()) {
      if (segmentEntry.getValue() == 0L) {
        // Throws IllegalStateException through addSegment if this node already holds one of those
        // ids.
        addSegment(segmentEntry.getKey(), segmentEntry.getValue());
      }
    }
  }

  /**
   * Returns the list index of the smallest segment, or -1 if the list is empty
   */
  public int getMinSegmentIndexFromSegmentList(List<Integer> minSegmentsToTransfer) {
    // Returns the position in the list, not the segment id; on equal sizes the first one found is
    // kept.
    int minIndex = -1;
    long indexSize = Long.MAX_VALUE;
    for (int i = 0; i < minSegmentsToTransfer.size(); i++) {
      Integer segmentId = minSegmentsToTransfer.get(i);
      Long segmentSize = segmentMemoryMap.get(segmentId);
      if (segmentSize < indexSize) {
        indexSize = segmentSize;
        minIndex = i;
      }
    }
    return minIndex;
  }
}
