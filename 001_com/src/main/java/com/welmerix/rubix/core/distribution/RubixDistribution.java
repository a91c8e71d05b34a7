/*
 * Joins this JVM to an Infinispan cluster over a JGroups transport and coordinates the node's part
 * in it. The constructor validates cluster settings, builds a synchronously distributed cache and
 * a replicated cache, waits for the cluster to form and for this node to own segments, then
 * records the consistent hash it will serve from and clears the startup view-change flag. Several
 * AtomicBoolean flags (view change, rebalance, preload, initial fetch, shutdown, move, system
 * lock) act as node-local locks; the wait methods poll them, and request counters let lock holders
 * wait for in-flight work to drain. Segment and owner queries are answered from the last executed
 * consistent hash rather than the live topology, and tasks reach other nodes through the
 * distributed executor service.
 */
package com.welmerix.rubix.core.distribution;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.welmerix.jdbc.serversocket.RubixSqlConnectionManager;
import com.welmerix.rubix.cache.DataStore;
import com.welmerix.rubix.cache.Interval;
import com.welmerix.rubix.cache.RubixCacheFactory;
import com.welmerix.rubix.cache.TimeStampDetail;
import com.welmerix.rubix.cache.flash.FlashAllocationManager;
import com.welmerix.rubix.cache.sync.SegmentSyncManager;
import com.welmerix.rubix.configuration.ConfigFactory;
import com.welmerix.rubix.configuration.IGenericConfig;
import com.welmerix.rubix.configuration.RubixProperties;
import com.welmerix.rubix.core.CacheIdentifier;
import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.disk.RubixDiskStoreFacade;
import com.welmerix.rubix.exceptions.RubixExceptionConstants;
import com.welmerix.rubix.insta.InstaTaskExecutor;
import com.welmerix.rubix.logging.util.LoggingInfoWrapper;
import com.welmerix.rubix.logging.util.RubixThreadLocal;
import com.welmerix.rubix.query.SubQueryFilter;
import com.welmerix.rubix.query.remote.flex.RubixService;
import com.welmerix.rubix.rebalance.NodeMemoryStats;
import com.welmerix.rubix.rebalance.RebalanceTaskHandler;
import com.welmerix.rubix.rebalance.RubixRebalance;
import com.welmerix.rubix.scheduler.QueryRequestPrefetchTaskManager;
import com.welmerix.rubix.search.ISearchService;
import com.welmerix.rubix.search.Operator;
import com.welmerix.rubix.search.SearchCriteria;
import com.welmerix.rubix.search.SearchCriterion;
import com.welmerix.rubix.search.SearchRequest;
import com.welmerix.rubix.search.SearchResponse;
import com.welmerix.rubix.threads.NamedThreadPoolFactory;
import com.welmerix.rubix.util.DistributedTaskType;
import com.welmerix.rubix.util.GenericExecutorTask;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.commons.collections.BidiMap;
import org.infinispan.AdvancedCache;
import org.infinispan.configuration.cache.CacheMode;
import org.infinispan.configuration.cache.Configuration;
import org.infinispan.configuration.cache.ConfigurationBuilder;
import org.infinispan.configuration.global.GlobalConfiguration;
import org.infinispan.configuration.global.GlobalConfigurationBuilder;
import org.infinispan.distexec.DefaultExecutorService;
import org.infinispan.distexec.DistributedExecutorService;
import org.infinispan.distexec.DistributedTask;
import org.infinispan.distexec.DistributedTaskBuilder;
import org.infinispan.distribution.DistributionManager;
import org.infinispan.distribution.ch.ConsistentHash;
import org.infinispan.distribution.ch.ConsistentHashFactory;
import org.infinispan.eviction.EvictionStrategy;
import org.infinispan.manager.DefaultCacheManager;
import org.infinispan.manager.EmbeddedCacheManager;
import org.infinispan.notifications.cachelistener.CacheNotifier;
import org.infinispan.notifications.cachemanagerlistener.CacheManagerNotifier;
import org.infinispan.remoting.transport.Address;
import org.infinispan.remoting.transport.Transport;
import org.infinispan.remoting.transport.jgroups.JGroupsAddress;
import org.infinispan.remoting.transport.jgroups.JGroupsTransport;
import org.infinispan.statetransfer.StateTransferManager;
import org.infinispan.topology.CacheTopology;
import org.infinispan.transaction.TransactionMode;
import org.infinispan.util.Util;
import org.jgroups.Event;
import org.jgroups.stack.IpAddress;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rubix.exception.RubixException;

import util.log.LoggerUtils;

/**
 * Holds both per-instance state and static state (system lock flag, memory distribution,
 * rebalanced hash for the factory, affinity switch, node identifier); the constructor resets the
 * static fields, so each new instance overwrites what an earlier one set.
 */
public class RubixDistribution {
    


    private static Logger logger = LoggerFactory.getLogger(RubixDistribution.class);

	/**
	 * Names under which the two cache configurations are defined on the cache manager; the
	 * distributed name is also built into the JMX domain of the global configuration.
	 */
	public static final String DEFAULT_DISTRIBUTED_CACHE_NAME = "__default_distributed_cache";
	public static final String REPLICATED_SYNC_CACHE_NAME = "__replicated_sync_cache";
	/**
	 * Keys in the replicated cache for the two bin-class maps; the getters poll these keys until
	 * the coordinator has written a value.
	 */
	public static final String BIN_CLASS_TO_BIN_SOURCE_MAP_ACTUAL_TIME = "binClassToBinSourceMapActualTime";
	public static final String BIN_CLASS_TO_BIN_SOURCE_MAP_JOB_TIME = "binClassToBinSourceMapJobTime";
	/**
	 * Key for the id-name bidirectional map; the size key below holds the per-class size map. Each
	 * has a putIfAbsent variant that keeps an existing value and a put variant that overwrites it.
	 */
	public static final String ID_NAME_BI_MAP_KEY = "idNameBiMapKey";
	public static final String ID_NAME_BI_MAP_SIZE_KEY = "idNameBiMapSizeKey";

	/**
	 * Registered by the constructor as a JVM shutdown hook; it stops the cache manager once and
	 * nulls the field, so a later run finds nothing to stop.
	 */
	public class RubixDistributionShutdownHook extends Thread {

		public RubixDistributionShutdownHook() {
			setName("RubixDistributionShutdownHook-" + getId());
		}

		@Override
		public void start() {

			// Forces the hook thread to be non-daemon just before it starts.
			setDaemon(false);
			super.start();
		};

		@Override
		public void run() {

			Logger log = LoggerFactory.getLogger(getClass());

			if (distributedCacheManager != null) {
				synchronized (distributedCacheManager) {
					// Checked again inside the monitor because another thread may have stopped and
					// cleared the manager between the first check and taking the lock.
					if (distributedCacheManager != null) {
						log.info("Shutting down RubixDistribution");
						distributedCacheManager.stop();
						distributedCacheManager = null;
					}
				}
			}
		}
	}

	// keys of the localSegments map
	private static final Integer PRIMARY_SEGMENT_KEY = 0;
	/**
	 * PRIMARY_SEGMENT_KEY maps to the segments this node primarily owns and All_SEGMENT_KEY to
	 * every segment it owns, backups included; both are written only by setLastExecutedState.
	 */
	private static final Integer All_SEGMENT_KEY = 1;

	private ISearchService searchService;

	/**
	 * DIST_SYNC cache that supplies the RPC manager, distribution manager and component registry
	 * used throughout, and the cache the executor service runs tasks against.
	 */
	protected AdvancedCache<Object, Object> defaultDistributedCache;
	/**
	 * REPL_SYNC cache holding the cluster-wide shared maps stored under the key constants.
	 */
	private AdvancedCache<Object, Object> replicatedCache;
	private EmbeddedCacheManager distributedCacheManager;
	private DistributedExecutorService distributedExecutorService;
	/**
	 * Sequence for prefetch logging ids; the first id handed out is 1.
	 */
	private AtomicInteger counter = new AtomicInteger(1);
    /**
     * The view-change flag starts true in the constructor, so rebalance, move and rehash waits
     * treat the node as busy until the first view is recorded.
     */
    private AtomicBoolean isRubixClusterViewChangeInProgress;
    private AtomicBoolean isRubixClusterShutdownInProgress;
    private AtomicBoolean isRubixCachePreloadInProgress;
    private AtomicBoolean isRubixClusterRebalanceInProgress;
    private AtomicBoolean isInitalDataFetchPending;
    private AtomicBoolean isBinReplayMoveInProgress;
    /**
     * Recorded cluster view; also the monitor that serialises view updates, rebalance completion
     * and reads of the view.
     */
    private List<Address> currentMembers;
    private Map<Integer , Set<Integer>> localSegments ;
	private AtomicBoolean rubixViewChangeListenerDisabled;
	/**
	 * Static, so there is one cluster-wide system lock flag per JVM, shared by every instance;
	 * clusterLockObject serialises lock initiation on this node.
	 */
	private static AtomicBoolean isSystemLockHeld;
	private static Object clusterLockObject = new Object();

    /**
     * Counts of requests in flight; waitForRequestsToComplete and waitForSearchRequestsToComplete
     * treat work as drained only when the count is exactly zero.
     */
    private AtomicInteger rubixRequestCounter;
    private AtomicInteger rubixSearchRequestCounter;
	/**
	 * Count of one, released once cache preload has finished or been skipped.
	 */
	private CountDownLatch schedulerLatch;

    /**
     * Member address to IP, filled by populateIpAddressMap; every IP lookup for a segment owner
     * reads from here only, so a member without an entry is silently left out of IP-keyed results.
     */
    private Map<Address , InetAddress> nodeToIpAddressMapping;

    /**
     * Starts at -1; setTopologyId only ever raises it.
     */
    private volatile int topologyId;
    /**
     * Deep copy of the consistent hash captured when a view change or rebalance finished; segment
     * and owner queries use this snapshot, not the live topology.
     */
    private volatile ConsistentHash lastExecutedInfinispanConsistentHash;
    private SegmentSyncManager syncManager;
    private AtomicBoolean rubixWriteQueriesDisabled;
    /**
     * Static map whose contents putSegmentMemoryDistribution replaces as a whole.
     */
    private static volatile Map<Address, NodeMemoryStats> nodeMemoryDistribution;
    private volatile ConsistentHash rebalancedConsistentHash;
    /**
     * Static copy of the rebalanced hash, readable through the static getter without an instance.
     */
    private static ConsistentHash rebalancedConsistentHashForFactory;
    ConsistentHashFactory consistentHashFactory;
    /**
     * Static switch turned on once a rebalanced hash has been loaded from disk; the constructor
     * resets it to false.
     */
    private static Boolean useRebalancedAffinity;
    /** This node's node.unique.identifier, held here for the whole JVM. */
    private static volatile String nodeUniqueIdentifier;


