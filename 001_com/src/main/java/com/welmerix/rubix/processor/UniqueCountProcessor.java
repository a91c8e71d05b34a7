/*
 * Fills a unique-count measure in the response table from dependent data that has an extra
 * breakdown dimension. getDependentDataRequest asks for that data by adding the dependent
 * dimension to the request. execute routes the work through the Logger aspect's tracecall using a
 * closure. The closure then calls executeBody, which groups the dependent data by the response
 * table's dimensions and writes either one aggregate value or one value per sample time into each
 * matching record.
 */
package com.welmerix.rubix.processor;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.welmerix.rubix.aspectj.Logger;
import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.core.IRecord;
import com.welmerix.rubix.core.UniqueCountEntity;
import com.welmerix.rubix.util.Utility;
import com.welmerix.rubix.workflow.IMeasureProcessorMap;
import com.welmerix.rubix.workflow.IRequest;
import com.welmerix.rubix.workflow.IndexedTable;
import com.welmerix.rubix.workflow.Request;
import com.welmerix.rubix.workflow.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class UniqueCountProcessor extends AbstractMeasureProcessor {

	private IMeasure outputMeasure;
	private IDimension dependentDimension;
	private IMeasure dependentMeasure;
	/**
	 * Built once by initJoinPoints in the static block, so every execute call can build its join
	 * point.
	 */
	private static JoinPoint.StaticPart executeStaticPart;

	static {
		initJoinPoints();
	}

	public UniqueCountProcessor(IMeasure outputMeasure,
			IDimension dependentDimension) {
		this(outputMeasure, dependentDimension, null);
	}
	
	public UniqueCountProcessor(IMeasure outputMeasure,
			IDimension dependentDimension, IMeasure dependentMeasure) {
		this.outputMeasure = outputMeasure;
		this.dependentDimension = dependentDimension;
		this.dependentMeasure = dependentMeasure;
	}

	// Runs the body through the Logger trace aspect.
	@Override
	public void execute(IRequest request, Response response, IndexedTable dependentData) {
		try {
			JoinPoint joinPoint = Factory.makeJP(executeStaticPart, this, this,
					new Object[] { request, response, dependentData });
			// The element order must match the casts in UniqueCountProcessorClosure.run.
			Object[] closureState = new Object[] { this, request, response, dependentData, joinPoint };
			Logger.aspectOf().tracecall(new UniqueCountProcessorClosure(closureState).linkClosureAndJoinPoint(69648));
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	static final void executeBody(UniqueCountProcessor processor, IRequest request, Response response,
			IndexedTable dependentData, JoinPoint joinPoint) {
		IndexedTable responseTable = response.getTable();

		int indexForMeasure = responseTable
				.getIndexForMeasure(processor.outputMeasure);

			// The LinkedHashSet below keeps these dimensions in the table's order, so the grouped
			// keys can be used to look up response records.
			List<IDimension> originalRequestDimensionList = new ArrayList<IDimension>(responseTable.getDimensions());
			
			UniqueCountEntity uniqueCountEntity = new UniqueCountEntity(Sets
						.newLinkedHashSet(originalRequestDimensionList), Sets
						.newLinkedHashSet(), request.getBinSource());

			if (request.getRequestDataType().isAggregate()) {
				
				Map<Collection<String>, double[]> aggrData = Utility
						.getAggrData(dependentData, uniqueCountEntity);
				
				for (Map.Entry<Collection<String>, double[]> e : aggrData
						.entrySet()) {
					// Groups with no matching record in the response table are skipped, not added.
					IRecord record = responseTable.getRecord((Collection) e.getKey());
					if (record == null) {
						continue;
					}
					record.setMeasureValue(indexForMeasure, e.getValue());
				}

			} else {
				
				Map<Collection<String>, ConcurrentHashMap<Long, double[]>> tsData = Utility.getTimeseriesData(dependentData, uniqueCountEntity);
				
				for (Map.Entry<Collection<String>, ConcurrentHashMap<Long, double[]>> e : tsData
						.entrySet()) {
					IRecord record = responseTable.getRecord((Collection) e.getKey());
					if (record == null) {
						continue;
					}
					ConcurrentHashMap<Long, double[]> sampletimeValueMap = e
							.getValue();
					// index follows the record's own sample-time order, so the slot written always
					// matches the timestamp.
					long[] sampletimes = record.getSampleTimes();
					int index = 0;
					for (long timeStamp : sampletimes) {
						double[] value = sampletimeValueMap.get(timeStamp);
						if(value!=null){
							record.setMeasureValue(indexForMeasure, index,
									value[0]);
						}
						else{
							// Sample times with no data get the aggregation function's initial
							// value, so no slot keeps a stale value.
							double defaultValue = processor.outputMeasure.getAggregationFunction().init();
							record.setMeasureValue(indexForMeasure, index,
									defaultValue);
						}
						index++;
					}

				}

			}
		}

	@Override
	public List<IMeasure> getDependentMeasures() {
		if(dependentMeasure == null)
		{
			// Arrays.asList gives a fixed-size list, so callers cannot add to the empty result.
			return Arrays.asList(new IMeasure[]{});
		}
		return Lists.newArrayList(dependentMeasure);
	}

	@Override
	public List<IRequest> getDependentDataRequest(IRequest request,
			IMeasureProcessorMap measureProcessorMap) {

		List<IDimension> newDimensions = Lists.newArrayList(request
				.getDimensions());
		// Adding the dependent dimension splits each response group by that dimension's values,
		// which executeBody then counts.
		newDimensions.add(dependentDimension);
		Request newRequest = new Request(request);
		newRequest.setDimensions(newDimensions);
		// Measures are replaced, not added to, so without a dependent measure the request asks for
		// dimensions only.
		newRequest.setMeasures(getDependentMeasures());

		List<IRequest> reqList = new ArrayList<IRequest>();
		reqList.add(newRequest);
		return reqList;
	}

	/**
	 * Describes execute's public signature for the join point that execute builds on each call.
	 */
	private static void initJoinPoints() {
		Factory factory = new Factory("UniqueCountProcessor.java", UniqueCountProcessor.class);
		executeStaticPart = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "execute", "com.welmerix.rubix.processor.UniqueCountProcessor",
				"com.welmerix.rubix.workflow.IRequest:com.welmerix.rubix.workflow.Response:com.welmerix.rubix.workflow.IndexedTable",
				"request:response:dependentData", "", "void"), 46);
	}

	// Rethrows any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
