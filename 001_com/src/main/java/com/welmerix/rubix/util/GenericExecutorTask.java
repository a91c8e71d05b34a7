/*
 * Runs one cluster operation on the local node and returns its result; the operation is picked by
 * the DistributedTaskType given at construction. The untyped value field carries the operation's
 * input, and call casts it to the shape each case expects, such as a nested availability map, a
 * key/value map, a Boolean or an Object[] of arguments. Most cases hand off to the singletons
 * RubixDistribution, RubixService, RebalanceTaskHandler or QueryRequestPrefetchTaskManager.
 * Because the class is Serializable, value is serialized along with the task, so it must itself be
 * serializable whenever the task is.
 */
package com.welmerix.rubix.util;

import com.welmerix.rubix.cache.DataStore;
import com.welmerix.rubix.cache.Interval;
import com.welmerix.rubix.configuration.RubixProperties;
import com.welmerix.rubix.core.distribution.RubixDistribution;
import com.welmerix.rubix.query.remote.flex.RubixService;
import com.welmerix.rubix.rebalance.NodeMemoryStats;
import com.welmerix.rubix.rebalance.RebalanceTaskHandler;
import com.welmerix.rubix.scheduler.QueryRequestPrefetchTaskManager;
import com.welmerix.rubix.sql.HSqlUtility;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.Callable;

