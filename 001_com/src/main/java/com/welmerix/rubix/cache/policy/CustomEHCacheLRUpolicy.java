/*
 * Ranks two cache keys, which are epoch-second timestamps, by whether each falls inside a
 * retention window anchored to the last persisted bin time. compare is true only when the first
 * key has priority 1 and the second has 0.
 */
package com.welmerix.rubix.cache.policy;

import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.configuration.BinSource;
import com.welmerix.rubix.configuration.ConfigFactory;
import com.welmerix.rubix.core.Controller;
import com.welmerix.rubix.util.Utility;

import java.util.Calendar;
import java.util.Date;

@Deprecated
public class CustomEHCacheLRUpolicy {

	private int dayLevelCacheDuration;
	private int hourLevelCacheDuration;

	public static final String NAME = "CustomLRUPolicy";

	public CustomEHCacheLRUpolicy(Integer dayLevelCacheDuration, Integer hourLevelCacheDuration) {
		this.dayLevelCacheDuration = dayLevelCacheDuration;
		this.hourLevelCacheDuration = hourLevelCacheDuration;
	}

	public String getName() {
		return NAME;
	}

	public boolean compare (Object element1, Object element2) {
		int[] keysPriority = new int[2];
		Long[] keys = new Long[]{(Long)element1 * 1000,(Long)element2 * 1000};
		Calendar calendar = Utility.newCalendar();
		// The bin time comes back in seconds and is scaled to milliseconds, matching the keys
		// scaled above.
		calendar.setTimeInMillis(Controller.getInstance().getLastBinPersistedTime(ConfigFactory.getInstance().getBean(TimeGranularity.class).getName(), BinSource.getDefault().name(), 4) * 1000);
		Date lastBinDate = calendar.getTime();

		long hourLevelEndTime = Utility.floorToTimeZone(lastBinDate.getTime()/1000, TimeGranularity.HOUR);
		long dayLevelEndTime = Utility.floorToTimeZone(lastBinDate.getTime()/1000, TimeGranularity.DAY);

		calendar.setTimeInMillis(hourLevelEndTime*1000);
		// The hour cutoff is the hour holding the last bin moved back hourLevelCacheDuration
		// hours; the day cutoff below does the same with days.
		calendar.add(Calendar.HOUR, -1 * hourLevelCacheDuration);
		Date dateBeforeOneWeek = calendar.getTime();

		calendar.setTimeInMillis(dayLevelEndTime*1000);
		calendar.add(Calendar.DAY_OF_MONTH, -1 * dayLevelCacheDuration);
		Date dateBefore2Months = calendar.getTime();

		Integer [] keysHour = new Integer[2];
		calendar.setTimeInMillis(keys[0]);
		keysHour[0] = calendar.get(Calendar.HOUR_OF_DAY);
		calendar.setTimeInMillis(keys[1]);
		keysHour[1] = calendar.get(Calendar.HOUR_OF_DAY);

		// Keys at or after the hour cutoff get 1. Between the day and hour cutoffs only keys at
		// hour 0 get 1. E.g. with a 168-hour window, a 03:00 key from ten days back gets 0, while
		// a 00:00 key from the same day gets 1 if the day window reaches it.
		for(int i = 0; i < keys.length; i++) {
			if(keys[i] >= dateBeforeOneWeek.getTime())
				keysPriority[i] = 1;
			else if(keys[i] >= dateBefore2Months.getTime()) {
				if(keysHour[i] == 0)
					keysPriority[i] = 1;
				else 
					keysPriority[i] = 0;
			}
			else 
				keysPriority[i] = 0;
		}

		return keysPriority[1] < keysPriority[0];
	}

}
