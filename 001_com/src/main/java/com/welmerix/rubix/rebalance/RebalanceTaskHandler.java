/*
 * Runs and coordinates cluster-wide memory rebalancing of cache segments. On the coordinator,
 * triggerRebalance sets a local in-progress flag, then takes a cluster-wide lock through
 * distributed tasks. It gathers each node's segment memory stats, broadcasts them and checks
 * whether any node is outside the balance threshold. It then computes a new segment assignment
 * with the current MemoryRebalancer and has every node move data and save the result; a node that
 * is not the coordinator forwards the request to the coordinator instead. The singleton's
 * in-progress flag, its selected rebalancer and the saveConfiguration flag are the shared state,
 * and the finally block in triggerRebalance re-enables writes and releases the locks on most
 * exits.
 */
package com.welmerix.rubix.rebalance;

import com.welmerix.rubix.configuration.RubixProperties;
import com.welmerix.rubix.core.distribution.RubixConsistentHashFactory;
import com.welmerix.rubix.core.distribution.RubixDistribution;
import com.welmerix.rubix.disk.RubixDiskStoreFacade;
import com.welmerix.rubix.util.DistributedTaskType;
import com.welmerix.rubix.util.GenericExecutorTask;
import com.welmerix.rubix.util.Utility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.infinispan.distribution.ch.ConsistentHash;
import org.infinispan.remoting.transport.Address;
import org.infinispan.remoting.transport.jgroups.JGroupsAddress;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RebalanceTaskHandler {
	
	/**
	 * Pairs a node address with its used memory for report output; it orders by used memory
	 * ascending and breaks ties by address, so getMemoryDistribution lists the lightest node
	 * first.
	 */
	private static class MemoryInfo implements Comparable<MemoryInfo> {
		
		Address address;		
		long usedMemory;
		
		MemoryInfo(Address address, Long usedMemory) {
			this.address = address;
			this.usedMemory = usedMemory;
		}
		
		@Override
		public int compareTo(MemoryInfo o) {
			// Compares the two longs directly rather than subtracting them, so a large difference
			// cannot overflow the int result.
			if (this.usedMemory != o.usedMemory) {
				if(this.usedMemory < o.usedMemory) {
					return -1;
				}
				return 1;
			}
			// Example: nodes at 50 and 100 sort as 50 then 100; two nodes both at 100 are ordered
			// by their addresses.
			return this.address.compareTo(o.address);
		}
		
		@Override
		public boolean equals(Object o) {
			if(o==this) return true;
			if (o == null) return false;
	        // An exact class check means an instance of any subclass never equals a MemoryInfo.
	        if (o.getClass() != this.getClass()) return false;
	        
	        MemoryInfo obj = (MemoryInfo) o;
	        // Equality matches compareTo, so two entries are equal only when both used memory and
	        // address compare equal.
	        if (this.compareTo(obj) == 0) return true;
	        return false;
		}
		
		@Override public String toString() {return this.address.toString() +":"+ this.usedMemory;}
	}
	
	/**
	 * Eagerly created single instance; the private constructor leaves getInstance as the only way
	 * to reach it.
	 */
	private static final RebalanceTaskHandler selfInstance = new RebalanceTaskHandler();
	/**
	 * Local guard against overlapping runs on this node; triggerRebalance sets it with
	 * compareAndSet, and invokeReleaseClusterLock clears it through resetRebalanceInProgress.
	 */
	private AtomicBoolean isRebalanceInProgress = new AtomicBoolean(false);
	/**
	 * Strategy that triggerRebalance uses to compute the new assignment; triggerMajorRebalance and
	 * triggerMinorRebalance replace it before each run, and it starts as the iterative one.
	 */
	private MemoryRebalancer memoryRebalancer = new IterativeMemoryRebalancer();
	/**
	 * When false, saveRebalancedConfigurationInStore returns true without saving; it is false only
	 * while saveRebalancedConfigurationInAllClusterNodes broadcasts the save task, after this node
	 * has already saved its own copy.
	 */
	private Boolean saveConfiguration = true;
	
	private static Logger logger = LoggerFactory.getLogger(RebalanceTaskHandler.class);
	/**
	 * These four values are matched case-insensitively by triggerRebalance(String) to pick the
	 * strategy and the dry-run mode.
	 */
	public static final String MAJOR_REBALANCE_DRY_RUN_CONSTANT = "majorRebalanceDryRun";
	public static final String MINOR_REBALANCE_DRY_RUN_CONSTANT = "minorRebalanceDryRun";
	public static final String MAJOR_REBALANCE_CONSTANT = "majorRebalance";
	public static final String MINOR_REBALANCE_CONSTANT = "minorRebalance";
	
	public static RebalanceTaskHandler getInstance() {return selfInstance;}	
	private RebalanceTaskHandler() {}
	
	public Boolean getRebalanceInProgress() {return this.isRebalanceInProgress.get();}	
	/**
	 * Returns true only when the flag was set; it returns false if the flag was already clear.
	 */
	public Boolean resetRebalanceInProgress() {
		logger.info("Releasing RebalanceInProgress lock");
		return this.isRebalanceInProgress.compareAndSet(true, false);
	}
	
	/**
	 * releaseLock tells the finally block whether to re-enable writes and release the locks; it is
	 * set to false on the paths where this call never took the flag or where another run now owns
	 * it.
	 */
	public RebalanceTaskResult triggerRebalance(Boolean dryRun) {
		
		boolean releaseLock = true;
		String rebalanceString = "";
		
		// rebalanceString only labels log and result messages; it has no effect on control flow.
		if (dryRun) {
			rebalanceString = "DryRun";
		}
		
		try {
			
			// These checks run before any lock is taken, so they set releaseLock to false and
			// nothing is released on the way out.
			int members = RubixDistribution.getInstance().getMembers().size();
			if(members < RubixProperties.MinClusterSize.getIntValue()) {
				releaseLock = false;
				String message = "Rebalance " + rebalanceString + " didn't get triggered as Current cluster size is less than configured Min Cluster Size";
				logger.info(message);
				return new RebalanceTaskResult(RebalanceTaskResultStatus.REBALANCING_NOT_TRIGGERED, message);
			}
			
			if (RubixDistribution.getInstance().isSomeRubixOperationInProgress()) {
				releaseLock = false;
				String message = "Some Rubix Operation is inProgress. Hence terminating Memory Rebalancing " + rebalanceString;
				logger.info(message);
				return new RebalanceTaskResult(RebalanceTaskResultStatus.REBALANCING_NOT_TRIGGERED, message);
			}
			
			// A non-coordinator forwards the request and returns the coordinator's result;
			// releaseLock is still true here, but the finally block acts only on the coordinator.
			if (!RubixDistribution.getInstance().isCoordinator()) {
				return submitRebalanceTaskOnCoordinator(dryRun);
			}
			
			// Only one run at a time can pass this compareAndSet on this node; a concurrent call
			// falls to the else branch and gets REBALANCING_NOT_TRIGGERED.
			if(this.isRebalanceInProgress.compareAndSet(false, true)) {
				
				// A false result means at least one node refused or failed; releaseLock stays
				// true, so the finally block releases whatever was granted and clears the flag.
				boolean lockStatus = this.getClusterWideRebalanceLock();
				if(!lockStatus) {
					String message = "Couldn't acquire cluster wide Rebalance lock. Hence terminating Rebalancing " + rebalanceString;
					logger.warn(message);
					return new RebalanceTaskResult(RebalanceTaskResultStatus.REBALANCING_NOT_TRIGGERED, message);
				}
				
				// A null result means a view change was in progress or some node returned no
				// stats.
				Map<Address,NodeMemoryStats> nodeMemoryMap = getNodeSegmentMemoryDistribution();
				if(nodeMemoryMap==null) {
					String message = "Rebalance " + rebalanceString + " didn't get triggered as could not get NodeSegmentMemoryDistribution from cluster";
					logger.warn(message);
					return new RebalanceTaskResult(RebalanceTaskResultStatus.REBALANCING_NOT_TRIGGERED, message);
				}
					
				// Every node is given the same stats map before the new assignment is computed.
				boolean result = broadCastNodeSegmentMemoryDistribution(nodeMemoryMap);
				if (!result) {
					String message = "Failed to broadcast node segment memory distribution. Hence Rebalance " + rebalanceString + " failed";
					logger.warn(message);
					return new RebalanceTaskResult(RebalanceTaskResultStatus.REBALANCING_TERMINATED_BEFORE_COMPLETION, message);
				}
				
				// result is reused here: true now means at least one node is outside the balance
				// threshold. The balanced path returns CLUSTER_IS_ALREADY_BALANCED and relies on
				// the finally block to unlock.
				result = isClusterInMemoryUnbalancedState(nodeMemoryMap);
				RebalanceTaskResult resultConfiguration = new RebalanceTaskResult(RebalanceTaskResultStatus.CLUSTER_IS_ALREADY_BALANCED, "Cluster is already balanced");
				Map<Address, NodeMemoryStats> rebalancedSegments = new HashMap<Address, NodeMemoryStats>();
				
				if(result) {
					
					// Writes are turned off before the lock is dropped; they are turned back on
					// below after the lock is taken again, or by the finally block on an early
					// return.
					boolean disableWriteQueryResult = this.disableClusterWriteQueries();
					if(!disableWriteQueryResult) {
						String message = "Couldn't disable cluster wide write queries. Hence terminating rebalancing " + rebalanceString;
						logger.warn(message);
						return new RebalanceTaskResult(RebalanceTaskResultStatus.REBALANCING_TERMINATED_BEFORE_COMPLETION, message);
					}
					
					// Releases the cluster lock before the possibly long computation and marks
					// isRebalanceInProgress again. The lock is taken again below only if the run is
					// not a dry run.
					invokeReleaseClusterLock();
					// invokeReleaseClusterLock cleared the flag, so this marks it again. If
					// another run set it in between, releaseLock becomes false so the finally
					// block leaves that run's locks alone.
					if(!this.isRebalanceInProgress.compareAndSet(false, true)) {
						releaseLock = false;
						String message = "Another Rebalance got triggered while computing rebalanced state. Hence terminating Rebalancing " + rebalanceString;
						logger.warn(message);
						return new RebalanceTaskResult(RebalanceTaskResultStatus.REBALANCING_TERMINATED_BEFORE_COMPLETION, message);
					}
					// The rebalancer returns, per node address, the stats holding the segments
					// that node should own after the rebalance.
					rebalancedSegments = memoryRebalancer.computeRebalance(nodeMemoryMap);
					logger.info("Computed rebalanced state " + rebalancedSegments);
					
					// The report holds both configurations, the memory per node and the transfer
					// totals; the success result later reuses this same text.
					resultConfiguration = new RebalanceTaskResult(RebalanceTaskResultStatus.REBALANCING_NEEDED, getRebalancingResult(nodeMemoryMap, rebalancedSegments));
					
					// A dry run stops here with the report; the finally block then re-enables
					// writes and releases the locks.
					if(dryRun) {
						return resultConfiguration;
					}
					
					// The lock must be held again before any data is moved.
					lockStatus = this.getClusterWideRebalanceLock();
					if(!lockStatus) {
						String message = "Couldn't acquire cluster wide Rebalance lock after computing rebalanced state. Hence terminating Rebalancing " + rebalanceString;
						logger.warn(message);
						return new RebalanceTaskResult(RebalanceTaskResultStatus.REBALANCING_TERMINATED_BEFORE_COMPLETION, message);
					}
					
					// Writes are enabled again before the physical move starts; failure here
					// aborts before any data is moved.
					boolean enableWriteQueryResult = this.enableClusterWriteQueries();
					if(!enableWriteQueryResult) {
						String message = "Couldn't enable cluster wide write queries. Hence terminating rebalancing " + rebalanceString;
						logger.warn(message);
						return new RebalanceTaskResult(RebalanceTaskResultStatus.REBALANCING_TERMINATED_BEFORE_COMPLETION, message);
					}					
					
					// Every node must report true for its part of the move; any false or failed
					// future makes the whole step false.
					result = invokePhysicalClusterRebalanceInCluster(rebalancedSegments);
					
					if(result) {
						// Saving happens only after the move has succeeded on all nodes, and it
						// needs the cluster at its full configured size.
						result = saveRebalancedConfigurationInAllClusterNodes();
						if(result) {
							return new RebalanceTaskResult(RebalanceTaskResultStatus.REBALANCING_SUCCESS, resultConfiguration.getResultString());
						} else {
							String message = "All Cluster nodes got memory rebalanced but failed to save rebalanced state locally for future use. Computed Rebalanced was \n"+resultConfiguration;
							logger.info(message);
							return new RebalanceTaskResult(RebalanceTaskResultStatus.REBALANCING_TERMINATED_BEFORE_COMPLETION, message);
						}
					} else {
						String message = "Rebalancing failed as couldn't move actual data within cluster to rebalanced state";
						logger.info(message);
						return new RebalanceTaskResult(RebalanceTaskResultStatus.REBALANCING_TERMINATED_BEFORE_COMPLETION, message);
					}
				} else {
					logger.info("Cluster is already in balanced state" + nodeMemoryMap.values());
					return resultConfiguration;
				}
				
				
			} else {
				releaseLock = false;
				return new RebalanceTaskResult(RebalanceTaskResultStatus.REBALANCING_NOT_TRIGGERED, "Rebalance " +rebalanceString+" didn't get triggered" ); 
			}

		} catch (Exception e) {
			String message = "Exception recieved while triggering Rebalance task " ;
			logger.error(message, e);
			return new RebalanceTaskResult(RebalanceTaskResultStatus.REBALANCING_FAILED, message + e.getMessage());
		} finally {
			
			// isCoordinator is checked again at exit, so a node that stopped being coordinator
			// during the run does not send these cluster-wide tasks.
			if(releaseLock && RubixDistribution.getInstance().isCoordinator() ) {
				enableClusterWriteQueries();				
				invokeReleaseClusterLock();					
			}
			
		}
	}
	
	/**
	 * Sends the enable task to all nodes and returns the AND of their results; a false reply or an
	 * exception counts as failure, but every future is still awaited. During a view change it
	 * returns false without sending anything.
	 */
	private boolean enableClusterWriteQueries() {
		
		if(RubixDistribution.getInstance().isRubixClusterViewChangeInProgress()) {
			return false;
		}
		
		GenericExecutorTask task = new GenericExecutorTask(DistributedTaskType.ENABLE_CLUSTER_WRITE_QUERIES);
		List<Future<Object>> results = RubixDistribution.getInstance().submitEverywhere(task);
		Boolean finalResult = true;
		
		for(Future<Object> result : results) {
			Boolean enableResult = false;
			try{
				enableResult = (Boolean) result.get();
			} catch (Exception e) {
				logger.warn("Exception recieved while enabling cluster wide write queries", e);
			}
			if(!enableResult) 
				finalResult = false;
		}
		
		logger.info("Cluster Wide write queries enabled with status {}", finalResult);
		return finalResult;
		
	}
	
	/**
	 * Mirror of enableClusterWriteQueries for the disable task: returns false during a view
	 * change, otherwise true only if every node replies true.
	 */
	private Boolean disableClusterWriteQueries() {
		
		if(RubixDistribution.getInstance().isRubixClusterViewChangeInProgress()) {
			return false;
		}
		
		GenericExecutorTask task = new GenericExecutorTask(DistributedTaskType.DISABLE_CLUSTER_WRITE_QUERIES);
		List<Future<Object>> results = RubixDistribution.getInstance().submitEverywhere(task);
		Boolean finalResult = true;
		
		for(Future<Object> result : results) {
			Boolean disableResult = false;
			try{
				disableResult = (Boolean) result.get();
			} catch (Exception e) {
				logger.warn("Exception recieved while disabling cluster wide write queries", e);
			}
			if(!disableResult) 
				finalResult = false;
		}
		
		logger.info("Cluster Wide write queries disabled with status {}", finalResult);		
		return finalResult;
		
	}
	
	/**
	 * The first release attempt runs only when no view change or rehash is in progress. The local
	 * node lock and the in-progress flag are then cleared in every case. If the first attempt was
	 * skipped or threw, the release is tried once more. Example: during a rehash the first block
	 * is skipped, the local state is cleared, and the second attempt still sends the release. It
	 * always returns true.
	 */
	private Boolean invokeReleaseClusterLock() {
		
		boolean lockReleased = false;
		
		if(!RubixDistribution.getInstance().isRubixClusterViewChangeInProgress() && !RubixDistribution.getInstance().isRehashInProgress()) {
			try {
				this.releaseClusterWideRebalanceLock();
				lockReleased = true;
			} catch (Exception e) {
				logger.warn("Coudln't release cluster wide lock", e);
			}
		}
		
		RubixDistribution.getInstance().releaseCurrentNodeRebalanceLock();
		this.resetRebalanceInProgress();
		
		if(!lockReleased) {
			try {
				this.releaseClusterWideRebalanceLock();
			} catch (Exception e) {
				logger.warn("Coudln't release cluster wide lock", e);
			}
		}
		
		return true;
		
	}
	
	/**
	 * Persists the new configuration everywhere: the coordinator saves first through the same
	 * checks a node uses, then the task is broadcast with saveConfiguration set to false, and the
	 * flag is restored to true afterwards.
	 */
	private Boolean saveRebalancedConfigurationInAllClusterNodes() {
		
		if(RubixDistribution.getInstance().isRubixClusterViewChangeInProgress()) {
			return false;
		}
		
		int members = RubixDistribution.getInstance().getMembers().size();
		// A smaller cluster is never saved; example: with MaxClusterSize 4 and only 3 members,
		// this returns false even though the data was already moved.
		if(members!=RubixProperties.MaxClusterSize.getIntValue()) {
			logger.info("Not storing Rebalanced Configuration on Disk as current cluster is not at its full view");
			return false;
		}
		
		saveConfiguration = true;
		// The coordinator's own save fails unless the distribution reports that a rebalance is in
		// progress and the view is full and stable.
		boolean coordSaveResult = this.saveRebalancedConfigurationInStore(false);
		if(!coordSaveResult) {
			return false;
		}
		
		// From here on, saveRebalancedConfigurationInStore on this instance returns true without
		// saving, until the cluster-wide save below completes.
		saveConfiguration = false;
		
		GenericExecutorTask task = new GenericExecutorTask(DistributedTaskType.SAVE_REBALANCED_CONFIGURATION_IN_CLUSTER);
		List<Future<Object>> results = RubixDistribution.getInstance().submitEverywhere(task);
		Boolean finalResult = true;
		
		for(Future<Object> result : results) {
			Boolean saveResult = false;
			try{
			saveResult = (Boolean) result.get();
			} catch (Exception e) {
				logger.warn("Exception recieved while saving Rebalanced Configuration with exception", e);
			}
			if(!saveResult)
				finalResult = false;
		}
		// Restored after every future has been awaited, because the loop catches each future's
		// exception.
		saveConfiguration = true;
		
		logger.info("Cluster Wide Rebalanced Configuration Saving completed with status {}", finalResult);		
		return finalResult;
		
	}
	
	/**
	 * Broadcasts the computed assignment and waits for every node; a false reply or an exception
	 * from any node makes the result false.
	 */
	public Boolean invokePhysicalClusterRebalanceInCluster(Map<Address,NodeMemoryStats> rebalancedSegments) {
		
		if(RubixDistribution.getInstance().isRubixClusterViewChangeInProgress()) {
			return false;
		}
		
		GenericExecutorTask task = new GenericExecutorTask(rebalancedSegments, DistributedTaskType.INVOKE_PHYSICAL_CLUSTER_REBALANCE);
		List<Future<Object>> results = RubixDistribution.getInstance().submitEverywhere(task);
		Boolean finalResult = true;
		
		for(Future<Object> result : results) {
			Boolean saveResult = false;
			try{
				saveResult = (Boolean) result.get();
			} catch (Exception e) {
				logger.warn("Exception recieved while invoking Physical Rebalanced Configuration with exception", e);
			}
			if(!saveResult)
				finalResult = false;
		}
		
		logger.info("Cluster Wide Invoke Physical Cluster Rebalancing completed with status {}", finalResult);		
		return finalResult;
		
	}
	
	/**
	 * Node-local step of the move. It needs the distribution's rebalance-in-progress state and no
	 * view change. It builds the rebalanced hash and stores it together with the target stats,
	 * then runs the segment movement. It returns false if the movement fails, if a view change
	 * began during it, or on any exception.
	 */
	public Boolean invokePhysicalClusterRebalance(Map<Address,NodeMemoryStats> rebalancedSegments) {
		
		if(RubixDistribution.getInstance().isRubixClusterViewChangeInProgress()) {
			return false;
		}
		
		if(!RubixDistribution.getInstance().isRubixClusterRebalanceInProgress()) {
			return false;
		}
		
		try{
			logger.info("Invoking Physical Cluster Rebalance on current Node ");

			ConsistentHash rebalancedConsistentHash = getRebalancedConsistentHash(rebalancedSegments);
			RubixDistribution.getInstance().setRebalancedConsistentHash(rebalancedConsistentHash);
			
			RubixDistribution.getInstance().putSegmentMemoryDistribution(rebalancedSegments);
			boolean status = (new SegmentRebalanceHandler()).handleSegmentRebalance();
			// The view-change check is repeated after the movement, since a change can start while
			// segments are being moved.
			if(!status || RubixDistribution.getInstance().isRubixClusterViewChangeInProgress()) {
				logger.warn("Not setting Rebalanced Consistent Hash as Rebalanced Segment movement failed");
				return false;
			}		
			
			logger.info("Invoked Physical Cluster Rebalance on current Node ");
			return true;
		} catch (Exception e) {
			logger.error("Recieved exception while saving Rebalanced Configuration ", e);
			return false;
		}
	}

	/**
	 * Builds the new ownership from the last executed hash: each segment keeps its owner list, but
	 * its computed owner becomes the primary at index 0.
	 */
	private ConsistentHash getRebalancedConsistentHash(
			Map<Address, NodeMemoryStats> rebalancedSegments) {
		
		Map<Integer, Address> finalSegmentToAddressMap = getSegmentToAddressMap(rebalancedSegments);
		
		ConsistentHash consistentHash = RubixDistribution.getInstance().getLastExecutedInfinispanConsistentHash();
		List<Address>[] executedSegmentOwners = RubixConsistentHashFactory.getSegmentOwnersForConsistentHash(consistentHash);
		List<Address>[] rebalancedSegmentOwners = new List[executedSegmentOwners.length];
		
		// Example: owners [B, C] with new owner C become [C, B]; owners [B, C] with new owner D
		// become [D, C]; owners [A] with new owner A stay [A].
		for (int segmentId = 0; segmentId < executedSegmentOwners.length; segmentId++) {
			
			// Each list is copied, so the executed hash's owner lists are left unchanged.
			rebalancedSegmentOwners[segmentId] = new ArrayList<Address>(executedSegmentOwners[segmentId]);
			List<Address> segmentOwners = rebalancedSegmentOwners[segmentId];
			Address newSegmentOwner = finalSegmentToAddressMap.get(segmentId);
			
			// Move the rebalanced owner to the primary position
			if(!segmentOwners.get(0).equals(newSegmentOwner)) {
				
				if(segmentOwners.contains(newSegmentOwner)) {
					segmentOwners.remove(newSegmentOwner);
					segmentOwners.add(0, newSegmentOwner);
				} else {
					segmentOwners.set(0, newSegmentOwner);
				}
				
			}
			
		}
		
		ConsistentHash rebalancedConsistentHash = RubixConsistentHashFactory.getNewConsistentHashCopy(rebalancedSegmentOwners);
		rebalancedConsistentHash.getMembers().retainAll(rebalancedSegments.keySet());
		return rebalancedConsistentHash;
		
	}
	
	/**
	 * Saves the rebalanced hash and node stats that invokePhysicalClusterRebalance stored.
	 * forcefullSave skips the full-view and rebalance-in-progress checks and the later recheck.
	 * Otherwise it returns false unless the cluster is at its full configured size and stable.
	 */
	public Boolean saveRebalancedConfigurationInStore(Boolean forcefullSave) {
		
		// Returning true here counts as success, so the coordinator's broadcast sees this node as
		// saved.
		if(!this.saveConfiguration) {
			return true;
		}
		
		try{
		
			if(!forcefullSave) {
				
				int members = RubixDistribution.getInstance().getMembers().size();
				if(members!=RubixProperties.MaxClusterSize.getIntValue()) {
					logger.info("Not storing Rebalanced Configuration on Disk as current cluster is not at its full view");
					return false;
				}
				
				if(RubixDistribution.getInstance().isRubixClusterViewChangeInProgress() || !RubixDistribution.getInstance().isRubixClusterRebalanceInProgress()) {
					return false;
				}
				
			}
			
			logger.info("Saving Cluster Rebalance configuration on current Node ");
			
			ConsistentHash consistentHash = RubixDistribution.getInstance().getRebalancedConsistentHash();			
			List<Address>[] rebalancedSegmentOwners = RubixConsistentHashFactory.getSegmentOwnersForConsistentHash(consistentHash);
			
			Map<Address,NodeMemoryStats> rebalancedMap = RubixDistribution.getInstance().getSegmentMemoryDistribution();
			List<NodeMemoryStats> rebalancedNodeStats = new LinkedList<NodeMemoryStats>(rebalancedMap.values());
			
			// The full-view check is repeated just before writing, since membership can change
			// after the first check.
			if(forcefullSave || (!RubixDistribution.getInstance().isRubixClusterViewChangeInProgress() 
					&& RubixDistribution.getInstance().getMembers().size()==RubixProperties.MaxClusterSize.getIntValue())) {
				
				// Owners are stored as JGroups addresses; non-JGroups entries are dropped by
				// convertToJGroupAddress.
				RubixDiskStoreFacade.saveRebalancedConfiguration(convertToJGroupAddress(rebalancedSegmentOwners), rebalancedNodeStats);				
				RubixDistribution.getInstance();
				// Rebalanced affinity is switched on only after the disk save returns without an
				// exception.
				RubixDistribution.setUseRebalancedAffinity(true);
				RubixDistribution.getInstance().setRebalancedConsistentHashForFactory(consistentHash);				
				logger.info("Saved Cluster Rebalance configuration on current Node ");
				
			} else {
				return false;
			}
			return true;
		} catch (Exception e) {
			logger.error("Recieved exception while saving Rebalanced Configuration ", e);
			return false;
		}
		
	}

	/**
	 * Keeps the segment count and order but drops any owner that is not a JGroupsAddress, so an
	 * owner list can come back shorter or empty.
	 */
	public static List<org.jgroups.Address>[] convertToJGroupAddress(List<Address>[] inputSegmentOwners) {
		List<org.jgroups.Address>[] newSegmentOwners = new List[inputSegmentOwners.length];
		for(int segmentId = 0 ; segmentId < inputSegmentOwners.length ; segmentId++) {
			newSegmentOwners[segmentId] = new ArrayList<org.jgroups.Address>();
			for (Address address : inputSegmentOwners[segmentId]) {
				if(address instanceof JGroupsAddress) {
					newSegmentOwners[segmentId].add(((JGroupsAddress) address).getJGroupsAddress());
				}
			}
		}
		return newSegmentOwners;
	}
	
	/**
	 * Inverse of convertToJGroupAddress: every JGroups address is wrapped, so list sizes are kept.
	 */
	public static List<Address>[] convertToInfinispanAddress(List<org.jgroups.Address>[] inputSegmentOwners) {
		List<Address>[] newSegmentOwners = new List[inputSegmentOwners.length];
		for(int segmentId = 0 ; segmentId < inputSegmentOwners.length ; segmentId++) {
			newSegmentOwners[segmentId] = new ArrayList<Address>();
			for (org.jgroups.Address address : inputSegmentOwners[segmentId]) {
				newSegmentOwners[segmentId].add(new JGroupsAddress(address));
			}
		}
		return newSegmentOwners;
	}

	/**
	 * Inverts the per-node segment sets into segment id to owner. Example: A owns {0, 2} and B
	 * owns {1}, giving {0:A, 1:B, 2:A}. If one segment is listed under two nodes, whichever the
	 * HashMap iteration reaches later wins.
	 */
	public static Map<Integer, Address> getSegmentToAddressMap(
			Map<Address, NodeMemoryStats> rebalancedSegments) {
		
		Map<Integer, Address> segmentToAddressMap = new HashMap<Integer, Address>();
		
		for(NodeMemoryStats curNode : rebalancedSegments.values()) {
			
			for(Integer segmentId : curNode.getAllSegments()) {
				Address address = curNode.getNodeAddress();
				segmentToAddressMap.put(segmentId, address);
			}
			
		}
		
		return segmentToAddressMap;
	}

	/**
	 * Builds the multi-line report: both segment configurations sorted by address, then memory per
	 * node sorted by used memory, then the segment and data transfer totals.
	 */
	private String getRebalancingResult(Map<Address, NodeMemoryStats> inputNodeMemoryMap, Map<Address, NodeMemoryStats> rebalancedSegments) {
		StringBuilder result = new StringBuilder();
		//print initial cluster state
		
		//print initial Cluster Segments
		result.append("Initial Cluster Segment Configuration = ");
		result.append(printNodeMemoryStatsMap(inputNodeMemoryMap));
		result.append("\n");
				
		//print final cluster state
		
		//print computed Cluster Segments
		result.append("Rebalanced Cluster Segment Configuration = ");
		result.append(printNodeMemoryStatsMap(rebalancedSegments));
		result.append("\n");
		
		//print each node's memory distribution
		result.append("Initial Memory Distribution = ");
		result.append(getMemoryDistribution(inputNodeMemoryMap.values()));
		result.append("\n");
		
		result.append("Rebalanced Memory Distribution = ");
		result.append(getMemoryDistribution(rebalancedSegments.values()));
		result.append("\n");
		
		// The counts use the segment count and total memory of the input map, so they describe
		// movement relative to the state before the rebalance.
		List<Long> tranferInfo = getNumberOfSegmentTransfers(inputNodeMemoryMap, rebalancedSegments, getTotalNoOfSegments(inputNodeMemoryMap), getTotalMemorySize(inputNodeMemoryMap));
		result.append("Segments Transfered = ");
		result.append(tranferInfo.get(0));
		result.append("\n");
		
		result.append("Total Data Transfered = ");
		result.append(tranferInfo.get(1));
		result.append("\n");
		
		return result.toString();
	}

	/**
	 * Sums each node's own segment count.
	 */
	private int getTotalNoOfSegments(Map<Address, NodeMemoryStats> inputNodeMemoryMap) {
		int totalSegments = 0;
		for(NodeMemoryStats curNode : inputNodeMemoryMap.values()) {
			totalSegments += curNode.getNoOfSegments();
		}
		return totalSegments;
	}
	
	/**
	 * The cluster counts as unbalanced as soon as one node is outside the threshold around the
	 * cluster base ratio; an empty map yields false, so it is treated as balanced.
	 */
	private Boolean isClusterInMemoryUnbalancedState(Map<Address, NodeMemoryStats> nodeMemoryMap) {
	
		double baseRatio = NodeMemoryStats.getClusterBaseRatio(nodeMemoryMap);
		for(Map.Entry<Address, NodeMemoryStats> nodeMemory : nodeMemoryMap.entrySet()) {
			NodeMemoryStats curNodeStats = nodeMemory.getValue();
			boolean result = curNodeStats.isWithInBaseRatioThreshold(baseRatio);
			if(!result) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Unlike the other broadcasts, a failed future here raises an exception:
	 * Utility.throwIfRubixException may rethrow it, and otherwise it is wrapped in a
	 * RuntimeException. invokeReleaseClusterLock catches this. A false reply from any node only
	 * makes the result false.
	 */
	private Boolean releaseClusterWideRebalanceLock() {
		
		GenericExecutorTask task = new GenericExecutorTask(DistributedTaskType.RELEASE_CLUSTER_REBALANCE_LOCK);
		List<Future<Object>> results = RubixDistribution.getInstance().submitEverywhere(task);
		Boolean finalResult = true;
		
		try{
			for(Future<Object> result : results) {
				Boolean lockResult = (Boolean) result.get();
				if(!lockResult) 
					finalResult = false;
			}
			
			logger.info("Cluster Wide Rebalance lock released with status {}", finalResult);		
			return finalResult;
			
		} catch(ExecutionException e) {
			Utility.throwIfRubixException(e);
			throw new RuntimeException(e);
		} catch(InterruptedException e) {
			Utility.throwIfRubixException(e);
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Succeeds only if every node grants the lock; a false reply or an exception counts as
	 * refusal, and it returns false during a view change without sending anything.
	 */
	private Boolean getClusterWideRebalanceLock() {
		
		if(RubixDistribution.getInstance().isRubixClusterViewChangeInProgress()) {
			return false;
		}
		
		GenericExecutorTask task = new GenericExecutorTask(DistributedTaskType.GET_CLUSTER_REBALANCE_LOCK);
		List<Future<Object>> results = RubixDistribution.getInstance().submitEverywhere(task);
		Boolean finalResult = true;
		
		for(Future<Object> result : results) {
			Boolean lockResult = false;
			try {
				lockResult = (Boolean) result.get();
			} catch (Exception e) {
				logger.warn("Exception recieved while getting cluster wide rebalance lock", e);
			}
			
			if(!lockResult) 
				finalResult = false;
		}
		
		logger.info("Cluster Wide Rebalance lock acquired with status {}", finalResult);		
		return finalResult;
	}
	
	/**
	 * Blocks until the coordinator finishes and returns its RebalanceTaskResult; failures reach
	 * the caller as ExecutionException or InterruptedException, which triggerRebalance catches.
	 */
	public RebalanceTaskResult submitRebalanceTaskOnCoordinator(Boolean dryRun) throws InterruptedException, ExecutionException {
		GenericExecutorTask task = new GenericExecutorTask(dryRun, DistributedTaskType.INVOKE_REBALANCER_TASK);
		Future<Object> result = RubixDistribution.getInstance().submitOnCoordinator(task);
		return (RebalanceTaskResult) result.get();
	}
	
	/**
	 * Returns null during a view change, or as soon as any node returns null stats; other failures
	 * become exceptions. Stats are keyed by the address each node reports, so two replies with the
	 * same address keep the later one.
	 */
	public Map<Address,NodeMemoryStats> getNodeSegmentMemoryDistribution() {
		
		if(RubixDistribution.getInstance().isRubixClusterViewChangeInProgress()) {
			return null;
		}

		GenericExecutorTask task = new GenericExecutorTask(DistributedTaskType.GET_SEGMENT_MEMORY_USAGE);
		Map<Address,NodeMemoryStats> mergedNodeMemoryStatsMap = new HashMap<Address,NodeMemoryStats>();		
		List<Future<Object>> results = RubixDistribution.getInstance().submitEverywhere(task);
		
		try {
			
			for(Future<Object> result : results) {
				NodeMemoryStats nodeMemoryStats = (NodeMemoryStats)result.get();
				
				if(nodeMemoryStats == null) {
					return null;
				}
				
				mergedNodeMemoryStatsMap.put(nodeMemoryStats.getNodeAddress(), nodeMemoryStats);
			}
			
			logger.info("Node Segment Memory Distribution updated with {}", mergedNodeMemoryStatsMap);
			return mergedNodeMemoryStatsMap;
			
		} catch (ExecutionException e) {
			Utility.throwIfRubixException(e);
			throw new RuntimeException(e);
		} catch (InterruptedException e) {
			Utility.throwIfRubixException(e);
			throw new RuntimeException(e);
		}		
	}
	
	/**
	 * Sends the same stats map to every node. A false reply makes the result false, while a failed
	 * future raises an exception instead.
	 */
	public Boolean broadCastNodeSegmentMemoryDistribution(Map<Address,NodeMemoryStats> nodeMemoryMap) {
		
		if(RubixDistribution.getInstance().isRubixClusterViewChangeInProgress()) {
			return false;
		}
		
		Boolean finalResult = true;
		
		GenericExecutorTask task = new GenericExecutorTask(nodeMemoryMap, DistributedTaskType.PUT_SEGMENT_MEMORY_USAGE);
		List<Future<Object>> results = RubixDistribution.getInstance().submitEverywhere(task);

		try {
			for(Future<Object> result : results) {
				Boolean lockResult = false;
				lockResult = (Boolean) result.get();
				if(!lockResult)
					finalResult = false;
			}			
			logger.info("Node Segment Memory Distribution updated in all cluster nodes with {}", nodeMemoryMap);
			return finalResult;
			
		} catch (ExecutionException e) {
			Utility.throwIfRubixException(e);
			throw new RuntimeException(e);
		} catch (InterruptedException e) {
			Utility.throwIfRubixException(e);
			throw new RuntimeException(e);
		}
		
	}
	
	/**
	 * These three methods synchronize on the singleton, so a strategy swap and the run that
	 * follows cannot interleave with another call made through them. An unknown type returns
	 * REBALANCING_NOT_TRIGGERED without touching any state.
	 */
	public synchronized RebalanceTaskResult triggerRebalance(String rebalanceType) {

		if(MAJOR_REBALANCE_CONSTANT.equalsIgnoreCase(rebalanceType)) {
			return triggerMajorRebalance(false);
		} else if(MAJOR_REBALANCE_DRY_RUN_CONSTANT.equalsIgnoreCase(rebalanceType)) {
			return triggerMajorRebalance(true);
		} else if(MINOR_REBALANCE_CONSTANT.equalsIgnoreCase(rebalanceType)) {
			return triggerMinorRebalance(false);
		} else if(MINOR_REBALANCE_DRY_RUN_CONSTANT.equalsIgnoreCase(rebalanceType)) {
			return triggerMinorRebalance(true);
		} else {
			logger.warn("rebalanceType should be one of '" + MAJOR_REBALANCE_DRY_RUN_CONSTANT + "', '" + MINOR_REBALANCE_DRY_RUN_CONSTANT + "', '" + MAJOR_REBALANCE_CONSTANT + "', '" + MINOR_REBALANCE_CONSTANT + "'! Thus not trigerring balancing!");
			return new RebalanceTaskResult(RebalanceTaskResultStatus.REBALANCING_NOT_TRIGGERED, "rebalanceType should be one of '" + MAJOR_REBALANCE_DRY_RUN_CONSTANT + "', '" + MINOR_REBALANCE_DRY_RUN_CONSTANT + "', '" + MAJOR_REBALANCE_CONSTANT + "', '" + MINOR_REBALANCE_CONSTANT + "'!");
		}
		
	}
	
	public synchronized RebalanceTaskResult triggerMajorRebalance(boolean dryRun) {
		// Major selects the best-fit rebalancer and minor selects the iterative one; the choice
		// stays in the field after the run.
		this.memoryRebalancer = new BestFitMemoryRebalancer();
		return triggerRebalance(dryRun);
	}
	
	public synchronized RebalanceTaskResult triggerMinorRebalance(boolean dryRun) {
		this.memoryRebalancer = new IterativeMemoryRebalancer();
		return triggerRebalance(dryRun);
	}
	
	/**
	 * Sorts by the address's string form so the report lists nodes in a stable order regardless of
	 * map order.
	 */
	@SuppressWarnings("unchecked")
	private static String printNodeMemoryStatsMap(Map<Address,NodeMemoryStats> map) {
		List<NodeMemoryStats> list = new ArrayList<NodeMemoryStats>(map.values());
		java.util.Collections.sort(list, new Comparator<NodeMemoryStats>() {
			@Override
			public int compare(NodeMemoryStats o1, NodeMemoryStats o2) {
				return o1.getNodeAddress().toString().compareTo(o2.getNodeAddress().toString());
			}
		});		
		return list.toString();
	}
	
	@SuppressWarnings("unchecked")
	private static String getMemoryDistribution(Collection<NodeMemoryStats> nodeMemoryStatsList) {
		List<MemoryInfo> memoryUsed = new ArrayList<MemoryInfo>();
		for(NodeMemoryStats nodeMemoryStats : nodeMemoryStatsList) {
			MemoryInfo info = new MemoryInfo(nodeMemoryStats.getNodeAddress(), nodeMemoryStats.getUsedMemorySum());
			memoryUsed.add(info);
		}
		Collections.sort(memoryUsed);
		return memoryUsed.toString();	
	}
	
	/**
	 * Sums used memory over all nodes; an empty map gives 0.
	 */
	private static Long getTotalMemorySize(Map<Address,NodeMemoryStats> nodeMemoryStatsMap) {
		Long totalSize = (long) 0;
		List<Long> initMemoryUsed = new ArrayList<Long>();
		for(NodeMemoryStats nodeMemoryStats : nodeMemoryStatsMap.values()) {
			initMemoryUsed.add(nodeMemoryStats.getUsedMemorySum());
			totalSize += nodeMemoryStats.getUsedMemorySum();
		}
		return totalSize;
	}
	
	/**
	 * For each initial node, retainAll keeps only the segments it still owns in finalMap. It
	 * counts those segments and sums their memory plus the node's ignored extra memory; the
	 * results are total segments minus kept segments and total memory minus kept memory. Example:
	 * 10 segments and 1000 total; A keeps 3 worth 300 and B keeps 4 worth 350, with no extra,
	 * giving [3, 350]. Every key of initialMap must also be a key of finalMap.
	 */
	private static List<Long> getNumberOfSegmentTransfers(Map<Address,NodeMemoryStats> initialMap, Map<Address,NodeMemoryStats> finalMap, int segments, Long totalSize) {
		List<Long> result = new LinkedList<Long>();
		Long transfers = (long) 0;
		Long size = (long) 0;
		for(Map.Entry<Address, NodeMemoryStats> initialEntry: initialMap.entrySet()) {
			initialEntry.getValue().getSegmentMemoryMap().keySet().retainAll(finalMap.get(initialEntry.getKey()).getSegmentMemoryMap().keySet());
			for(Map.Entry<Integer, Long> segmentEntry : initialEntry.getValue().getSegmentMemoryMap().entrySet()) {
				transfers++;
				size += segmentEntry.getValue();
			}
			size += initialEntry.getValue().getToBeIgnoredExtraMemoryWhileRebalancing();
		}
		result.add((long) segments - transfers);
		result.add(totalSize - size);
		
		return result;
		
	}
	
}
