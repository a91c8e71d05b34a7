/*
 * Works out the window a seconds timestamp falls into for a given level and point count:
 * getStartTime rounds it down to the window start and getEndTime rounds it up to the window end.
 * When numPoints times level is a known TimeGranularity, both use the Utility floor and ceiling
 * helpers on that product. Otherwise they load the time into a Calendar and round the hour, day of
 * month or month index to a multiple of numPoints; WEEK is snapped through month granularity
 * instead. Subclasses read the per-level point counts from diskRetentionCombinePointMap, and
 * validateLevelAndPoints tells which level and point pairs the grouping accepts.
 */
package com.welmerix.rubix.cache;

import com.welmerix.rubix.configuration.RubixProperties;
import com.welmerix.rubix.util.Utility;

import java.util.Calendar;
import java.util.Map;
import java.util.SortedMap;

/**
 * Abstract Implementation to find Time Granularity for a given timestamp
 * @see TreeRubixCacheTimeGranFinder
 */
public abstract class TimeGranFinder {
	
	/**
	 * SortedMap which tells where the particular granularity will combine to give what granularity
	 */
	protected SortedMap<Long, Integer> diskRetentionCombinePointMap;
	
	
	/**
	 * Loads the map from the configured combine-points property; a subclass constructor may
	 * replace it afterwards.
	 */
	protected TimeGranFinder() {
		diskRetentionCombinePointMap =  Utility.getDiskPersistLevelPointMap(RubixProperties.DiskPersistGranularityRetentionCombinePoints.getValue());
	}
	/**
	 * API to retrieve TimeGranularity of given key
	 * @param key
	 * @return
	 */
	public abstract Long getTimeGranularity(Object key);
	
	/**
	 * API to Return start and end time of given key
	 * @param key
	 * @return Separate start and end time
	 */
	public abstract long[] getStartEndTimeInMillis(Object key);

