package com.welmerix.rubix.rebalance;

import com.welmerix.rubix.configuration.RubixProperties;
import com.welmerix.rubix.core.distribution.RubixConsistentHashFactory;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.SortedSet;
import java.util.TreeSet;

import org.infinispan.remoting.transport.Address;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DP. Given a List of Nodes. Tries to distribute the segments optimally to all nodes and find which current node where it should be migrated. 
 * Min transfers from one node to another. tries to minimize the transfers. It tries to keep the segment which are large on the node itself.
 * THRESHOLD_FOR_DP to number of nodes. 
 * until segments are distributed to cluster, uses DP to get the exact partition which will also help to optimal rebalance.
 * If members are more distribute greedly.
 *
 */
public class BestFitMemoryRebalancer implements MemoryRebalancer
{
	private static Logger logger = LoggerFactory.getLogger(BestFitMemoryRebalancer.class);
	/**
	 * Node count up to which the exact DP matching is used. It is also the bit width used to pack
	 * two masks into one parent entry, so masks must fit in 10 bits. Raising it grows both tables,
	 * which hold 2^n by 2^n entries: 1024 x 1024 for n=10.
	 */
	private static final Integer THRESHOLD_FOR_DP = 10;
	/**
	 * One segment's id and size. It is used to order the leftover segments for the greedy pass.
	 */
	private static class SegmentInfo implements Comparable<SegmentInfo>{

		private final Integer segmentId;
		private final Long segmentSize;
		
		SegmentInfo(Integer segmentId, Long segmentSize) {
			this.segmentId = segmentId;
			this.segmentSize = segmentSize;
		}

		/*
		 * Orders by segment size, then by segment id, both ascending.
		 */
		@Override
		public int compareTo(SegmentInfo o)
		{
			if(!Objects.equals(this.segmentSize, o.segmentSize))
				return (this.segmentSize > o.segmentSize)? 1: -1;
			else if(!Objects.equals(this.segmentId, o.segmentId))
				return (this.segmentId > o.segmentId)? 1: -1;
			else 
				return 0;
		}
        /**
         * Consistent with compareTo: two segments are equal only when both size and id match.
         */
        @Override
        public boolean equals(Object o) {
                if (o == null)
                        return false;

                if (o == this) return true;

                if (o.getClass() != getClass()) {
                        return false;
                } else {
                        if (compareTo((SegmentInfo) o) == 0) {
                                return true;
                        } else {
                                return false;
                        }
                }
        }

	}
	public BestFitMemoryRebalancer() 
	{
		
	}
	

	/**
	 * Rebuilds every node's layout from scratch, then pairs each existing node with the new layout
	 * it shares most with, so fewer segments move. The result is keyed by the input addresses.
	 */
	@Override
	public Map<Address, NodeMemoryStats> computeRebalance(Map<Address, NodeMemoryStats> inputNodeMemoryStatsMap)
	{
		long startTime = System.nanoTime(); // Measure in sec.
		
		//Get Map Of Segments and its capacity across the cluster.
		Map<Integer,Long> segmentMap = getSegmentListFromNodeMap(inputNodeMemoryStatsMap);


		Double baseRatio = NodeMemoryStats.getClusterBaseRatio(inputNodeMemoryStatsMap);
		
		//get Mapping of Node to Node Used Memory.
		Map<Address, NodeMemoryStats> midNodeMemoryStatsMap = new HashMap<Address, NodeMemoryStats>();
		// Each node starts empty, keeping only its max memory and ignored extra memory. The input
		// stats objects are not modified.
		for(Entry<Address, NodeMemoryStats> nodeEntry : inputNodeMemoryStatsMap.entrySet())
		{
			Address address = nodeEntry.getKey();
			NodeMemoryStats curNode = nodeEntry.getValue();
			midNodeMemoryStatsMap.put(address, new NodeMemoryStats(curNode.getMaxConfiguredMemory(),address,curNode.getToBeIgnoredExtraMemoryWhileRebalancing()));
		}
		
		// Consumes segmentMap, a local map built above, so the caller's data is untouched.
		distributeSegmentsOptimally(midNodeMemoryStatsMap, segmentMap, baseRatio);

		List<NodeMemoryStats> inputNodeList = new ArrayList<NodeMemoryStats>(inputNodeMemoryStatsMap.values());
		List<NodeMemoryStats> midNodeList = new ArrayList<NodeMemoryStats>(midNodeMemoryStatsMap.values());

		// Keys index inputNodeList and values index midNodeList. The two lists have the same
		// length because one mid node is built per input node.
		Map<Integer,Integer> bestMap = getBestNodeMapping(inputNodeList, midNodeList);
		
		
		Map<Address, NodeMemoryStats> finalNodeMemoryStatMap = new HashMap<Address, NodeMemoryStats>();
		for(Entry<Integer,Integer> entry : bestMap.entrySet())
		{
			finalNodeMemoryStatMap.put(inputNodeList.get(entry.getKey()).getNodeAddress(), midNodeList.get(entry.getValue()));		
		}

		startTime = System.nanoTime() - startTime; 
		logger.info(new StringBuilder("Time taken for Completing BestFitMemoryRebalancer ").append((startTime)/1e9).toString());

		
		return finalNodeMemoryStatMap;
	}


