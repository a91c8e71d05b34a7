/*
 * Holds a query's aggregated rows as a table keyed by row id, with dimension and measure columns,
 * and keeps an output order over those rows as a list of row ids. initializeTableAggregate fills
 * the table from an indexed table. sort, trimRecords and the filter methods then order and narrow
 * the rows, and convertToResponse walks sortedRowIndex to build the response, so rows appear in a
 * response only once that list has been filled. Changing the sort property or direction clears
 * isSorted so the next sort rebuilds the order, and a merge requires both sides to have the same
 * sort settings. CubePropertyComparator snapshots the sort column for each row and orders rows by
 * it, placing rows that hold ignored dimension values last.
 */
package com.welmerix.rubix.query.data;

import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.welmerix.rubix.cds.ByteBuffer;
import com.welmerix.rubix.configuration.ConfigFactory;
import com.welmerix.rubix.configuration.IGenericConfig;
import com.welmerix.rubix.core.AggregationContext;
import com.welmerix.rubix.core.DataMergeType;
import com.welmerix.rubix.core.ICubeProperty;
import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.core.IRecord;
import com.welmerix.rubix.filter.FilterOperation;
import com.welmerix.rubix.mcds.MemoryCompactIntObjectHashMap;
import com.welmerix.rubix.parameters.FilterObject;
import com.welmerix.rubix.parameters.FilterObject.Condition;
import com.welmerix.rubix.parameters.FilterObject.SingleFilter;
import com.welmerix.rubix.parameters.FilterRequest;
import com.welmerix.rubix.query.AggregateResponse;
import com.welmerix.rubix.query.AggregateResultSet;
import com.welmerix.rubix.query.IDimensionValueTransformer;
import com.welmerix.rubix.query.IGenericDimension;
import com.welmerix.rubix.query.IGenericMeasureConvertor;
import com.welmerix.rubix.query.SortDirection;
import com.welmerix.rubix.query.SubQueryFilter;
import com.welmerix.rubix.util.ParallelMergeSort;
import com.welmerix.rubix.util.UnsortedTopK;
import com.welmerix.rubix.util.Utility;
import com.welmerix.rubix.workflow.IndexedTable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Aggregate-query table data that adds sort state, top-N trimming and row filtering to the shared
 * table data it extends.
 */
public class AggregateTableData extends AbstractTableData {
	
	private static Logger logger = LoggerFactory.getLogger(AggregateTableData.class);
	
	private ICubeProperty sortProperty;
	private SortDirection sortDirection;
	/**
	 * Row ids in output order. After a subquery top-k pick it holds the top rows in no particular
	 * order, and after a full sort it is an unmodifiable list.
	 */
	private List<Integer> sortedRowIndex = new ArrayList<Integer>();
	/**
	 * True only after a full sort with the current sort property and direction; the sort setters
	 * and mergeData clear it.
	 */
	private boolean isSorted;
	/**
	 * When set, convertToResponse emits no rows and createFilterMapFromColumns returns an invalid
	 * filter.
	 */
	private boolean isInvalidData = false;
	/**
	 * Total reported in the response; it is set by callers and is not derived from the rows held
	 * here.
	 */
	private int totalRecordsAvailable;
	
	//Do not do Shallow copy
	public AggregateTableData copy() {
		// Every collection field gets a new collection, so removing ids or measures from the
		// copy's lists and sets leaves this instance's untouched; the internal table goes through
		// its own copy method, while the sort property and direction objects are shared.
		AggregateTableData result = new AggregateTableData();
		result.sortProperty = this.sortProperty;
		result.sortDirection = this.sortDirection;
		if(this.sortedRowIndex != null)
			result.sortedRowIndex = new ArrayList<Integer>(this.sortedRowIndex);
		result.isSorted = this.isSorted;
		result.isInvalidData = this.isInvalidData;
		result.totalRecordsAvailable = this.totalRecordsAvailable;
		result.startTime = this.startTime;
		result.endTime = this.endTime;
		result.granularity = this.granularity;
		if(this.measureSet != null)
			result.measureSet = new LinkedHashSet<IMeasure>(this.measureSet);
		if(this.measuresPopulationStatusSet != null)
			result.measuresPopulationStatusSet = new HashSet<IMeasure>(this.measuresPopulationStatusSet);
		result.internalTable = this.internalTable.copy();
		if(this.dimensionToRowMap != null)
			result.dimensionToRowMap = new HashMap<List<Object>, Integer>(this.dimensionToRowMap);
		if(this.dimensionsList != null)
			result.dimensionsList = new ArrayList<IGenericDimension>(this.dimensionsList);
		result.totalNumberOfRows = this.totalNumberOfRows;
		result.requestId = this.requestId;
		return result;
	}


