/*
 * Turns any dimension value into its string form for Flex.
 */
package com.welmerix.rubix.query;

import com.welmerix.rubix.query.remote.flex.IFlexDimensionConvertor;

public class FlexStringConvertor implements IFlexDimensionConvertor<String>{

	@Override
	public String convertFrom(Object fromValue) {
		// A null fromValue throws NullPointerException here.
		return fromValue.toString();
	}
}