	/**
	 * Used by validateLevelAndPoints so that grouped months must split the year evenly.
	 */
	private static int MONTHS_IN_YEAR = 12;

	
	/**
	 * Returns the end, in seconds, of the window holding timeStamp, found by rounding up to the
	 * next group boundary.
	 */
	protected Long getEndTime(Long timeStamp, Integer numPoints, Long level) {
		// Shifted forward by the amount Utility.getMinTimeGran gives for the level before any
		// rounding, in both the span path and the calendar path.
		timeStamp = timeStamp + (Utility.getMinTimeGran(level));
		// When the product is itself a known granularity, the end is a plain ceiling on that span
		// and the calendar logic is skipped.
		TimeGranularity timeGranPoints = TimeGranularity.getTimeGranularity(numPoints * level);
		if (timeGranPoints != null) {
			return Utility.ceilingFromGranularity(timeStamp, (numPoints *level));
		} 

			TimeGranularity timeGran = TimeGranularity.getTimeGranularity(level);
			Calendar instance = Utility.newCalendar();
			// TO move from sec to millisec
			instance.setTimeInMillis(timeStamp * 1000L);
			// Stays 0 unless the WEEK case sets it; 0 tells the code after the switch to read the
			// time from the Calendar.
			long endTime = 0;
			switch (timeGran) {
			case HOUR:
				if (numPoints < TimeGranularity.DAY.getDurationInHour()) {
					long hourOfDay = instance.get(Calendar.HOUR_OF_DAY);
					if ((hourOfDay % numPoints != 0)
							|| (instance.get(Calendar.MINUTE) > 0)
							|| (instance.get(Calendar.SECOND) > 0)) {
						// Rounds the hour up to the next multiple: 10:30 with numPoints 6 gives
						// (10/6+1)*6 = 12, so 12:00:00.
						hourOfDay = ((hourOfDay / numPoints) + 1) * numPoints;
					}
					long maxHourInDay = instance
							.getActualMaximum(Calendar.HOUR_OF_DAY);
					// Caps at the calendar's last hour: 20:15 with numPoints 8 rounds to 24 and is
					// held at 23.
					if (hourOfDay > maxHourInDay) {
						hourOfDay = maxHourInDay;
					}
					instance.set(Calendar.HOUR_OF_DAY, (int) hourOfDay);
					instance.set(Calendar.MINUTE, 0);
					instance.set(Calendar.SECOND, 0);
					break;
				} else {
					// a day or more of hours is handled as whole days
					numPoints = numPoints
							/ (int) TimeGranularity.DAY.getDurationInHour();
				}

			// HOUR with 24 or more points falls through here with no break, after numPoints has
			// been turned into whole days by integer division, so 48 hours becomes 2 days and 36
			// becomes 1.
			case DAY:
				long dayofMonth = instance.get(Calendar.DATE);
				long dayinCurrentMonth = instance
						.getActualMaximum(Calendar.DATE);
				if ((dayofMonth) % numPoints != 0
						|| (instance.get(Calendar.HOUR_OF_DAY) > 0)
						|| (instance.get(Calendar.MINUTE) > 0)
						|| (instance.get(Calendar.SECOND) > 0)) {
					// Rounds the day up unless it already sits on a multiple at midnight: day 10
					// with numPoints 7 gives 14.
					dayofMonth = ((dayofMonth / numPoints) + 1) * numPoints;
				}

				// A result on or past the month's last day becomes one past that day: in a 30-day
				// month, day 29 with numPoints 7 rounds to 35 and is set to 31.
				if (dayofMonth >= dayinCurrentMonth) {
					dayofMonth = dayinCurrentMonth + 1;
				}

				instance.set(Calendar.DATE, (int) dayofMonth);
				instance.set(Calendar.HOUR_OF_DAY, 0);
				instance.set(Calendar.MINUTE, 0);
				instance.set(Calendar.SECOND, 0);
				break;

			// WEEK ignores numPoints: the time is ceiled to a week, that result is ceiled to month
			// granularity, and endTime is set directly so the Calendar is not read.
			case WEEK:
				long endTimeStamp = Utility.ceilingFromGranularity(timeStamp,
						timeGran.getGranularity());
				endTime = Utility.ceilingFromGranularity(endTimeStamp,
						TimeGranularity.MONTH.getGranularity());
				break;
			case MONTH:
				// Calendar.MONTH is zero-based, so May (4) with numPoints 3 rounds up to 6, the
				// first of July at midnight; November (10) with 3 rounds to 12, one past
				// December's index.
				int monthOfYEAR = instance.get(Calendar.MONTH);
				if (((monthOfYEAR) % numPoints != 0)
						|| instance.get(Calendar.DATE) > 1
						|| instance.get(Calendar.HOUR_OF_DAY) > 0
						|| instance.get(Calendar.MINUTE) > 0
						|| instance.get(Calendar.SECOND) > 0) {
					monthOfYEAR = ((monthOfYEAR / numPoints) + 1) * numPoints;
				}
				instance.set(Calendar.DATE, 1);
				instance.set(Calendar.HOUR_OF_DAY, 0);
				instance.set(Calendar.MINUTE, 0);
				instance.set(Calendar.SECOND, 0);
				instance.set(Calendar.MONTH, monthOfYEAR);
				break;
			default:
				throw new IllegalArgumentException("This " + timeGran
						+ " is not supported for numPoints" + numPoints);
			}
			// Calendar millis are divided back to seconds, matching the seconds input that was
			// multiplied by 1000.
			if (endTime == 0) {
				endTime = instance.getTimeInMillis() / 1000L;
			}
			return endTime;
	}
	/**
	 * Mirrors getEndTime but rounds down and applies no initial shift, returning the start in
	 * seconds of the window holding timeStamp.
	 */
	protected Long getStartTime(Long timeStamp, Integer numPoints, Long level) {
		TimeGranularity timeGranPoints = TimeGranularity.getTimeGranularity(numPoints * level);
		if (timeGranPoints != null) {
			return Utility.floorFromGranularity(timeStamp, (numPoints *level));
		}
			TimeGranularity timeGran = TimeGranularity.getTimeGranularity(level);
			Calendar instance = Utility.newCalendar();
			// TO move from sec to millisec
			instance.setTimeInMillis(timeStamp * 1000L);
			long startTime = 0;
			switch (timeGran) {
			case HOUR:
				if (numPoints < TimeGranularity.DAY.getDurationInHour()) {
					long hourOfDay = instance.get(Calendar.HOUR_OF_DAY);
					if ((hourOfDay % numPoints != 0)
							|| (instance.get(Calendar.MINUTE) > 0)
							|| (instance.get(Calendar.SECOND) > 0)) {
						// Floors the hour to a multiple of numPoints: 10:30 with numPoints 6 gives
						// 6:00:00.
						hourOfDay = (hourOfDay / numPoints) * numPoints;
					}
					instance.set(Calendar.HOUR_OF_DAY, (int) hourOfDay);
					instance.set(Calendar.MINUTE, 0);
					instance.set(Calendar.SECOND, 0);
					break;
				} else {
					// a day or more of hours is handled as whole days
					numPoints = numPoints
							/ (int) TimeGranularity.DAY.getDurationInHour();
				}

			case DAY:

				long dayofMonth = instance.get(Calendar.DATE);
				// Floors the day of month with no check on the time of day, so day 20 with
				// numPoints 7 gives 14.
				dayofMonth = (dayofMonth / numPoints) * numPoints;
				// Days below numPoints floor to 0, which is not a day of the month, so they start
				// on the 1st: day 5 with numPoints 7 becomes day 1.
				if (dayofMonth == 0) {
					dayofMonth = 1;
				}
				instance.set(Calendar.DATE, (int) dayofMonth);
				instance.set(Calendar.HOUR_OF_DAY, 0);
				instance.set(Calendar.MINUTE, 0);
				instance.set(Calendar.SECOND, 0);
				break;

			// As in getEndTime, numPoints is ignored: the time is ceiled to a week and then
			// floored to month granularity.
			case WEEK:
				long endTimeStamp = Utility.ceilingFromGranularity(timeStamp,
						timeGran.getGranularity());
				startTime = Utility.floorFromGranularity(endTimeStamp,
						TimeGranularity.MONTH.getGranularity());
				break;
			case MONTH:
				int monthOfYEAR = instance.get(Calendar.MONTH);
				// Floors the zero-based month index: May (4) with numPoints 3 gives 3, the first
				// of April.
				monthOfYEAR = (monthOfYEAR / numPoints) * numPoints;
				instance.set(Calendar.DATE, 1);
				instance.set(Calendar.HOUR_OF_DAY, 0);
				instance.set(Calendar.MINUTE, 0);
				instance.set(Calendar.SECOND, 0);
				instance.set(Calendar.MONTH, monthOfYEAR);
				break;
			default:
				throw new IllegalArgumentException("This " + timeGran
						+ " is not supported for numPoints" + numPoints);
			}
			if (startTime == 0) {
				startTime = instance.getTimeInMillis() / 1000L;
			}
			return startTime;
	}
	