	/**
	 * Drops rows whose measure values fail any of the given filters, keeps the sort order and row
	 * count in step, and returns this same object for chaining.
	 */
	public AggregateTableData applyMeasureFilter(
			List<FilterOperation> measureFilters) {
		Set<Integer> rows = internalTable.rowKeySet();
		Iterator<Integer> rowIterator = rows.iterator();
		int removedRowsCount = 0;
		ArrayList<Integer> retainedRows = new ArrayList<Integer>();
		// the sorted index may be a fixed-size list, rows are removed from it below
		if(isSorted)
			sortedRowIndex = new ArrayList<Integer>(sortedRowIndex);
		while(rowIterator.hasNext()) {
			Integer rowId = rowIterator.next();
			boolean addRow = true;
			// A row is kept only if every filter accepts its measure value, read as a Double; the
			// first failing filter drops it and ends the inner loop, so each dropped row is
			// counted once.
			for(FilterOperation currFilter : measureFilters) {
				if(!(currFilter.eval((Double)(internalTable.get(rowId, currFilter.getMeasure()))))) {
					// When sorted, every row id in the table must be present in sortedRowIndex:
					// indexOf gives its position, and remove(int) drops that entry.
					if(isSorted)
						sortedRowIndex.remove(sortedRowIndex.indexOf(rowId));
					addRow = false;
					removedRowsCount++;
					break;
				}
			}
			if(addRow)
				retainedRows.add(rowId);
		}
		// Rows are removed only after the loop ends, so the row key set is not changed while it is
		// being iterated.
		internalTable.retainAll(retainedRows);
		// Example: 10 rows with 3 failing a filter leaves a total of 7.
		setTotalNumberOfRows(getTotalNumberOfRows() - removedRowsCount);
		return this;
	}
	
	/**
	 * Builds a dense table with one row per record of the indexed table and one column per
	 * dimension and per requested measure; sort settings are stored, but no sort is done here.
	 */
	public void initializeTableAggregate(Set<IMeasure> measuresSet, IndexedTable indexedTable, 
			Map<IDimension, IGenericDimension> dimensionsMap, ICubeProperty defaultSortProperty, 
			SortDirection sortOrder, long startTime, long endTime) {
		this.sortProperty = defaultSortProperty;
		// Goes through the setter so that a change of direction clears isSorted, while
		// sortProperty is assigned directly.
		this.setSortDirection(sortOrder);
		this.startTime = startTime;
		this.endTime = endTime;
		measureSet = measuresSet;
		// These lists fix the column order used by the index loops below.
		List<IDimension> dims = Lists.newArrayList(indexedTable.getDimensions());
		List<IMeasure> measures = Lists.newArrayList(measuresSet);
		int numberOfRecords = indexedTable.getNumberOfRecords();
		internalTable = DenseTable.create(numberOfRecords, (dims.size() + measures.size()));
		for (int i = 0; i < numberOfRecords; i++) {
			IRecord record = indexedTable.getRecord(i);
			for (int j = 0; j < dims.size(); j++) {
				IDimension dim = dims.get(j);
				// Dimension columns are keyed by the generic dimension mapped from each
				// indexed-table dimension, not by the dimension itself.
				internalTable.put(i, dimensionsMap.get(dim), record.getDimensionValue(dim));
			}
			for (int k = 0; k < measures.size(); k++) {
			  int numberOfSample = record.getNumberOfSamples();
				IMeasure m = measures.get(k);
				boolean isByteMeasure = Utility.isByteArrayMeasure(m);
				// Only the first sample (index 0) is stored; a record with no samples leaves its
				// measure cells unset.
				if (numberOfSample > 0) {
					if (isByteMeasure) {
						// Byte-array measures are stored as the buffer's backing array.
						ByteBuffer buf = record.getBitArrayMeasureValue(m, 0);
						byte[] bytA = buf.array();
						internalTable.put(i, m, bytA);
					} else {
						internalTable.put(i, m, record.getMeasureValue(m, 0));
					}
				}
			}
		}
		totalNumberOfRows = indexedTable.getNumberOfRecords();
		granularity = indexedTable.getDataTimeGranularity();
	}
	
