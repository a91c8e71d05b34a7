/*
 * Turns a collection of values into a map that pairs the i-th value with the i-th dimension of the
 * set, in the set's iteration order.
 */
package com.welmerix.rubix.query.data;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.welmerix.rubix.core.IDimension;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class DimensionMapper implements Function<Collection<Integer>,Map<IDimension,Integer>> {

	private List<IDimension> dimensions;
	
	public DimensionMapper(final LinkedHashSet<IDimension> dimensionSet) {
		this.dimensions = Lists.newArrayList(dimensionSet); 
	}
	@Override
	public Map<IDimension, Integer> apply(Collection<Integer> dimensionValues) {
		Map<IDimension, Integer> mapResult = Maps.newHashMap();
		int counter = 0;
		// For example, dimensions [A, B] and values [7, 9] give {A=7, B=9}; extra values throw
		// IndexOutOfBoundsException, and missing ones leave dimensions out.
		for(Integer integer : dimensionValues){
			mapResult.put(this.dimensions.get(counter), integer);
			counter++;
		}		
		return mapResult;
	}
}
