package com.welmerix.rubix.cache.policy;

import com.welmerix.rubix.cache.ICacheTimeSeriesPolicy;
import com.welmerix.rubix.cache.LevelTimestamp;
import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.configuration.ConfigFactory;
import com.welmerix.rubix.util.Utility;

import java.util.Calendar;

@Deprecated
public class TreeRubixCacheFixedLRUPolicy {

	public static final String NAME = "TreeRubixCacheFixedLRUPolicy";
	/**
	 * This is looked up when the object is built, so the configuration must be available before
	 * construction.
	 */
	private ICacheTimeSeriesPolicy cacheTimeSeriesPolicy = ConfigFactory.getInstance()
			.getBean(ICacheTimeSeriesPolicy.class);
	private TimeGranularity timeGranularity;
	private String binClass;
	private String binSource;
	
	public TreeRubixCacheFixedLRUPolicy(TimeGranularity timeGranularity, String binSource, String binClass) {
		this.timeGranularity = timeGranularity;
		this.binClass = binClass;
		this.binSource = binSource;
	}
	
	public String getName() {
		return NAME;
	}

	/**
	 * Returns true only when element2 ranks 0 and element1 ranks 1. Equal ranks give false.
	 */
	public boolean compare(Object element1, Object element2) {
		LevelTimestamp levelTimestamp1 = (LevelTimestamp) element1;
		LevelTimestamp levelTimestamp2 = (LevelTimestamp) element2;
	
		Calendar calendar = Utility.newCalendar();
		
		//The last bin time is a fixed timestamp.
		 calendar.setTimeInMillis(1350608400000L);
		long lastBinTime = calendar.getTimeInMillis();
		
		// Timestamps and levels are in seconds, so the millisecond bin time is divided by 1000.
		int priorityElement1 = getPriority(lastBinTime/1000, levelTimestamp1.getTime(), levelTimestamp1.getLevel());
		int priorityElement2 = getPriority(lastBinTime/1000, levelTimestamp2.getTime(), levelTimestamp2.getLevel());

		if (priorityElement2 < priorityElement1) {
			return true;
		}

		return false;
	}

	//lower priority will be non permanent cache
	private int getPriority(long lastBinTimeStamp, long timeStamp, long level) {
		
		// Rank 0 applies when the policy's level for this timestamp is greater than the entry's
		// own level. An equal or smaller level keeps rank 1.
		if(getInterval(lastBinTimeStamp, timeStamp) > level)
			return 0;
		else
			return 1;
	}

	/**
	 * Find out the level to use for this timestamp relative to the last bin
	 * time, as given by the cache time series policy.
	 * 
	 * @param lastBinTimeStamp
	 * @param timestamp
	 * @return
	 */
	private long getInterval(long lastBinTimeStamp, long timestamp) {
		
		return cacheTimeSeriesPolicy.getLevelToUse(timestamp, lastBinTimeStamp, binSource, binClass);
	}
}