	/**
	 * Orders row ids into sortedRowIndex by the sort property and direction. For a subquery, only
	 * the top n rows are picked (n of -1 meaning all rows), without ordering them, and isSorted
	 * stays false; otherwise all rows are merge-sorted. With no sort property, or at most one row,
	 * the table's row key order is used as it is.
	 */
	public void sort(int n, boolean isSubQuery) {
		// Returns at once only after a full sort; a top-k result is recomputed on every call.
		if (isSorted)
			return;
		boolean usedUnsortedTopK = false;
		if (sortProperty != null && internalTable.rowCount() > 1) {
			if (!internalTable.containsColumn(sortProperty))
			    throw new IllegalStateException("Internal table does not contains the sort property column : " + sortProperty);
			
			// The comparator snapshots the sort column at this point, so the table's rows must
			// already be final.
			Comparator<Integer> comparator = new CubePropertyComparator(ConfigFactory.getInstance().getBean(IExcludedDimensionValuesLoader.class).getIgnoredDimensionSet(internalTable));
			if (isSubQuery) {
				int sortedLength = n != -1 ? n : internalTable.rowCount();
				// Example: with 50 rows, n = 50 or n = -1 takes every row id with no comparisons,
				// while n = 10 selects 10 ids through UnsortedTopK.
				if (sortedLength == internalTable.rowCount()) {
					sortedRowIndex = Lists.newArrayList(internalTable.rowKeySet());
				} else {
					sortedRowIndex = UnsortedTopK.topK(internalTable.rowKeySet(), sortedLength, comparator);
				}
				usedUnsortedTopK = true;
			} else {
				// The one-element seed array is smaller than the key set here (there is more than
				// one row), so toArray returns a new array of the right size.
				Integer[] buffer = internalTable.rowKeySet().toArray(new Integer[1]);
				ParallelMergeSort.mergeSort(buffer, comparator);
				// The result is unmodifiable, which is why applyMeasureFilter and applyFastFilters
				// copy it before removing ids.
				sortedRowIndex = Collections.unmodifiableList(Arrays.asList(buffer));
			}
		} else {
			// With no sort property, or a single row, the table's row key order is taken and
			// counts as sorted.
			sortedRowIndex = Lists.newArrayList(internalTable.rowKeySet());
		}
		// In case of unsorted top k, data is not sorted in the internal table. 
		isSorted = !usedUnsortedTopK;
	}
	
	public boolean isInvalidData() {
		return isInvalidData;
	}
	
	public void markDataInvalid() {
		isInvalidData = true;
	}
	
	public static AggregateTableData newInvalidAggregateTableData() {
		AggregateTableData tableData = new AggregateTableData();
		tableData.markDataInvalid();
		return tableData;
	}
	
	/**
	 * Keeps only the rows at positions offset to offset + length in the sort order, where length
	 * -1 means to the end, and removes the other rows from the table.
	 */
	public void trimRecords(int offset, int length, boolean isSubQuery) {
		
		// An offset at or past the row count leaves an empty, sorted table; for example, 5 rows
		// with offset 5 become empty.
		if (getNumberOfRows() <= offset) {
			sortedRowIndex = new ArrayList<Integer>();
			internalTable.clear();
			isSorted = true;
			return;
		}
		
		if (length == -1) {
			// A nonzero offset forces a full sort, because skipping the first offset rows needs
			// them in order, and a top-k pick is unordered.
			sort(-1, (offset > 0) ? false : isSubQuery);
			length = Integer.MAX_VALUE;
		}
		else {
			// Only offset + length rows are needed, so a subquery with zero offset may pick just
			// that many through top-k.
			sort(offset + length, (offset > 0) ? false : isSubQuery);
		}
		Integer startIndex = offset;
		Integer endIndex = null;
		// The long cast keeps offset + length from overflowing int when length was set to
		// Integer.MAX_VALUE. Example: with 100 ids, offset 20 and length 30 keep positions 20 to
		// 49, while length 200 keeps positions 20 to 99.
		if (sortedRowIndex.size() < (long) offset + length) {
			endIndex = sortedRowIndex.size();
		}
		else {
			endIndex = offset + length;
		}
		// Copied into a new list because subList is only a view of the old list.
		ArrayList<Integer> newSortedRowIndex = new ArrayList<Integer> (sortedRowIndex.subList(startIndex, endIndex));
		// retainAll runs only when some rows are actually dropped.
		if (newSortedRowIndex.size() < internalTable.rowKeySet().size())
			internalTable.retainAll(newSortedRowIndex);
		sortedRowIndex = newSortedRowIndex;
	}
	
