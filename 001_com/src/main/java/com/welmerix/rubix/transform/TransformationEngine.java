/*
 * Turns a table into one aggregated view for a cube. It picks the storage class from the measure
 * type and whether the table is aggregate, then splits the table's records into index ranges. One
 * Transformer per range runs on the shared RubixThreads pool, and all of them write into the same
 * AggregatedData. transform blocks until every task ends and only then returns the map. A failed
 * or interrupted wait surfaces as IllegalStateException.
 */
package com.welmerix.rubix.transform;

import com.welmerix.rubix.cds.Table;
import com.welmerix.rubix.configuration.ConfigFactory;
import com.welmerix.rubix.configuration.RubixProperties;
import com.welmerix.rubix.core.ICube;
import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.core.IRecord;
import com.welmerix.rubix.core.ITransformationContext;
import com.welmerix.rubix.core.distribution.RubixDistribution;
import com.welmerix.rubix.threads.RubixThreads;
import com.welmerix.rubix.util.Utility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Transform a table depending upon entity into set of timeseries and aggregate views.
 * 
 *
 */
public class TransformationEngine {

	private static TransformationEngine instance_;

	static {
		instance_ = new TransformationEngine();
	}

	public static TransformationEngine getInstance() {
		return instance_;
	}

	/**
	 * Selects one of four classes: aggregate or timeseries, decided by the table, crossed with
	 * double or ByteBuffer storage, decided by the cube's output measures.
	 */
	private AggregatedData getAggregatedDataTable(ICube entity, boolean isAggregate) {

		AggregatedData table = null;
		if(isAggregate) {
			if(Utility.isDoubleDataType(entity.getOutputMeasures())) {
				table = new GroupAggregateDouble(entity);
			}
			else {
				table = new GroupAggreateByteBuffer(entity);
			}
		}
		else {
			if(Utility.isDoubleDataType(entity.getOutputMeasures())) {
				table = new GroupTimeSeriesDouble(entity);
			}
			else {
				table = new GroupTimeSeriesByteBuffer(entity);
			}
		}
		return table;
	}


	public Map<ICube, AggregatedData> transform(Table table,Collection<ICube> entities, 
			LinkedHashMap<IDimension, Integer> keyMap) {

		Map<ICube, AggregatedData> aggregatedDataList = new HashMap<ICube, AggregatedData>();
		// Only the first cube is transformed, so the returned map always holds one entry. An empty
		// collection makes next() throw NoSuchElementException.
		ICube entity = entities.iterator().next();

		AggregatedData aggregatedDataTable = getAggregatedDataTable(entity, table.isAggregate());
		aggregatedDataList.put(entity, aggregatedDataTable);
		Collection<Future<Boolean>> futures = new ArrayList<Future<Boolean>>();
		Transformer aggregator;
		// A single context is built and filled before any task starts, and it is then shared by
		// every Transformer.
		ITransformationContext tcontext = ConfigFactory.getInstance().getNewTContextInstance();
		tcontext.setContext(table, keyMap);
		// The chunk count comes from TransformthreadPoolSize, while the threads come from the
		// RubixThreads pool, which ThreadPoolSize sizes.
		for(Iterator<IRecord> iterator : getIterators(table, RubixProperties.TransformthreadPoolSize.getIntValue())) {
			aggregator = new Transformer(iterator, entity, aggregatedDataTable, tcontext);
			aggregator.setCallId(RubixDistribution.getInstance().getCallId());
			Future<Boolean> future = RubixThreads.getPool().submit(aggregator);
			futures.add(future);
		}
		// Waiting on every future makes sure all chunks are merged before the map is handed back.
		// A task's exception arrives wrapped in ExecutionException.
		try {
			for(Future<Boolean> future : futures) {
				future.get();
			}
			return aggregatedDataList;
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		} catch (ExecutionException e) {
			throw new IllegalStateException(e);
		}
	}

	private Collection<Iterator<IRecord>> getIterators(Table parentTable, int divider) {
		Collection<Iterator<IRecord>> iterators = new ArrayList<Iterator<IRecord>>();
		int tableSize = parentTable.getNumberOfRecords();
		// Example with 10 records and divider 4: quotient 2 gives iterator(0,2), iterator(2,4),
		// iterator(4,6), and then iterator(6,10) because the last chunk takes the remainder. With
		// 3 records the quotient is 0, so a single iterator(0,3) covers them all.
		int quotient = tableSize/divider;
		if(quotient == 0) {
			iterators.add(parentTable.iterator(0, tableSize));
			return iterators;
		}
		int startIndex = 0;
		int endIndex = quotient;
		for(int i =0;i < divider;++i) {
			endIndex = endIndex <= tableSize ? (i == divider-1 ? tableSize : endIndex) : tableSize;
			iterators.add(parentTable.iterator(startIndex, endIndex));
			startIndex +=quotient;
			endIndex += quotient;
			
		}
		return iterators;
	}

}
