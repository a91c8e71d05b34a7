package com.welmerix.rubix.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welmerix.rubix.cds.Table;
import com.welmerix.rubix.configuration.ConfigFactory;
import com.welmerix.rubix.configuration.RubixDimension;
import com.welmerix.rubix.configuration.RubixMeasure;
import com.welmerix.rubix.configuration.RubixProperties;
import com.welmerix.rubix.core.BasicCube;
import com.welmerix.rubix.core.CacheIdentifier;
import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.core.IRecord;
import com.welmerix.rubix.core.Record;
import com.welmerix.rubix.disk.DiskCleanupTask;
import com.welmerix.rubix.disk.DiskDataReader;
import com.welmerix.rubix.disk.DiskFilesFormatChanger;
import com.welmerix.rubix.parameters.FilterRequest;
import com.welmerix.rubix.transform.AggregatedData;
import com.welmerix.rubix.transform.GroupAggregateDouble;
import com.welmerix.rubix.util.QueryOptionalParam;
import com.welmerix.rubix.workflow.RequestDataType;

import insta.server.InstaServer;
import insta.server.TestInsta;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The cube caches RubixCacheFactory makes hold what put gives them and answer tryGet, get and
 * getMissingRanges for a time range; with the disk store on, they persist and come back by
 * cachePreload. The last bin time of the point cache comes from the Insta replacement.
 */
public class CubeCacheTest {

	/** The first of the six hourly bins the Insta replacement holds. */
	static final long DAY = TestInsta.T0;
	static final long HOUR = 3600L;
	static final List<IDimension> DIMS = Arrays.<IDimension>asList(RubixDimension.SERVICE_ACCOUNT_NAME);
	static final List<IMeasure> MEASURES = Arrays.<IMeasure>asList(RubixMeasure.DownloadVolume);

	private static InstaServer insta;

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static String[] saved;
	private static String instaPort;

	/** Starts the Insta replacement and puts the disk store, persisting and preloading, in a folder. */
	@BeforeClass
	public static void startInstaAndDiskStore() throws Exception {
		// a program started by an earlier test of this JVM keeps its own Insta replacement afterwards
		instaPort = RubixProperties.PSPort.getValue();
		insta = TestInsta.start(TestInsta.DATA_FILE);
		// the configuration is up before any cache, as at start-up (its bins name the cubes' bin class)
		ConfigFactory.getInstance();
		saved = new String[] { RubixProperties.CacheDiskStore.getValue(), RubixProperties.CachePersistToDisk.getValue(),
				RubixProperties.CachePreloadEnabled.getValue() };
		// the store counts as mounted while its marker file is there
		new File(folder.newFolder(RubixProperties.ClusterName.getValue()), "disk_mounted").createNewFile();
		RubixProperties.CacheDiskStore.setValue(folder.getRoot().getAbsolutePath());
		RubixProperties.CachePersistToDisk.setValue("true");
		RubixProperties.CachePreloadEnabled.setValue("true");
	}

	@AfterClass
	public static void stopInstaAndDiskStore() {
		RubixProperties.CacheDiskStore.setValue(saved[0]);
		RubixProperties.CachePersistToDisk.setValue(saved[1]);
		RubixProperties.CachePreloadEnabled.setValue(saved[2]);
		insta.stop();
		RubixProperties.PSPort.setValue(instaPort);
	}

	/** A one-dimension, one-measure cube of the application's own dimension and measure. */
	static BasicCube cube(CacheType type) {
		return new BasicCube(new LinkedHashSet<IDimension>(DIMS), new LinkedHashSet<IDimension>(),
				new LinkedHashSet<IDimension>(), TimeGranularity.HOUR, type, null, new LinkedHashSet<IMeasure>(MEASURES));
	}

	static RubixCache cache(String name, CacheType type) {
		return RubixCacheFactory.getInstance(new CacheIdentifier().put(name, 1), TimeGranularity.HOUR, type,
				"SERVICE_SE_BIN", DIMS, MEASURES, false, true, cube(type));
	}