	/**
	 * Turns each row's values in the given dimension columns into one filter object of EQUAL
	 * conditions, so a later query can be limited to the value combinations present here. Invalid
	 * data, or an empty table when dimensions are requested, gives an invalid filter; an empty
	 * dimension set gives a request with no filter objects.
	 */
	public SubQueryFilter createFilterMapFromColumns(Set<IGenericDimension> dimensions) {
		SubQueryFilter queryFilter = SubQueryFilter.newEmptyFilter();
		if(isInvalidData || (internalTable.isEmpty() && !dimensions.isEmpty())) {
			return SubQueryFilter.newInvalidFilter();
		}
		
		Collection<FilterObject> filterObjects = FilterObject.newFilterObjectCollection();
		Set<IGenericDimension> filterDimensions = new HashSet<IGenericDimension>();
		if (!dimensions.isEmpty()) {
			List<IGenericDimension> columns = new ArrayList<IGenericDimension>(dimensions);
			List<List<Integer>> columnValues = new ArrayList<List<Integer>>(dimensions.size());
			for(int i = 0; i < columns.size(); i++) {
				IGenericDimension iGenericDimension = columns.get(i);
				filterDimensions.add(iGenericDimension);
				// Column values are read as Integer through an unchecked cast, so these dimension
				// columns must hold integer values.
				columnValues.add((List<Integer>)(List<?>)(internalTable.getColumns().get(iGenericDimension)));
			}
			for (Integer rowKey : internalTable.rowKeySet()) {
				FilterObject filterObject = new FilterObject(); 
				Map<IGenericDimension, Collection<SingleFilter>> singleFilterMap = new HashMap<IGenericDimension, Collection<SingleFilter>>();
				for(int i = 0;i < columns.size();i++) {
					IGenericDimension iGenericDimension = columns.get(i);
					// getRow maps the row key to its position in the column lists.
					Integer val = columnValues.get(i).get(internalTable.getRow(rowKey));
					SingleFilter singleFilter = filterObject.new SingleFilter();
					singleFilter.setValue(val);
					singleFilter.setCondition(Condition.EQUAL);
					singleFilterMap.put(iGenericDimension, FilterObject.newSingleFilterCollection(singleFilter));
				}	
				filterObject.setSingleFilters(singleFilterMap);
				filterObjects.add(filterObject);
			}
		}
		// The same filter objects and dimensions also go into the nested request list set on this
		// outer request.
		FilterRequest filterRequest = new FilterRequest(filterObjects, filterDimensions);
		ArrayList<FilterRequest> filterRequests = new ArrayList<FilterRequest>();
		filterRequests.add(new FilterRequest(filterObjects, filterDimensions));
		filterRequest.setFilterRequests(filterRequests);
		queryFilter.setFilterRequest(filterRequest);
		return queryFilter;
	}
	
	/**
	 * Builds one result set per id in sortedRowIndex, in that order, so rows missing from that
	 * list are not returned. Only measures of double or string type are included, and dimensions
	 * follow the iteration order of the given set.
	 */
	public AggregateResponse convertToResponse(Set<IGenericDimension> responseDimensions, Set<IMeasure> measures) {
		List<Integer> rows = sortedRowIndex;
		List<IGenericDimension> dimList = new ArrayList<IGenericDimension>(responseDimensions);
		List<IMeasure> measureList;
		measureList = new ArrayList<IMeasure>(Sets.filter(measures, new Predicate<IMeasure>() {

			@Override
			public boolean apply(IMeasure input) {
				if (Utility.isDoubleDataType(input) || Utility.isStringDataType(input))
				{
					return true;
				}
				return false;
			}
		
			}));
		List resultSetList = new ArrayList();
		// Invalid data still yields a response with dimension and measure lists, but with no rows.
		if(!isInvalidData) {
			for(Integer rowId : rows) {
				List dimValueList = new ArrayList();
				List measureValueList = new ArrayList();
				for(IMeasure iMeasure: measureList) {
					measureValueList.add(internalTable.get(rowId, iMeasure));
				}
				for(IGenericDimension idimension : dimList) {
					dimValueList.add(internalTable.get(rowId, idimension));
				}
				resultSetList.add(new AggregateResultSet(dimValueList, measureValueList));
			}
		}
		
		AggregateResponse res = new AggregateResponse(dimList, measureList, resultSetList);
		// The total comes from totalRecordsAvailable, not from the number of rows returned.
		res.setTotalRecords(totalRecordsAvailable);
		return res;
	}
	
