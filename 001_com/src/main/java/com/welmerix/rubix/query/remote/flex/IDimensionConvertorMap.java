package com.welmerix.rubix.query.remote.flex;

import com.welmerix.rubix.query.IGenericDimension;

/**
 * Provides method to return convertor for a give dimension.
 *
 */
public interface IDimensionConvertorMap {

	/**
	 * Return convertor for given dimension
	 */
	public IFlexDimensionConvertor getDimensionConvertor(IGenericDimension iGenericDimension);
}
