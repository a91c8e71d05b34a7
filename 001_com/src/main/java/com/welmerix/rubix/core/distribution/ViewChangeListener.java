/*
 * Reacts to cluster membership and cache topology events by rebuilding this node's segment
 * ownership. handleViewChange records each new view id in the shared lastHandledViewId and marks a
 * view change as in progress when membership differs. It then wakes waiting threads.
 * handleTopologyChange blocks until the transport's current view has been recorded that way, then
 * queues a task on TopologyChangeEventExecutor keyed by the new topology id. That task runs
 * handleClusterViewChange under the cache-and-flush write lock: it drops stale or superseded ids,
 * fetches and syncs segments, swaps cached segments and restarts local services, and on success
 * marks the view change finished.
 */
package com.welmerix.rubix.core.distribution;

import com.welmerix.rubix.cache.RubixCacheFactory;
import com.welmerix.rubix.cache.sync.SegmentSyncManager;
import com.welmerix.rubix.configuration.ConfigFactory;
import com.welmerix.rubix.configuration.RubixProperties;
import com.welmerix.rubix.insta.InstaTaskExecutor;
import com.welmerix.rubix.query.remote.flex.RubixService;
import com.welmerix.rubix.rebalance.SegmentRebalanceHandler;
import com.welmerix.rubix.scheduler.QueryRequestPrefetchTaskManager;
import com.welmerix.rubix.util.PriorityCallable;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.infinispan.distribution.ch.ConsistentHash;
import org.infinispan.notifications.Listener;
import org.infinispan.notifications.cachelistener.annotation.TopologyChanged;
import org.infinispan.notifications.cachelistener.event.TopologyChangedEvent;
import org.infinispan.notifications.cachemanagerlistener.annotation.Merged;
import org.infinispan.notifications.cachemanagerlistener.annotation.ViewChanged;
import org.infinispan.notifications.cachemanagerlistener.event.ViewChangedEvent;
import org.infinispan.remoting.transport.Address;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Listener
public class ViewChangeListener {

	private static Logger logger = LoggerFactory
			.getLogger(ViewChangeListener.class);
	/**
	 * Highest view id handled so far, shared by every listener instance; -1 means none yet. Writes
	 * happen under lastHandledViewIdLockObject, which is also the monitor that topology handlers
	 * wait on.
	 */
	private static volatile Integer lastHandledViewId = -1;
	private static final Object lastHandledViewIdLockObject = new Object();

