/*
 * Exercises AggregateTableData filtering on small in-memory tables with no engine. table() builds
 * rows whose account column holds 11, 12, 13, and so on, with an optional DownloadVolumePercent
 * value. accounts() reads the account column back through convertToResponse in the table's current
 * order, so a test sorts first or sets a sort property before reading. The tests cover measure
 * filters, turning sub-query rows into a SubQueryFilter that is applied to an outer table (sorting
 * before or after the filter), Condition.getTuples on a nested index, and trimming with an offset.
 */
package com.welmerix.rubix.query.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welmerix.rubix.configuration.RubixGenericConfig;
import com.welmerix.rubix.configuration.RubixMeasure;
import com.welmerix.rubix.core.ICubeProperty;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.filter.FilterOperation;
import com.welmerix.rubix.parameters.FilterObject;
import com.welmerix.rubix.query.AggregateResultSet;
import com.welmerix.rubix.query.IGenericDimension;
import com.welmerix.rubix.query.SortDirection;
import com.welmerix.rubix.query.SubQueryFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/**
 * Filters on a result table: response filters on measure values (what DataService and the local
 * executor apply to the merged rows), and the dimension conditions of FilterObjects that a
 * sub-query's rows become and that restrict the outer query's rows.
 */
public class ResultFilterTest {

	/**
	 * Supplies the SERVICE_ACCOUNT_NAME dimension by name, the same lookup the converted requests
	 * use.
	 */
	private final RubixGenericConfig config = new RubixGenericConfig();
	private final IGenericDimension account = config.getNameToGenericDimensionMap().get("SERVICE_ACCOUNT_NAME");
	private final IMeasure volume = RubixMeasure.DownloadVolumePercent;

	/** Accounts 11, 12, 13, ... with the given measure values; null leaves the cell empty. */
	private AggregateTableData table(Double... values) {
		// Rows are keyed by their index; each row gets an account cell and, unless its value is
		// null, a measure cell.
		Table<Integer, ICubeProperty, Object> table = DenseTable.create();
		for (int row = 0; row < values.length; row++) {
			table.put(row, account, 11 + row);
			if (values[row] != null) {
				table.put(row, volume, values[row]);
			}
		}
		AggregateTableData tableData = new AggregateTableData();
		tableData.setInternalTable(table);
		// The row count the filters later reduce; it starts at the number of values, including
		// rows with no measure.
		tableData.setTotalNumberOfRows(values.length);
		return tableData;
	}

	private List<Object> accounts(AggregateTableData tableData) {
		List<Object> accounts = new ArrayList<Object>();
		// One dimension and one measure are asked for, so index 0 of each record is the account
		// id.
		for (AggregateResultSet resultSet : tableData.convertToResponse(Collections.singleton(account),
				Collections.singleton(volume)).getResults()) {
			accounts.add(resultSet.getRecord().get(0));
		}
		return accounts;
	}

	@Test
	public void responseFiltersKeepTheRowsEveryFilterPasses() {
		AggregateTableData tableData = table(12.5, 3.0, 8.0, null, 5.0);
		// Sorted first, as a merged result is before the filters run: the sorted index shrinks too.
		tableData.sort(-1, false);
		// Trace for values 12.5, 3.0, 8.0, null and 5.0 (accounts 11 to 15): 12.5 fails below 10,
		// 3.0 fails at least 5, 8.0 and 5.0 pass, and the empty cell is dropped. That leaves
		// accounts 13 and 15.
		tableData.applyMeasureFilter(Arrays.asList(new FilterOperation(volume, "GREATER_THAN_EQUAL", 5.0),
				new FilterOperation(volume, "LESS_THAN", 10.0)));

		// A row without the measure passes no filter; each dropped row is counted once.
		assertEquals(Arrays.<Object>asList(13, 15), accounts(tableData));
		// Three of five rows are dropped, so both the total and the current row count fall from 5
		// to 2.
		assertEquals(2, tableData.getTotalNumberOfRows());
		assertEquals(2, tableData.getNumberOfRows());
	}

