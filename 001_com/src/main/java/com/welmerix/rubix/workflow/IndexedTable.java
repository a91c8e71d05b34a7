/*
 * Wraps a Table and adds a lookup from a record's dimension values to its row index, plus a set of
 * measures flagged as populated. Every Table method delegates to the wrapped table. The lookup map
 * is built lazily on the first keyed lookup or add by scanning all rows once, and addRecord keeps
 * it in step by writing the new row's key after appending. Each createCopyTable variant wraps the
 * copied table in a new IndexedTable and gives it a copy of the current map, or null when the map
 * was never built.
 */
package com.welmerix.rubix.workflow;

import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.cds.ByteBuffer;
import com.welmerix.rubix.cds.Table;
import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.core.IRecord;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class IndexedTable implements Table {

	static final float DEFAULT_LOAD_FACTOR = 0.75f;
	 
	/**
	 * Key is the collection of dimension values a record returns; value is its row index. It stays
	 * null until generateDimensionalKey runs, and it is volatile so the null checks outside the
	 * synchronized method see the fully built map published by the single assignment there.
	 */
	private volatile Map<Collection<Integer>, Integer> map = null;
	
	private Table table;
	/**
	 * Measures flagged through setMeasurePopulated. It starts empty here and in every copy, since
	 * copies go through the constructor.
	 */
	private Set<IMeasure> measuresPopulationStatusSet;
	
	public boolean isMeasureAlreadyPopulated(IMeasure measure){
		return measuresPopulationStatusSet.contains(measure);
	}
	
	public void setMeasurePopulated(IMeasure measure){
		measuresPopulationStatusSet.add(measure);
	}

	public IndexedTable(Table table) {
		this.table = table;
		measuresPopulationStatusSet = new HashSet<IMeasure>();
	}

	public Table getTable() {
		return table;
	}
	
	/**
	 * Synchronized with a null check so concurrent first callers build the map only once. The map
	 * is filled in a local and assigned only when complete. When two rows share the same dimension
	 * values, the later row's index wins.
	 */
	public synchronized void generateDimensionalKey() {
		if (map != null) {
			return;
		}
		
		// Presizes so all rows fit under the load factor: 300 records give 300 / 0.75 = 400,
		// HashMap rounds this up to 512 with a threshold of 384, so no rehash happens during the
		// scan.
		int size = (int) (table.getNumberOfRecords() / DEFAULT_LOAD_FACTOR);
		Map<Collection<Integer>, Integer> newMap = new HashMap<Collection<Integer>, Integer>(size, DEFAULT_LOAD_FACTOR);
		Iterator<IRecord> itr = table.iterator(0, table.getNumberOfRecords());
		int index = 0;
		while (itr.hasNext()) {
			IRecord rec = itr.next();
			newMap.put(rec.getDimensionValues(), index++);
		}
		map = newMap;
	}

	public IRecord getRecord(int index) {
		// The wrapped table's iterator over [index, index + 1) is advanced once to reach that
		// single row.
		return iterator(index, index + 1).next();
	}

	public IRecord getRecord(Collection<Integer> iDs) {
		if (map == null) {
			generateDimensionalKey(); //Hit performance here
		}

		// Returns null when no row has exactly these dimension values; matching uses the
		// collection's own equals and hashCode.
		Integer index = map.get(iDs);
		if (index == null) {
			return null;
		}
		
		return iterator(index, index + 1).next();
	}

	public IRecord getOrCreateRecord(IRecord srcRecord) {
		if (map == null) {
			generateDimensionalKey();
		}

		Integer index = map.get(srcRecord.getDimensionValues());
		// Appends the source record only when its dimension values are not yet indexed, so
		// repeated calls with the same key return the same row.
		if (index == null) {
			index = addRecord(srcRecord);
		}
		
		return iterator(index, index + 1).next();

	}

	public int addRecord(IRecord srcRecord) {
		if (map == null) {
			generateDimensionalKey();
		}

		// The wrapped table picks the row index. The key is recorded afterwards so later lookups
		// of these dimension values reach the new row, replacing any earlier entry for the same
		// key.
		int index = table.addRecord(srcRecord);
		map.put(srcRecord.getDimensionValues(), index);
		return index;
	}
	
	@Override
	public TimeGranularity getDataTimeGranularity() {
		return table.getDataTimeGranularity();
	}

	@Override
	public IRecord iterator(int start, int end) {
		return table.iterator(start, end);
	}

	@Override
	public int getNumberOfRecords() {
		return table.getNumberOfRecords();
	}

	@Override
	public long getStartTime() {
		return table.getStartTime();
	}

	@Override
	public long getEndTime() {
		return table.getEndTime();
	}

	@Override
	public int getNumberOfDimensions() {
		return table.getNumberOfDimensions();
	}

	@Override
	public int getNumberOfMeasures() {
		return table.getNumberOfMeasures();
	}

	@Override
	public Collection<IDimension> getDimensions() {
		return table.getDimensions();
	}

	@Override
	public Collection<IMeasure> getMeasures() {
		return table.getMeasures();
	}

	@Override
	public Integer getIndexForDimension(IDimension dimension) {
		return table.getIndexForDimension(dimension);
	}

	@Override
	public Integer getIndexForMeasure(IMeasure measure) {
		return table.getIndexForMeasure(measure);
	}

	@Override
	public String dump(String additionalInfo) {
		return table.dump(additionalInfo);
	}

	@Override
	public Table getAggregatedTable() {
		return table.getAggregatedTable();
	}

	@Override
	public Map<IDimension, Integer> getFilterMap() {
		return table.getFilterMap();
	}

	@Override
	public IndexedTable createCopyTable(long[][] sampleTimes, double[][] measures,
			Collection<IMeasure> dstMeasureNames, TimeGranularity timeGranularity) {
		
		// The copy takes a copy of this key map rather than rebuilding it, so it relies on the new
		// table keeping the same row order. Keys added later to either table stay in that table.
		IndexedTable it = new IndexedTable(table.createCopyTable(sampleTimes, measures,
				dstMeasureNames, timeGranularity));
		it.map = copyOfMap();
		return it;
	}

	@Override
	public IndexedTable createCopyTable(long[][] sampleTimes, ByteBuffer[][] measures,
			Collection<IMeasure> dstMeasureNames, TimeGranularity timeGranularity) {
		
		IndexedTable it = new IndexedTable(table.createCopyTable(sampleTimes, measures,
				dstMeasureNames, timeGranularity));
		it.map = copyOfMap();
		return it;
	}

	@Override
	public Table createCopyTable(double[] measures, Collection<IMeasure> dstMeasureNames) {
		
		// As with the other copies, the populated-measure set is not carried over and starts
		// empty.
		IndexedTable it = new IndexedTable(table.createCopyTable(measures, dstMeasureNames));
		it.map = copyOfMap();
		return it;
	}

	@Override
	public Table createCopyTable(ByteBuffer[] measures, Collection<IMeasure> dstMeasureNames) {
		
		IndexedTable it = new IndexedTable(table.createCopyTable(measures, dstMeasureNames));
		it.map = copyOfMap();
		return it;
	}

	private Map<Collection<Integer>, Integer> copyOfMap() {
		// Reads the volatile field once so the null check and the copy see the same map; the
		// returned HashMap is separate from this table's map.
		Map<Collection<Integer>, Integer> current = map;
		return current == null ? null : new HashMap<Collection<Integer>, Integer>(current);
	}

	@Override
	public String toString() {
		return "IndexedTable [map=" + map + ", table=" + table + "]";
	}

	@Override
	public void setEndTime(long endTime) {
		table.setEndTime(endTime);
	}

	@Override
	public void setStartTime(long startTime) {
		table.setStartTime(startTime);
	}

	@Override
	public boolean isAggregate() {
		return table.isAggregate();
	}
}
