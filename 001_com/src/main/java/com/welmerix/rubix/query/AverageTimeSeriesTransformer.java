/*
 * Divides each time series value by the number of base-granularity bins in the table's
 * granularity, and when normalizing also by the row count of a companion aggregate query. The
 * instance built by the constructor acts as a template. init sends that query through the logging
 * aspect and returns a fresh instance holding the row count and the table granularity. convertTo
 * needs both values, so it must run on the instance that init returns.
 */
package com.welmerix.rubix.query;

import com.welmerix.rubix.aspectj.Logger;
import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.query.data.AbstractTableData;
import com.welmerix.rubix.util.Utility;

import java.util.Collections;
import java.util.LinkedHashSet;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Normalization Transformation for Multi-Variate Time Series Graph
 *
 */
public class AverageTimeSeriesTransformer extends AbstractConvertor<Double, Double> {

	private IMeasure dependentMeasure;
	/**
	 * Row count from the companion aggregate query, used as the second divisor when normalizing.
	 */
	private int totalNumberOfRecords;
	private IGenericDimension dimension;
	private boolean isNormalized;
	private TimeGranularity granularity; // 5m, 60m etc
	private TimeGranularity requestGranularity; // 15m,week etc 
	private static JoinPoint.StaticPart ajc$tjp_0;

	static {
		// Sets the join-point descriptor before any init call can use it.
		ajc$preClinit();
	}

	public AverageTimeSeriesTransformer(IMeasure dependentMeasure, IGenericDimension dimension, 
			boolean isNormalized, TimeGranularity granularity){
		this.dependentMeasure = dependentMeasure;
		this.dimension = dimension;
		this.isNormalized = isNormalized;
		this.granularity = granularity;
	}	
	
	private AverageTimeSeriesTransformer(){
		
	}
	
	@SuppressWarnings("rawtypes")
	@Override
	public AverageTimeSeriesTransformer init(DataService dataService ,IQueryRequest queryRequest,AbstractTableData abstractTableData) {
		
		AverageTimeSeriesTransformer newTransformer = new AverageTimeSeriesTransformer();
		newTransformer.dependentMeasure = this.dependentMeasure;
		
		// The original response dimensions plus this transformer's dimension. The set keeps their
		// order and does not add the dimension again if it is already present.
		LinkedHashSet<IGenericDimension> generic = Utility.asLinkedHashSet(queryRequest.getResponseDimensions());
		generic.add(this.dimension);	
		QueryRequest newQueryRequest = new QueryRequest(queryRequest);
		newQueryRequest.setResponseDimensions(generic);
		newQueryRequest.setResponseMeasures(Collections.singleton(dependentMeasure));
		newQueryRequest.setOffset(0);
		newQueryRequest.setLength(-1);
		newQueryRequest.setSortProperty(null);
		
		IAggregateResponse servAggregate;
		try {
			// the servAggregate call is traced through the logging aspect
			JoinPoint point = Factory.makeJP(ajc$tjp_0, this, dataService, newQueryRequest);
			Object[] closureState = new Object[] { this, dataService, newQueryRequest, point };
			servAggregate = (IAggregateResponse) Logger.aspectOf().tracecall(
					new AverageTimeSeriesTransformer$AjcClosure1(closureState).linkClosureAndJoinPoint(4112));
		} catch (Throwable thrown) {
			// Rethrows whatever the traced call raised, checked exceptions included, without
			// wrapping it.
			throw rethrow(thrown);
		}
		
		newTransformer.totalNumberOfRecords =  servAggregate.getTotalRecords();
		newTransformer.requestGranularity = abstractTableData.getTImeGranularity();
		newTransformer.granularity = this.granularity;
		newTransformer.isNormalized = this.isNormalized;
		return newTransformer;
		
	}

	@Override
	public Double convertTo(Double val) {
		// Averaging the value over the number of bins in the requested granularity
		int totalBinCount = (int)(requestGranularity.getGranularity() /  granularity.getGranularity());
		if(isNormalized) {
			return val / totalBinCount / totalNumberOfRecords;
		}
		return val / totalBinCount;
	}

	/**
	 * Makes the actual servAggregate call that the closure runs inside the aspect's tracing.
	 */
	static final IAggregateResponse servAggregate_aroundBody0(AverageTimeSeriesTransformer transformer,
			DataService service, IQueryRequest request, JoinPoint point) {
		return service.servAggregate(request);
	}

	private static void ajc$preClinit() {
		Factory factory = new Factory("AverageTimeSeriesTransformer.java", AverageTimeSeriesTransformer.class);
		ajc$tjp_0 = factory.makeSJP("method-call",
				factory.makeMethodSig("1", "servAggregate", "com.welmerix.rubix.query.DataService",
				"com.welmerix.rubix.query.IQueryRequest", "request", "", "com.welmerix.rubix.query.IAggregateResponse"), 48);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
