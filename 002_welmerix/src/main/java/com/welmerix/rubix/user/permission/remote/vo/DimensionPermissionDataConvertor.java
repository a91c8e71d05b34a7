/*
 * Converts between the dimension permission entity and its remote value object, handing the same
 * int[][] reference across in both directions.
 */
package com.welmerix.rubix.user.permission.remote.vo;

import com.welmerix.rubix.user.permission.IConverter;
import com.welmerix.rubix.user.permission.pojo.DimensionPermissionData;

public class DimensionPermissionDataConvertor implements IConverter<DimensionPermissionData, DimensionPermmissionVO> {

	@Override
	public DimensionPermissionData convertFrom(DimensionPermmissionVO from) {
		DimensionPermissionData data = new DimensionPermissionData(from.getDimensionFilter());
		return data;
	}

	@Override
	public DimensionPermmissionVO convertTo(DimensionPermissionData to) {
		DimensionPermmissionVO vo = new DimensionPermmissionVO();
		// A missing entity becomes an empty 0-by-0 filter rather than null.
		if(to != null)
			vo.setDimensionFilter(to.getDimensionValue());
		else
			vo.setDimensionFilter(new int[0][0]);
		return vo;
	}

}
