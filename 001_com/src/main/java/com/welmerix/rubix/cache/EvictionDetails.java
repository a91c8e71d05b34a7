/*
 * Keeps the retention settings used by cache eviction: per-level point counts for memory, flash
 * and disk, plus the name of the eviction policy class. The maps are keyed by level and hold how
 * many points to keep at that level. Memory and flash thresholds, the merged memory-and-flash map,
 * the combined retention points and the policy object are all computed on first use and cached.
 * The variable and flash setters, and updateRetentionMap, reset the cached thresholds and the
 * merged map so they are rebuilt from the new maps. A threshold field holding Integer.MIN_VALUE
 * means it has not been computed yet.
 */
package com.welmerix.rubix.cache;

import com.welmerix.rubix.cache.policy.EvictionPolicy;
import com.welmerix.rubix.configuration.RubixProperties;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class EvictionDetails {
	
	private int diskEvictionThresholdCount;
	
	// fully qualified class name of the eviction policy
	private String evictionPolicyName;	
	/**
	 * Per-level retention counts for memory; it is the source for the memory threshold and is
	 * summed with the flash map.
	 */
	private SortedMap<Long, Integer> variableRetentionMap;	
	private SortedMap<Long, Integer> flashVariableRetentionMap;
	/**
	 * Cache of the per-level sum of the memory and flash maps; null means it must be rebuilt.
	 */
	private SortedMap<Long, Integer> memoryandflashVariableRetentionMap;
	private SortedMap<Long, Integer> diskRetentionMap;
	private SortedMap<Long, Integer> diskRetentionCombinePointMap;
	private SortedMap<Long, Integer> allRetentionPoints;
	private SortedMap<Long, Integer> memoryAndDiskRetentionPoints;
	EvictionPolicy evictionPolicy;
	private int memoryEvictionThresholdCount;
	private int flashEvictionThresholdCount;
	/**
	 * Read from configuration by the field initializer, so every constructor gets it; the copy
	 * constructor then overwrites it with the source's value.
	 */
	private int memoryBufferCount = RubixProperties.MemoryRetentionBuffer.getIntValue();
	
	public EvictionDetails()
	{
		this.diskEvictionThresholdCount = 0;
		this.evictionPolicyName = null;
		this.variableRetentionMap = null;
		this.flashVariableRetentionMap = null;
		this.memoryandflashVariableRetentionMap = null;
		this.diskRetentionMap = null;
		this.diskRetentionCombinePointMap = null;
		this.allRetentionPoints = null;
		this.memoryAndDiskRetentionPoints = null;
		this.evictionPolicy = null;
		this.memoryEvictionThresholdCount = Integer.MIN_VALUE;
		this.flashEvictionThresholdCount = Integer.MIN_VALUE;
	}
	
	/**
	 * The disk threshold stays 0 and the flash, disk and merged maps stay null, so the flash map
	 * must be set before getEvictionPolicy or getMemAndFlashVariableRetentionMap is used.
	 */
	public EvictionDetails(String policyName,
			SortedMap<Long, Integer> variableRetentionMap) {
		this.evictionPolicyName = policyName;
		this.variableRetentionMap = variableRetentionMap;
		this.evictionPolicy = null;
		this.memoryEvictionThresholdCount = Integer.MIN_VALUE;
		this.flashEvictionThresholdCount = Integer.MIN_VALUE;
	}
	
	/**
	 * Copies the four source maps into new TreeMaps, so all four must be non-null in the source.
	 * The policy object and the derived maps are not copied, so this instance rebuilds them on
	 * first use.
	 */
	public EvictionDetails(EvictionDetails tempEvictionDetails) {
		
		this.diskEvictionThresholdCount = tempEvictionDetails.diskEvictionThresholdCount;	
		this.variableRetentionMap = new TreeMap<Long, Integer>(tempEvictionDetails.variableRetentionMap);
		this.flashVariableRetentionMap = new TreeMap<Long, Integer>(tempEvictionDetails.flashVariableRetentionMap);
		this.diskRetentionMap = new TreeMap<Long, Integer>(tempEvictionDetails.diskRetentionMap);
		this.diskRetentionCombinePointMap = new TreeMap<Long, Integer>(tempEvictionDetails.diskRetentionCombinePointMap);
		this.memoryEvictionThresholdCount = tempEvictionDetails.memoryEvictionThresholdCount;
		this.flashEvictionThresholdCount = tempEvictionDetails.flashEvictionThresholdCount;		
		this.memoryBufferCount=tempEvictionDetails.memoryBufferCount;
		if (tempEvictionDetails.evictionPolicyName != null)
			this.evictionPolicyName = tempEvictionDetails.evictionPolicyName;
	}

	/**
	 * Sums every value of the memory map on the first call after a reset. For example, {300:12,
	 * 900:4} gives 16. If the map is null, the sentinel Integer.MIN_VALUE is returned unchanged.
	 */
	public int getMemoryEvictionThresholdCount() {
		if (memoryEvictionThresholdCount == Integer.MIN_VALUE && variableRetentionMap != null) {
			memoryEvictionThresholdCount = 0;
			for (Map.Entry<Long, Integer> retention : variableRetentionMap.entrySet()) {
				memoryEvictionThresholdCount += retention.getValue();
			}
		}
		return memoryEvictionThresholdCount;
	}

	public int getFlashEvictionThresholdCount() {
		if (flashEvictionThresholdCount == Integer.MIN_VALUE && flashVariableRetentionMap != null) {
			flashEvictionThresholdCount = 0;
			for (Map.Entry<Long, Integer> retention : flashVariableRetentionMap.entrySet()) {
				flashEvictionThresholdCount += retention.getValue();
			}
		}
		return flashEvictionThresholdCount;
	}

	public int getMemoryBufferCount() {
		return memoryBufferCount;
		
	}
	
	/**
	 * Storing Integer.MIN_VALUE here makes the next getter call recompute the sum from the map.
	 */
	public void setMemoryEvictionThresholdCount(int memoryEvictionThresholdCount) {
		this.memoryEvictionThresholdCount = memoryEvictionThresholdCount;
	}
	
	public void setFlashEvictionThresholdCount(int flashEvictionThresholdCount) {
		this.flashEvictionThresholdCount = flashEvictionThresholdCount;
	}
	
	public int getDiskEvictionThresholdCount() {
		return diskEvictionThresholdCount;
	}

	public void setDiskEvictionThresholdCount(int diskEvictionThresholdCount) {
		this.diskEvictionThresholdCount = diskEvictionThresholdCount;
	}
	
	/**
	 * Builds the policy once by reflection, passing the memory and flash maps. getConstructor
	 * matches parameter types exactly, so the policy class needs a public constructor declared
	 * with the maps' runtime classes, such as TreeMap. The flash map must be non-null, because
	 * getClass is called on it before the try block. A missing class or constructor, or any
	 * constructor failure, comes back as IllegalArgumentException.
	 */
	@SuppressWarnings("unchecked")
	public EvictionPolicy getEvictionPolicy() 
	throws IllegalArgumentException {
		
		if (evictionPolicy == null && evictionPolicyName != null && variableRetentionMap != null) {			
			Class<?>[] argTypes = {variableRetentionMap.getClass(), flashVariableRetentionMap.getClass()};
			Object[] args = { variableRetentionMap, flashVariableRetentionMap };
			try {
				evictionPolicy = (EvictionPolicy) 
						Class.forName(evictionPolicyName).getConstructor(argTypes)
						.newInstance(args);
			} catch (Exception e) {
				throw new IllegalArgumentException(e);
			}
		}
		
		return evictionPolicy;
	}
	
	public void setEvictionPolicyName(String evictionPolicyName) {
		this.evictionPolicyName = evictionPolicyName;
	}
	
	public SortedMap<Long, Integer> getVariableRetentionMap() {
		return variableRetentionMap;
	}
	
	/**
	 * Adds counts level by level across the memory and flash maps. For example, memory {300:12,
	 * 900:4} and flash {900:6, 3600:24} give {300:12, 900:10, 3600:24}. Both maps must be
	 * non-null.
	 */
	public SortedMap<Long, Integer> getMemAndFlashVariableRetentionMap() {
		if (memoryandflashVariableRetentionMap == null) {
			memoryandflashVariableRetentionMap = new TreeMap<Long, Integer>();
			for (Map.Entry<Long, Integer> entry : variableRetentionMap.entrySet()) {
				if (memoryandflashVariableRetentionMap.containsKey(entry.getKey())) {
					memoryandflashVariableRetentionMap.put(entry.getKey(),
							(memoryandflashVariableRetentionMap.get(entry.getKey()) + entry.getValue()));
				} else {
					memoryandflashVariableRetentionMap.put(entry.getKey(), entry.getValue());
				}
			}
			
			for (Map.Entry<Long, Integer> entry : flashVariableRetentionMap.entrySet()) {
				if (memoryandflashVariableRetentionMap.containsKey(entry.getKey())) {
					memoryandflashVariableRetentionMap.put(entry.getKey(),
							(memoryandflashVariableRetentionMap.get(entry.getKey()) + entry.getValue()));
				} else {
					memoryandflashVariableRetentionMap.put(entry.getKey(), entry.getValue());
				}
			}
		}
		return memoryandflashVariableRetentionMap;
	}
	
	/**
	 * Clears the memory threshold and the merged map so that both follow the new map.
	 */
	public void setVariableRetentionMap(
			SortedMap<Long, Integer> variableRetentionMap) {
		this.variableRetentionMap = variableRetentionMap;
		memoryEvictionThresholdCount = Integer.MIN_VALUE;
		memoryandflashVariableRetentionMap = null;
	}

	public SortedMap<Long, Integer> getFlashVariableRetentionMap() {
		return flashVariableRetentionMap;
	}
	
	public void setFlashVariableRetentionMap(
			SortedMap<Long, Integer> flashVariableRetentionMap) {
		this.flashVariableRetentionMap = flashVariableRetentionMap;
		flashEvictionThresholdCount = Integer.MIN_VALUE;
		memoryandflashVariableRetentionMap = null;
	}

	public String getEvictionPolicyName() {
		return evictionPolicyName;
	}
	
	public void setDiskRetentionMap(SortedMap<Long, Integer> diskRetentionMap) {
		this.diskRetentionMap = diskRetentionMap;
	}
	
	public SortedMap<Long, Integer> getDiskRetentionMap(){
		return diskRetentionMap;
	}
	
	public void setDiskRetentionCombinePointMap(SortedMap<Long, Integer> diskRetentionCombinePointMap) {
		this.diskRetentionCombinePointMap = diskRetentionCombinePointMap;
	}
	
	public SortedMap<Long, Integer> getDiskRetentionCombinePointMap(){
		return diskRetentionCombinePointMap;
	}

	/**
	 * Puts each entry into the held flash map (for FLASH) or memory map (for HEAP and OS),
	 * replacing the count at any level that already exists. The held map is changed in place, so a
	 * caller holding the same map object sees the change. Any other store leaves both maps
	 * unchanged but still clears the merged map.
	 */
	public void updateRetentionMap(SortedMap<Long, Integer> updatedRetentionMap, DataStore dataStore){
		switch(dataStore){
		case FLASH :
			flashEvictionThresholdCount = Integer.MIN_VALUE;
			for(Long level : updatedRetentionMap.keySet()){
				flashVariableRetentionMap.put(level, updatedRetentionMap.get(level));
			}
			break;
		case HEAP :
		case OS :
			memoryEvictionThresholdCount = Integer.MIN_VALUE;
			for(Long level : updatedRetentionMap.keySet()){
				variableRetentionMap.put(level, updatedRetentionMap.get(level));
			}
			break;
		default :
		}
		memoryandflashVariableRetentionMap = null;
	}
	
	/**
	 * Only the levels of the merged memory-and-flash map appear in the result. When persisting to
	 * disk is enabled, a level also present in the disk map takes the larger count; for example,
	 * merged 900:10 and disk 900:96 give 96. The result, and the configuration value read here,
	 * are fixed after the first call.
	 */
	public SortedMap<Long, Integer> getAllRetentionPoints() {
		
		if(allRetentionPoints == null){
			SortedMap<Long, Integer> flashAndMemoryRetentionMap = getMemAndFlashVariableRetentionMap();
			allRetentionPoints = new TreeMap<Long, Integer>();
			Integer numPoints;
			for(Map.Entry<Long, Integer> segmentRetentionEntry : flashAndMemoryRetentionMap .entrySet()){
				numPoints = segmentRetentionEntry.getValue();
				if(RubixProperties.CachePersistToDisk.getBooleanValue()) {
					if (diskRetentionMap != null && diskRetentionMap.containsKey(segmentRetentionEntry.getKey())) {
						numPoints = Math.max(numPoints, diskRetentionMap.get(segmentRetentionEntry.getKey()));
					}
				}
				allRetentionPoints.put(segmentRetentionEntry.getKey(), numPoints);
			}
		}
		return allRetentionPoints;
		
	}
	
	/**
	 * Same rule as getAllRetentionPoints, but starting from the memory map alone, so flash counts
	 * do not count here.
	 */
	public SortedMap<Long, Integer> getMemoryAndDiskRetentionPoints() {
		
		if(memoryAndDiskRetentionPoints == null){
			SortedMap<Long, Integer> memoryRetentionMap = getVariableRetentionMap();
			memoryAndDiskRetentionPoints = new TreeMap<Long, Integer>();
			Integer numPoints;
			for(Map.Entry<Long, Integer> segmentRetentionEntry : memoryRetentionMap.entrySet()){
				numPoints = segmentRetentionEntry.getValue();
				if(RubixProperties.CachePersistToDisk.getBooleanValue()) {
					if (diskRetentionMap != null && diskRetentionMap.containsKey(segmentRetentionEntry.getKey())) {
						numPoints = Math.max(numPoints, diskRetentionMap.get(segmentRetentionEntry.getKey()));
					}
				}
				memoryAndDiskRetentionPoints.put(segmentRetentionEntry.getKey(), numPoints);
			}
		}
		return memoryAndDiskRetentionPoints;
		
	}
	
}
