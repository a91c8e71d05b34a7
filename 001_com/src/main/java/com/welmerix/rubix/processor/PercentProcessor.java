/*
 * Rewrites an aggregate measure as each value's percentage of the grand total over every record
 * and every value slot. A first pass sums all values of the dependent measure. A second pass
 * writes each value divided by that sum, times 100, into the output measure. For example, values 1
 * and 3 give a total of 4 and results of 25 and 75.
 */
package com.welmerix.rubix.processor;

import com.google.inject.internal.Lists;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.core.IRecord;
import com.welmerix.rubix.workflow.IRequest;
import com.welmerix.rubix.workflow.IndexedTable;
import com.welmerix.rubix.workflow.RequestDataType;
import com.welmerix.rubix.workflow.Response;

import java.util.List;

public class PercentProcessor extends AbstractMeasureProcessor {

	protected IMeasure outputMeasure;
	protected IMeasure dependentMeasure;

	public PercentProcessor(IMeasure dependentMeasure,
			IMeasure outputMeasure) {
		this.dependentMeasure = dependentMeasure;
		this.outputMeasure = outputMeasure;
	}

	@Override
	public void execute(IRequest request, Response response) {
		// Other request data types are rejected before the table is touched.
		if(request.getRequestDataType() != RequestDataType.Aggregate) 
			throw new IllegalArgumentException("PercentMeasureProcessor only supports Aggregate processing");
		IndexedTable table = response.getTable();
		IRecord recordIter = table.iterator(0, table.getNumberOfRecords());
		Integer sourceMeasureIndex = table.getIndexForMeasure(dependentMeasure);
		Integer destMeasureIndex = table.getIndexForMeasure(outputMeasure);

		if (sourceMeasureIndex == null || destMeasureIndex == null)
			throw new IllegalStateException(" could not find measure index "
					+ dependentMeasure + " for computing "
					+ outputMeasure);
		// The sum covers every array element of every record, not just one slot per record.
		double total = 0;
		while(recordIter.hasNext()) {
			IRecord record = recordIter.next();
			double[] source = record.getMeasureValues(sourceMeasureIndex);
			for(int i = 0; i < source.length; i++) {
				total += source[i];
			}
		}
		// A fresh iterator is needed because the first pass has consumed the one above.
		IRecord destIter = table.iterator(0, table.getNumberOfRecords());
		while(destIter.hasNext()) {
			IRecord record = destIter.next();
			double[] source = record.getMeasureValues(sourceMeasureIndex);
			double[] dest = new double[source.length];
			for(int i = 0; i < dest.length; i++) {
				// A zero total writes 0 to every slot instead of dividing by zero.
				dest[i] = total == 0 ? 0 : (source[i]/total)*100;
			}
			record.setMeasureValue(destMeasureIndex, dest);
		}
	}

	@Override
	public List<IMeasure> getDependentMeasures() {
		return Lists.newArrayList(dependentMeasure);
	}

}
