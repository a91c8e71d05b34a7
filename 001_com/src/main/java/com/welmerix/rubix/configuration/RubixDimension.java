package com.welmerix.rubix.configuration;

import com.welmerix.rubix.core.IAnnotator;
import com.welmerix.rubix.core.IBloomFilter;
import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.core.IRelationalDimension;

import java.util.List;

/**
 * The application's cached dimensions, named as the bins and the queries name them. Their values
 * are the ids the column store keeps (its StringNameType maps them to names).
 */
public enum RubixDimension implements IDimension {

	SERVICE_ACCOUNT_NAME, DEST_DELIVERY_NODE_ID;

	@Override
	public String getName() {
		return name();
	}

	@Override
	public IAnnotator getAnnotator() {
		return null;
	}

	@Override
	public IRelationalDimension getRelationalDimension() {
		return null;
	}

	@Override
	public List<IBloomFilter> getBloomFilters() {
		return null;
	}

	/**
	 * @return the dimension of that name, or null when the application has none
	 */
	public static RubixDimension getDimension(String name) {
		for (RubixDimension dimension : values()) {
			if (dimension.name().equals(name)) {
				return dimension;
			}
		}
		return null;
	}
}
