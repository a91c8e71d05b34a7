/*
 * Builds an IndexedTable whose records carry exactly the requested measures, taken from a source
 * Table. The measures' data type picks double or ByteBuffer storage, and the isAggregate flag
 * picks single aggregate values or per-record time series, giving four fill routines. Each routine
 * lays out one block of measureNames.size() slots per record, row after row. It copies source
 * measure i into slot measureIndexes[i] of that record's block, fills the remaining slots with
 * defaults, and asks the source table for a copy carrying the new values. getIndexedTableDimension
 * passes no indexes, so no source values are copied and every slot gets its default.
 */
package com.welmerix.rubix.workflow;

import com.welmerix.rubix.cds.ByteBuffer;
import com.welmerix.rubix.cds.Table;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.core.IRecord;
import com.welmerix.rubix.util.Utility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class IndexedTableFactory {
	
	public static IndexedTable getIndexedTable(Collection<IMeasure> measureNames, Table table, boolean isAggregate) {
		// Entry i of these indexes is used as the destination slot, within a record's block, for
		// that record's i-th measure value.
		int[] measureIndexes = Utility.getIndices(table.getMeasures(), measureNames);
		return _getIndexedTable(measureNames, table, isAggregate, measureIndexes);
	}

	private static IndexedTable _getIndexedTable(
			Collection<IMeasure> measureNames, Table table, boolean isAggregate,
			int[] measureIndexes) {
		boolean isDoubleDataType = Utility.isDoubleDataType(measureNames);
		
		Table expandedTable = null;
		if (isDoubleDataType) {
			if (isAggregate)
				expandedTable = putAggrDoubleMeasures(table, measureNames, measureIndexes);
			else
				expandedTable = putTSDoubleMeasures(table, measureNames, measureIndexes);
		} else {
			if (isAggregate)
				expandedTable = putAggrByteBufferMeasures(table, measureNames, measureIndexes);
			else
				expandedTable = putTSByteBufferMeasures(table, new ArrayList<IMeasure>(measureNames), measureIndexes);
		}
		
		IndexedTable indexedTable = new IndexedTable(expandedTable);
		return indexedTable;
	}
	
	public static IndexedTable getIndexedTableDimension(Collection<IMeasure> measureNames, Table table, boolean isAggregate) {
		int[] measureIndexes = new int[0];
		return _getIndexedTable(measureNames, table, isAggregate, measureIndexes);		
	}

	/**
	 * Put only requested measures..
	 */
	private static Table putAggrDoubleMeasures(Table table,
			Collection<IMeasure> measureNames, int[] measureIndexes) {
		
		Iterator<IRecord> itr = table.iterator(0, table.getNumberOfRecords());
		int ams = measureNames.size();
		// Example: 2 records and 3 requested measures give 6 slots. The second record's block
		// starts at 3, so with measureIndexes {2} its first value lands in slot 5. Slots that are
		// never written stay 0.0.
		double[] measures = new double[table.getNumberOfRecords() * ams];
		int index = 0;
		while (itr.hasNext()) {
			IRecord record = itr.next();
			for (int i = 0 ; i < measureIndexes.length; ++i) {
				measures[index + measureIndexes[i]] = record.getAggrMeasureValue(i);
			}
			
			index += ams;
		}
		
		return table.createCopyTable(measures, measureNames);
	}

	private static Table putAggrByteBufferMeasures(Table table,
			Collection<IMeasure> measureNames, int[] measureIndexes) {
		
		Iterator<IRecord> itr = table.iterator(0, table.getNumberOfRecords());
		int ams = measureNames.size();
		ByteBuffer[] measures = new ByteBuffer[table.getNumberOfRecords() * ams];
		// Every slot starts from its own measure's init value, so uncopied slots are
		// never null. With no measures the array is empty and the loop never runs.
		IMeasure[] measureArray = measureNames.toArray(new IMeasure[0]);
		for (int i = 0 ; i < measures.length; ++i) {
			// Slot i belongs to measure i % ams: with 3 measures, slot 7 is measure 1 of the third
			// record.
			measures[i] = measureArray[i % ams].getBinaryFunction().init();
		}
		int index = 0;
		while (itr.hasNext()) {
			IRecord record = itr.next();
			for (int i = 0 ; i < measureIndexes.length; ++i) {
				measures[index + measureIndexes[i]] = record.getBitArrayAggrMeasureValue(i);
			}
			
			index += ams;
		}
		
		return table.createCopyTable(measures, measureNames);
	}

	private static Table putTSDoubleMeasures(Table table,
			Collection<IMeasure> measureNames, int[] measureIndexes) {
		Iterator<IRecord> itr = table.iterator(0, table.getNumberOfRecords());
		int ams = measureNames.size();
		// Only the outer array is sized here; each slot later gets either the source series or a
		// new array.
		double[][] measures = new double[table.getNumberOfRecords() * ams][];
		int index = 0;
		while (itr.hasNext()) {
			IRecord record = itr.next();
			for (int i = 0 ; i < measureIndexes.length; ++i) {
				measures[index + measureIndexes[i]] = record.getMeasureValues(i);
			}
			
			// Fill measures not present in the source with zeroed series.
			for (int i = 0; i < ams; ++i) {
				if ( measures[index + i] == null ) {
					// The filler series has one entry per sample of the current record, so it
					// matches that record's length.
					measures[index + i] = new double[record.getNumberOfSamples()];
				}
			}
			index += ams;
		}
		
		return table.createCopyTable(null, measures, measureNames, null);
	}

	private static Table putTSByteBufferMeasures(Table table,
			List<IMeasure> measureNames, int[] measureIndexes) {
		Iterator<IRecord> itr = table.iterator(0, table.getNumberOfRecords());
		int ams = measureNames.size();
		ByteBuffer[][] measures = new ByteBuffer[table.getNumberOfRecords() * ams][];
		int index = 0;
		table.getNumberOfMeasures();
		while (itr.hasNext()) {
			IRecord record = itr.next();
			
			// Source series are copied only when the source table's own measures are not double
			// typed. Otherwise every slot falls through to the init-filled series below.
			if (!Utility.isDoubleDataType(table.getMeasures())) {
				for (int i = 0; i < measureIndexes.length; ++i) {
					measures[index + measureIndexes[i]] = record.getBitArrayMeasureValues(i);
				}
			}
			
			for (int i = 0; i < ams; ++i) {
				if ( measures[index + i] == null ) {
					int destIndex = index + i;
					// Each missing slot gets a fresh series with one entry per sample of the
					// record, each entry set to a new init value from that measure's binary
					// function.
					measures[destIndex] = new ByteBuffer[record.getNumberOfSamples()];
					int sampleTimes = record.getNumberOfSamples();
					for (int j = 0; j < sampleTimes; j++)
						measures[destIndex][j] = measureNames.get(i).getBinaryFunction().init();
				}
			}
			index += ams;
		}
		
		return table.createCopyTable(null, measures, measureNames, null);
	}
	
}
