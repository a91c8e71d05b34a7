package com.welmerix.rubix.query.data;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A two-key table of values: a row key and a column key name each cell. {@link DenseTable} stores
 * it by column.
 */
public interface Table<R, C, V> extends Externalizable {

	public V get(Object rowKey, Object columnKey);

	public V put(R rowKey, C columnKey, V value);

	public boolean contains(Object rowKey, Object columnKey);

	public boolean containsRow(Object rowKey);

	public boolean containsColumn(Object columnKey);

	public Set<R> rowKeySet();

	public Set<C> columnKeySet();

	public int rowCount();

	public boolean isEmpty();

	public void clear();

	public Table<R, C, V> copy();

	/**
	 * @return each column's values by row position
	 */
	public Map<C, List<V>> getColumns();

	/**
	 * @return the position at which the row is stored, or null when there is no such row
	 */
	public Integer getRow(Object rowKey);

	/**
	 * Keeps only the given rows, in the given order.
	 */
	public void retainAll(ArrayList<R> rows);
}
