/*
 * Holds the engine's settings as constants, each keeping a file key and a string value that starts
 * as the default. The static block then reads rubix.properties and replaces the value of every
 * constant whose key the file contains. Each constructor registers its constant by key, so
 * getByKey can look it up. setValue changes a value at run time, writes it back to the file when
 * one was loaded, and notifies the observers registered on that constant. The typed getters parse
 * the current string on every call, so they always see the latest value.
 */
package com.welmerix.rubix.configuration;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The settings of the engine. Each constant holds a key and a default; a default is replaced when
 * rubix.properties contains that key. setValue changes a setting at run time, saves the file and
 * tells the constant's observers.
 */
public enum RubixProperties {
	// start and configuration
	Runmode("runmode", "file"),
	RESOLVER("resolver", "com.welmerix.rubix.configuration.RubixAppResolver"),
	SQLRESOLVER("sql.resolver", "com.welmerix.rubix.sql.configuration.RubixSqlResolver"),
	InstaCubeDefinitionPath("insta.cube.definition.path", "/testdata/cubedefinition.xml"),
	IgnoredDimensionListFile("ignored.dimension.list.file", "/ignoredDimensions.txt"),
	TimeZone("timezone", "UTC"),
	UserTimezone("user.timezone", "false"),
	UseRequestTZAggregation("use.request.tz.aggregation", "false"),
	TestEnvironment("test.environment", "false"),
	TestEnvironmentType("test.environment.type", "STREAMING"),
	XmlBasedStringIdMappingEnabled("xml.based.stringid.mapping.enabled", "false"),
	EncryptedDimensions("encrypted.dimensions", ""),
	EncryptedMeasures("encrypted.measures", ""),
	MaxLength("max.length", "1000"),
	NoOfDecimalPlacesForRoundingInStats("stats.decimal.places", "3"),
	startSqlServer("start.sql.server", "false"),
	SqlServerPort("sql.server.port", "9998"),
	SqlQueryEngine("sql.query.engine", "hive"),
	SqlQueryDefaultTimeout("sql.query.default.timeout", "300"),
	ReportFolder("report.folder", "reports"),

	// Insta, the data source
	DSAdaptor("dsadaptor", "com.welmerix.rubix.dao.OptimizedInstaAdapter"),
	PSHost("pshost", "localhost"),
	PSPort("psport", "11111"),
	ThriftKeepAlive("thrift.keepalive", "true"),
	InstaResponseTimeout("insta.response.timeout", "1"),
	IsInstaQueryRedirectEnabled("insta.query.redirect.enabled", "false"),
	InstaComboPoints("insta.combo.points", "12"),
	UseIdNameNoReserveAPI("use.idname.noreserve.api", "false"),
	DefaultBinSource("default.bin.source", "SERVICE_SE_BIN"),
	DefaultAggregationInterval("default.aggregation.interval", "-1"),
	DummyBinTime("dummy.bin.time", ""),
	GaugeCubeGranularity("gauge.cube.granularity", "300"),
	RuleTimeGranularity("rule.time.granularity", "3600"),
	UseBaseGran("use.base.gran", "false"),
	UseTopK("use.topk", "true"),
	GrowthEnabled("growth.enabled", "true"),
	AdapterMaxActive("adapter.maxactive", "25"),
	AdapterWhenExhaustedAction("adapter.whenexhaustedaction", "1"),
	AdapterMaxWait("adapter.maxwait", "-1"),
	AdapterMaxIdle("adapter.maxidle", "8"),
	AdapterMinIdle("adapter.minidle", "0"),
	AdapterTestOnBorrow("adapter.testonborrow", "false"),
	AdapterTestOnReturn("adapter.testonreturn", "false"),
	AdapterTimeBetweenEvictionRunsMillis("adapter.timebetweenevictionrunsmillis", "-1"),
	AdapterNumTestsPerEvictionRun("adapter.numtestsperevictionrun", "3"),
	AdapterMinEvictableIdleTimeMillis("adapter.minevictableidletimemillis", "1800000"),
	AdapterTestWhileIdle("adapter.testwhileidle", "false"),
	AdapterSoftMinEvictableIdleTimeMillis("adapter.softminevictableidletimemillis", "-1"),
	AdapterLifo("adapter.lifo", "true"),
	SchedulerInstaQueryfetchTaskRetryIntervalInMillis("scheduler.insta.query.retry.interval", "1000"),
	SchedulerInstaQueryfetchTaskNoOfRetries("scheduler.insta.query.retries", "3"),
	SchedulerExponentialBackoffFactor("scheduler.exponential.backoff.factor", "2"),
	UIInstaQueryfetchTaskRetryIntervalInMillis("ui.insta.query.retry.interval", "1000"),
	UIInstaQueryfetchTaskNoOfRetries("ui.insta.query.retries", "1"),
	UIExponentialBackoffFactor("ui.exponential.backoff.factor", "2"),