	/**
	 * Stores each row's zero-based position in the full sort order, as a double, in the rank
	 * measure column: the first row gets 0.0 and the second gets 1.0. Passing false for isSubQuery
	 * forces a full sort rather than a top-k pick.
	 */
	public void addRankMeasure(IMeasure rankMeasure) {
		sort(getNumberOfRows(), false);
		double i = 0;
		for(Integer r : sortedRowIndex)
			internalTable.put(r, rankMeasure, i++);
	}
	
	public void setSortProperty(ICubeProperty sortProperty) {
		// A change of property, including from null to a non-null property, clears isSorted;
		// setting an equal property keeps the current order.
		if(this.sortProperty != null && !this.sortProperty.equals(sortProperty))
			isSorted = false;
		else if(this.sortProperty == null && sortProperty !=null)
			isSorted = false;
		this.sortProperty = sortProperty;
	}
	
	public void setSortDirection(SortDirection sortDirection) {
		if(this.sortDirection != sortDirection)
			isSorted = false;
		this.sortDirection = sortDirection;
	}
	
	public SortDirection getSortDirection() {
		return sortDirection;
	}

	public ICubeProperty getSortProperty() {
		return sortProperty;
	}

	public int getTotalRecordsAvailable() {
		return totalRecordsAvailable;
	}

	public void setTotalRecordsAvailable(int totalRecordsAvailable) {
		this.totalRecordsAvailable = totalRecordsAvailable;
	}

	/**
	 * Both sides must share the same sort property and direction; the check also clears isSorted,
	 * because merged rows have no order yet.
	 */
	@Override
	public void mergeData(AbstractTableData tableData) {
		validateSortProperties((AggregateTableData)tableData);
		super.mergeData(tableData);
	}
	
	@Override
	protected void addMeasure(IMeasure iMeasure, IDimensionValueTransformer transformer, Integer rowKey, Object val, IMeasure correspondingCachedMeasure) {
		Object measureValues = transformer.convertTo(rowKey,val);
		if(measureValues == null) {
			if(Utility.isDoubleDataType(iMeasure))
				measureValues = iMeasure.getAggregationFunction().init();
			else
				measureValues = iMeasure.getBinaryFunction().init();
		}
		internalTable.put(rowKey, iMeasure, measureValues);
	}
	
	@Override
	protected Object computeAggregate(IMeasure measure,  Object existingValue, Object currentValue, Collection<IGenericDimension> dimensions, Collection<?> dimensionValues) {
		Object newValue = null;
		if (Utility.isByteArrayMeasure(measure))
		{
			ByteBuffer buf = measure.getBinaryFunction().computeVertical(Utility.byteArrayToByteBuffer((byte[])existingValue), Utility.byteArrayToByteBuffer((byte[])currentValue), null);
			newValue = Utility.byteBufferToByteArray(buf);
		}
		else 
		{
			if (existingValue == null) {
				return currentValue;
			}
			else if (currentValue == null) {
				return existingValue;
			}
			// The context passes the dimensions and their values and marks the merge as vertical.
			newValue = measure.getAggregationFunction().compute(
					((Double)existingValue).doubleValue(), ((Double)currentValue).doubleValue(), new AggregationContext(dimensionValues, dimensions, DataMergeType.VERTICAL, false));
		}
		return newValue;
	}

	/**
	 * Removing keys from the column map's key set drops those columns from the map. The measure
	 * tracking sets are reset to empty, so no measures remain listed afterwards.
	 */
	public void retainColumns(List<IGenericDimension> columns) {
		internalTable.getColumns().keySet().retainAll(columns);
		measureSet = new HashSet<IMeasure>();
		measuresPopulationStatusSet = new HashSet<IMeasure>();
	}
	
