package com.welmerix.rubix.distributed.query;

import com.welmerix.rubix.query.data.AggregateTableData;

import java.io.Serializable;
import java.util.Map;

/**
 * Result of one task phase. Only the three-argument constructor sets stats and dimensionTable;
 * with the one-argument constructor both stay null, so callers outside phase 1 must not rely on
 * them.
 */
public class AggregateExecutorTaskResponse implements Serializable {

	private AggregateTableData tableData;
	private Map<Integer, Double> stats;
	private AggregateTableData dimensionTable;
	
	public AggregateExecutorTaskResponse(AggregateTableData tableData, AggregateTableData dimensionTable, Map<Integer, Double> stats) {
		this.tableData = tableData;
		this.dimensionTable = dimensionTable;
		this.stats = stats;
	}
	public AggregateExecutorTaskResponse(AggregateTableData tableData) {
		this.tableData = tableData;
	}
	
	/**
	 * @return the tableData
	 */
	public AggregateTableData getTableData() {
		return tableData;
	}
	/**
	 * @param tableData the tableData to set
	 */
	public void setTableData(AggregateTableData tableData) {
		this.tableData = tableData;
	}
	/**
	 * @return the stats
	 */
	public Map<Integer, Double> getStats() {
		return stats;
	}
	/**
	 * @param stats the stats to set
	 */
	public void setStats(Map<Integer, Double> stats) {
		this.stats = stats;
	}
	/**
	 * @return the dimensionTable
	 */
	public AggregateTableData getDimensionTable() {
		return dimensionTable;
	}
	/**
	 * @param dimensionTable the dimensionTable to set
	 */
	public void setDimensionTable(AggregateTableData dimensionTable) {
		this.dimensionTable = dimensionTable;
	}
}
