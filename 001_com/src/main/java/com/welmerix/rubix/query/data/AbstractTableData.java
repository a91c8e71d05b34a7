/*
 * Holds a query result as a table whose rows are integer keys and whose columns are dimensions or
 * measures, and merges another such table into it. Rows are matched across tables by the list of
 * their dimension values, taken in getDimensions order, and dimensionToRowMap maps each such list
 * to a row number. Subclasses supply the initial value for a missing measure, the aggregation of
 * two matching cells, and how a transformed measure is written into a row. The addMapped methods
 * derive new columns from existing ones through transformers. writeExternal and readExternal move
 * the state in one fixed field order.
 */
package com.welmerix.rubix.query.data;

import com.google.common.base.Throwables;
import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.core.ICubeProperty;
import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.query.DataService;
import com.welmerix.rubix.query.IDimensionValueTransformer;
import com.welmerix.rubix.query.IGenericDimension;
import com.welmerix.rubix.query.IGenericMeasure;
import com.welmerix.rubix.query.IGenericMeasureConvertor;
import com.welmerix.rubix.query.IQueryRequest;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractTableData implements Externalizable {

	private static final long serialVersionUID = 1L;
	/**
	 * startTime and endTime are only printed by toString and carried through serialisation here.
	 */
	protected long startTime;
	protected long endTime;
	protected Table<Integer,ICubeProperty, Object > internalTable;
	protected TimeGranularity granularity;
	/**
	 * Null means uninitialised, a case mergeData handles separately; getMeasureSet creates an
	 * insertion-ordered set on first access.
	 */
	protected Set<IMeasure> measureSet;
	/**
	 * Measures that addMappedMeasures has already processed, so a repeated call skips them even
	 * when their column holds no cells.
	 */
	protected Set<IMeasure> measuresPopulationStatusSet = new HashSet<IMeasure>();
	
	
	/**
	 * Checks whether measure is already populated or  not.
	 * 
	 * @param measure
	 *            measure to check
	 * @return true, if measure is already populated.
	 */
	public boolean isMeasureAlreadyPopulated(final IMeasure measure) {

		return measuresPopulationStatusSet.contains(measure);
	}

	/**
	 * Add the measure in measurePopulationStatusSet.
	 * 
	 * @param measure
	 *            {@link IMeasure}
	 */
	public void setMeasurePopulated(final IMeasure measure) {

		measuresPopulationStatusSet.add(measure);
	}

	/**
	 * Key is the row's dimension values in getDimensions order. mergeData builds it only when it
	 * is empty, then extends it with each row it appends.
	 */
	protected Map<List<Object>, Integer> dimensionToRowMap = new HashMap<List<Object>, Integer>();
	/**
	 * Cached on the first getDimensions call and not rebuilt afterwards.
	 */
	protected List<IGenericDimension> dimensionsList;

	protected int totalNumberOfRows;
	protected String requestId = null;

	public static final Logger logger = LoggerFactory.getLogger(AbstractTableData.class);
	
	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public int getNumberOfRows() {
		if(internalTable != null) {
			// Counts distinct row keys; -1 signals that no table has been set.
			return internalTable.rowKeySet().size();
		}
		return -1;
	}

	public int getTotalNumberOfRows() {
		return totalNumberOfRows;
	}
	
	public Set<IMeasure> getMeasureSet(){
		if (measureSet == null) {
			measureSet = new LinkedHashSet<IMeasure>();
		}
		return measureSet;
	}

	public void setTotalNumberOfRows(int totalNumberOfRows) {
		this.totalNumberOfRows = totalNumberOfRows;
	}
	
	public Table<Integer, ICubeProperty, Object> getInternalTable() {
		return internalTable;
	}
	
	public void setInternalTable(
			Table<Integer, ICubeProperty, Object> internalTable) {
		this.internalTable = internalTable;
	}

	public TimeGranularity getTImeGranularity() {
		return granularity;
	}
	
	public abstract Object getInitializedValue(IMeasure measure);
	
	/**
	 * For each generic dimension, reads the column that dimensionsMap gives for its mapping
	 * dimension, converts each row's value and writes it as a new column. internalTable must be
	 * non-null. The transformer is initialised once per dimension, with no data service.
	 */
	public void addMappedDimension(Set<IGenericDimension> dimensions, Map<IDimension, IGenericDimension> dimensionsMap, IQueryRequest queryRequest) {

		for(IGenericDimension iGenericDimension: dimensions) {
			IDimensionValueTransformer transformer = iGenericDimension.getConverter().init(null, queryRequest, this);
			for(Integer rowKey: internalTable.rowKeySet()) {
				IDimension correspondingCachedDimension = iGenericDimension.getMappingDimension();
				Object val = internalTable.get(rowKey, dimensionsMap.get(correspondingCachedDimension));
				Object transformedValue = transformer.convertTo(val);
				internalTable.put(rowKey, iGenericDimension, transformedValue);
			}
		}
	}

	public void addMappedMeasures(Set<IMeasure> mesures, Map<IMeasure, IGenericMeasure> measureMap, DataService dataService, IQueryRequest queryRequest) {

		// Snapshot of the measure columns present before the loop; measures added inside the loop
		// are not in it.
		List<IMeasure> measureAlreadyAddedToTable = createMeasureList(internalTable.columnKeySet());
		for(IMeasure iMeasure: mesures) {
			if(measureAlreadyAddedToTable.contains(iMeasure) 
					|| isMeasureAlreadyPopulated(iMeasure) ) {
				continue;
			}

			IDimensionValueTransformer transformer = measureMap.get(iMeasure).getConvertor().init(dataService, queryRequest, this);
			IMeasure correspondingCachedMeasure = measureMap.get(iMeasure).getIntermediaryMeasure();
			// Marked before the rows are visited, so a measure counts as populated even when the
			// table has no rows.
			setMeasurePopulated(iMeasure);
			for(Integer rowKey: internalTable.rowKeySet()) {
				// With no intermediary measure, both the source value and the previous measure are
				// passed as null.
				addMeasure(iMeasure, transformer, rowKey, correspondingCachedMeasure == null ? null :internalTable.get(rowKey, correspondingCachedMeasure), correspondingCachedMeasure);
			}		
		}
	}

	/**
	 * Same flow as addMappedMeasures, except that it neither checks nor records population status,
	 * so only existing columns stop a repeat.
	 */
	public void addMappedMeasureConvertor(Set<IMeasure> mesures, Map<IMeasure, IGenericMeasureConvertor> measureMap, DataService dataService, IQueryRequest queryRequest) {

		List<IMeasure> measureAlreadyAddedToTable = createMeasureList(internalTable.columnKeySet());
		for(IMeasure iMeasure: mesures) {
			if(measureAlreadyAddedToTable.contains(iMeasure)) {
				continue;
			}
			IDimensionValueTransformer transformer = measureMap.get(iMeasure).getConvertor().init(dataService, queryRequest, this);
			IMeasure correspondingCachedMeasure = measureMap.get(iMeasure).getIntermediaryMeasure();
			for(Integer rowKey: internalTable.rowKeySet()) {
				addMeasure(iMeasure, transformer, rowKey, correspondingCachedMeasure == null ? null :internalTable.get(rowKey, correspondingCachedMeasure), correspondingCachedMeasure);
			}

		}
	}

	protected abstract void addMeasure(IMeasure iMeasure, IDimensionValueTransformer transformer, Integer rowKey, Object iMeasureValue, IMeasure prevMeadsure);
	
	/**
	 * Folds tableData into this table. The shortcut branches handle missing or empty tables. The
	 * full merge runs only when both tables have rows: matching rows are aggregated per measure,
	 * and unmatched rows are appended. tableData may be modified.
	 */
	public void mergeData(AbstractTableData tableData) {
		boolean isMergeCompleted = false;
		// nothing to merge if the other table is missing, uninitialised, or empty with the same measures
		if (tableData == null || (tableData.measureSet == null)
				|| (tableData.internalTable.isEmpty() && tableData.measureSet.equals(measureSet))) {
			isMergeCompleted = true;
		} else {

			// this table is uninitialised, or empty with the same measures: take over the other table
			if (measureSet == null || (internalTable.isEmpty() && measureSet.equals(tableData.measureSet))) {
				internalTable = tableData.internalTable;
				measureSet = tableData.measureSet;
				isMergeCompleted = true;
			}
			else if (tableData.internalTable.isEmpty() && internalTable.isEmpty()){
				measureSet.addAll(tableData.measureSet);
				isMergeCompleted = true;
			}
			else if (tableData.internalTable.isEmpty() || internalTable.isEmpty()){
				// keep the non-empty table as the current internalTable
				if (internalTable.isEmpty()) {
					// Swaps tables and measure sets so that this object holds the non-empty one;
					// the argument is left holding this object's former empty table.
					Table<Integer, ICubeProperty, Object> tempTable = tableData.internalTable;
					tableData.internalTable = internalTable;
					internalTable = tempTable;

					Set<IMeasure> tempMeasure = measureSet;
					measureSet = tableData.measureSet;
					tableData.measureSet = tempMeasure;
				}

				// add the missing measures with their initial value
				Set<IMeasure> diffBetweenMeasure = new LinkedHashSet<IMeasure>(tableData.measureSet);
				diffBetweenMeasure.removeAll(measureSet);

				for (IMeasure measure : diffBetweenMeasure) {

					for (Integer rowKeyInternal : internalTable.rowKeySet()) {
						internalTable.put(rowKeyInternal, measure, getInitializedValue(measure));
					}

					measureSet.add(measure);
				}

				isMergeCompleted = true;
			}
		}

		// Reached only when both tables are non-empty and both measure sets are non-null.
		if(!isMergeCompleted) {
			measureSet.addAll(tableData.measureSet);
			// Fixes the dimension list from this table's columns before any key is built.
			getDimensions();
			// Measures are found from the actual column keys, not from measureSet.
			List<IMeasure> tbl1MeasureList = createMeasureList(internalTable
					.columnKeySet());
			List<IMeasure> tbl2MeasureList = createMeasureList(tableData.internalTable
					.columnKeySet());
			Set<IMeasure> allMeasure = new HashSet<IMeasure>();
			allMeasure.addAll(tbl1MeasureList);
			allMeasure.addAll(tbl2MeasureList);

			if (dimensionToRowMap.isEmpty()) {
				createDimensionsToRowMap();
			}

			// Appended rows are numbered after the current highest; for example, with rows 0, 1
			// and 5 the first new row is 6.
			int rowNum = getHighestRowNum(internalTable.rowKeySet());
			rowNum++; // new row number to be added

			try {
				for (Integer rowKey : tableData.internalTable.rowKeySet()) {
					List<Object> key = createKey(tableData.internalTable,
							rowKey);
					Integer mappedRow = dimensionToRowMap.get(key);

					if (mappedRow != null) {
						// key is already present in this table
						for (IMeasure measure : allMeasure) {
							if (tbl1MeasureList.contains(measure)
									&& tbl2MeasureList.contains(measure)) {
								// table 1 and table2 both have that measure,
								// aggregate the values
								Object existingValue = internalTable.get(
										mappedRow, measure);
								Object currentValue = tableData.internalTable
										.get(rowKey, measure);
								// Aggregation rule comes from the subclass, which also receives
								// the dimensions and the row key.
								Object aggregateValue = computeAggregate(
										measure, existingValue, currentValue, getDimensions(), key);
								internalTable.put(mappedRow, measure,
										aggregateValue);
							} 
							else if (!tbl1MeasureList.contains(measure)) {
								// tbl1 doesn't have the measure, copy it from tbl2
								Object currentValue = tableData.internalTable
										.get(rowKey, measure);
								internalTable.put(mappedRow, measure,
										currentValue);
							}
						}
					}
					// new key will come only in tbl2 because dimension for which
					// no results came in tbl1
					else {
						// if the dimension is absent, add the row directly, No
						// need to check for aggregation among same dimensions
						for (ICubeProperty columnKey : tableData.internalTable
								.columnKeySet()) {
							// Unmatched row: every column of the other row is copied, then the
							// measures the other table lacks get their initial value.
							internalTable.put(rowNum, columnKey,
									tableData.internalTable.get(rowKey,
											columnKey));
						}
						for (IMeasure measure : allMeasure) {
							if (!tbl2MeasureList.contains(measure)) {
								// set default value
								internalTable.put(rowNum, measure,getInitializedValue(measure));
							}
						}
						// Registering the key means a later row of tableData with the same
						// dimension values aggregates into this new row.
						dimensionToRowMap.put(key, rowNum);
						rowNum++;
					}
				}
				// check the new measures added to set default value if columns
				// having no payload in tblData2
				for (ICubeProperty columnKey : tableData.internalTable
						.columnKeySet()) {
					if (columnKey instanceof IMeasure
							&& !tbl1MeasureList.contains(columnKey)) {
						IMeasure measure = (IMeasure) columnKey;
						for (Integer rowKeyInternal : internalTable.rowKeySet()) {
							if (internalTable.get(rowKeyInternal, measure) == null) {
								internalTable
										.put(rowKeyInternal,
												measure,getInitializedValue(measure));
							}
						}
					}
				}
			} catch (Exception e) {
				logger.error("Got error while mering tables {} and {}", this.toString(), tableData.toString());
				// Guava rethrows the exception unchanged if it is unchecked, otherwise wrapped in
				// a RuntimeException, so the merge aborts after logging.
				Throwables.propagate(e);
			} 
		}
	}
	
	/**
	 * Builds a new table holding only the requested dimension and measure columns, keeping the
	 * original row keys.
	 */
	public Table<Integer, ICubeProperty, Object>  getSubTableData(Collection<IGenericDimension> dimensions, Collection<IMeasure> measures) {
		Table<Integer, ICubeProperty, Object>  retTable = DenseTable.create(
				internalTable.rowCount(), dimensions.size() + measures.size(),
				internalTable.getColumns(), dimensions, measures);
		for (Integer rowKey : internalTable.rowKeySet()) {
			for (IGenericDimension d : dimensions) {
				retTable.put(rowKey, d, internalTable.get(rowKey, d));
			}
			for (IMeasure m : measures) {
				retTable.put(rowKey, m, internalTable.get(rowKey, m));
			}
		}
		return retTable;
	}
	
	
	protected abstract Object computeAggregate(IMeasure measure, Object existingValue, Object currentValue, Collection<IGenericDimension> dimensions, Collection<?> key);
	
	/**
	 * Returns -1 for an empty collection, so the caller's increment starts numbering at 0.
	 */
	private int getHighestRowNum(Collection<Integer> rowNums) {
		int highestRowNum = Integer.MIN_VALUE;
		for (Integer rowNum : rowNums) {
			if (rowNum > highestRowNum) {
				highestRowNum = rowNum;
			}
		}
		if (highestRowNum == Integer.MIN_VALUE) {
			return -1;
		}
		return highestRowNum;
	}

	private List<IGenericDimension> createDimensionList(
			Set<ICubeProperty> columns) {
		List<IGenericDimension> dimensionList = new ArrayList<IGenericDimension>();
		for (ICubeProperty column : columns) {
			if (column instanceof IGenericDimension) {
				dimensionList.add((IGenericDimension) column);
			}
		}
		return dimensionList;
	}

	private List<IMeasure> createMeasureList(Set<ICubeProperty> columns) {
		List<IMeasure> dimensionList = new ArrayList<IMeasure>();
		for (ICubeProperty column : columns) {
			if (column instanceof IMeasure) {
				dimensionList.add((IMeasure) column);
			}
		}
		return dimensionList;
	}

	private void createDimensionsToRowMap() {
		for (Integer rowKey : internalTable.rowKeySet()) {
			List<Object> key = createKey(internalTable, rowKey);
			dimensionToRowMap.put(key, rowKey);
		}
	}
	

	public List<Object> getDimensionValuesForRowKey(Integer row) {
		return createKey(internalTable, row);
	}
	
	/**
	 * Every row must hold a non-null value for every dimension in getDimensions, which come from
	 * this table; a row from the other table lacking one throws here and aborts the merge.
	 */
	private List<Object> createKey(Table<Integer, ICubeProperty, Object> table,	Integer row) {
		List<Object> key = new ArrayList<Object>();
		for (IGenericDimension dimension : getDimensions()) {
			Object val = table.get(row, dimension);
			if (val == null) {
				throw new RuntimeException(
						"Error while creating key: not all rows have same dimensions in AggregateTableData.internalTable for dimension"
								+ dimension
								+ " table "
								+ this.toString());
			} else {
				key.add(val);
			}
		}
		return key;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("AbstractTableData [totalNumberOfRows=");
		builder.append(totalNumberOfRows);
		builder.append(", startTime=");
		builder.append(startTime);
		builder.append(", endTime=");
		builder.append(endTime);
		builder.append(", getNumberOfRows=");
		builder.append(getNumberOfRows());
		builder.append(", internalTable=");
		builder.append(internalTable);
		builder.append("]");
		return builder.toString();
	}
	
	/**
	 * Must read in exactly the order and types writeExternal writes: the times and the row total
	 * as boxed objects, and granularity as a long code resolved through TimeGranularity.
	 */
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		startTime = (Long) in.readObject();
		endTime = (Long)in.readObject();
		internalTable = (Table<Integer, ICubeProperty, Object>) in.readObject();
		granularity = TimeGranularity.getTimeGranularity(in.readLong());
		measureSet = (Set<IMeasure>) in.readObject();
		measuresPopulationStatusSet = (Set<IMeasure>) in.readObject();
		dimensionToRowMap = (Map<List<Object>, Integer>) in.readObject();
		dimensionsList = (List<IGenericDimension>) in.readObject();
		totalNumberOfRows = (Integer) in.readObject();
		requestId = (String) in.readObject();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		
		out.writeObject(startTime);
		out.writeObject(endTime);
		out.writeObject(internalTable);
		// granularity must be set before writing, since its code is read directly.
		out.writeLong(granularity.getGranularity());
		out.writeObject(measureSet);
		out.writeObject(measuresPopulationStatusSet);
		out.writeObject(dimensionToRowMap);
		out.writeObject(dimensionsList);
		out.writeObject(totalNumberOfRows);
		out.writeObject(requestId);
	}

	/**
	 * Dimension columns added after the first call, for example by addMappedDimension, are not
	 * included in the cached list.
	 */
	public List<IGenericDimension> getDimensions() {	
		if (dimensionsList == null) {
			dimensionsList = createDimensionList( internalTable.columnKeySet());
		}
		return dimensionsList;
	}	
}
