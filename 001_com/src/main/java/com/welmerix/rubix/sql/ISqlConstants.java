/*
 * String names for the availability table's columns and related time fields, used as dimension
 * names by SqlUtility and as a select-item pattern by SqlParserFactory.
 */
package com.welmerix.rubix.sql;

public interface ISqlConstants {
	public static final String BIN_CLASS  = "binClass";
	public static final String BIN_SOURCE = "binSource";
	public static final String GRANULARITY = "granularity";
	public static final String TIME_GRANULARITY = "timeGranularity";
	public static final String TIMESTAMP = "timestamp";
	public static final String START_TIME = "startTime";
	public static final String END_TIME = "endTime";
}
