/*
 * Queues topology-change tasks on one PriorityExecutor pool and tracks the highest topology id
 * submitted. Running tasks read that id through getCurMaxTopologyId to see whether a newer change
 * is pending. The instance is a lazily created singleton: shutdown stops the pool and clears the
 * instance, so the next getInstance builds a new one.
 */
package com.welmerix.rubix.core.distribution;

import com.welmerix.rubix.threads.NamedThreadPoolFactory;
import com.welmerix.rubix.util.PriorityCallable;
import com.welmerix.rubix.util.PriorityExecutor;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TopologyChangeEventExecutor {
	
	private static Logger logger = LoggerFactory
			.getLogger(TopologyChangeEventExecutor.class);
	
	private final ExecutorService priorityThreadPool = new PriorityExecutor(
			1, 1,
			new NamedThreadPoolFactory("TopologyChangeEventTask"));
	
	private volatile Integer curMaxTopologyId = -1;
	private final Object curMaxTopologyLockObject = new Object();

	private static volatile TopologyChangeEventExecutor selfInstance;
	
	public static TopologyChangeEventExecutor getInstance() {
		if (selfInstance == null) {
			synchronized (TopologyChangeEventExecutor.class) {
				if (selfInstance == null) {
					selfInstance = new TopologyChangeEventExecutor();
				}
			}
		}
		return selfInstance;
	}
	
	public void shutdown() {
		synchronized (TopologyChangeEventExecutor.class) {
			logger.info("Disposing resources for TopologyChangeEventExecutor");
			try {
				if (priorityThreadPool != null) {
					priorityThreadPool.shutdownNow();
				}
			} finally {
				selfInstance = null;
			}
		}
	}
	
	public <T> T executeTask(PriorityCallable<T> task) throws Exception {
		setMaxTopologyId(task.getPriority());
		priorityThreadPool.submit(task);
		// The Future is dropped, so callers always get null and never see the task's result.
		return null;
	}
	
	public void setMaxTopologyId(int topologyId) {
		synchronized (curMaxTopologyLockObject) {
			// This only raises the value: 3 arriving after 5 leaves 5.
			if (curMaxTopologyId < topologyId) {
				curMaxTopologyId = topologyId;
				logger.info("Current curMaxTopologyId = " + curMaxTopologyId);
			}
		}
	}

	public long getCurMaxTopologyId() {
		return curMaxTopologyId;
	}
}
