/*
 * Splits a request's time range into consecutive sub-ranges and asks for the dependent measure
 * once per sub-range. The sub-range boundaries come from Utility day shifts, and a start that
 * falls on Saturday or Sunday is moved forward first. execute then merges every returned table
 * into one table through Utility.mergeTables. It covers the requested measures plus those derived
 * from the measure processor map.
 */
package com.welmerix.rubix.processor;

import com.google.inject.internal.Lists;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.util.Utility;
import com.welmerix.rubix.workflow.IMeasureProcessorMap;
import com.welmerix.rubix.workflow.IRequest;
import com.welmerix.rubix.workflow.IndexedTable;
import com.welmerix.rubix.workflow.Request;
import com.welmerix.rubix.workflow.Response;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class ExcludeWeekendProcessor extends AbstractMeasureProcessor {

	private IMeasure outputMeasure;
	private IMeasure dependentMeasure;
	private IMeasureProcessorMap measureProcessorMap;
	
	public ExcludeWeekendProcessor(IMeasure outputMeasure, IMeasure dependentMeasure, IMeasureProcessorMap measureProcessorMap){
		this.outputMeasure = outputMeasure;
		this.dependentMeasure = dependentMeasure;
		this.measureProcessorMap = measureProcessorMap;
	}
	
	@Override
	public void execute(IRequest request, Response response, Map<IRequest, IndexedTable> dependentTables)
	{
		// Measures that the requested ones need, according to the processor map given to the
		// constructor.
		List<IMeasure> dependentMeasures = Lists.newArrayList(Utility.deriveDependentMeasures(request.getMeasures(), measureProcessorMap));
		HashSet<IMeasure> allMeasuresSet = new HashSet<IMeasure>();
		allMeasuresSet.addAll(request.getMeasures());
		allMeasuresSet.addAll(dependentMeasures);
		// Combines all sub-range tables into one; outputMeasure and dependentMeasure are passed so
		// the merge can map one onto the other.
		IndexedTable iTable = Utility.mergeTables(request, dependentTables, outputMeasure, dependentMeasure, allMeasuresSet);
		response.setTable(iTable);
	}
	
	/**
	 * Request times are in seconds, and Calendar uses milliseconds.
	 */
	static int TIME_MUL_FACTOR = 1000;
	@Override
	public Collection<IRequest> getDependentDataRequest(IRequest request,IMeasureProcessorMap measureProcessorMap2)
	{		
		Calendar startCal = Utility.newCalendar();
		Calendar endCal = Utility.newCalendar();
		// Casting to long before multiplying avoids int overflow; for example, 3,000,000 seconds
		// times 1000 is 3,000,000,000, which is above the int maximum of 2,147,483,647.
		startCal.setTimeInMillis(((long)request.getStartTime()*TIME_MUL_FACTOR));
		endCal.setTimeInMillis(((long)request.getEndTime()*TIME_MUL_FACTOR));
		//If the range starts on Saturday or Sunday, move the start past the weekend
		int startDay = startCal.get(Calendar.DAY_OF_WEEK);
		boolean startWithWeekEnd = false;
		Calendar weekendCal = null;
		if(startDay == Calendar.SATURDAY){
			weekendCal = Utility.getDayAfterGivenTime(startCal,Utility.getFutureDayShift(startCal, 2));
			startWithWeekEnd = true;
		}else if(startDay == Calendar.SUNDAY){
			weekendCal = Utility.getDayAfterGivenTime(startCal,Utility.getFutureDayShift(startCal, 2));
			startWithWeekEnd = true;
		}
		// If the range ends before the shifted start, no working-day span is left to request.
		if(startWithWeekEnd && endCal.before(weekendCal))
		{
			throw new IllegalStateException("Invalid Request: start/end time are invalid for exclude weekend");
		}
		if(startWithWeekEnd)
		{
			startCal = weekendCal;
		}
		List<IRequest> reqList = new ArrayList<IRequest>();
		// Each pass covers one sub-range. The body moves iteCal to the sub-range end, and the
		// update step then shifts it again to the next start.
		for(Calendar iteCal = (Calendar)startCal.clone() ; iteCal.before(endCal);  iteCal =  Utility.getDayAfterGivenTime(iteCal,Utility.getFutureDayShift(iteCal,2)))
		{
			// Keeps the sub-range start before iteCal is moved.
			Calendar tempCal = (Calendar)iteCal.clone();
			int iteDay = iteCal.get(Calendar.DAY_OF_WEEK);
			iteCal = Utility.getDayAfterGivenTime(iteCal,Utility.getFutureDayShift(iteCal, 7));
			if(iteCal.after(endCal))
			{
				// The last sub-range is cut off at the request's end time.
				iteCal = endCal;
			}
			// Each sub-request asks only for dependentMeasure and copies every other setting from
			// the original request. Dividing by 1000 truncates the times to whole seconds.
			Request req = new Request(request.getDimensions(), request.getCubeContextDimensions(), Lists.newArrayList(dependentMeasure), request.getFilterRequest(), (int)(tempCal.getTimeInMillis()/TIME_MUL_FACTOR),(int) (iteCal.getTimeInMillis()/TIME_MUL_FACTOR) , request.getFilter(), request.getSortProperty(), request.getRequestDataType(), request.getParamerterMap(), request.getTimeGranularity(), request.getOutputTimeGranularity(), request.getDistributionKeys(), request.getBinSource(), false);
			reqList.add(req);
			// Reaching the end time stops the loop, so the update shift never runs past the range.
			if(iteCal.equals(endCal))
			{
				break;
			}
		}
		return reqList;
	}
	
	@Override
	public List<IMeasure> getDependentMeasures() {
		// Reports no dependent measures; the data this processor needs comes through
		// getDependentDataRequest instead.
		return new ArrayList<IMeasure>();
	}

}
