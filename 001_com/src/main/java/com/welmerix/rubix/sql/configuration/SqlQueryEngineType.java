/*
 * Query engine kinds; fromString upper-cases its input, so hive maps to HIVE and an unknown name
 * throws IllegalArgumentException.
 */
package com.welmerix.rubix.sql.configuration;

public enum SqlQueryEngineType {
	HIVE;
	
	public static SqlQueryEngineType fromString(String type)
	{
		return valueOf(type.toUpperCase());
	}
}
