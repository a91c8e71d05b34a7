/*
 * Runs one aggregate query as a serializable Callable, so it can be shipped to another node and
 * executed there. The constructor captures the caller's transaction id, a scheduler flag taken
 * from the first request, and the current topology id. execute later rebuilds thread-local logging
 * and login context, checks cluster state and topology, then returns a TopKCache hit or computes
 * the aggregate. call picks phase 0 to 3, which decides caching, sorting, row sampling, trimming
 * or fast filtering before wrapping the result.
 */
package com.welmerix.rubix.distributed.query;

import com.welmerix.rubix.core.distribution.RubixDistribution;
import com.welmerix.rubix.logging.util.LoggingInfoWrapper;
import com.welmerix.rubix.logging.util.RubixThreadLocal;
import com.welmerix.rubix.query.IQueryRequest;
import com.welmerix.rubix.query.SubQueryFilter;
import com.welmerix.rubix.query.data.AggregateTableData;
import com.welmerix.rubix.user.management.utils.HttpUtils;
import com.welmerix.rubix.util.Utility;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AggregateExecutorTask implements Callable<AggregateExecutorTaskResponse>, Serializable {

	private static Logger logger = LoggerFactory.getLogger(AggregateExecutorTask.class);
	private static final long serialVersionUID = 7665872417214401798L;
	private Collection<IQueryRequest> request;
	private SubQueryFilter subQueryFilter;
	private String loginInfo;
	private String callId;
	private boolean isSchedulerRequest;
	private int topologyId;
	private int phase;
	private DistributedComputingParams params;
	
	/**
	 * request must be non-empty, since iterator().next() throws NoSuchElementException on an empty
	 * collection.
	 */
	public AggregateExecutorTask(Collection<IQueryRequest> request, SubQueryFilter subQueryFilter, String loginInfo, int phase, DistributedComputingParams params) {
		this.request = request;
		this.subQueryFilter = subQueryFilter;
		this.loginInfo = loginInfo;
		this.callId = RubixThreadLocal.get().getTransactionId();
		this.isSchedulerRequest = Utility.isSchedulerQuery(request.iterator().next().getQueryRequestMode());
		this.topologyId = RubixDistribution.getInstance().getTopologyId();
		this.phase = phase;
		this.params = params;
	}
	
	/**
	 * Overrides the id captured at construction; execute waits for this id and re-checks it after
	 * computing.
	 */
	public void setTopologyId(int topologyId) {
		this.topologyId = topologyId;
	}
	
	public int getTopologyId() {
		return topologyId;
	}


	private AggregateTableData execute(boolean isCacheable) {
		try {
			LoggingInfoWrapper loggingInfoWrapper = new LoggingInfoWrapper();
			// Adds the node suffix only once, so rerunning on the same node keeps "tx1@n2" instead
			// of growing it.
			if(!callId.contains(RubixDistribution.getInstance().getNodeId())) {
				callId = callId + "@" + RubixDistribution.getInstance().getNodeId();
			}
			loggingInfoWrapper.setTransactionId(callId + "_");
			RubixThreadLocal.set(loggingInfoWrapper);
			HttpUtils.setLoginInfo(loginInfo);
			// Only the first request's lock flag is consulted for the cluster-state and topology
			// waits.
			boolean isLockAcquired = request.iterator().next().isLockAcquired();
			DataServiceUtil.isValidClusterState(this.isSchedulerRequest, isLockAcquired);
			DataServiceUtil.waitForTopologyId(topologyId, isLockAcquired);
			AggregateTableData tableData = null;
	
			// A cache miss is computed and stored only when isCacheable is true, which only phase
			// 1 passes.
			tableData = TopKCache.getInstance().get(request, subQueryFilter);
		
			if (tableData == null) {
				tableData = IntermediaryQueryExecutor.getInstance().computeAggregate(request, subQueryFilter);
				if (isCacheable) {
					TopKCache.getInstance().put(request, subQueryFilter,  tableData);
				}
			}
			DataServiceUtil.checkIfResponseOnSameToplogyId(topologyId);
		
			return tableData;
		} catch (Error e){
			Utility.throwIfRubixException(e);
			throw new RuntimeException(e);
		}
	}

	public AggregateExecutorTaskResponse call(){
		
		AggregateTableData tableData = null;
		try {
			switch (phase) {
			
				case 0: // the 0th phase with data to trim rows
					tableData = execute(false);
					return new AggregateExecutorTaskResponse(tableData);
	
				case 1: // the 1st phase with data to trim rows, and statistic data
					
					tableData = execute(true).copy(); // to prevent modifying cached value
					tableData.sort(-1, false);
					// Copied after sorting but before trimming, so it keeps every row, narrowed to
					// the dimension columns.
					AggregateTableData dimensionTableData = tableData.copy();
					dimensionTableData.retainColumns(tableData.getDimensions());
					
					Map<Integer, Double> stats = new HashMap<Integer, Double>();
					int i = 0;
					// Samples sorted values with a growing stride: every row below 100, then 100,
					// 130, ..., 970, then 1000, 1100 and so on. Each value must be a Double or the
					// cast fails.
					while (i < tableData.getNumberOfRows()) {
						Double val = (Double) tableData.getSortedValue(i);
						Double currentVal = stats.get(i);
						if (currentVal == null) {
							stats.put(i, val);
						}  else {
							stats.put(i, val + currentVal);
						}
					
						if (i < 100) {
							i += 1;
						}  else if (i < 1000) {
							i += 30;
						}  else {
							i += 100;
						}
					}
					// Trimming happens after sampling, so stats cover all rows while the returned
					// table holds at most params.getSize() rows.
					tableData.trimRecords(0, params.getSize(), false);
					return new AggregateExecutorTaskResponse(tableData, dimensionTableData, stats);
	
				case 2: // the 2nd phase with trimmed data (by first phase)
					tableData = execute(false).copy();
					// Keeps one row beyond the size; the guard stops Integer.MAX_VALUE + 1 from
					// overflowing to a negative limit.
					if(params.getSize() != Integer.MAX_VALUE)
						tableData.trimRecords(0, params.getSize() + 1, false);
					return new AggregateExecutorTaskResponse(tableData);
				case 3: // the 3rd phase with fast filter
					 tableData = execute(false).copy(); // to prevent modifying cached value
					// Only this phase tolerates a null params; phases 1 and 2 dereference it
					// directly.
					if(params != null && params.getSubQueryFilter() != null) {
						tableData.applyFastFilters(params.getSubQueryFilter());
					}
					return new AggregateExecutorTaskResponse(tableData);
				default:
					throw new IllegalStateException("only phases 0, 1, 2, 3 supported, not " + phase);
				}
		} catch (Error e){
			Utility.throwIfRubixException(e);
			throw new RuntimeException(e);
		}
	
	}
}