	@Test
	public void subQueryRowsBecomeConditionsThatRestrictTheOuterRows() {
		AggregateTableData subQuery = table(12.5, 3.0, 8.0);
		subQuery.applyMeasureFilter(Arrays.asList(new FilterOperation(volume, "GREATER_THAN", 5.0)));
		Set<IGenericDimension> dimensions = new LinkedHashSet<IGenericDimension>(Collections.singleton(account));
		// Only 12.5 and 8.0 are above 5, so accounts 11 and 13 remain and each remaining row
		// becomes one FilterObject, two in all.
		SubQueryFilter filter = subQuery.createFilterMapFromColumns(dimensions);
		assertEquals(2, filter.getFilterRequest().getFilters().size());

		AggregateTableData outer = table(1.0, 2.0, 3.0, 4.0);
		// The filter is applied before sorting here; the later test applies it after sorting and
		// expects the same rows.
		outer.applyFastFilters(filter);
		outer.sort(-1, false);
		// The outer table holds accounts 11 to 14, and only the two accounts named by the
		// sub-query rows survive.
		assertEquals(Arrays.<Object>asList(11, 13), accounts(outer));
		assertEquals(2, outer.getTotalNumberOfRows());

		// A sub-query that leaves no rows gives the invalid filter that stops the outer query.
		AggregateTableData empty = table(1.0);
		empty.applyMeasureFilter(Arrays.asList(new FilterOperation(volume, "GREATER_THAN", 5.0)));
		// The single value 1.0 is not above 5, so the sub-query has no rows and its filter is
		// marked invalid.
		assertTrue(empty.createFilterMapFromColumns(dimensions).isInvalidFilter());
	}

	@Test
	public void conditionsPickTheTuplesOfAnIndex() {
		// value id -> segment -> tuple ids
		Map<Integer, Map<Integer, Set<Integer>>> index = new HashMap<Integer, Map<Integer, Set<Integer>>>();
		// Values 7 and 8 both have tuples in segment 0, and value 9 has tuples only in segment 1.
		index.put(7, Collections.singletonMap(0, (Set<Integer>) new LinkedHashSet<Integer>(Arrays.asList(1, 2))));
		index.put(8, Collections.singletonMap(0, (Set<Integer>) new LinkedHashSet<Integer>(Arrays.asList(3))));
		index.put(9, Collections.singletonMap(1, (Set<Integer>) new LinkedHashSet<Integer>(Arrays.asList(4))));

		// EQUAL returns the segment map of the given value itself.
		assertEquals(Collections.singletonMap(0, new LinkedHashSet<Integer>(Arrays.asList(1, 2))),
				FilterObject.Condition.EQUAL.getTuples(7, index));
		// NOT_EQUAL collects the tuples of every other value per segment: {3} from value 8 in
		// segment 0 and {4} from value 9 in segment 1.
		Map<Integer, Set<Integer>> others = FilterObject.Condition.NOT_EQUAL.getTuples(7, index);
		assertEquals(new LinkedHashSet<Integer>(Arrays.asList(3)), others.get(0));
		assertEquals(new LinkedHashSet<Integer>(Arrays.asList(4)), others.get(1));
		// A value missing from the index gives null for EQUAL, not an empty map.
		assertNull(FilterObject.Condition.EQUAL.getTuples(5, index));
	}

	@Test
	public void fastFiltersOnASortedTableLeaveOnlyTheKeptRowsInTheResponse() {
		AggregateTableData subQuery = table(12.5, 3.0, 8.0);
		subQuery.applyMeasureFilter(Arrays.asList(new FilterOperation(volume, "GREATER_THAN", 5.0)));
		SubQueryFilter filter = subQuery.createFilterMapFromColumns(
				new LinkedHashSet<IGenericDimension>(Collections.singleton(account)));

		AggregateTableData outer = table(1.0, 2.0, 3.0, 4.0);
		// Sorting first builds the sorted index, so this checks that the fast filter shrinks that
		// index along with the rows.
		outer.sort(-1, false);
		outer.applyFastFilters(filter);
		assertEquals(Arrays.<Object>asList(11, 13), accounts(outer));
	}

	@Test
	public void trimWithOffsetOnASubQueryDropsTheFirstRowsInSortOrder() {
		// Accounts 11, 12 and 13 hold 3.0, 12.5 and 8.0. Descending by volume the order is 12, 13,
		// 11, and an offset of 1 drops account 12. With -1 as the second argument, the remaining
		// two rows are all kept.
		AggregateTableData tableData = table(3.0, 12.5, 8.0);
		tableData.setSortProperty(volume);
		tableData.setSortDirection(SortDirection.DSC);
		tableData.trimRecords(1, -1, true);
		assertEquals(Arrays.<Object>asList(13, 11), accounts(tableData));
	}
}
