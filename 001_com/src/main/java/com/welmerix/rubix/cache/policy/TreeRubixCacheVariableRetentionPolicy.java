package com.welmerix.rubix.cache.policy;

import com.welmerix.rubix.cache.DataStore;
import com.welmerix.rubix.cache.LevelTimestamp;
import com.welmerix.rubix.cache.RubixCacheFactory;
import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.configuration.BinSource;
import com.welmerix.rubix.configuration.ConfigFactory;
import com.welmerix.rubix.core.Controller;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Variable retention for tree caches, whose keys are LevelTimestamp: each level keeps its number
 * of points back from the last persisted bin, flash its own extra points on top of the heap count.
 */
public class TreeRubixCacheVariableRetentionPolicy extends AbstractCacheEvictionPolicy {

	public static final String NAME = "TreeRubixCacheVariableRetentionPolicy";
	private SortedMap<Long, Integer> variableRetentionMap;
	private SortedMap<Long, Integer> flashVariableRetentionMap;

	public TreeRubixCacheVariableRetentionPolicy(TreeMap<Long, Integer> variableRetentionMap, TreeMap<Long, Integer> flashVariableRetentionMap) {
		this.variableRetentionMap = variableRetentionMap;
		this.flashVariableRetentionMap = flashVariableRetentionMap;
	}

	@Override
	public String getName() {
		return NAME;
	}

	/**
	 * Start of the window holding numPoints points of level, ending at the level floor of
	 * lastBinTimeStamp.
	 */
	public static long getRangeStartTime(long lastBinTimeStamp, long level, int numPoints) {
		return PointRubixCacheVariableRetentionPolicy.getRangeStartTime(lastBinTimeStamp, level, numPoints);
	}

	/**
	 * 1 keeps the key, 0 lets it go: a key is kept while it lies after the start of its level's
	 * window. Levels the retention map lacks are always evictable.
	 */
	private int getPriority(LevelTimestamp key, DataStore store, Object metadata) {
		long level = key.getLevel();
		Integer points = variableRetentionMap.get(level);
		if (points == null)
			return 0;
		int numPoints = points;
		if (store == DataStore.FLASH) {
			Integer flashPoints = flashVariableRetentionMap.get(level);
			if (flashPoints == null)
				return 0;
			numPoints += flashPoints;
		}
		if (metadata == null) {
			long lastBinTime = Controller.getInstance().getLastBinPersistedTime(ConfigFactory.getInstance().getBean(TimeGranularity.class).getName(), BinSource.getDefault().name(), 4);
			return ((key.getTime() > getRangeStartTime(lastBinTime, level, numPoints)) ? 1 : 0);
		}
		return ((key.getTime() > (long) ((Map<Long, Long>) ((Map<DataStore, Object>) metadata)
				.get(store)).get(level)) ? 1 : 0);
	}

	@Override
	public boolean isMemoryEvictable(Object key, Object metadata) {
		return (getPriority((LevelTimestamp) key, DataStore.HEAP, metadata) == 0);
	}

	@Override
	public boolean isFlashEvictiable(Object key, Object metadata) {
		return (getPriority((LevelTimestamp) key, DataStore.FLASH, metadata) == 0);
	}

	@Override
	public boolean isEvictiable(Object key, Object metadata) {
		return isMemoryEvictable(key, metadata) && (!RubixCacheFactory.useFlash() || isFlashEvictiable(key, metadata));
	}

	/**
	 * Window starts keyed by store and then level, as getPriority reads them.
	 */
	@Override
	public Object intializeMetaData() {
		long lastBinTime = Controller.getInstance().getLastBinPersistedTime(ConfigFactory.getInstance().getBean(TimeGranularity.class).getName(), BinSource.getDefault().name(), 4);
		Map<DataStore, Map<Long, Long>> map = new HashMap<DataStore, Map<Long, Long>>();
		map.put(DataStore.HEAP, new HashMap<Long, Long>());
		map.put(DataStore.FLASH, new HashMap<Long, Long>());
		for (Map.Entry<Long, Integer> entry : variableRetentionMap.entrySet()) {
			int numPoints = entry.getValue();
			map.get(DataStore.HEAP).put(entry.getKey(), getRangeStartTime(lastBinTime, entry.getKey(), numPoints));
			if (flashVariableRetentionMap.containsKey(entry.getKey()))
				numPoints += flashVariableRetentionMap.get(entry.getKey());
			map.get(DataStore.FLASH).put(entry.getKey(), getRangeStartTime(lastBinTime, entry.getKey(), numPoints));
		}
		return map;
	}

	/**
	 * The key's own level when the retention map of dataStore holds it, else -1.
	 */
	@Override
	public Long getLevel(Object element, DataStore dataStore) {
		SortedMap<Long, Integer> retentionMap;
		switch (dataStore) {
		case FLASH:
			retentionMap = flashVariableRetentionMap;
			break;
		case HEAP:
		case OS:
			retentionMap = variableRetentionMap;
			break;
		default:
			throw new IllegalArgumentException("Illegal value for DataStore!");
		}
		long level = ((LevelTimestamp) element).getLevel();
		return retentionMap.containsKey(level) ? level : -1L;
	}
}
