/*
 * Ranks two cached LevelTimestamp keys by how worth keeping they are and reports whether the first
 * outranks the second. compare derives an hour-level cutoff and a day-level cutoff from a fixed
 * reference time and the configured durations, then scores each key through getPriority as 0, 1 or
 * 2. One Calendar is reused across both getPriority calls; each call resets it before reading it.
 */
package com.welmerix.rubix.cache.policy;

import com.welmerix.rubix.cache.LevelTimestamp;
import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.util.Utility;

import java.util.Calendar;
import java.util.Date;

@Deprecated
public class TreeRubixCacheCustomLRUPolicy {

	public static final String NAME = "CustomLRUPolicy";
	private int dayLevelCacheDuration;
	private int hourLevelCacheDuration; 
	private TimeGranularity timeGranularity;
	
	public TreeRubixCacheCustomLRUPolicy(Integer dayLevelCacheDuration, Integer hourLevelCacheDuration, String timeGranularity) {
		this.dayLevelCacheDuration = dayLevelCacheDuration;
		this.hourLevelCacheDuration = hourLevelCacheDuration;
		// Unboxing a null duration above throws NullPointerException, and valueOf throws
		// IllegalArgumentException for a string matching no TimeGranularity constant.
		this.timeGranularity = TimeGranularity.valueOf(timeGranularity);
	}
	
	public String getName() {
		return NAME;
	}

	public boolean compare(Object element1, Object element2) {
		
		int keysPriority[] = new int[2];
		LevelTimestamp keys[] = new LevelTimestamp[2];
		keys[0] = (LevelTimestamp) element1;
		keys[1] = (LevelTimestamp) element2;
		Calendar calendar = Utility.newCalendar();
		//All access key consist of Timestamp ie LevelTimestamp.
		//The last bin time is a fixed timestamp.
		 calendar.setTimeInMillis(1350608400000L);
		Date lastBinDate = calendar.getTime();
		// Timestamps are in seconds, hence the division here and the multiplication by 1000 before
		// feeding the Calendar back.
		long hourLevelEndTime = Utility.floorToTimeZone(lastBinDate.getTime()/1000, TimeGranularity.HOUR);
		long dayLevelEndTime = Utility.floorToTimeZone(lastBinDate.getTime()/1000, TimeGranularity.DAY);
		
		calendar.setTimeInMillis(hourLevelEndTime * 1000);
		// For example, a duration of 168 moves the hour-floored reference back 168 hours.
		calendar.add(Calendar.HOUR, (-1 * hourLevelCacheDuration));
		Date dateBeforeOneWeek = calendar.getTime();
		
		calendar.setTimeInMillis(dayLevelEndTime * 1000);
		calendar.add(Calendar.DAY_OF_MONTH, (-1 * dayLevelCacheDuration));
		Date dateBefore2Months = calendar.getTime();
		
		for(int i = 0; i < keysPriority.length; i++)
			keysPriority[i] = getPriority(keys[i], calendar, lastBinDate,  dateBeforeOneWeek, dateBefore2Months);
		
		// Only a strictly higher first score returns true; equal scores return false.
		if (keysPriority[1] < keysPriority[0]) {
			return true;
		}

		return false;
	}

	//lower priority will be non permanent cache
	private int getPriority(LevelTimestamp levelTimestamp, Calendar calendar, Date lastBinDate, Date dateBeforeOneWeek, Date dateBefore2Months) {
		
		long start = levelTimestamp.getTime();
		long level = levelTimestamp.getLevel();
		// level is the key's span in seconds, so start 36000 with level 3600 ends at 39600.
		long end = start + level;
		calendar.setTimeInMillis(start * 1000);
		Date startTime = calendar.getTime();
		// Score 2 needs both the configured granularity and a start not before the day cutoff.
		if(level == timeGranularity.getGranularity() && !startTime.before(dateBefore2Months))  //if level equals the configured granularity then assign highest priority
			return 2;
		
		// Minutes and seconds are never negative, so their sum is zero only when start and end
		// both fall on hour boundaries, e.g. 10:00:00 to 11:00:00.
		int hourMinuteSecond[][] = new int[2][3];
		hourMinuteSecond[0][0] = calendar.get(Calendar.HOUR_OF_DAY);
		hourMinuteSecond[0][1] = calendar.get(Calendar.MINUTE);
		hourMinuteSecond[0][2] = calendar.get(Calendar.SECOND);
		calendar.setTimeInMillis(end * 1000);
		hourMinuteSecond[1][0] = calendar.get(Calendar.HOUR_OF_DAY);
		hourMinuteSecond[1][1] = calendar.get(Calendar.MINUTE);
		hourMinuteSecond[1][2] = calendar.get(Calendar.SECOND);
		
		//Entry is older than dateBefore2Months, assign lowest priority
		if(startTime.before(dateBefore2Months))
			return 0;
		
		//If entry is aligned with Hour and after dateBeforeOneWeek or spans at least a day then assign higher priority
		if(hourMinuteSecond[0][1] + hourMinuteSecond[0][2] + hourMinuteSecond[1][1] + hourMinuteSecond[1][2] == 0) {
			// An aligned key scores 1 if newer than the hour cutoff or spanning at least a day.
			if(startTime.after(dateBeforeOneWeek))
				return 1;
			else if(level >= 86400) //24 hours
				return 1;
		}
			
		
		// Unaligned keys, and aligned ones that are both older than the hour cutoff and shorter
		// than a day, get the lowest score.
		return 0;
	}
}