    /**
     * Registers three MBeans on the platform MBean server when the class loads; any failure,
     * including a name clash, is only logged, so class loading still succeeds.
     */
    static
    {

        RubixShutdown mbean = new RubixShutdown();
        RubixRebalance rebalanceMBean = new RubixRebalance();
        RubixDistributionStats distributionStats = new RubixDistributionStats();
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        try {
			ObjectName name = new ObjectName("com.welmerix.rubix.core.distribution:type=RubixGracefulShutdownMBean");
			mbs.registerMBean(mbean, name);
			name = new ObjectName("com.welmerix.rubix.rebalance:type=RubixRebalanceMBean");
			mbs.registerMBean(rebalanceMBean, name);
			name = new ObjectName("com.welmerix.rubix.core.distribution:type=RubixDistributionStatsMBean");
			mbs.registerMBean(distributionStats, name);
		} catch (Throwable t) {
            logger.error(t.getMessage(), t);
        }
    }

    public RubixDistribution(final ISearchService iSearchService, SegmentSyncManager isyncManager)
	{
		// Copies this node's identifier into the static field each time an instance is built.
		nodeUniqueIdentifier = RubixProperties.NODE_UNIQUE_IDENTIFIER
				.getValue();
		// View change, preload and initial fetch start as in progress; InitializeCluster,
		// cachePreload, fetchCacheData and the final view-change step clear them later.
		isRubixClusterViewChangeInProgress = new AtomicBoolean(true);
        isRubixClusterShutdownInProgress = new AtomicBoolean(false);
        rubixViewChangeListenerDisabled = new AtomicBoolean(false);
        isRubixCachePreloadInProgress = new AtomicBoolean(true);
        isRubixClusterRebalanceInProgress = new AtomicBoolean(false);	
        isSystemLockHeld = new AtomicBoolean(false);
        isInitalDataFetchPending = new AtomicBoolean(true);
        isBinReplayMoveInProgress = new AtomicBoolean(false);
		rubixWriteQueriesDisabled = new AtomicBoolean(false);
		this.schedulerLatch = new CountDownLatch(1);
		this.rubixRequestCounter = new AtomicInteger(0);
        this.rubixSearchRequestCounter = new AtomicInteger(0);
        this.currentMembers = new ArrayList<Address>();
        this.localSegments = new ConcurrentHashMap<Integer, Set<Integer>>();
        this.nodeToIpAddressMapping =  new ConcurrentHashMap<Address, InetAddress>();
        topologyId = -1;
        nodeMemoryDistribution = new HashMap<Address, NodeMemoryStats>();
        setUseRebalancedAffinity(false);
        setLastExecutedInfinispanConsistentHash(null);
        setRebalancedConsistentHash(null);
		this.searchService = iSearchService;
        this.syncManager = isyncManager;
        GlobalConfigurationBuilder globalConfigurationBuilder = new GlobalConfigurationBuilder();
        Transport transport = null;

		// Read once here and passed to InitializeCluster and the sync setup below.
		boolean isDiskStoreEnabled = RubixProperties.CachePersistToDisk
				.getBooleanValue();

		// checkConfiguration may rewrite the NumOwners property, so it must run before numOwners
		// is read for the cache configuration below; it may also exit the JVM when disk
		// persistence is on and the SAN is not mounted.
		checkConfiguration();

        // Registers the externalizer so the custom consistent hash factory can be serialised
        // between nodes.
        globalConfigurationBuilder.serialization().addAdvancedExternalizer(new RubixConsistentHashFactory.Externalizer());
        // The transport class is loaded by name through the thread's context class loader.
        transport = ((Transport) Util
				.getInstance("com.welmerix.rubix.core.distribution.RubixJGroupsTransport",
						Thread.currentThread().getContextClassLoader()));
		this.consistentHashFactory = new RubixConsistentHashFactory();
		globalConfigurationBuilder
				.transport()
				.transport(transport)
				.clusterName(RubixProperties.ClusterName.getValue())
				.addProperty(
						"configurationFile",
						RubixProperties.JGroupsConfigFile
								.getValue())
				.globalJmxStatistics().jmxDomain(
						"org.infinispan.type=CacheManager,name="
								+ DEFAULT_DISTRIBUTED_CACHE_NAME);

		GlobalConfiguration globalConfig = globalConfigurationBuilder.build();
		ConfigurationBuilder cb = new ConfigurationBuilder();

		// DIST_SYNC with segment and owner counts from properties and the custom hash factory,
		// LIRS eviction capped at RRCacheEvictionCount plus one entries, no transactions, no
		// in-memory state fetch on join, no wait for initial transfer, and ClusterRequestTimeout
		// as the replication timeout.
		Configuration c = cb
				.clustering()
				.cacheMode(CacheMode.DIST_SYNC)
				.hash()
				.numSegments(RubixProperties.NumSegments.getIntValue())
				.numOwners(RubixProperties.NumOwners.getIntValue())
				.consistentHashFactory(consistentHashFactory)
				.eviction()
				.maxEntries(RubixProperties.RRCacheEvictionCount.getIntValue() + 1)
				.strategy(EvictionStrategy.LIRS)
				.transaction()
				.transactionMode(TransactionMode.NON_TRANSACTIONAL)
				.locking().useLockStriping(false).jmxStatistics().clustering()
				.stateTransfer().fetchInMemoryState(false)
				.awaitInitialTransfer(false).sync()
				.replTimeout(RubixProperties.ClusterRequestTimeout.getLongValue())
				.build();

		distributedCacheManager = new DefaultCacheManager(globalConfig, c);

		// The replicated cache configuration must be defined before createInfiniSpanCaches asks
		// for that cache by name.
		defineBinClassToBinSourceCache();

		distributedCacheManager.defineConfiguration(
				DEFAULT_DISTRIBUTED_CACHE_NAME, c);

		createInfiniSpanCaches();

		// Tasks run against the distributed cache, with local execution on a fixed pool of
		// AggregateThreadPoolSize threads.
		distributedExecutorService = new DefaultExecutorService(
				defaultDistributedCache,
				Executors.newFixedThreadPool(
						RubixProperties.AggregateThreadPoolSize.getIntValue(),
						new NamedThreadPoolFactory("RubixLocalThread")));

		Runtime.getRuntime().addShutdownHook(new RubixDistributionShutdownHook());
        // Kept disabled through the rest of startup and enabled again near the end of the
        // constructor.
        disableRubixViewChangeListener();
        // Runs before the cluster-size wait; failures are only logged, so startup continues
        // without a rebalanced hash.
        syncRebalancedConfigurationFromPeer(syncManager);
		// Construction fails if MinClusterSize members are not seen within the configured check
		// budget.
		if (!waitForClusterToForm()) {
			throw new IllegalStateException(
					"Error forming cluster, check the log");
		}
        waitForStableCluster();
        CacheTopology cacheTopology = getCacheTopology();
        // Polls every 2 seconds until the read consistent hash has at least MinClusterSize members
        // and includes this node; an interrupt only triggers an immediate re-read.
        while(cacheTopology.getReadConsistentHash().getMembers().size() < RubixProperties.MinClusterSize.getIntValue() || !cacheTopology.getReadConsistentHash().getMembers().contains(getNodeAddress())) {
        logger.info("Waiting for local node to be assigned segments, members are {}", cacheTopology.getReadConsistentHash().getMembers());
        try {
			Thread.sleep(2000);
			cacheTopology = getCacheTopology();
		} catch (InterruptedException e) {
			cacheTopology = getCacheTopology();
		}
		}
		
		
        ((CacheNotifier)defaultDistributedCache.getComponentRegistry().getComponent(CacheNotifier.class)).addListener(new ViewChangeListener());
        ((CacheManagerNotifier)defaultDistributedCache.getComponentRegistry().getComponent(CacheManagerNotifier.class)).addListener(new ViewChangeListener());
        
        // Clears the preload and initial-fetch flags for configurations that skip those steps.
        InitializeCluster(schedulerLatch,isDiskStoreEnabled);
        cacheTopology = getCacheTopology();
        // Seeds the topology executor with the current id, which hasTopologyChanged later compares
        // lock requests against.
        TopologyChangeEventExecutor.getInstance().setMaxTopologyId(cacheTopology.getTopologyId());
        if (isDiskStoreEnabled) {
            int minClusterSize = RubixProperties.MinClusterSize.getIntValue();
            if (getMembers().size() >= minClusterSize) {
                // Must precede getBackupNodesforPrimarySegments, which resolves owners through
                // nodeToIpAddressMapping and drops any owner with no entry.
                populateIpAddressMap();
                syncManager.setSyncManager(getBackupNodesforPrimarySegments(cacheTopology.getReadConsistentHash()),
                        getLocalIpAddress(), getMembers().size());
            }
            syncManager.startExtraSegmentDeletionTask();
        }
        syncManager.startTuplesUpdateTask();
        // Filled from the live membership, so the call at the end of the constructor compares
        // equal lists and, when there are at least MinClusterSize members, records the hash and
        // clears the view-change flag.
        currentMembers.addAll(getMembers());
        setTopologyId(cacheTopology.getTopologyId());
        if (!isCoordinator()) {
            // Only non-coordinators pull retention maps; a failure there throws and aborts
            // construction.
            syncRetentionMapFromCoordinator();
        }
        enableRubixViewChangeListener();

        putRubixClusterViewChangeToFinish(currentMembers,cacheTopology.getReadConsistentHash());
	}
	public void putIdNameMapInReplicatedCacheIfAbsent(Map<Class<?>, Map<Object, BidiMap>> nameIdMap) {
		replicatedCache.putIfAbsent(ID_NAME_BI_MAP_KEY, nameIdMap);
	}
	
	public void putIdNameMapInReplicatedCache(Map<Class<?>, Map<Object, BidiMap>> nameIdMap) {
		replicatedCache.put(ID_NAME_BI_MAP_KEY, nameIdMap);
	}
	
	public Map<Class<?>, Map<Object, BidiMap>> getIdNameMapFromReplicatedCache() {
		// Unchecked cast of whatever is stored; returns null if nothing has been stored yet.
		return (Map<Class<?>, Map<Object, BidiMap>>) replicatedCache.get(ID_NAME_BI_MAP_KEY);
	}

	public void putIdNameSizeMapInReplicatedCacheIfAbsent(
			Map<Class<?>, Map<Object, Long>> nameIdSizeMap) {
		replicatedCache.putIfAbsent(ID_NAME_BI_MAP_SIZE_KEY, nameIdSizeMap);
	}
	
