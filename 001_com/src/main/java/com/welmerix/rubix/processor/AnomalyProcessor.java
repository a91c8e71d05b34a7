/*
 * Marks each value of one measure as out of range. For every record in the response table it reads
 * the dependent measure's value array, writes 1.0 where a value lies outside the bounds and 0.0
 * otherwise, and stores the result under the output measure. The constructor rejects a lower bound
 * below the fixed limit.
 */
package com.welmerix.rubix.processor;

import com.google.inject.internal.Lists;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.core.IRecord;
import com.welmerix.rubix.workflow.IRequest;
import com.welmerix.rubix.workflow.IndexedTable;
import com.welmerix.rubix.workflow.Response;

import java.util.List;

public class AnomalyProcessor extends AbstractMeasureProcessor {
	private IMeasure dependentMeasure;
	private IMeasure outputMeasure;
	/**
	 * Exclusive bounds: values equal to either bound are not flagged.
	 */
	private double upperbound;
	private double lowerbound;
	private static final double TRUE = 1.0d;
	private static final double FALSE = 0.0d;
	private static final double LOWERBOUND_LIMIT = -100d;
	
	public AnomalyProcessor(IMeasure outputMeasure, IMeasure dependentMeasure, double upperbound, double lowerbound) {
		super();
		this.dependentMeasure = dependentMeasure;
		this.outputMeasure = outputMeasure;
		this.upperbound = upperbound;
		// With the limit at -100, a lower bound of -150 throws, while -100 itself is accepted.
		if(lowerbound < LOWERBOUND_LIMIT)
			throw new RuntimeException("lowerbound cannot be less than the lowerbound limit: " + LOWERBOUND_LIMIT);
		this.lowerbound = lowerbound;
	}

	@Override
	public void execute(IRequest request, Response response) {
		
		IndexedTable table = response.getTable();
		Integer outputIndex = table.getIndexForMeasure(outputMeasure);
		Integer dependentMeasureIndex = table.getIndexForMeasure(dependentMeasure);
		
		// Only the dependent index is checked; the output index is used as found.
		if(dependentMeasureIndex == null) {
			throw new RuntimeException(" could not find " + dependentMeasure + " for computing " + outputMeasure);	
		}
		
		IRecord iter = table.iterator(0, table.getNumberOfRecords());
		
		while(iter.hasNext()) {
			IRecord iter1 = iter.next();
			double[] getMeasureValues = iter1.getMeasureValues(dependentMeasureIndex);
			double[] outputMeasureValues = new double[getMeasureValues.length];
			for(int i = 0; i < getMeasureValues.length; i++) {
				// With bounds 2 and 10, the values 11, 10 and 1 give 1.0, 0.0 and 1.0; NaN fails
				// both comparisons and gives 0.0.
				outputMeasureValues[i] = (getMeasureValues[i] > upperbound || getMeasureValues[i] < lowerbound) ? TRUE : FALSE;
			}
			iter1.setMeasureValue(outputIndex, outputMeasureValues);
		}
	}

	@Override
	public List<IMeasure> getDependentMeasures() {
		return Lists.newArrayList(dependentMeasure);
	}
}
