/*
 * Keeps a map from each cluster node's address to the segment ids it backs up, and turns that map
 * into rsync-style transfer work between this node and its peers. A caller first installs the map
 * and the local address through startSyncManager or setSyncManager; startSyncManager also builds
 * the sync pool and calls startSyncTasks, which schedules repeating SyncTask jobs per node. Other
 * methods build FileSyncTask or FileDeleteTask lists for given segments, or run one-off pulls from
 * remote nodes and wait on their futures. The sync policy splits each segment set into chunks, and
 * each chunk becomes one task. A shutdown hook stops the sync and delete pools.
 */
package com.welmerix.rubix.cache.sync;

import com.welmerix.rubix.configuration.ConfigFactory;
import com.welmerix.rubix.configuration.RubixProperties;
import com.welmerix.rubix.disk.RubixDiskStoreFacade;
import com.welmerix.rubix.threads.NamedThreadPoolFactory;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.infinispan.distribution.ch.ConsistentHash;
import org.infinispan.remoting.transport.Address;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SegmentSyncManager {

	private static Logger logger = LoggerFactory.getLogger(SegmentSyncManager.class);
	/**
	 * Replaced wholesale by updatBackupMap, startSyncManager and setSyncManager, while addSegment
	 * and clear change whichever HashMap is current in place; volatile makes a replaced map
	 * visible to other threads.
	 */
	private volatile Map<InetAddress, Set<Integer>> nodeToSegmentIds = new HashMap<InetAddress, Set<Integer>>();
	private volatile InetAddress localIpAddress;
	private ScheduledExecutorService syncingTaskThreadPool;
	private ScheduledExecutorService extraSegmentDeleteThreadPool;
	private ScheduledExecutorService tuplesUpdateThreadPool;
	/**
	 * These three settings are read once, when the class loads, so changing the properties later
	 * has no effect on pool size, schedule interval or shutdown wait.
	 */
	private static final int MAX_SYNC_TASK = RubixProperties.MAX_SYNC_TASK.getIntValue();
	private static final int SYNC_TASK_SCHEDULE_INTERVAL = RubixProperties.SYNC_TASK_SCHEDULE_INTERVAL.getIntValue();
	private static final int SYNC_MANAGER_SHUTDOWN_WAIT_TIME = RubixProperties.SYNC_MANAGER_SHUTDOWN_WAIT_TIME.getIntValue();
	private ISyncPolicy syncPolicy;


	/**
	 * Replaces any earlier segment set for the same node rather than merging with it.
	 */
	public void addSegment(InetAddress node, Set<Integer> segmentIDs) {
		nodeToSegmentIds.put(node, segmentIDs);
	}

	public void updatBackupMap(Map<InetAddress, Set<Integer>> nodeToSegment)
	{
		nodeToSegmentIds = nodeToSegment;
	}

	public void clear()
	{
		nodeToSegmentIds.clear();
	}

	/**
	 * Returns the bean that ConfigFactory holds for this class instead of building a new manager.
	 */
	public static SegmentSyncManager getInstance() {
		return ConfigFactory.getInstance().getBean(SegmentSyncManager.class);
	}

	/**
	 * Must run after syncingTaskThreadPool exists, as startSyncManager arranges. Each call
	 * registers another shutdown hook.
	 */
	public void startSyncTasks()
	{
		Runtime.getRuntime().addShutdownHook(new SegmentSyncManagerShutdownHook());
		Set<InetAddress> nodes = nodeToSegmentIds.keySet();

		for(InetAddress node : nodes)
		{
			Set<Integer> backupSegments = nodeToSegmentIds.get(node);
			if(backupSegments != null && backupSegments.size() > 0)
			{
				// The policy returns the node's backup segments as a list of sets, and each set
				// becomes its own periodic task. For example, if it returns {1,2} and {3}, two
				// tasks are scheduled for that node.
				List<Set<Integer>> segmentsSetList = getSyncPolicy().breakSegments(backupSegments, RubixProperties.MaxNumberOfSegmentsToSyncInAThread.getIntValue());
				for(Set<Integer> set : segmentsSetList)
					syncingTaskThreadPool.scheduleAtFixedRate(SyncTask.runnableOf(new SyncTask(localIpAddress, node, set, true)), 0, SYNC_TASK_SCHEDULE_INTERVAL, TimeUnit.SECONDS);
			}
		}
	}

	/**
	 * Does nothing when CachePersistToDisk is off, so extraSegmentDeleteThreadPool stays null and
	 * stopRsynManager skips it.
	 */
	public void startExtraSegmentDeletionTask()
	{
		if(RubixProperties.CachePersistToDisk.getBooleanValue())
		{
			extraSegmentDeleteThreadPool = Executors.newScheduledThreadPool(1, new NamedThreadPoolFactory("ExtraSegmentDeleteThread"));
			ScheduledThreadPoolExecutor executor=(ScheduledThreadPoolExecutor)extraSegmentDeleteThreadPool;
			// With both policies false, shutdown drops the pending and repeating runs, so the
			// periodic task stops instead of firing again.
			executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
			executor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
			// The first run waits one full interval, unlike the sync tasks, which start at once.
			extraSegmentDeleteThreadPool.scheduleAtFixedRate(new ExtraDiskSegmentDeleteTask(), SYNC_TASK_SCHEDULE_INTERVAL, SYNC_TASK_SCHEDULE_INTERVAL, TimeUnit.SECONDS);
		}
	}

	public void startTuplesUpdateTask()
	{
		tuplesUpdateThreadPool = Executors.newScheduledThreadPool(1, new NamedThreadPoolFactory("TuplesUpdateTaskThread"));
		ScheduledThreadPoolExecutor executor=(ScheduledThreadPoolExecutor)tuplesUpdateThreadPool;
		executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
		executor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
		// The same interval property sets both the first delay and the period.
		tuplesUpdateThreadPool.scheduleAtFixedRate(new TuplesUpdateTask(), RubixProperties.TUPLES_UPDATE_SCHEDULE_INTERVAL.getLongValue(), RubixProperties.TUPLES_UPDATE_SCHEDULE_INTERVAL.getLongValue(), TimeUnit.SECONDS);
	}

	public void stopRsynManager()
	{
		// Nothing is shut down unless the sync pool exists. The delete pool is only created when
		// CachePersistToDisk is on.
		if(syncingTaskThreadPool == null)
			return;
		if(syncingTaskThreadPool != null)
			syncingTaskThreadPool.shutdown();
		if(extraSegmentDeleteThreadPool != null)
			extraSegmentDeleteThreadPool.shutdown();
		// The delete pool's wait begins only after the sync pool's wait, so shutdown can take up
		// to twice SYNC_MANAGER_SHUTDOWN_WAIT_TIME. An interrupt ends both waits and is only
		// logged.
		try {
			syncingTaskThreadPool.awaitTermination(SYNC_MANAGER_SHUTDOWN_WAIT_TIME, TimeUnit.SECONDS);
			if(extraSegmentDeleteThreadPool != null)
				extraSegmentDeleteThreadPool.awaitTermination(SYNC_MANAGER_SHUTDOWN_WAIT_TIME, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			logger.error("Exception while waiting for sync manager to shut down", e);
		}
	}

	public void startSyncManager(Map<InetAddress, Set<Integer>> nodeToSegment, InetAddress localIpAddress, int currentMembers)
	{
		// Both checks run before any state changes, so a rejected call leaves the previous map,
		// address and pool untouched. For example, with MinClusterSize 3 and currentMembers 2, it
		// only logs and returns.
		if(currentMembers < RubixProperties.MinClusterSize.getIntValue())
		{
			logger.info(new StringBuilder("cluster size is less than minclustersize ").append(RubixProperties.MinClusterSize.getIntValue()).append(" not schdeuling the sync tasks").toString());
			return;
		}
		if(!RubixProperties.CachePersistToDisk.getBooleanValue())
		{
			logger.info("cache.persistToDisk is disabled  not schdeuling the sync tasks");
			return;
		}
		this.nodeToSegmentIds = nodeToSegment;
		this.localIpAddress = localIpAddress;
		// One thread per allowed concurrent sync task; periodic tasks beyond MAX_SYNC_TASK wait
		// for a free thread.
		syncingTaskThreadPool = Executors.newScheduledThreadPool(MAX_SYNC_TASK, new NamedThreadPoolFactory("SegmentSyncThread"));
		ScheduledThreadPoolExecutor executor=(ScheduledThreadPoolExecutor)syncingTaskThreadPool;
		executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
		executor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
		startSyncTasks();
	}

	/**
	 * Applies the same size and persistence checks as startSyncManager and installs the map and
	 * address, but creates no pool and schedules nothing.
	 */
	public void setSyncManager(Map<InetAddress, Set<Integer>> nodeToSegment, InetAddress localIpAddress, int currentMembers)
	{
		if(currentMembers < RubixProperties.MinClusterSize.getIntValue())
		{
			logger.info(new StringBuilder("cluster size is less than minclustersize ").append(RubixProperties.MinClusterSize.getIntValue()).append(" not setting the sync manager").toString());
			return;
		}
		if(!RubixProperties.CachePersistToDisk.getBooleanValue())
		{
			logger.info("cache.persistToDisk is disabled  not setting the sync manager");
			return;
		}
		this.nodeToSegmentIds = nodeToSegment;
		this.localIpAddress = localIpAddress;
	}

	/**
	 * Returns an empty list when no map is set. Otherwise it returns one task per policy chunk per
	 * node, covering only the segments that node backs up.
	 */
	public List<FileSyncTask> createFileSyncTask(Set<Integer> segmentSet, String baseDirectory, String parentCacheIdentifier, String cacheIdentifier, Set<String> dataFileNames)
	{
		List<FileSyncTask> syncTaskList = new LinkedList<FileSyncTask>();
		if(nodeToSegmentIds == null)
			return syncTaskList;
		Set<InetAddress> nodes = nodeToSegmentIds.keySet();

		Set<Integer> segmentsToSync = null;

		for(InetAddress node : nodes)
		{
			// A fresh copy per node is needed because retainAll below changes the set, and the
			// next node must start again from the full segmentSet.
			segmentsToSync = new HashSet<Integer>(segmentSet);
			Set<Integer> backupSegments = nodeToSegmentIds.get(node);
			if(backupSegments != null && backupSegments.size() > 0)
			{
				//only those segments need to be synced which a node would ever want.
				segmentsToSync.retainAll(backupSegments);
				if(segmentsToSync.isEmpty())
					continue;
				List<Set<Integer>> segmentsSetList = getSyncPolicy().breakSegments(segmentsToSync, RubixProperties.MaxNumberOfSegmentsToSyncInAThread.getIntValue());
				for(Set<Integer> set : segmentsSetList)
					syncTaskList.add(new FileSyncTask(localIpAddress, node, set, baseDirectory, parentCacheIdentifier, cacheIdentifier, dataFileNames));
			}
		}
		return syncTaskList;
	}

	/**
	 * Follows the same per-node intersection and chunking as createFileSyncTask, but builds
	 * FileDeleteTask objects with the same arguments.
	 */
	public List<FileDeleteTask> createFileDeleteTask(Set<Integer> segmentSet, String baseDirectory, String parentCacheIdentifier, String cacheIdentifier, Set<String> dataFileNames)
	{
		List<FileDeleteTask> syncTaskList = new LinkedList<FileDeleteTask>();
		if(nodeToSegmentIds == null)
			return syncTaskList;
		Set<InetAddress> nodes = nodeToSegmentIds.keySet();

		Set<Integer> segmentsToSync = null;

		for(InetAddress node : nodes)
		{
			segmentsToSync = new HashSet<Integer>(segmentSet);
			Set<Integer> backupSegments = nodeToSegmentIds.get(node);
			if(backupSegments != null && backupSegments.size() > 0)
			{
				//only those segments need to be synced which a node would ever want.
				segmentsToSync.retainAll(backupSegments);
				if(segmentsToSync.isEmpty())
					continue;
				List<Set<Integer>> segmentsSetList = getSyncPolicy().breakSegments(segmentsToSync, RubixProperties.MaxNumberOfSegmentsToSyncInAThread.getIntValue());
				for(Set<Integer> set : segmentsSetList)
					syncTaskList.add(new FileDeleteTask(localIpAddress, node, set, baseDirectory, parentCacheIdentifier, cacheIdentifier, dataFileNames));
			}
		}
		return syncTaskList;
	}

	/**
	 * Builds the policy once, by reflection, from the class name in DataSyncPolicy and reuses it.
	 * Any failure to load or instantiate it is rethrown as IllegalArgumentException naming the
	 * configured class.
	 */
	private ISyncPolicy getSyncPolicy()
	{
		if(syncPolicy == null)
		{
			try
			{
				syncPolicy = (ISyncPolicy)Class.forName(RubixProperties.DataSyncPolicy.getValue()).newInstance();
			}catch(Throwable t)
			{
				throw new IllegalArgumentException(new StringBuilder("Incorrect ISyncPolicy ").append(RubixProperties.DataSyncPolicy.getValue()).toString(), t);
			}
		}
		return syncPolicy;
	}

	/**
	 * Pulls segments node by node, waiting for each node's chunks before moving on, so a segment
	 * already received from an earlier node is not asked for again. The sets in nodeToSegment are
	 * changed in place, and segmentsToFetch loses every segment that arrives.
	 */
	public void getDataFromRemoteNode(Map<InetAddress, Set<Integer>> nodeToSegment, InetAddress localIpAddress, Set<Integer> segmentsToFetch) {

		ExecutorService executor = Executors.newFixedThreadPool(MAX_SYNC_TASK, new NamedThreadPoolFactory("RemoteSegmentFetchThread")); 
		Set<InetAddress> nodes = nodeToSegment.keySet();
		Set<Integer> transferedSegments = new HashSet<Integer>();
		for(InetAddress node : nodes)
		{
			Set<Integer> segments = nodeToSegment.get(node);
			if(segments != null && segments.size() > 0)
			{
				// For example, if the first node delivered {1,2} and the next node lists {2,3},
				// only {3} is requested from it.
				segments.removeAll(transferedSegments);
				if(segments.isEmpty())
					continue;
				List<Set<Integer>> segmentsSetList = getSyncPolicy().breakSegments(segments, RubixProperties.MaxNumberOfSegmentsToSyncInAThread.getIntValue());
				List<Future<String>> resultList =  new LinkedList<Future<String>>();
				Future<String> result;
				for(Set<Integer> set : segmentsSetList)
				{
					result = executor.submit(new SyncTask(localIpAddress, node, set, false));
					resultList.add(result);
				}
				int count = 0;
				for(Future<String> future : resultList){
					try {
						future.get();
						// The futures were added in the same order as segmentsSetList, so count
						// picks the chunk that this future carried. A failed future adds nothing,
						// and that chunk stays available to later nodes.
						transferedSegments.addAll(segmentsSetList.get(count));
						segmentsToFetch.removeAll(transferedSegments);

					} catch (Exception e) {
						//don't do anything. In case exception, just assume those segments are not transfered
						logger.error(new StringBuilder("Exception recieved while Fetching Primary Segments from Node ").append(node).toString(), e);
					}
					count++;
				}
			}
		}
		// Shuts the pool down only after every future has been waited on, so no submitted task is
		// cut short.
		executor.shutdown();
	}

	/**
	 * This method creates sync tasks for fetching the primary segments from a remote node.
	 * @param members - nodes from which to fetch the segments
	 * @param segmentsForNode - Segments to be fetched
	 * @param localIpAddress - local host address
	 * @param ch - consistent hash function on last joined node
	 * @param nodeToIpAddMapping - mapping of node address to node ip address
	 */
	public void fetchDataFromRemoteNode(List<InetAddress> members, Set<Integer> segmentsForNode, InetAddress localIpAddress, ConsistentHash ch, Map<Address, InetAddress> nodeToIpAddMapping){

		// A list holding only this node has no one to fetch from.
		if(members.size() == 1 && members.get(0).equals(localIpAddress))
			return;

		// This lookup first refreshes timestamps from the members, then asks the disk store which
		// node holds each segment.
		Map<Integer, InetAddress> segmentToNodeIpMap = getSegmentToRemoteNodeMapping(members, segmentsForNode, localIpAddress);

		ExecutorService executor = Executors.newFixedThreadPool(MAX_SYNC_TASK, new NamedThreadPoolFactory("RemoteSegmentFetchFreshNodeThread")); 
		List<Future<String>> resultList =  new LinkedList<Future<String>>();
		SyncTask task;
		Future<String> result;
		Set<Integer> segmentSet;
		List<Integer> segmentToFetch = new ArrayList<Integer>();
		List<InetAddress> remoteMembers = new ArrayList<InetAddress>();
		for(Integer segmentId : segmentsForNode)
		{
			InetAddress remoteIpAddress = segmentToNodeIpMap.get(segmentId);			
			// Segments the mapping leaves out fall back to the hash's primary owner, except
			// Integer.MAX_VALUE, which is only fetched if the mapping names a node for it.
			if(remoteIpAddress == null && segmentId != Integer.MAX_VALUE){				
				remoteIpAddress = nodeToIpAddMapping.get(ch.locatePrimaryOwnerForSegment(segmentId));
			}
			// Segments with no known owner, or owned by this node, are skipped.
			if(remoteIpAddress == null || remoteIpAddress.equals(localIpAddress))
				continue;

			segmentSet = new HashSet<Integer>();
			segmentSet.add(segmentId);
			task = null;			
			// Integer.MAX_VALUE is synced in CHECKSUM_MODE; every other segment uses the default
			// mode. Each segment gets its own single-element task.
			if(segmentId == Integer.MAX_VALUE)
				task = new SyncTask(localIpAddress, remoteIpAddress, segmentSet, false, SyncTask.RsyncMode.CHECKSUM_MODE);
			else
				task = new SyncTask(localIpAddress, remoteIpAddress, segmentSet, false);
			result = executor.submit(task);
			resultList.add(result);
			// segmentToFetch and remoteMembers grow in step with resultList, so index count below
			// names the segment and node behind a failed future.
			segmentToFetch.add(segmentId);
			remoteMembers.add(remoteIpAddress);
		}
		int count = 0;

		for(Future<String> future : resultList)
		{
			try {
				future.get();
			}catch(Exception e)
			{
				//not throwing exception as even though the sync failed that is okay.
				logger.warn(new StringBuilder("Recieved Warning message while Fetching Primary Segment ").append(segmentToFetch.get(count)).append(" from Node ").append(remoteMembers.get(count)).append(" with warning message ").append(e.getMessage()).toString());
			}
			count++;
		}
		executor.shutdown();
	}

	/**
	 * Sends or fetches fileList with every member except this node, then waits for all transfers.
	 * Failures are only logged, so the method returns normally even if some peers were not
	 * reached.
	 */
	public void syncRebalancedConfigurationWithCoordinator(List<InetAddress> members, InetAddress localIpAddress, boolean fetch, List<String> fileList)
	{
		List<Future<String>> resultList =  new LinkedList<Future<String>>();
		for(InetAddress remoteMember: members)
		{
			if(localIpAddress.equals(remoteMember))
				continue;
			// A separate pool is made per remote member; shutting it down right after submit still
			// lets the submitted task run to completion.
			ExecutorService executor = Executors.newFixedThreadPool(MAX_SYNC_TASK, new NamedThreadPoolFactory("SyncRebalancedConfigurationThread"));
			SingleFileSyncTask<String> task = new SingleFileSyncTask<String>(localIpAddress,remoteMember,fetch,fileList);
			resultList.add(executor.submit(task));	
			executor.shutdown();
		}
		for(Future<String> result : resultList)
		{
			try {
				result.get();
			} catch (Exception e) {
				logger.error("Exception recieved while executing syncRebalancedConfigurationWithCoordinator", e);
			}
		}

	}

	/**
	 * Asks each remote member in turn for the one cache-object segment in IGNORE_EXISTING mode.
	 * Because each get blocks before the next submit, the transfers run one at a time even though
	 * the pool has several threads.
	 */
	public void fetchCacheObjectsFromRemoteNode(List<InetAddress> members, Integer cacheObjectSegmentForNode, InetAddress localIpAddress){ 

		if(members.size() == 1 && members.get(0).equals(localIpAddress))
			return;

		ExecutorService executor = Executors.newFixedThreadPool(MAX_SYNC_TASK, new NamedThreadPoolFactory("RemoteFetchCacheObjectsThread")); 
		SyncTask task;
		Future<String> result;
		Set<Integer> segmentSet;
		for(InetAddress node : members)
		{
			if(node.equals(localIpAddress)) 
				continue;
			segmentSet = new HashSet<Integer>();
			segmentSet.add(cacheObjectSegmentForNode);
			task = new SyncTask(localIpAddress, node, segmentSet, false, SyncTask.RsyncMode.IGNORE_EXISTING);
			try {
				result = executor.submit(task); 
				result.get();
			}catch(Exception e)
			{
				//not throwing exception as even though the sync failed that is okay.
				logger.warn(new StringBuilder("Recieved Warning message while Fetching cache objects from node ").append(node).append(" with warning message ").append(e.getMessage()).toString()); 
			}
		}
		executor.shutdown();
	}

	/**
	 * This method tells the segment to remote node mapping for node coming up
	 * @param members - nodes from which to fetch the segments
	 * @param segmentsForNode - Segments to be fetched
	 * @param localIpAddress local host address
	 * @return Mapping of segments to remote node
	 */
	public Map<Integer, InetAddress> getSegmentToRemoteNodeMapping(List<InetAddress> members, Set<Integer> segmentsForNode, InetAddress localIpAddress){

		fetchLastUpdateTimeStampRemoteNode(members, segmentsForNode, localIpAddress);
		return RubixDiskStoreFacade.getSegmentToRemoteNodeMapping(segmentsForNode);
	}

	/**
	 * This method gets last update timestamp of CacheObjectMap from the remote node and update local timestamp with 
	 * timestamp from remote nodes.
	 * @param members - nodes from which to fetch the last update timestamp
	 * @param segmentsForNode - Segments for which timestamp is fetched
	 * @param localIpAddress - local host address
	 */
	public void fetchLastUpdateTimeStampRemoteNode(List<InetAddress> members, Set<Integer> segmentsForNode, InetAddress localIpAddress)
	{
		try{
			// Builds the path CacheDiskStore/ClusterName/temp. A failure to create it is only
			// logged, and the fetch goes on.
			String baseDirectory = new StringBuilder().append(RubixProperties.CacheDiskStore.getValue()).append("/").append(RubixProperties.ClusterName.getValue()).append("/").append("temp").toString();
			File directory = new File(baseDirectory);
			if(!directory.exists())
			{
				directory.mkdirs();
				directory.setReadable(true);
				directory.setWritable(true);
			}
		}catch(Exception e){
			logger.warn("Recevied exception while creating directory",e);
		}


		// Checked after the directory step, so the temp directory is created even when there is no
		// remote member.
		if(members.size() == 1 && members.get(0).equals(localIpAddress))
			return;

		ExecutorService executor = Executors.newFixedThreadPool(MAX_SYNC_TASK, new NamedThreadPoolFactory("FetchLastUpdateTimeStampRemoteNodeThread")); 

		GetLastUpdateTimeStampTask task;
		Future<String> result;
		List<Future<String>> resultList =  new LinkedList<Future<String>>();

		Set<Integer> segmentsToFetch = new HashSet<Integer>(segmentsForNode);


		// A task goes to every listed member, this node included unless it is the only one. All
		// tasks share the same copied segment set.
		for(InetAddress node : members)
		{
			task = new GetLastUpdateTimeStampTask(localIpAddress, node, segmentsToFetch);
			result = executor.submit(task);
			resultList.add(result);

		}
		int count = 0;

		// Futures are in members order, so members.get(count) names the node whose request failed.
		for(Future<String> future : resultList)
		{
			try {
				future.get();
			}catch(Exception e)
			{
				//not throwing exception as even though the sync failed that is okay.
				logger.warn(new StringBuilder("Recieved Warning while getting the last update time stamp from node ").append(members.get(count)).append(" with warning message ").append(e.getMessage()).toString());
			}
			count++;
		}
		executor.shutdown();
	}

	/**
	 * Registered from startSyncTasks so that stopping the JVM shuts down the sync and delete
	 * pools.
	 */
	private class SegmentSyncManagerShutdownHook extends Thread {

		public SegmentSyncManagerShutdownHook()
		{
			// The thread id makes the name unique when several hooks are registered.
			setName(new StringBuilder("SegmentSyncManagerShutdownHook-").append(this.getId()).toString());
		}

		@Override
		public void start(){
			// Marked non-daemon before starting.
			setDaemon(false);
			super.start();
		}

		@Override
		public void run() {
			stopRsynManager();
		}
	}
}