	/*
	 * Mapping the current nodes to new Nodes is similar to bipartite matching
	 * solution. Edge weight will be the score of locality between two given
	 * node. Greedy algo is not perfect minimum cost matching in bipartite graph
	 * problem is assignment problem which can be solved by hungarian algo. but
	 * in worst case this matching will lead to redistribution of all the
	 * segments among the node. State space is large for calculation. But we can
	 * use DP to find the exact soluition.
	 */
	
	private Map<Integer,Integer> getBestNodeMapping(List<NodeMemoryStats> inputNodeList, List<NodeMemoryStats> midNodeList )
	{
		// The DP cost grows with 4^n in memory, so larger clusters fall back to greedy matching.
		if(inputNodeList.size() <= THRESHOLD_FOR_DP)
		{
			return findBestMappingViaDP(inputNodeList, midNodeList);
		}
		else
		{
			return findBestMappingGreedily(inputNodeList, midNodeList);
		}
	}
	
	/*
	 * Get the best mapping between input nodes and mid nodes based on their affinity score.
	 */
	private Map<Integer,Integer> findBestMappingGreedily(List<NodeMemoryStats> inputNodeList, List<NodeMemoryStats> midNodeList)
	{
		List<NodeMemoryStats> copyInput = new ArrayList<NodeMemoryStats>(inputNodeList);
		List<NodeMemoryStats> copyMid = new ArrayList<NodeMemoryStats>(midNodeList);
		
		Map<Integer,Integer> bestMap = new HashMap<Integer,Integer>();
		int n = copyInput.size();
		boolean[] doneInput = new boolean[n];
		boolean[] doneMid = new boolean[n];
		
		// Each round fixes the highest-affinity pair among the still-unmatched nodes, giving n
		// rounds and O(n^3) work overall. This is not guaranteed optimal.
		while(bestMap.size()< n)
		{
			long bestScore = Long.MIN_VALUE;
			int iIndex = -1, jIndex = -1;
			for(int i=0;i<copyInput.size();i++)
			{
				if(doneInput[i] != false)
					continue;
				for(int j=0;j< copyMid.size() ;j++)
				{
					if(doneMid[j] != false)
						continue;					
					NodeMemoryStats inputNode = copyInput.get(i);
					NodeMemoryStats midNode = copyMid.get(j);
					
					long score = inputNode.getAffinity(midNode);
					// A pair whose affinity equals this value is never chosen.
					if(score!=4611686018427387903L && bestScore < score)
					{
						bestScore = score;
						iIndex = i;
						jIndex = j;
					}
				}
			}	
			bestMap.put(iIndex, jIndex);
			doneInput[iIndex] = true;
			doneMid[jIndex] = true;
		}	
		return bestMap;
	}
	