	public void putIdNameSizeMapInReplicatedCache(
			Map<Class<?>, Map<Object, Long>> nameIdSizeMap) {
		replicatedCache.put(ID_NAME_BI_MAP_SIZE_KEY, nameIdSizeMap);
	}

	public Map<Class<?>, Map<Object, Long>> getIdNameSizeMapFromReplicatedCache() {
		return (Map<Class<?>, Map<Object, Long>>) replicatedCache.get(ID_NAME_BI_MAP_SIZE_KEY);
	}

	/**
	 * Runs a GET_RETENTION_MAPS task on the coordinator and blocks on its future; any failure is
	 * logged and rethrown as an IllegalStateException carrying only a message.
	 */
	public void syncRetentionMapFromCoordinator()
	{
		try{
			GenericExecutorTask syncRetentionMapFromCoordinatorTask = new GenericExecutorTask(
					DistributedTaskType.GET_RETENTION_MAPS);
			Future<Object> result = distributedExecutorService.submit(
					getCoordinator(), syncRetentionMapFromCoordinatorTask);

			Map<CacheIdentifier, Map<DataStore, SortedMap<Long, Integer>>> retentionMap = (Map<CacheIdentifier, Map<DataStore, SortedMap<Long, Integer>>>) result.get();
			RubixCacheFactory.updateRetentionMapForCaches(retentionMap);
			
		} catch(Throwable t){
		    LoggerUtils.printStackTraceInError(logger, t);
			throw new IllegalStateException("Couldnt get the retention map from coordinator!");
		}
		
	}

    /**
     * Resolves the coordinator and local IPs with up to 10 JGroups lookups each (2 seconds apart),
     * asks the sync manager to copy the two named files from the coordinator, then loads them from
     * disk.
     */
    private void syncRebalancedConfigurationFromPeer(SegmentSyncManager syncManager) {
        try
        {
            List<String> fileList = new LinkedList<String>();
            fileList.add("RebalancedConfigState");
            fileList.add("RebalancedConfigState_Meta");

            List<InetAddress> coordinator = new LinkedList<InetAddress>();
            coordinator.add(getIpAddressFromJgroups(getCoordinator(), 10));

            syncManager.syncRebalancedConfigurationWithCoordinator(coordinator, getIpAddressFromJgroups(getNodeAddress(), 10), true, fileList);

            setRebalancedConsistentHashFromDisk();
        }
        catch (Exception e)
        {
            logger.error("Exception recieved while syncing RebalancedConfigurationFrom Peer" , e );
        }
    }


    /**
     * Element 0 of the stored result holds per-segment JGroups owner lists and element 1 the node
     * stats; a null result changes nothing. On success the hash goes to both the static factory
     * field and the instance field, the stats are recorded, and rebalanced affinity is turned on.
     * Exceptions are logged as warnings.
     */
    public void setRebalancedConsistentHashFromDisk()
    {
        try
        {
            List<Object> result = RubixDiskStoreFacade.readRebalancedConfiguration();

            if(result != null)
            {
                List<org.jgroups.Address>[] segmentOwnersJGroups = (List<org.jgroups.Address>[]) result.get(0);
                List<Address>[] segmentOwners = RebalanceTaskHandler.convertToInfinispanAddress(segmentOwnersJGroups);

                RubixConsistentHashFactory consistentHashFactory = (RubixConsistentHashFactory) this.consistentHashFactory;

                // Builds a fresh hash from the converted per-segment owner array.
                ConsistentHash rebalancedConsistentHash = RubixConsistentHashFactory.getNewConsistentHashCopy(segmentOwners);

                setRebalancedConsistentHashForFactory(rebalancedConsistentHash);
                setRebalancedConsistentHash(rebalancedConsistentHash);

                List<NodeMemoryStats> rebalancedNodeStats = (List<NodeMemoryStats>)result.get(1);

                Map<Address, NodeMemoryStats> rebalancedNodeStatsMap = new HashMap<Address, NodeMemoryStats>();

                // Keyed by node address; a later stat with the same address replaces an earlier
                // one.
                for(NodeMemoryStats curNode : rebalancedNodeStats)
                {
                    rebalancedNodeStatsMap.put(curNode.getNodeAddress(), curNode);
                }

                putSegmentMemoryDistribution(rebalancedNodeStatsMap);
                setUseRebalancedAffinity(true);

            }
        }
        catch (Exception e)
        {
            logger.warn("Exception recieved while setting Rebalanced Consistent Hash From Disk with error message "
					, e);

        }
    }

	/**
	 * Only with disk persistence. Holds the cache-and-flush write lock for the whole fetch, so
	 * everything that takes that lock waits. The initial-fetch flag is true afterwards whether
	 * this CAS set it or it was still set from construction.
	 */
	public void fetchCacheData() {
		if (RubixProperties.CachePersistToDisk.getBooleanValue()) {
			RubixCacheFactory.getCacheAndFlushLock().writeLock()
					.lock();
			try {
				putInitialDataFetchInProgress();
				Set<Integer> segmentsToFetch = getSegmentsForNode();
				// Integer.MAX_VALUE is added to the set of this node's segments before the fetch;
				// a separate call below uses Integer.MAX_VALUE-1.
				segmentsToFetch.add(Integer.MAX_VALUE);
				logger.info("fetching data for segments {}", segmentsToFetch);
				syncManager
						.fetchDataFromRemoteNode(getMembersInetAddress(),
								segmentsToFetch, getLocalIpAddress(), lastExecutedInfinispanConsistentHash, getNodeToIpAddressMapping());
				syncManager
						.fetchCacheObjectsFromRemoteNode(getMembersInetAddress(), Integer.MAX_VALUE-1, getLocalIpAddress());
			} finally {
				// Runs even if a fetch throws, so the flag and the write lock are always released.
				putInitialDataFetchToFinish();
				RubixCacheFactory.getCacheAndFlushLock().writeLock()
						.unlock();
			}
		}
	}
    
    
    /**
     * Reads the topology through reflection on the private stateTransferManager field of the
     * distribution manager implementation; returns null, after logging, when the field is missing
     * or inaccessible.
     */
    private CacheTopology getCacheTopology(){
        DistributionManager distributionManager = defaultDistributedCache.getDistributionManager();
        try {
			Field field = distributionManager.getClass().getDeclaredField("stateTransferManager");
			field.setAccessible(true);
			StateTransferManager stateTransferManager = (StateTransferManager)field.get(distributionManager);
			return stateTransferManager.getCacheTopology();
		} catch (SecurityException e) {
			logger.error("", e);
			return null;
		} catch (NoSuchFieldException e) {
			logger.error("", e);
			return null;
		} catch (IllegalAccessException e) {
			logger.error("", e);
			return null;
		}
        
    }

    /**
     * Drops entries for addresses that are no longer members, then resolves each new member with
     * unbounded retry, so a member whose physical address never resolves blocks the caller.
     * Existing entries are not re-resolved.
     */
    private void populateIpAddressMap()
    {
        List<Address> list = getMembers();

        nodeToIpAddressMapping.keySet().retainAll(list);

        for(Address add : list)
        {
            if(!nodeToIpAddressMapping.containsKey(add))
            {
                InetAddress ipAddress = getIpAddressFromJgroups(add,Integer.MAX_VALUE);
                nodeToIpAddressMapping.put(add, ipAddress);
            }
        }
    }

    public ConsistentHashFactory getConsistentHashFactory() {
        return consistentHashFactory;
    }
    
    /**
     * Inverts the mapping; if two addresses share an IP, whichever is iterated later wins.
     */
    public Map<InetAddress, Address> getIpAddressToNodeAddressMap() {
        Map<InetAddress, Address> map = new HashMap<InetAddress, Address>();
        for(Map.Entry<Address,InetAddress> entry : nodeToIpAddressMapping.entrySet()) {
        	map.put(entry.getValue(), entry.getKey());
        }
        return map;
    }

    /**
     * Static validation run by the constructor. With persistence on and no SAN mounted it logs,
     * sleeps 30 seconds and exits the JVM with status 0. It then requires maxClusterSize to equal
     * minClusterSize plus numOwners minus 1; for example min 3 and owners 2 need max 4.
     */
    public static void checkConfiguration() {

		int minClusterSize = RubixProperties.MinClusterSize.getIntValue();
		int maxClusterSize = RubixProperties.MaxClusterSize.getIntValue();
		int numOwners = RubixProperties.NumOwners.getIntValue();

		if (RubixProperties.CachePersistToDisk.getBooleanValue()) {

            if (!RubixDiskStoreFacade.isSANMounted()) {
                logger.error("Disk Store is enabled, but SAN is not mounted. Please make sure SAN is mounted and than start rubix again");
                try
                {
                    Thread.sleep(30000);
                }
                catch (InterruptedException e) {}
                System.exit(0);
            }
		} 

		String clusterMembersIdentifiers = RubixProperties.MAX_CLUSTER_MEMBERS.getValue();
		// A single-node cluster still using the default identifier uses the host name as its
		// member list.
		if(RubixProperties.MaxClusterSize.getIntValue() == 1&& clusterMembersIdentifiers.equals(RubixAddressGenerator.DEFAULT_UNIQUE_IDENTIFIER) ){
		    clusterMembersIdentifiers = RubixAddressGenerator.getHostName();
		}
		StringTokenizer tok = new StringTokenizer(clusterMembersIdentifiers,";");
		String uniqueIdentifier = RubixProperties.NODE_UNIQUE_IDENTIFIER
				.getValue();
		if (uniqueIdentifier.equals(RubixAddressGenerator.DEFAULT_UNIQUE_IDENTIFIER)) {
		    uniqueIdentifier = RubixAddressGenerator.getHostName(); 
		}

		// On a mismatch with persistence it throws; without persistence it recomputes owners as
		// max minus min plus 1 and writes that back, e.g. max 5 and min 3 give 3 owners. The
		// member-count check sits in the else, so it runs only when the sizes agree.
		if(maxClusterSize != minClusterSize + numOwners - 1)
        {
            if(RubixProperties.CachePersistToDisk.getBooleanValue()) {
		        throw new IllegalStateException(
					        "MaxCluster size should be equal to sum of minCluster Size and numOwner minus 1");
            }
            else {
                logger.warn("MaxCluster size {} should be 1 less than sum of minCluster Size {} and numOwner {}", maxClusterSize,minClusterSize,numOwners);
                numOwners = maxClusterSize - minClusterSize + 1;
                RubixProperties.NumOwners.setValue(String.valueOf(numOwners));
            }
        }
        else
         if (tok.countTokens() != maxClusterSize) {
			throw new IllegalStateException("max.cluster.members should have "
					+ maxClusterSize + " members");
		}

		// Identifiers must be unique and must include this node's identifier, or the host name
		// when the default is configured.
		List<String> identifierList = new ArrayList<String>();
		boolean isIdentfierPresent = false;
		while (tok.hasMoreTokens()) {
			String identifier = tok.nextToken();
			if (identifierList.contains(identifier))
				throw new IllegalStateException(
						"duplicate identifers mentioned in max.cluster.members "
								+ clusterMembersIdentifiers);
			if (identifier.equals(uniqueIdentifier))
				isIdentfierPresent = true;
			identifierList.add(identifier);
		}
		if (!isIdentfierPresent)
			throw new IllegalStateException("node.unique.identifier "
					+ uniqueIdentifier + " not present in max.cluster.members "
					+ clusterMembersIdentifiers);

        // The SQL connection manager starts as part of this check when the property is set.
        if(RubixProperties.startSqlServer.getBooleanValue())
            RubixSqlConnectionManager.startSqlConnectionManager();

	}