	/**
	 * Objects.equal treats two nulls as equal, so two tables with no sort settings can merge.
	 */
	private void validateSortProperties(AggregateTableData tableData) {
		isSorted = false;
		if(!Objects.equal(this.sortProperty, tableData.sortProperty)) {
			throw new RuntimeException("Error while merging data: " +
					"sort properties of this " + this.sortProperty +
					" is different from tableData " + tableData.sortProperty);
		}
		if(!Objects.equal(this.sortDirection, tableData.sortDirection)) {
			throw new RuntimeException("Error while merging data: " +
					"sort direction of this " + this.sortDirection +
					" is different from tableData " + tableData.sortDirection);
		}
	}

	@Override
	public Object getInitializedValue(IMeasure measure) {
		if(Utility.isDoubleDataType(measure))
			return measure.getAggregationFunction().init();
		else
		{
			ByteBuffer buf = measure.getBinaryFunction().init();
			return buf.array();
		}
	}
	
	/**
	 * Returns the sort-column value of the row at the given position in the sort order, doing a
	 * full sort first if needed; a top-k order counts as unsorted and is replaced.
	 */
	public Object getSortedValue(int index) {
		if(!isSorted)
			sort(-1, false);
		return internalTable.get(sortedRowIndex.get(index), sortProperty);
	}

	/**
	 * Keeps only the rows whose values in the filter dimensions exactly match one of the request's
	 * filter objects, using FilterObject equality through contains. The dimensions come from the
	 * first filter object, so the collection must not be empty, and every object should use the
	 * same dimensions.
	 */
	public void applyFastFilters(SubQueryFilter subQueryFilter) {
		Collection<FilterObject> filterCollection = subQueryFilter.getFilterRequest().getFilters();
		Set<IGenericDimension> filterDimensions = filterCollection.iterator().next().getSingleFilters().keySet();
		
		Set<Integer> rows = internalTable.rowKeySet();
		Iterator<Integer> rowIterator = rows.iterator();
		int removedRowsCount = 0;
		ArrayList<Integer> retainedRows = new ArrayList<Integer>();
		
		while(rowIterator.hasNext()) {
			Integer rowId = rowIterator.next();
			FilterObject filterObject = new FilterObject(); 
			Map<IGenericDimension, Collection<SingleFilter>> singleFilterMap = new HashMap<IGenericDimension, Collection<SingleFilter>>();
			for(IGenericDimension dimension:filterDimensions) {
				SingleFilter singleFilter = filterObject.new SingleFilter();
				// Values are cast to Integer to match the integer values that
				// createFilterMapFromColumns puts into filters.
				singleFilter.setValue((Integer)(internalTable.get(rowId, dimension)));
				singleFilter.setCondition(Condition.EQUAL);
				singleFilterMap.put(dimension, FilterObject.newSingleFilterCollection(singleFilter));
			}
			filterObject.setSingleFilters(singleFilterMap);
			if(filterCollection.contains(filterObject))
				retainedRows.add(rowId);
			else
				removedRowsCount++;
		}	
		internalTable.retainAll(retainedRows);
		// Copied first because the sort order may be unmodifiable; wrapping the retained rows in a
		// HashSet makes each lookup during retainAll take constant time.
		sortedRowIndex = new ArrayList<Integer>(sortedRowIndex);
		sortedRowIndex.retainAll(new HashSet<Integer>(retainedRows));
		setTotalNumberOfRows(getTotalNumberOfRows() - removedRowsCount);
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("AggregateTableData [isInvalidData=");
		builder.append(isInvalidData);
		builder.append(", isSorted=");
		builder.append(isSorted);
		builder.append(", sortDirection=");
		builder.append(getSortDirection());
		builder.append(", sortProperty=");
		builder.append(sortProperty);
		builder.append(", ");
		builder.append(super.toString());
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Fields are written as objects in a fixed order, followed by the parent's fields, and
	 * readExternal reads them back in the same order; the sort order is written as an Integer
	 * array.
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(sortProperty);
		out.writeObject(sortDirection);
		out.writeObject(sortedRowIndex.toArray(new Integer[0]));
		out.writeObject(isSorted);
		out.writeObject(isInvalidData);
		out.writeObject(totalRecordsAvailable);
		super.writeExternal(out);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		sortProperty = (ICubeProperty) in.readObject();
		sortDirection = (SortDirection)in.readObject();
		// readObject returns the boxed values written by writeExternal, so these casts match them.
		sortedRowIndex = Lists.newArrayList((Integer[])(in.readObject()));
		isSorted = (Boolean)in.readObject();
		isInvalidData = (Boolean)in.readObject();
		totalRecordsAvailable = (Integer)in.readObject();
		super.readExternal(in);
	}
	