	/*
	 * Using Dynamic programming to get the best mapping between input nodes and mid nodes based on their affinity score.
	 */
	private Map<Integer,Integer> findBestMappingViaDP(List<NodeMemoryStats> inputNodeList, List<NodeMemoryStats> midNodeList)
	{
		Map<Integer,Integer> bestMap = new HashMap<Integer,Integer>();
		int n = inputNodeList.size();
		// Row and column are bitmasks of the input and mid nodes still unmatched.
		Long[][] parent = new Long[1<<n][1<<n];
		Long[][] dp  = new Long[1<<n][1<<n];
		// -1 marks a state not yet computed.
		for(int i=0;i<dp.length;i++)
		{
			Arrays.fill(dp[i], -1l);
			Arrays.fill(parent[i], -1l);
		}
		// Start with every node on both sides unmatched.
		findBest((1<<n)-1, (1<<n)-1, parent,dp, inputNodeList, midNodeList);
		
		int i= (1<<n)-1, j=(1<<n)-1;		
		// Each parent step clears one bit from each mask. The masks keep equal bit counts, so both
		// reach zero together after n pairs.
		while(i!=0 && j!=0)
		{
			long root = parent[i][j];
			// Undo the packing. For example, root 3076 gives newJ = 3076 & 1023 = 4 and newI =
			// 3076 >> 10 = 3.
			int newJ = (int) (root & ((1<<THRESHOLD_FOR_DP) -1)); // Get Lower Bits	
			int newI = (int) (root>>THRESHOLD_FOR_DP);
			
			// Parent and child masks differ in exactly one bit, which is the node matched at this
			// step.
			int inputIndex = getSetBitIndex(newI^i);
			int midIndex = getSetBitIndex(newJ^j);
			bestMap.put(inputIndex, midIndex);
			i = newI;
			j = newJ;
		}
		return bestMap;
	}
	
	/**
	 * Returns the best total affinity for matching the input nodes in mask i one-to-one with the
	 * mid nodes in mask j. Results are memoized in dp, and parent records the chosen sub-state.
	 */
	private long findBest(int i, int j,Long[][] parent,Long[][] dp, List<NodeMemoryStats> inputNodeList, List<NodeMemoryStats> midNodeList)
	{
		final int n = inputNodeList.size();
		
		if(dp[i][j] != -1) 
			return dp[i][j];
		
		// Masks are non-negative, so a zero sum means both sides are fully matched.
		if(i+j==0)
		{
			dp[i][j] = 0l;
			parent[i][j] = 0l;
			return dp[i][j];
		}
		
		int iOnes = findNoOfOnes(i);
		int jOnes = findNoOfOnes(j);
		
		if(iOnes != jOnes)
			return dp[i][j]; //return -1 since both input and mid node list doesnot have same number of nodes.
		
		Long maxScore = -1l;
		int iParent=0, jParent=0;
		
		int iIndex = 0;
		int jIndex = 0;
		for(iIndex=0;iIndex<n;iIndex++)
		{
			if((i & (1<<iIndex))==0)
				continue;
			for(jIndex=0;jIndex<n;jIndex++)
			{
				if((j& (1<<jIndex))==0)
					continue;
				
				NodeMemoryStats inputNode = inputNodeList.get(iIndex);
				NodeMemoryStats midNode = midNodeList.get(jIndex);
				
				Long affinityScore = inputNode.getAffinity(midNode);
				
				if(affinityScore != 4611686018427387903L) //valid Transition
				{
					// Match this pair and solve the rest with both bits cleared.
					Long downScore = findBest(i^(1<<iIndex), j^(1<<jIndex), parent, dp, inputNodeList, midNodeList);
					Long totalScore = affinityScore + downScore;
					if(maxScore < totalScore )
					{
						maxScore = totalScore;
						iParent = i^(1<<iIndex);
						jParent = j^(1<<jIndex);
					}
				}
			}
		}
		
		dp[i][j] = maxScore;
		// Packs the child state into one long, with iParent in the high bits and jParent in the
		// low 10 bits. For example, 3<<10 | 4 = 3076.
		parent[i][j] = (long) ((iParent<<THRESHOLD_FOR_DP) | jParent);
		return dp[i][j];		
	}
	
	/**
	 * Returns the index of the lowest set bit. For example, 0b100 gives 2.
	 */
	private int getSetBitIndex(int n)
	{
		int setBit = n&(-n); // Get the lowest set bit.
		int index = -1;
		while(setBit!=0)
		{
			setBit >>=1 ; // Divide By 2 and check the prev bit.
			index++;
		}	
		return index;
	}
	
	/**
	 * Counts set bits by clearing the lowest one each pass. For example, 0b1011 gives 3. Callers
	 * pass non-zero masks.
	 */
	private int findNoOfOnes(int n)
	{
		int ret = 1;

		// Every time it removes lowest significant set bit
		while (  (n&(n-1))!=0)
		{
			++ret;
			n &= n-1;
		}
		return ret;
	}
	
