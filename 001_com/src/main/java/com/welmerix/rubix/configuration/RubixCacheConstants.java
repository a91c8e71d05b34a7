package com.welmerix.rubix.configuration;

import com.welmerix.rubix.core.ICacheConstants;

/**
 * The names the application's cubes are cached under; "global" is also the table the SQL
 * interface queries.
 */
public enum RubixCacheConstants implements ICacheConstants {

	GLOBAL("global");

	private final String name;

	private RubixCacheConstants(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}
}
