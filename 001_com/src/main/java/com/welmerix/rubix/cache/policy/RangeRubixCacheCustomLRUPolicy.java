/*
 * Ranks two CacheRange keys, with times in epoch seconds, by whether each is kept under hour and
 * day retention windows anchored to a fixed reference time. compare is true only when the first
 * range has priority 1 and the second has 0.
 */
package com.welmerix.rubix.cache.policy;

import com.welmerix.rubix.cache.CacheRange;
import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.util.Utility;

import java.util.Calendar;
import java.util.Date;

@Deprecated
public class RangeRubixCacheCustomLRUPolicy {

	private int dayLevelCacheDuration;
	private int hourLevelCacheDuration;

	public static final String NAME = "CustomLRUPolicy";

	public RangeRubixCacheCustomLRUPolicy(int dayLevelCacheDuration,
			int hourLevelCacheDuration) {
		this.dayLevelCacheDuration = dayLevelCacheDuration;
		this.hourLevelCacheDuration = hourLevelCacheDuration;
	}

	public String getName() {
		return NAME;
	}

	public boolean compare(Object element1, Object element2) {
		int[] keysPriority = new int[2];
		CacheRange[] keys = new CacheRange[] { (CacheRange) element1,
				(CacheRange) element2 };
		Calendar calendar = Utility.newCalendar();
		
		calendar.setTimeInMillis(1350608400000l);
		Date lastBinDate = calendar.getTime();

		long hourLevelEndTime = Utility.floorToTimeZone(
				lastBinDate.getTime() / 1000, TimeGranularity.HOUR);
		long dayLevelEndTime = Utility.floorToTimeZone(
				lastBinDate.getTime() / 1000, TimeGranularity.DAY);

		calendar.setTimeInMillis(hourLevelEndTime * 1000);
		calendar.add(Calendar.HOUR, -1 * hourLevelCacheDuration);
		Date dateBeforeOneWeek = calendar.getTime();

		calendar.setTimeInMillis(dayLevelEndTime * 1000);
		calendar.add(Calendar.DAY_OF_MONTH, -1 * dayLevelCacheDuration);
		Date dateBefore2Months = calendar.getTime();

		// getPriority reuses calendar and overwrites its time, so both cutoffs are captured as
		// Dates before this loop.
		for (int i = 0; i < keysPriority.length; i++) {
			keysPriority[i] = getPriority(keys[i], calendar, lastBinDate,
					dateBeforeOneWeek, dateBefore2Months);
		}

		return keysPriority[1] < keysPriority[0];
	}

	private int getPriority(CacheRange range, Calendar calendar,
			Date lastBinDate, Date dateBeforeOneWeek, Date dateBefore2Months) {
		// Range times are epoch seconds and are scaled to milliseconds for the calendar.
		calendar.setTimeInMillis(range.getStartTime() * 1000);
		Date startTime = calendar.getTime();

		int[][] hourMinuteSecond = new int[2][3];

		hourMinuteSecond[0][0] = calendar.get(Calendar.HOUR_OF_DAY);
		hourMinuteSecond[0][1] = calendar.get(Calendar.MINUTE);
		hourMinuteSecond[0][2] = calendar.get(Calendar.SECOND);

		calendar.setTimeInMillis(range.getEndTime() * 1000);
		Date endTime = calendar.getTime();

		hourMinuteSecond[1][0] = calendar.get(Calendar.HOUR_OF_DAY);
		hourMinuteSecond[1][1] = calendar.get(Calendar.MINUTE);
		hourMinuteSecond[1][2] = calendar.get(Calendar.SECOND);

		// A range that ends before the day cutoff gets 0 whatever its shape.
		if (endTime.before(dateBefore2Months))
			return 0;

		// A range qualifies only if both ends fall on whole hours and it is either exactly 3600
		// seconds long or runs from midnight to midnight within 24 hours. E.g. 10:00–11:00 ending
		// after the hour cutoff gets 1, a 00:00–00:00 day range that does not end before the day
		// cutoff gets 1, and 10:00–12:00 gets 0.
		if ((hourMinuteSecond[0][1] + hourMinuteSecond[0][2]
				+ hourMinuteSecond[1][1] + hourMinuteSecond[1][2] == 0)
				&& (range.getEndTime() - range.getStartTime() == 3600L
						|| (hourMinuteSecond[0][0] == 0 && hourMinuteSecond[1][0] == 0))
				&& (endTime.getTime() - startTime.getTime() <= 24 * 60 * 60 * 1000l)) {
			if (endTime.after(dateBeforeOneWeek))
				return 1;
			else if ((hourMinuteSecond[0][0] == 0 && hourMinuteSecond[1][0] == 0)) 
				return 1;
		} 
		return 0;
	}

}
