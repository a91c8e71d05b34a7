/*
 * Fills a result measure by applying one ArithimeticOperator, value by value, to two measures or
 * to one measure and a constant. The constructor used fixes the mode through isConstantProcossor.
 * execute walks every record of the response table and combines values at matching positions.
 * getDependentMeasures reports one or two inputs to match the mode.
 */
package com.welmerix.rubix.processor;

import com.google.inject.internal.Lists;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.core.IRecord;
import com.welmerix.rubix.workflow.IRequest;
import com.welmerix.rubix.workflow.IndexedTable;
import com.welmerix.rubix.workflow.Response;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArithimeticOperationProcessor extends AbstractMeasureProcessor {

	private static Logger logger = LoggerFactory.getLogger(ArithimeticOperationProcessor.class);

	private IMeasure resultantMeasure;
	private IMeasure measure1;
	private IMeasure measure2;
	private ArithimeticOperator operator;
	private double constantValue;
	private boolean isConstantProcossor = false;
	

	/**
	 * Constant mode: measure2 stays null and every value of numerator is combined with constant.
	 */
	public ArithimeticOperationProcessor(IMeasure resultantMeasure, IMeasure numerator, double constant, ArithimeticOperator operator) {
		this.resultantMeasure = resultantMeasure;
		this.measure1 = numerator;
		this.operator = operator;
		this.constantValue = constant;
		isConstantProcossor = true;
	}


	/**
	 * Two-measure mode: values at the same position in measure1 and measure2 are combined.
	 */
	public ArithimeticOperationProcessor(IMeasure resultantMeasure, IMeasure measure1, IMeasure measure2, ArithimeticOperator op) {
		this.resultantMeasure = resultantMeasure;
		this.measure1 = measure1;
		this.measure2 = measure2;
		this.operator = op;
	}

	@Override
	public void execute(IRequest request, Response response) {

		IndexedTable indexedTable = response.getTable();
		IRecord iter = indexedTable.iterator(0, indexedTable.getNumberOfRecords());
		Integer numeratorIndex = indexedTable.getIndexForMeasure(measure1);
		Integer denominatorIndex = indexedTable.getIndexForMeasure(measure2);
		Integer resultantIndex = indexedTable.getIndexForMeasure(resultantMeasure);

		// Two-measure mode needs both input indexes and constant mode only the first; the result
		// index is not checked.
		if(!isConstantProcossor && (numeratorIndex == null || denominatorIndex == null) || (isConstantProcossor && numeratorIndex == null)) {
			throw new RuntimeException("Could not find dependent measure");
		}
		while(iter.hasNext()) {
			IRecord iter1 = iter.next();
			double[] numerators = iter1.getMeasureValues(numeratorIndex);
			double[] denominators = null;
			if(!isConstantProcossor)
				denominators = iter1.getMeasureValues(denominatorIndex);

			// The loop length comes from the first measure, so the second measure's array must be
			// at least as long.
			for(int index = 0; index < numerators.length; index++) {

				double value;
				if(!isConstantProcossor)
					value = operator.operate(numerators[index], denominators[index]);
				else
					value = operator.operate(numerators[index], constantValue);

				// For example, values 6 and 4 with constant 2 and DIVIDE store 3.0 and 2.0 at
				// positions 0 and 1.
				iter1.setMeasureValue(resultantIndex, index, value);
			}
		}
	}

	@Override
	public List<IMeasure> getDependentMeasures() {
		if(!isConstantProcossor)
			return Lists.newArrayList(measure1,measure2);
		else
			return Lists.newArrayList(measure1);
	}

}
