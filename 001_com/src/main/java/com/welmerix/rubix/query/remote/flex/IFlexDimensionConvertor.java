package com.welmerix.rubix.query.remote.flex;

/**
 * Provides method to convert from a give dimension.
 *
 * @param <T> the generic type
 */
public interface IFlexDimensionConvertor<T> {
	
	/**
	 * Convert from given value to dimension of this convertor. 
	 *
	 * @param object the object
	 * @return the t
	 */
	T convertFrom(Object object);

	
}
