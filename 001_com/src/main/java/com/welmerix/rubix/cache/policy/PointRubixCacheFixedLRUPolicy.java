/*
 * Ranks two epoch-second keys by whether each falls exactly on the boundary of the level that
 * ICacheTimeSeriesPolicy assigns it. compare is true only when the first key is aligned and the
 * second is not.
 */
package com.welmerix.rubix.cache.policy;

import com.welmerix.rubix.cache.ICacheTimeSeriesPolicy;
import com.welmerix.rubix.configuration.ConfigFactory;
import com.welmerix.rubix.util.Utility;

import java.util.Calendar;

@Deprecated
public class PointRubixCacheFixedLRUPolicy {

	public static final String NAME = "PointRubixCacheFixedLRUPolicy";
	/**
	 * Fetched from ConfigFactory at construction, so the factory must be set up before this policy
	 * is built.
	 */
	private ICacheTimeSeriesPolicy cacheTimeSeriesPolicy = ConfigFactory.getInstance().getBean(ICacheTimeSeriesPolicy.class); 
	private String binClass;
	private String binSource;

	public PointRubixCacheFixedLRUPolicy(String binSource, String binClass){
		this.binClass = binClass; 
		this.binSource = binSource;
	}

	public String getName() {
		return NAME;
	}

	public boolean compare (Object element1, Object element2) {
		Long levelTimestamp1 = (Long) element1;
		Long levelTimestamp2 = (Long) element2;
		Calendar calendar = Utility.newCalendar();
		// The reference bin time is a fixed constant, so results do not change as new bins are
		// persisted.
		calendar.setTimeInMillis(1350608400000l);
		
		long lastBinTime = calendar.getTimeInMillis();

		int priorityElement1 = getPriority(lastBinTime/1000, levelTimestamp1);
		int priorityElement2 = getPriority(lastBinTime/1000, levelTimestamp2);

		return priorityElement2 < priorityElement1;
	}

	private int getPriority(long lastBinTimeStamp, long timeStamp){
		long levelToUse = cacheTimeSeriesPolicy.getLevelToUse(timeStamp, lastBinTimeStamp, binSource, binClass);
		Utility.getFloorToLevel(timeStamp, levelToUse);
		return (timeStamp == Utility.getFloorToLevel(timeStamp, levelToUse)) ? 1 : 0;
	}

}
