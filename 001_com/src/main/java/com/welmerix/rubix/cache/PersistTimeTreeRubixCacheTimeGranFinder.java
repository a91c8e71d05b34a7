/*
 * Adapts the tree granularity finder to keys wrapped in PersistBinTimeStamp. Each lookup unwraps
 * the inner key and passes it to the parent, so the stored bin times play no part.
 */
package com.welmerix.rubix.cache;

import java.util.SortedMap;

public class PersistTimeTreeRubixCacheTimeGranFinder extends TreeRubixCacheTimeGranFinder {

	
	public PersistTimeTreeRubixCacheTimeGranFinder(SortedMap<Long, Integer> diskRetentionCombinePointMap)
	{
		super(diskRetentionCombinePointMap);
	}
	
	
	@Override
	public Long getTimeGranularity(Object key) {
		
		// Any other key, including null, gives null without reaching the parent.
		if(!(key instanceof PersistBinTimeStamp))
			return null;
		
		PersistBinTimeStamp persistBinTimeStamp = (PersistBinTimeStamp)key;
		return super.getTimeGranularity(persistBinTimeStamp.getKey());
	}
	
	@Override
	public long[] getStartEndTimeInMillis(Object key) {
		if(!(key instanceof PersistBinTimeStamp))
			return null;
		
		return super.getStartEndTimeInMillis(((PersistBinTimeStamp) key).getKey());
	}
}