	/**
	 * Compares row ids by their cached sort-column values, multiplied by +1 for ascending order
	 * and by -1 for descending order.
	 */
	private class CubePropertyComparator implements Comparator<Integer> {
		int comparatorMultiplicationFactor;
		Set<IGenericDimension> ignoredDimensionSet; 
		IExcludedDimensionValuesLoader excludedDimensionValuesLoader = ConfigFactory.getInstance().getBean(IExcludedDimensionValuesLoader.class);
		
		boolean needtoCheckIgnoredDimensions = true;
		/**
		 * Snapshot of the sort values by row id, taken at construction, so compare does no table
		 * lookup for the sort value.
		 */
		Map<Integer, Object> rowIndexToSortColumnValue;
		Comparator innerComparator = null;
		public CubePropertyComparator(Set<IGenericDimension> ignoredDimensionSet) {
			List<Object> sortColumn = internalTable.getColumns().get(sortProperty);
			rowIndexToSortColumnValue = new MemoryCompactIntObjectHashMap<Object>(internalTable.rowCount());
			for (Integer row : internalTable.rowKeySet()) {
				rowIndexToSortColumnValue.put(row, sortColumn.get(internalTable.getRow(row)));
			}
			this.ignoredDimensionSet = ignoredDimensionSet;
			// An empty ignored set skips the two lookups on every comparison.
			needtoCheckIgnoredDimensions = (ignoredDimensionSet.size() == 0) ? false : true;
			
			comparatorMultiplicationFactor = (getSortDirection() == SortDirection.ASC) ? 1 : -1;
			// Dimensions use their own comparator. Measures use a configured converter's
			// comparator when one is mapped, otherwise natural Double order, otherwise a
			// comparator that treats all values as equal.
			if (sortProperty instanceof IGenericDimension) {
				innerComparator = ((IGenericDimension) sortProperty).getComparator();
			}
			
			else if (sortProperty instanceof IMeasure){
				IGenericMeasureConvertor measureConvertor = null;
				IGenericConfig bean = ConfigFactory.getInstance().getBean(IGenericConfig.class);
				if ((measureConvertor = ((IGenericConfig)bean).getMeasureToGenericMeasureConvertorMap().get(
						sortProperty)) != null) {
					innerComparator = measureConvertor.getComparator();
				} else {
					if (Utility.isDoubleDataType((IMeasure)sortProperty)) {
						innerComparator = new Comparator<Double>() {
							@Override
							public int compare(Double o1, Double o2) {
								return o1.compareTo(o2);
							}
						
						};
					} else {
						// Non-double measures with no converter compare as equal, so only the
						// ignored-dimension rule orders them.
						innerComparator = new Comparator<Object>() {
							@Override
							public int compare(Object o1, Object o2) {
								return 0;
							}
						
						};
					}
				}
				
			} else {
				throw new IllegalStateException("Cannot sort , the columns are neither of Genric dimension or measure type");
			}
		
		}

		@Override
		public int compare(Integer r1, Integer r2) {
		
			// rows holding an ignored dimension value are ordered after all other rows
			if(needtoCheckIgnoredDimensions) {
				boolean ignoreRow1  = excludedDimensionValuesLoader.hasIgnoredDimension(internalTable, r1, ignoredDimensionSet);
				boolean ignoreRow2  = excludedDimensionValuesLoader.hasIgnoredDimension(internalTable, r2, ignoredDimensionSet);
				if (!ignoreRow1 && ignoreRow2) {
					return -1;
				}
				if (ignoreRow1 && !ignoreRow2) {
					return 1;
				}
			}	
			Object val1 = rowIndexToSortColumnValue.get(r1);
			Object val2 = rowIndexToSortColumnValue.get(r2);
			// Example with natural Double order, descending: values 3.0 and 5.0 give -1 times a
			// negative result, which is positive, so the row with 5.0 comes first.
			return comparatorMultiplicationFactor * innerComparator.compare(val1, val2);
		}
	}
	
	
}
