/*
 * A serializable Callable that carries a batch of query requests and a filter to the executing
 * node and computes their timeseries data there. The constructor captures the transaction id, the
 * scheduler flag and the current topology id on the submitting side. call() restores the logging
 * context and login info, checks cluster state and topology, then delegates to
 * IntermediaryQueryExecutor.
 */
package com.welmerix.rubix.distributed.query;

import com.welmerix.rubix.core.distribution.RubixDistribution;
import com.welmerix.rubix.logging.util.LoggingInfoWrapper;
import com.welmerix.rubix.logging.util.RubixThreadLocal;
import com.welmerix.rubix.query.IQueryRequest;
import com.welmerix.rubix.query.SubQueryFilter;
import com.welmerix.rubix.query.data.TimeseriesTableData;
import com.welmerix.rubix.user.management.utils.HttpUtils;
import com.welmerix.rubix.util.Utility;

import java.io.Serializable;
import java.util.Collection;
import java.util.concurrent.Callable;

public class TimeseriesExecutorTask implements Callable<TimeseriesTableData>, Serializable {

	private static final long serialVersionUID = 6032954170266975181L;
	private Collection<IQueryRequest> request; 
	private SubQueryFilter subQueryFilter;
	private String loginInfo;
	private String callId;
	private boolean isSchedulerRequest;
	private int topologyId;
	
	public TimeseriesExecutorTask(Collection<IQueryRequest> request, SubQueryFilter subQueryFilter, String loginInfo) {
		this.request = request;
		this.subQueryFilter = subQueryFilter;
		this.loginInfo = loginInfo;
		callId = RubixThreadLocal.get().getTransactionId();
		// The collection must be non-empty, and only the first request's mode is read.
		isSchedulerRequest = Utility.isSchedulerQuery(request.iterator().next().getQueryRequestMode());
		topologyId = RubixDistribution.getInstance().getTopologyId();
	}

	public void setTopologyId(int topologyId) {
		this.topologyId = topologyId;
	}

	public int getTopologyId() {
		return topologyId;
	}
	
	@Override
	public TimeseriesTableData call() {
		try {
			LoggingInfoWrapper loggingInfoWrapper = new LoggingInfoWrapper();
			// The contains check appends the executing node id only once, even when call() runs
			// more than once.
			if (!callId.contains(RubixDistribution.getInstance().getNodeId()))
				callId = callId + "@" + RubixDistribution.getInstance().getNodeId();
			loggingInfoWrapper.setTransactionId(callId + "_");
			RubixThreadLocal.set(loggingInfoWrapper);
			
			HttpUtils.setLoginInfo(loginInfo);
			
			boolean isLockAcquired = request.iterator().next().isLockAcquired();
			DataServiceUtil.isValidClusterState(isSchedulerRequest, isLockAcquired);
			
			DataServiceUtil.waitForTopologyId(topologyId, isLockAcquired);
			
			TimeseriesTableData tableData = IntermediaryQueryExecutor.getInstance().computeTimeseries(request, subQueryFilter);
	
			// Re-checking after computation turns a topology change during the run into a
			// TopologyMismatchException instead of returned data.
			DataServiceUtil.checkIfResponseOnSameToplogyId(topologyId);
			return tableData;
			
		} catch(Error e) {
			Utility.throwIfRubixException(e);
			throw new RuntimeException(e);
		}
	}
}