	/**
	 * True when the product is a known granularity; otherwise the answer follows the rules for the
	 * level's own granularity below.
	 */
	public static boolean validateLevelAndPoints(long level, Integer numPoints) { 
		TimeGranularity timeGranPoints = TimeGranularity.getTimeGranularity(numPoints * level);
		if (timeGranPoints != null) {
			return true;
		}
			TimeGranularity timeGran = TimeGranularity.getTimeGranularity(level);
			switch (timeGran) {
			case MONTH:
				// Month groups must divide 12, so 1, 2, 3, 4, 6 and 12 pass while 5 and 13 fail.
				if (numPoints > MONTHS_IN_YEAR) {
					return false;
				}
				return MONTHS_IN_YEAR % numPoints == 0;
			case WEEK:
				return true;
			case DAY:
				// Day groups pass only when shorter than a month measured in days.
				if (numPoints < TimeGranularity.MONTH.getDurationInDay()) {
					return true;
				}
				return false;
			// Hour groups pass when they divide a day, as 6 of 24 does, or are whole days such as
			// 48; 5 and 36 fail.
			case HOUR:
				int hourInDay = (int) TimeGranularity.DAY.getDurationInHour();
				// if day is multiple of hour then it can be combined in day.
				// if hour is multiple of day then to generate it we can simply
				// combine another hour
				if (numPoints < hourInDay) {
					return hourInDay % numPoints == 0;
				}
				return numPoints % hourInDay == 0;
			default:
				return false;
			}
	}
	
	/**
	 * Prints the start and end of the window holding one fixed seconds timestamp for every
	 * configured level, then exits the JVM.
	 */
	public static void main(String[] args) {
		TimeGranFinder timeGranfinder = new TreeRubixCacheTimeGranFinder(Utility.getDiskPersistLevelPointMap(RubixProperties.DiskPersistGranularityRetentionCombinePoints.getValue()));

		
		long timeStamp = 1368013094l;
		Long start;
		Long end;
		Calendar instance;
		for (Map.Entry<Long, Integer> e : timeGranfinder.diskRetentionCombinePointMap.entrySet()){
			validateLevelAndPoints(e.getKey(), e.getValue());
			start = timeGranfinder.getStartTime(timeStamp, e.getValue(), e.getKey());
			end = timeGranfinder.getEndTime(timeStamp, e.getValue(), e.getKey());
			instance = Utility.newCalendar();
			instance.setTimeInMillis(start * 1000L);
			System.out.print(e.getKey().toString() + "\t" + e.getValue().toString() + " \t start \t");
			System.out.print(instance.getTime());
			System.out.print("\t");
			instance.setTimeInMillis(end * 1000L);
			System.out.print(instance.getTime());
			System.out.print("\n");
		}
		System.exit(0);
	}
}
