/*
 * Runs the Insta adapter that BaseAdapter.borrowConnection hands out against a TestInsta server
 * started once for the class from TestInsta.DATA_FILE, and checks aggregates, time series,
 * dimension lists and bin times against that file's values. Every query spec comes from gmf, over
 * granularity SA_NODE and the 60min bin, which startInsta must register first. Each test borrows a
 * connection and returns it in finally. The retry test starts a second server on a file that does
 * not exist yet and fills that file after the first attempt.
 */
package com.welmerix.rubix.dao;

import static insta.server.TestInsta.T0;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welmerix.rubix.cache.Interval;
import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.cds.Table;
import com.welmerix.rubix.configuration.Bin;
import com.welmerix.rubix.configuration.Filter;
import com.welmerix.rubix.configuration.GMsFBs;
import com.welmerix.rubix.configuration.Granularity;
import com.welmerix.rubix.core.DynamicMeasure;
import com.welmerix.rubix.core.IAnnotator;
import com.welmerix.rubix.core.IBloomFilter;
import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.core.IRecord;
import com.welmerix.rubix.core.IRelationalDimension;
import com.welmerix.rubix.insta.InstaTaskExecutor;
import com.welmerix.rubix.util.PriorityCallable;

import insta.messages.DistributionInfo;
import insta.messages.HashRange;
import insta.messages.TupleVal;
import insta.server.InstaServer;
import insta.server.TestInsta;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import netreflex.messages.Service;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Insta adapter the engine borrows (DSAdaptor = OptimizedInstaAdapter) against the Insta
 * replacement serving its shipped data file.
 */
public class InstaAdapterTest {

	/**
	 * Seconds in an hour, since times here are in seconds: T0 + 6 * HOUR is six hours after T0.
	 */
	private static final long HOUR = 3600L;

	/** The dimensions of the data file's granularity SA_NODE. */
	enum Dim implements IDimension {
		/**
		 * Declared in the granularity's dimension order, because gmf passes Dim.values(); rows
		 * reads index 0, the account.
		 */
		SERVICE_ACCOUNT_NAME, DEST_DELIVERY_NODE_ID;

		public String getName() {
			return name();
		}

		public IAnnotator getAnnotator() {
			return null;
		}

		public IRelationalDimension getRelationalDimension() {
			return null;
		}

		public List<IBloomFilter> getBloomFilters() {
			return null;
		}
	}

	private static InstaServer server;
	private static final IMeasure VOLUME = new DynamicMeasure("DownloadVolume");
	private static final IMeasure PERCENT = new DynamicMeasure("DownloadVolumePercent");
	/**
	 * No hash ranges and no nodes, passed as the distribution of every aggregate and time-series
	 * query.
	 */
	private static final DistributionInfo NO_DISTRIBUTION = new DistributionInfo(new ArrayList<HashRange>(), new ArrayList<String>());

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startInsta() throws Exception {
		server = TestInsta.start(TestInsta.DATA_FILE);
		// Registers the 60min bin so that Bin.getBin("60min") in gmf finds it, which is why this
		// runs before any test.
		Bin.addBin(new Bin("60min", TimeGranularity.HOUR));
	}

	@AfterClass
	public static void stopInsta() {
		server.stop();
	}

	/**
	 * Builds the query spec: SA_NODE over both Dim values, the given measures in order, no filter,
	 * the 60min bin and SERVICE_SE_BIN.
	 */
	private static GMsFBs gmf(IMeasure... measures) {
		Granularity granularity = new Granularity("SA_NODE", Arrays.<IDimension>asList(Dim.values()));
		return new GMsFBs("SA_NODE_None", granularity, Arrays.asList(measures), Filter.NONE, Bin.getBin("60min"),
				Service.SERVICE_SE_BIN.name());
	}

