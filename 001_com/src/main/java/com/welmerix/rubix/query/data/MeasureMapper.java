/*
 * Pairs each measure value with the measure at the same position in the set's iteration order,
 * returning a hash map.
 */
package com.welmerix.rubix.query.data;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.welmerix.rubix.core.IMeasure;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class MeasureMapper implements Function<double[],Map<IMeasure,Double>>{

	private List<IMeasure> convertedList;
	
	public MeasureMapper(LinkedHashSet<IMeasure> measures) {
		this.convertedList = Lists.newArrayList(measures);
	}
	
	@Override
	public Map<IMeasure, Double> apply(double[] measureValues) {
		Map<IMeasure, Double> mapResult = Maps.newHashMap();
		// An empty array, or one whose length differs from the measure count, yields an empty map
		// rather than a partial one.
		if(measureValues.length==0 || measureValues.length!=convertedList.size()){
			return mapResult;
		}
		for(int i = 0; i < measureValues.length; i++) {
			mapResult.put(this.convertedList.get(i), measureValues[i]);
		}
		return mapResult;
	}
}
