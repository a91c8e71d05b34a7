package com.welmerix.rubix.workflow;

import static insta.server.TestInsta.T0;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.common.collect.Lists;
import com.welmerix.rubix.ProgramUnderTest;
import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.cds.AbstractMetaTable;
import com.welmerix.rubix.configuration.BinSource;
import com.welmerix.rubix.configuration.ConfigFactory;
import com.welmerix.rubix.configuration.RubixAggregationPolicy;
import com.welmerix.rubix.configuration.RubixDimension;
import com.welmerix.rubix.configuration.RubixMeasure;
import com.welmerix.rubix.core.DynamicMeasure;
import com.welmerix.rubix.core.GrowthPolicy;
import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.core.IRecord;
import com.welmerix.rubix.processor.BusyHourProcessor;
import com.welmerix.rubix.processor.GrowthProcessor;
import com.welmerix.rubix.processor.Measure95PercentileProcessor;
import com.welmerix.rubix.processor.NPointAverageProcessor;
import com.welmerix.rubix.processor.UniqueCountProcessor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Flow.execute of the running program (its configured Flow, cubes and measure processor map) over the
 * records the Insta replacement serves: hourly DownloadVolume per account and node on 2013-01-01,
 * hours 0..5 (account 1: 150, 120, 90, -, 30, -; account 2: 200, 80, 60, -, -, 110; account 3: -, 40,
 * -, 70, -, -). The derived measures the application's map lacks are registered as an application
 * registers them.
 */
public class FlowTest {

	private static final int HOUR = 3600;

	private static final IMeasure VOLUME = RubixMeasure.DownloadVolume;
	private static final IMeasure BUSY_HOUR = new DynamicMeasure("BUSYHOUR(DownloadVolume)");
	private static final IMeasure BUSY_HOUR_TIME = new DynamicMeasure("BUSYHOURTIME(DownloadVolume)");
	private static final IMeasure P95 = new DynamicMeasure("P95(DownloadVolume)");
	private static final IMeasure NPOINT = new DynamicMeasure("NPOINT(DownloadVolume)");
	private static final IMeasure NODES = new DynamicMeasure("UNIQUE(DEST_DELIVERY_NODE_ID)");
	private static final IMeasure GROWTH = new DynamicMeasure("INTERVALGROWTH(DownloadVolume)");

	private static Flow flow;

	@BeforeClass
	public static void start() throws Exception {
		ProgramUnderTest.start();
		flow = ConfigFactory.getInstance().getBean(Flow.class);
		ICubeManager cubeManager = ConfigFactory.getInstance().getBean(ICubeManager.class);
		Map<IMeasure, IMeasureProcessor> processors = ((AbstractMeasureProcessorMap) flow.getMeasureProcessorMap()).measureProcessorMap_;
		IMeasureProcessor busyHour = new BusyHourProcessor(VOLUME, BUSY_HOUR, BUSY_HOUR_TIME);
		processors.put(BUSY_HOUR, busyHour);
		processors.put(BUSY_HOUR_TIME, busyHour);
		processors.put(P95, new Measure95PercentileProcessor(P95, VOLUME, cubeManager));
		processors.put(NPOINT, new NPointAverageProcessor(VOLUME, NPOINT, VOLUME, ReqParamKey.TIME_SERIES_AVERAGING_DIVISER, cubeManager,
				RubixAggregationPolicy.class));
		processors.put(NODES, new UniqueCountProcessor(NODES, RubixDimension.DEST_DELIVERY_NODE_ID, VOLUME));
		processors.put(GROWTH, new GrowthProcessor(GROWTH, VOLUME, GrowthPolicy.TIME_INTERVAL));
	}

