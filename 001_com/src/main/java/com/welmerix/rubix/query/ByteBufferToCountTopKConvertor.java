/*
 * Turns serialized byte arrays into double values through a binary function and supplies top-k
 * support for count queries. Both getKVal and servAggregate copy the incoming request, clear its
 * sort property and set its length to -1 before asking the data service for an aggregate table.
 * getKVal then reads the flow measure of every row to pick a cutoff, while servAggregate puts the
 * caller's own sort settings back onto the result. Only decoding from bytes is supported; the
 * other conversions throw.
 */
package com.welmerix.rubix.query;

import com.welmerix.rubix.core.BinaryFunction;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.query.data.AggregateTableData;
import com.welmerix.rubix.util.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ByteBufferToCountTopKConvertor extends AbstractConvertor<Double, byte[]> implements
		IDimensionValueTransformer<Double, byte[]>, ITopKConvertor {

	private static Logger	logger	= LoggerFactory.getLogger(ByteBufferToCountConvertor.class);

	private BinaryFunction	binaryFunction;
	private IMeasure		intermediaryMeasure;
	private IMeasure		flowMeasure;

	public ByteBufferToCountTopKConvertor(BinaryFunction binaryFunction, IMeasure intermediaryMeasure,
			IMeasure flowMeasure) {
		super(ConvertorType.STATIC);
		this.binaryFunction = binaryFunction;
		this.intermediaryMeasure = intermediaryMeasure;
		this.flowMeasure = flowMeasure;
	}

	@Override
	public byte[] convertFrom(Double val) {
		throw new UnsupportedOperationException("Unsupported Operation");
	}

	@Override
	public Double convertTo(byte[] id) {
		// Wraps the bytes as a buffer and lets the binary function decode it, so the byte layout
		// is whatever that function expects.
		return binaryFunction.toDouble(Utility.byteArrayToByteBuffer(id));
	}

	@Override
	public Set<Double> getAllValues() {
		throw new UnsupportedOperationException("Unsupported Operation");
	}

	@Override
	public Double convertObjectToBaseType(Object obj) {
		throw new UnsupportedOperationException("Unsupported Operation");
	}

	// Returns the k-th largest flow value, or the smallest one when there are not more than k rows, or 0 when there are none.
	@Override
	public double getKVal(IQueryRequest request, SubQueryFilter subQueryFilter, final DataService dataService, int topNval) {
		// Works on a copy so that clearing the sort and changing the length stay off the caller's
		// request object.
		final QueryRequest queryRequest = new QueryRequest(request); 
		queryRequest.setSortProperty(null);
		queryRequest.setLength(-1);
		AggregateTableData aggData = (AggregateTableData) dataService.computeAggregate(queryRequest, subQueryFilter);
		List<Double> peakValues = new ArrayList<Double>();
		for (Integer key : aggData.getInternalTable().rowKeySet()) {
			peakValues.add((Double) aggData.getInternalTable().get(key, flowMeasure));
		}
		// Descending order puts the largest value first, so index topNval-1 holds the k-th
		// largest: values 9, 7, 3 with topNval 2 give 7.
		Collections.sort(peakValues, Collections.reverseOrder());
		if (peakValues.isEmpty())
			return getMinValue();
		if (topNval < peakValues.size())
			return peakValues.get(topNval-1);
		else
			return peakValues.get(peakValues.size()-1);
	}

	@Override
	public AggregateTableData servAggregate(IQueryRequest request, SubQueryFilter subQueryFilter,
			final DataService dataService) {
		final QueryRequest queryRequest = new QueryRequest(request);
		queryRequest.setSortProperty(null);
		queryRequest.setLength(-1);
		AggregateTableData aggregateTableData = (AggregateTableData) dataService.computeAggregate(queryRequest, subQueryFilter);
		// The aggregate was computed with the sort cleared, so the original request's sort
		// direction and property are attached to the result here.
		aggregateTableData.setSortDirection(request.getSortDirection());
		aggregateTableData.setSortProperty(request.getSortProperty());
		return aggregateTableData;
	}

	@Override
	public double getMaxValue(double... value) {
		// Adds up every argument rather than taking the largest: (2.5, 4) gives 6.5, and null or
		// no arguments give 0.
		double maxValue = 0;
		if (value != null && value.length > 0) {
			for (int i=0; i<value.length; i++) {
				maxValue+=value[i];
			}
		} else {
			return maxValue;
		}
		return maxValue;
	}

	@Override
	public double getMinValue(double... value) {
		// Returns 0 whatever values are passed.
		return 0;
	}
}
