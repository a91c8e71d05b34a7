/*
 * Writes dividend divided by divisor, times 100, into the resultant measure for each record and
 * each value slot. Unlike `PercentProcessor`, each ratio is computed within a single record and
 * slot rather than against a grand total. For example, a dividend of 3 over a divisor of 4 gives
 * 75.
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

public class PercentageProcessor extends AbstractMeasureProcessor {

	private static Logger logger = LoggerFactory.getLogger(MeasureDivisionProcessor.class);
	private IMeasure resultantMeasure;
	private IMeasure dividend;
	private IMeasure divisor;
	
	public PercentageProcessor(IMeasure resultantMeasure, IMeasure dividend,
			IMeasure divisor) {
		this.resultantMeasure = resultantMeasure;
		this.dividend = dividend;
		this.divisor = divisor;
	}

	@Override
	public void execute(IRequest request, Response response) {
		IndexedTable table = response.getTable();
		IRecord recordIter = table.iterator(0, table.getNumberOfRecords());
		Integer dividendIndex = table.getIndexForMeasure(dividend);
		Integer divisorIndex = table.getIndexForMeasure(divisor);
		Integer dstIndex = table.getIndexForMeasure(resultantMeasure);

		// Only the two input indexes are checked here.
		if (dividendIndex == null || divisorIndex == null)
			throw new RuntimeException("Could not find dependent measure");

		while (recordIter.hasNext()) {
			IRecord record = recordIter.next();
			double[] dividendMeasures = record.getMeasureValues(dividendIndex);
			double[] divisorMeasures = record.getMeasureValues(divisorIndex);

			// The loop runs over the dividend's slots, so the divisor array must be at least as
			// long.
			for (int i = 0; i < dividendMeasures.length; i++) {
				// A zero divisor yields 0 rather than infinity or NaN.
				if(divisorMeasures[i] == 0)
					record.setMeasureValue(dstIndex, i,0);
				else record.setMeasureValue(dstIndex, i, dividendMeasures[i]
					/ divisorMeasures[i] * 100);
			}
		}
	}

	@Override
	public List<IMeasure> getDependentMeasures() {
		// Both inputs are listed as dependencies so they are produced before this processor runs.
		return Lists.newArrayList(this.dividend, this.divisor);
	}

}
