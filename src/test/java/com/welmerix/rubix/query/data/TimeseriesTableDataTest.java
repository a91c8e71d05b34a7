package com.welmerix.rubix.query.data;

import static org.junit.Assert.assertArrayEquals;

import com.welmerix.rubix.configuration.RubixDimension;
import com.welmerix.rubix.configuration.RubixGenericDimension;
import com.welmerix.rubix.configuration.RubixMeasure;
import com.welmerix.rubix.core.ICubeProperty;
import com.welmerix.rubix.query.IGenericDimension;

import netreflex.messages.StringNameType;

import org.junit.Test;

/**
 * The merge of the time series that the cluster's nodes answer for one row (DataService merges each
 * node's TimeseriesTableData): the values of an hour add up, and an hour a node has no record of
 * (UNKNOWN_MEASURE, -1) takes the other node's value.
 */
public class TimeseriesTableDataTest {

	private final IGenericDimension node = new RubixGenericDimension(RubixDimension.DEST_DELIVERY_NODE_ID, StringNameType.SNT_DELIVERY_NODE);

	/** Delivery node 1 with the hourly DownloadVolume given. */
	private TimeseriesTableData series(double... volume) {
		TimeseriesTableData table = new TimeseriesTableData();
		table.setSampleTimes(new long[volume.length]);
		Table<Integer, ICubeProperty, Object> internal = DenseTable.create(1, 2);
		internal.put(0, node, 1);
		internal.put(0, RubixMeasure.DownloadVolume, volume);
		table.setInternalTable(internal);
		table.getMeasureSet().add(RubixMeasure.DownloadVolume);
		return table;
	}

	@Test
	public void anHourOneNodeLacksTakesTheOtherNodesValue() {
		TimeseriesTableData merged = series(300, -1, 110, -1);
		merged.mergeData(series(-1, 40, 40, -1));
		assertArrayEquals(new double[] { 300, 40, 150, -1 }, (double[]) merged.getInternalTable().get(0, RubixMeasure.DownloadVolume), 0);
	}
}
