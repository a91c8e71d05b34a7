/*
 * Declares the contract for a store organised by integer segment ids: values are written per key
 * and read back as maps from segment id to object, and each segment also holds tuple records
 * carrying a last-updated timestamp and a tuple id. Other methods check for or remove keys and
 * segments, list the files behind given segments, and sync eviction data or persisted time
 * intervals to backup nodes. Collaborators such as the eviction details, key serializer,
 * time-granularity finder, bin class name and parent identifier arrive through setters, not
 * through a constructor.
 */
package com.welmerix.rubix.disk;

import com.welmerix.rubix.cache.EvictionDetails;
import com.welmerix.rubix.cache.Interval;
import com.welmerix.rubix.cache.RubixCache;
import com.welmerix.rubix.cache.TimeGranFinder;
import com.welmerix.rubix.cache.Tuple;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface RubixStoreFacade {

    Map<Integer, Object> read(Object key, Set<Integer> segmentIds) throws Exception;
    void write(Object key, Object value, boolean disableSync) throws IOException;
    /**
     * The result nests two levels: outer key is the cache key, inner map goes from segment id to
     * value.
     */
    Map<Object, Map<Integer, Object>> readSegments(Set<Integer> segmentIds, Set<Object> keyList, boolean loadOnlyMetadata);
    /**
     * tupleId is a boxed Integer.
     */
    void writeTupleInfo(int segmentId, long lastUpdatedTimestamp,
            Integer tupleId, Collection<Integer> dimensionValues)
            throws IOException;
    /**
     * Unlike writeTupleInfo, tupleId is a primitive int here, so callers holding a null Integer
     * cannot pass it without an unboxing NullPointerException.
     */
    public void updateTupleInfo(int segmentId, long lastUpdatedTimestamp, int tupleId) throws IOException;
    void deleteTupleInfo(int segmentId, Set<Integer> tupleIds);
    void initializeSegmentStore(Integer segmentId) throws IOException;
    void readTupleInfo(int segmentId, Tuple tuple) throws Exception;
	boolean checkInStore(Object key, Set<Integer> segmentIds);
	boolean removeSegmentsFromStore(Set<Integer> segmentIds);
	void setBinClass(String binClass);
    void setEvictionDetails(EvictionDetails diskEvictionDetails);
	boolean populateDiskEvicitonMap();
	void setParentIdentifier(String parentName);
	List<File> getTupleInfoFiles(Set<Integer> segmentIds);
	List<File> getAllSegmentDataFiles(Set<Integer> segmentIds);
	void removeCorruptDataForKey(Object keyName);
	void syncDiskEvictionToBackupNodes(Set<Integer> segmentIds, Set<String> keyNames);
	void removeCorruptDataForKeys(Set<Object> keyName);
	void removeMetaData(Map<Object, Set<Integer>> keys);
	void syncDataToBackupInBulk(Set<Object> keys, Set<Integer> segments);
	void setKeySerializer(RubixCache.CacheKeySerializer keySerializer);
	Map<Integer, Set<Interval>> readPersistBinTimeInterval(Set<Integer> segmentIds);
	List<Object> readKeysForSegments(Set<Integer> segmentKeys, Object valueKey);
	void setTimeGranFinder(TimeGranFinder timeGranFinder);
	void setAndsyncPersistBinTimestampToBackupNodes(Set<Integer> segmentIds, Set<Interval> persistBinIntervals);
	Set<Object> getAllKeys();
	Map<Integer, Map<Integer, Long>> getTupleOffsetMap();
}
