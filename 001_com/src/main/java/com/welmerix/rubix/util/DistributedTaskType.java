package com.welmerix.rubix.util;

/**
 * Kinds of task that a node asks the cluster to run.
 */
public enum DistributedTaskType {
	
	/**
	 * Use to do instantaneous data load availability registration for a rubix granularity. 
	 */
	PUT_RUBIX_DATA_AVAILABILTY, 
	/**
	 * Use to retrieve data load availability for a rubix granularity. 
	 */
	GET_RUBIX_DATA_AVAILABILTY,
	/**
	 * Use to put a result record cache. 
	 */
	PUT_RR_CACHE, 
	/**
	 * Use to retrieve a result record cache. 
	 */
	GET_RR_CACHE, 
	/**
	 * Use to remove a result record cache. 
	 */
	REMOVE_RR_CACHE, 
	/**
	 * Use to clear a result record cache. 
	 */
	CLEAR_RR_CACHE,
	/**
	 * Get memory usage of segments corresponding to the hash
	 */
	GET_SEGMENT_MEMORY_USAGE,
	/**
	 * put the segment memory usage data
	 */
	PUT_SEGMENT_MEMORY_USAGE,
	/**
	 * Invoke rebalancer task for binsources
	 */
	INVOKE_REBALANCER_TASK,
	/**
	 * Acquire the cluster wide rebalance lock
	 */
	GET_CLUSTER_REBALANCE_LOCK,
	/**
	 * Release the cluster wide rebalance lock
	 */
	RELEASE_CLUSTER_REBALANCE_LOCK,
	/**
	 * Save the rebalanced configuration in the cluster
	 */
	SAVE_REBALANCED_CONFIGURATION_IN_CLUSTER,
	/**
	 * Invoke actual physical cluster for rebalance
	 */
	INVOKE_PHYSICAL_CLUSTER_REBALANCE,
	/**
	 * get cluster view change status
	 */
	GET_CLUSTER_VIEW_CHANGE_STATUS,
	
	/**
	 * Each GET lock constant has a matching RELEASE constant.
	 * ASK_COORDINATOR_FOR_CLUSTER_WIDE_LOCK has no release counterpart in this enum.
	 */
	GET_CLUSTER_WIDE_SYSTEM_LOCK,
	
	RELEASE_CLUSTER_WIDE_SYSTEM_LOCK,
	
	GET_TIMESTAMPDETAIL_MAP,
	
	UPDATE_RETENTION_MAP,
	
	GET_RETENTION_MAPS,
	
	/**
	 * DISABLE and ENABLE of cluster write queries are used as a pair around the same operation.
	 */
	DISABLE_CLUSTER_WRITE_QUERIES,
	
	ENABLE_CLUSTER_WRITE_QUERIES,
	
	GET_CLUSTER_MOVE_LOCK,
	
	RELEASE_CLUSTER_MOVE_LOCK,
	
	ASK_COORDINATOR_FOR_CLUSTER_WIDE_LOCK
}
