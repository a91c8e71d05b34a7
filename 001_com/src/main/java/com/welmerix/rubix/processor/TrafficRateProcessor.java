/*
 * Computes a rate measure from a dependent measure: each value is scaled by a multiplier and
 * divided by a time span. execute picks the path by request data type. TimeSeries requests build
 * an aggregation policy by reflection and pass it, with the multiplier and a divisor, to
 * CompressedRateProcessor. Aggregate, Peak and Min requests rewrite each record of the response
 * table in place, dividing by the request's time span or by the table's sample granularity.
 */
package com.welmerix.rubix.processor;

import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.core.IRecord;
import com.welmerix.rubix.workflow.IAggregationPolicy;
import com.welmerix.rubix.workflow.IKey;
import com.welmerix.rubix.workflow.IRequest;
import com.welmerix.rubix.workflow.IndexedTable;
import com.welmerix.rubix.workflow.RequestDataType;
import com.welmerix.rubix.workflow.Response;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public class TrafficRateProcessor extends AbstractMeasureProcessor{

	protected IMeasure outputMeasure;
	protected IMeasure dependentMeasure; 
	private Class aggregationPolicyClass;
	public static final int DEFAULT_MULTIPLIER = 8;
	/**
	 * -1 is a sentinel: processTimeSeries replaces it with the response table's data granularity.
	 */
	public static final long DEFAULT_RATE_DIVISOR = -1;//divide by sample granularity by default
	private int multiplier = DEFAULT_MULTIPLIER;
	private long rateDivisor = DEFAULT_RATE_DIVISOR;
	private IKey aggregationPolicyGranularity;

	public TrafficRateProcessor(IMeasure dependentMeasure, IMeasure outputMeasure, Class aggregationPolicyClass){
		this(dependentMeasure, outputMeasure, aggregationPolicyClass, DEFAULT_MULTIPLIER);
	}

	public TrafficRateProcessor(IMeasure dependentMeasure, IMeasure outputMeasure, Class aggregationPolicyClass, int multiplier){
		this(dependentMeasure, outputMeasure, aggregationPolicyClass, multiplier, DEFAULT_RATE_DIVISOR);
	}
	
	public TrafficRateProcessor(IMeasure dependentMeasure, IMeasure outputMeasure, Class aggregationPolicyClass, int multiplier, long rateDivisor){
		this(dependentMeasure, outputMeasure, aggregationPolicyClass, multiplier, rateDivisor, null);
	}
	
	/**
	 * aggregationPolicyKey is the request parameter key that, when the request carries a value for
	 * it, selects the policy's granularity.
	 */
	public TrafficRateProcessor(IMeasure dependentMeasure, IMeasure outputMeasure, Class aggregationPolicyClass, int multiplier, long rateDivisor, IKey aggregationPolicyKey){
		this.dependentMeasure = dependentMeasure;
		this.outputMeasure = outputMeasure;
		this.aggregationPolicyClass = aggregationPolicyClass;
		this.multiplier = multiplier;
		this.rateDivisor = rateDivisor;
		this.aggregationPolicyGranularity = aggregationPolicyKey;
	}
	
	
	@Override
	public void execute(IRequest request, Response response) {
		
		// Any other data type throws IllegalStateException, so a new type must be added both here
		// and in getDataTimeInterval.
		if(request.getRequestDataType().equals(RequestDataType.TimeSeries)){
			processTimeSeries(request, response);
		} else if (request.getRequestDataType().equals(RequestDataType.Aggregate) || request.getRequestDataType().equals(RequestDataType.Peak) 
				|| 
				request.getRequestDataType().equals(RequestDataType.Min)){
			processAggregate(request, response, getDataTimeInterval(request, response));
		} else {
			throw new IllegalStateException (" Unhandled Request Data Type " + request.getRequestDataType());
		}
		
	}

	/**
	 * Aggregate divides by the whole requested span (end minus start); Peak and Min hold one
	 * sample's value, so they divide by the table's sample granularity.
	 */
	protected long getDataTimeInterval(IRequest request, Response response) {
		long interval = 0;
		if(request.getRequestDataType().equals(RequestDataType.Aggregate))
			interval = request.getEndTime() - request.getStartTime();
		else if (request.getRequestDataType().equals(RequestDataType.Peak) || request.getRequestDataType().equals(RequestDataType.Min))
			interval = response.getTable().getDataTimeGranularity().getGranularity();
		else 
			throw new IllegalStateException (" Unhandled Request Data Type " + request.getRequestDataType());;
		return interval;
	}

	
	protected void processTimeSeries(IRequest request, Response response) {
		
		// A local copy keeps the configured divisor unchanged for later requests.
		long rateDivisor = this.rateDivisor;
		if(this.rateDivisor == DEFAULT_RATE_DIVISOR){
			rateDivisor = response.getTable().getDataTimeGranularity().getGranularity();
		}
		
		processTimeSeries(request, response, rateDivisor);
	}
	
	/**
	 * The policy class needs public constructors with exactly these parameter types, since
	 * getConstructor only finds public ones. An explicit output granularity takes priority, then a
	 * granularity read from the request parameter, else the request's type, start, end and
	 * granularity.
	 */
	protected void processTimeSeries(IRequest request, Response response,
			long rateDivisor) {
		IAggregationPolicy instance = null;
		try {
			if(request.getOutputTimeGranularity()!=null){
				instance = (IAggregationPolicy)aggregationPolicyClass.getConstructor(new Class<?>[]{TimeGranularity.class}).newInstance(new Object[]{request.getOutputTimeGranularity()});
			} else if(aggregationPolicyGranularity==null){
			 instance = (IAggregationPolicy)aggregationPolicyClass.getConstructor(new Class<?>[]{RequestDataType.class, Integer.class, Integer.class, TimeGranularity.class}).newInstance(new Object[]{request.getRequestDataType(), 
				request.getStartTime(), request.getEndTime(), request.getTimeGranularity()});
			} else{
				// With a key set but no matching parameter, this falls back to the same
				// four-argument constructor as when no key is set.
				if(request.getParameter(this.aggregationPolicyGranularity) != null) {
					TimeGranularity aggregationTimeGranularity = getAggregationGranularity(request);
					instance = (IAggregationPolicy)aggregationPolicyClass.getConstructor(new Class<?>[]{TimeGranularity.class}).newInstance(new Object[]{aggregationTimeGranularity});
				} else {
					instance = (IAggregationPolicy)aggregationPolicyClass.getConstructor(new Class<?>[]{RequestDataType.class, Integer.class, Integer.class, TimeGranularity.class}).newInstance(new Object[]{request.getRequestDataType(), 
							request.getStartTime(), request.getEndTime(), request.getTimeGranularity()});
				}
			}
		} catch (InstantiationException e) {
			throw new IllegalStateException(e);
			
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		} catch (InvocationTargetException e) {
			throw new IllegalStateException(e);
		} catch (NoSuchMethodException e) {
			throw new IllegalStateException(e);
		}
		CompressedRateProcessor compressor = new CompressedRateProcessor();
		compressor.compress(request, response, instance, getDependentMeasure(), getOutputMeasure(), multiplier, rateDivisor);
	}
	
	/**
	 * interval comes from getDataTimeInterval and must be non-zero. Dividing doubles by zero gives
	 * Infinity, or NaN for a zero source.
	 */
	private void processAggregate(IRequest request, Response response,
			long interval) {
		
		IndexedTable table = response.getTable();
		IRecord iter = table.iterator(0, table.getNumberOfRecords());
		
		Integer dstIndex = table.getIndexForMeasure(getOutputMeasure());
		Integer srcIndex = table.getIndexForMeasure(getDependentMeasure());
		
		// Only the source index is checked. The output index is assumed to be present in the
		// table.
		if(srcIndex == null){
			throw new RuntimeException(" could not find " + getDependentMeasure() + " for computing " + getOutputMeasure());
		}
		
		while(iter.hasNext()){

			IRecord record = iter.next();
			
			double srcMeasure = ((IRecord)record).getAggrMeasureValue(srcIndex);
			// Example: a source of 1000 with multiplier 8 over an interval of 100 gives 1000 * 8 /
			// 100 = 80. The product is a double, so no int overflow occurs.
			double dstMeasure = (srcMeasure * multiplier / interval);
			record.setMeasureValue(dstIndex.intValue(), dstMeasure);
			
		}
		
	}

	private TimeGranularity getAggregationGranularity(IRequest request) {
		// The parameter's string form must parse as a long, or NumberFormatException propagates
		// out of processTimeSeries.
		Long granularity = Long.parseLong(request.getParameter(this.aggregationPolicyGranularity).toString()); 
		TimeGranularity timeGranualrity = TimeGranularity.getTimeGranularity(granularity);
		return timeGranualrity;
	}
	
	@Override
	public List<IMeasure> getDependentMeasures() {
		// Builds a new one-element list on each call, so callers may modify it.
		List<IMeasure> dependentMeasuresList = new ArrayList<IMeasure>();
		dependentMeasuresList.add(getDependentMeasure());
		return dependentMeasuresList;
	}


	public IMeasure getOutputMeasure(){
		return outputMeasure;
	}

	public IMeasure getDependentMeasure(){
		return dependentMeasure;
	}
}
