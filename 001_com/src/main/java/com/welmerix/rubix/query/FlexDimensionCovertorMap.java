/*
 * Looks up the Flex convertor for a dimension and falls back to one shared FlexStringConvertor
 * when the dimension has no entry, so callers never get null back.
 */
package com.welmerix.rubix.query;

import com.welmerix.rubix.query.remote.flex.IDimensionConvertorMap;
import com.welmerix.rubix.query.remote.flex.IFlexDimensionConvertor;

import java.util.HashMap;
import java.util.Map;

public class FlexDimensionCovertorMap implements IDimensionConvertorMap {

	private Map<IGenericDimension, IFlexDimensionConvertor> convertorMap;
	private IFlexDimensionConvertor defaultConvertor;
	
	public FlexDimensionCovertorMap() {
		convertorMap = new HashMap<IGenericDimension, IFlexDimensionConvertor>();
		defaultConvertor = new FlexStringConvertor();
	}

	@Override
	public IFlexDimensionConvertor getDimensionConvertor(
			IGenericDimension dimension) {
		
		// The HashMap lookup goes by the dimension's equals and hashCode; a null dimension simply
		// finds nothing and gets the default.
		IFlexDimensionConvertor convertor = convertorMap.get(dimension);
		if(convertor == null) {
			convertor = defaultConvertor;
		}
		return convertor;
	}
}