	/*
	 * This logic will at max distribute nodeTotalSegments/3 segments per node. So it also fit rest segments greedly.
	 * Logic is to allot minimum proportion to all the nodes as per their base ratio. Basically for every node lowerbound
	 * is evaluated as size(segment)/3 and then we allot from highest memory segment to lowest memory segment until all node 
	 * gets more segments than one equivalent to base ratio multiplied by node capacity.
	 */
	private void distributeSegmentsOptimally(Map<Address, NodeMemoryStats> midNodeMemoryStatsMap, Map<Integer, Long> segmentMap,Double baseRatio)
	{
		// The first pass gives each node a minimum share based on the cluster base ratio.
		for(Entry<Address,NodeMemoryStats> curNodeEntry : midNodeMemoryStatsMap.entrySet())
		{
			if(segmentMap.isEmpty())
				break;
			NodeMemoryStats curNode = curNodeEntry.getValue();
			List<Integer> allotedSegments = curNode.allotMinSegmentsProportionToBaseRatio(segmentMap, baseRatio);
			// Drop allotted ids so no segment is placed twice.
			segmentMap.keySet().removeAll(allotedSegments);
		}
		// Whatever the first pass left goes to the greedy fit.
		assignSegmentsGreedilyToNodes(midNodeMemoryStatsMap, segmentMap);
		
	}
	
	/*
	 * Sort the segments in descending order based on size. 
	 * For every segment, we try to fit the segment in every node. The fitting of a segment depends on how much unallocated 
	 * memory and extra segments are present in the node. We try to balance this memory and number of extra segments between 
	 * all nodes so that every node have almost similar proportion of number of segments to be allocated. assume a = (number of extra segment/node capacity)
	 * and b = unallocated memory/Max memory configured for node. We need to assign a segment to node which has best fit for a segment. 
	 * for a segment we will always prefer to assign it to node with highest b and lowest a. I=Instead of calculating a and b. 
	 * we will sort all the node in descending order based on number of  b*numberOfExtraSegment. If a node if able to accomodate a segment. 
	 * assign that segment and take next sample.
	 *    
	 * Time Complexity of this solution is
	 * nlgn to build array. Inserting in tree. 
	 * mlgn to put the segments in the node having highest score among the remaining nodes. m = number of remaining segments. 
	 * nlgm Adding all the remaining nodes resorting the tree every time a segment is assigned to a new node.  
	 *  
	 */
	private void assignSegmentsGreedilyToNodes(Map<Address, NodeMemoryStats> midNodeMemoryStatsMap, Map<Integer, Long> segmentMap)
	{
		// Largest segments come first, so big ones are placed while the most room is left.
		List<SegmentInfo> sortedSegments = getSegmentListFromMap(segmentMap);
		// Ordered by NodeMemoryStats' own compareTo. Nodes that compare equal collapse into one
		// entry here.
		SortedSet<NodeMemoryStats> orderedNode = new TreeSet<NodeMemoryStats>();
		
		for(NodeMemoryStats curNode : midNodeMemoryStatsMap.values())
		{
			orderedNode.add(curNode); // Should not add combination of Equal nodes unless it is same node.
		}
		for(SegmentInfo curSegment : sortedSegments)
		{
			List<NodeMemoryStats> tempNodeList = new LinkedList<NodeMemoryStats>(); // Queue to store Nodes which can not accomodate this segment
			while(!orderedNode.isEmpty())
			{
				NodeMemoryStats curNode = orderedNode.first();
				if(curNode.canAccomodateMemory(curSegment.segmentSize))
				{	
					// Remove the node before adding the segment and re-insert it after. Changing
					// its memory while it sits in the TreeSet would leave it in the wrong
					// position.
					boolean removed = orderedNode.remove(curNode);
					if(removed!=false)
					{
						curNode.addSegment(curSegment.segmentId, curSegment.segmentSize);
						orderedNode.add(curNode); // Note Orderer node should not get two same node.
						break;					
					}
				}
				else
				{
					// Park nodes that cannot take this segment. They stay out of the scan until
					// the segment is settled.
					tempNodeList.add(curNode);
					orderedNode.remove(curNode);
				}
			}
			// If no node fits, the set drains and the segment stays unassigned. Parked nodes are
			// always put back for the next segment.
			orderedNode.addAll(tempNodeList);
		}
	}
	