	/** Account 7's volume over [start, end), as the transform stage hands it to the point cache. */
	static AggregatedData aggregate(double volume) {
		GroupAggregateDouble data = new GroupAggregateDouble(cube(CacheType.ALL_AGGREGATE));
		Record record = new Record();
		record.putDimension(RubixDimension.SERVICE_ACCOUNT_NAME, 7);
		record.putMeasure(RubixMeasure.DownloadVolume, new double[] { volume });
		data.add(record);
		return data;
	}

	/** Account 7's hourly volumes from start, as the transform stage hands them to the tree cache. */
	static AggregatedData timeseries(long start, double... values) {
		final Map<Collection<Integer>, Map<Long, double[]>> series = new HashMap<Collection<Integer>, Map<Long, double[]>>();
		Map<Long, double[]> points = new HashMap<Long, double[]>();
		for (int i = 0; i < values.length; i++) {
			points.put(start + HOUR * i, new double[] { values[i] });
		}
		series.put(Arrays.asList(7), points);
		return new AggregatedData() {
			public Object getTimeseries() {
				return series;
			}

			public Object getAggregate() {
				return null;
			}

			public void add(IRecord record) {
			}
		};
	}

	/** Fills the cache as the Controller does on a miss: under the cache's mutex. */
	static boolean put(RubixCache cache, long start, long end, AggregatedData data) {
		cache.getCacheMutexLock().lock();
		try {
			return cache.put(new LinkedHashMap<IDimension, Integer>(), start, end, data, cache.getVersion(),
					new HashMap<Object, Object>(), new QueryOptionalParam(), -1);
		} finally {
			cache.getCacheMutexLock().unlock();
		}
	}

	static Map<Long, Intervals> missing(RubixCache cache, long start, long end, RequestDataType type) {
		return cache.getMissingRanges(new LinkedHashMap<IDimension, Integer>(), start, end, type,
				new QueryOptionalParam(), new HashMap<Object, Object>(), null);
	}

	static Table tryGet(RubixCache cache, long start, long end, RequestDataType type) {
		return cache.tryGet(new LinkedHashMap<IDimension, Integer>(), start, end, FilterRequest.newEmptyFilterRequest(), DIMS, MEASURES, type,
				new QueryOptionalParam(), new HashMap<Object, Object>());
	}

	/** The volume of the table's only record: its aggregate, or the sum of its time series. */
	static double volume(Table table) {
		assertEquals(1, table.getNumberOfRecords());
		IRecord record = table.iterator(0, 1).next();
		double sum = 0;
		for (double value : record.getMeasureValues(0)) {
			sum += value;
		}
		return sum;
	}

	@Test
	public void pointCacheAnswersAggregateOfWhatPutGave() {
		RubixCache cache = cache("pointCube", CacheType.ALL_AGGREGATE);
		assertTrue(cache instanceof PointRubixCache);
		assertEquals(1, missing(cache, DAY, DAY + 2 * HOUR, RequestDataType.Aggregate).size());
		assertNull(tryGet(cache, DAY, DAY + 2 * HOUR, RequestDataType.Aggregate));

		// filled hour by hour, each point holding the running total from the first
		assertTrue(put(cache, DAY, DAY + HOUR, aggregate(40)));
		assertTrue(put(cache, DAY + HOUR, DAY + 2 * HOUR, aggregate(25)));
		assertTrue(missing(cache, DAY, DAY + 2 * HOUR, RequestDataType.Aggregate).isEmpty());
		assertEquals(65, volume(tryGet(cache, DAY, DAY + 2 * HOUR, RequestDataType.Aggregate)), 0);
		assertEquals(25, volume(cache.get(new LinkedHashMap<IDimension, Integer>(), DAY + HOUR, DAY + 2 * HOUR,
				FilterRequest.newEmptyFilterRequest(), DIMS, MEASURES, RequestDataType.Aggregate,
				new QueryOptionalParam(), new HashMap<Object, Object>())), 0);
		assertEquals(1, missing(cache, DAY, DAY + 3 * HOUR, RequestDataType.Aggregate).size());
	}