	/** Per account, the values of each measure (one per sample, or the aggregate). */
	private static Map<Integer, Map<String, double[]>> execute(RequestDataType type, int fromHour, int toHour, Map<IKey, Object> params,
			IMeasure... measures) {
		Request request = new Request(Lists.<IDimension> newArrayList(RubixDimension.SERVICE_ACCOUNT_NAME), Lists.newArrayList(measures),
				null, (int) T0 + fromHour * HOUR, (int) T0 + toHour * HOUR, null, null, type, params, TimeGranularity.HOUR, BinSource.SE,
				false, null);
		request.setOutputTimeGranularity(TimeGranularity.HOUR);
		Response response = new Response();
		flow.execute(request, response);
		IndexedTable table = response.getTable();
		Map<Integer, Map<String, double[]>> rows = new TreeMap<Integer, Map<String, double[]>>();
		IRecord records = table.iterator(0, table.getNumberOfRecords());
		while (records.hasNext()) {
			IRecord record = records.next();
			Map<String, double[]> values = new HashMap<String, double[]>();
			for (IMeasure measure : table.getMeasures()) {
				int index = record.getIndexForMeasure(measure);
				// a bitmap measure is read as its count
				double aggregate = !type.isAggregate() ? 0 : measure.getBinaryFunction() != null
						? measure.getBinaryFunction().toDouble(record.getBitArrayAggrMeasureValue(index)) : record.getAggrMeasureValue(index);
				values.put(measure.getName(), type.isAggregate() ? new double[] { aggregate } : record.getMeasureValues(index));
			}
			values.put("time", toHours(record.getSampleTimes()));
			rows.put(record.getDimensionValue(RubixDimension.SERVICE_ACCOUNT_NAME), values);
		}
		return rows;
	}

	private static double[] toHours(long[] times) {
		double[] hours = new double[times.length];
		for (int i = 0; i < times.length; i++) {
			// hour-by-day samples are the hours of the day themselves
			hours[i] = times[i] < T0 ? times[i] : (times[i] - T0) / (double) HOUR;
		}
		return hours;
	}

	private static void assertColumn(Map<Integer, Map<String, double[]>> rows, String measure, double[]... perAccount) {
		assertEquals(perAccount.length, rows.size());
		for (int account = 1; account <= perAccount.length; account++) {
			assertArrayEquals(measure + " of account " + account + ": " + Arrays.toString(rows.get(account).get(measure)),
					perAccount[account - 1], rows.get(account).get(measure), 1e-6);
		}
	}

	private static double[] v(double... values) {
		return values;
	}

	/**
	 * Hours 2..5: sums, the hourly peak and trough, the share of the total, growth over hours
	 * -2..1, distinct nodes, and the 95th percentile of the previous month (December has no
	 * traffic, so it is 0).
	 */
	@Test
	public void aggregateAnswersBasicAndDerivedMeasures() {
		Map<Integer, Map<String, double[]>> rows = execute(RequestDataType.Aggregate, 2, 6, new HashMap<IKey, Object>(), VOLUME,
				new DynamicMeasure("MAX(DownloadVolume)"), new DynamicMeasure("MIN(DownloadVolume)"), new DynamicMeasure("PERCENT(DownloadVolume)"),
				GROWTH, NODES, P95);
		assertColumn(rows, "DownloadVolume", v(120), v(170), v(70));
		assertColumn(rows, "MAX(DownloadVolume)", v(90), v(110), v(70));
		assertColumn(rows, "MIN(DownloadVolume)", v(0), v(0), v(0));
		assertColumn(rows, "PERCENT(DownloadVolume)", v(120 * 100.0 / 360), v(170 * 100.0 / 360), v(70 * 100.0 / 360));
		assertColumn(rows, GROWTH.getName(), v((120 - 270) * 100.0 / 270), v((170 - 280) * 100.0 / 280), v((70 - 40) * 100.0 / 40));
		assertColumn(rows, NODES.getName(), v(2), v(2), v(1));
		assertColumn(rows, P95.getName(), v(0), v(0), v(0));
	}