	/**
	 * Retries every 2 seconds without limit until both caches are obtained; if the replicated
	 * cache succeeds and the distributed one fails, both are fetched again on the next pass.
	 */
	private void createInfiniSpanCaches() {
		boolean created = false;
		while (!created) {
			try {
				replicatedCache = distributedCacheManager.getCache(
						REPLICATED_SYNC_CACHE_NAME).getAdvancedCache();
				defaultDistributedCache = distributedCacheManager.getCache(
						DEFAULT_DISTRIBUTED_CACHE_NAME).getAdvancedCache();
				created = true;

			} catch (Exception e) {
				logger.warn(
						"Got exception while initilazing infinispan cache, retrying",
						e);
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e1) {

				}
			}
		}
	}

	private void defineBinClassToBinSourceCache() {
		ConfigurationBuilder cb = new ConfigurationBuilder();

		// REPL_SYNC with a segment count equal to MaxClusterSize, synchronous replication using
		// ClusterRequestTimeout, and no wait for initial state transfer.
		Configuration c = cb.clustering().cacheMode(CacheMode.REPL_SYNC).hash()
				.numSegments(RubixProperties.MaxClusterSize.getIntValue())
				.locking().useLockStriping(false).jmxStatistics().clustering()
				.sync().replTimeout(RubixProperties.ClusterRequestTimeout.getLongValue()).clustering().stateTransfer()
				.awaitInitialTransfer(false).build();

		distributedCacheManager
				.defineConfiguration(REPLICATED_SYNC_CACHE_NAME, c);
	}

	public Transport getTransPort() {

		return distributedCacheManager.getTransport();
	}

	public Address getNodeAddress() {
		return defaultDistributedCache.getRpcManager().getAddress();
	}

	public String getNodeId() {
		// String form of the node address, used to build prefetch logging ids.
		return defaultDistributedCache.getRpcManager().getAddress().toString();
	}

	public List<Address> getMembers() {
		return distributedCacheManager.getMembers();
	}

    public List<InetAddress> getMembersInetAddress() {
        return getMembersInetAddress(getMembers());
    }

    /**
     * Members without a mapping are skipped, so the list can be shorter than members; order
     * follows the members list.
     */
    public List<InetAddress> getMembersInetAddress(List<Address> members) {

        List<InetAddress> membersInetAddress = new LinkedList<InetAddress>();
        for (Address member : members) {
            InetAddress ipAddress = getIpAddress(member);
            if(ipAddress != null) {
                membersInetAddress.add(ipAddress);
            }
        }
        return (membersInetAddress);
    }

    public Map<Address, InetAddress> getNodeToIpAddressMapping() {
        return nodeToIpAddressMapping;
    }

	public boolean isCoordinator() {
		// True only when the manager's coordinator equals this node's RPC address.
		return distributedCacheManager.getCoordinator()
				.equals(getNodeAddress());
	}

	public Address getCoordinator() {
		return distributedCacheManager.getCoordinator();
	}

	public CountDownLatch getCountDownLatch() {
		return schedulerLatch;
	}

	/**
	 * Sleeps before each check, so even an already formed cluster costs one interval. Total wait
	 * is up to checkCount times checkInterval ms, e.g. 12 checks of 5000 ms wait 60 seconds. An
	 * interrupt restores the interrupt flag and the loop carries on.
	 */
	public boolean waitForClusterToForm() {
		Transport transport = defaultDistributedCache.getRpcManager()
				.getTransport();
		int clusterSize = RubixProperties.MinClusterSize.getIntValue();
		int checkInterval = RubixProperties.ClusterCheckInterval.getIntValue();
		int checkCount = RubixProperties.ClusterCheckCount.getIntValue();
		int membersCount = 1;

		for (int i = 0; i < checkCount; i++) {
			try {
				Thread.sleep(checkInterval);
			} catch (InterruptedException e) {

				Thread.currentThread().interrupt();
			}
			membersCount = transport.getMembers().size();
			if (membersCount >= clusterSize) {
				logger.info("Cluster of size {} formed successfully!",
						membersCount);
				return true;
			}
		}
		logger.error("Cluster failed to form!. Got {} members", membersCount);
		return false;
	}

	/**
	 * Resolves through ConfigFactory and requests the FlashAllocationManager bean before returning
	 * this one.
	 */
	public static RubixDistribution getInstance() {
        ConfigFactory.getInstance().getBean(FlashAllocationManager.class);
		return ConfigFactory.getInstance().getBean(
				RubixDistribution.class);
	}

	/**
	 * Answers only while a rebalance is in progress and no view change is; otherwise null. Each
	 * local primary segment gets its memory-plus-flash size, and extra memory is used heap in MB
	 * minus the stats' used sum, floored at 0: total 4096 MB, free 1024 MB and a sum of 2500 give
	 * 572.
	 */
	public NodeMemoryStats getCurrentNodeSegmentMemoryDistribution() {
        if(!isRubixClusterViewChangeInProgress() && isRubixClusterRebalanceInProgress())
        {

            Map<Integer, Long> segmentMemoryMap = new HashMap<Integer, Long>();
            logger.info("Getting SegmentMemoryDistribution for segments = " + getLocalPrimarySegments());
            for(Integer segmentId : getLocalPrimarySegments()) {
                Long segmentSize = RubixCacheFactory.getSegmentMemAndFlashSize(segmentId).longValue();
                segmentMemoryMap.put(segmentId, segmentSize);
            }

            NodeMemoryStats result = new NodeMemoryStats(segmentMemoryMap, 0l);

            long extraMemory = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024 / 1024 - result.getUsedMemorySum();
            extraMemory = Math.max(extraMemory, 0);

            result.setToBeIgnoredExtraMemoryWhileRebalancing(extraMemory);

            logger.info("MaxMemory = " +  (Runtime.getRuntime().maxMemory() / 1024 / 1024) + " FreeMemory = " + (Runtime.getRuntime().freeMemory() / 1024 / 1024) + " TotalMemory = " + (Runtime.getRuntime().totalMemory() / 1024 / 1024));

            return result;
        }

        return null;
	}
	
	/**
	 * Same gate as above; when it is closed the static map is left unchanged and false is
	 * returned.
	 */
	public Boolean putSegmentMemoryDistribution(Map<Address, NodeMemoryStats> nodeMemoryMap) {

        if(!isRubixClusterViewChangeInProgress() && isRubixClusterRebalanceInProgress())
        {
            nodeMemoryDistribution.clear();
            nodeMemoryDistribution.putAll(nodeMemoryMap);
            return true;
        }

        return false;
	}

	public static Map<Address, NodeMemoryStats> getSegmentMemoryDistribution() {
		return nodeMemoryDistribution;
	}
	
	public Map<String, Map<String, Map<Long, Interval>>> getBinClassToBinSourceMap() {
		return getBinClassToBinSourceMap(Integer.MAX_VALUE);
	}
	
	/**
	 * Polls the replicated cache every 2 seconds until a value appears or retryCount sleeps have
	 * passed; retryCount 3 waits about 6 seconds before throwing. The no-argument overload passes
	 * Integer.MAX_VALUE, effectively waiting indefinitely. Interrupts are logged and ignored.
	 */
	public Map<String, Map<String, Map<Long, Interval>>> getBinClassToBinSourceMap(int retryCount) {
		Object val = replicatedCache.get(BIN_CLASS_TO_BIN_SOURCE_MAP_ACTUAL_TIME);
		int count = retryCount;
		while(val == null && retryCount > 0) {
			
			try {
				logger.info("Waiting for binClassToBinSourceMapActual to get populated by coordinator");
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				logger.warn("Ignoring thread interrupt while waiting to update binClassToBinSourceMapActual", e);
			}
			retryCount--;
			val = replicatedCache.get(BIN_CLASS_TO_BIN_SOURCE_MAP_ACTUAL_TIME);
		}
		if(val == null) {
			throw new IllegalStateException("coudn't get binClasstoBinSourceMap after retry " + count);
		}
		else {
			return (Map<String, Map<String, Map<Long, Interval>>>) val;
		}
	}
	
	public Object putBinClassToBinSourceMap(Map<String, Map<String, Map<Long, Interval>>> value) {
		logger.info("Putting binClassToBinSourceMapActual {} in distributed cache", value);
		// Blocks until neither a rehash nor a view change is in progress before writing.
		waitForRehashToComplete();
		return replicatedCache.put(BIN_CLASS_TO_BIN_SOURCE_MAP_ACTUAL_TIME, value);
	}

	/**
	 * Same polling as getBinClassToBinSourceMap, for the job-time key.
	 */
	public Map<String, Map<String, Map<Long, Interval>>> getBinClassToBinSourceMapJobTime(int retryCount) {
		Object val = replicatedCache.get(BIN_CLASS_TO_BIN_SOURCE_MAP_JOB_TIME);
		int count = retryCount;
		while(val == null && retryCount > 0) {
			try {
				logger.info("Waiting for binClasstoBinSourceMapJob to get populated by coordinator");
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				logger.warn("Ignoring thread interrupt while waiting to update binClasstoBinSourceMapJob", e);
			}
			retryCount--;
			val = replicatedCache.get(BIN_CLASS_TO_BIN_SOURCE_MAP_JOB_TIME);
		}
		if(val == null) {
			throw new IllegalStateException("coudn't get binClasstoBinSourceMap after retry " + count);
		}
		else {
			return (Map<String, Map<String, Map<Long, Interval>>>) val;
		}
	}
	
	public Object putBinClassToBinSourceMapJobTime(Map<String, Map<String, Map<Long, Interval>>> value) {
		logger.info("Putting binClasstoBinSourceMapJob {} in distributed cache", value);
		waitForRehashToComplete();
		return replicatedCache.put(BIN_CLASS_TO_BIN_SOURCE_MAP_JOB_TIME, value);
	}
	
	public boolean isLocal(Collection<Integer> key) {
		// Both the primary set and the segment come from state recorded by setLastExecutedState,
		// so the answer reflects the last completed view, not the live topology.
		return localSegments.get(PRIMARY_SEGMENT_KEY).contains(getSegmentIdForKey(key));
	}

	public int getSegmentIdForKey(Collection<Integer> key) {

		return lastExecutedInfinispanConsistentHash.getSegment(key);
	}

	public Set<Integer> getSegmentsForNode() {

		return lastExecutedInfinispanConsistentHash.getSegmentsForOwner(getNodeAddress());
	}
	
	public Set<Integer> getSegmentsForNode(ConsistentHash ch) {
		return ch.getSegmentsForOwner(getNodeAddress());
	}

	public Set<Integer> getPrimarySegmentsForNode() {
        return getPrimarySegmentsForNode(lastExecutedInfinispanConsistentHash);
	}

	/**
	 * Splits 0 to Integer.MAX_VALUE into NumSegments equal ranges; each primary segment s maps to
	 * [size*s, size*(s+1)], and the last segment ends at Integer.MAX_VALUE. With 4 segments size
	 * is ceil(2147483647/4) = 536870912, so segment 1 gives [536870912, 1073741824] and segment 3
	 * gives [1610612736, 2147483647]. Row order follows set iteration.
	 */
	public int[][] getPrimaryHashRangesForNode() {
		Set<Integer> segments = getPrimarySegmentsForNode(lastExecutedInfinispanConsistentHash);
		int numSegments = RubixProperties.NumSegments.getIntValue();
		int [][]hashRanges = new int[segments.size()][2];
		int segmentSize = (int) Math.ceil((double)Integer.MAX_VALUE/numSegments);
		int i = 0;
		for(Integer segment : segments) {
			hashRanges[i][0] = segmentSize * segment;
			if(numSegments == segment + 1) {
				hashRanges[i][1] = Integer.MAX_VALUE;
			} 
			else {
				hashRanges[i][1] = segmentSize * (segment + 1);
			} 
			i++;
		}
		
		return hashRanges;
	}

    public ConsistentHash getCurrentRubixConsistentHash() {
        return lastExecutedInfinispanConsistentHash;
    }

	/**
	 * Keeps only the owned segments whose primary owner is this node, using the given hash.
	 */
	public Set<Integer> getPrimarySegmentsForNode(ConsistentHash ch) {
		Address address = getNodeAddress();
		Set<Integer> segments = ch.getSegmentsForOwner(address);
		Set<Integer> localSegments = new HashSet<Integer>();
		for (Integer segment : segments) {

			if (address.equals(ch.locatePrimaryOwnerForSegment(segment))) {

				localSegments.add(segment);
			}
		}
		return localSegments;
	}
	
	/**
	 * Primary segments from the last executed hash for each recorded view member.
	 */
	public Map<Address, Set<Integer>> getSegmentsForNodes() {
		Map<Address, Set<Integer>> nodeToSegments = new HashMap<Address, Set<Integer>>();
		for(Address add : currentMembers) {
			nodeToSegments.put(add, getPrimarySegmentsForNode(add));
		}
		return nodeToSegments;
	}

	public Set<Integer> getPrimarySegmentsForNode(Address address) {
		Set<Integer> segments = lastExecutedInfinispanConsistentHash.getSegmentsForOwner(address);
		Set<Integer> localSegments = new HashSet<Integer>();
		for (Integer segment : segments) {

			if (address.equals(lastExecutedInfinispanConsistentHash
					.locatePrimaryOwnerForSegment(segment))) {

				localSegments.add(segment);
			}
		}
		return localSegments;
	}

	/**
	 * The complement of getPrimarySegmentsForNode: owned segments where the given address is not
	 * primary.
	 */
	public Set<Integer> getBackupSegmentsForNode(Address address) {
		Set<Integer> segments = lastExecutedInfinispanConsistentHash.getSegmentsForOwner(address);
		Set<Integer> localSegments = new HashSet<Integer>();
		for (Integer segment : segments) {
			if (!address.equals(lastExecutedInfinispanConsistentHash
					.locatePrimaryOwnerForSegment(segment))) {
				localSegments.add(segment);
			}
		}
		return localSegments;
	}

	public Map<InetAddress, Set<Integer>> getBackupNodesforPrimarySegments() {
		return getBackupNodesforPrimarySegments(lastExecutedInfinispanConsistentHash);
	}
	
	/**
	 * For each segment this node primarily owns, every other owner's IP is mapped to that segment.
	 * If this node is primary for 2 and 5, with owners [self, B] and [self, C, B], the result is
	 * {ipB: {2, 5}, ipC: {5}}. Owners without an IP mapping are skipped.
	 */
	public Map<InetAddress, Set<Integer>> getBackupNodesforPrimarySegments(ConsistentHash ch) {

		Set<Integer> segmentOwnedByCurrentNode = getPrimarySegmentsForNode(ch);

		Map<InetAddress, Set<Integer>> backupNodeToSegment = new HashMap<InetAddress, Set<Integer>>();
		Address currentNodeAddress = getNodeAddress();
		for (Integer segment : segmentOwnedByCurrentNode) {
			
			List<Address> owners = ch
					.locateOwnersForSegment(segment);
			for (Address owner : owners) {
				if (!owner.equals(currentNodeAddress)) {
					InetAddress add = getIpAddress(owner);
					if(add != null) {
						Set<Integer> set = backupNodeToSegment
								.get(add);
						if (set == null) {

							set = new HashSet<Integer>();
							backupNodeToSegment.put(add, set);
						}
						set.add(segment);
					}

				}
			}
		}
		return backupNodeToSegment;
	}

	/**
	 * Same grouping as getBackupNodesforPrimarySegments but for the given segments whoever is
	 * primary; this node is always excluded.
	 */
	public Map<InetAddress, Set<Integer>> locateOwnerForSegment(ConsistentHash ch,
			Set<Integer> segmentIds) {

		Map<InetAddress, Set<Integer>> nodeToSegment = new HashMap<InetAddress, Set<Integer>>();
		Address currentNodeAddress = getNodeAddress();

		for (Integer segmentId : segmentIds) {

			List<Address> owners = ch.locateOwnersForSegment(segmentId);
			for (Address owner : owners) {

				if (!owner.equals(currentNodeAddress)) {
					InetAddress add = getIpAddress(owner);
					if(add != null) {
						Set<Integer> segmentSet = nodeToSegment.get(add);
						if (segmentSet == null) {

							segmentSet = new HashSet<Integer>();
							nodeToSegment.put(add, segmentSet);
						}
						segmentSet.add(segmentId);
					}
				}
			}

		}
		return nodeToSegment;
	}
    
    public InetAddress getLocalIpAddress() {
        return getIpAddress(getNodeAddress());
    }


    public InetAddress getIpAddress(Address address) {
        // Reads only the cached mapping; null until populateIpAddressMap has resolved the address.
        return nodeToIpAddressMapping.get(address);
    }
	
	/**
	 * Asks the JGroups channel for the physical address with a GET_PHYSICAL_ADDRESS event and
	 * returns its IP when it is an IpAddress. A null channel or other result counts as a failed
	 * attempt followed by a 2 second sleep; after retryCount attempts it returns null.
	 */
	public InetAddress getIpAddressFromJgroups(Address address, int retryCount) {
	    int retry = 0;
	    while(retry < retryCount) {
	        retry++;
	        JGroupsTransport t = (JGroupsTransport) getTransPort();
	        if (t.getChannel() != null) {

				JGroupsAddress jAddr = ((JGroupsAddress) address);
				org.jgroups.Address phys = (org.jgroups.Address) t
						.getChannel().down(
								new Event(Event.GET_PHYSICAL_ADDRESS, jAddr
                                        .getJGroupsAddress()));
	        if (phys instanceof IpAddress) {
                IpAddress add = (IpAddress) phys;
                return add.getIpAddress();
	        }

	        }
            try {
                logger.debug("retrying to get ipaddress for member {}  retry no {}", address, retry);
				Thread.sleep(2000);
			} catch (InterruptedException e) {

            }
	    }
	    logger.warn("coudn't get ipaddress for member {} after retry {}", address, retry);
	    return null;
	}

	/**
	 * Polls every 10 seconds while a rehash runs; unlike waitForRehashToComplete it ignores the
	 * view-change flag and never throws.
	 */
	public void waitForStableCluster() {

		DistributionManager distributionManager = defaultDistributedCache
				.getDistributionManager();
		while (distributionManager.isRehashInProgress()) {

			try {
				logger.info("Rehash in progress");
				Thread.sleep(10 * 1000);
			} catch (InterruptedException e) {

				logger.warn("", e);
			}
		}
	}
	
	
	public void waitForRehashToComplete() {
		waitForRehashToComplete(false);
	}

	/**
	 * Waits while a rehash or view change is in progress. With isLockAcquired true it throws
	 * ViewChangeInProgressException at once instead of waiting, and an interrupt restores the
	 * interrupt flag and throws the same exception.
	 */
	public void waitForRehashToComplete(boolean isLockAcquired) {
		DistributionManager distributionManager = defaultDistributedCache
				.getDistributionManager();
		while (distributionManager.isRehashInProgress() || isRubixClusterViewChangeInProgress()) {
			try {
				logger.info("Rehash in progress");
                if(isLockAcquired)
                {
                    throw new ViewChangeInProgressException(RubixExceptionConstants.VIEW_CHANGE_IN_PROGRESS.name() , "Cluster view change is in progress. Stale queries won't be served");
                }
				Thread.sleep(10 * 1000);
			} catch (InterruptedException e) {

				logger.warn("", e);
				Thread.currentThread().interrupt();
				throw new ViewChangeInProgressException(RubixExceptionConstants.VIEW_CHANGE_IN_PROGRESS.name() , "Interrupted while waiting for rehash to complete");
			}
		}
	}
    
    /**
     * The result is false if any future returns false or throws; otherwise it is true.
     */
    public Boolean clusterShutdown(boolean gracefull)
    {
        List<Address> currentMembers = getMembers();
        ShutdownInvoker shutdownInvoker = new ShutdownInvoker(gracefull);
        List<Future<Boolean>> shutdownStatus = submitEverywhere(shutdownInvoker);
        Boolean result = true;
        for(Future<Boolean> status : shutdownStatus)
        {
            try
            {
                if(!status.get())
                {
                    result = false;
                    logger.warn("Shutting down all the members of rubix cluster = " + currentMembers + " might have failed");
                }
            }
            catch (Exception e)
            {
                result = false;
                logger.warn("Shutting down all the members of rubix cluster = " + currentMembers + " might have failed", e);
            }
        }

        return result;
    }

	/**
	 * The graceful path sets the shutdown flag, disables the listener, waits for requests to drain
	 * and stops the prefetch scheduler; a failure there only marks the status false. A separate
	 * thread then exits the JVM after 100 ms, so this method returns its status before the exit.
	 */
	public Boolean shutdown(boolean gracefull) {
		logger.info("Node " + getNodeAddress() + " shutting down with gracefull option " + gracefull);
        boolean shutdownStatus = true;
		if (gracefull) {
            try
            {
                putRubixClusterShutdownInProgress();
                disableRubixViewChangeListener();
                waitForRequestsToComplete();
                ConfigFactory.getInstance().getBean(
                        QueryRequestPrefetchTaskManager.class)
                        .shutdownPrefetchScheduler();
            }
            catch (Exception e){
                logger.error("Shutting down Node " + getNodeAddress() +  " failed with exception " , e);
                shutdownStatus = false;
            }
		}
        try
        {
            new Thread(new Runnable() {
                @Override
			    public void run() {
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e){}

                    System.exit(0);
                }
            }).start();

        }catch (Exception e)
        {
            logger.warn("Node shutdown has thrown following error message = " + e.getMessage());
        }

        if(gracefull)
        {
            try
            {
                // Clears the shutdown flag; this takes effect only if it runs before the exit
                // thread fires.
                putRubixClusterShutdownToFinish();
            }
            catch (Exception e)
            {
                logger.error("Failed to put RubixCluster Shutdown status ToFinish in node " + getNodeAddress(), e);
                shutdownStatus = false;
            }
        }

        return shutdownStatus;
	}

    /**
     * When preload is enabled the flag is already true from construction, so the CAS leaves it
     * set. Preload failures are only logged; the flag is always cleared, the latch released, and
     * true returned.
     */
    public Boolean cachePreload()
    {
        logger.info("Node " + getNodeAddress() + " is Pre-Loading Rubix Caches from Disk");

        putRubixCachePreloadInProgress();
        waitForRequestsToComplete();

        try
        {
            RubixCacheFactory.cachePreload();
        }
        catch (Exception e)
        {
            logger.warn("Cache Pre-Load failed with exception " , e);
        }

        putRubixCachePreloadToFinish();
        schedulerLatch.countDown();
        return true;
    }

    /**
     * Refuses during a view change. The rebalance flag is taken only if not already set, so a
     * second caller gets false. After taking it, the method waits for requests to drain and
     * requests a GC; any exception clears the flag.
     */
    public Boolean getCurrentNodeRebalanceLock()
    {
        boolean status = false;
        try
        {
            if(isRubixClusterViewChangeInProgress())
            {
                logger.warn("Rebalance Lock couldn't acquired for Node " + getNodeAddress() + " as Cluster view change is in Progress");
                return status;
            }

            if(!isRubixClusterViewChangeInProgress() && putRubixClusterRebalanceInProgress())
            {
                logger.info("Acquiring Rebalance Lock on node " + getNodeAddress());
                waitForRequestsToComplete();
                status = true;
                System.gc();
                logger.info("Acquired Rebalance Lock on node " + getNodeAddress());
            }
        }
        catch (Exception e)
        {
            logger.error("Exception recieved while getting Current Node Rebalance Lock" , e);
            putRubixClusterRebalanceToFinish();
            status = false;
        }

        return status;
    }

    public Boolean releaseCurrentNodeRebalanceLock() {

        logger.info("Releasing Rebalance Lock on node " + getNodeAddress());
        return putRubixClusterRebalanceToFinish();
	}

    public Boolean getCurrentNodeMoveLock()
    {
        // The move lock is granted only with no view change or rebalance; the CAS lets just one
        // caller hold it.
        if(!isRubixClusterViewChangeInProgress() && !isRubixClusterRebalanceInProgress())
        {
            return isBinReplayMoveInProgress.compareAndSet(false, true);
        }

        logger.warn("Move Lock couldn't acquired for Node " + getNodeAddress());
        return false;
    }

	public Boolean releaseCurrentNodeMoveLock() {

		// Returns false if the lock was not held.
		return isBinReplayMoveInProgress.compareAndSet(true, false);
	}

	public Boolean isBinReplayMoveInProgress() {

		return isBinReplayMoveInProgress.get();
	}

    public boolean isRehashInProgress()
    {
        DistributionManager distributionManager = defaultDistributedCache.getDistributionManager();
        return distributionManager.isRehashInProgress();
    }

    public boolean putRubixCachePreloadInProgress()
    {
        // The put and finish methods return whether the flag actually flipped.
        return isRubixCachePreloadInProgress.compareAndSet(false, true);
    }

    public boolean putRubixCachePreloadToFinish()
    {
        return isRubixCachePreloadInProgress.compareAndSet(true, false);
    }

    public boolean isRubixCachePreloadInProgress() {
        return isRubixCachePreloadInProgress.get();
    }

    public boolean putRubixClusterRebalanceInProgress()
    {
        return isRubixClusterRebalanceInProgress.compareAndSet(false, true);
    }

    public boolean putRubixClusterRebalanceToFinish()
    {
        return isRubixClusterRebalanceInProgress.compareAndSet(true, false);
    }

    public boolean isRubixClusterRebalanceInProgress()
    {
        return isRubixClusterRebalanceInProgress.get();
    }

    public void waitForClusterRebalanceToComplete() {
        waitForClusterRebalanceToComplete(false);
    }

    /**
     * With isLockAcquired true it throws instead of waiting; otherwise it polls every 10 seconds
     * and ignores interrupts.
     */
    public void waitForClusterRebalanceToComplete(boolean isLockAcquired) {
        while(isRubixClusterRebalanceInProgress.get())
        {
            try
            {
                if(isLockAcquired)
                {
                    throw new ViewChangeInProgressException(RubixExceptionConstants.VIEW_CHANGE_IN_PROGRESS.name() , "Memory rebalancing is in progress. Stale queries won't be served");
                }
                else
                {
                    logger.debug("Rubix Cluster Rebalance is in progress. Going to wait for 10 seconds");
                    Thread.sleep(10000);
                }
            }
            catch (InterruptedException e) {}
        }
    }

    public void waitForRubixClusterViewChangeToFinish() {
        while(isRubixClusterViewChangeInProgress.get())
        {
            try
            {
                logger.debug("Rubix Cluster View Change flag is set in progress. Going to wait for 10 seconds");
                Thread.sleep(10000);
            }
            catch (InterruptedException e) {}
        }
    }
    public boolean putInitialDataFetchInProgress() {
        return isInitalDataFetchPending.compareAndSet(false, true);
	}

	public boolean putInitialDataFetchToFinish() {
        return isInitalDataFetchPending.compareAndSet(true, false);
	}

    public boolean isInitialDataFetchInProgress() {
        return isInitalDataFetchPending.get();
	}

    public void waitForInitalDataFetchToComplete() {
		// Polls every 10 seconds until fetchCacheData or InitializeCluster clears the flag;
		// interrupts are ignored.
		while (isInitalDataFetchPending.get()) {
			try {
                logger.debug("Initial fetch is pending. Going to wait for 10 seconds");
                Thread.sleep(10000);
			} catch (InterruptedException e) {
			}
		}
	}

    public void waitForCachePreloadToComplete()
    {
        // Unlike the other waits, an interrupt restores the interrupt flag and throws
        // RubixException.
        while(isRubixCachePreloadInProgress.get())
        {
            try
            {
                logger.debug("Rubix Cache preload is in progress. Going to wait for 10 seconds");
                Thread.sleep(10000);
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RubixException(RubixExceptionConstants.CACHE_PRELOAD_IN_PROGRESS.name(), "Interrupted while waiting for cache preload to complete");
            }
        }
	}
	
	public boolean isSomeRubixOperationInProgress() {
		// True if any of six conditions holds; the move lock and system lock flags are not
		// counted.
		if(isRubixClusterViewChangeInProgress() || isRubixClusterShutdownInProgress() || isRubixClusterRebalanceInProgress() || isRubixCachePreloadInProgress() || isRehashInProgress()|| isInitialDataFetchInProgress()) {
			return true;
		}
		return false;
	}

	/**
	 * Replaces the recorded view and refreshes the IP map under the view lock, then sets the flag;
	 * returns false if the flag was already set, although the members were still replaced.
	 */
	public boolean putRubixClusterViewChangeInProgress(final List<Address> members) {
		synchronized (currentMembers) {
			currentMembers.clear();
			currentMembers.addAll(members);
            populateIpAddressMap();
            logger.info("putting rubix view change in progess with members {}", currentMembers);
		}
		return isRubixClusterViewChangeInProgress.compareAndSet(false, true);
	}

    public boolean isRubixClusterViewChangeInProgress()
    {
        return isRubixClusterViewChangeInProgress.get();
    }

    public boolean putRubixClusterShutdownInProgress()
    {
        return isRubixClusterShutdownInProgress.compareAndSet(false, true);
    }
    
    public boolean putRubixClusterShutdownToFinish()
    {
        return isRubixClusterShutdownInProgress.compareAndSet(true, false);
    }
    
    public boolean isRubixClusterShutdownInProgress()
    {
        return isRubixClusterShutdownInProgress.get();
    }
    
    public void waitForShutdownToComplete()
    {
        while(isRubixClusterShutdownInProgress.get())
        {
            try
            {
                logger.debug("Rubix cluster shutdown is in progress. Going to wait for 10 seconds");
                Thread.sleep(10000);
            }
            catch (InterruptedException e) {}
        }
    }

    public int increaseRubixRequestCounter()
    {
        // Returns the value before the change, as do the other counter methods.
        return rubixRequestCounter.getAndIncrement();
    }

    public int decreaseRubixRequestCounter()
    {
        return rubixRequestCounter.getAndDecrement();
    }

	public int increaseRubixSearchRequestCounter() {
        return rubixSearchRequestCounter.getAndIncrement();
	}

	public int decreaseRubixSearchRequestCounter() {
        return rubixSearchRequestCounter.getAndDecrement();
    }
    
	public boolean disableRubixViewChangeListener() {
		return rubixViewChangeListenerDisabled.compareAndSet(false, true);
	}

	public boolean enableRubixViewChangeListener() {
		return rubixViewChangeListenerDisabled.compareAndSet(true, false);
	}

	public boolean isRubixViewChangeListenerDisabled() {
		return rubixViewChangeListenerDisabled.get();
	}

	/**
	 * Finishes only when members holds the same elements and size as the recorded view and meets
	 * MinClusterSize; it then records the hash and clears the flag. Otherwise the flag stays set
	 * and true is returned.
	 */
	public boolean putRubixClusterViewChangeToFinish(
			final List<Address> members, ConsistentHash ch) {
		synchronized (currentMembers) {
			logger.info("handleTopologyChange currentMembers{} members{}",
					currentMembers, members);
			if (members.containsAll(currentMembers)
					&& members.size() == currentMembers.size()
					&& members.size() >= RubixProperties.MinClusterSize
							.getIntValue()) {
				logger.info(
						"putRubixClusterViewChangeToFinish currentMembers{} members{}",
						currentMembers, members);
				setLastExecutedState(ch);
				return isRubixClusterViewChangeInProgress.compareAndSet(true, false);
			}
			return true;
		}
	}

	/**
	 * Returns a copy taken under the lock, so callers can iterate it outside the lock.
	 */
	public List<Address> getRubixClusterViewMembers() {
		synchronized (currentMembers) {
			return new ArrayList<Address>(currentMembers);
		} 
	}

	/**
	 * Both segment sets are stored before the deep copy becomes the last executed hash used by
	 * segment queries.
	 */
	private void setLastExecutedState(ConsistentHash ch) {
        localSegments.put(PRIMARY_SEGMENT_KEY, getPrimarySegmentsForNode(ch));
        localSegments.put(All_SEGMENT_KEY, getSegmentsForNode(ch));
        logger.info("All segments {}" , getSegmentsForNode(ch));
        InstaTaskExecutor.getInstance();

        ConsistentHash chCopy = RubixConsistentHashFactory.createDeepCopyOfConsistentHash(ch);
        setLastExecutedInfinispanConsistentHash(chCopy);
	}

	/**
	 * Records the new hash without a membership check and without touching the view-change flag;
	 * any exception yields false.
	 */
	public boolean putRubixClusterRebalanceToFinish(final List<Address> members, ConsistentHash ch) {
        try
        {
            synchronized (currentMembers) {
                logger.info(
                        "putRubixClusterRebalanceToFinish currentMembers{} members{}",
                        currentMembers, members);
                setLastExecutedState(ch);
            }

            return true;
        }
        catch (Exception e)
        {
            logger.error("Exception recieved while putting RubixClusterRebalanceToFinish", e);
            return false;
        }
	}

	public Set<Integer> getLocalPrimarySegments() {
		// Null until setLastExecutedState has run.
		return localSegments.get(PRIMARY_SEGMENT_KEY);
	}
	
	public Set<Integer> getLocalAllSegments() {
		return localSegments.get(All_SEGMENT_KEY);
	}

	/**
	 * Builds a search with the local dimension IN this node's primary segments plus one EQUAL
	 * criterion per dimension of the first request filter only; any further filters are ignored.
	 * Result column names come from distributionKeys through a lazy transform view.
	 */
	public Collection<Map<IDimension, Integer>> getFilter(
			LinkedHashSet<IDimension> distributionKeys, Interval range,
			Collection<Map<IDimension, Integer>> requestFilters) {
		final IGenericConfig genericConfig = ConfigFactory.getInstance()
				.getBean(IGenericConfig.class);
		SearchCriteria searchCriteria = new SearchCriteria();
		Set<Integer> segments = getLocalPrimarySegments();
		searchCriteria.addCriteria(new SearchCriterion(genericConfig
				.getLocalGenericDimension().getName(), Operator.IN.name(),
				(Collection<?>) segments));
		if (requestFilters != null && requestFilters.size() > 0) {
			Map<IDimension, Integer> singleFilterMap = (Map<IDimension, Integer>) requestFilters
					.iterator().next();
			for (IDimension dimension : singleFilterMap.keySet()) {
				searchCriteria.addCriteria(new SearchCriterion(genericConfig
						.getGenericDimension(dimension).getName(), Operator.EQUAL
						.name(), singleFilterMap.get(dimension),
						true));
			}
		}

		List<String> distributionKeysList = Lists
				.transform(Lists.newArrayList(distributionKeys), new Function<IDimension, String>() {

					@Override
					public String apply(IDimension input) {
						return genericConfig.getGenericDimension(input)
								.getName();
					}
				});
		
		SearchRequest searchRequest = new SearchRequest(searchCriteria,
				distributionKeysList, range.getStartTime(), range.getEndTime(),
				0L);

		SearchResponse searchResponse = searchService.search(searchRequest);
		Collection<Map<IDimension, Integer>> retVal ;
		if(searchResponse != null) {
			retVal = new ArrayList<Map<IDimension,Integer>>();
			for (Collection<Object> row : searchResponse.getResponses()) {
				Map<IDimension, Integer> filter = new HashMap<IDimension, Integer>();
				Iterator<Object> itr = row.iterator();
				// Row values are assigned to distributionKeys in iteration order, so the response
				// column order must match the key order; each value is cast to Integer.
				for (IDimension dim : distributionKeys) {
					filter.put(dim, (Integer) itr.next());
				}
				retVal.add(filter);
			}
			return retVal;
		}
		else {
			// A null response yields the invalid filter's legacy map instead of an empty list.
			retVal = SubQueryFilter.newInvalidFilter(distributionKeys).getFilterRequest().getLegacyFilterMap();
			logger.warn("Result fetch filter invalid, for distributionKeys {}, range {}, searchRequest {}", distributionKeys, range, searchRequest);
			return retVal;
		}
	}
	
	
    /**
     * Does nothing without disk persistence; an IOException from saving is logged.
     */
    void persistRRCache() {
        if(!RubixProperties.CachePersistToDisk.getBooleanValue()) {
            return;
        }
		try {
            logger.debug("Persisting RRCache in disk");
			RubixDiskStoreFacade.saveRRCache(RubixService.getInstance().getRRCache());
		} catch (IOException e) {
			logger.error("Failed to Persist RRCache on Disk ", e);
		}
	}
	
	/**
	 * Preload runs only when both preload and persistence are enabled; otherwise its flag is
	 * cleared and the latch released here. The initial-fetch flag is cleared here only without
	 * persistence; with it, fetchCacheData clears it.
	 */
	private void InitializeCluster(CountDownLatch schedulerLatch, boolean isDiskStoreEnabled) {
		if (!RubixProperties.CachePreloadEnabled.getBooleanValue()
				|| !RubixProperties.CachePersistToDisk
						.getBooleanValue()) {
            putRubixCachePreloadToFinish();
            schedulerLatch.countDown();
        }

        if (!RubixProperties.CachePersistToDisk.getBooleanValue()) {
            putInitialDataFetchToFinish();
        }
		
	}

    void waitForRequestsToComplete()
    {
        // compareAndSet(0, 0) succeeds only when the counter is zero, so this polls every 10
        // seconds until all counted requests finish; interrupts are ignored.
        while(!rubixRequestCounter.compareAndSet(0,0))
        {
            try
            {
                logger.debug("Rubix requests are in progress. Going to wait for 10 seconds");
                Thread.sleep(10000);
            }
            catch (InterruptedException e) {}
        }
        
    }

    private void waitForSearchRequestsToComplete() {
        while (!rubixSearchRequestCounter.compareAndSet(0, 0)) {
            try {
                logger.debug("Rubix search requests are in progress. Going to wait for 10 seconds");
                Thread.sleep(10000);
            } catch (InterruptedException e) {
            }
        }
    }

	/**
	 * Same as the other getFilter overload, but limited to the single given segment instead of
	 * this node's primary set.
	 */
	public Collection<Map<IDimension, Integer>> getFilter(
			LinkedHashSet<IDimension> distributionKeys, Interval range,
			Collection<Map<IDimension, Integer>> requestFilters,
			int segmentID) {

		final IGenericConfig genericConfig = ConfigFactory.getInstance()
				.getBean(IGenericConfig.class);
		SearchCriteria searchCriteria = new SearchCriteria();
		Set<Integer> segments = new LinkedHashSet<Integer>();
		segments.add(segmentID);
		searchCriteria.addCriteria(new SearchCriterion(genericConfig
				.getLocalGenericDimension().getName(), Operator.IN.name(),
				(Collection<?>) segments));
		if (requestFilters != null && requestFilters.size() > 0) {
			Map<IDimension, Integer> singleFilterMap = (Map<IDimension, Integer>) requestFilters
					.iterator().next();
			for (IDimension dimension : singleFilterMap.keySet()) {
				searchCriteria.addCriteria(new SearchCriterion(genericConfig
						.getGenericDimension(dimension).getName(), Operator.EQUAL
						.name(), singleFilterMap.get(dimension),
						true));
			}
		}

		List<String> distributionKeysList = Lists
				.transform(Lists.newArrayList(distributionKeys), new Function<IDimension, String>() {

					@Override
					public String apply(IDimension input) {
						return genericConfig.getGenericDimension(input)
								.getName();
					}
				});
		
		SearchRequest searchRequest = new SearchRequest(searchCriteria,
				distributionKeysList, range.getStartTime(), range.getEndTime(),
				0L);

		SearchResponse searchResponse = searchService.search(searchRequest);
		Collection<Map<IDimension, Integer>> retVal ;
		if(searchResponse != null) {
			retVal = new ArrayList<Map<IDimension,Integer>>();
			for (Collection<Object> row : searchResponse.getResponses()) {
				Map<IDimension, Integer> filter = new HashMap<IDimension, Integer>();
				Iterator<Object> itr = row.iterator();
				for (IDimension dim : distributionKeys) {
					filter.put(dim, (Integer) itr.next());
				}
				retVal.add(filter);
			}
			return retVal;
		}
		else {
			retVal = SubQueryFilter.newInvalidFilter(distributionKeys).getFilterRequest().getLegacyFilterMap();
			logger.warn("Result fetch filter invalid, for distributionKeys {}, range {}, searchRequest {}", distributionKeys, range, searchRequest);
			return retVal;
		}
	
	
	}
	
	public <V, T extends Callable<V>> List<Future<V>> submitEverywhere(T task) {
		return distributedExecutorService.submitEverywhere(task);
	}
	
	/**
	 * Iterates a snapshot of the view; remote members are submitted first and this node last,
	 * always, even if it is missing from the snapshot.
	 */
	public <V, T extends Callable<V>> List<Future<V>> submitOnAllRemoteNodesButLastOnLocalNode(T task) {
		List<Future<V>> futures = new ArrayList<Future<V>>();
		for (Address node : getRubixClusterViewMembers()) {
		    if (!node.equals(getNodeAddress())) {
		        futures.add(distributedExecutorService.submit(node, task));
		    }
		}
		futures.add(distributedExecutorService.submit(getNodeAddress(), task));
		return futures;
	}

	public <V, T extends Callable<V>> List<Future<V>> submitEverywhere(T task, long timeout) {
		// The same task built with a timeout is sent to every node.
		DistributedTaskBuilder<V> distributedTaskBuilder = new RubixDistributedTaskBuilder<V>(timeout);
		distributedTaskBuilder.callable((Callable<V>) task);
		DistributedTask<V> distributedTask = distributedTaskBuilder.build();
		return distributedExecutorService.submitEverywhere(distributedTask);
	}
	
	public <V, T extends Callable<V>> List<Future<V>> submitOnAllRemoteNodesButLastOnLocalNode(T task, long timeout) {
		DistributedTaskBuilder<V> distributedTaskBuilder = new RubixDistributedTaskBuilder<V>(timeout);
        distributedTaskBuilder.callable((Callable<V>) task);
        DistributedTask<V> distributedTask = distributedTaskBuilder.build();
		List<Future<V>> futures = new ArrayList<Future<V>>();
		for (Address node : getRubixClusterViewMembers()) {
		    if (!node.equals(getNodeAddress())) {
		        futures.add(distributedExecutorService.submit(node, distributedTask));
		    }
		}
		futures.add(distributedExecutorService.submit(getNodeAddress(), distributedTask));
		return futures;
	}

	public <V, T extends Callable<V>> Future<V> submitOnCoordinator(T task) {
		return distributedExecutorService.submit(getCoordinator(), task);
	}

	public <V, T extends Callable<V>> Future<V> submitOnNode(T task,
			Address address) {
		return distributedExecutorService.submit(address, task);
	}

	public String getCallId() {
		LoggingInfoWrapper loggingInfoWrapper = RubixThreadLocal.get();
		// The fallback wrapper is not stored in the thread local, so each call without one builds
		// a new wrapper.
		if (loggingInfoWrapper == null) {
		    loggingInfoWrapper = new LoggingInfoWrapper();
		    loggingInfoWrapper.setTransactionId("DEFAULT-ID- ");
		}
		return loggingInfoWrapper.getTransactionId();
	}

	/**
	 * Stores an id such as nodeId@PREFETCH-7- in the thread local; the counter is shared across
	 * threads, so ids are unique per instance.
	 */
	public void setPrefetchLoggingCallId() {
		String callModuleId = "PREFETCH";
		int id = counter.getAndIncrement();
		LoggingInfoWrapper loggingInfoWrapper = new LoggingInfoWrapper();
		loggingInfoWrapper.setTransactionId(getInstance().getNodeId() + "@"
				+ callModuleId + "-" + id + "-");
		RubixThreadLocal.set(loggingInfoWrapper);
	}

    public int getTopologyId() {
        return topologyId;
    }

    /**
     * Only raises the id: at 5, setting 3 leaves 5; synchronized so concurrent raises keep the
     * maximum.
     */
    public synchronized void setTopologyId(int topologyID) {
        if(topologyId < topologyID) {
            this.topologyId = topologyID;
        }
    }

    public ConsistentHash getLastExecutedInfinispanConsistentHash() {
        return lastExecutedInfinispanConsistentHash;
    }

    public void setLastExecutedInfinispanConsistentHash(ConsistentHash lastExecutedInfinispanConsistentHash) {
        this.lastExecutedInfinispanConsistentHash = lastExecutedInfinispanConsistentHash;
    }
    
    public ConsistentHash getRebalancedConsistentHash() {
        return rebalancedConsistentHash;
    }

    public void setRebalancedConsistentHash(ConsistentHash rebalancedConsistentHash1) {
        this.rebalancedConsistentHash = rebalancedConsistentHash1;
    }

    public void setRebalancedConsistentHashForFactory(ConsistentHash rebalancedConsistentHash) {
        RubixDistribution.rebalancedConsistentHashForFactory = rebalancedConsistentHash;
    }

    public static ConsistentHash getRebalancedConsistentHashForFactory() {
        return rebalancedConsistentHashForFactory;
    }
    
    public static Boolean getUseRebalancedAffinity() {
        return useRebalancedAffinity;
    }

    public static void setUseRebalancedAffinity(Boolean useRebalancedAffinity) {
        RubixDistribution.useRebalancedAffinity = useRebalancedAffinity;
    }
	
	/**
	 * value[0] is the requester's topology id as a Long and value[1] identifies the requester for
	 * logging. Rejects on a topology change or if the lock is already held; otherwise it waits for
	 * requests and search requests to drain.
	 */
	public Boolean getClusterWideSystemLock(Object[] value) {
        logger.info("Got request for cluster wide system lock from node: "
                + value[1]);
        long requestTopologyId = (Long) value[0];
        if (hasTopologyChanged(requestTopologyId)) {
            return Boolean.valueOf(false);
        }

		if(!isSystemLockHeld.compareAndSet(false, true)) {
			return false;
		}
        logger.info("Waiting for pending requests to finish before granting cluster wide system lock!");
        waitForRequestsToComplete();
        logger.info("Waiting for pending search requests to finish before granting cluster wide system lock!");
        waitForSearchRequestsToComplete();

        // Checked again because the topology can change during the waits; on a change the lock is
        // released and waiters on the flush condition are signalled under the write lock.
        if (hasTopologyChanged(requestTopologyId)) {
            isSystemLockHeld.set(false);
            try {
                RubixCacheFactory.getCacheAndFlushLock().writeLock().lock();
                RubixCacheFactory.getCacheAndFlushLockCondition().signalAll();
            } finally {
                RubixCacheFactory.getCacheAndFlushLock().writeLock().unlock();
            }
            return false;
        }

        logger.info("Granted cluster wide system lock to node: "
                + value[1]);
        return true;
	}

    private boolean hasTopologyChanged(long requestTopologyId) {
        // Compares against the topology executor's current maximum id.
        if (TopologyChangeEventExecutor.getInstance().getCurMaxTopologyId() != requestTopologyId) {
            logger.warn("Lock request is from topology id "
                    + requestTopologyId
                    + " and current topology is "
                    + TopologyChangeEventExecutor.getInstance()
                            .getCurMaxTopologyId()
                    + ", thus ignoring it and not giving lock!");
            return true;
        }
        return false;
    }

	/**
	 * Clears the flag and signals waiters on the flush condition while holding the write lock;
	 * always returns true.
	 */
	public Boolean releaseClusterWideSystemLock() {
        isSystemLockHeld.set(false);
        try {
            RubixCacheFactory.getCacheAndFlushLock().writeLock().lock();
            RubixCacheFactory.getCacheAndFlushLockCondition().signalAll();
        } finally {
            RubixCacheFactory.getCacheAndFlushLock().writeLock().unlock();
        }

		logger.info("Cluster wide system lock released!");
		return true;
	}
	
	public boolean isSystemLockHeld() {
		return isSystemLockHeld.get();
	}
	
	public void waitForSystemLockToBeReleased() {
		// Polls every 5 seconds; interrupts are logged and ignored.
		while(isSystemLockHeld.get()) {
			try {
				Thread.sleep(5000);
				logger.info("Cluster wide system lock is enabled, waiting for it to get released!");
			} catch (InterruptedException e) {
				logger.warn("Ignoring interrupted exception while waiting to unlock the system lock....." + e);
			}
		}
	}
	
	public Map<CacheIdentifier, NavigableMap<Object, TimeStampDetail>> getTimeStampDetailMap(DataStore dataStore)
	{
		return RubixCacheFactory.getTimeStampDetailMap(dataStore);
	}
	/**
	 * value[0] holds retention maps per cache and value[1] the data store; each cache's map is
	 * wrapped under that single store, applied, and then eviction runs, all under the write lock.
	 * Returns the update status.
	 */
	public Object updateVariableRetentionMapAndEvictPoints(Object[] value) {
		try {
            RubixCacheFactory.getCacheAndFlushLock().writeLock().lock();

			Map<CacheIdentifier, SortedMap<Long, Integer>> updatedRetentionMap = (Map<CacheIdentifier, SortedMap<Long, Integer>>) value[0];
			DataStore dataStore = (DataStore) value[1];

			Map<CacheIdentifier, Map<DataStore, SortedMap<Long, Integer>>> cacheToDataStoreToUpdatedRetentionMap = new HashMap<CacheIdentifier, Map<DataStore,SortedMap<Long,Integer>>>();

			for (Map.Entry<CacheIdentifier, SortedMap<Long, Integer>> updatedRetentionMapEntry : updatedRetentionMap
					.entrySet()) {
				Map<DataStore, SortedMap<Long, Integer>> dataStoreToUpdatedRetentionMap = new HashMap<DataStore, SortedMap<Long, Integer>>();
				dataStoreToUpdatedRetentionMap.put(dataStore,updatedRetentionMapEntry.getValue());
				cacheToDataStoreToUpdatedRetentionMap.put(updatedRetentionMapEntry.getKey(),dataStoreToUpdatedRetentionMap);
			}
			boolean status = RubixCacheFactory
					.updateRetentionMapForCaches(cacheToDataStoreToUpdatedRetentionMap);
			RubixCacheFactory.evictAllPossiblePointsInCachesAndFreeMemory(dataStore);
			return status;
		} finally {
            RubixCacheFactory.getCacheAndFlushLock().writeLock().unlock();
        }
	}

	public Map<CacheIdentifier, Map<DataStore, SortedMap<Long, Integer>>> getCacheToRetentionMap() {
		return RubixCacheFactory.getCacheToRetentionMap();
	}

	public Boolean disableWriteRubixQueries() {
		return rubixWriteQueriesDisabled.compareAndSet(false, true);
	}

	public Boolean enableWriteRubixQueries() {
		return rubixWriteQueriesDisabled.compareAndSet(true, false);
	}

	public Boolean isRubixWriteQueryDisabled() {
		return rubixWriteQueriesDisabled.get();
	}
    
	/**
	 * Returns false if this node already holds the flag. Otherwise it sends the lock task to every
	 * node, this one included; the first exception stops collecting results and is rethrown, and
	 * any false result also throws.
	 */
	public Boolean initiateClusterWideSystemLock(Object[] data) {
		synchronized (clusterLockObject) {
			if(!isSystemLockHeld.get()) {
				GenericExecutorTask clusterWideLockTask = new GenericExecutorTask(data, DistributedTaskType.GET_CLUSTER_WIDE_SYSTEM_LOCK);
				List<Future<Object>> results = RubixDistribution.getInstance().submitEverywhere(clusterWideLockTask);
				boolean finalResult = true;
				Throwable t = null;
				for(Future<Object> result : results) {
					Boolean lockResult = false;
            		try {
						lockResult = (Boolean) result.get();
					} catch (Exception e) {
						t = e;
						logger.warn("Exception recieved while getting cluster wide cache lock", e);
                        LoggerUtils.printStackTraceInError(logger, e);
						break;
					}
					if(!lockResult) {
						finalResult = false;
					}
				}
				if(t != null) {
					throw new IllegalStateException("Exception recieved while getting cache lock from one or more nodes!" , t );
				}
				else if(!finalResult){
					throw new IllegalStateException("Couldnt get cache lock from one or more nodes!");
				}
				return true;
			}
			else {
				return false;
			}
		}
	}
}
