/*
 * Builds Infinispan segment ownership tables that stay anchored to a fixed reference table
 * computed over every configured cluster identifier, so a segment keeps its owners whenever those
 * nodes are present. The constructor lays out that reference with contiguous primary blocks and
 * rotated backups. When the member set matches the reference, create, updateMembers and rebalance
 * return a copy of it; otherwise they copy its owners, restricted to the live members, and
 * rebalance them. Rebalancing evens out primary counts by segment number, or by per-node memory
 * when rebalanced affinity is on and RubixDistribution supplies a rebalanced table and a segment
 * memory distribution. The nested Builder keeps per-node memory statistics in step with primary
 * ownership changes.
 */
package com.welmerix.rubix.core.distribution;

import com.welmerix.rubix.configuration.RubixProperties;
import com.welmerix.rubix.rebalance.IterativeMemoryRebalancer;
import com.welmerix.rubix.rebalance.MemoryRebalancer;
import com.welmerix.rubix.rebalance.NodeMemoryStats;
import com.welmerix.rubix.rebalance.RebalanceTaskHandler;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.infinispan.commons.hash.Hash;
import org.infinispan.commons.hash.MurmurHash3;
import org.infinispan.distribution.ch.ConsistentHash;
import org.infinispan.distribution.ch.DefaultConsistentHash;
import org.infinispan.distribution.ch.DefaultConsistentHashFactory;
import org.infinispan.marshall.AbstractExternalizer;
import org.infinispan.remoting.transport.Address;
import org.infinispan.remoting.transport.jgroups.JGroupsAddress;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RubixConsistentHashFactory extends DefaultConsistentHashFactory {

	/**
	 * Marshals no state: readObject builds a new factory, whose constructor rebuilds the reference
	 * table from the receiving side's RubixProperties, so a baseCH or memory stats set through the
	 * setters are not carried over.
	 */
	public static class Externalizer extends AbstractExternalizer<RubixConsistentHashFactory> {

        /**
         * Identifier returned by getId to mark this type on the wire; it has to differ from the
         * identifiers of the other externalizers registered with the same marshaller.
         */
        private static final Integer RUBIX_CONSISTENT_HASH_FACTORY_MARSHAL_ID = 200;

        @Override
        public void writeObject(ObjectOutput output, RubixConsistentHashFactory chf) throws IOException {
        }

        @Override
        public RubixConsistentHashFactory readObject(ObjectInput unmarshaller) throws IOException, ClassNotFoundException {
            return new RubixConsistentHashFactory();
        }

        @Override
        public Integer getId() {
            return RUBIX_CONSISTENT_HASH_FACTORY_MARSHAL_ID;
        }

        @Override
        public Set<Class<? extends RubixConsistentHashFactory>> getTypeClasses() {
            return Collections.singleton(RubixConsistentHashFactory.class);
        }
    }
	
	/**
	 * Splits the MAX_CLUSTER_MEMBERS property into one identifier per cluster member in
	 * createAddresses.
	 */
	public static final String UNIQUE_IDENTIFIER_SEPARATOR = ";";

	private static Logger logger = LoggerFactory.getLogger(RubixConsistentHashFactory.class);
	/**
	 * Per-node memory statistics held as a private copy made by setNodeMemoryStats; the getter
	 * hands out this map itself, not another copy.
	 */
	private volatile Map<Address, NodeMemoryStats> nodeToMemoryStats = null;
	/**
	 * Reference ownership table over the configured addresses; the segment affinity of every table
	 * this factory builds is measured against it.
	 */
	private volatile DefaultConsistentHash baseCH;
	
	
	/**
	 * Builds the reference eagerly with MurmurHash3, the configured owner and segment counts and
	 * the full configured address list, so getBaseCh normally needs no lazy initialization.
	 */
	public RubixConsistentHashFactory() {
		initializeBaseCH(new MurmurHash3(), RubixProperties.NumOwners.getIntValue(), RubixProperties.NumSegments.getIntValue(), createAddresses());
	}
	
	/**
	 * A rebalanced table from RubixDistribution takes precedence only while rebalanced affinity is
	 * enabled and that table exists; otherwise the local reference is used. If it was cleared (for
	 * example by setBaseCH(null)), it is rebuilt from the properties.
	 */
	public DefaultConsistentHash getBaseCh() {
		if(RubixDistribution.getUseRebalancedAffinity() && RubixDistribution.getRebalancedConsistentHashForFactory() != null) {
			return (DefaultConsistentHash) RubixDistribution.getRebalancedConsistentHashForFactory();
		}
		if(baseCH == null) {
			initializeBaseCH(new MurmurHash3(), RubixProperties.NumOwners.getIntValue(), RubixProperties.NumSegments.getIntValue(), createAddresses());
		}
		return baseCH;
	}

	public void setBaseCH(ConsistentHash ch) {
		// Stores a new DefaultConsistentHash built from the argument's hash function, counts,
		// members and segment owner array. A null argument passes through
		// createDeepCopyOfConsistentHash unchanged, leaving baseCH null until the next getBaseCh
		// rebuilds it.
		this.baseCH = (DefaultConsistentHash) createDeepCopyOfConsistentHash(ch);
	}
	
	public void setNodeMemoryStats(Map<Address, NodeMemoryStats> nodeMemoryStats) {
		this.nodeToMemoryStats = createCopyOfMemoryStats(nodeMemoryStats);
	}
	
	public Map<Address, NodeMemoryStats> getNodeMemoryStats() {
		return nodeToMemoryStats;
	}
	
	/**
	 * Keys are reused, but each NodeMemoryStats is duplicated through its copy constructor, so
	 * later addSegment or removeSegment calls on the copy do not reach the caller's objects. The
	 * argument must not be null, since its entry set is iterated directly.
	 */
	public static Map<Address, NodeMemoryStats> createCopyOfMemoryStats(Map<Address, NodeMemoryStats> nodeMemoryStats) {
		Map<Address, NodeMemoryStats> nodeToMemoryStats = new HashMap<Address, NodeMemoryStats>();
		for(Map.Entry<Address, NodeMemoryStats> entry : nodeMemoryStats.entrySet()) {
			NodeMemoryStats copyMemoryStats = new NodeMemoryStats(entry.getValue());
			nodeToMemoryStats.put(entry.getKey(), copyMemoryStats);
		}
		return nodeToMemoryStats;
	}

	/**
	 * Reads the private segmentOwners array by reflection because DefaultConsistentHash offers no
	 * accessor for it. getDeclaredField looks only at the exact runtime class, so any failure,
	 * including a class that does not declare the field, is logged and yields null.
	 */
	@SuppressWarnings("unchecked")
	public static List<Address>[] getSegmentOwnersForConsistentHash (ConsistentHash consistentHash) {
		List<Address>[] fieldValue = null;
		try {
			Field privateSegmentOwnerField  = consistentHash.getClass().getDeclaredField("segmentOwners");
			privateSegmentOwnerField.setAccessible(true);
			fieldValue = (List<Address>[]) privateSegmentOwnerField.get(consistentHash);
		} catch(Exception e) {
			logger.error("Exception recieved while getting segment owners from consistent hash " + consistentHash, e);
		}
		return fieldValue;
	}
	
	/**
	 * Only DefaultConsistentHash instances are rebuilt; any other ConsistentHash, and null, is
	 * returned as the same reference.
	 */
	public static ConsistentHash createDeepCopyOfConsistentHash(ConsistentHash ch) {
		if(!(ch instanceof DefaultConsistentHash)) {
			return ch;
		}
		List<Address>[] segmentOwners = getSegmentOwnersForConsistentHash(ch);
		return new DefaultConsistentHash(ch.getHashFunction(), ch.getNumOwners(), ch.getNumSegments(), ch.getMembers(), segmentOwners);
	}
	
	/**
	 * Members come from the configured address list, not the current cluster, and the owner and
	 * segment counts come from RubixProperties, so segmentOwners must be laid out for that
	 * configuration.
	 */
	public static ConsistentHash getNewConsistentHashCopy(List<Address>[] segmentOwners) {
		return new DefaultConsistentHash(new MurmurHash3(), RubixProperties.NumOwners.getIntValue(), RubixProperties.NumSegments.getIntValue(), createAddresses(), segmentOwners);
	}
	
	/**
	 * Entry point called by Infinispan for a new member list. When the members match the reference
	 * set, the hashFunction, numOwners and numSegments arguments are ignored and a copy of the
	 * reference table is returned.
	 */
	@Override
	public DefaultConsistentHash create(Hash hashFunction, int numOwners, int numSegments, List<Address> members) {
		
		if(numOwners <= 0){
			throw new IllegalArgumentException("The number of owners should be greater than 0");
		}				
	
		// Member comparison ignores order, so a restart that lists the same nodes in a different
		// order still reuses the reference layout.
		if(isEqualList(getBaseCh().getMembers(), members)) {
			Builder builder = new Builder(getBaseCh());
			return builder.build();
		}
		
		Builder builder = new Builder(hashFunction, numOwners, numSegments, members);
		rebalanceBuilder(builder);
		DefaultConsistentHash ch = builder.build();
		return ch;
	}
	
	/**
	 * Treats the lists as equal when sizes match and list1 contains every element of list2. For
	 * example, [A,B] and [B,A] are equal, and so are [A,A,B] and [A,B,B], because duplicates are
	 * not counted.
	 */
	private <E> boolean isEqualList(List<E> list1, List<E> list2) {
	    if(list1.containsAll(list2) && list1.size() == list2.size()) {
	    	return true;
	    }
	    return false;
	}
	
	/**
	 * Primaries must be assigned first, because assignBackupOwners reads each member's primary
	 * count and each segment's primary owner.
	 */
	private void initializeBaseCH(Hash hashFunction, int numOwners, int numSegments, List<Address> members) {
		
		Builder builder = new Builder(hashFunction, numOwners, numSegments, members);
		assignPrimaryOwners(builder);
		assignBackupOwners(builder);
		baseCH = builder.build();
	}
	
	/**
	 * At or above MinClusterSize, ownership is derived from the reference table; below it, the
	 * primary and backup assignment inherited from the default factory is used.
	 */
	protected void rebalanceBuilder(Builder builder) {
            
	    int minClusterSize = RubixProperties.MinClusterSize.getIntValue();
	    if(builder.getMembers().size() >= minClusterSize) {
	        addOwners(builder);
	    } else {
	        addPrimaryOwners(builder);
	        addBackupOwners(builder);
	    }
	}
	
	/**
	 * The baseCH parameter shadows the field: it supplies the hash function and current owners,
	 * while the reference for the equality test still comes from getBaseCh. Clusters at or above
	 * MinClusterSize are rebuilt from scratch; smaller ones keep their current owners that are
	 * still members and only fill segments left without owners.
	 */
	public DefaultConsistentHash updateMembers(DefaultConsistentHash baseCH, List<Address> actualMembers) {
		
		if(isEqualList(actualMembers, getBaseCh().getMembers())) {
			return getBaseCh();
		}
		Builder builder = null;
		
		if(actualMembers.size() >= RubixProperties.MinClusterSize.getIntValue()) {
			builder = new Builder(baseCH.getHashFunction(), RubixProperties.NumOwners.getIntValue(), RubixProperties.NumSegments.getIntValue(), actualMembers);
			rebalanceBuilder(builder);
			return builder.build();
		}

		builder = new Builder(baseCH, actualMembers);
		Builder balancedBuilder = null;
		// A segment ends up empty here when all of its previous owners have left the member list.
		for (int segment = 0; segment < baseCH.getNumSegments(); segment++) {
            if (builder.getOwners(segment).isEmpty()) {
                // The balanced layout is computed once, on the first empty segment, and reused for
                // every later one, so each empty segment takes its owners from that single layout.
                if (balancedBuilder == null) {
                	balancedBuilder = new Builder(builder);
                	rebalanceBuilder(balancedBuilder);
                }

                builder.addOwners(segment, balancedBuilder.getOwners(segment));
            }
        }
		
		return builder.build();
	}
	
	/**
	 * Below MinClusterSize, the current owners of the passed table are kept as the starting point.
	 * Otherwise a table with the reference member set returns the reference copy directly, and any
	 * other member set is rebuilt fresh using the configured segment count.
	 */
	public DefaultConsistentHash rebalance(DefaultConsistentHash baseCH) { 
		
		Builder builder = null;
		        
		int minClusterSize = RubixProperties.MinClusterSize.getIntValue();
        if (baseCH.getMembers().size() < minClusterSize) {
            builder = new Builder(baseCH);
        } else {
        	if(isEqualList(baseCH.getMembers(), getBaseCh().getMembers())) {
        		builder = new Builder(getBaseCh());
        		return builder.build();
        	}
            builder = new Builder(baseCH.getHashFunction(), baseCH.getNumOwners(), RubixProperties.NumSegments.getIntValue(), baseCH.getMembers());
        }
        
        rebalanceBuilder(builder);
        DefaultConsistentHash balancedCH = builder.build();
        // Returns the passed instance when nothing changed, so callers can detect an unchanged
        // table by identity.
        return (balancedCH.equals(baseCH) ? baseCH : balancedCH );
	}
	
	private void assignBackupOwners(Builder builder) {
		List<Address> members = builder.getMembers();
		// With one member or one owner per segment there is nothing to back up, and skipping
		// avoids rotating through a member list that holds only the primary.
		if(members.size() == 1 || builder.getActualNumOwners() == 1) {
			return;
		}
		//create backup list for each node
		int numBackups = builder.getActualNumOwners() - 1;
		// idx is the position of the member whose backup list is being filled; the rotation starts
		// just after it and skips it, so a member never backs up its own primaries.
		int idx = 0;
		Map<Address, List<Address>> nodeToBackups = new HashMap<Address, List<Address>>();
		for(Address member : members) {
			//first we determine number of primary segment owned by each node
			int primaryOwnedSegments = builder.getPrimaryOwned(member);
			
			//then we determine how many backup slot to assign
			int requiredBackupNumber = primaryOwnedSegments * numBackups;
			List<Address> backup = new LinkedList<Address>();
			nodeToBackups.put(member, backup);
			int index = idx;
			// Example with members [A,B,C], 6 segments and 1 backup: A owns 2 primaries and gets
			// [B,C], B gets [C,A] and C gets [A,B]. Consecutive entries are distinct as long as
			// numBackups does not exceed members - 1.
			for(int i=0;i<requiredBackupNumber;i++) {
				index = increment(index, members.size());
				if(index == idx) {
					index = increment(index, members.size());
				}
				Address backupNode = members.get(index);
				backup.add(backupNode);
			}
			idx++;
		}
		
		//now get list of segment for each backup node
		Map<Address, Set<Integer>> nodeToBackupSegmentMap = new HashMap<Address, Set<Integer>>();
		// Each segment consumes the next numBackups entries of its primary's list. In the example
		// above, segments 0 to 5 get backups B, C, C, A, A, B, so every node backs up 2 segments.
		for(Integer segmentId = 0; segmentId < builder.getNumSegments(); segmentId++ ) {
			Address primaryOwner = builder.getPrimaryOwner(segmentId);
			List<Address> backups = nodeToBackups.get(primaryOwner);
			for(int i=0;i<numBackups;i++) {
				Address backupNode = backups.remove(0);
				Set<Integer> segments = nodeToBackupSegmentMap.get(backupNode);
				if(segments == null) {
					segments = new HashSet<Integer>();
					nodeToBackupSegmentMap.put(backupNode, segments);
				}
				segments.add(segmentId);
			}
		}
		
		//now we know number of segments each node take as the backup node.
		//we balance these numbers. Idea is to take backup from overloaded node
		//and give it to underloaded node.
		int numberOfBackupsPerNode = (builder.getActualNumOwners() - 1)  * builder.getNumSegments() / builder.getNumNodes();
		//we want to balance this numberOfBackupsPerNode, if some node has more
		//than this many segments as backup, we should move the extra backup to
		//another node which has less
		//this may not always be possible. In that case we want backup nodes to
		//be max at numberOfBackupsPerNode + 1
		balanceBackupNodes(builder, numberOfBackupsPerNode, nodeToBackupSegmentMap);
		// The second pass relaxes the cap by one, to absorb what the floor target could not place
		// when the total does not divide evenly.
		balanceBackupNodes(builder, numberOfBackupsPerNode + 1, nodeToBackupSegmentMap);
		
		
		//now assign balanced backup nodes to the builder
		for(Address owner : nodeToBackupSegmentMap.keySet()) {
			Set<Integer> segments = nodeToBackupSegmentMap.get(owner);
			for(Integer segment : segments) {
				builder.addOwner(segment, owner);
			}
		}
		
		
	}
	
	/**
	 * Moves at most one backup segment off each overloaded member per call. The move targets the
	 * first candidate below the cap that is neither the segment's primary nor already a backup of
	 * it. Jumping to the next member right after the remove keeps the iterator over backupSegments
	 * from being advanced after the set was modified.
	 */
	private Map<Address, Set<Integer>> balanceBackupNodes(Builder builder, int maxBackupPerNode, Map<Address, Set<Integer>> nodeToBackupSegmentMap) {
		outer:for(Address add : builder.getMembers()) {
			int numberOfBackups = nodeToBackupSegmentMap.get(add).size();
			//if it has more segments, move them to other nodes
			if(numberOfBackups > maxBackupPerNode) {
				Set<Integer> backupSegments = nodeToBackupSegmentMap.get(add);
				for(Address candidate : nodeToBackupSegmentMap.keySet()) {
					if(candidate.equals(add)) {
						continue;
					}
					//check if this node has more than maxBackupPerNode
					if(nodeToBackupSegmentMap.get(candidate).size() >= maxBackupPerNode) {
						continue;
					}
					//if not try to find a backup segments whose primary 
					//owner is not this candidate node
					for(Integer segment : backupSegments) {
						if(builder.getPrimaryOwner(segment).equals(candidate)) {
							continue;
						} else {
							//transfer this segment to candidate
							//if already not present in candidate
							if(nodeToBackupSegmentMap.get(candidate).contains(segment)) {
								continue;
							} else {
								backupSegments.remove(segment);
								nodeToBackupSegmentMap.get(candidate).add(segment);
								continue outer;
							}
						}
					}
					//only the first underloaded candidate is tried
					continue outer;
				}
			}
		}
		return nodeToBackupSegmentMap;
	}

	/**
	 * Wraps around the member list; with size 3, index 2 becomes 0.
	 */
	private int increment(int index, int size) {
		if(index == size -1) {
			return 0;
		}
		return index + 1;
	}

	/**
	 * Needs at least one member, since the segment count is divided by the node count. The first
	 * extraPrimarySegments members in list order each receive one extra segment.
	 */
	protected void assignPrimaryOwners(Builder builder) {
            int minPrimarySegments = builder.getNumSegments() / builder.getNumNodes();
            int extraPrimarySegments = builder.getNumSegments() % builder.getNumNodes();
            Map<Address, Integer> nodeToSegmentMapping = new HashMap<Address, Integer>();
            //assuming minPrimarySegments = 2
            //member1 : 3
            //member2 : 3
            //member3 : 2
            int count = 1;
            for(Address member : builder.getMembers()) {
                int segments = minPrimarySegments;
                if(count <= extraPrimarySegments) {
                    segments += 1;
                    count += 1;
                }
                nodeToSegmentMapping.put(member, segments);
            }

            // Each segment goes to the first member in list order that still has quota, which
            // produces contiguous blocks: with 8 segments and members A, B, C, segments 0-2 go to
            // A, 3-5 to B and 6-7 to C.
            for(Integer segmentId = 0; segmentId < builder.getNumSegments(); segmentId++) {
                for(Address member : builder.getMembers()) {
                    if(nodeToSegmentMapping.get(member) > 0) {
                        builder.replacePrimaryOwner(segmentId, member);
                        nodeToSegmentMapping.put(member, nodeToSegmentMapping.get(member) - 1);
                        break;
                    }
                }
            }
	}

	private void addOwners(Builder builder) {
		boolean useNumSegments = false;
		// The segment-count balancer is used unless rebalanced affinity is on and both the
		// rebalanced table and a non-empty segment memory distribution exist.
		if(!RubixDistribution.getUseRebalancedAffinity() || RubixDistribution.getRebalancedConsistentHashForFactory() == null || RubixDistribution.getSegmentMemoryDistribution() == null || RubixDistribution.getSegmentMemoryDistribution().isEmpty()) {
			useNumSegments = true;
		}
		if(!useNumSegments) {
			// Memory stats are loaded before any owner is added, so the Builder's memory tracking
			// and segment sizes are in place while ownership is built.
			builder.setAllMemoryStats(RubixDistribution.getSegmentMemoryDistribution());
		}
 		for(int segment=0; segment < builder.getNumSegments(); segment++) {
			// Owners are copied into a new list, so retainAll drops departed nodes without
			// touching the list obtained from the reference table. Order is preserved, so a
			// surviving reference primary stays primary and otherwise the first surviving backup
			// takes its place.
			List<Address> nodes = new LinkedList<Address>(getBaseCh().locateOwnersForSegment(segment));
			nodes.retainAll(builder.getMembers());
 			builder.addOwners(segment, nodes);
 		}
 		
 		if(useNumSegments) {
 		    balanceNumSegments(builder);
 		} else {
 			// Memory balancing moves only segments that lost their reference primary or whose
 			// primary is over its threshold. The iterative rebalancer runs only if some node still
 			// exceeds its configured maximum afterwards.
 			balanceMemory(builder);
			if(!builder.isMemoryBalanced()) {
				logger.info("applying memory balancer as node memory exceeds the maximum memory current stats {}, baseCH {}", builder.getAllMemoryStats().values(), getBaseCh().toString() + getBaseCh().getRoutingTableAsString());
				applyMemoryBalancer(builder);
			}
 		}
 		
 	}
	
	private void applyMemoryBalancer(Builder builder) {
		MemoryRebalancer minorMemoryRebalancer = new IterativeMemoryRebalancer();
        // The rebalancer works on the Builder's own statistics map and returns per-node stats with
        // the new segment placement.
        Map<Address, NodeMemoryStats> rebalancedSegments = minorMemoryRebalancer.computeRebalance(builder.getAllMemoryStats());

        Map<Integer, Address> finalSegmentToAddressMap = RebalanceTaskHandler.getSegmentToAddressMap(rebalancedSegments);
        
        // The stats are replaced before primaries are moved, so each segment already sits on its
        // new owner in the stats. replacePrimaryOwner then finds nothing to remove from the old
        // owner and nothing to add to the new one, and memory is not counted twice.
        builder.setAllMemoryStats(rebalancedSegments);
        
        for(Map.Entry<Integer, Address> entry : finalSegmentToAddressMap.entrySet()) {
        	// Only segments whose primary actually changes are touched, which leaves their backups
        	// and the rest of the table as they are.
        	if(!builder.getPrimaryOwner(entry.getKey()).equals(entry.getValue())) {
        		builder.replacePrimaryOwner(entry.getKey(), entry.getValue());
        	}
        }
        
	}
	
	private void balanceMemory(Builder builder) {
		
		
        // Reference ratio for the whole cluster; each node's stats are tested against it to decide
        // whether its segments should move.
        double clusterBaseRatio = NodeMemoryStats.getClusterBaseRatio(builder.getAllMemoryStats());
        
        // Orders segments by memory, largest first and ties by id, so the heaviest segments are
        // placed while nodes still have the most room. The sizes come from segmentToMemory, which
        // primary changes do not alter, so the ordering stays consistent while the set is in use.
        TreeSet<Integer> missingSegments = new TreeSet<Integer>(new Comparator<Integer>() {
			@Override
			public int compare(Integer o1, Integer o2) {
				int returnOutput = builder.getSegmentMemory(o1).compareTo(builder.getSegmentMemory(o2));
		    	if(returnOutput != 0) {
		    		//compare by memory , reverse sorted memory is required
		    		return -1 * returnOutput;
		    	}
		    	return o1.compareTo(o2);
			}
        });
        
        for(int segment = builder.getNumSegments() - 1; segment >= 0; segment--) {
        	// Collects segments with no surviving owner, or whose primary is no longer the
        	// reference primary; segments still on their reference primary are not moved here.
        	if(builder.getOwners(segment).isEmpty() || !builder.getPrimaryOwner(segment).equals(getBaseCh().locatePrimaryOwnerForSegment(segment))) {
        		missingSegments.add(segment);
        	}
        }
        
        for(Integer segment : missingSegments) {
        	// Ownerless segments first try the member with the lowest resulting ratio; if none can
        	// hold the segment, they fall back to the inherited selection over all members and
        	// stay unowned only if that also returns null.
        	if(builder.getOwners(segment).isEmpty()) {
        		Address newPrimary = findNewPrimaryOwnerForMemory(builder, segment, clusterBaseRatio);
        		if(newPrimary == null) {
        			newPrimary = findNewPrimaryOwner(builder, builder.getMembers());
        		}
        		if(newPrimary != null) {
        			builder.replacePrimaryOwner(segment, newPrimary);
        		}
        		continue;
        	}
        	Address primaryOwner = builder.getPrimaryOwner(segment);
        	NodeMemoryStats nodeMemoryStats = builder.getMemoryStats(primaryOwner);
        	// A segment whose primary is within the cluster threshold keeps it; otherwise it moves
        	// to the backup with the lowest resulting ratio, or stays put if no backup can hold
        	// it.
        	if(nodeMemoryStats.isWithInBaseRatioThreshold(clusterBaseRatio)) {
        		continue;
        	} else {
        		Address newPrimary = findNewPrimaryOwnerForMemory(builder, segment, clusterBaseRatio);
        		if(newPrimary == null) {
        			continue;
        		} else {
        			builder.replacePrimaryOwner(segment, newPrimary);
        		}
        	}
        }
     }


	protected Address findNewPrimaryOwnerForMemory(
        Builder builder, Integer segment, double clusterBaseRatio) {
        
    Address best = null;
    double minBaseRatio = Double.MAX_VALUE; 
	// The segment's current backup owners are considered, or every member when the segment has
	// no owner. The result is null when none of them can accommodate the segment.
	List<Address> candidates = builder.getOwners(segment).isEmpty() ? builder.getMembers() : builder.getBackupOwners(segment); 
        
    Long segmentSize = builder.getSegmentMemory(segment);

    // Comparison is strict, so on equal ratios the earlier candidate in list order wins.
    for(Address candidate : candidates) {
    	NodeMemoryStats candidateMemoryStats = builder.getMemoryStats(candidate);
    	Double candidateRatio = candidateMemoryStats.getNodeBaseRatioWithAdditionalSize(segmentSize);
    	if(candidateMemoryStats.canAccomodateMemory(segmentSize)) {
    	    if(candidateRatio < minBaseRatio) {
    		best = candidate;
    		minBaseRatio = candidateRatio;
    	    }
    	}
    }

    return best;
    }

    /**
     * Targets every member owning floor or ceiling of segments/nodes primaries; for example, 10
     * segments on 3 nodes allow 3 or 4. Each stage is tried only if the previous ones left the
     * table unbalanced: first moves that keep reference primaries, then moves to backups, then
     * moves to any member.
     */
    private void balanceNumSegments(Builder builder) {
		int minPrimarySegments = builder.getNumSegments() / builder.getNumNodes();
		int maxPrimarySegment = minPrimarySegments;
		if(builder.getNumSegments() % builder.getNumNodes() != 0) {
			maxPrimarySegment++;
		}

		//balance primary nodes, without breaking affinity
        //this may or may not be able to balance primary nodes
		balancePrimaryNodes(builder, minPrimarySegments);
		balancePrimaryNodes(builder, minPrimarySegments + 1);
		balancePrimaryNodes(builder, minPrimarySegments);
		if (!builder.isBalanced()) {
			//if we are not able to balance without breaking primary affinity, break the affinity
			//keeping backup affinity
			logger.info("breaking primary segment affinity, current members {}",
					builder.getMembers());
			balancePrimaryNodesByBreakingPrimaryAffinity(builder,
					minPrimarySegments);
			balancePrimaryNodesByBreakingPrimaryAffinity(builder,
					minPrimarySegments + 1);
			balancePrimaryNodesByBreakingPrimaryAffinity(builder,
					minPrimarySegments);
		}
		int iter = 0;
		// Bounded by the segment count, so the loop ends even when balance makes no further
		// progress.
		while (!builder.isBalanced() &&  iter < builder.getNumSegments()) {
			iter++;
			balance(builder, maxPrimarySegment);
		}

		iter = 0;
		while (!builder.isBalanced() &&  iter < builder.getNumSegments()) {
			iter++;
			balance(builder, minPrimarySegments);
			balance(builder, maxPrimarySegment);
			balance(builder, minPrimarySegments);
		}

		if (!builder.isBalanced()) {

			logger.warn("not able to balance without breaking affinity, current members {}",
					builder.getMembers());
			// try to balance nodes by breaking both affinity
			balancePrimaryNodesByBreakingAffinity(builder, minPrimarySegments);
			balancePrimaryNodesByBreakingAffinity(builder, minPrimarySegments+1);
			balancePrimaryNodesByBreakingAffinity(builder, minPrimarySegments);
		}
	}

	/**
	 * Fills ownerless segments from all members, and offers any segment whose primary owns more
	 * than maxSegment to its backups, with no cap on the receiving node.
	 */
	private void balance(Builder builder, int maxSegment) {
		for (int segment = 0; segment < builder.getNumSegments(); segment++) {
			if (builder.getOwners(segment).isEmpty()) {
				Address newPrimary = this.findNewPrimaryOwner(builder, builder.getMembers());
				if (newPrimary != null) {
					builder.replacePrimaryOwner(segment, newPrimary);
				}
				continue;
			}
			Address primaryOwner = builder.getPrimaryOwner(segment);

			if (builder.getPrimaryOwned(primaryOwner) > maxSegment) {
				Address newPrimary = this.findNewPrimaryOwner(builder,
						builder.getBackupOwners(segment));
				if (newPrimary != null) {
					builder.replacePrimaryOwner(segment, newPrimary);
				}
			}
		}
	}

	/**
	 * 
	 * @param builder
	 * @param candidates
	 * @return the new primary owner, null if unable to find one
	 */
	protected Address findNewPrimaryOwner(Builder builder,
			Collection<Address> candidates) {
		// Integer.MAX_VALUE removes the cap on how many primaries the chosen node may already
		// hold.
		return findNewPrimaryOwner(builder, candidates, Integer.MAX_VALUE);
	}
	
	/**
	 * Walks segments from the highest id down and ignores ownerless ones. Unless primary affinity
	 * may be broken, a segment on its reference primary is never moved. Candidates are the
	 * segment's backups, or every member when affinity may be broken entirely.
	 */
	private void balancePrimaryNodes(Builder builder, int maxSegment, boolean breakPrimaryAffinity, boolean breakAffinity) {
		for (int segment = builder.getNumSegments() - 1; segment >= 0; segment--) {
			if (!builder.getOwners(segment).isEmpty()) {
				if (!breakPrimaryAffinity && builder.getPrimaryOwner(segment).equals(getBaseCh().locatePrimaryOwnerForSegment(segment)) ) {
					continue;
				}

				if (builder.getPrimaryOwned(builder.getPrimaryOwner(segment)) > maxSegment) {

					List<Address> candidates = null;
					if (breakAffinity) {
						candidates = builder.getMembers();
					} else {
						candidates = builder.getBackupOwners(segment);
					}

					Address newPrimary = findNewPrimaryOwner(builder,
							candidates, maxSegment);
					if (newPrimary != null) {
						builder.replacePrimaryOwner(segment, newPrimary);
					}
				}
			}
		}
	}

	private void balancePrimaryNodes(Builder builder, int maxSegment) {
		balancePrimaryNodes(builder, maxSegment, false, false);
	}
	private void balancePrimaryNodesByBreakingPrimaryAffinity(Builder builder, int maxSegment) {
		balancePrimaryNodes(builder, maxSegment, true,false);
	}

	private void balancePrimaryNodesByBreakingAffinity(Builder builder, int maxSegment) {
		balancePrimaryNodes(builder, maxSegment, true, true);
	}
	
	/**
	 * Extends the default builder with optional memory tracking. Once setAllMemoryStats has
	 * supplied a non-empty map, primary ownership changes also move the segment's memory between
	 * the per-node stats.
	 */
	public static class Builder extends DefaultConsistentHashFactory.Builder {
		
        /**
         * Stays null until setAllMemoryStats is called; while it is null or empty, the overridden
         * addOwner and replacePrimaryOwner skip all memory bookkeeping.
         */
        private Map<Address, NodeMemoryStats> memoryStats = null;
        
        /**
         * Size of each segment, filled only by init; getSegmentMemory returns null until
         * setAllMemoryStats has run.
         */
        private Map<Integer, Long> segmentToMemory = null;
        
        public Builder(DefaultConsistentHash baseCH) {
        	super(baseCH);
        }
        
        /**
         * Must be called only after setAllMemoryStats, since it iterates memoryStats directly.
         * Returns true for an empty map, and false as soon as any node's used memory exceeds its
         * configured maximum.
         */
        public boolean isMemoryBalanced() {
            
        	for(Map.Entry<Address, NodeMemoryStats> entry : memoryStats.entrySet()) {
        	    NodeMemoryStats nodeMemoryStats = entry.getValue();
        	    if(nodeMemoryStats.getUsedMemorySum() > nodeMemoryStats.getMaxConfiguredMemory()) {
        	        return false;
        	    }
        	}

        	return true;
        }
        
        public Builder(Hash hashFuncion, int numOwners, int numSegments, List<Address> members) {
			super(hashFuncion, numOwners, numSegments, members);
		}
        
        public Builder(DefaultConsistentHash baseCH,
                List<Address> actualMembers) {
            super(baseCH, actualMembers);
        }

        /**
         * Copies the ownership state through the parent constructor only; memoryStats and
         * segmentToMemory start null, so the copy does no memory tracking.
         */
        public Builder(RubixConsistentHashFactory.Builder builder) {
            super(builder);
        }

		/**
		 * Every segment starts at 0, so segments no node reports still have a size. If two nodes
		 * report the same segment, the one iterated last decides the size.
		 */
		private void init() {
			segmentToMemory = new HashMap<Integer, Long>();
			
			for(int segment = 0; segment < getNumSegments(); segment++) {
				segmentToMemory.put(segment, 0l);
			}

			for(NodeMemoryStats nodeMemoryStats : memoryStats.values()) {
				Map<Integer, Long> segmentToMemoryMap = nodeMemoryStats.getSegmentMemoryMap();
				for(Integer segment : segmentToMemoryMap.keySet()) {
					segmentToMemory.put(segment, segmentToMemoryMap.get(segment));
				}
			}
		}

		@Override
		public boolean addOwner(int segment, Address owner) {
			
			// Only primary ownership consumes memory: an owner added to a segment that already has
			// owners is a backup and is not charged.
			if(memoryStats != null && !memoryStats.isEmpty()) {
				//if this owner is backup owner and segment has already primary owner, does not add the segment to the node
				List<Address> thisSegmentOwners = getOwners(segment);
				// Re-adding an existing owner returns false without reaching the parent, so a
				// repeat add cannot affect the memory bookkeeping.
				if(thisSegmentOwners.contains(owner)) {
					return false;
				}
				
				if(thisSegmentOwners.isEmpty()) {
				    //if primary ownwer then adjust the memory, add segment size to memory
				    //TODO can there be a situation that owner has primary ownership by baseCH but still
				    //there is no owner for this segment.
				    NodeMemoryStats nodeMemoryStats = memoryStats.get(owner);
				    // The containment check prevents charging the same segment twice when the
				    // stats already place it on this node.
				    if(!nodeMemoryStats.getAllSegments().contains(segment)) {
				    	nodeMemoryStats.addSegment(segment, getSegmentMemory(segment));
				    }
				}
			}
			return super.addOwner(segment, owner);
		}	

		@Override
		public void replacePrimaryOwner(int segment, Address newPrimaryOwner) {
			
			// The segment is removed from the old primary's stats before being added to the new
			// one, so the node totals stay consistent across the move.
			if(memoryStats != null && !memoryStats.isEmpty()) {
				//if old primary owner exists, remove segment from the primary owner
				if(!getOwners(segment).isEmpty()) {
					Address oldPrimaryOwner = getPrimaryOwner(segment);
					NodeMemoryStats nodeMemoryStats = memoryStats.get(oldPrimaryOwner);
					if(nodeMemoryStats.getAllSegments().contains(segment)) {
						nodeMemoryStats.removeSegment(segment);
					}
				} 

				//add this segment to primary owner
				NodeMemoryStats nodeMemoryStats = memoryStats.get(newPrimaryOwner);
				if(!nodeMemoryStats.getAllSegments().contains(segment)) {
					nodeMemoryStats.addSegment(segment, getSegmentMemory(segment));
				}
			}
			super.replacePrimaryOwner(segment, newPrimaryOwner);
		}

        public Map<Address, NodeMemoryStats> getAllMemoryStats() {
            return memoryStats;
        }

        /**
         * Works on a copy so later bookkeeping does not change the caller's statistics. init runs
         * before retainAll, so segment sizes reported by nodes outside the member list still
         * count, while those nodes' own entries are dropped.
         */
        public void setAllMemoryStats(Map<Address, NodeMemoryStats> memoryStats) {
            this.memoryStats = RubixConsistentHashFactory.createCopyOfMemoryStats(memoryStats);
            init();
            this.memoryStats.keySet().retainAll(getMembers());
        }
        
        public NodeMemoryStats getMemoryStats(Address node) {
            return memoryStats.get(node);
        }

		public Long getSegmentMemory(int segmendId) {
			return segmentToMemory.get(segmendId);
		}
		
		/**
		 * Builder.getPrimaryOwned is private in infinispan 5.3, so the segments whose primary owner
		 * is the node are counted here.
		 */
		public int getPrimaryOwned(Address node) {
			int primaryOwned = 0;
			for(int segment = 0; segment < getNumSegments(); segment++) {
				List<Address> owners = getOwners(segment);
				if(!owners.isEmpty() && owners.get(0).equals(node)) {
					primaryOwned++;
				}
			}
			return primaryOwned;
		}
		
			
		/**
		 * With 10 segments and 3 members, primary counts of 4, 3 and 3 pass, while 5, 3 and 2
		 * fail. When segments divide evenly, the minimum and maximum are the same.
		 */
		public boolean isBalanced() {
			
			int minSegments = getNumSegments() / getNumNodes();
			int maxSegments = minSegments;
			if (getNumSegments() % getNumNodes() != 0) {
				maxSegments++;
			}
			for(Address member : getMembers()) {
				if(getPrimaryOwned(member) == maxSegments || getPrimaryOwned(member) == minSegments ) {
					continue;
				} else {
					return false;
				}
			}
			return true;
			
		}
	}

	/**
	 * Returns at most numNodes addresses in property order, and fewer if the property holds fewer
	 * identifiers. StringTokenizer skips empty tokens, so "a;;b" yields two identifiers.
	 */
	public static List<Address> createAddresses(int numNodes) {
        String clusterMembersIdentifiers = RubixProperties.MAX_CLUSTER_MEMBERS.getValue();
        // In a single-node configuration that still carries the default identifier, the local host
        // name is used instead as the only member.
        if(RubixProperties.MaxClusterSize.getIntValue() == 1 && clusterMembersIdentifiers.equals(RubixAddressGenerator.DEFAULT_UNIQUE_IDENTIFIER)) {
            clusterMembersIdentifiers = RubixAddressGenerator.getHostName();
        }
        StringTokenizer tok = new StringTokenizer(clusterMembersIdentifiers, UNIQUE_IDENTIFIER_SEPARATOR);
        List<Address> addresses = new LinkedList<Address>();
        Integer size = 0;
        while(tok.hasMoreTokens() && size < numNodes) {
            String identifier = tok.nextToken();
			Address add = RubixConsistentHashFactory.getAddressFromString(identifier);
            // Uniqueness is checked on the resulting Address values, so two identifiers that map
            // to equal addresses are rejected as well.
            if(addresses.contains(add)) {
                throw new IllegalArgumentException("Identifier is not unique " + identifier);
            }
            addresses.add(add);
            size += 1;
        }
        return addresses;
    }
    
    public static List<Address> createAddresses() {
    	return createAddresses(RubixProperties.MaxClusterSize.getIntValue());
    }
    
	/**
	 * Wraps the JGroups address produced by RubixAddressGenerator for the identifier in
	 * Infinispan's JGroupsAddress, the Address type used in ownership lists.
	 */
	public static Address getAddressFromString(String ident1) {
		org.jgroups.Address address = RubixAddressGenerator
				.getAddressFromString(ident1);
		Address add = new JGroupsAddress(address);
		return add;
	}
	
	/**
	 * Prints the address list that createAddresses builds from the current properties.
	 */
	public static void main(String[] args) {
   	 System.out.println(createAddresses());
    }
}