	private List<SegmentInfo> getSegmentListFromMap(Map<Integer, Long> segmentMap)
	{
		List<SegmentInfo> segmentList = new ArrayList<SegmentInfo>();
		for(Entry<Integer,Long> segmentEntry : segmentMap.entrySet())
		{
			segmentList.add(new SegmentInfo(segmentEntry.getKey(), segmentEntry.getValue()));
		}
		// Ascending then reversed gives size descending, with ties broken by higher id first. For
		// example, sizes {1:5, 2:9, 3:5} give ids 2, 3, 1.
		Collections.sort(segmentList);
		Collections.reverse(segmentList);
		return segmentList;
	}
	
	private Map<Integer,Long> getSegmentListFromNodeMap(Map<Address, NodeMemoryStats> nodeMemoryStatsMap)
	{
		Map<Integer, Long> segmentMap = new HashMap<Integer, Long>();
		for(NodeMemoryStats nodeMemoryStats : nodeMemoryStatsMap.values())
		{
			for(Entry<Integer,Long> segmentMapEntry : nodeMemoryStats.getSegmentMemoryMap().entrySet())
			{
				// If the same id appears on two nodes, the size from whichever node is visited
				// last is kept.
				segmentMap.put(segmentMapEntry.getKey(), segmentMapEntry.getValue());
			}
		}
		return segmentMap;
	}
	

	/**
	 * Demo runs: a fixed 4x4 size table, then random sizes. Each run prints the memory spread
	 * before and after, and the segments moved.
	 */
	public static void main(String[] args) throws UnknownHostException {

		int[][] data = { { 10, 15, 8, 11 }, { 6, 16, 10, 16 }, { 14, 1, 9, 3 },
				{ 18, 7, 15, 16 } };
		// Set before each run so the rebalancer reads the deviation meant for that case.
		RubixProperties.MemoryRebalancerBaseRatioDeviation.setValue("0.01");
		MemoryRebalancer rebalancer = new BestFitMemoryRebalancer();
		Map<Address, NodeMemoryStats> nodeMemoryStatsMap = new HashMap<Address, NodeMemoryStats>();
		generateData(nodeMemoryStatsMap, 4, 16, 100l, data);
		// Snapshots of the starting layout. getNumberOfSegmentTransfers later trims these copies.
		Map<Address, NodeMemoryStats> initialMap = new HashMap<Address, NodeMemoryStats>(nodeMemoryStatsMap);
		// create a deep copy.
		for(Entry<Address, NodeMemoryStats> entry : nodeMemoryStatsMap.entrySet())
			initialMap.put(entry.getKey(),new NodeMemoryStats(entry.getValue()));
		System.out.println(new StringBuilder("TestCase ").append(0).append(":\n").append("Original configuration = ")
				.append(initialMap).toString());
		
		List<Long> memoryUsed = new ArrayList<Long>();
		for (NodeMemoryStats nodeMemoryStats : nodeMemoryStatsMap.values()) {
				memoryUsed.add(nodeMemoryStats.getUsedMemorySum());
		}
		Collections.sort(memoryUsed);
		System.out.println(new StringBuilder(" Initial Memory Distribution = ").append(memoryUsed).toString());
		
		Map<Address, NodeMemoryStats> result = rebalancer.computeRebalance(nodeMemoryStatsMap);

		memoryUsed = new ArrayList<Long>();
		for (NodeMemoryStats nodeMemoryStats : result.values()) {
			memoryUsed.add(nodeMemoryStats.getUsedMemorySum());
		}
		Collections.sort(memoryUsed);
		System.out.println(new StringBuilder("Result configuration = ").append(result).toString());
		System.out.println(new StringBuilder(" Memory Distribution = ").append(memoryUsed).toString());
		// The helper counts segments that stayed in place, so 16 minus that count is the number
		// moved.
		System.out.println(new StringBuilder(" Total Segment Transfers = ")
				.append((16 - getNumberOfSegmentTransfers(initialMap, result))).toString());
		
		RubixProperties.MemoryRebalancerBaseRatioDeviation.setValue("0.0025");
		rebalancer = new BestFitMemoryRebalancer();
		nodeMemoryStatsMap = new HashMap<Address, NodeMemoryStats>();
		generateData(nodeMemoryStatsMap, 4, 16, 6000l, 40);
		initialMap = new HashMap<Address, NodeMemoryStats>(nodeMemoryStatsMap);
		// create a deep copy.
		for(Entry<Address, NodeMemoryStats> entry : nodeMemoryStatsMap.entrySet())
			initialMap.put(entry.getKey(),new NodeMemoryStats(entry.getValue()));
		System.out.println(new StringBuilder("TestCase ").append(1).append(":\n").append("Original configuration = ")
				.append(initialMap).toString());
		
		memoryUsed = new ArrayList<Long>();
		for (NodeMemoryStats nodeMemoryStats : nodeMemoryStatsMap.values()) {
				memoryUsed.add(nodeMemoryStats.getUsedMemorySum());
		}
		Collections.sort(memoryUsed);
		System.out.println(new StringBuilder(" Initial Memory Distribution = ").append(memoryUsed).toString());
		
		result = rebalancer.computeRebalance(nodeMemoryStatsMap);

		memoryUsed = new ArrayList<Long>();
		for (NodeMemoryStats nodeMemoryStats : result.values()) {
			memoryUsed.add(nodeMemoryStats.getUsedMemorySum());
		}
		Collections.sort(memoryUsed);
		System.out.println(new StringBuilder("Result configuration = ").append(result).toString());
		System.out.println(new StringBuilder(" Memory Distribution = ").append(memoryUsed).toString());
		System.out.println(new StringBuilder(" Total Segment Transfers = ")
				.append((16 - getNumberOfSegmentTransfers(initialMap, result))).toString());
				
	}