	// threads
	ThreadPoolSize("threadpool.size", "8"),
	AggregateThreadPoolSize("aggregate.threadpool.size", "8"),
	SortThreadPoolSize("sort.threadpool.size", "4"),
	TransformthreadPoolSize("transform.threadpool.size", "4"),
	RubixCacheDeserializingThread("cache.deserializing.threads", "4"),
	MERGER_MOVER_THREAD_COUNT("merger.mover.thread.count", "2"),

	// the cache
	CacheDiskStore("cache.diskstore", "rubixdata/diskstore"),
	CachePersistToDisk("cache.persistToDisk", "false"),
	CachePreloadEnabled("cache.preload.enabled", "false"),
	CacheDataTobeSaved("cache.data.tobesaved", "heap"),
	BinReplay("bin.replay", "false"),
	/**
	 * Entries are separated by ';' and each entry is a granularity and a count joined by ':';
	 * getStringArray(";") on this default yields "5m:288", "1h:168", "1d:62" and "1M:12".
	 */
	VariableRetentionMap("variable.retention.map", "5m:288;1h:168;1d:62;1M:12"),
	FlashVariableRetentionMap("flash.variable.retention.map", "5m:0;1h:0;1d:0;1M:0"),
	DiskRetentionPeriod("disk.retention.period", "5m:288;1h:168;1d:62;1M:12"),
	TimeseriesLevelMap("timeseries.level.map", "5m:288;1h:168;1d:62;1M:12"),
	DiskPersistGranularityRetentionCombinePoints("disk.persist.granularity.retention.combinepoints", "5m:12;1h:24;1d:1;1M:1"),
	PointRubixCacheDefaultEvictionPolicy("pointrubixcache.default.eviction.policy", "com.welmerix.rubix.cache.policy.PointRubixCacheVariableRetentionPolicy"),
	TreeRubixCacheDefaultEvictionPolicy("treerubixcache.default.eviction.policy", "com.welmerix.rubix.cache.policy.TreeRubixCacheVariableRetentionPolicy"),
	MemoryRetentionBuffer("memory.retention.buffer", "0"),
	SingleEntityEvictionThresholdCount("singleentity.eviction.threshold.count", "100000"),
	SingleEntityFlashEvictionThresholdCount("singleentity.flash.eviction.threshold.count", "0"),
	AllowedDimensionSetDifference("allowed.dimension.set.difference", "4"),
	AppendCacheIdentifierWhenPopulatingFromTimeseries("append.cacheidentifier.populating.from.timeseries", "false"),
	HasRubixCubesWithNoMeasures("has.rubixcubes.with.no.measures", "false"),
	EnableFilterCachingInRubixCache("enable.filter.caching", "true"),
	MaxFilterCombinationsToBeCached("max.filter.combinations.cached", "100"),
	MaxFilterSizeToBeCached("max.filter.size.cached", "100"),
	MaxDimSetAsFilter("max.dimset.as.filter", "100"),
	MAX_NO_OF_TS_LOAD_ON_EACH_PASS("max.ts.load.each.pass", "1000"),
	RRCacheConcurrencyLevel("rrcache.concurrency.level", "4"),
	RRCacheEvictionCount("rrcache.eviction.count", "100"),
	SubqueryLocalCacheConcurrencyLevel("subquery.local.cache.concurrency.level", "4"),
	SubqueryCacheSizeInLocalMode("subquery.cache.size.local", "100"),
	DataPrefetchScheduler("data.prefetch.scheduler", "false"),
	BinClassToBinSourceUpdaterCheckInterval("binclass.binsource.updater.check.interval", "300"),
	SchedulerQueryTimeout("scheduler.query.timeout", "3600000"),
	CheckSearchCubeTimeGran("check.searchcube.timegran", "true"),
	SearchPollingInterval("search.polling.interval", "300"),
	SearchMinimumGapInterval("search.minimum.gap.interval", "300"),

	// the cluster
	ClusterName("cluster.name", "rubix"),
	JConsoleRedirectPorts("jconsole.redirect.ports", "8443"),
	JGroupsConfigFile("jgroups.config.file", "jgroups-tcp.xml"),
	NODE_UNIQUE_IDENTIFIER("node.unique.identifier", "localhost"),
	MAX_CLUSTER_MEMBERS("max.cluster.members", "localhost"),
	MaxClusterSize("max.cluster.size", "1"),
	MinClusterSize("min.cluster.size", "1"),
	ForceRunInSingleMode("force.run.in.single.mode", "true"),
	NumOwners("num.owners", "1"),
	NumSegments("num.segments", "64"),
	ClusterRequestTimeout("cluster.request.timeout", "600000"),
	ClusterCheckInterval("cluster.check.interval", "10"),
	ClusterCheckCount("cluster.check.count", "6"),
	DistributionResponseDelayInterval("distribution.response.delay.interval", "5"),
	MemoryRebalancerBaseRatioDeviation("memory.rebalancer.base.ratio.deviation", "0.01"),
	DataSyncPolicy("data.sync.policy", "com.welmerix.rubix.cache.sync.DefaultSyncPolicy"),
	MaxNumberOfSegmentsToSyncInAThread("max.segments.sync.thread", "4"),
	MAX_SYNC_TASK("max.sync.task", "4"),
	SYNC_TASK_SCHEDULE_INTERVAL("sync.task.schedule.interval", "300"),
	SYNC_MANAGER_SHUTDOWN_WAIT_TIME("sync.manager.shutdown.wait.time", "60"),
	SYNC_USER("sync.user", "admin"),
	TUPLES_UPDATE_SCHEDULE_INTERVAL("tuples.update.schedule.interval", "300");