	@Test
	public void treeCacheAnswersTimeSeriesAndMissingRanges() {
		RubixCache cache = cache("treeCube", CacheType.ALL_TREE);
		assertTrue(cache instanceof TreeRubixCache);
		assertTrue(put(cache, DAY, DAY + 3 * HOUR, timeseries(DAY, 1, 2, 3)));

		assertTrue(missing(cache, DAY, DAY + 3 * HOUR, RequestDataType.Aggregate).isEmpty());
		// two hours beyond what put gave are missing, at the default aggregation interval
		Intervals gaps = missing(cache, DAY, DAY + 5 * HOUR, RequestDataType.Aggregate).get(-1L);
		assertEquals(DAY + 3 * HOUR, ((Interval) gaps.getRanges().get(0)).getStartTime());
		assertEquals(DAY + 5 * HOUR, ((Interval) gaps.getRanges().get(0)).getEndTime());
		assertEquals(6, volume(tryGet(cache, DAY, DAY + 3 * HOUR, RequestDataType.Aggregate)), 0);
		assertEquals(5, volume(tryGet(cache, DAY + HOUR, DAY + 3 * HOUR, RequestDataType.TimeSeries)), 0);
		assertNull(tryGet(cache, DAY, DAY + 5 * HOUR, RequestDataType.TimeSeries));
	}

	@Test
	public void cachePersistsToDiskStoreAndPreloadsBack() throws Exception {
		RubixCache cache = cache("diskCube", CacheType.ALL_TREE);
		assertTrue(put(cache, DAY, DAY + 3 * HOUR, timeseries(DAY, 1, 2, 3)));
		CacheIdentifier id = cache.getCacheIdentifier();

		RubixCacheFactory.removeCache(id);
		RubixCacheFactory.cachePreload();
		RubixCache loaded = RubixCacheFactory.getExistingInstance(id);
		assertTrue(loaded != cache);
		assertEquals(6, volume(tryGet(loaded, DAY, DAY + 3 * HOUR, RequestDataType.Aggregate)), 0);
	}

