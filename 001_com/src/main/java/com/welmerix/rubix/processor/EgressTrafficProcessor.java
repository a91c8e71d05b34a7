/*
 * Joins the response table with one dependent aggregate table into a new aggregate table that
 * replaces the response's table. getDependentDataRequest asks for the output measure aggregated
 * over dependentDimensionSet in the request's time range. processAggregate keys rows by tuples of
 * dimension ids and keeps one three-slot double array per key. The slots follow allMeasures:
 * dependentMeasure, outputMeasure, tableOutputMeasure. Rows from the response table fill the first
 * slot and rows from the dependent table fill the other two. Only aggregate requests are handled.
 */
package com.welmerix.rubix.processor;

import com.google.common.collect.Lists;
import com.welmerix.rubix.cds.AggrTableImpl;
import com.welmerix.rubix.cds.Table;
import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.core.IRecord;
import com.welmerix.rubix.util.FastInts;
import com.welmerix.rubix.workflow.IMeasureProcessorMap;
import com.welmerix.rubix.workflow.IRequest;
import com.welmerix.rubix.workflow.IndexedTable;
import com.welmerix.rubix.workflow.Request;
import com.welmerix.rubix.workflow.RequestDataType;
import com.welmerix.rubix.workflow.Response;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EgressTrafficProcessor extends AbstractMeasureProcessor {

	private IMeasure outputMeasure;
	private IMeasure dependentMeasure;
	private IMeasure tableOutputMeasure;
	private LinkedHashSet<IDimension> dependentDimensionSet;
	/**
	 * Dimensions that key response-table rows and that define the rows of the rebuilt table.
	 */
	private LinkedHashSet<IDimension> requestedDimensions;
	private LinkedHashMap<IMeasure, Integer> measures = new LinkedHashMap<IMeasure, Integer>();
	/**
	 * Order here fixes the slot layout of every value array; if two measures are equal, indexOf
	 * returns the first slot for both.
	 */
	LinkedList<IMeasure> allMeasures = new LinkedList<IMeasure>();
	
	public EgressTrafficProcessor(IMeasure dependentMeasure, IMeasure outputMeasure,IMeasure tableOutputMeasure ,LinkedHashSet<IDimension> dependentDimensions, LinkedHashSet<IDimension> requestedDimensions) {
		this.dependentMeasure = dependentMeasure;
		this.outputMeasure = outputMeasure;
		this.tableOutputMeasure = tableOutputMeasure;
		this.dependentDimensionSet = dependentDimensions;
		this.requestedDimensions = requestedDimensions;
		allMeasures.add(dependentMeasure);
		allMeasures.add(outputMeasure);
		allMeasures.add(tableOutputMeasure);
		// Numbers the measures 0, 1 and 2 in allMeasures order.
		int i = 0;
		for (IMeasure m : allMeasures) {
			measures.put(m, i++);
		}
	}

	/* (non-Javadoc)
	 * @see com.welmerix.rubix.processor.IMeasureProcessor#execute()
	 */
	
	@Override
	public void execute(IRequest request, Response response,
			IndexedTable dependentData) {
		// Any other request data type is rejected with a RuntimeException.
		if(request.getRequestDataType().equals(RequestDataType.Aggregate))
			processAggregate(request, response, dependentData);
		else 
			throw new RuntimeException("Timeseries request not supported for egress Traffic.");
	}
	
	private void processAggregate(IRequest request, Response response, IndexedTable dependentTable) {
		IndexedTable table = response.getTable();
		IRecord iter = table.iterator(0, table.getNumberOfRecords());
		IRecord depIter = dependentTable.iterator(0, dependentTable.getNumberOfRecords());
		// depIndex reads the output measure from the dependent table; srcIndex reads the dependent
		// measure from the response table.
		Integer depIndex = dependentTable.getIndexForMeasure(getOutputMeasure());
		Integer srcIndex = table.getIndexForMeasure(getDependentMeasure());
		
		Set<Collection<Integer>> dimSet = new HashSet<Collection<Integer>>();
		Map<Collection<Integer>, double[]> dimToMeasureMap = new HashMap<Collection<Integer>, double[]>();
		
		/**
		 * for each record of the response table, key it on the requested dimensions and store the dependent measure value
		 */
		while(iter.hasNext()) {
			IRecord record = iter.next();
			int[] newRecIds = getRecordIds(requestedDimensions, record);
			
			Collection<Integer> key = FastInts.asList(newRecIds);
			dimSet.add(key);
			
			// One slot per measure. If two response records share a key, the later put replaces
			// the earlier array, so the last record wins.
			double[] arr = new double[allMeasures.size()];
			arr[allMeasures.indexOf(dependentMeasure)] = record.getMeasureValue(srcIndex, 0);
			dimToMeasureMap.put(key, arr);
		}
		
		/**
		 * for each record of the dependent table, key it on the dependent dimensions and store its value as output and table output measure
		 */
		
		while(depIter.hasNext()) {
			IRecord record = depIter.next();
			int[] newRecIds = getRecordIds(dependentDimensionSet, record);
			Collection<Integer> depKey = FastInts.asList(newRecIds);
			
			// A key found in both tables merges into one row. A key found only in the dependent
			// table gets a new row whose dependent-measure slot stays 0.0.
			double[] vals = dimToMeasureMap.get(depKey);
			if (vals == null) {
				double[] val = new double[allMeasures.size()];
				val[allMeasures.indexOf(outputMeasure)] = record.getMeasureValue(depIndex, 0);
				val[allMeasures.indexOf(tableOutputMeasure)] = record.getMeasureValue(depIndex, 0);
				dimToMeasureMap.put(depKey, val);
			} else {
				// Both output slots receive the same value, read from element 0 of the dependent
				// record's measure.
				vals[allMeasures.indexOf(outputMeasure)] = record.getMeasureValue(depIndex, 0);
				vals[allMeasures.indexOf(tableOutputMeasure)] = record.getMeasureValue(depIndex, 0);
			}
		}
		
		// The HashSet drops duplicate measures between the three fixed ones and the request's
		// measures. The column order of the new table follows the set's iteration order.
		Set<IMeasure> dstMeasureNamesSet = new HashSet<IMeasure>();
		dstMeasureNamesSet.add(getDependentMeasure());
		dstMeasureNamesSet.add(getOutputMeasure());
		dstMeasureNamesSet.add(tableOutputMeasure);
		dstMeasureNamesSet.addAll(request.getMeasures());
		
		ArrayList<IMeasure> dstMeasureNames = new ArrayList<IMeasure>();
		dstMeasureNames.addAll(dstMeasureNamesSet);
		
		// Sized to the number of distinct keys, so it holds exactly one row per map entry.
		Table tempTable = new AggrTableImpl(requestedDimensions, dstMeasureNames, table.getDataTimeGranularity(), dimToMeasureMap.size(), table.getStartTime(), table.getEndTime());
		
		IndexedTable indexedTable = new IndexedTable(tempTable);
		// The measure indexes are passed in the same order as the slots of the value array, so
		// slot i is written to the i-th index.
		for(Map.Entry<Collection<Integer>, double[]> entry : dimToMeasureMap.entrySet()) {
			((AggrTableImpl)indexedTable.getTable()).addAggregate(FastInts.toArray(entry.getKey()), entry.getValue(), new int[]{indexedTable.getIndexForMeasure(dependentMeasure), indexedTable.getIndexForMeasure(outputMeasure), indexedTable.getIndexForMeasure(tableOutputMeasure)});
		}
		
		// The joined table replaces the response's original table.
		response.setTable(indexedTable);
	}

	/**
	 * Reads each dimension's id from the record in the set's iteration order. Equal keys therefore
	 * need the same set and the same ids.
	 */
	private int[] getRecordIds(
			LinkedHashSet<IDimension> dimensionSet,
			IRecord record) {
		Iterator<IDimension> it = dimensionSet.iterator();
		LinkedList<Integer> newRecordIds = new LinkedList<Integer>();
		/**
		 * collect the record's dimension ids in the order of the given dimension set
		 */
		int[] newRecIds = new int[dimensionSet.size()];
		int i = 0;
		while (it.hasNext()) {
			IDimension d = it.next();
			int dimensionId = record.getDimensionValue(d);
			newRecordIds.add(dimensionId);
			newRecIds[i] = dimensionId;
			i++;
		}
		return newRecIds;
	}

	/* (non-Javadoc)
	 * @see com.welmerix.rubix.processor.IMeasureProcessor#getDependentMeasures()
	 */
	@Override
	public List<IMeasure> getDependentMeasures() {
		return Lists.newArrayList(getDependentMeasure());
	}

	/**
	 * @return the outputMeasure
	 */
	public IMeasure getOutputMeasure() {
		return outputMeasure;
	}

	/**
	 * @return the dependentMeasure
	 */
	public IMeasure getDependentMeasure() {
		return dependentMeasure;
	}
	@Override
	public List<IRequest> getDependentDataRequest(IRequest request,IMeasureProcessorMap measureProcessorMap) {
		// Builds one aggregate request over the dependent dimensions for only the output measure,
		// in the same start and end time as the incoming request.
		ArrayList<IDimension> newDimensions = new ArrayList<IDimension>();
		newDimensions.addAll(dependentDimensionSet);
		Request req = new Request();
		req.setDimensions(newDimensions);
		req.setRequestDataType(RequestDataType.Aggregate);

		req.setCubeContextDimensions(dependentDimensionSet);
		req.setMeasures(Lists.newArrayList(getOutputMeasure()));
		req.setEndTime(request.getEndTime());
		req.setStartTime(request.getStartTime());
		List<IRequest> reqList = new ArrayList<IRequest>();
		reqList.add(req);
		return reqList;
	}
}