	/** Each record of an aggregate table: its first dimension id mapped to its measure values. */
	private static Map<Integer, List<Double>> rows(Table table) {
		// Sorted by account id so that it prints in id order; a repeated id keeps only the last
		// record's values.
		Map<Integer, List<Double>> rows = new TreeMap<Integer, List<Double>>();
		IRecord records = table.iterator(0, table.getNumberOfRecords());
		while (records.hasNext()) {
			IRecord record = records.next();
			List<Double> values = new ArrayList<Double>();
			for (int m = 0; m < table.getNumberOfMeasures(); m++) {
				values.add(record.getAggrMeasureValue(m));
			}
			rows.put(record.getDimensionValue(0), values);
		}
		return rows;
	}

	@Test
	public void borrowedAdapterAnswersFromTheDataFile() {
		BaseAdapter adapter = BaseAdapter.borrowConnection();
		try {
			assertTrue(adapter instanceof OptimizedInstaAdapter);

			// Volume and percent per service account over the six hours of the data file.
			Table aggregate = adapter.getAggregate(gmf(VOLUME, PERCENT), T0, T0 + 6 * HOUR, new int[][] { { -1, -1 } },
					new int[] { 1, 0 }, NO_DISTRIBUTION, TimeGranularity.HOUR);
			Map<Integer, List<Double>> expected = new TreeMap<Integer, List<Double>>();
			expected.put(1, Arrays.asList(390.0, 39.0));
			expected.put(2, Arrays.asList(450.0, 45.0));
			expected.put(3, Arrays.asList(110.0, 11.0));
			assertEquals(expected, rows(aggregate));

			// One value per hour for account 1 over the first three hours.
			Table series = adapter.getTimeseries(gmf(VOLUME), T0, T0 + 3 * HOUR, new int[][] { { 1, -1 } },
					new int[] { 1, 0 }, NO_DISTRIBUTION, TimeGranularity.HOUR, 0, -1);
			assertEquals(1, series.getNumberOfRecords());
			IRecord record = series.iterator(0, 1).next();
			// One sample per hourly bin start; the window ends at T0 + 3 * HOUR, so no bin
			// starting there is included.
			assertEquals(Arrays.asList(T0, T0 + HOUR, T0 + 2 * HOUR), asList(record.getSampleTimes()));
			// The three hourly values sum to 360 of the 390 that account 1 has over all six hours.
			assertEquals(150.0, record.getMeasureValues(0)[0], 0);
			assertEquals(120.0, record.getMeasureValues(0)[1], 0);
			assertEquals(90.0, record.getMeasureValues(0)[2], 0);

			// Every (account, node) tuple of every bin time, pages joined.
			Table dimensions = adapter.getDimensionList(T0, T0 + 6 * HOUR, TimeGranularity.HOUR, gmf(VOLUME), new int[] { 1, 1 },
					"60min", null);
			// Eleven distinct (account, node) tuples across the six hourly bins.
			assertEquals(11, dimensions.getNumberOfRecords());

			Map<String, Map<Long, Interval>> binSources = adapter.getAllBinSourcesForBinClass("60min");
			Interval se = binSources.get("SERVICE_SE_BIN").get(-1L);
			assertEquals(T0, se.getStartTime());
			// The end is an hour past the last bin start: the last persisted bin starts at T0 + 5
			// * HOUR and runs to T0 + 6 * HOUR.
			assertEquals(T0 + 6 * HOUR, se.getEndTime());
			// SERVICE_DME_TREND_BIN holds only the bins starting at T0 + HOUR and T0 + 2 * HOUR.
			Interval dme = binSources.get("SERVICE_DME_TREND_BIN").get(-1L);
			assertEquals(T0 + HOUR, dme.getStartTime());
			assertEquals(T0 + 3 * HOUR, dme.getEndTime());

			assertEquals(T0, adapter.getFirstBinPersistedTime("60min", Service.SERVICE_SE_BIN));
			assertEquals(T0 + 5 * HOUR, adapter.getLastBinPersistedTime("60min", Service.SERVICE_SE_BIN));
			// A bin class with no persisted bins gives -1 rather than a time.
			assertEquals(-1, adapter.getFirstBinPersistedTime("5min", Service.SERVICE_SE_BIN));
		} finally {
			// Returned in finally so that a failed assertion does not leave the connection
			// borrowed.
			adapter.returnConnection();
		}
	}

