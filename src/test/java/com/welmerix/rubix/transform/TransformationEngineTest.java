/*
 * Builds a raw table keyed by account and node and runs it through TransformationEngine for a cube
 * that keeps only the account dimension. The test checks that rows sharing an account are summed
 * measure by measure.
 */
package com.welmerix.rubix.transform;

import static insta.server.TestInsta.T0;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.welmerix.rubix.ProgramUnderTest;
import com.welmerix.rubix.cache.CacheType;
import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.cds.AggrTableImpl;
import com.welmerix.rubix.configuration.RubixCacheConstants;
import com.welmerix.rubix.configuration.RubixDimension;
import com.welmerix.rubix.configuration.RubixMeasure;
import com.welmerix.rubix.core.BasicCube;
import com.welmerix.rubix.core.ICube;
import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.util.Utility;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

/**
 * TransformationEngine of the running program: raw records per account and node grouped into the
 * aggregates of a cube that keeps accounts only.
 */
public class TransformationEngineTest {

	@Test
	public void transformGroupsRawRecordsIntoCubeAggregates() throws Exception {
		ProgramUnderTest.start();
		AggrTableImpl raw = new AggrTableImpl(Arrays.<IDimension> asList(RubixDimension.SERVICE_ACCOUNT_NAME, RubixDimension.DEST_DELIVERY_NODE_ID),
				Arrays.<IMeasure> asList(RubixMeasure.DownloadVolume, RubixMeasure.DownloadVolumePercent), TimeGranularity.HOUR, 5, T0, T0 + 3600);
		// Keys follow the table's dimension order (account, node), and values follow its measure
		// order (DownloadVolume, DownloadVolumePercent).
		raw.addAggregate(new int[] { 1, 1 }, new double[] { 100, 10 });
		raw.addAggregate(new int[] { 1, 2 }, new double[] { 50, 5 });
		raw.addAggregate(new int[] { 2, 1 }, new double[] { 200, 20 });
		raw.addAggregate(new int[] { 2, 2 }, new double[] { 80, 8 });
		raw.addAggregate(new int[] { 3, 1 }, new double[] { 40, 4 });
		// Only SERVICE_ACCOUNT_NAME is kept, so node 1 and node 2 of the same account fall into
		// one aggregate.
		ICube perAccount = new BasicCube(Utility.<IDimension> asLinkedHashSet(RubixDimension.SERVICE_ACCOUNT_NAME), Utility.<IDimension> asLinkedHashSet(),
				Utility.<IDimension> asLinkedHashSet(), TimeGranularity.HOUR, CacheType.ALL_AGGREGATE, RubixCacheConstants.GLOBAL,
				Utility.<IMeasure> asLinkedHashSet(RubixMeasure.DownloadVolume, RubixMeasure.DownloadVolumePercent));

		// Only one cube is passed in, so that cube's entry is the one read back. The third
		// argument is left null here.
		Map<ICube, AggregatedData> result = TransformationEngine.getInstance().transform(raw, Collections.singleton(perAccount), null);

		// Keys are collections of the kept dimension values, so a one-element List finds them by
		// equality.
		@SuppressWarnings("unchecked")
		Map<Collection<Integer>, double[]> aggregates = (Map<Collection<Integer>, double[]>) result.get(perAccount).getAggregate();
		assertEquals(3, aggregates.size());
		// Account 1 gives 100 + 50 = 150 and 10 + 5 = 15; account 2 gives 200 + 80 = 280 and 20 +
		// 8 = 28. Account 3 has one row and keeps 40 and 4. The zero delta asks for exact sums,
		// and the percent measure is added just like the volume.
		assertArrayEquals(new double[] { 150, 15 }, aggregates.get(Arrays.asList(1)), 0);
		assertArrayEquals(new double[] { 280, 28 }, aggregates.get(Arrays.asList(2)), 0);
		assertArrayEquals(new double[] { 40, 4 }, aggregates.get(Arrays.asList(3)), 0);
	}
}
