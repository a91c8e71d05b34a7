/*
 * Reports the largest peak value of the dependent measure for each dimension tuple, through the
 * lookup that MinMaxTransformer builds.
 */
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

	/**
	 * Scans once from negative infinity, so an all-negative series keeps its maximum, e.g. -5, -3
	 * gives -3.
	 */
	@Override
	protected Double getExtreme(List<Double> list) {
		// An empty list returns Double.MIN_VALUE rather
		// than zero.
		Double temp = list.isEmpty() ? Double.MIN_VALUE : Double.NEGATIVE_INFINITY;
		for(int i=0;i<list.size();i++){
			if(list.get(i)>temp){
				temp = list.get(i);
			}
		}
		return temp;
	}

}
