/*
 * Averages a gauge measure over cube bins and writes it to an output measure. It overrides the
 * three-argument execute and branches on request type. Aggregate requests divide each record's
 * aggregate value by the number of bins in the request span. Other requests divide every value in
 * a record's series by the number of cube bins inside one data interval. The bin size comes from
 * RubixProperties.GaugeCubeGranularity in both branches.
 */
package com.welmerix.rubix.processor;

import com.google.common.collect.Lists;
import com.welmerix.rubix.configuration.ConfigFactory;
import com.welmerix.rubix.configuration.RubixProperties;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.core.IRecord;
import com.welmerix.rubix.workflow.Flow;
import com.welmerix.rubix.workflow.IRequest;
import com.welmerix.rubix.workflow.IndexedTable;
import com.welmerix.rubix.workflow.Request;
import com.welmerix.rubix.workflow.RequestDataType;
import com.welmerix.rubix.workflow.Response;

import java.util.ArrayList;
import java.util.List;

public class BinIntervalAverageProcessor extends AbstractMeasureProcessor {
	
	private IMeasure dependentMeasure;
	private IMeasure outputMeasure;
	
	public BinIntervalAverageProcessor(IMeasure depMeasure, IMeasure outMeasure) {
		this.dependentMeasure = depMeasure;
		this.outputMeasure = outMeasure;
	}

	public List<IMeasure> getDependentMeasures() {
		return Lists.newArrayList(getDependentMeasure());
	}
	
	/**
	 * Overrides the three-argument form, so the base class dispatch lands here directly; the
	 * dependentResponse table is not read.
	 */
	@Override
	public void execute(IRequest request, Response response, IndexedTable dependentResponse) {
		IndexedTable table = response.getTable();
		Integer aggregateMeasureIndex = table.getIndexForMeasure(this.getDependentMeasure());
		int derivedMeasureIndex = table.getIndexForMeasure(this.getOutputMeasure());
		// The dependent measure must be in the response table.
		if(aggregateMeasureIndex == null) {
			throw new RuntimeException(" could not find " + getDependentMeasure() + " for computing " + getOutputMeasure());	
		}
		IRecord iter = table.iterator(0, table.getNumberOfRecords());
		if (request.getRequestDataType().equals(RequestDataType.Aggregate)){
			// Counts the cube bins across the whole request span with integer division, which
			// truncates any partial bin, counting at least one bin.
			int totalBinCount = Math.max(1, (request.getEndTime() - request.getStartTime())/ (int) RubixProperties.GaugeCubeGranularity.getLongValue());
			// For example, a span of 3600 with a granularity of 300 gives 12 bins, so an aggregate
			// of 120 becomes 10.
			while (iter.hasNext()) {
				IRecord iter1 = iter.next();
				double value = iter1.getAggrMeasureValue(aggregateMeasureIndex);
				iter1.setMeasureValue(derivedMeasureIndex, value/totalBinCount);				
			}
		}else{
			
			IRequest dependentResponseRequest = new Request(request);
			List<IMeasure> finalMeasureList = new ArrayList<IMeasure>();
			finalMeasureList.add(dependentMeasure);
			((Request) dependentResponseRequest).setMeasures(finalMeasureList);
			Flow flow = ConfigFactory.getInstance().getBean(Flow.class);
			int cubeGranularity = (int) RubixProperties.GaugeCubeGranularity.getLongValue();
			int dataGranularity = (int)response.getTable().getDataTimeGranularity().getGranularity();
			// Integer division of the data interval by the cube interval: a data granularity of
			// 3600 over a cube granularity of 300 gives 12, so a value of 240 becomes 20.
			int totalBinCount = dataGranularity/cubeGranularity;
			while (iter.hasNext()) {
				
				IRecord iter1 = iter.next();
				double[] values = iter1.getMeasureValues(aggregateMeasureIndex);
				double[] avgValues = new double[values.length];
				// Each series value is divided separately, so the output array has the same length
				// as the input.
				for (int i = 0; i < values.length; i++)
					avgValues[i] = values[i]/totalBinCount;
				iter1.setMeasureValue(derivedMeasureIndex, avgValues);				
			}
			
		}
	}

	public IMeasure getDependentMeasure() {
		return dependentMeasure;
	}


	public IMeasure getOutputMeasure() {
		return outputMeasure;
	}


}