	/**
	 * Static fields are initialised after every constant has been constructed, so the constructor
	 * must not log; the static block below comes later in the source and can.
	 */
	private static Logger logger = LoggerFactory.getLogger(RubixProperties.class);

	/**
	 * Stays null when the file cannot be loaded, because the constructor throws before the
	 * assignment; setValue checks for that null and then skips saving.
	 */
	private static PropertiesConfiguration properties;

	/**
	 * Left without an initializer: the constants are built before the other static fields, and
	 * their constructor fills this map through getKey2Property.
	 */
	private static Map<String, RubixProperties> key2Property;

	static {
		// The enum constants already exist here, so values() is complete and each default can be
		// overridden in turn.
		try {
			properties = new PropertiesConfiguration("rubix.properties");
			for (RubixProperties property : RubixProperties.values()) {
				if (properties.containsKey(property.key)) {
					// Commons Configuration splits values on commas by default and getString
					// returns only the first element, so a comma-separated value comes through cut
					// short.
					property.value = properties.getString(property.key);
				}
			}
		} catch (ConfigurationException e) {
			// A missing file keeps every default.
			logger.info("rubix.properties could not be located, using default values");
		} finally {
			// Runs whether or not the file loaded; toString prints each entry as key=value, for
			// example runmode=file.
			logger.info("Using Rubix Properties {}", Arrays.toString(RubixProperties.values()));
		}
	}

	/**
	 * Observable.setChanged is protected, so it is opened here for setValue.
	 */
	public static class RPObservable extends Observable {
		@Override
		public void setChanged() {
			super.setChanged();
		}
	}

	/**
	 * The key is the name used in the file, not the constant's name.
	 */
	private String key;
	/**
	 * Holds the default until the static block or setValue replaces it.
	 */
	private String value;
	/**
	 * Each constant has its own observable, so an observer hears only about the setting it
	 * registered on.
	 */
	private RPObservable observables;

	private RubixProperties(String key, String value) {
		this.key = key;
		this.value = value;
		// If two constants had the same key, the one declared later would replace the earlier one
		// in the map.
		getKey2Property().put(key, this);
		observables = new RPObservable();
	}

	/**
	 * Creates the map lazily because it is first reached from the constructor, before any static
	 * field initialiser would run.
	 */
	private static Map<String, RubixProperties> getKey2Property() {
		if (key2Property == null) {
			key2Property = Maps.newHashMap();
		}
		return key2Property;
	}

	/**
	 * @return the constant of this key, or null for an unknown key
	 */
	public static RubixProperties getByKey(String key) {
		// Looks up by file key, so getByKey("psport") returns PSPort while getByKey("PSPort")
		// returns null.
		return key2Property.get(key);
	}

	public void addObserver(Observer o) {
		observables.addObserver(o);
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Sets the value, saves it to rubix.properties when the file was loaded, then tells the
	 * observers.
	 */
	public void setValue(String value) {
		// The new value is set before saving, so if saving fails the in-memory value has already
		// changed, the exception propagates and the observers are never notified.
		this.value = value;
		if (properties != null) {
			// Saving writes to the file the configuration was loaded from.
			properties.setProperty(key, value);
			try {
				properties.save();
			} catch (ConfigurationException e) {
				throw new IllegalStateException("Unable to save properties file", e);
			}
		}
		// notifyObservers does nothing unless setChanged was called first.
		observables.setChanged();
		// notifyObservers passes a null argument, so observers must call getValue themselves to
		// read the new setting.
		observables.notifyObservers();
	}

	public boolean getBooleanValue() {
		// Only "true", in any letter case, gives true; "yes", "1" or an empty value give false.
		return Boolean.parseBoolean(getValue());
	}

	public byte getByteValue() {
		// The value must fit in -128 to 127, otherwise parseByte throws NumberFormatException.
		return Byte.parseByte(getValue());
	}

	public int getIntValue() {
		// A non-numeric value throws NumberFormatException; a default such as "-1" for
		// AdapterMaxWait parses to -1.
		return Integer.parseInt(getValue());
	}

	public long getLongValue() {
		return Long.parseLong(getValue());
	}

	/**
	 * @return the value split at separator; an empty value gives no entries
	 */
	public String[] getStringArray(String separator) {
		// Without this check, "".split(",") would return one empty string, so an empty setting
		// such as EncryptedDimensions would look like a single blank entry.
		if (value == null || value.isEmpty()) {
			return new String[0];
		}
		// The separator is a regular expression, so "." or "|" have to be escaped; trailing empty
		// strings are dropped, so "a;b;" gives two entries.
		return value.split(separator);
	}

	@Override
	public String toString() {
		// This key=value form is what the startup log prints for every setting.
		return key + "=" + value;
	}
}
