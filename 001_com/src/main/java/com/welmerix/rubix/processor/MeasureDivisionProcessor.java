/*
 * Fills a result measure with the element-wise quotient of two measures for every record of the
 * response table, in place. execute looks up the column index of each measure, then for each
 * record divides value i of the dividend series by value i of the divisor series.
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

public class MeasureDivisionProcessor extends AbstractMeasureProcessor {

	private static Logger logger = LoggerFactory.getLogger(MeasureDivisionProcessor.class);
	
	private IMeasure resultantMeasure;
	private IMeasure dividend;
	private IMeasure divisor;
	
	public MeasureDivisionProcessor(IMeasure resultantMeasure, IMeasure dividend, IMeasure divisor) {
		this.resultantMeasure = resultantMeasure ;
		this.dividend = dividend;
		this.divisor = divisor;
	}
	
	@Override
	public void execute(IRequest request, Response response) {
		IndexedTable table = response.getTable();
		IRecord iter = table.iterator(0, table.getNumberOfRecords());
		Integer dividendIndex = table.getIndexForMeasure(dividend);
		Integer divisorIndex = table.getIndexForMeasure(divisor);
		Integer dstIndex = table.getIndexForMeasure(resultantMeasure);

		// Both inputs must be present in the table; a missing one aborts the whole request before
		// any record is changed.
		if(dividendIndex == null || divisorIndex == null) {
			throw new RuntimeException("Could not find dependent measure");
		}

		while(iter.hasNext()) {
			IRecord record = iter.next();
			double[] dividendMeasures = record.getMeasureValues(dividendIndex);
			double[] divisorMeasures = record.getMeasureValues(divisorIndex);

			// The dividend series length drives the loop, so the divisor series is assumed to be
			// at least as long. A zero divisor yields 0 instead of an infinity or NaN, e.g. 5/0
			// stores 0.
			for(int i=0;i<dividendMeasures.length;i++) {
				if(divisorMeasures[i] == 0) {
					record.setMeasureValue(dstIndex, i, 0);
					continue;
				}
				record.setMeasureValue(dstIndex, i, dividendMeasures[i]/divisorMeasures[i]);
			}
		}
    }

	@Override
	public List<IMeasure> getDependentMeasures() {
		return Lists.newArrayList(dividend, divisor);
	}
}
