/*
 * Keeps a cache's per-segment values on a shared disk mount and mirrors changes to backup nodes.
 * Each value is appended to a data file named by segment and time range, and a metadata file
 * beside it holds key:offset:length records. An in-memory marker map is filled by writes or
 * rebuilt by readSegments, and reads, existence checks and evictions consult it. Tuple records sit
 * in a per-segment tuple_info.txt whose byte offsets are tracked in memory; changes to them are
 * queued and applied during writes and evictions. Per-file expiry times drive eviction, and static
 * helpers persist cluster-wide state as length-recorded serialized blobs.
 */
package com.welmerix.rubix.disk;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.welmerix.rubix.cache.EvictionDetails;
import com.welmerix.rubix.cache.Interval;
import com.welmerix.rubix.cache.RubixCache;
import com.welmerix.rubix.cache.RubixCache.CacheKeySerializer;
import com.welmerix.rubix.cache.TimeGranFinder;
import com.welmerix.rubix.cache.Tuple;
import com.welmerix.rubix.cache.sync.FileDeleteTask;
import com.welmerix.rubix.cache.sync.FileSyncTask;
import com.welmerix.rubix.cache.sync.SegmentSyncManager;
import com.welmerix.rubix.cache.sync.ShellCommandExecutor;
import com.welmerix.rubix.configuration.BinSource;
import com.welmerix.rubix.configuration.RubixProperties;
import com.welmerix.rubix.core.CacheIdentifier;
import com.welmerix.rubix.core.Controller;
import com.welmerix.rubix.core.distribution.RubixDistribution;
import com.welmerix.rubix.core.distribution.ViewChangeInProgressException;
import com.welmerix.rubix.exceptions.RubixExceptionConstants;
import com.welmerix.rubix.mcds.MemoryCompactIntObjectHashMap;
import com.welmerix.rubix.rebalance.NodeMemoryStats;
import com.welmerix.rubix.threads.NamedThreadPoolFactory;
import com.welmerix.rubix.util.FastInts;
import com.welmerix.rubix.util.Utility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.lang.StringUtils;
import org.aspectj.lang.JoinPoint;
import org.jgroups.Address;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RubixDiskStoreFacade implements RubixStoreFacade {

    private static Logger logger = LoggerFactory.getLogger(RubixDiskStoreFacade.class);
    
    public static final String FILE_PATH_DELIMITER = "/";
    /**
     * Appended to a data file path to name its metadata file; readSegments and
     * getAllSegmentDataFiles recover the data file name by cutting the metadata file name at this
     * suffix.
     */
    public static final String METAFILE_SUFFIX = "_Meta";
    private static final String RR_CACHE_FILENAME = "RRCache";
    public static final String REBALANCED_STATE_CONFIG_FILENAME = "RebalancedConfigState";
    /**
     * One such file per segment data directory; each record is timestamp:tupleId:dims; written
     * with writeUTF, so every record carries a two-byte length prefix.
     */
    public static final String TUPLE_FILE_NAME = "tuple_info.txt";
    public static final String PERSIST_BIN_TIMESTAMP_FILE_NAME = "persist_bin_timestamp.txt";
    public static final String LAST_UPDATE_TIMESTAMP_FILE_NAME_SUFFIX = "_lastUpdateTimestamp";
    public static final String TMP_DIRECTORY_NAME = "temp";
    /**
     * The presence of this file under the base path is what isSANMounted treats as the mount being
     * available.
     */
    public static final String DISK_FILE_NAME = "disk_mounted";
    private static final String TUPLE_INNER_DELIMITER = ":";
    private static final String TUPLE_LIST_DELIMITER = ",";
    private static final String TUPLE_DELIMITER = ";";
    public static final String FILE_NAME_DELIMITER = "_";
    /**
     * Shared limit for creation, deletion and read attempts: checkOrCreateFile, evictFileFromDisk
     * and getFileContent each try up to three times.
     */
    private static final int FILE_CREATION_RETRY_COUNT = 3;
    /**
     * Written over the first character of a tuple record to mark it deleted; readTupleInfo skips
     * records whose timestamp field starts with it.
     */
    private static final String INVALID_CHARACTER = "-";
    private final boolean isDoubleDataType;
    private final CacheIdentifier cacheIdentifier;
    /**
     * Maps a granularity_start_end file name to its expiry time; an entry is added the first time
     * write sees a name or by populateDiskEvicitonMap, and removed once that data file is deleted.
     */
    private Map<String, Long> fileValidityMap;
    /**
     * Pending tuple-file appends, in-place timestamp updates and delete marks. Each list is
     * drained from the front and an entry is removed only after its change is written, so a
     * failing entry and those behind it stay queued for the next drain.
     */
    private List<TupleInfo> toFlushTupleInfoList;
    private List<TupleInfo> toUpdateTupleInfoList;
    private List<TupleInfo> toDeleteTupleInfoList;
    /**
     * Segment id to file name to cache key to marker. Whether a segment id is present here also
     * decides whether tuple-file work is done for it and whether eviction visits it.
     */
    private Map<Integer, Map<String, Map<Object, DiskMarker>>> markerMap;
    private String diskBasePath;
    private String parentCacheIdentifier;
    private TimeGranFinder timeGranFinder;
    private MemoryEfficientByteArrayOutputStream memoryEfficientByteArrayOutputStream;
    private CacheKeySerializer keySerializer;
    private String binClass;
    private EvictionDetails evictionDetails;
    /**
     * Segment id to tuple id to the byte offset of that tuple's record in the segment's
     * tuple_info.txt; filled by flushTupleInfo and readTupleInfo, consumed by in-place updates and
     * delete marks.
     */
    private Map<Integer, Map<Integer, Long>> tupleOffsetMap;
    
    @Override
    public Set<Object> getAllKeys() {
        // Unions keys across all segments and file names, so a key stored in several segments
        // appears once.
        Set<Object> keysSet = new HashSet<Object>();
        for(Map<String, Map<Object, DiskMarker>> map : markerMap.values()) {
            for(Map<Object, DiskMarker> keyDiskMarkerMap : map.values()) {
                keysSet.addAll(keyDiskMarkerMap.keySet());
            }
        }
        return keysSet;
    }
    
    @Override
    public Map<Integer, Map<Integer, Long>> getTupleOffsetMap() {
        return tupleOffsetMap;
    }
    
    public RubixDiskStoreFacade(boolean isDoubleDataType, CacheIdentifier cacheIdentifier, String parentCacheIdentifier, TimeGranFinder timeGranFinder, CacheKeySerializer keySerializer) {
        super();
        this.isDoubleDataType = isDoubleDataType;
        this.cacheIdentifier = cacheIdentifier;
        this.markerMap = new ConcurrentHashMap<Integer, Map<String, Map<Object,DiskMarker>>>();
        // This path ends with a separator and the path helpers add another, so built paths contain
        // a doubled '/', which java.io.File collapses to one.
        this.diskBasePath = RubixProperties.CacheDiskStore.getValue() + FILE_PATH_DELIMITER + RubixProperties.ClusterName.getValue() + "/";
        this.parentCacheIdentifier = parentCacheIdentifier;
        this.memoryEfficientByteArrayOutputStream = new MemoryEfficientByteArrayOutputStream(512);
        this.timeGranFinder = timeGranFinder;
        this.keySerializer = keySerializer;
        this.fileValidityMap = new HashMap<String, Long>();
        this.toFlushTupleInfoList = new LinkedList<TupleInfo>();
        this.toUpdateTupleInfoList = new LinkedList<TupleInfo>();
        this.toDeleteTupleInfoList = new LinkedList<TupleInfo>();
        this.tupleOffsetMap = new MemoryCompactIntObjectHashMap<Map<Integer,Long>>();
    }
    
    /**
     * Probes the marker file on each call instead of caching the answer, so writes, segment
     * initialisation and the static save methods stop as soon as the file disappears; any
     * exception while checking counts as not mounted.
     */
    public static boolean isSANMounted() {
        String diskBasePath = RubixProperties.CacheDiskStore.getValue() + FILE_PATH_DELIMITER + RubixProperties.ClusterName.getValue() + "/";
        try {
            File file = new File(diskBasePath + DISK_FILE_NAME);
            if (!file.exists()) {
                return false;
            }
        }catch(Exception e) {
            logger.warn("Exception recieved while checking isSANMounted", e);
            return false;
        }
        return true;
    }

    @SuppressWarnings("unchecked")
	@Override
    public void write(Object key, Object obj, boolean disableSync) throws IOException {
        // Without the mount the write is dropped with only a warning; no exception reaches the
        // caller.
        if (!isSANMounted()) {
            logger.warn("SAN is not mounted. not writing to disk");
            return;
        }
        // During a view change the write fails with ViewChangeInProgressException before touching
        // disk or the pending tuple lists.
        if (RubixDistribution.getInstance().isRubixClusterViewChangeInProgress()) {
            throw new ViewChangeInProgressException(RubixExceptionConstants.VIEW_CHANGE_IN_PROGRESS.toString(), "Cluster view change is in progress. Stale queries won't be served");
        }
        Map<Integer, Object> value = (Map<Integer, Object>) obj;
        // Pending appends go first because an update seeks to an offset that only a flush or
        // readTupleInfo puts into tupleOffsetMap.
        flushTupleInfo();
        updateTupleInfo();
        // Keys that would already be expired, or whose granularity keeps zero points on disk, are
        // not stored at all.
        if (isEvictable(key)) {
            logger.info("not persisting data to disk for key(" + key +")as key is outside of disk retention map ");
            return;
        }
        String fileName = generateTimeIdentifierKey(key);
        // Sweeps for expired files run only when a file name not yet tracked arrives, not on every
        // write; a sweep failure is logged and the write continues.
        if(!fileValidityMap.containsKey(fileName)) {
            try {
                triggerEvictionFromDisk();
            } catch (Exception e) {
                logger.error("Eviction from disk failed with exception", e);
            }
            // Example: with 24 retention points at granularity 3600000, name 3600000_0_7200000 is
            // registered with expiry 7,200,000 + 86,400,000 = 93,600,000.
            fileValidityMap.put(fileName, getExpiryTime(fileName));
        }
        Set<Integer> segmentIds = value.keySet();
        // A rewrite replaces the whole file name: if any segment already holds the key, or all
        // given segments do (vacuously true for an empty map), that file name is deleted in every
        // known segment and the deletion is synced.
        if (checkIfAlreadyExists(key, segmentIds) || checkInStore(key, segmentIds)) {
            logger.info("key {} already exists in disk, evicting old data and putting the new data", key);
            evictFileFromDisk(fileName);
        }
        
        // Same value as fileName; it names the data file inside each segment directory.
        String granIdentifierKey = generateTimeIdentifierKey(key);
        long start = System.currentTimeMillis();
        for(Entry<Integer, Object> entry : value.entrySet()) {
            RandomAccessFile dataFileHandler = null;
            RandomAccessFile metaDataFileHandler = null;
            try {
                int segmentId = entry.getKey();
                String dataFilePath = getDataFilePath(segmentId, granIdentifierKey);
                String metaDataFilePath = dataFilePath + METAFILE_SUFFIX;

                // A segment that still has a marker for this key is left as is rather than getting
                // the value appended twice.
                if (isSegmentDataExist(segmentId, granIdentifierKey, key)){
                    continue;
                }
               
                File file = new File(dataFilePath);
                // Creates the file and its parent directories if absent; an existing file keeps
                // its content and is appended to.
                checkOrCreateFile(file);
                dataFileHandler = new RandomAccessFile(file, "rw");
                
                file = new File(metaDataFilePath);
                checkOrCreateFile(file);
                metaDataFileHandler = new RandomAccessFile(file, "rw");
                
                MemoryEfficientByteArrayOutputStream buffer = null;
                buffer = serialize(entry.getValue());
                // Values are appended, so the offset is the file length before the write: a
                // 100-byte file receiving 40 bytes gives a marker with offset 100 and length 40,
                // and the next value starts at 140.
                long offset =  dataFileHandler.length();
                long length = buffer.size();
                
                DiskMarker marker = new DiskMarker(key, offset, length);
                dataFileHandler.seek(offset);
                // The length is cast to int, so one serialized value must fit in an int-sized byte
                // count.
                dataFileHandler.write(buffer.toByteArray(), 0, (int)length);
                
                metaDataFileHandler.seek(metaDataFileHandler.length());
                // Each record is one writeUTF string key:offset:length followed by ';', appended
                // after earlier records so deserializeMetadata can split the concatenated text.
                metaDataFileHandler.writeUTF(marker.toString(keySerializer) + DiskMarker.ENTRY_DELIMITER);
                
                // Refreshes this node's timestamp marker for the segment, which
                // getSegmentToRemoteNodeMapping later compares across nodes.
                updateTimeStampFile(segmentId);
                // The marker becomes visible to read and checkInStore only after both files have
                // been written.
                putDiskMarkerInMarkerMap(marker, segmentId, granIdentifierKey);
            } catch (Exception e) {
                logger.error("Exception recieved while writing cache data in disk ", e);
            } finally {
                if (dataFileHandler != null) {
                    dataFileHandler.close();
                }
                if (metaDataFileHandler != null) {
                    metaDataFileHandler.close();
                }
            }
        }
        logger.info("Persisted data to disk for key {}. Time taken - {}", key, Utility.humanReadableTimeInterval(start, System.currentTimeMillis()));
        // Sync is skipped when the caller disables it or a view change started during the write;
        // otherwise the file name is synced for every segment id in the value map, including any
        // that failed above.
        if (!disableSync && !RubixDistribution.getInstance().isRubixClusterViewChangeInProgress()) {
            syncDiskDataToBackupNodes(new HashSet<Integer>(value.keySet()), granIdentifierKey); 
        }
    }
    
    @Override
    public void setAndsyncPersistBinTimestampToBackupNodes(Set<Integer> segmentSet, Set<Interval> intervals) {
        // Each interval becomes a record 'start end\n'; the file is deleted first so old intervals
        // are replaced rather than accumulated, then the file is synced. Any failure is logged,
        // not thrown.
        try {
            List<String> strings = new ArrayList<String>();
            for(Interval interval : intervals) {
                strings.add(interval.getStartTime() + " " + interval.getEndTime() + "\n");
            }
            for(int segmentId : segmentSet) {
                String persistBinTimeStampsFilePath = getDataFilePath(segmentId, PERSIST_BIN_TIMESTAMP_FILE_NAME);
                File file = new File(persistBinTimeStampsFilePath);
                file.delete();
                checkOrCreateFile(file);
                putFileContent(file, strings);
            }
            syncDiskDataToBackupNodes(segmentSet, PERSIST_BIN_TIMESTAMP_FILE_NAME);
        }catch (Exception ex) {
            logger.error("Unable to set and sync persist bin timestamp file ", ex);
        }
    }
    
    /*
     * Deletes the given data files of the given segments on the backup nodes.
     */
    @Override
    public void syncDiskEvictionToBackupNodes(Set<Integer> segmentSet, Set<String> dataFileNames) {

        // Nothing to delete remotely when either set is empty, so no pool is created.
        if(dataFileNames.isEmpty() || segmentSet.isEmpty()) {
            return;
        }
        logger.info("syncing disk eviction for segments({}),dataFiles({})", segmentSet, dataFileNames);
        ExecutorService executor = null;
        try {
            // Prefixed with '/' so the base path handed to the delete tasks is absolute even if
            // CacheDiskStore is configured as a relative path.
            String baseDirectory = "/" + RubixProperties.CacheDiskStore.getValue() + "/" + RubixProperties.ClusterName.getValue() + "/";
            
            List<FileDeleteTask>  syncTaskList =  SegmentSyncManager.getInstance().createFileDeleteTask(segmentSet, baseDirectory,  parentCacheIdentifier, cacheIdentifier.toString(), dataFileNames);
            if(syncTaskList.isEmpty())
                return;
            
            // Pool size is the task count capped by MAX_SYNC_TASK; e.g. 10 tasks with a cap of 4
            // run four at a time.
            int numThreads = Math.min(syncTaskList.size(),
                    RubixProperties.MAX_SYNC_TASK.getIntValue());
            executor = Executors.newFixedThreadPool(numThreads,
                    new NamedThreadPoolFactory("RsyncEvictionThread"));
            List<Future<String>> futureList = new LinkedList<Future<String>>();
            
            for (FileDeleteTask task : syncTaskList) {
                futureList.add(executor.<String> submit(task));
            }
         
            // Blocks on every task, so the method returns only after all deletions finished or
            // failed; one task's failure is logged and the wait on the rest continues.
            for (Future<String> future : futureList) {
                try {
                    future.get();
                } catch (Exception e) {
                    logger.error("Error recieved while executing SSH task to delete evicted files with exception", e);
                }
            }
            
        } catch (Exception e) {
            logger.error("SSH task for file " + dataFileNames + " and for segments = " + segmentSet + " failed with exception", e);
        } finally {
            if(executor != null) {
                // shutdownNow in finally releases the pool's threads even when task creation or
                // waiting threw.
                executor.shutdownNow();
            }
        }
    }
    
    /**
     * Wraps a single file name for the set-based overload.
     */
    private void syncDiskDataToBackupNodes(Set<Integer> segmentSet, String dataFileName) {
        Set<String> dataFileNames = new HashSet<String>();
        dataFileNames.add(dataFileName);
        syncDiskDataToBackupNodes(segmentSet, dataFileNames);
    }
    
    /**
     * Follows the same path as the delete sync, but with FileSyncTask: one task list from
     * SegmentSyncManager, a bounded pool, a blocking wait on each future, and failures logged
     * rather than thrown, so callers such as write carry on whatever the outcome.
     */
    private void syncDiskDataToBackupNodes(Set<Integer> segmentSet, Set<String> dataFileNames) {
        ExecutorService executor = null;
        try {
            String baseDirectory = "/" + RubixProperties.CacheDiskStore.getValue() + "/" + RubixProperties.ClusterName.getValue() + "/";
            
            // deleteTupleInfo and readTupleInfo pass an empty file-name set here together with the
            // segments they touched.
            List<FileSyncTask>  syncTaskList =  SegmentSyncManager.getInstance().createFileSyncTask(segmentSet, baseDirectory,  parentCacheIdentifier, cacheIdentifier.toString(), dataFileNames);
            if(syncTaskList.isEmpty())
                return;
            
            int numThreads = Math.min(syncTaskList.size(),
                    RubixProperties.MAX_SYNC_TASK.getIntValue());
            executor = Executors.newFixedThreadPool(numThreads,
                    new NamedThreadPoolFactory("RsyncThread"));
            List<Future<String>> futureList = new LinkedList<Future<String>>();
            
            for (FileSyncTask task : syncTaskList) {
                futureList.add(executor.<String> submit(task));
            }
         
            for (Future<String> future : futureList) {
                try {
                    future.get();
                } catch (Exception e) {
                    logger.error("Error recieved while executing Rsync task with exception", e);
                }
            }
            
        } catch (Exception e) {
            logger.error("Rsync task for file " + dataFileNames.toString() + " and for segments = " + segmentSet + " failed with exception", e);
        } finally {
            if(executor != null) {
                executor.shutdownNow();
            }
        }
    }
    
    private boolean isEvictable(Object key) {
        // True means the key is not to be stored: either its granularity keeps zero points on
        // disk, or its file's expiry is already before the last persisted bin time; e.g. expiry
        // 93,600,000 against a last bin time of 100,000,000 makes the key evictable.
        long granularity = timeGranFinder.getTimeGranularity(key);
        int numPointsToPersist = evictionDetails.getDiskRetentionMap().get(granularity);
        if (numPointsToPersist == 0) {
            logger.info("not persisting data to disk as numPoints defined are 0 for level " + granularity);
            return true;
        }
        long lastBinTime = Controller.getInstance().getLastBinPersistedTime(binClass, BinSource.getDefault().name(), 4);
        long expiryTime = getExpiryTime(generateTimeIdentifierKey(key));
        if (expiryTime < lastBinTime) {
            return true;
        }
        return false;
    }
    
    private Long getExpiryTime(String fileName) {
        // Parses granularity_start_end and adds granularity times the retention point count to the
        // end time. Names without exactly three parts throw IllegalArgumentException, and a
        // non-numeric part throws NumberFormatException, a subclass of it.
        String[] fileNameValue = fileName.split(FILE_NAME_DELIMITER);
        if(fileNameValue.length == 3) {
            long endTime = Long.valueOf(fileNameValue[2]);
            long level = Long.valueOf(fileNameValue[0]);
            return endTime+level*(evictionDetails.getDiskRetentionMap().get(level));
        } 
        throw new IllegalArgumentException("Malformerd fileName" + fileName);
    }
    
    /*
     * Evicts all data files whose expiry time lies before the last persisted bin time.
     */
    private void triggerEvictionFromDisk() throws IOException {
        Set<String> evictionCandidates = new HashSet<String>();
        long lastBinTime = Controller.getInstance().getLastBinPersistedTime(binClass, BinSource.getDefault().name(), 4);
        // Candidates are collected first and evicted afterwards, because eviction removes entries
        // from fileValidityMap, which must not change while it is being iterated.
        for(Entry<String, Long> entry : fileValidityMap.entrySet()) {
            if(entry.getValue() < lastBinTime) {
                evictionCandidates.add(entry.getKey());
            }
        }
        bulkEvictFromDisk(evictionCandidates);
        // Queued tuple delete marks are applied here as well, so each sweep also drains that
        // queue.
        deleteTupleInfo();
    }
    
    // Bodies invoked by the around-closures of the tracing aspect
    static final void triggerEvictionFromDisk_aroundBody0(RubixDiskStoreFacade facade, RubixDiskStoreFacade target, JoinPoint joinPoint) {
        // The closure's run declares no checked exception, so an IOException goes out unchecked.
        try {
            target.triggerEvictionFromDisk();
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
    
    /*
     * Bulk eviction of files for a node. 
     */
    private void bulkEvictFromDisk(Set<String> evictionCandidates) {
        // Each file is evicted without its own sync so one combined delete sync covers all
        // candidates across all known segments; a failure on one file is logged, the others still
        // proceed, and the failed name is still in the synced set.
        for(String evictionFileName : evictionCandidates) {
            try {
                evictFileFromDisk(evictionFileName, false);
            } catch(Exception e) {
                logger.error("Recieved exception while Evicting file from disk", e);
            }
        }
        syncDiskEvictionToBackupNodes(new HashSet<Integer>(markerMap.keySet()), evictionCandidates);
    }
    
    
    /*
     * Evicts the file and syncs the eviction to the backup owners.
     */
    private void evictFileFromDisk(String evictionFileName) throws IOException {
        evictFileFromDisk(evictionFileName, true);
    }
    
    /*
     * Deletes all the data files for a filename. 
     */
    private void evictFileFromDisk(String evictionFileName, boolean syncBackupOwner) throws IOException {
        // Only segments present in markerMap are visited, so files of segments this node has not
        // loaded stay on disk; a file that does not exist counts as deleted.
        for(Entry<Integer, Map<String, Map<Object, DiskMarker>>> entry : markerMap.entrySet()) {
            Integer segmentID = entry.getKey();
            String dataFilePath = getDataFilePath(segmentID, evictionFileName);
            String metaDataFilePath = dataFilePath + METAFILE_SUFFIX;
            File dataFile = new File(dataFilePath);
            File metaFile = new File(metaDataFilePath);
            // Up to three attempts per segment; after the third failed attempt an IOException
            // aborts the remaining segments and skips the backup sync.
            for(int retryCount = 0; retryCount < FILE_CREATION_RETRY_COUNT; ++retryCount) {
                boolean metaFileDelete = true;
                boolean dataFileDelete = true;
                if(metaFile.exists()) {
                    metaFileDelete = metaFile.delete();
                }
                if(dataFile.exists()) {
                    dataFileDelete = dataFile.delete();
                }
                // The validity entry and the segment's file-name entry are each dropped as soon as
                // their own file is gone, even if the other file keeps failing, so a later write
                // treats the name as new.
                if(dataFileDelete) {
                    fileValidityMap.remove(evictionFileName);
                }
                if(metaFileDelete) {
                    entry.getValue().remove(evictionFileName);
                }
                if(metaFileDelete && dataFileDelete) {
                    break;
                } 
                if(retryCount >= FILE_CREATION_RETRY_COUNT - 1) {
                    throw new IOException("Exception in deleting file : " + evictionFileName);
                }
            }
        }
        if(syncBackupOwner) {
            Set<String> fileSet = new HashSet<String>();
            fileSet.add(evictionFileName);
            syncDiskEvictionToBackupNodes(new HashSet<Integer>(markerMap.keySet()), fileSet);
        }
    }

    @Override
	public void setBinClass(String binClass) {
		this.binClass = binClass;
		
	}

	@Override
	public void setKeySerializer(CacheKeySerializer keySerializer) {
		this.keySerializer = keySerializer;
		
	}

	@Override
	public void setTimeGranFinder(TimeGranFinder timeGranFinder) {
		this.timeGranFinder = timeGranFinder;
		
	}
	
	@Override
	public void setParentIdentifier(String identifier) {
		this.parentCacheIdentifier = identifier;
	}
	
    private void putDiskMarkerInMarkerMap(DiskMarker marker, int segmentId, String granIdentifierKey) {
        // Segment and file-name levels are created on first use; a later marker for the same key
        // replaces the earlier one.
        Map<String, Map<Object, DiskMarker>> markerSegment = markerMap.get(segmentId);
        if(markerSegment == null) {
            markerSegment = new ConcurrentHashMap<String, Map<Object,DiskMarker>>();
            markerMap.put(segmentId, markerSegment);
        }
        Map<Object, DiskMarker> markerEntry = markerSegment.get(granIdentifierKey);
        if(markerEntry == null) {
            markerEntry = new HashMap<Object, DiskMarker>();
            markerSegment.put(granIdentifierKey, markerEntry);
        }
        markerEntry.put(marker.getKey(), marker);
    }
    
    private DiskMarker getDiskMarkerFromMarkerMap(int segmentId, String granIdentifierKey, Object key) {
        // Returns null when any level is missing, which callers read as the value not being
        // stored.
        if(markerMap.containsKey(segmentId)) {
            Map<String, Map<Object, DiskMarker>> markerSegment = markerMap.get(segmentId);
            if(markerSegment.containsKey(granIdentifierKey)) {
                Map<Object, DiskMarker> markerEntry = markerSegment.get(granIdentifierKey);
                return markerEntry.get(key);
            }
        }
        return null;
    }
    
    private boolean isSegmentDataExist(int segmentId, String granIdentifierKey, Object key) {
        if(getDiskMarkerFromMarkerMap(segmentId, granIdentifierKey, key) == null) {
            return false;
        }
        return true;
    }
    
    @Override
    public List<Object> readKeysForSegments(Set<Integer> segments, Object key) {
        List<Object> keys = new LinkedList<Object>();
        for (Integer segmentId : segments) {
            String granIdentifierKey = generateTimeIdentifierKey(key);
            DiskMarker marker = getDiskMarkerFromMarkerMap(segmentId, granIdentifierKey, key);
            if (marker == null) {
                return null;
            }
            keys.add(marker.getKey());
        }
        return keys;
    }

    @Override
    public Map<Integer,Object> read(Object key, Set<Integer> segmentIds) throws Exception {
        Map<Integer, Object> data = new HashMap<Integer, Object>();
        for(Integer segmentId : segmentIds) {
            String granIdentifierKey = generateTimeIdentifierKey(key);
            DiskMarker marker = getDiskMarkerFromMarkerMap(segmentId, granIdentifierKey, key);
            if (marker == null) {
                continue;
            }
            try {
                Object object = getCacheDataForMarker(marker, segmentId, granIdentifierKey);
                data.put(segmentId, object);
            } catch (Exception e) {
                throw e;
            }
        }
        return data;
    }

    @Override
    public boolean checkInStore(Object key, Set<Integer> segmentIds){
        for(Integer segmentId : segmentIds) {
            String granIdentifierKey = generateTimeIdentifierKey(key);
            DiskMarker marker = getDiskMarkerFromMarkerMap(segmentId, granIdentifierKey, key);
            if (marker == null) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * True if any given segment has a marker; an empty segment set yields false.
     */
    private boolean checkIfAlreadyExists(Object key, Set<Integer> segmentIds) {
        for(Integer segmentId : segmentIds) {
            String granIdentifierKey = generateTimeIdentifierKey(key);
            DiskMarker marker = getDiskMarkerFromMarkerMap(segmentId, granIdentifierKey, key);
            if(marker != null) {
            	return true;
            }
        }
        return false;
    }
    
    @SuppressWarnings({ "resource" })
	private Object getCacheDataForMarker(DiskMarker marker, Integer segmentId, String granIdentifierKey) throws Exception {
        String dataFilePath = getDataFilePath(segmentId, granIdentifierKey);
        File file = new File(dataFilePath);
        if(!file.exists()) {
            throw new IOException("File " + file.getAbsolutePath() + " not present");
        }
        RandomAccessFile dataFileHandler = new RandomAccessFile(file, "r");
        Object object = null;
        byte[] buffer = new byte[marker.getLength().intValue()];
        try {
            dataFileHandler.seek(marker.getOffset());
            dataFileHandler.readFully(buffer);
            ObjectInputStream objstr = new ObjectInputStream (new ByteArrayInputStream(buffer));
            object = objstr.readObject();
            objstr.close();
        } finally {
            dataFileHandler.close();
        }
        return object;
    }
    
    @Override
    public void removeCorruptDataForKey(Object key) {
        // Evicts the key's whole file name, so other keys sharing that granularity and time range
        // are removed too, in every known segment.
        String fileName = generateTimeIdentifierKey(key);
        try {
            evictFileFromDisk(fileName);
        } catch (Exception e) {
            logger.error("Removal of corrupt data from disk failed with exception", e);
        }
    }
    
    @Override
    public void removeCorruptDataForKeys(Set<Object> keysToRemove) {
        // Keys are first reduced to distinct file names so each file is deleted once, then evicted
        // in bulk behind a single sync.
        HashSet<String> removeFiles = new HashSet<String>();
        for(Object key : keysToRemove) {
            String fileName = generateTimeIdentifierKey(key);
            removeFiles.add(fileName);
        }
        bulkEvictFromDisk(removeFiles);
    }
    
    @Override
    public void removeMetaData(Map<Object, Set<Integer>> keyToSegment) {
        HashMap<String, Set<Integer>> filesToSegment = new HashMap<String, Set<Integer>>();
        for(Entry<Object, Set<Integer>> entry : keyToSegment.entrySet()) {
            String fileName = generateTimeIdentifierKey(entry.getKey());
            for(Integer segmentId : entry.getValue()) {
                DiskMarker marker = getDiskMarkerFromMarkerMap(segmentId, fileName, entry.getKey());
                if(marker != null) {
                    removeDiskMarkerFromMap(marker, segmentId, fileName);
                    Set<Integer> segments = filesToSegment.get(fileName);
                    if(segments == null) {
                        segments = new HashSet<Integer>();
                        filesToSegment.put(fileName, segments);
                    }
                    segments.add(segmentId);
                }
            }
        }
        for(Entry<String, Set<Integer>> entry : filesToSegment.entrySet()) {
            String fileName = entry.getKey();
            for(Integer segmentId : entry.getValue()) {
                RandomAccessFile metaDataFileHandler = null;
                String dataFilePath = getDataFilePath(segmentId, fileName);
                String metaDataFilePath = dataFilePath + METAFILE_SUFFIX;
                try {
                    // The file is rewritten only while the file-name level still exists; a key map
                    // emptied above yields an empty metadata file rather than none.
                    if(markerMap.containsKey(segmentId) && markerMap.get(segmentId).containsKey(fileName)) {
                        File file = new File(metaDataFilePath);
                        if(file.exists()) {
                            // Deleting before recreating keeps the rewrite from appending after
                            // the old records.
                            file.delete();
                        }
                        checkOrCreateFile(file);
                        metaDataFileHandler = new RandomAccessFile(file, "rw");
                        Map<Object, DiskMarker> keyToDiskMarker = markerMap.get(segmentId).get(fileName); 
                        for(DiskMarker marker : keyToDiskMarker.values()) {
                            metaDataFileHandler.seek(metaDataFileHandler.length());
                            metaDataFileHandler.writeUTF(marker.toString(keySerializer) + DiskMarker.ENTRY_DELIMITER);
                        }
                    }
                } catch (IOException e) {
                    logger.warn("exception while writing metadata", e);
                }finally {
                    if(metaDataFileHandler != null) {
                        try {
                            metaDataFileHandler.close();
                        } catch (IOException e) {
                            logger.warn("received exception while closing the file " + metaDataFilePath, e);
                        }
                    }
                }
            }
            // One metadata sync per file name, covering the segments touched for it.
            syncDiskDataToBackupNodes(entry.getValue(), fileName + METAFILE_SUFFIX);
        }
    }
    
    @Override
    public void syncDataToBackupInBulk(Set<Object> keys, Set<Integer> segmentsToSync) {
        // Nothing is synced during a view change; keys isEvictable rejects are left out and keys
        // sharing a time range collapse to one file name.
        if(RubixDistribution.getInstance().isRubixClusterViewChangeInProgress()) {
            return;
        }
        HashSet<String> syncFiles = new HashSet<String>();
        for(Object key : keys) {
            if(!isEvictable(key)) {
                String fileName = generateTimeIdentifierKey(key);
                syncFiles.add(fileName);
            }
        }
        if(!syncFiles.isEmpty()) {
            syncDiskDataToBackupNodes(segmentsToSync, syncFiles);
        }
    }
    
    /*
     * Collects the serialized cache files, keeping one file per file name.
     */
    public static Set<File> getAllRubixCacheSerializedFiles() {
        // The same fixed numeric directory that serialize(RubixCache) writes into.
        String diskBasePath = RubixProperties.CacheDiskStore.getValue() + FILE_PATH_DELIMITER + RubixProperties.ClusterName.getValue() + "/" + 2147483646 + "/";
        Set<File> allFileList = RubixDiskStoreFacade.getAllDataFiles(new File(diskBasePath));
        return RubixDiskStoreFacade.pruneDuplicateFiles(allFileList);
    }
    
    /**
     * Walks the tree recursively, returning every regular file except metadata files and
     * tuple_info.txt; a missing base, a non-directory or a failed listing gives an empty set
     * instead of an exception.
     */
    public static Set<File> getAllDataFiles(File baseDirectory) {
        Set<File> allFileList = new HashSet<File>();
        if(!baseDirectory.exists() || !baseDirectory.isDirectory()) {
            return allFileList;
        }
        File[] allFiles = baseDirectory.listFiles();        
        if(allFiles == null) {
            return allFileList;
        }
        for(File file : allFiles) {
            if(file.isDirectory()) {
                allFileList.addAll(getAllDataFiles(file));
            }else {
                if(file.getName().endsWith(METAFILE_SUFFIX) || file.getName().endsWith(TUPLE_FILE_NAME)) {
                    continue;
                }
                allFileList.add(file);
            }
        }
        return allFileList;
    }
    
    /**
     * Keeps one file per simple name; which of several same-named files survives depends on
     * HashSet iteration order.
     */
    private static Set<File> pruneDuplicateFiles(Set<File> allFiles) {
        Set<String> fileName = new HashSet<String>();
        Set<File> fileList = new HashSet<File>();
        for(File file : allFiles) {
        	if(fileName.contains(file.getName())) {
        		continue;
        	}
            fileName.add(file.getName());
            fileList.add(file);
        }
        return fileList;
    }
    
    @SuppressWarnings("resource")
	public final static Object deserializeFile(File file) throws IOException {
        RandomAccessFile dataFileHandler = new RandomAccessFile(file, "r");
        Object object = null;
        byte[] buffer = new byte[(int)dataFileHandler.length()];
        try {
            dataFileHandler.seek(0L);
            dataFileHandler.readFully(buffer);
            ObjectInputStream objstr = new ObjectInputStream (new ByteArrayInputStream(buffer)) {

                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws ClassNotFoundException, IOException {
                    try {
                        // Classes are looked up through the thread's context class loader first,
                        // without initialising them, and the stream's default resolution is the
                        // fallback.
                        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
                        return Class.forName(desc.getName(), false, classLoader);
                    } catch (ClassNotFoundException e) {
                        return super.resolveClass(desc);
                    }
                    
                }
                
            };
            object = objstr.readObject();
            objstr.close();
        } catch (Exception e) {
            logger.error("Exception recieved while deserializing file " + file.getAbsolutePath(), e);
            return object;
        } finally {
            dataFileHandler.close();
        }
        return object;
    }
    
    /**
     * Removes only the key's marker; emptied file-name and segment levels stay in place, which
     * removeMetaData relies on to rewrite an empty metadata file.
     */
    private void removeDiskMarkerFromMap(DiskMarker marker, Integer segmentId, String granIdentifierKey) {
        if(markerMap.containsKey(segmentId)) {
            Map<String, Map<Object, DiskMarker>> segmentMarker = markerMap.get(segmentId);
            if(segmentMarker.containsKey(granIdentifierKey)) {
                Map<Object, DiskMarker> markerEntry = segmentMarker.get(granIdentifierKey);
                markerEntry.remove(marker.getKey());
            }
        }
    }
    
    /*
     * Loads the disk markers of the given segments and, unless only metadata is requested,
     * reads their data. Unreadable files are deleted and the deletion is synced to the backup nodes.
     */
    @SuppressWarnings({ "unchecked", "rawtypes", "resource" })
	@Override
	public Map<Object, Map<Integer, Object>> readSegments(Set<Integer> segmentIds, Set<Object> keyList, boolean loadOnlyMetadata) {
        Map<Object, Map<Integer, Object>> data = new HashMap<Object, Map<Integer, Object>>();
        File baseDirectory;
        for (Integer segmentId : segmentIds){
            // A one-element set, because the eviction sync at the end of each pass covers only
            // this segment's bad files.
            Set<Integer> segmentSet = new HashSet<Integer>();
            segmentSet.add(segmentId);
            Set<String> dataFilesToBeSynced = new HashSet<String>();
            baseDirectory = new File(getSegmentDataDirectory(segmentId));
            if(baseDirectory.exists() && baseDirectory.isDirectory()) {
                File[] allFiles = baseDirectory.listFiles();
                if(allFiles == null) {
                    continue;
                }
                for (File file : allFiles) {
                    if (file.isDirectory()) {
                        continue;
                    }
                    if (!file.getName().endsWith(METAFILE_SUFFIX)) {
                        continue;
                    }
                    String metadata = ""; 
                    String fileNameString = file.getName();
                    // The part before _Meta is the granularity_start_end name, which also names
                    // the data file.
                    String granIdentifierKey = fileNameString.substring(0, fileNameString.indexOf(METAFILE_SUFFIX));
                    String dataFilePath = getDataFilePath(segmentId, granIdentifierKey);
                    try {
                        metadata = getFileContent(file);
                    } catch (Exception e) {
                        // Without readable markers the data cannot be located, so the data file is
                        // deleted with its metadata and both are queued for remote deletion.
                        logger.error("Exception recieved for file " + file.getAbsolutePath() + " while reading file content", e);
                        file.delete();
                        new File(dataFilePath).delete();
                        dataFilesToBeSynced.add(granIdentifierKey); 
                        continue;
                    }
                    List<DiskMarker> markerList = deserializeMetadata(metadata);
                    boolean isAllOk = true;
                    Map<Object, Object> tempSegmentData = new HashMap<Object, Object>();
                    if (!loadOnlyMetadata) {
                        BY_MARKER:
                        for (DiskMarker marker : markerList) {
                            // Without a key list, keys the eviction policy rejects are not read;
                            // with one, only listed keys are. Markers of skipped keys are still
                            // registered below.
                            if ((keyList == null && evictionDetails.getEvictionPolicy().isEvictiable(marker.getKey()))|| (keyList != null && !keyList.contains(marker.getKey()))) {
                                continue;
                            }
                            Object object = null;
                            try {
                                object = getCacheDataForMarker(marker, segmentId, granIdentifierKey);
                                tempSegmentData.put(marker.getKey(), object);
                            } catch (Exception e) {
                                // One unreadable value discards the whole file pair and every
                                // value already read from it; with isAllOk false, none of this
                                // file's markers enter markerMap.
                                isAllOk = false;
                                logger.error("Exception recieved for file "
                                        + file.getAbsolutePath() + " while reading data", e);
                                file.delete();
                                new File(dataFilePath).delete();
                                dataFilesToBeSynced.add(granIdentifierKey);
                                break BY_MARKER;
                            }
                        }
                    }
                    if (isAllOk) {
                        for (DiskMarker marker : markerList) {
                            putDiskMarkerInMarkerMap(marker, segmentId,
                                    granIdentifierKey);
                            if(!loadOnlyMetadata) {
                                Object key = marker.getKey();
                                // Only keys whose values were read contribute data; the result
                                // groups values by key and then by segment id.
                                if(!tempSegmentData.isEmpty() && tempSegmentData.containsKey(key)) {
                                    Map<Integer, Object> segmentData = data.get(key);
                                    if(segmentData == null) {
                                        segmentData = new HashMap<Integer, Object>();
                                        data.put(key, segmentData);
                                    }
                                    segmentData.put(segmentId, tempSegmentData.get(key));
                                }
                            }
                        }
                    }
                }
            }
            // Registers the segment even when its directory was missing or empty, because the
            // tuple-file methods ignore segments absent from markerMap and eviction visits only
            // its keys.
            if (!markerMap.containsKey(segmentId)) {
                markerMap.put(segmentId,
                        new ConcurrentHashMap<String, Map<Object, DiskMarker>>());
            }
            // Syncs deletion of this segment's bad files; with none, the call returns at once.
            syncDiskEvictionToBackupNodes(segmentSet, dataFilesToBeSynced);
        }
        return data;
    }

    /**
     * Splits concatenated key:offset:length records on ';'; blank entries are skipped and records
     * DiskMarker.toObject cannot parse are dropped, so a partly corrupt file still yields its good
     * markers.
     */
    private List<DiskMarker> deserializeMetadata(String metadata) {
        List<DiskMarker> markerList = new LinkedList<DiskMarker>();
        if(metadata != null) {
            metadata = metadata.trim();
        }
        if(StringUtils.isEmpty(metadata)) {
            return markerList;
        }
        for(String entry : metadata.split(DiskMarker.ENTRY_DELIMITER)) {
            if(entry != null) {
                entry = entry.trim();
            }
            if(StringUtils.isEmpty(entry)) {
                continue;
            }
            DiskMarker marker = DiskMarker.toObject(entry, keySerializer);
            if(marker != null) {
                markerList.add(marker);
            }
        }
        return markerList;
    }
    
    static String getFileContent(File file) throws GetFileContentException {
        return getFileContent(file, false);
    }
    @SuppressWarnings("resource")
	static String getFileContent(File file, boolean appendOffset) throws GetFileContentException {
        Integer retryCount = 0;
        Exception exception = null;
        StringBuilder sb = new StringBuilder();
        while (retryCount < FILE_CREATION_RETRY_COUNT) {
            // The builder is reset per attempt, so the partial text handed to the exception comes
            // from the final attempt only.
            sb = new StringBuilder();
            try {
                RandomAccessFile tupleFile = new RandomAccessFile(file, "r");
                try {
                    long offset;
                    while ((offset = tupleFile.getFilePointer()) < tupleFile.length()) {
                        StringBuilder offsetString = new StringBuilder();
                        if (appendOffset) {
                            offsetString.append(offset + TUPLE_INNER_DELIMITER);
                        }
                        sb.append(offsetString.toString() + tupleFile.readUTF());
                    }
                } finally {
                    try {
                        tupleFile.close();
                    } catch (IOException e) {
                        logger.error("IOException Recieved while closing file " + file.getAbsolutePath());
                    }
                }
                return sb.toString();
            } catch (Exception e) {
                exception = e;
                retryCount += 1;
            }
        }
        logger.warn("Exception recieved while getting content of file "
                + file.getAbsolutePath() + " with retry count " + retryCount, exception);
        throw new GetFileContentException("Exception recieved while getting content of file "+ file.getAbsolutePath(), exception, sb.toString());
    }
    
    @Override
    public void writeTupleInfo(int segmentId, long lastUpdatedtimestamp,
            Integer tupleId, Collection<Integer> dimensionValues) throws IOException{
        // Only queues the record; it reaches disk on the next write through flushTupleInfo, and is
        // dropped there if its segment is not in markerMap.
        toFlushTupleInfoList.add(new TupleInfo(segmentId, lastUpdatedtimestamp, tupleId, dimensionValues));
    }
    
    @Override
    public void updateTupleInfo(int segmentId, long lastUpdatedTimestamp, int tupleId){
        // Queued like writeTupleInfo and applied by write after pending appends, at the offset
        // recorded for the tuple.
        toUpdateTupleInfoList.add(new TupleInfo(segmentId, lastUpdatedTimestamp, tupleId, null));
    }
    
    @Override
    public void deleteTupleInfo(int segmentId, Set<Integer> tuples) {
        // Queues one delete mark per tuple and applies them at once; an IOException is logged and
        // leaves unapplied marks queued for the next drain.
        for(int tuple : tuples) {
            toDeleteTupleInfoList.add(new TupleInfo(segmentId, 0, tuple, null));
        }
        try {
            deleteTupleInfo();
        } catch (IOException ex) {
            logger.error("Exception with Tuple info file", ex);
        }
    }
    
    @SuppressWarnings("resource")
	private void updateTupleInfo() throws IOException {
        // One RandomAccessFile per segment is opened on first need and reused for all queued
        // entries of that segment; all are closed in finally.
        Map<Integer, RandomAccessFile> tupleFilePointer = new HashMap<Integer, RandomAccessFile>();
        if (logger.isDebugEnabled()) {
            logger.debug("Updating these tuples in tuple_info file " + toUpdateTupleInfoList);
        }
        try {
            while(!toUpdateTupleInfoList.isEmpty()) {
                TupleInfo curTuple = ((LinkedList<TupleInfo>)toUpdateTupleInfoList).peekFirst();
                // Entries for segments not loaded on this node are discarded, not retried.
                if(!markerMap.containsKey(curTuple.getSegmentId())) {
                    ((LinkedList<TupleInfo>)toUpdateTupleInfoList).removeFirst();
                    continue;
                }
                RandomAccessFile tupleFile = tupleFilePointer.get(curTuple.getSegmentId());
                if(tupleFile == null) {
                    String tuplefileDirectory = getSegmentDataDirectory(curTuple.getSegmentId());
                    File file = new File(tuplefileDirectory + FILE_PATH_DELIMITER + TUPLE_FILE_NAME);
                    checkOrCreateFile(file);
                    tupleFile = new RandomAccessFile(file, "rw");
                    tupleFilePointer.put(curTuple.getSegmentId(), tupleFile);
                }
                // Requires the tuple's offset to be in tupleOffsetMap, from an earlier flush or
                // readTupleInfo.
                long offset = tupleOffsetMap.get(curTuple.getSegmentId()).get(curTuple.getTupleId());
                tupleFile.seek(offset);
                String str = tupleFile.readUTF();
                int timestampEndIndex = str.indexOf(TUPLE_INNER_DELIMITER);
                // Keeps everything from the first ':' and swaps the timestamp, e.g. '1000:7:1,2;'
                // updated to 2000 becomes '2000:7:1,2;'. Rewriting at the same offset leaves
                // following records intact only while the encoded length is unchanged, as with
                // equal digit counts.
                String newString = curTuple.getLastUpdatedTimestamp() + str.substring(timestampEndIndex);
                tupleFile.seek(offset);
                tupleFile.writeUTF(newString);
                ((LinkedList<TupleInfo>)toUpdateTupleInfoList).removeFirst();
            }
        } catch (IOException e) {
            logger.error("IOException recieved while updating tuple info in bulk in disk", e);
            throw e;
        } finally {
            for(Entry<Integer, RandomAccessFile> fileEntry : tupleFilePointer.entrySet()) {
                fileEntry.getValue().close();
            }
        }
    }
    
    @SuppressWarnings("resource")
	private void deleteTupleInfo() throws IOException {
        Map<Integer, RandomAccessFile> tupleFilePointer = new HashMap<Integer, RandomAccessFile>();
        if (logger.isDebugEnabled()) {
            logger.debug("Marking these tuples as delete in tuple_info file " + toDeleteTupleInfoList);
        }
        Set<Integer> segmentSet = new HashSet<Integer>();
        try {
            while(!toDeleteTupleInfoList.isEmpty()) {
                TupleInfo curTuple = ((LinkedList<TupleInfo>)toDeleteTupleInfoList).peekFirst();
                if(!markerMap.containsKey(curTuple.getSegmentId())) {
                    ((LinkedList<TupleInfo>)toDeleteTupleInfoList).removeFirst();
                    continue;
                }
                RandomAccessFile tupleFile = tupleFilePointer.get(curTuple.getSegmentId());
                segmentSet.add(curTuple.getSegmentId());
                if(tupleFile == null) {
                    String tuplefileDirectory = getSegmentDataDirectory(curTuple.getSegmentId());
                    File file = new File(tuplefileDirectory + FILE_PATH_DELIMITER + TUPLE_FILE_NAME);
                    checkOrCreateFile(file);
                    tupleFile = new RandomAccessFile(file, "rw");
                    tupleFilePointer.put(curTuple.getSegmentId(), tupleFile);
                }
                // The offset leaves tupleOffsetMap here, so a tuple can be marked only once; its
                // record stays in the file.
                long offset = tupleOffsetMap.get(curTuple.getSegmentId()).remove(curTuple.getTupleId());
                tupleFile.seek(offset);
                String str = tupleFile.readUTF();
                // Replacing the first character keeps the record's byte length, e.g. '1000:7:1,2;'
                // becomes '-000:7:1,2;', which readTupleInfo then skips.
                str = INVALID_CHARACTER + str.substring(1);
                tupleFile.seek(offset);
                tupleFile.writeUTF(str);
                ((LinkedList<TupleInfo>)toDeleteTupleInfoList).removeFirst();
            }
        } catch (IOException e) {
            logger.error("IOException recieved while deleting tuple info in disk", e);
            throw e;
        } finally {
            for(Entry<Integer, RandomAccessFile> fileEntry : tupleFilePointer.entrySet()) {
                fileEntry.getValue().close();
            }
        }
        // Passes the segments touched here, with an empty file-name set, to the backup sync.
        syncDiskDataToBackupNodes(segmentSet, new HashSet<String>());
    }
    
    @SuppressWarnings("resource")
	private void flushTupleInfo() throws IOException {
        Map<Integer, RandomAccessFile> tupleFilePointer = new HashMap<Integer, RandomAccessFile>();
        if (logger.isDebugEnabled()) {
            logger.debug("Flushing these tuples to tuple_info file " + toFlushTupleInfoList);
        }
        try {
            while(!toFlushTupleInfoList.isEmpty()) {
                TupleInfo curTuple = ((LinkedList<TupleInfo>)toFlushTupleInfoList).peekFirst();
                if(!markerMap.containsKey(curTuple.getSegmentId())) {
                    ((LinkedList<TupleInfo>)toFlushTupleInfoList).removeFirst();
                    continue;
                }
                RandomAccessFile tupleFile = tupleFilePointer.get(curTuple.getSegmentId());
                if(tupleFile == null) {
                    String tuplefileDirectory = getSegmentDataDirectory(curTuple.getSegmentId());
                    File file = new File(tuplefileDirectory + FILE_PATH_DELIMITER + TUPLE_FILE_NAME);
                    checkOrCreateFile(file);
                    tupleFile = new RandomAccessFile(file, "rw");
                    tupleFilePointer.put(curTuple.getSegmentId(), tupleFile);
                }
                tupleFile.seek(tupleFile.length());
                // The record's offset is the file length before the append, which is where later
                // updates and delete marks seek.
                putInTupleOffsetMap(curTuple.getSegmentId(), curTuple.getTupleId(), tupleFile.length());
                String serializedValue = serializeTupleInfo(curTuple.getLastUpdatedTimestamp(), curTuple.getTupleId(), curTuple.getDimensionValues());
                tupleFile.writeUTF(serializedValue);
                ((LinkedList<TupleInfo>)toFlushTupleInfoList).removeFirst();
            }
        } catch (IOException e) {
            logger.error("IOException recieved while writing tuple info in bulk in disk", e);
            throw e;
        } finally {
            for(Entry<Integer, RandomAccessFile> fileEntry : tupleFilePointer.entrySet()) {
                fileEntry.getValue().close();
            }
        } 
    }
    
    /**
     * Appends each string as its own writeUTF record, so getFileContent returns them concatenated.
     */
    private void putFileContent(File file, List<String> dataList) throws Exception {
        RandomAccessFile randomFile = null;
        try {
            checkOrCreateFile(file);
            randomFile = new RandomAccessFile(file, "rw");
            for (String data : dataList) {
                randomFile.seek(randomFile.length());
                randomFile.writeUTF(data);
            }
        } finally {
            if (randomFile != null) {
                try {
                    randomFile.close();
                } catch (IOException e) {
                    logger.error("Exception recieved while closing file " + file.getAbsolutePath(), e);
                }
            }
        }
    }
    
    
    @Override
    public List<File> getTupleInfoFiles(Set<Integer> segments){
        List<File> files = new LinkedList<File>();
        for (Integer segmentId : segments){
            String tuplefileDirectory = getSegmentDataDirectory(segmentId);
            File file = new File(tuplefileDirectory + FILE_PATH_DELIMITER + TUPLE_FILE_NAME);
            files.add(file);
        }
        return files;
    }
    
    /*
     * Collects the metadata and data files of the given segments.
     */
    @Override
    public List<File> getAllSegmentDataFiles(Set<Integer> segments) {
    	List<File> allFileList = new LinkedList<File>();
    	File baseDirectory;
    	for(Integer segmentId : segments) {
    		baseDirectory = new File(getSegmentDataDirectory(segmentId));
    		if(!baseDirectory.exists() || !baseDirectory.isDirectory()) {
    			continue;
    		}
    		File[] allFiles = baseDirectory.listFiles();        
    		if(allFiles == null) {
    			continue;
    		}
    		for(File file : allFiles) {
    			if(file.isDirectory()) {
    				continue;
    			}
                if (!file.getName().endsWith(METAFILE_SUFFIX)) {
					continue;
				}
                String fileNameString = file.getName();
                String granIdentifierKey = fileNameString.substring(0, fileNameString.indexOf(METAFILE_SUFFIX));
                // The data file is listed beside its metadata file whether or not it exists; a
                // data file with no metadata file is not listed.
                String dataFilePath = getDataFilePath(segmentId, granIdentifierKey);
                File dataFile = new File(dataFilePath);
    			allFileList.add(file);
    			allFileList.add(dataFile);
    		}
    	}
    	return allFileList;
    }
    
    @SuppressWarnings("resource")
	@Override
    public void readTupleInfo(int segmentId,Tuple tuple) throws Exception{
        BiMap<Integer, Collection<Integer>> map = HashBiMap.create();
        String tuplefileDirectory = getSegmentDataDirectory(segmentId);
        File file = new File(tuplefileDirectory + FILE_PATH_DELIMITER + TUPLE_FILE_NAME);
        String tupleInfo = "";
        Exception exception = null;
        List<String> sanitizedTupleInfoList = new LinkedList<String>();
        boolean duplicateEntries = false;
        try {
            tupleInfo = RubixDiskStoreFacade.getFileContent(file, true);
        } catch (GetFileContentException e) {
            exception = e;
            file.delete();
            file = new File(tuplefileDirectory + FILE_PATH_DELIMITER + TUPLE_FILE_NAME);
            tupleInfo = (String)e.getFileContent();
        }
        if(tupleOffsetMap == null) {
            tupleOffsetMap = new MemoryCompactIntObjectHashMap<Map<Integer,Long>>();
        }
        if (!StringUtils.isEmpty(tupleInfo)) {
            // After splitting on ';' each entry is offset:timestamp:tupleId:dims; entries without
            // exactly four ':' parts are ignored.
            for(String entry : tupleInfo.split(TUPLE_DELIMITER)) {
                if(!StringUtils.isEmpty(entry)) {
                    String[] tupleString = entry.split(TUPLE_INNER_DELIMITER);

                    if(tupleString != null && tupleString.length == 4)  { 
                        if(tupleString[1].startsWith(INVALID_CHARACTER)) {
                            continue;
                        }
                        try {
                            Long lastSeenTimestamp = Long.valueOf(tupleString[1].trim());
                            Integer tupleId = Integer.valueOf(tupleString[2].trim());
                            String[] dimensionValue = tupleString[3].split(TUPLE_LIST_DELIMITER);
                            putInTupleOffsetMap(segmentId, tupleId, Long.valueOf(tupleString[0].trim()));

                            int[] dimensionArray = new int[dimensionValue.length];
                            int index = 0;
                            for(String value : dimensionValue) {

                                dimensionArray[index] = Integer.valueOf(value.trim());
                                index+=1;
                            }
                            Collection<Integer> dimensionValueList = FastInts.asList(dimensionArray);
                            // Flags a duplicate when the id or the dimension list is already
                            // present; the entry is still added and kept, and the flag only forces
                            // the rewrite below.
                            if(tuple.getTupleDimensions().containsKey(tupleId) || tuple.getTupleDimensions().containsValue(dimensionValueList)) {
                                duplicateEntries = true;
                            }
                            tuple.add(tupleId, dimensionValueList, lastSeenTimestamp);
                            // Stores the record without its offset prefix and with its ';'
                            // restored, ready to be written back.
                            sanitizedTupleInfoList.add(entry.substring(entry.indexOf(TUPLE_INNER_DELIMITER) + 1) + TUPLE_DELIMITER);
                        } catch (Exception e) {
                            logger.error("Exception recieved while parsing tuple info from disk " +
                                    "for tuple entry " + entry + " with tupleId = " + tupleString[2] + " and tuple length = "+ tupleString[2].trim().length() , e);
                        }
                    }
                }
            }
        }
        // Rewrites when the read failed or duplicates appeared, keeping only parsed live records;
        // if nothing survived, a file deleted after a failed read stays deleted.
        if((exception != null || duplicateEntries) && !sanitizedTupleInfoList.isEmpty()) {
            try {
                file.delete();
                putFileContent(file, sanitizedTupleInfoList);
                // The rewritten file holds only the kept records, so their offsets change.
                long offset = 0;
                for (String data : sanitizedTupleInfoList) {
                    putInTupleOffsetMap(segmentId, Integer.valueOf(data.split(TUPLE_INNER_DELIMITER)[1].trim()), offset);
                    // Each record takes its UTF-8 length plus writeUTF's two-byte prefix:
                    // '1000:7:1,2;' is 11 bytes, so the next record starts at 13.
                    offset += 2 + data.getBytes("UTF-8").length;
                }
                Set<Integer> segmentSet = new HashSet<Integer>();
                segmentSet.add(segmentId);
                syncDiskDataToBackupNodes(segmentSet, new HashSet<String>());
            } catch (Exception e) {
                // On failure the partly rewritten file is removed before the exception is
                // rethrown.
                file.delete();
                throw e;
            }
        }
    }

    /**
     * Creates the segment's inner map on first use; a later offset for the same tuple replaces the
     * earlier one.
     */
    private void putInTupleOffsetMap(int segmentId, int tupleId, long offset) {
        Map<Integer, Long> map = null;
        if(tupleOffsetMap.get(segmentId) == null) {
            map = new MemoryCompactIntObjectHashMap<Long>();
        }else {
            map = tupleOffsetMap.get(segmentId);
        }
        map.put(tupleId, offset);
        tupleOffsetMap.put(segmentId, map);
    }

	/**
	 * Ensures the parent directories and the file exist, retrying up to three times on exceptions
	 * only; an existing file keeps its content, and createNewFile returning false is not treated
	 * as a failure.
	 */
	static void checkOrCreateFile(File file) throws IOException {
        int retryCount = 0;
        Exception createFileException = null;
        while (retryCount < FILE_CREATION_RETRY_COUNT) {
            try {
                file.getParentFile().mkdirs();
                if (!file.exists()) {
                    file.createNewFile();
                    file.setReadable(true);
                    file.setWritable(true);
                }
                return;                     
            } catch (Exception e) {
                createFileException = e;
                retryCount = retryCount + 1;
            }
        }
        throw new IOException(createFileException);
    }
    
	/**
	 * Deletes an existing file first so the caller starts from empty content.
	 */
	private static void ReCreateFile(File file) throws IOException {
        if(file.exists()) {
            file.delete();
        }
        checkOrCreateFile(file);
    }
    
    @SuppressWarnings("resource")
	public static void serialize(RubixCache rubixCache) {
        if (!isSANMounted()) {
            logger.warn("SAN is not mounted. not writing serialize disk to disk");
            return;
        }
        RandomAccessFile dataFileHandler = null;
        try {
            String fileName = RubixProperties.CacheDiskStore.getValue()+FILE_PATH_DELIMITER+RubixProperties.ClusterName.getValue()+FILE_PATH_DELIMITER+2147483646+
                    FILE_PATH_DELIMITER+rubixCache.getCacheIdentifier();
            File file = new File(fileName);
            ReCreateFile(file);
            dataFileHandler = new RandomAccessFile(file, "rw");
            MemoryEfficientByteArrayOutputStream memoryEfficientByteArrayOutputStream = new MemoryEfficientByteArrayOutputStream(512);
            MemoryEfficientByteArrayOutputStream buffer = memoryEfficientByteArrayOutputStream.serialize(rubixCache);
            long length = buffer.size();
            dataFileHandler.seek(0L);
            dataFileHandler.write(buffer.toByteArray(), 0, (int)length);
        }
        catch (IOException ex) {
            logger.error("Exception occured while serializing rubix cache "+rubixCache, ex);
        }
        finally {
            try {
                if (dataFileHandler != null) {
                    dataFileHandler.close();
                }
            }
            catch (IOException ex) {
            }
        }
    }
    
    @Override
    public void initializeSegmentStore(Integer segment) throws IOException {
    	if (!isSANMounted()) {
            logger.warn("SAN is not mounted. not initailizing segment store");
            return;
        }
        String baseDirectory = getSegmentDataDirectory(segment);
        File directory = new File(baseDirectory);
        if(!directory.exists()) {
            directory.mkdirs();
            directory.setReadable(true);
            directory.setWritable(true);
        }
        
        File tupleFile = new File(baseDirectory + FILE_PATH_DELIMITER + TUPLE_FILE_NAME);
        checkOrCreateFile(tupleFile);
        if(RubixProperties.BinReplay.getBooleanValue()) {
            File persistBinTimestampFile = new File(baseDirectory + FILE_PATH_DELIMITER + PERSIST_BIN_TIMESTAMP_FILE_NAME);
            checkOrCreateFile(persistBinTimestampFile);
        }
    }
    
    @Override
    public boolean removeSegmentsFromStore(Set<Integer> segments) {
        for(Integer segment : segments) {
            markerMap.remove(segment);
        }
        return true;
    }
    
    /**
     * Deletes depth first, since a directory must be empty before it can be deleted; the result
     * reflects only the final delete of the given path.
     */
    public static boolean deleteDirectory(File file){
        if(file.isDirectory()) {
            for(File childFile : file.listFiles()) {
                if(childFile.isFile()) {
                    childFile.delete();
                }else {
                    deleteDirectory(childFile);
                }
            }
        }
        return file.delete();
    }
    
    /**
     * Removes the whole cluster directory: every segment, the RR cache, the rebalanced
     * configuration and the mount marker file.
     */
    public static void clearDiskStore(){
        String diskStorePath = RubixProperties.CacheDiskStore.getValue() + FILE_PATH_DELIMITER + RubixProperties.ClusterName.getValue();
        File directory = new File(diskStorePath);
        if(directory.isDirectory()) {
            deleteDirectory(directory);
        }
    }
    
    /**
     * Builds timestamp:tupleId:d1,d2,...; e.g. (1000, 7, [1, 2]) gives '1000:7:1,2;', and an empty
     * dimension list gives '1000:7:;'.
     */
    private String serializeTupleInfo(long timestamp, Integer tupleId, Collection<Integer> dimensionValues) {
        StringBuilder sb = new StringBuilder();
        sb.append(timestamp + TUPLE_INNER_DELIMITER + tupleId + TUPLE_INNER_DELIMITER);
        int count = 0;
        for(Integer entry : dimensionValues) {
            if(count != 0) {
                sb.append(TUPLE_LIST_DELIMITER + entry);
            }else {
                sb.append(entry);
            }
            count++;  
        }
        sb.append(TUPLE_DELIMITER);
        return sb.toString();
    }
    
    /**
     * The segment directory already ends with '/', so the file name is appended directly.
     */
    private String getDataFilePath(Integer segmentId, String granIdentifierKey) {
        return getSegmentDataDirectory(segmentId) + granIdentifierKey;
    }
    
    private String getSegmentDataDirectory(Integer segmentId) {
        // Layout is base/segmentId/parentIdentifier/cacheIdentifier/, so caches sharing a segment
        // keep separate directories.
        return diskBasePath + FILE_PATH_DELIMITER + segmentId + FILE_PATH_DELIMITER + parentCacheIdentifier + FILE_PATH_DELIMITER + cacheIdentifier + FILE_PATH_DELIMITER;
    }
    
	private String getSegmentDirectory(Integer segmentId) {
    	// The segment's top level, shared by all caches; the timestamp marker files live here.
    	return diskBasePath + FILE_PATH_DELIMITER + segmentId + FILE_PATH_DELIMITER;
    }
    
    private String generateTimeIdentifierKey(Object key) {
        // Names the file granularity_start_end, e.g. 3600000_0_7200000; getExpiryTime parses the
        // same three parts back.
        long granularity = timeGranFinder.getTimeGranularity(key);
        long timeRange[] = timeGranFinder.getStartEndTimeInMillis(key);
        return granularity + FILE_NAME_DELIMITER + timeRange[0] + FILE_NAME_DELIMITER + timeRange[1];
    }
    
    private MemoryEfficientByteArrayOutputStream serialize(Object value) throws IOException {
        return memoryEfficientByteArrayOutputStream.serialize(value);
    }
    
    @Override
    public boolean populateDiskEvicitonMap() {
        boolean result = true;
        Set<Integer> segments = markerMap.keySet();
        for(Integer segment : segments) {
            Set<String> fileNames = markerMap.get(segment).keySet();
            for(String fileName : fileNames) {
                if(!fileValidityMap.containsKey(fileName)) {
                    fileValidityMap.put(fileName, getExpiryTime(fileName));
                }
            }
        }
        return result;
    }
    
    @SuppressWarnings("resource")
	public static void saveRebalancedConfiguration(List<Address>[] fieldValue, List<NodeMemoryStats> rebalancedNodeStats) throws Exception{ 
        if(!isSANMounted()) {
            logger.warn("SAN is not mounted, not writing Rebalanced Configuration to disk");
            return;
        }
        List<List<Address>> segmentOwnersList =  new ArrayList<List<Address>>();
        // The array is copied into a List for serialization; readRebalancedConfiguration turns it
        // back into an array.
        for(List<Address> segmentOwners: fieldValue) {
            segmentOwnersList.add(segmentOwners);
        }
        String dataFileName = RubixProperties.CacheDiskStore.getValue() + FILE_PATH_DELIMITER + RubixProperties.ClusterName.getValue() + FILE_PATH_DELIMITER + REBALANCED_STATE_CONFIG_FILENAME;
        File dataFile = new File(dataFileName);
        dataFile.delete();
        String metaFileName = RubixProperties.CacheDiskStore.getValue() + FILE_PATH_DELIMITER + RubixProperties.ClusterName.getValue() + FILE_PATH_DELIMITER + REBALANCED_STATE_CONFIG_FILENAME + METAFILE_SUFFIX;
        File metaFile = new File(metaFileName);
        metaFile.delete();
        checkOrCreateFile(dataFile);
        checkOrCreateFile(metaFile);
        RandomAccessFile dataFileHandler = null;
        RandomAccessFile metaFileHandler = null;
        
        ByteArrayOutputStream segmentOwnerOutstr = new ByteArrayOutputStream(512);
        ObjectOutputStream objstr = new ObjectOutputStream(segmentOwnerOutstr);
        objstr.writeObject(segmentOwnersList);
        objstr.close();
        
        ByteArrayOutputStream rebalanceNodeOutstr = new ByteArrayOutputStream(512);
        ObjectOutputStream rebNodeobjstr = new ObjectOutputStream(rebalanceNodeOutstr);
        rebNodeobjstr.writeObject(rebalancedNodeStats);
        rebNodeobjstr.close();
        
        int[] metaDataLength = {segmentOwnerOutstr.size(), rebalanceNodeOutstr.size()};
        try {
            dataFileHandler = new RandomAccessFile(dataFile, "rw");
            dataFileHandler.seek(0L);
            dataFileHandler.write(segmentOwnerOutstr.toByteArray(), 0, metaDataLength[0]);
            dataFileHandler.seek(dataFileHandler.length());
            dataFileHandler.write(rebalanceNodeOutstr.toByteArray(), 0, metaDataLength[1]);
        } finally {
            dataFileHandler.close();
        }
        try {
            metaFileHandler = new RandomAccessFile(metaFile, "rw");
            metaFileHandler.seek(0L);
            metaFileHandler.writeUTF(metaDataLength[0] + "," + metaDataLength[1]);
        } finally {
            metaFileHandler.close();
        }
    }
    
    @SuppressWarnings({ "resource", "unchecked" })
	public static List<Object> readRebalancedConfiguration() throws Exception{
        
        String fileName = RubixProperties.CacheDiskStore.getValue() + FILE_PATH_DELIMITER + RubixProperties.ClusterName.getValue() + FILE_PATH_DELIMITER + REBALANCED_STATE_CONFIG_FILENAME + METAFILE_SUFFIX;
        File file = new File(fileName);
        if (!file.exists()) {
            logger.info("File doesn't exists for reading RebalancedConfiguration" + file.getAbsolutePath());
            return null;
        }
        String metaFileLengthString = "";
        try {
            metaFileLengthString = getFileContent(file);
        } catch (Exception e) {
            logger.warn("Recieved exception while reading content of file "+ file.getAbsolutePath() + " with error message " + e.getMessage());
            return null;
        }
        int[] metaDataLength = new int[]{};
        try {
            if(metaFileLengthString.equals("")) {
                return null;
            }
            String[] tokens = metaFileLengthString.split(",");
            metaDataLength = new int[tokens.length];
            for (int i = 0; i < metaDataLength.length; i++) {
                metaDataLength[i] = Integer.parseInt(tokens[i]);
            }
        } catch (NumberFormatException e) {
            logger.warn("Recieved exception while reading content of file "+ file.getAbsolutePath() + " with error message " + e.getMessage());
            return null;
        }
        
        fileName = RubixProperties.CacheDiskStore.getValue() + FILE_PATH_DELIMITER + RubixProperties.ClusterName.getValue() + FILE_PATH_DELIMITER + REBALANCED_STATE_CONFIG_FILENAME;
        file = new File(fileName);
        RandomAccessFile dataFileHandler = new RandomAccessFile(file, "r");
        List<Object> result = new LinkedList<Object>();
        try {
            int lastIndex = 0;
            // Blobs are read consecutively: recorded lengths 300,120 give bytes 0 to 299 for the
            // owners and 300 to 419 for the stats.
            for(int i = 0; i < metaDataLength.length ; i++){
                byte[] buffer = new byte[metaDataLength[i]];
                dataFileHandler.seek(lastIndex);
                dataFileHandler.readFully(buffer);
                ObjectInputStream objstr = new ObjectInputStream (new ByteArrayInputStream(buffer)) {

                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws ClassNotFoundException, IOException {
                        try {
                            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
                            return Class.forName(desc.getName(), false, classLoader);
                        } catch (ClassNotFoundException e) {
                            return super.resolveClass(desc);
                        }
                        
                    }
                    
                };
                result.add(objstr.readObject());
                lastIndex += metaDataLength[i];
            }
            // With fewer than two recorded blobs, get(1) throws and the catch returns null.
            List<List<Address>> rebalancedConfigData = (List<List<Address>>) result.get(0);
            List<Address>[] segmentOwners = rebalancedConfigData.toArray(new List[0]);
            List<NodeMemoryStats> rebalancedNodeStats = (List<NodeMemoryStats>) result.get(1);
            result.clear();
            result.add(segmentOwners);
            result.add(rebalancedNodeStats);
            return  result;
        } catch (Exception e) {
            logger.error("Exception recieved while reading Rebalanced Config file " + file.getAbsolutePath(), e);
            return null;
        } finally {
            dataFileHandler.close();
        }
    }

    
    /**
     * The data file is not truncated, so bytes from a longer earlier save may remain after the new
     * blob; the length stored in the metadata file tells readRRCache where the blob ends.
     */
    public static void saveRRCache(Map<Object, Object> rrCacheMap) throws IOException{
        if(!isSANMounted()) {
            logger.warn("SAN is not mounted, not writing rrache to disk");
            return;
        }
        String fileName = RubixProperties.CacheDiskStore.getValue() + FILE_PATH_DELIMITER + RubixProperties.ClusterName.getValue() + FILE_PATH_DELIMITER + RR_CACHE_FILENAME;
        File file = new File(fileName);
        checkOrCreateFile(file);
        ByteArrayOutputStream outstr = new ByteArrayOutputStream(512);
        ObjectOutputStream objstr = new ObjectOutputStream(outstr);
        objstr.writeObject(rrCacheMap);
        objstr.close();
        int rrCacheDataLength = outstr.size();
        RandomAccessFile dataFileHandler = null;
        try {
            dataFileHandler = new RandomAccessFile(file, "rw");
            dataFileHandler.seek(0L);
            dataFileHandler.write(outstr.toByteArray(), 0, rrCacheDataLength);
        } finally {
            dataFileHandler.close();
        }
        
        fileName = RubixProperties.CacheDiskStore.getValue() + FILE_PATH_DELIMITER + RubixProperties.ClusterName.getValue() + FILE_PATH_DELIMITER + RR_CACHE_FILENAME + METAFILE_SUFFIX;
        file = new File(fileName);
        dataFileHandler = null;
        try {
            dataFileHandler = new RandomAccessFile(file, "rw");
            // Unlike the data file, the metadata file is truncated before its single length record
            // is written.
            dataFileHandler.setLength(0L);
            dataFileHandler.seek(0L);
            dataFileHandler.writeUTF(rrCacheDataLength+"");
        } finally {
            dataFileHandler.close();
        }
        
    }
    @SuppressWarnings("resource")
	public static Map<Object, Object> readRRCache() throws IOException, ClassNotFoundException {
        String fileName = RubixProperties.CacheDiskStore.getValue() + FILE_PATH_DELIMITER + RubixProperties.ClusterName.getValue() + FILE_PATH_DELIMITER + RR_CACHE_FILENAME + METAFILE_SUFFIX;
        File file = new File(fileName);
        if(!file.exists()) {
            return new HashMap<Object, Object>();
        }
        String rrCacheLengthString = ""; 
        try {
            rrCacheLengthString = getFileContent(file);
        } catch (Exception e) {
             logger.error("Exception recieved while reading rrCache file", e);
        }
        // If the length cannot be parsed it stays 0, leaving an empty buffer to deserialize.
        int rrCacheLength = 0;
        try {
            if(rrCacheLengthString.equals("")) {
                return new HashMap<Object, Object>();
            }
            rrCacheLength = Integer.parseInt(rrCacheLengthString);
        } catch (NumberFormatException e) {
            logger.error("Could not parse string " + rrCacheLengthString + " into Integer", e);
        }
        fileName = RubixProperties.CacheDiskStore.getValue() + FILE_PATH_DELIMITER + RubixProperties.ClusterName.getValue() + FILE_PATH_DELIMITER + RR_CACHE_FILENAME;
        file = new File(fileName);
        RandomAccessFile dataFileHandler = new RandomAccessFile(file, "r");
        byte[] buffer = new byte[rrCacheLength];
        try {
            dataFileHandler.seek(0L);
            dataFileHandler.readFully(buffer);
            ObjectInputStream objstr = new ObjectInputStream (new ByteArrayInputStream(buffer)) {

                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws ClassNotFoundException, IOException {
                    try {
                        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
                        return Class.forName(desc.getName(), false, classLoader);
                    } catch (ClassNotFoundException e) {
                        return super.resolveClass(desc);
                    }
                    
                }
                
            };
            @SuppressWarnings("unchecked")
			Map<Object, Object> rrCacheDataMap = (Map<Object, Object>) objstr.readObject();
            return rrCacheDataMap;
        } finally {
            dataFileHandler.close();
        }
    }

    @Override
    public void setEvictionDetails(EvictionDetails evictionDetails) {
        this.evictionDetails = evictionDetails;
    }
    
    /**
     * Touches ip_segment_lastUpdateTimestamp in the segment directory through a shell command,
     * moving its modification time forward; errors from the command are ignored.
     */
    private void updateTimeStampFile(Integer segmentId) {
        if (!isSANMounted()) {
            logger.warn("SAN is not mounted. not initailizing segment store");
            return;
        }
        InetAddress addr = RubixDistribution.getInstance().getLocalIpAddress();
        if(addr != null) {
            String baseDirectory = getSegmentDirectory(segmentId);
            String fileName = addr.getHostAddress() + FILE_NAME_DELIMITER + segmentId + LAST_UPDATE_TIMESTAMP_FILE_NAME_SUFFIX ;
            File timeStampFile = new File(baseDirectory + fileName);
            try {
                String command = "touch " + timeStampFile;
                ShellCommandExecutor.exectueCommand(command);
            } catch (IOException | InterruptedException e) {
            }
        }
    }
    
    /**
     * Reads the timestamp marker files gathered under the temp directory, maps each segment to the
     * address whose file is newest, then deletes the temp directory.
     */
    public static Map<Integer, InetAddress> getSegmentToRemoteNodeMapping(Set<Integer> segmentsForNode) {
        String temp_directory_name = RubixProperties.CacheDiskStore.getValue() + FILE_PATH_DELIMITER + RubixProperties.ClusterName.getValue() + FILE_PATH_DELIMITER + TMP_DIRECTORY_NAME; 
        File tempDirectory = new File(temp_directory_name);
        Map<Integer, InetAddress> map = new HashMap<Integer, InetAddress>();
        Map<Integer, Long> segmentIdToLastModifiedTime = new HashMap<Integer, Long>();
        if(tempDirectory.exists() && tempDirectory.isDirectory()) {
            populateMap(tempDirectory, map, segmentIdToLastModifiedTime);
        }
        deleteDirectory(tempDirectory);
        return map;
    }
    
    private static void populateMap(File file, Map<Integer, InetAddress> map, Map<Integer, Long> segmentIdToLastModifiedTime) {
        if(file.isDirectory()) {
            for (File tempfile : file.listFiles()) {
                populateMap(tempfile, map, segmentIdToLastModifiedTime);
            }
            return;
        }else {
            if(file.getName().contains(LAST_UPDATE_TIMESTAMP_FILE_NAME_SUFFIX)) {
                String[] splitKeys = file.getName().split(FILE_NAME_DELIMITER);
                if(splitKeys.length == 3) {
                    try {
                        String ipAddress = splitKeys[0];
                        InetAddress memberIpAddress = InetAddress.getByName(ipAddress);
                        Integer segmentId = Integer.parseInt(splitKeys[1]);
                        long lastupdateTimeStamp = file.lastModified();
                        long maxModifedTimeForSegment = -1;
                        if(segmentIdToLastModifiedTime.containsKey(segmentId)) {
                            maxModifedTimeForSegment = segmentIdToLastModifiedTime.get(segmentId);
                        }
                        // Strictly newer wins, so with equal modification times the first file
                        // encountered keeps the segment.
                        if(lastupdateTimeStamp > maxModifedTimeForSegment) {
                            map.put(segmentId, memberIpAddress);
                            segmentIdToLastModifiedTime.put(segmentId, lastupdateTimeStamp);
                        }
                    } catch (Exception e) {
                        logger.warn("got exception while getting the timestamp map", e);
                    }
                    
                }
            }
        }
    }
    
    @Override
    public Map<Integer, Set<Interval>> readPersistBinTimeInterval(Set<Integer> newSegments) {
        Map<Integer, Set<Interval>> segmentWiseTimeInterval = new HashMap<Integer, Set<Interval>>();
        for(Integer segment : newSegments) {
            // Names the same file setAndsyncPersistBinTimestampToBackupNodes writes; the extra '/'
            // is collapsed.
            String fileName = getSegmentDataDirectory(segment) + FILE_PATH_DELIMITER + PERSIST_BIN_TIMESTAMP_FILE_NAME;
            String intervalData = "";
            try {
                intervalData = RubixDiskStoreFacade.getFileContent(new File(fileName));
            } catch (GetFileContentException e) {
                logger.error("Exception while getting persist bin timeinterval from disk", e);
            }
            Set<Interval> segmentInterval = new TreeSet<Interval>();
            for(String interval : intervalData.trim().split("\n")) {
                try {
                    String[] time = interval.split("\\s+");
                    if(time.length != 2) {
                        continue;
                    }
                    long startTime = Long.parseLong(time[0].trim());
                    long endTime = Long.parseLong(time[1].trim());
                    segmentInterval.add(new Interval(startTime, endTime));
                } catch (Exception e) {
                    logger.error("Exception recieved while reading persist bin time interval for segment " + segment + " with entry " + interval, e);
                }
                
            }
            segmentInterval = Interval.mergeInterval(segmentInterval);
            segmentWiseTimeInterval.put(segment, segmentInterval);
        }
        return segmentWiseTimeInterval;
    }
    
    /**
     * A queued tuple-file operation: appends carry dimensions, updates carry none, and delete
     * marks carry timestamp 0 and no dimensions.
     */
    private static class TupleInfo {
        
        
        final Integer segmentId;
        long lastUpdatedTimestamp;
        final Integer tupleId;
        final Collection<Integer> dimensionValues;
        
        TupleInfo(Integer segmentId, long lastUpdatedTimestamp, Integer tupleId, Collection<Integer> dimensionValues) {
            super();
            this.segmentId = segmentId;
            this.lastUpdatedTimestamp = lastUpdatedTimestamp;
            this.tupleId = tupleId;
            this.dimensionValues = dimensionValues;
        }
        
        Integer getSegmentId() {
            return segmentId;
        }
        long getLastUpdatedTimestamp() {
            return lastUpdatedTimestamp;
        }
        Integer getTupleId() {
            return tupleId;
        }
        Collection<Integer> getDimensionValues() {
            return dimensionValues;
        }

        @Override
        public String toString() {
            return segmentId +":"+lastUpdatedTimestamp+":"+ tupleId+":"+ dimensionValues;
        }
    }

    /**
     * Externalizable map from int keys to double arrays in a packed layout: entry count, shared
     * array length, key array, then the doubles without per-array sizes. Every array must have the
     * first array's length, since readExternal reads each with that one length.
     */
    private static class CacheObject implements Externalizable{

        Map<Integer, double[]> map;
        Map<Integer, double[]> getMap() {
            return map;
        }
        public CacheObject() {
            super();
        }
        public CacheObject(Map<Integer, double[]> map) {
            super();
            this.map = map;
        }
        private void putDoubles(UnsafeMemory buffer, double[][] doubles){
            for(int j=0;j<doubles.length;j++) {
                buffer.putDoubleArrayWithoutSize(doubles[j]);
            }
        }
        /**
         * Splits entries into parallel key and value arrays; the shared value length is written
         * once, taken from the first entry.
         */
        private void createEntries(UnsafeMemory buffer, int[] ints, double[][] doubles, Entry<Integer, double[]>[] next){
            for(int j=0; j<next.length; j++) {
                ints[j] = next[j].getKey();
                doubles[j] = next[j].getValue();
                if(j == 0) {
                    buffer.putInt(doubles[j].length);
                }
            }
        }
        @SuppressWarnings("unchecked")
        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            int size = map.size();
            if(size == 0) {
                out.writeInt(0);
                return;
            }
            Entry<Integer, double[]>[] next  = map.entrySet().toArray(new Entry[0]);

            // Buffer size is 12 header bytes, 4 per key and 8 per double, plus
            // UnsafeMemory.byteArrayOffset; e.g. 2 keys with 3 doubles each give 12 + 8 + 48 = 68
            // plus that offset.
            int x = 12 + (size << 2) + (next[0].getValue().length * size << 3) + (int)UnsafeMemory.byteArrayOffset;
            UnsafeMemory buffer = new UnsafeMemory(new byte[x]);
            // The byte count is written first so readExternal can allocate the same buffer before
            // readFully; a count of zero stands for an empty map.
            out.writeInt(x);
            buffer.putInt(map.size());
            int ints[] = new int[map.size()];
            double[][] doubles = new double[map.size()][];
            createEntries(buffer, ints, doubles, next);
            buffer.putIntArray(ints);
            putDoubles(buffer, doubles);
            out.write(buffer.getBuffer());
        }
        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            int sizeBuffer = in.readInt();
            if(sizeBuffer == 0) {
                map = new HashMap<Integer, double[]>();
                return;
            }
            UnsafeMemory buffer = new UnsafeMemory(getByteBuffer(sizeBuffer));
            in.readFully(buffer.getBuffer());
            int size = buffer.getInt();
            int size1 = buffer.getInt();
            int[] intArray = buffer.getIntArray();
            // Initial capacity equals the entry count, with load factor 1.
            map = new HashMap<Integer, double[]>(size, 1);
            createMap1(buffer, size1, intArray);

        }
        /**
         * Reads the arrays in key-array order, each with the shared length, so keys and values
         * pair up by position.
         */
        private void createMap1(UnsafeMemory buffer, int size1, int[] intArray){
            int x = intArray.length;
            for(int i=0; i<x; i++) {
                double[] doubleArray = buffer.getDoubleArrayWithoutSize(size1);
                map.put(intArray[i], doubleArray);
            }
        }
        @SuppressWarnings("unused")
		private void createMap(UnsafeMemory buffer, int size1, int[] intArray){
            int x = intArray.length;
            Method createEntry = null;
            try {
                createEntry = HashMap.class.getDeclaredMethod("createEntry", new Class[]{int.class, Object.class, Object.class, int.class});
                createEntry.setAccessible(true);
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            for(int i=0; i<x; i++) {
                double[] doubleArray = buffer.getDoubleArrayWithoutSize(size1);
                try {
                    createEntry.invoke(map, intArray[i], intArray[i], doubleArray, intArray[i] & intArray.length -1);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }
        public byte[] getByteBuffer(int size){
            return new byte[size];
        }
        
    }

/**
 * Locates one serialized value inside a data file by byte offset and length; its text form is
 * key:offset:length.
 */
public static class DiskMarker {
    private final Object key;
    private final Long offset;
    private final Long length;
    public static final String INNER_DELIMITER = ":";
    public static final String ENTRY_DELIMITER = ";";
    
    DiskMarker(Object key, Long offset, Long length) {
        super();
        this.key = key;
        this.offset = offset;
        this.length = length;
    }
    
    public Long getOffset() {
        return offset;
    }
    
    public Long getLength() {
        return length;
    }
    
    public Object getKey() {
        return key;
    }

    
    public String toString(CacheKeySerializer keySerializer) {
        return keySerializer.toString(key) + INNER_DELIMITER + offset + INNER_DELIMITER + length;
    }
    
    /**
     * Splits on the last two ':' so the key text may itself contain ':'; e.g. 'a:b:100:40' gives
     * key 'a:b', offset 100, length 40. Returns null when there are fewer than two ':', the key
     * does not deserialize or a number does not parse.
     */
    public static DiskMarker toObject(String value, CacheKeySerializer keySerializer) {
        int index = value.lastIndexOf(INNER_DELIMITER);
        String keyString = "";
        if(index >= 0) {
            index = value.substring(0, index).lastIndexOf(INNER_DELIMITER);
            if(index >= 0) {
                keyString = value.substring(0, index);
            }
        }
        if(keyString == "") {
            return null;
        }
        Object key = keySerializer.toObject(keyString);
        if(key == null) {
            return null;
        }
        String[] remainValue = value.substring(index + 1).split(INNER_DELIMITER);
        if(remainValue.length != 2) {
            return null;
        }
        try {
            long offset = Long.parseLong(remainValue[0]);
            long length = Long.parseLong(remainValue[1]);
            return new DiskMarker(key, offset, length);
        } catch (NumberFormatException e) {
            return null;
        }
    }
    
}

}
