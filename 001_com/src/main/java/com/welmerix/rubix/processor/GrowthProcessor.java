/*
 * Computes period-over-period percentage growth of one measure for aggregate responses.
 * getDependentDataRequest copies the incoming request, restricts it to the dependent measure and
 * shifts it to the previous period chosen by the growth policy. execute then receives that
 * previous-period table, matches rows by dimension values and writes the growth into the output
 * measure. A property can switch growth off, and a minimum span can suppress it for short
 * requests.
 */
package com.welmerix.rubix.processor;

import com.google.common.collect.Lists;
import com.welmerix.rubix.configuration.RubixProperties;
import com.welmerix.rubix.core.GrowthPolicy;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.core.IRecord;
import com.welmerix.rubix.core.MeasureConstants;
import com.welmerix.rubix.util.Utility;
import com.welmerix.rubix.workflow.IMeasureProcessorMap;
import com.welmerix.rubix.workflow.IRequest;
import com.welmerix.rubix.workflow.IndexedTable;
import com.welmerix.rubix.workflow.Request;
import com.welmerix.rubix.workflow.RequestDataType;
import com.welmerix.rubix.workflow.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Class to calculate growth between {@link IRequest}s. It is an {@link IMeasureProcessor} which
 * is responsible for fetching and calculating the Growth Metric 
 * 
 */
public class GrowthProcessor extends AbstractMeasureProcessor  {
	protected IMeasure outputMeasure_;
	protected IMeasure dependentMeasure_;
	protected GrowthPolicy growthPolicy_;
	/**
	 * A value of -1 means there is no minimum; otherwise the request span in seconds must reach
	 * this value before growth data is requested.
	 */
	protected long minValidTime = -1;

	public GrowthProcessor(IMeasure outputMeasure, IMeasure dependentMeasure) {
		this(outputMeasure, dependentMeasure, GrowthPolicy.MONTH);
	}

    /**
     * Delegates with the month policy and stores the validity time only after delegation,
     * overriding the default of -1.
     */
    public GrowthProcessor(IMeasure outputMeasure, IMeasure dependentMeasure, int validityTime) {
        this(outputMeasure, dependentMeasure, GrowthPolicy.MONTH);
        minValidTime = validityTime;
    }

	public GrowthProcessor(IMeasure outputMeasure, IMeasure dependentMeasure, GrowthPolicy growthPolicy) {
		this.outputMeasure_ = outputMeasure;
		this.dependentMeasure_ = dependentMeasure;
		this.growthPolicy_ = growthPolicy;
		
	}
	
	@Override
	public void execute(IRequest request, Response response) {
		throw new IllegalStateException("Method not supported. execute(IRequest request, Response response)");

	}

	@Override
	public void execute(IRequest request, Response response, IndexedTable dependentData) {
		// Time-series requests leave the output measure unwritten.
		if(!request.getRequestDataType().equals(RequestDataType.Aggregate)) {
			return;
		}
		IndexedTable table = response.getTable();
		Integer destIndex = table.getIndexForMeasure(outputMeasure_);
		Integer srcIndex = table.getIndexForMeasure(dependentMeasure_);
		// A missing source measure stops the computation with an exception instead of writing
		// growth values from a wrong column.
		if(srcIndex==null) {
			throw new RuntimeException((new StringBuilder(" could not find ")).append(
                    dependentMeasure_).append(" for computing ").append(
                    outputMeasure_).toString());
		}
		Integer dependentSrcIndex = null;
		if(dependentData != null)
			dependentSrcIndex = dependentData.getIndexForMeasure(dependentMeasure_);
		IRecord iter = table.iterator(0, table.getNumberOfRecords());
		while(iter.hasNext()) {
			IRecord outRecord = iter.next();
			IRecord secRecord = null;
			
			// Rows with no previous-period match, and all rows when no dependent data was
			// supplied, get UNKNOWN_GROWTH.
			if (dependentData != null && (secRecord = dependentData.getRecord(outRecord.getDimensionValues())) !=null) {
				double lastMonthRate = secRecord.getAggrMeasureValue(dependentSrcIndex);
				double rate = MeasureConstants.UNKNOWN_GROWTH.getValue();
				// A zero previous value would divide by zero, so the sentinel is kept. Example:
				// previous 50 and current 60 give (60 - 50) * 100 / 50 = 20.
				if(lastMonthRate!=0) {
					double currentMonthRate = outRecord.getAggrMeasureValue(srcIndex);
					rate = (currentMonthRate - lastMonthRate) * 100.0 / lastMonthRate; 
				}
				outRecord.setMeasureValue(destIndex, rate);
			} else {
				outRecord.setMeasureValue(destIndex, MeasureConstants.UNKNOWN_GROWTH.getValue());
			}
		}
	}

	/* Growth on input measure is only supported with Aggregate data. 
	 */
	@Override
	public List<IRequest> getDependentDataRequest(IRequest request, IMeasureProcessorMap measureProcessorMap) {
		// Returning null means no growth request at all, which differs from the empty list
		// returned below when Utility builds no request.
		if(!RubixProperties.GrowthEnabled.getBooleanValue())
			return null;
		
		if(!this.isValidTimeRange(request)) {
			return null;
		}
		
		List<IRequest> reqList = null;
		Request req = new Request(request);
		req.setMeasures(Lists.newArrayList(dependentMeasure_));
		long[] previousMonthStartEndTime = growthPolicy_.getPreviousStartEndTime(request.getStartTime(), request.getEndTime());
		// Previous-period bounds are narrowed to int, so the policy's times must fit in that
		// range.
		req.setStartTime((int)previousMonthStartEndTime[0]);
		req.setEndTime((int)previousMonthStartEndTime[1]);
		
		IRequest growthRequest = Utility.getRequestForGrowth(req, previousMonthStartEndTime);
		if(growthRequest == null) {
			return Collections.emptyList();
		}
		reqList = new ArrayList<IRequest>();
		reqList.add(growthRequest);
		return reqList;
	}

	@Override
	public List<IMeasure> getDependentMeasures() {
		return Lists.newArrayList(dependentMeasure_);
	}

	private boolean isValidTimeRange(IRequest request) {
	    if(minValidTime == -1) {
	        return true;
	    }
	    // The span is cast to int before it is compared with the minimum.
	    int reqTimeRange = (int)(request.getEndTime() - request.getStartTime()); //in seconds
	    if(reqTimeRange >= minValidTime) {
	        return true;
	    }
	    return false;
	}
}
