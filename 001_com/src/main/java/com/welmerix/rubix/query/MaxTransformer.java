package com.welmerix.rubix.query;

import com.welmerix.rubix.core.IMeasure;

import java.util.List;

public class MaxTransformer extends MinMaxTransformer {

	public MaxTransformer(IMeasure dependentMeasure) {
		super(dependentMeasure);
	}

	@Override
	protected MinMaxTransformer getTransformerInstance(IMeasure dependentMeasure){
		return new MaxTransformer(dependentMeasure);
	}

	@Override
	protected Double getExtreme(List<Double> list) {
		// The scan starts at Double.MIN_VALUE, so an empty list returns that start value rather
		// than zero.
		Double temp = Double.MIN_VALUE;
		for(int i=0;i<list.size();i++){
			if(list.get(i)>temp){
				temp = list.get(i);
			}
		}
		return temp;
	}

}
