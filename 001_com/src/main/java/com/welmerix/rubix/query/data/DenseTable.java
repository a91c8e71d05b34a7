/*
 * Stores a table as one value list per column key, plus a map from each row key to its position in
 * those lists, so a cell is found by looking up the row's index and then reading that slot of the
 * column's list. Rows get indices in the order put first sees them. put creates columns lazily and
 * pads them with nulls, so a column added late can still be written at a high index. retainAll
 * rebuilds both maps to a chosen row order. writeExternal and readExternal store the two maps in
 * the same sequence and treat row keys as ints.
 */
package com.welmerix.rubix.query.data;

import com.google.common.base.Function;
import com.google.inject.internal.Lists;
import com.welmerix.rubix.configuration.RubixProperties;
import com.welmerix.rubix.util.Utility;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DenseTable<R,C,V> implements Table<R,C,V> {

	private static final long serialVersionUID = 1L;
	/**
	 * Maps a column key to its values, where position i holds the value for the row whose index in
	 * table is i.
	 */
	private Map<C, List<V>> columns;
	/**
	 * Maps a row key to its position in every column list; indices run from 0 in the order rows
	 * were first put.
	 */
	private Map<R, Integer> table;
	/**
	 * Sizing hint for new column lists; put uses the larger of this and the current row count.
	 */
	private int expectedRowCount;

	public Map<C,List<V>> getColumns() {
		return columns;
	}

	public DenseTable() {
	}
	
	/**
	 * The two maps are new, but the column lists inside them are the same objects, so a later put
	 * on either table writes into lists the other one also reads.
	 */
	public Table<R, C, V> copy(){
		 Map<C, List<V>> columns = new HashMap<C, List<V>>(this.columns);
		 Map<R, Integer> table = new HashMap<R, Integer>(this.table);
		 DenseTable<R,C,V> result = new DenseTable<R, C, V>();
		 result.columns = columns;
		 result.table = table;
		 result.expectedRowCount = expectedRowCount;
		 return result;
	}

	DenseTable(int rowsCount,int columnsCount) {
		this.columns = new HashMap<C, List<V>>(columnsCount);
		this.table = new HashMap<R, Integer>(rowsCount);
		this.expectedRowCount = rowsCount;
	}

	DenseTable(int rowsCount,int columnsCount, Map<C, List<V>> columns, Collection<? extends C> dimensions, Collection<? extends C> measures) {
		// With no expected rows, the given columns are adopted as they are, keeping only keys
		// found among the dimensions or measures; otherwise the columns argument is not used and
		// the table starts with no columns.
		if(rowsCount == 0) {
			this.columns = new HashMap<C, List<V>>();
			for(Map.Entry<C, List<V>> column:columns.entrySet()){
				if (dimensions.contains(column.getKey()) || measures.contains(column.getKey())) {
					this.columns.put(column.getKey(), column.getValue());
				} else {
					continue;
				}
			}
		} else {
			this.columns = new HashMap<C, List<V>>(columnsCount);
		}
		this.table = new HashMap<R, Integer>(rowsCount);
		this.expectedRowCount = rowsCount;
	}

	public static <R,C,V> DenseTable<R,C,V> create() {
		return create(10);
	}

	public static <R,C,V> DenseTable<R,C,V> create(int rowsCount) {
		return create(rowsCount,10);
	}
	
	public static <R,C,V> DenseTable<R,C,V> create(int rowsCount,int columnCount) {
		return new DenseTable<R, C, V>(rowsCount,columnCount);
	}
	
	public static <R,C,V> DenseTable<R,C,V> create(int rowsCount, int columnCount, Map<C, List<V>> columns, Collection<? extends C> dimensions, Collection<? extends C> measures) {
		return new DenseTable<R, C, V>(rowsCount,columnCount, columns, dimensions, measures);
	}

	public boolean contains(Object rowKey, Object columnKey){
		if(containsRow(rowKey) && containsColumn(columnKey))
			return true;
		return false;
	}

	@Override
	public boolean containsRow(Object rowKey){
		return table.containsKey(rowKey);
	}

	@Override
	public boolean containsColumn(Object columnKey){
		return columns.containsKey(columnKey);
	}
	
	/**
	 * Both keys must be present: a missing column gives a null list and a missing row a null
	 * index, and either one throws NullPointerException.
	 */
	public V get(Object rowKey, Object columnKey){
		return columns.get(columnKey).get(table.get(rowKey));
	}

	public Integer getRow(Object rowKey) {
		return table.get(rowKey);
	}

	public boolean isEmpty(){
		return table.isEmpty();
	}

	public int rowCount() {
		return table.size();
	}

	/**
	 * Only the row map is emptied; columns and their lists remain, so later puts reuse indices
	 * from 0 and overwrite the old slots.
	 */
	public void clear(){
		table.clear();
	}

	public V put(R rowKey, C columnKey, V value){

		Integer index = table.get(rowKey);
		if(index == null) {
			// A new row takes the next index, which is the current row count; for example, the
			// third distinct row key gets index 2.
			index = table.size();
			table.put(rowKey, index);
		}
		List<V> columnValues = columns.get(columnKey);
		if (columnValues == null){
			int rowCount = rowCount();
			int initialCapacity = rowCount > expectedRowCount ? rowCount : expectedRowCount;
			columnValues = Utility.newInitializedArrayList(initialCapacity);
			columns.put(columnKey, columnValues);
		}
		// Pads the column with nulls up to and including index, so a short column can still take
		// the write; for example, size 2 and index 4 adds three nulls.
		if(index >= columnValues.size()) {
			for(int i = columnValues.size(); i <= index; i++) {
				columnValues.add(null);
			}
		}
		// Returns the value that was in the slot before the write, which is null for a new cell.
		V returnVal = columnValues.get(index);
		columnValues.set(index, value);
		return returnVal;
	}

	public Set<R> rowKeySet(){
		return Collections.unmodifiableSet(table.keySet());
	}

	public Set<C> columnKeySet(){
		return Collections.unmodifiableSet(columns.keySet());
	}

	@Override
	public String toString() {
		final int maxLen = RubixProperties.MaxLength.getIntValue();
		StringBuilder builder = new StringBuilder();
		builder.append("DenseTable [columns=");
		builder.append(Utility.toString(columns, maxLen, new Function<Collection<V>, String>() {
			@Override
			public String apply(Collection<V> input) {
				return Utility.toString(input, maxLen);
			}
		}));
		builder.append(", table=");
		builder.append(Utility.toString(table, maxLen));
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Rows become indices 0 to n-1 in list order, for example [r5, r2] maps r5 to 0 and r2 to 1,
	 * and every column is copied into that order; each listed row must already exist, or unboxing
	 * its null index throws.
	 */
	public void retainAll(ArrayList<R> rows) {
		Map<R, Integer> newTable = new HashMap<R, Integer>(rows.size());
		for (int i = 0; i < rows.size(); i++) {
			newTable.put(rows.get(i), i);
		}

		Map<C, List<V>> newColumns = new HashMap<C, List<V>>();
		for (C key: this.columns.keySet()) {
			List<V> columnValues = this.columns.get(key);
			List<V> newColumnValues = Utility.newInitializedArrayList(rows.size());

			for (int i = 0; i < rows.size(); i++) {
				V v = columnValues.get(table.get(rows.get(i)));
				newColumnValues.set(i, v);
			}
			newColumns.put(key, newColumnValues);
		}
		this.table = newTable;
		this.columns = newColumns;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {

		// The write order here must match readExternal: the row hint, then each column as a key
		// and a value array, then the row entries.
		out.writeInt(expectedRowCount);

		out.writeInt(columns.size());
		for (Map.Entry<C, List<V>> entry: this.columns.entrySet()) {
			out.writeObject(entry.getKey());
			List<V> value = entry.getValue();
			out.writeObject(value.toArray());
		}

		out.writeInt(table.size());
		for (Map.Entry<R, Integer> entry: this.table.entrySet()) {
			// write key as int instead of object
			out.writeInt((Integer) entry.getKey());
			out.writeInt(entry.getValue());
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		this.expectedRowCount = in.readInt();

		int columnCount = in.readInt();
		this.columns = new HashMap<C, List<V>>();
		for (int i = 0; i < columnCount; i++) {
			// Each column comes back as a new list built from the stored array, so its length is
			// the size the list had when it was written.
			columns.put((C)in.readObject(), (List<V>) Lists.newArrayList((V[]) in.readObject()));
		}

		int tableSize = in.readInt();
		// A capacity of tableSize / 0.75 + 1 lets the default 0.75 load factor hold every entry
		// without rehashing; for example, 300 rows gives 401.
		this.table = new HashMap<R, Integer>((int) ((tableSize / .75) + 1));
		for (int i = 0; i < tableSize; i++) {
			// read Integer key as int
			table.put((R) Integer.valueOf(in.readInt()), in.readInt());
		}
	}
}