import org.infinispan.remoting.transport.Address;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenericExecutorTask implements Callable<Object>, Serializable
{
    private static final long serialVersionUID = 6837939529821903605L;
    public static final Logger logger = LoggerFactory.getLogger(GenericExecutorTask.class);

    /**
     * Input payload for call. Its expected type depends on taskType, and a mismatch shows up as a
     * ClassCastException from the cast in that case.
     */
    private Object value;
    private DistributedTaskType taskType;

    public GenericExecutorTask(Object val, DistributedTaskType taskType)
    {
    	this.value = val;
    	this.taskType = taskType;
    }
    
    /**
     * Leaves value null, so this constructor suits only task types whose case never reads value,
     * such as GET_RR_CACHE or CLEAR_RR_CACHE.
     */
    public GenericExecutorTask(DistributedTaskType taskType)
    {
        this.taskType = taskType;
    }
    
    @SuppressWarnings("unchecked")
    public Object call()
    {
        try
        {
        // A null taskType makes this switch throw NullPointerException, which the Error handler
        // below does not intercept.
        switch(taskType)
        {
        case PUT_RUBIX_DATA_AVAILABILTY:

            // The same map is stored in the prefetch manager and, when the SQL server property is
            // on, also written to the rubix_data_availability table. The reply is this node's
            // address rather than a status.
            QueryRequestPrefetchTaskManager.getInstance().putBinClassToBinSourceToRubixAvailabiltyMap((Map<String, Map<String, Map<Long, Interval>>>)value);
            Map<String, Map<String, Map<Long, Interval>>> availabilityMap = (Map<String, Map<String, Map<Long, Interval>>>) value;
            
            if(RubixProperties.startSqlServer.getBooleanValue()){
                HSqlUtility.updateBinClassToBinSourceMap("rubix_data_availability",  availabilityMap);
            }
            logger.info("updated availability map " + value);
            return RubixDistribution.getInstance().getNodeAddress();

        case GET_RUBIX_DATA_AVAILABILTY:
            return QueryRequestPrefetchTaskManager.getInstance().getBinclassToBinSourceToRubixAvailability();
            
        case PUT_RR_CACHE:
            // The payload map must hold entries under "key" and "value"; a missing entry is passed
            // on as null.
            Map<Object, Object> map = (Map<Object, Object>)value;
            return RubixService.getInstance().putInLocal(map.get("key"),  map.get("value"));
        case GET_RR_CACHE:
			return RubixService.getInstance().getRRCache();

            //Purge memory related
		case REMOVE_RR_CACHE:
			// value is the key to remove; returning the node address tells the caller which node
			// ran the removal.
			RubixService.getInstance().removeInLocal(value);
			return RubixDistribution.getInstance().getNodeAddress();
		case CLEAR_RR_CACHE:
            return RubixService.getInstance().clearRRCacheLocal();
            
            //Segment Memory related
		case GET_SEGMENT_MEMORY_USAGE:
            return RubixDistribution.getInstance().getCurrentNodeSegmentMemoryDistribution();
            
		case PUT_SEGMENT_MEMORY_USAGE : 
            Map<Address, NodeMemoryStats> segmentMemoryMap = (Map<Address, NodeMemoryStats>) value;
            return RubixDistribution.getInstance().putSegmentMemoryDistribution(segmentMemoryMap);
            //rebalance
            
		case INVOKE_REBALANCER_TASK : 
            return RebalanceTaskHandler.getInstance().triggerRebalance((Boolean) value);
            
		case GET_CLUSTER_REBALANCE_LOCK : 
            return RubixDistribution.getInstance().getCurrentNodeRebalanceLock();
            
		case RELEASE_CLUSTER_REBALANCE_LOCK :
			return RubixDistribution.getInstance().releaseCurrentNodeRebalanceLock();
			
		case SAVE_REBALANCED_CONFIGURATION_IN_CLUSTER : 
            return RebalanceTaskHandler.getInstance().saveRebalancedConfigurationInStore(true);
            
		case INVOKE_PHYSICAL_CLUSTER_REBALANCE : 
            return RebalanceTaskHandler.getInstance().invokePhysicalClusterRebalance((Map) value);
		
		case GET_CLUSTER_VIEW_CHANGE_STATUS : 
            return RubixDistribution.getInstance().isSomeRubixOperationInProgress();
		
		case GET_CLUSTER_WIDE_SYSTEM_LOCK : 
			// Here, and for UPDATE_RETENTION_MAP and ASK_COORDINATOR_FOR_CLUSTER_WIDE_LOCK, the
			// Object[] payload is passed through unchanged as an argument array.
			return RubixDistribution.getInstance().getClusterWideSystemLock((Object[]) value);
		
		case RELEASE_CLUSTER_WIDE_SYSTEM_LOCK : 
			return RubixDistribution.getInstance().releaseClusterWideSystemLock();
		
		case GET_TIMESTAMPDETAIL_MAP :
		    return RubixDistribution.getInstance().getTimeStampDetailMap((DataStore) value);
			
		case UPDATE_RETENTION_MAP :
		    return RubixDistribution.getInstance().updateVariableRetentionMapAndEvictPoints((Object[]) value);
			
		case GET_RETENTION_MAPS :
		    return RubixDistribution.getInstance().getCacheToRetentionMap();
		    
		case DISABLE_CLUSTER_WRITE_QUERIES :
		    return RubixDistribution.getInstance().disableWriteRubixQueries();

		case ENABLE_CLUSTER_WRITE_QUERIES :
		    return RubixDistribution.getInstance().enableWriteRubixQueries();
		    
		case GET_CLUSTER_MOVE_LOCK :
		    return RubixDistribution.getInstance().getCurrentNodeMoveLock();

		case RELEASE_CLUSTER_MOVE_LOCK :
		    return RubixDistribution.getInstance().releaseCurrentNodeMoveLock();
		    
		case ASK_COORDINATOR_FOR_CLUSTER_WIDE_LOCK : 
			return RubixDistribution.getInstance().initiateClusterWideSystemLock((Object[])value);
			
		default :
		    // Reached for enum constants that have no case. The exception is a RuntimeException,
		    // so it leaves call untouched by the Error handler, as do runtime exceptions from the
		    // delegated methods.
		    throw new IllegalArgumentException("This " + taskType + " taskType is not supported. Make changes to support it");
		}
    } catch (Error e) {
        // Only Errors are caught here. Utility.throwIfRubixException gets the first chance to
        // rethrow, and if it returns, the Error is wrapped in a RuntimeException.
        Utility.throwIfRubixException(e);
        throw new RuntimeException(e);
    }
    }
}
