/*
 * Reports the smallest peak value of the dependent measure for each dimension tuple, through
 * MinMaxTransformer's lookup.
 */
package com.welmerix.rubix.query;

import com.welmerix.rubix.core.IMeasure;

import java.util.List;

public class MinTransformer extends MinMaxTransformer {

	public MinTransformer(IMeasure dependentMeasure) {
		super(dependentMeasure);
	}

	@Override
	protected MinMaxTransformer getTransformerInstance(IMeasure dependentMeasure){
		return new MinTransformer(dependentMeasure);
	}

	@Override
	protected Double getExtreme(List<Double> list) {
		// An empty series gives Double.MAX_VALUE; 4, 2, 9 gives 2.
		Double temp = Double.MAX_VALUE;
		for(int i=0;i<list.size();i++){
			if(list.get(i)<temp){
				temp = list.get(i);
			}
		}
		return temp;
	}
}
