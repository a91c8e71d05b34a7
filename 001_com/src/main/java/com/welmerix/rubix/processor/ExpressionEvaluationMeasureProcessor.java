/*
 * Evaluates a numeric function across several measures of each response row and stores the result
 * in one output measure. The inputs are plain measures plus the output measures of nested
 * processors. The map-based execute first runs each nested processor with only the dependent data
 * that processor asked for. It then folds function.compute over all inputs and finally over the
 * optional constant. Dependent requests are gathered from the nested processors, so data for
 * getDependentDataRequest must be fetched before execute is called.
 */
package com.welmerix.rubix.processor;

import com.welmerix.rubix.core.AggregationContext;
import com.welmerix.rubix.core.DataMergeType;
import com.welmerix.rubix.core.DynamicMeasure;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.core.INumericFunction;
import com.welmerix.rubix.core.IRecord;
import com.welmerix.rubix.util.Utility;
import com.welmerix.rubix.workflow.IMeasureProcessor;
import com.welmerix.rubix.workflow.IMeasureProcessorMap;
import com.welmerix.rubix.workflow.IRequest;
import com.welmerix.rubix.workflow.IndexedTable;
import com.welmerix.rubix.workflow.RequestDataType;
import com.welmerix.rubix.workflow.Response;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExpressionEvaluationMeasureProcessor extends
        AbstractMeasureProcessor {

	/**
	 * Supplies the starting value through init and combines one input at a time through compute.
	 */
	private INumericFunction function;
	private IMeasure outputMeasure;
	private List<IMeasureProcessor> measureProcessors;
	private List<IMeasure> measures;
	private IMeasureProcessorMap measureProcessorMap;
	/**
	 * Optional last operand of the fold; when null the fold ends after the measures.
	 */
	private Double constant;
	
	public ExpressionEvaluationMeasureProcessor(IMeasure outputMeasure, INumericFunction function, List<IMeasureProcessor> measureProcessors, List<IMeasure> measures, IMeasureProcessorMap measureProcessorMap, Double constant) {
		this.function = function;
		this.measureProcessors = measureProcessors;
		this.measures = measures;
		this.measureProcessorMap = measureProcessorMap;
		this.constant = constant;
		// generateName reads measures and measureProcessors, so both fields must already be
		// assigned at this point, as they are above.
		if(outputMeasure==null) {
			String name = generateName();
			this.outputMeasure = new DynamicMeasure(name);
		} else {
			this.outputMeasure = outputMeasure;
		}
	}
	
	public ExpressionEvaluationMeasureProcessor(IMeasure outputMeasure, INumericFunction function, List<IMeasureProcessor> measureProcessors, List<IMeasure> measures, IMeasureProcessorMap measureProcessorMap) {
		this(outputMeasure, function, measureProcessors, measures, measureProcessorMap, null);
	}

	public ExpressionEvaluationMeasureProcessor(INumericFunction function, List<IMeasureProcessor> measureProcessors, List<IMeasure> measures, IMeasureProcessorMap measureProcessorMap, Double constant) {
		this(null, function, measureProcessors, measures, measureProcessorMap, constant);
	}
	
	public ExpressionEvaluationMeasureProcessor(INumericFunction function, List<IMeasureProcessor> measureProcessors, List<IMeasure> measures, IMeasureProcessorMap measureProcessorMap) {
		this(null, function, measureProcessors, measures, measureProcessorMap, null);
	}

	
	/**
	 * This single-table variant does nothing; only the map-based execute computes the output
	 * measure.
	 */
	@Override
	public void execute(IRequest request, Response response,
			IndexedTable dependentData) {
		//not supported
	}

	@Override
	public void execute(IRequest request, Response response, Map<IRequest, IndexedTable> dependentData) {
		
		// Nested processors run first so that their output measures are already filled in the
		// response table when the fold below reads them.
		if(!Utility.isNullOrEmpty(measureProcessors)) {
			for(IMeasureProcessor measureProcessor:measureProcessors) {
				// Each nested processor gets a fresh map holding only the requests it declared; a
				// declared request that is absent from dependentData is stored with a null value.
				Map<IRequest, IndexedTable> dependentDataMap = new HashMap<IRequest, IndexedTable>();
				Collection<IRequest> currentProcessorDependentRequests = measureProcessor.getDependentDataRequest(request, measureProcessorMap);
				if(!Utility.isNullOrEmpty(currentProcessorDependentRequests)) {
					for(IRequest dRequest:currentProcessorDependentRequests) {
						dependentDataMap.put(dRequest, dependentData.get(dRequest));
					}
				}
				measureProcessor.execute(request, response, dependentDataMap);
			}
		}
		// Plain measures come first and nested outputs after; the fold follows this order, which
		// changes the result for any function where operand order matters.
		List<IMeasure> allMeasures = new ArrayList();		
		if(!Utility.isNullOrEmpty(measures)) {
			allMeasures.addAll(measures);
		}
		if(!Utility.isNullOrEmpty(measureProcessors)) {
			for(IMeasureProcessor measureProcessor: measureProcessors) {
				allMeasures.addAll(measureProcessor.getOutputMeasures());
			}

		}
		IndexedTable resTable = response.getTable();
		IRecord iter = resTable.iterator(0, resTable.getNumberOfRecords());
		Integer outputMeasureIndex = resTable.getIndexForMeasure(outputMeasure); 
		// Aggregate rows hold one value per measure, while other data types hold a series that is
		// folded once per sample below.
		if(request.getRequestDataType().equals(RequestDataType.Aggregate)) {
			while (iter.hasNext()) {
				IRecord record = iter.next();
				// Worked fold: with inputs m1 and m2 and constant c the result is
				// compute(compute(compute(init(), m1), m2), c), and each call gets the row's
				// dimensions as context.
				double value = function.init();
				for(IMeasure measure: allMeasures) {
					int measureIndex = resTable.getIndexForMeasure(measure);
					double measureValue = record.getAggrMeasureValue(measureIndex);
					value = function.compute(value, measureValue, new AggregationContext(record.getDimensionValues(), record.getDimensions(), DataMergeType.VERTICAL));
				}
				value = constant == null ? value:  function.compute(value, constant,  new AggregationContext(record.getDimensionValues(), record.getDimensions(), DataMergeType.VERTICAL));
				record.setMeasureValue(outputMeasureIndex,value);
			}
		} else {
			while (iter.hasNext()) {
				IRecord record = iter.next();
				long[] sampleTimes = record.getSampleTimes();
				// Each sample index is folded independently, so the output series has one value
				// per time point of the row.
				for (int sampleTimeIndex = 0; sampleTimeIndex< sampleTimes.length; sampleTimeIndex++) {
					double value = function.init();
					for(IMeasure measure: allMeasures) {
						int measureIndex = resTable.getIndexForMeasure(measure);
						double measureValue = record.getMeasureValue(measureIndex, sampleTimeIndex);
						value = function.compute(value, measureValue, new AggregationContext(record.getDimensionValues(), record.getDimensions(), DataMergeType.VERTICAL));
					}
					value = constant == null ? value:  function.compute(value, constant,  new AggregationContext(record.getDimensionValues(), record.getDimensions(), DataMergeType.VERTICAL));
					record.setMeasureValue(outputMeasureIndex, sampleTimeIndex, value);
				}
			}
		}
	}

	@Override
	public List<IMeasure> getDependentMeasures() {
		// Lists nested outputs before plain measures, the reverse of the order used in execute,
		// and does not remove duplicates.
		List<IMeasure> dependentMeasures = new ArrayList();
		if(!Utility.isNullOrEmpty(measureProcessors)) {
			for(IMeasureProcessor measureProcessor:measureProcessors) {
				dependentMeasures.addAll(measureProcessor.getOutputMeasures());
			}
		}
		if(!Utility.isNullOrEmpty(measures)) {
			dependentMeasures.addAll(measures);
		}
		return dependentMeasures;
	}

	@Override
	public List<IMeasure> getOutputMeasures() {
		List<IMeasure> list = new ArrayList();
		if(!Utility.isNullOrEmpty(measureProcessors)) {
			for(IMeasureProcessor measureProcessor:measureProcessors) {
				list.addAll(measureProcessor.getOutputMeasures());
			}
		}
		// The processor's own output measure always comes last, after every nested output, because
		// execute writes all of them.
		list.add(outputMeasure);
		return list;
	}

	/**
	 * Joins each measure name and each nested processor's toString with a trailing underscore; for
	 * example, measures named a and b give "a_b_".
	 */
	private String generateName() {
		StringBuffer name = new StringBuffer();
		if(!Utility.isNullOrEmpty(measures)) {
			for(IMeasure measure :measures) {
				name.append(measure.getName()).append("_");
			}
		}
		if(!Utility.isNullOrEmpty(measureProcessors)) {
			for(IMeasureProcessor measureProcessor :measureProcessors) {
				name.append(measureProcessor.toString()).append("_");
			}
		}
		return name.toString();
	}
	@Override
	public Collection<IRequest> getDependentDataRequest(IRequest request,
			IMeasureProcessorMap measureProcessorMap) {
		// Concatenates the nested processors' requests without removing duplicates; plain measures
		// add no requests, so without nested processors the list is empty.
		List<IRequest> dependentDataRequests = new ArrayList();
		if(!Utility.isNullOrEmpty(measureProcessors)) {
			for(IMeasureProcessor measureProcessor:measureProcessors) {
				Collection<IRequest> dRequests = measureProcessor.getDependentDataRequest(request, measureProcessorMap);
				if(!Utility.isNullOrEmpty(dRequests))
					dependentDataRequests.addAll(dRequests);
			}
		} else {
			return dependentDataRequests;
		}

		return dependentDataRequests;
	}
}