	@Test
	public void diskToolsReadAndTruncateTheFilesACacheWrote() throws Exception {
		RubixCache cache = cache("toolsCube", CacheType.ALL_TREE);
		assertTrue(put(cache, DAY, DAY + 3 * HOUR, timeseries(DAY, 1, 2, 3)));
		File segment = new File(folder.getRoot(), RubixProperties.ClusterName.getValue() + "/" + RubixCache.LOCAL_SEGMENT_ID);
		File cacheDir = new File(segment, cache.getCacheIdentifier().toString());
		File data = new File(cacheDir, "3600_" + DAY + "_" + (DAY + 24 * HOUR));
		File text = folder.newFile();

		// the hour points of the day file, each with its offset and length
		DiskDataReader.main(new String[] { data.getPath(), text.getPath() });
		String dump = new String(Files.readAllBytes(text.toPath()), "ISO-8859-1");
		assertTrue(dump.startsWith(DAY + ""));
		assertTrue(dump.contains(">" + DAY) && dump.contains(">" + (DAY + HOUR)) && dump.contains(">" + (DAY + 2 * HOUR)));

		// the day file in a directory of the old naming (no persist_bin_timestamp.txt) becomes one
		// file per hour, named by its LevelTimestamp's start and end; the tool's main exits its JVM
		File old = folder.newFolder();
		Files.copy(data.toPath(), new File(old, data.getName()).toPath());
		Files.copy(new File(data.getPath() + "_Meta").toPath(), new File(old, data.getName() + "_Meta").toPath());
		List<String> command = new ArrayList<String>();
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		for (String argument : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
			if (argument.startsWith("--add-")) {
				command.add(argument);
			}
		}
		command.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), DiskFilesFormatChanger.class.getName(),
				old.getPath()));
		Process process = new ProcessBuilder(command).inheritIO().start();
		boolean exited = process.waitFor(60, TimeUnit.SECONDS);
		process.destroyForcibly();
		assertTrue(exited);
		Set<String> names = new TreeSet<String>(Arrays.asList("persist_bin_timestamp.txt"));
		for (long hour = DAY; hour < DAY + 3 * HOUR; hour += HOUR) {
			names.add("3600_" + hour + "_" + (hour + HOUR));
			names.add("3600_" + hour + "_" + (hour + HOUR) + "_Meta");
		}
		assertEquals(names, new TreeSet<String>(Arrays.asList(old.list())));

		// a metadata file cut short is left as it is, with all of its data file
		File damaged = folder.newFolder();
		File damagedData = new File(damaged, data.getName());
		File damagedMeta = new File(damaged, data.getName() + "_Meta");
		Files.copy(data.toPath(), damagedData.toPath());
		byte[] meta = Files.readAllBytes(new File(data.getPath() + "_Meta").toPath());
		Files.write(damagedMeta.toPath(), Arrays.copyOf(meta, meta.length - 3));
		DiskCleanupTask.main(new String[] { damaged.getPath(), String.valueOf(DAY + HOUR) });
		assertArrayEquals(Files.readAllBytes(data.toPath()), Files.readAllBytes(damagedData.toPath()));
		assertEquals(meta.length - 3, damagedMeta.length());

		// from the second hour on, the points are cut from the file
		DiskCleanupTask.main(new String[] { cacheDir.getPath(), String.valueOf(DAY + HOUR) });
		DiskDataReader.main(new String[] { data.getPath(), text.getPath() });
		dump = new String(Files.readAllBytes(text.toPath()), "ISO-8859-1");
		assertTrue(dump.contains(">" + DAY) && !dump.contains(">" + (DAY + HOUR)));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void monitorAndStatsBeansAnswerAboutTheLiveCaches() throws Exception {
		RubixCache cache = cache("monitoredCube", CacheType.ALL_TREE);
		assertTrue(put(cache, DAY, DAY + 2 * HOUR, timeseries(DAY, 4, 5)));
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		ObjectName monitor = new ObjectName("com.welmerix.rubix.cache:type=RubixCacheMonitorMBean");
		ObjectName treeStats = new ObjectName("com.welmerix.rubix.stats:type=cache,name=TreeRubixCacheStats");
		String name = cache.getCacheIdentifier().toString();

		Map<String, List<String>> stats = (Map<String, List<String>>) mbs.getAttribute(monitor, "Stats");
		assertEquals("1h:2", stats.get(name).get(1));
		Map<String, List<String>> keys = (Map<String, List<String>>) mbs.getAttribute(monitor, "AllKeys");
		assertEquals("1h=[" + DAY + ", " + (DAY + HOUR) + "]", keys.get(name).get(0));
		Map<String, Map<String, String>> timestamps = (Map<String, Map<String, String>>) mbs.getAttribute(monitor,
				"TimestampStats");
		assertEquals(2, timestamps.get(name).size());
		String dump = (String) mbs.invoke(monitor, "dumpRubixCache",
				new Object[] { "monitoredCube", "HOUR", "ALL_TREE", DAY, DAY + 2 * HOUR, "SERVICE_ACCOUNT_NAME", 7 },
				new String[] { "java.lang.String", "java.lang.String", "java.lang.String", "long", "long",
						"java.lang.String", "int" });
		// the dump is a csv file of the range's aggregate: account 7, volume 4 + 5
		File csv = new File(dump);
		assertTrue(new String(Files.readAllBytes(csv.toPath()), "UTF-8").contains("[9.0]"));
		csv.delete();

		String threshold = RubixProperties.SingleEntityEvictionThresholdCount.getValue();
		mbs.invoke(monitor, "setRubixProperties", new Object[] { "singleentity.eviction.threshold.count", "5" },
				new String[] { "java.lang.String", "java.lang.String" });
		assertEquals("5", ((Map<String, String>) mbs.getAttribute(monitor, "RubixProperties"))
				.get("singleentity.eviction.threshold.count"));
		RubixProperties.SingleEntityEvictionThresholdCount.setValue(threshold);

		// each tryGet of a tree cache is one query of its stats bean
		long queries = (Long) mbs.getAttribute(treeStats, "TotalQueryCount");
		tryGet(cache, DAY, DAY + 2 * HOUR, RequestDataType.Aggregate);
		tryGet(cache, DAY, DAY + 2 * HOUR, RequestDataType.TimeSeries);
		assertEquals(queries + 2, mbs.getAttribute(treeStats, "TotalQueryCount"));
	}
}