	/**
	 * Keeps in each snapshot's key set only the ids also present at the same address in finalMap,
	 * then totals them. This counts unmoved segments.
	 */
	private static Integer getNumberOfSegmentTransfers(Map<Address, NodeMemoryStats> initialMap,
			Map<Address, NodeMemoryStats> finalMap) {
		Integer transfers = 0;
		for (Entry<Address, NodeMemoryStats> initialEntry : initialMap.entrySet()) {
			initialEntry
					.getValue()
					.getSegmentMemoryMap()
					.keySet()
					.retainAll(
							finalMap.get(initialEntry.getKey()).getSegmentMemoryMap()
									.keySet());
			transfers += initialEntry.getValue().getSegmentMemoryMap().keySet()
					.size();
		}
		return transfers;
	}
	/**
	 * Gives each node segments/nodes segments (16/4 = 4) with consecutive ids from 1. Sizes are
	 * random in [0, factor), and addresses start at 127.0.0.0.
	 */
	private static void generateData(Map<Address, NodeMemoryStats> nodeMemoryStatsMap, int nodes, int segments,
			long maxMemory, int factor) throws UnknownHostException {

		nodeMemoryStatsMap.clear();
		int curSegmentId = 1;
		for (int i = 0; i < nodes; i++) {
			Address remote = RubixConsistentHashFactory.getAddressFromString(new StringBuilder("127.0.0.")
					.append(i).toString());
			
			int it = segments/nodes;

			Map<Integer, Long> segmentMap = new HashMap<Integer, Long>();
			for (int j = 0; j < it; j++) {
				segmentMap.put(curSegmentId, (long)(Math.random() * factor));
				curSegmentId++;
			}
			NodeMemoryStats value = new NodeMemoryStats(segmentMap, 0l);
			value.setMaxConfiguredMemory(maxMemory);
			value.setNodeAddress(remote);
			nodeMemoryStatsMap.put(remote, value);
		}
	}
	
	/**
	 * data[i][j] is the size of node i's j-th segment. It needs at least nodes rows of
	 * segments/nodes columns.
	 */
	private static void generateData(Map<Address, NodeMemoryStats> nodeMemoryStatsMap, int nodes, int segments,
			long maxMemory, int [][] data) throws UnknownHostException {

		nodeMemoryStatsMap.clear();
		int curSegmentId = 1;
		for (int i = 0; i < nodes; i++) {
			Address remote = RubixConsistentHashFactory.getAddressFromString(new StringBuilder("127.0.0.")
					.append(i).toString());
			
			int it = segments/nodes;

			Map<Integer, Long> segmentMap = new HashMap<Integer, Long>();
			for (int j = 0; j < it; j++) {
				segmentMap.put(curSegmentId, (long)(data[i][j]));
				curSegmentId++;
			}
			NodeMemoryStats value = new NodeMemoryStats(segmentMap, 0l);
			value.setMaxConfiguredMemory(maxMemory);
			value.setNodeAddress(remote);
			nodeMemoryStatsMap.put(remote, value);
		}
	}
	
}
