/*
 * Expresses every sample value of a measure in the response table as a percentage of that
 * measure's grand total. getDependentDataRequest asks for the measure aggregated with no
 * dimensions, so the dependent table should hold one record whose aggregate is the total. execute
 * reads that total from the first dependent record. It then divides each value of the same measure
 * already in the response table by the total and writes the results to the output measure.
 */
package com.welmerix.rubix.processor;

import com.google.common.collect.Lists;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.core.IRecord;
import com.welmerix.rubix.workflow.IMeasureProcessorMap;
import com.welmerix.rubix.workflow.IRequest;
import com.welmerix.rubix.workflow.IndexedTable;
import com.welmerix.rubix.workflow.Request;
import com.welmerix.rubix.workflow.RequestDataType;
import com.welmerix.rubix.workflow.Response;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ByteBufferPercentageProcessor extends AbstractMeasureProcessor {

	private IMeasure dependentMeasure;
	private IMeasure outputMeasure;

	public ByteBufferPercentageProcessor(IMeasure dependentMeasure,
			IMeasure outputMeasure) {
		super();
		this.outputMeasure = outputMeasure;
		this.dependentMeasure = dependentMeasure;
	}

	@Override
	public void execute(IRequest request, Response response,
			IndexedTable dependentData) {
		IndexedTable finalTable = response.getTable();
		// The numerators come from the response table itself; the dependent data only supplies the
		// denominator.
		Integer sCountIndex = (Integer) finalTable.getIndexForMeasure(dependentMeasure);
		Integer sPercentIndex = (Integer)finalTable.getIndexForMeasure(outputMeasure);

		IRecord subscIter  = dependentData.iterator(0, dependentData.getNumberOfRecords());
		Integer dependentMeasureIndex = dependentData.getIndexForMeasure(dependentMeasure);
		if (dependentMeasureIndex == null) {
			throw new RuntimeException("Could not find " + dependentMeasure + " for computing " + outputMeasure);
		}

		// With no dependent records there is no total, so the output column is left as it was.
		if (!subscIter.hasNext()) {
			return;
		}
		IRecord record = subscIter.next();
		// Only the first record is read; under Java double division a zero total gives Infinity,
		// or NaN for zero samples.
		double total = (double) record.getAggrMeasureValue(dependentMeasureIndex);

		IRecord dIter = finalTable.iterator(0, finalTable.getNumberOfRecords());
		
		if(sPercentIndex == null)
			throw new RuntimeException("Could not find " + outputMeasure + " for calculating percentage ");
		
		while(dIter.hasNext()) {
			IRecord rec = dIter.next();
			final double[] srcMeasure = rec.getMeasureValues(sCountIndex);
			final double[] destMeasure = new double[srcMeasure.length];
			for(int i=0; i<destMeasure.length; ++i) {
				// For example, a sample of 25 against a total of 200 becomes 25 / 200 * 100 =
				// 12.5.
				destMeasure[i] = srcMeasure[i] / total * 100.0;
			}
			rec.setMeasureValue(sPercentIndex, destMeasure);
		}

	}

	@Override
	public List<IMeasure> getDependentMeasures() {
		return (List<IMeasure>)Lists.newArrayList((IMeasure)dependentMeasure);
	}

	@Override
	public Collection<IRequest> getDependentDataRequest(IRequest request,
			IMeasureProcessorMap measureProcessorMap) {
		Request newRequest = new Request(request);
		// Dropping every dimension collapses the dependent result into the single grand-total
		// record read above.
		newRequest.setDimensions(Collections.emptyList());
		newRequest.setMeasures((List<IMeasure>) Lists.newArrayList((IMeasure) dependentMeasure));
		newRequest.setRequestDataType(RequestDataType.Aggregate);
		List<IRequest> reqList = new ArrayList<IRequest>();
		reqList.add(newRequest);
		return reqList;
	}

}