	@TopologyChanged
	public void handleTopologyChange(final TopologyChangedEvent e) {
		if(RubixDistribution.getInstance().isRubixViewChangeListenerDisabled() || RubixDistribution.getInstance().isRubixClusterShutdownInProgress()) {
			return;
		}
		// Infinispan fires each topology event before and after the change; only the after event
		// is processed.
		if (e.isPre()) {
			return;
		}
		if(RubixDistribution.getInstance().isRehashInProgress()) {
			return;
		}
		synchronized (lastHandledViewIdLockObject) {
			int currentViewId = RubixDistribution.getInstance().getTransPort()
					.getViewId();
			// On the first event seen in this JVM, the transport's view id is adopted as handled,
			// so the wait below falls straight through. The change is also marked in progress with
			// the new members.
			if (lastHandledViewId==-1) {
				lastHandledViewId = currentViewId;
				RubixDistribution.getInstance().putRubixClusterViewChangeInProgress(e.getConsistentHashAtEnd().getMembers());
			}
			// wait until the view change for the current view has been handled
			while (lastHandledViewId < currentViewId) {
				try {
					// wait releases the monitor so handleViewChange can enter, advance
					// lastHandledViewId and call notifyAll. The loop rechecks because a wake-up
					// may be for an earlier view.
					lastHandledViewIdLockObject.wait();
				} catch (InterruptedException e1) {
					logger.error(
							"Exception recieved while waiting on lastHandledViedId",
							e1);
					// Restores the interrupt flag and abandons the event without scheduling any
					// task.
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
		logger.info("handling topology event {}", e);
		// Covers the case where handleViewChange saw the same members and left the flag unset;
		// ongoing sync and InstaTaskExecutor work is stopped here instead.
		if(!RubixDistribution.getInstance().isRubixClusterViewChangeInProgress()) {
			RubixDistribution.getInstance().putRubixClusterViewChangeInProgress(e.getConsistentHashAtEnd().getMembers());
			SegmentSyncManager.getInstance().stopRsynManager();
			InstaTaskExecutor.getInstance().shutdown();
		}
		ConsistentHash consistentHashAtStart = e.getConsistentHashAtStart(); 
		// A hash recorded from the last executed change takes precedence over the event's start
		// hash, so diffs are computed against it; the stored rebalanced hash is then cleared.
		if(RubixDistribution.getInstance().getLastExecutedInfinispanConsistentHash() != null) {
			consistentHashAtStart = RubixDistribution.getInstance().getLastExecutedInfinispanConsistentHash();
			RubixDistribution.getInstance().setRebalancedConsistentHash(null);
		}
		final ConsistentHash consistentHashAtEnd = e.getConsistentHashAtEnd();
		
		// With fewer members than MinClusterSize nothing is scheduled, and the in-progress flag
		// set above stays as it is.
		if(consistentHashAtEnd.getMembers().size()<RubixProperties.MinClusterSize.getIntValue()) {
			logger.warn("Ignoring topologyChange event as current cluster size({}) is less than minClusterSize, members are {}",consistentHashAtEnd.getMembers().size(),consistentHashAtEnd.getMembers().toString());
			return;
		}
		// Effectively final copy, needed because the anonymous Callable cannot capture the
		// reassigned consistentHashAtStart.
		final ConsistentHash startHash = consistentHashAtStart;
		try {
			RubixDistribution.getInstance().releaseClusterWideSystemLock();
			// The new topology id is both the task priority and the candidate maximum recorded by
			// executeTask, which lets an older queued task see that it has been superseded.
			TopologyChangeEventExecutor.getInstance().executeTask(new PriorityCallable<Boolean>(e.getNewTopologyId(),new Callable<Boolean>() {
				 @Override
				 public Boolean call() throws Exception {
					 boolean result = handleClusterViewChange(startHash, consistentHashAtEnd, e.getNewTopologyId());
					 // Only a fully applied change marks the view change finished; false leaves
					 // the in-progress state set.
					 if(result) {
						 RubixDistribution.getInstance().putRubixClusterViewChangeToFinish(consistentHashAtEnd.getMembers(), consistentHashAtEnd);
					 }
					 return true;
				 }
	    	 },this));
		} catch (Exception e1) {
			logger.error("Exception recieved while executing ViewChangeListener task with event" + e.toString(), e1);
		}
	}

	/**
	 * Returns true only when the change was fully applied. Stale ids, superseded ids, an aborted
	 * memory rebalance, a failed segment update or any exception all give false. The write lock
	 * excludes every holder of the cache-and-flush read lock while segments change.
	 */
	protected Boolean handleClusterViewChange(ConsistentHash start, ConsistentHash end, int newTopologyId) {
		try {
			RubixCacheFactory.getCacheAndFlushLock().writeLock().lock();
			// MEMORY_REBALANCE_TOPOLOGY_ID bypasses both ordering checks. Example: the current id
			// is 5 and tasks 7 and 8 are queued. When 7 runs, the recorded maximum is 8, so 7 is
			// dropped, but the finally block still raises the id to 7. Task 8 then passes because
			// 7 < 8.
			if (newTopologyId != SegmentRebalanceHandler.MEMORY_REBALANCE_TOPOLOGY_ID) {
				if (RubixDistribution.getInstance().getTopologyId() >= newTopologyId) {
					logger.info("ignoring old event of topologyid" + newTopologyId + " currentTopologyId" + RubixDistribution.getInstance().getTopologyId());
					return false;
				}
				if(TopologyChangeEventExecutor.getInstance().getCurMaxTopologyId() > newTopologyId) {
					logger.info("ignoring current event of topologyid" + newTopologyId + " as higher topologyId is pending "+TopologyChangeEventExecutor.getInstance().getCurMaxTopologyId());
					return false;
				}
			}
			if(newTopologyId != SegmentRebalanceHandler.MEMORY_REBALANCE_TOPOLOGY_ID){
				logger.info("Releasing Rubix Cluster Rebalance local Lock");
				RubixDistribution.getInstance().putRubixClusterRebalanceToFinish();
				RubixDistribution.getInstance().enableWriteRubixQueries();
			}
			// Runs for every id that got this far, memory rebalance included, before that case can
			// be aborted below.
			RubixDistribution.getInstance().releaseCurrentNodeMoveLock();
			RubixService.getInstance().clearRRCacheLocal();

			if(newTopologyId == SegmentRebalanceHandler.MEMORY_REBALANCE_TOPOLOGY_ID
					&& RubixDistribution.getInstance().isRubixClusterViewChangeInProgress()) {
				logger.info("Cluster view change in progress terminating memory rebalancing");
				return false;
			}

			// Segments are fetched from peers before the sync manager is reconfigured for the end
			// hash, and both happen before the local caches are changed.
			fetchSegmentsIfNeeded(start, end);
			resetSyncManager(end);

			boolean result = handleNodeStateCase(start, end, newTopologyId);
			if(!result) {
				return false;
			}
			resetAndStart();
			// Non-coordinators pull the retention map from the coordinator once caches are
			// rebuilt.
			if(!RubixDistribution.getInstance().isCoordinator()) {
				RubixDistribution.getInstance().syncRetentionMapFromCoordinator();
			}
		} catch (Exception e) {
			logger.error("exception inhandleClusterViewChange "
					+ "startConsistentHash " + start.toString()
					+ " endConsistentHash " + end.toString() + " toplogyID="
					+ newTopologyId, e);
			return false;
		} finally {
			// Runs on every exit, including the ignore paths and exceptions. This block only
			// raises the id, but it does advance past an id whose handling failed.
			if (newTopologyId != SegmentRebalanceHandler.MEMORY_REBALANCE_TOPOLOGY_ID) {
				if (RubixDistribution.getInstance().getTopologyId() < newTopologyId) {
					RubixDistribution.getInstance().setTopologyId(
							newTopologyId);
				}
			}
			RubixCacheFactory.getCacheAndFlushLock().writeLock().unlock();
		}
		return true;
	}

	/**
	 * Uses the node's primary segments under the end hash. The addNewSegments step runs only if
	 * the removeExistingSegments step returned true, and the first false is returned.
	 */
	protected Boolean handleNodeStateCase(ConsistentHash start, ConsistentHash end, int newTopologyId) {
		Boolean result;
		Set<Integer> newSegments = RubixDistribution.getInstance()
				.getPrimarySegmentsForNode(end);
		logger.info("updating caches with newsegments {} ", newSegments);
		// handle node join case
		result = handleNodeJoinCase(newSegments, newTopologyId);
		
		if(result) {
			// handle node leave case
			result = handleNodeLeaveCase(newSegments, newTopologyId);
		}
		return result;
	}

	/**
	 * Only with disk persistence: finds segments this node holds under the end hash that are
	 * missing locally. Example: the end hash gives {1,2,5} and the node holds {1,2} locally, so
	 * {5} is fetched from the end members; an empty difference skips the fetch.
	 */
	protected void fetchSegmentsIfNeeded(ConsistentHash start, ConsistentHash end) {
		if (!RubixProperties.CachePersistToDisk.getBooleanValue()) {
			return;
		}
		Set<Integer> newSegments = RubixDistribution
				.getInstance().getSegmentsForNode(end);
		Set<Integer> allOldSegment = RubixDistribution
				.getInstance().getLocalAllSegments();

		Set<Integer> primarySegmentsToFetch = new HashSet<Integer>(
				newSegments);
		primarySegmentsToFetch.removeAll(allOldSegment);

		if (primarySegmentsToFetch.isEmpty()) {
			return;
		}

		SegmentSyncManager.getInstance().fetchDataFromRemoteNode(
				RubixDistribution.getInstance()
						.getMembersInetAddress(end.getMembers()),
				primarySegmentsToFetch,
				RubixDistribution.getInstance().getLocalIpAddress(), end, RubixDistribution.getInstance().getNodeToIpAddressMapping());
	}
	
	/**
	 * Reconfigures syncing from the backup nodes of this node's primary segments under the end
	 * hash, using the local IP and the current member count; it does nothing without disk
	 * persistence.
	 */
	protected void resetSyncManager(ConsistentHash end) {
		if (RubixProperties.CachePersistToDisk.getBooleanValue()) {
			SegmentSyncManager.getInstance().setSyncManager(RubixDistribution
					.getInstance().getBackupNodesforPrimarySegments(end), RubixDistribution
					.getInstance().getLocalIpAddress(), RubixDistribution.getInstance().getMembers().size());
		}
	}
	
	/**
	 * Any failure, checked or not, is rethrown as RuntimeException, so handleClusterViewChange
	 * reports false.
	 */
	protected void resetAndStart() {
		try {

			if (RubixProperties.DataPrefetchScheduler
					.getBooleanValue()) {
				ConfigFactory
						.getInstance()
						.getBean(
								QueryRequestPrefetchTaskManager.class)
						.restartPrefetchScheduler();
			}
			ConfigFactory.getInstance().getBean(
							RubixService.class).clearLocalSubQueryCache();
		} catch (Throwable t) {
			throw new RuntimeException(
					"error encountered while resetAndStart", t);
		}
 
	}
	
	/**
	 * Passes through the Boolean from RubixCacheFactory.removeExistingSegments; any Throwable is
	 * logged and rethrown as RuntimeException.
	 */
	protected Boolean handleNodeJoinCase(Set<Integer> segments, int newTopologyId) {
		logger.info("Handling Node Join Case");
		try {
			return RubixCacheFactory.removeExistingSegments(segments, newTopologyId);

		} catch (Throwable t) {
			logger.error("error encountered while removing existing segments",
					t);
			throw new RuntimeException(
					"error encountered while removing existing segments", t);
		}
	}

	/**
	 * Same pattern as the join step, but using RubixCacheFactory.addNewSegments.
	 */
	protected Boolean handleNodeLeaveCase(Set<Integer> segments, int newTopologyId) {
		logger.info("Handling Node Leave Case");
		try {
			return RubixCacheFactory.addNewSegments(segments, newTopologyId);
		} catch (Throwable t) {
			logger.error(
					"error encountered while adding new node segments", t);
			throw new RuntimeException(
					"error encountered while adding new node segments", t);
		}
	}
	
	/**
	 * Registered for both view and merge events. The unlocked check is a fast path for repeated
	 * events, and it is repeated under the lock because another thread may have advanced the id in
	 * the meantime.
	 */
	@ViewChanged
	@Merged
	public void handleViewChange(ViewChangedEvent e) {
		if (lastHandledViewId >= e.getViewId()) {
			logger.info(
					"Cluster view event is already handled. Hence not handling {} event.",
					e.toString());
			return;
		}
		synchronized (lastHandledViewIdLockObject) {
			if (lastHandledViewId >= e.getViewId()) {
				logger.info(
						"Cluster view event is already handled. Hence not handling {} event.",
						e.toString());
				return;
			}
			logger.debug("Cluster view changed, oldMembers: {}, newMembers: {}",
					e.getOldMembers(), e.getNewMembers());
			logger.info(e.toString());
			// A real change is assumed unless none is already flagged and the new member list
			// matches the current cluster members in content and size, as with a new view id
			// carrying the same members.
			boolean viewChangeInProgress = true;
			if(!RubixDistribution.getInstance().isRubixClusterViewChangeInProgress()) {
				List<Address> currentMembers = RubixDistribution.getInstance().getRubixClusterViewMembers();
				if(e.getNewMembers().containsAll(currentMembers) && e.getNewMembers().size()==currentMembers.size()) {
					viewChangeInProgress = false;
				}
			}
			if(viewChangeInProgress) {
				RubixDistribution.getInstance().putRubixClusterViewChangeInProgress(e.getNewMembers());
				SegmentSyncManager.getInstance().stopRsynManager();
				InstaTaskExecutor.getInstance().shutdown();
			}
			// The id advances even when no change was flagged, and notifyAll then wakes every
			// topology handler waiting for this view.
			if (lastHandledViewId< e.getViewId()) {
				lastHandledViewId = e.getViewId();
			}
			lastHandledViewIdLockObject.notifyAll();
		}
	}
}