	/**
	 * Boxes each time so that the list can equal an Arrays.asList of Longs; Arrays.asList on a
	 * long[] gives a one-element list holding the array.
	 */
	private static List<Long> asList(long[] times) {
		List<Long> list = new ArrayList<Long>();
		for (long time : times) {
			list.add(time);
		}
		return list;
	}

	/** Request filters: each map is an AND group, the groups are ORed. */
	@Test
	public void dimensionListKeepsTuplesMatchingAnyFilterGroup() {
		BaseAdapter adapter = BaseAdapter.borrowConnection();
		try {
			Map<IDimension, Integer> account2 = Collections.<IDimension, Integer>singletonMap(Dim.SERVICE_ACCOUNT_NAME, 2);
			Map<IDimension, Integer> node2 = Collections.<IDimension, Integer>singletonMap(Dim.DEST_DELIVERY_NODE_ID, 2);
			// Two groups, ORed: a tuple passes with account 2 or with node 2, which yields 7
			// tuples.
			Collection<Map<IDimension, Integer>> either = Arrays.asList(account2, node2);
			assertEquals(7, adapter.getDimensionList(T0, T0 + 6 * HOUR, TimeGranularity.HOUR, gmf(VOLUME), new int[] { 1, 1 },
					"60min", either).getNumberOfRecords());

			// Both dimensions in one map form a single AND group, so only tuples with account 1
			// and node 2 pass, 2 of them.
			Map<IDimension, Integer> account1AndNode2 = new HashMap<IDimension, Integer>();
			account1AndNode2.put(Dim.SERVICE_ACCOUNT_NAME, 1);
			account1AndNode2.put(Dim.DEST_DELIVERY_NODE_ID, 2);
			List<Map<IDimension, Integer>> both = Collections.singletonList(account1AndNode2);
			assertEquals(2, adapter.getDimensionList(T0, T0 + 6 * HOUR, TimeGranularity.HOUR, gmf(VOLUME), new int[] { 1, 1 },
					"60min", both).getNumberOfRecords());
		} finally {
			adapter.returnConnection();
		}
	}

	/**
	 * An Insta that has no bins yet refuses with a retry code (INST-1001); the executor waits and
	 * runs the task again, which succeeds once the data file is there.
	 */
	@Test
	public void executorRetriesATaskTheServerRefusedOnce() throws Exception {
		// The file is not created yet, so the server starts with no bins and refuses the first
		// request.
		final File dataFile = new File(folder.getRoot(), "bins.txt");
		InstaServer refusing = TestInsta.start(dataFile);
		// The cast is needed because getNewTupleListFromInsta is called on OptimizedInstaAdapter.
		final OptimizedInstaAdapter adapter = (OptimizedInstaAdapter) BaseAdapter.borrowConnection();
		try {
			final AtomicInteger attempts = new AtomicInteger();
			TupleVal tuples = InstaTaskExecutor.getInstance().executeTask(new PriorityCallable<TupleVal>(10, () -> {
				try {
					return adapter.getNewTupleListFromInsta(T0, "60min", "SA_NODE", Arrays.asList(1, 1));
				} finally {
					// Runs after the first attempt whether it returned or threw, and only then,
					// since Files.copy onto an existing file throws FileAlreadyExistsException.
					if (attempts.incrementAndGet() == 1) {
						Files.copy(TestInsta.DATA_FILE.toPath(), dataFile.toPath());
					}
				}
			}, adapter), 50, 3, 1, true);
			// One refused attempt, then one that succeeded.
			assertEquals(2, attempts.get());
			assertEquals(6, tuples.getTimeTupleList().size());
		} finally {
			adapter.returnConnection();
			refusing.stop();
			// After the refusing server stops, TestInsta.pointAt is given the class-wide server
			// that the other tests query.
			TestInsta.pointAt(server);
		}
	}
}
