package com.welmerix.rubix.cache;

import java.io.Serializable;

/**
 * The time granularities of the bins the cache holds. Each one has its length in seconds and the
 * name its retention is written with in the level maps ("5m:26000;1h:100;1M:12"). Its name is the
 * bin class it stands for and may be renamed by the configuration (HOUR becomes "60min").
 */
public enum TimeGranularity implements Serializable {

	FIVE_MINUTE(300L, "5m"),
	HOUR(3600L, "1h"),
	THREE_HOUR(3 * 3600L, "3h"),
	FOUR_HOUR(4 * 3600L, "4h"),
	DAY(24 * 3600L, "1d"),
	WEEK(7 * 24 * 3600L, "7d"),
	/** A month counts 30 days; callers that need calendar months use a Calendar. */
	MONTH(30 * 24 * 3600L, "1M");

	private static final long SECONDS_IN_HOUR = 3600L;
	private static final long SECONDS_IN_DAY = 24 * SECONDS_IN_HOUR;

	private final long granularity;
	private final String variableRetentionName;
	private String name;

	private TimeGranularity(long granularity, String variableRetentionName) {
		this.granularity = granularity;
		this.variableRetentionName = variableRetentionName;
		this.name = variableRetentionName;
	}

	/**
	 * @return the length of this granularity in seconds
	 */
	public long getGranularity() {
		return granularity;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getDurationInHour() {
		return granularity / SECONDS_IN_HOUR;
	}

	public long getDurationInDay() {
		return granularity / SECONDS_IN_DAY;
	}

	/**
	 * @return the granularity that is exactly this many seconds long, or null when there is none
	 */
	public static TimeGranularity getTimeGranularity(long granularity) {
		for (TimeGranularity timeGranularity : values()) {
			if (timeGranularity.granularity == granularity) {
				return timeGranularity;
			}
		}
		return null;
	}

	/**
	 * A number of seconds, a granularity's name, its retention name or its constant name; null
	 * when none of them matches.
	 */
	public static TimeGranularity getTimeGranularity(String granularity) {
		if (granularity == null) {
			return null;
		}
		String trimmed = granularity.trim();
		try {
			return getTimeGranularity(Long.parseLong(trimmed));
		} catch (NumberFormatException e) {
			// not a number of seconds: looked up by name below
		}
		for (TimeGranularity timeGranularity : values()) {
			if (timeGranularity.name.equals(trimmed) || timeGranularity.name().equalsIgnoreCase(trimmed)) {
				return timeGranularity;
			}
		}
		return getTimeGranularityForVariableRetentionName(trimmed);
	}

	/**
	 * @return the retention name of the granularity of this many seconds ("1h" for 3600), or the
	 *         number itself when no granularity has that length
	 */
	public static String getGranToVariableRetentionName(Long granularity) {
		TimeGranularity timeGranularity = getTimeGranularity(granularity);
		if (timeGranularity == null) {
			return String.valueOf(granularity);
		}
		return timeGranularity.variableRetentionName;
	}

	/**
	 * @return the granularity written with this retention name ("5m", "1h", "7d", "1M" ...), or null
	 */
	public static TimeGranularity getTimeGranularityForVariableRetentionName(String variableRetentionName) {
		for (TimeGranularity timeGranularity : values()) {
			if (timeGranularity.variableRetentionName.equals(variableRetentionName)) {
				return timeGranularity;
			}
		}
		return null;
	}
}
