/*
 * Serializable carrier for a dimension filter. Its text form runs the filter through
 * DimensionPermission.dimensionConverter instead of printing the raw array.
 */
package com.welmerix.rubix.user.permission.remote.vo;

import com.welmerix.rubix.user.permission.impl.DimensionPermission;

import java.io.Serializable;

public class DimensionPermmissionVO implements Serializable {
	
	private int [][] dimensionFilter;

	public int [][] getDimensionFilter() {
		return dimensionFilter;
	}

	public void setDimensionFilter(int [][] dimensionFilter) {
		this.dimensionFilter = dimensionFilter;
	}

	@Override
	public String toString() {
		return new StringBuilder("Dimension Filter:").append(DimensionPermission.dimensionConverter.apply(dimensionFilter))
			             .toString();
	}
}