	/** A copy of a result table keeps its own row keys: a row added to the copy is not found in the table. */
	@Test
	public void aRowAddedToACopyIsNotFoundInTheTable() {
		Request request = new Request(Lists.<IDimension> newArrayList(RubixDimension.SERVICE_ACCOUNT_NAME), Lists.newArrayList(VOLUME),
				null, (int) T0, (int) T0 + 6 * HOUR, null, null, RequestDataType.Aggregate, new HashMap<IKey, Object>(), TimeGranularity.HOUR,
				BinSource.SE, false, null);
		Response response = new Response();
		flow.execute(request, response);
		IndexedTable table = response.getTable();
		table.generateDimensionalKey();
		IndexedTable copy = (IndexedTable) table.createCopyTable(new double[table.getNumberOfRecords()], Arrays.asList(VOLUME));
		List<Integer> added = Arrays.asList(99);
		copy.getOrCreateRecord(((AbstractMetaTable) copy.getTable()).new EmptyAggrRecord(0, 0, added, null));
		assertEquals(table.getNumberOfRecords() + 1, copy.getNumberOfRecords());
		assertNull(table.getRecord(added));
	}

	/**
	 * Hours 0..1 of the unique subscribers, whose aggregate cube (non-subtractible) is held in a tree
	 * cache: each account's hourly bitmaps merged, then counted. A subscriber seen in both hours
	 * counts once: account 1 has 6 subscribers, account 2 has 5, account 3 has 2.
	 */
	@Test
	public void aggregateMergesUniqueSubscriberBitmaps() {
		Map<Integer, Map<String, double[]>> rows = execute(RequestDataType.Aggregate, 0, 2, new HashMap<IKey, Object>(),
				RubixMeasure.UniqueSubscribers);
		assertColumn(rows, "UniqueSubscribers", v(subscribers(6)), v(subscribers(5)), v(subscribers(2)));
	}

	/** The PCSA estimate of n subscribers that fall in n different bitmaps (linear counting). */
	private static double subscribers(int n) {
		return 1024 * Math.log(1024.0 / (1024 - n));
	}

	/**
	 * Time series: the hourly samples, the mean of the two hours before each one (from before the
	 * range where needed; -1 when neither has traffic), hour by day over two days (8 bits a byte,
	 * per day), and per day the busy hour with its time.
	 */
	@Test
	public void timeSeriesAnswersBasicAndDerivedMeasures() {
		Map<IKey, Object> twoPoints = new HashMap<IKey, Object>();
		twoPoints.put(ReqParamKey.TIME_SERIES_AVERAGING_DIVISER, 2);
		Map<Integer, Map<String, double[]>> rows = execute(RequestDataType.TimeSeries, 2, 6, twoPoints, VOLUME);
		assertColumn(rows, "time", v(2, 4), v(2, 5), v(3));
		assertColumn(rows, "DownloadVolume", v(90, 30), v(60, 110), v(70));

		rows = execute(RequestDataType.TimeSeries, 2, 6, twoPoints, VOLUME, NPOINT);
		assertColumn(rows, NPOINT.getName(), v((150 + 120) / 2.0, 90), v((200 + 80) / 2.0, -1), v(40));

		rows = execute(RequestDataType.TimeSeries, 0, 48, new HashMap<IKey, Object>(), VOLUME, new DynamicMeasure("HBD(DownloadVolume)"));
		assertColumn(rows, "time", v(0, 1, 2, 4), v(0, 1, 2, 5), v(1, 3));
		assertColumn(rows, "HBD(DownloadVolume)", v(600, 480, 360, 120), v(800, 320, 240, 440), v(160, 280));

		Map<IKey, Object> daily = new HashMap<IKey, Object>();
		daily.put(ReqParamKey.AGGREGATION_POLICY, 86400);
		rows = execute(RequestDataType.TimeSeries, 0, 24, daily, VOLUME, BUSY_HOUR, BUSY_HOUR_TIME);
		assertColumn(rows, "DownloadVolume", v(390), v(450), v(110));
		assertColumn(rows, BUSY_HOUR.getName(), v(150), v(200), v(70));
		assertColumn(rows, BUSY_HOUR_TIME.getName(), v(T0), v(T0), v(T0 + 3 * HOUR));
	}
}
