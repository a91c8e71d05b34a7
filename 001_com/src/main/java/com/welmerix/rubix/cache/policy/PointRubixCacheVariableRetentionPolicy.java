/*
 * Decides for each store whether an epoch-second cache key may be evicted, using two maps from
 * level to point count. A key's level is the last level in map order that the key aligns to. The
 * key is kept while it lies after a start time found by counting back that many points from the
 * last persisted bin, and flash adds its own points on top of the heap count. intializeMetaData
 * precomputes those start times per store and level so the checks can skip the per-key bin lookup;
 * getLevel reports only the matched level.
 */
package com.welmerix.rubix.cache.policy;

import com.welmerix.rubix.cache.DataStore;
import com.welmerix.rubix.cache.RubixCacheFactory;
import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.configuration.BinSource;
import com.welmerix.rubix.configuration.ConfigFactory;
import com.welmerix.rubix.core.Controller;
import com.welmerix.rubix.util.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class PointRubixCacheVariableRetentionPolicy extends AbstractCacheEvictionPolicy {

	public static final String NAME = "PointRubixCacheVariableRetentionPolicy";
	private SortedMap <Long, Integer> variableRetentionMap;
	private SortedMap <Long, Integer> flashVariableRetentionMap;

	public PointRubixCacheVariableRetentionPolicy(TreeMap<Long, Integer> variableRetentionMap, TreeMap<Long, Integer> flashVariableRetentionMap) {
		this.variableRetentionMap = variableRetentionMap;
		this.flashVariableRetentionMap = flashVariableRetentionMap;
	}

	@Override
	public String getName() {
		return NAME;
	}

	/**
	 * Floors the bin time to the level, then steps back numPoints−1 levels. Month, day and week
	 * use calendar arithmetic so month lengths and daylight-saving days are counted by the
	 * calendar; other levels use fixed seconds. E.g. level 300 with 26000 points gives start =
	 * floored end − 7,799,700.
	 */
	static long getRangeStartTime(long lastBinTimeStamp, long level, int numPoints){
		long rangeEndTime = Utility.floorFromGranularity(lastBinTimeStamp, level);
		Long rangeStartTime;

		if(level == TimeGranularity.MONTH.getGranularity()){
			Calendar cal = Utility.newCalendar();
			cal.setTimeInMillis(rangeEndTime * 1000);
			cal.add(Calendar.MONTH, -1 * (numPoints - 1));
			rangeStartTime= cal.getTimeInMillis()/1000;  
		}else if(level == TimeGranularity.DAY.getGranularity()){
			Calendar cal = Utility.newCalendar();
			cal.setTimeInMillis(rangeEndTime * 1000);
			cal.add(Calendar.DAY_OF_MONTH, -1 * (numPoints - 1));
			rangeStartTime= cal.getTimeInMillis()/1000;  
		}else if(level == TimeGranularity.WEEK.getGranularity()){
			Calendar cal = Utility.newCalendar();
			cal.setTimeInMillis(rangeEndTime * 1000);
			cal.add(Calendar.DAY_OF_MONTH, -1 * ((numPoints - 1) * 7));
			rangeStartTime= cal.getTimeInMillis()/1000;  
		}else if(level == TimeGranularity.THREE_HOUR.getGranularity() || level ==  TimeGranularity.FOUR_HOUR.getGranularity()){
			// correct the start time by the difference in timezone offset between range end and range start
			long tempRangeStartTime;
			Calendar cal = Utility.newCalendar();
			cal.setTimeInMillis(rangeEndTime * 1000);
			long endOffset = cal.getTimeZone().getOffset(cal.getTimeInMillis())/1000;

			tempRangeStartTime = rangeEndTime - (numPoints - 1) * level;

			cal.setTimeInMillis(tempRangeStartTime * 1000);
			long startOffset = cal.getTimeZone().getOffset(cal.getTimeInMillis())/1000;
			// E.g. endOffset 3600 and startOffset 0 move the start 3600 seconds later.
			rangeStartTime = tempRangeStartTime + (endOffset - startOffset);
		}else{
			rangeStartTime = rangeEndTime - (numPoints - 1) * level;
		}

		return rangeStartTime;
	}

	private int getPriority(long timeStamp, DataStore store, Object metadata) {
		long level = -1;
		// Getting the level key from the map for the timestamp
		int numPoints = 0;
		for(Map.Entry<Long, Integer> entry : variableRetentionMap.entrySet()) {
			Long currentLevel = entry.getKey();
			// A later match overwrites an earlier one; with no match the method returns 0, so a
			// key on no listed boundary is always evictable.
			if(timeStamp == Utility.floorFromGranularity(timeStamp, currentLevel))
			{
				level = currentLevel;
				numPoints = entry.getValue();
			}
		}
		if (level == -1)
			return 0;

		// Flash retention is the heap count plus the flash count; a level missing from the flash
		// map makes the key evictable from flash.
		if (store == DataStore.FLASH){
			Integer flashPoints = flashVariableRetentionMap.get(level);
			if (flashPoints == null)
				return 0;
			else 
				numPoints += flashPoints;
		}

		if(metadata == null) {

			long lastBinTime = Controller.getInstance().getLastBinPersistedTime(ConfigFactory.getInstance().getBean(TimeGranularity.class).getName(), BinSource.getDefault().name(), 4);
			// The comparison is strict, so a key equal to the start time is evictable.
			return ((timeStamp > getRangeStartTime(lastBinTime, level, numPoints)) ? 1 : 0);
		}
		else
			return ((timeStamp > (long) ((Map<Long, Long>) ((Map<DataStore, Object>) metadata)
					.get(store)).get(level)) ? 1 : 0);

	}

	@Override
	public boolean isMemoryEvictable(Object key, Object metadata) {
		long timeStamp = (Long)key;
		return (getPriority(timeStamp, DataStore.HEAP, metadata) == 0);
	}

	@Override
	public boolean isFlashEvictiable(Object key, Object metadata) {
		long timeStamp = (Long)key;
		return (getPriority(timeStamp, DataStore.FLASH, metadata) == 0);
	}

	@Override
	public boolean isEvictiable(Object key, Object metadata) {
		// A key is evictable only when it is evictable from heap and, if flash is in use, from
		// flash as well.
		return isMemoryEvictable(key, metadata) && (!RubixCacheFactory.useFlash() || isFlashEvictiable(key, metadata));
	}

	@Override
	public Object intializeMetaData() {
		// Reads the bin time once. The FLASH entry for each level uses heap plus flash points, or
		// heap points alone when flash has no entry for that level.
		long lastBinTime = Controller.getInstance().getLastBinPersistedTime(ConfigFactory.getInstance().getBean(TimeGranularity.class).getName(), BinSource.getDefault().name(), 4);
		Map<DataStore, Map<Long, Long>> map = new HashMap<DataStore, Map<Long, Long>>();
		map.put(DataStore.HEAP, new HashMap<Long, Long>());
		map.put(DataStore.FLASH, new HashMap<Long, Long>());
		for(Map.Entry<Long, Integer> entry : variableRetentionMap.entrySet()) {
			int numPoints = entry.getValue();
			map.get(DataStore.HEAP).put(entry.getKey(), getRangeStartTime(lastBinTime, (long)entry.getKey(), numPoints));
			if (flashVariableRetentionMap.containsKey(entry.getKey()))
				numPoints += flashVariableRetentionMap.get(entry.getKey());
			map.get(DataStore.FLASH).put(entry.getKey(), getRangeStartTime(lastBinTime, (long)entry.getKey(), numPoints));
		}
		return map;
	}

	/**
	 * Times 100 rounds of metadata setup plus an isEvictiable check over 26000 keys spaced 300
	 * seconds apart, then exits with status 1.
	 */
	public static void main(String[] args) {
		TreeMap<Long, Integer> variableRetentionMap = (TreeMap<Long, Integer>)Utility.getLevelPointMap("5m:26000;1h:100;1M:12");
		TreeMap<Long, Integer> flashVariableRetentionMap = (TreeMap<Long, Integer>)Utility.getLevelPointMap("5m:0");
		PointRubixCacheVariableRetentionPolicy policy = new PointRubixCacheVariableRetentionPolicy(variableRetentionMap, flashVariableRetentionMap);
		List<Object> primaryCacheList = new ArrayList<Object>();
		long time = 1356998400;
		for(int i = 0; i < 26000; ++i) {
			primaryCacheList.add(time);
			time += 300;
		}
		System.out.println(primaryCacheList.size());

		for(int j = 0; j < 100; ++j) {
			long startTime = System.currentTimeMillis();
			Object map = policy.intializeMetaData();
			for(Object key : primaryCacheList) {
				policy.isEvictiable(key, map);
			}
			System.out.println("time taken " + (System.currentTimeMillis() - startTime));
		}
		System.exit(1);
	}

	@Override
	public Long getLevel(Object element, DataStore dataStore) {
		SortedMap <Long, Integer> retentionMap; 
		switch(dataStore) {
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


		// Returns −1 when the timestamp aligns to no level in the chosen map; FLASH consults only
		// the flash map, while HEAP and OS use the heap map.
		long level = -1;
		long timeStamp = (Long)element;
		// Getting the level key from the map for the timestamp
		for(Map.Entry<Long, Integer> entry : retentionMap.entrySet()) {
			Long currentLevel = entry.getKey();
			if(timeStamp == Utility.floorFromGranularity(timeStamp, currentLevel)) {
				level = currentLevel;
			}
		}
		return level;
	}



}
