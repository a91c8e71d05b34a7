/*
 * Exposes Rubix cache statistics, keys, locks and properties, along with operations that dump,
 * clear and flush caches, through the RubixCacheMonitorMBean interface. Each public method builds
 * a JoinPoint from a static part that initJoinPoints creates once. It packs this, its arguments
 * and that join point into a state array and hands the matching closure to
 * Logger.aspectOf().interfaces, returning the result where the method has one. Each closure's run
 * calls a static Body method, and that method does the actual work. dumpRubixCacheBody and
 * clearCacheBody pass their RubixCacheFactory.getInstance lookup through a closure and traceInput
 * in the same way.
 */
package com.welmerix.rubix.cache;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.welmerix.rubix.aspectj.Logger;
import com.welmerix.rubix.cache.lock.RubixLock;
import com.welmerix.rubix.configuration.GenericIdNameBiMap;
import com.welmerix.rubix.configuration.RubixProperties;
import com.welmerix.rubix.core.CacheIdentifier;
import com.welmerix.rubix.core.ICube;
import com.welmerix.rubix.disk.RubixDiskStoreFacade;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

public class RubixCacheMonitor implements RubixCacheMonitorMBean {

	/**
	 * There is one static part for each of the twelve public methods and one for each of the two
	 * getInstance lookups. initJoinPoints assigns them all once, in the static initializer, and
	 * after that they are only read.
	 */
	private static JoinPoint.StaticPart getStatsJp;
	private static JoinPoint.StaticPart getAllKeysJp;
	private static JoinPoint.StaticPart getRubixLocksJp;
	private static JoinPoint.StaticPart getCacheSegmentsSizeJp;
	private static JoinPoint.StaticPart getTimestampStatsJp;
	private static JoinPoint.StaticPart getTreeCacheStatsJp;
	private static JoinPoint.StaticPart getNameIdMapSizeJp;
	private static JoinPoint.StaticPart getRubixPropertiesJp;
	private static JoinPoint.StaticPart setRubixPropertiesJp;
	/**
	 * This is a method-call static part for the getInstance lookup in dumpRubixCacheBody, not an
	 * execution of a method of this class.
	 */
	private static JoinPoint.StaticPart getInstanceDumpJp;
	private static JoinPoint.StaticPart dumpRubixCacheJp;
	/**
	 * This is the matching method-call static part for the getInstance lookup in clearCacheBody.
	 */
	private static JoinPoint.StaticPart getInstanceClearJp;
	private static JoinPoint.StaticPart clearCacheJp;
	private static JoinPoint.StaticPart flushAllCacheToDiskJp;

	static {
		// Must finish before any public method runs, because Factory.makeJP reads these static
		// parts.
		initJoinPoints();
	}

	/**
	 * Passes this as both the executing object and the target, with no arguments. The value from
	 * interfaces is cast to the map type, so any other type fails with ClassCastException.
	 */
	@Override
	public Map<String, ArrayList<String>> getStats() {
		try {
			JoinPoint thisJoinPoint = Factory.makeJP(getStatsJp, this, this);
			Object[] state = new Object[] { this, thisJoinPoint };
			return (Map<String, ArrayList<String>>) Logger.aspectOf().interfaces(
					new RubixCacheMonitor$GetStatsClosure(state).linkClosureAndJoinPoint(69648));
		} catch (Throwable thrown) {
			// rethrow throws the original throwable itself, so this throw is never reached. It
			// only ends the path so that the method compiles.
			throw rethrow(thrown);
		}
	}

	/**
	 * Follows the same flow as getStats. Every public method passes the same flag value to
	 * linkClosureAndJoinPoint, and the two getInstance lookups pass a different one.
	 */
	@Override
	public Map<String, List<String>> getAllKeys() {
		try {
			JoinPoint thisJoinPoint = Factory.makeJP(getAllKeysJp, this, this);
			Object[] state = new Object[] { this, thisJoinPoint };
			return (Map<String, List<String>>) Logger.aspectOf().interfaces(
					new RubixCacheMonitor$GetAllKeysClosure(state).linkClosureAndJoinPoint(69648));
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	@Override
	public ArrayList<String> getRubixLocks() {
		try {
			JoinPoint thisJoinPoint = Factory.makeJP(getRubixLocksJp, this, this);
			Object[] state = new Object[] { this, thisJoinPoint };
			return (ArrayList<String>) Logger.aspectOf().interfaces(
					new RubixCacheMonitor$GetRubixLocksClosure(state).linkClosureAndJoinPoint(69648));
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * In Memory Cache Segment Size
	 */
	@Override
	public Map<String, Map<String, String>> getCacheSegmentsSize() {
		try {
			JoinPoint thisJoinPoint = Factory.makeJP(getCacheSegmentsSizeJp, this, this);
			Object[] state = new Object[] { this, thisJoinPoint };
			return (Map<String, Map<String, String>>) Logger.aspectOf().interfaces(
					new RubixCacheMonitor$GetCacheSegmentsSizeClosure(state).linkClosureAndJoinPoint(69648));
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * TimeStamp Cache statistics
	 */
	@Override
	public Map<String, Map<String, String>> getTimestampStats() {
		try {
			JoinPoint thisJoinPoint = Factory.makeJP(getTimestampStatsJp, this, this);
			Object[] state = new Object[] { this, thisJoinPoint };
			return (Map<String, Map<String, String>>) Logger.aspectOf().interfaces(
					new RubixCacheMonitor$GetTimestampStatsClosure(state).linkClosureAndJoinPoint(69648));
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * Rubix Cache Tree statistics
	 */
	@Override
	public Map<String, Map<String, String>> getTreeCacheStats() {
		try {
			JoinPoint thisJoinPoint = Factory.makeJP(getTreeCacheStatsJp, this, this);
			Object[] state = new Object[] { this, thisJoinPoint };
			return (Map<String, Map<String, String>>) Logger.aspectOf().interfaces(
					new RubixCacheMonitor$GetTreeCacheStatsClosure(state).linkClosureAndJoinPoint(69648));
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * Rubix name-id map size
	 */
	@Override
	public String getNameIdMapSize() {
		try {
			JoinPoint thisJoinPoint = Factory.makeJP(getNameIdMapSizeJp, this, this);
			Object[] state = new Object[] { this, thisJoinPoint };
			return (String) Logger.aspectOf().interfaces(
					new RubixCacheMonitor$GetNameIdMapSizeClosure(state).linkClosureAndJoinPoint(69648));
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * Get Rubix current properties
	 */
	@Override
	public Map<String, String> getRubixProperties() {
		try {
			JoinPoint thisJoinPoint = Factory.makeJP(getRubixPropertiesJp, this, this);
			Object[] state = new Object[] { this, thisJoinPoint };
			return (Map<String, String>) Logger.aspectOf().interfaces(
					new RubixCacheMonitor$GetRubixPropertiesClosure(state).linkClosureAndJoinPoint(69648));
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	@Override
	public void setRubixProperties(String name, String value) {
		try {
			// Unlike the methods with no arguments, the join point carries name and value, and
			// state repeats them after this.
			JoinPoint thisJoinPoint = Factory.makeJP(setRubixPropertiesJp, this, this, name, value);
			Object[] state = new Object[] { this, name, value, thisJoinPoint };
			Logger.aspectOf().interfaces(
					new RubixCacheMonitor$SetRubixPropertiesClosure(state).linkClosureAndJoinPoint(69648));
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	@Override
	public String dumpRubixCache(String cacheName, String granularity, String cacheType, long startTime, long endTime, String dimensionName, int dimensionValue) {
		try {
			// The primitives are boxed with Conversions because join point arguments and closure
			// state are Object arrays. The boxing is done again separately for state.
			Object[] args = new Object[] { cacheName, granularity, cacheType, Conversions.longObject(startTime),
					Conversions.longObject(endTime), dimensionName, Conversions.intObject(dimensionValue) };
			JoinPoint thisJoinPoint = Factory.makeJP(dumpRubixCacheJp, this, this, args);
			// The layout is the monitor, then the seven arguments, then the join point, which is
			// the order DumpRubixCacheClosure.run unpacks by index.
			Object[] state = new Object[] { this, cacheName, granularity, cacheType, Conversions.longObject(startTime),
					Conversions.longObject(endTime), dimensionName, Conversions.intObject(dimensionValue), thisJoinPoint };
			return (String) Logger.aspectOf().interfaces(
					new RubixCacheMonitor$DumpRubixCacheClosure(state).linkClosureAndJoinPoint(69648));
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	@Override
	public void clearCache(String name, String granularity, String cacheType, String binSource) {
		try {
			// Here binSource comes from the caller, whereas dumpRubixCacheBody uses
			// RubixProperties.DefaultBinSource.
			Object[] args = new Object[] { name, granularity, cacheType, binSource };
			JoinPoint thisJoinPoint = Factory.makeJP(clearCacheJp, this, this, args);
			Object[] state = new Object[] { this, name, granularity, cacheType, binSource, thisJoinPoint };
			Logger.aspectOf().interfaces(
					new RubixCacheMonitor$ClearCacheClosure(state).linkClosureAndJoinPoint(69648));
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	@Override
	public void flushAllCacheToDisk() {
		try {
			// Takes no arguments, and all locking and disk writing happens inside
			// flushAllCacheToDiskBody.
			JoinPoint thisJoinPoint = Factory.makeJP(flushAllCacheToDiskJp, this, this);
			Object[] state = new Object[] { this, thisJoinPoint };
			Logger.aspectOf().interfaces(
					new RubixCacheMonitor$FlushAllCacheToDiskClosure(state).linkClosureAndJoinPoint(69648));
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * Copies RubixCacheFactory.statsMap into a new LinkedHashMap and turns every stat object into
	 * its toString, keeping the source map's key order. For example, "hits" -> [3, 0.5] becomes
	 * "hits" -> ["3", "0.5"]. A null element in a list throws NullPointerException.
	 */
	static final Map<String, ArrayList<String>> getStatsBody(RubixCacheMonitor monitor, JoinPoint thisJoinPoint) {
		LinkedHashMap<String, ArrayList<String>> retVal = Maps.newLinkedHashMap();
		Map<String, ArrayList<Object>> statsMap = RubixCacheFactory.statsMap();

		for(Map.Entry<String, ArrayList<Object>> e : statsMap.entrySet()) {
			
			ArrayList<String> value = new ArrayList<String>();

			for (Object v : e.getValue()) {
				value.add(v.toString());
			}
			
			retVal.put(e.getKey(), value);
		}
		return retVal;
	}

	/**
	 * Does the same conversion as getStatsBody, but over RubixCacheFactory.getCacheKeys, and gives
	 * each key object as its toString.
	 */
	static final Map<String, List<String>> getAllKeysBody(RubixCacheMonitor monitor, JoinPoint thisJoinPoint) {
		LinkedHashMap<String, List<String>> retVal = Maps.newLinkedHashMap();
		Map<String, List<Object>> statsMap = RubixCacheFactory.getCacheKeys();

		for(Map.Entry<String, List<Object>> e : statsMap.entrySet()) {
			
			List<String> value = new ArrayList<String>();

			for (Object v : e.getValue()) {
				value.add(v.toString());
			}
			
			retVal.put(e.getKey(), value);
		}
		return retVal;
	}
	
	static final ArrayList<String> getRubixLocksBody(RubixCacheMonitor monitor, JoinPoint thisJoinPoint) {
		// Iterables.transform gives a lazy view, and Lists.newArrayList walks it once. Each lock's
		// toString is therefore taken now, and later lock changes do not alter the returned list.
		return Lists.newArrayList(Iterables.transform(RubixLock.currentLocks(), new Function<RubixLock, String>() {
			
			@Override
			public String apply(RubixLock input) {
				return input.toString();
			}
		}));
	}

	static final Map<String, Map<String, String>> getCacheSegmentsSizeBody(RubixCacheMonitor monitor, JoinPoint thisJoinPoint) {
		// Passes the factory map through without conversion, as the timestamp and tree statistics
		// bodies below also do.
		return RubixCacheFactory.getCacheSegmentsSize();
	}

	static final Map<String, Map<String, String>> getTimestampStatsBody(RubixCacheMonitor monitor, JoinPoint thisJoinPoint) {
		return RubixCacheFactory.timestampStats();
	}

	static final Map<String, Map<String, String>> getTreeCacheStatsBody(RubixCacheMonitor monitor, JoinPoint thisJoinPoint) {
		return RubixCacheFactory.treeCacheStats();
	}

	static final String getNameIdMapSizeBody(RubixCacheMonitor monitor, JoinPoint thisJoinPoint) {
		// String.valueOf gives the size as a decimal string, which is the type the MBean declares.
		return String.valueOf(GenericIdNameBiMap.getInstance().getNameIdMapSize());
	}

	/**
	 * Lists every RubixProperties constant in values() order, each mapped to its current value. If
	 * two constants share a key, the later value replaces the earlier one but keeps the earlier
	 * position.
	 */
	static final Map<String, String> getRubixPropertiesBody(RubixCacheMonitor monitor, JoinPoint thisJoinPoint) {
		Map<String, String> retVal = new LinkedHashMap<String, String>();
		for (RubixProperties r : RubixProperties.values()) {
			retVal.put(r.getKey(), r.getValue());
		}
		return retVal;
	}

	static final void setRubixPropertiesBody(RubixCacheMonitor monitor, String name, String value, JoinPoint thisJoinPoint) {
		// If getByKey yields null for name, the setValue call throws NullPointerException.
		RubixProperties.getByKey(name).setValue(value);
	}

	static final RubixCache getInstanceDumpBody(RubixCacheMonitor monitor, CacheIdentifier cacheIdentifier,
			TimeGranularity timeGranularity, CacheType type, String binSource, Collection dimensionNames,
			Collection measureNames, boolean isNonMemoryCache, boolean isCacheable, ICube cube, JoinPoint thisJoinPoint) {
		// GetInstanceDumpClosure runs this, and it forwards all nine lookup arguments to
		// RubixCacheFactory.getInstance unchanged.
		return RubixCacheFactory.getInstance(cacheIdentifier, timeGranularity, type, binSource, dimensionNames, measureNames,
				isNonMemoryCache, isCacheable, cube);
	}

	/**
	 * Finds the cache from the MBean strings and returns its dump for the range startTime to
	 * endTime.
	 */
	static final String dumpRubixCacheBody(RubixCacheMonitor monitor, String cacheName, String granularity, String cacheType,
			long startTime, long endTime, String dimensionName, int dimensionValue, JoinPoint thisJoinPoint) {
		try {
			CacheIdentifier cacheIdentifier = new CacheIdentifier().put(cacheName, 1);
			// The string is upper-cased before Enum.valueOf, so "day" would match a constant DAY.
			// A name with no matching constant throws IllegalArgumentException, and a null string
			// throws NullPointerException.
			TimeGranularity timeGranularity = TimeGranularity.valueOf(granularity.toUpperCase());
			CacheType type = CacheType.valueOf(cacheType.toUpperCase());
			// The bin source is not an MBean argument here, so the configured default is used.
			String binSource = RubixProperties.DefaultBinSource.getValue();
			ICube cube = null;
			boolean isCacheable = true;
			boolean isNonMemoryCache = false;
			Collection<String> measureNames = null;
			Collection<String> dimensionNames = null;
			// The cache lookup is traced as a call join point
			Object[] args = new Object[] { cacheIdentifier, timeGranularity, type, binSource, dimensionNames, measureNames,
					Conversions.booleanObject(isNonMemoryCache), Conversions.booleanObject(isCacheable), cube };
			// The target is null because getInstance is called statically on RubixCacheFactory.
			JoinPoint getInstanceJoinPoint = Factory.makeJP(getInstanceDumpJp, monitor, null, args);
			Object[] state = new Object[] { monitor, cacheIdentifier, timeGranularity, type, binSource, dimensionNames,
					measureNames, Conversions.booleanObject(isNonMemoryCache), Conversions.booleanObject(isCacheable), cube,
					getInstanceJoinPoint };
			// traceInput receives the closure and not a direct getInstance call. If the result is
			// null, the dump call below throws NullPointerException.
			RubixCache rubixCache = (RubixCache) Logger.aspectOf().traceInput(
					new RubixCacheMonitor$GetInstanceDumpClosure(state).linkClosureAndJoinPoint(4096));
			// The first dump argument is null, and the time bounds are passed as given, with no
			// check on their order.
			String segment = rubixCache.dump(null, startTime, endTime);
			
			return segment;
		} catch (Throwable thrown) {
			// Every failure, including those from valueOf, leaves through rethrow unchanged.
			throw rethrow(thrown);
		}
	}

	static final RubixCache getInstanceClearBody(RubixCacheMonitor monitor, CacheIdentifier cacheIdentifier,
			TimeGranularity timeGranularity, CacheType type, String binSource, Collection dimensionNames,
			Collection measureNames, boolean isNonMemoryCache, boolean isCacheable, ICube cube, JoinPoint thisJoinPoint) {
		// GetInstanceClearClosure runs this. Its own closure and getInstanceClearJp keep this
		// lookup apart from the dump lookup.
		return RubixCacheFactory.getInstance(cacheIdentifier, timeGranularity, type, binSource, dimensionNames, measureNames,
				isNonMemoryCache, isCacheable, cube);
	}

	/**
	 * Finds the cache as dumpRubixCacheBody does, but uses the caller's binSource, and then
	 * removes it from the factory.
	 */
	static final void clearCacheBody(RubixCacheMonitor monitor, String name, String granularity, String cacheType,
			String binSource, JoinPoint thisJoinPoint) {
		try {
			CacheIdentifier cacheIdentifier = new CacheIdentifier().put(name, 1);
			TimeGranularity timeGranularity = TimeGranularity.valueOf(granularity.toUpperCase());
			CacheType type = CacheType.valueOf(cacheType.toUpperCase());		
			ICube cube = null;
			boolean isCacheable = true;
			boolean isNonMemoryCache = false;
			Collection<String> measureNames = null;
			Collection<String> dimensionNames = null;
			// The cache lookup is traced as a call join point
			Object[] args = new Object[] { cacheIdentifier, timeGranularity, type, binSource, dimensionNames, measureNames,
					Conversions.booleanObject(isNonMemoryCache), Conversions.booleanObject(isCacheable), cube };
			JoinPoint getInstanceJoinPoint = Factory.makeJP(getInstanceClearJp, monitor, null, args);
			Object[] state = new Object[] { monitor, cacheIdentifier, timeGranularity, type, binSource, dimensionNames,
					measureNames, Conversions.booleanObject(isNonMemoryCache), Conversions.booleanObject(isCacheable), cube,
					getInstanceJoinPoint };
			RubixCache rubixCache = (RubixCache) Logger.aspectOf().traceInput(
					new RubixCacheMonitor$GetInstanceClearClosure(state).linkClosureAndJoinPoint(4096));

			// Removal uses the identifier that the returned cache reports, not the locally built
			// cacheIdentifier.
			RubixCacheFactory.removeCache(rubixCache.getCacheIdentifier());
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}
	
	/**
	 * Writes the points every cache with a disk store holds in memory to that store now, as put
	 * does, and with preload on the cache itself, as getInstance does; each cache under the locks
	 * updateCacheTuples takes. A point already in the store is left there: writing it again would
	 * first delete its whole file, points held only on disk included.
	 */
	static final void flushAllCacheToDiskBody(RubixCacheMonitor monitor, JoinPoint thisJoinPoint) {
		// The read lock is held for the whole loop, so anything that holds the write lock of the
		// same lock cannot run alongside the flush.
		RubixCacheFactory.getCacheAndFlushLock().readLock().lock();
		try {
			for (RubixCache cache : RubixCacheFactory.caches.values()) {
				// A cache without a disk store facade has nowhere to write and is skipped.
				if (cache.rubixStoreFacade == null) {
					continue;
				}
				// Takes the mutex first and then the data write lock, and the finally block
				// releases them in reverse order. Code that takes both locks should keep this
				// order.
				cache.getCacheMutexLock().lock();
				cache.getCacheDataReadWriteLock().writeLock().lock();
				try {
					// Runs once per cache, before the per-key loop, and only if
					// CachePreloadEnabled is true at the moment of the flush.
					if (RubixProperties.CachePreloadEnabled.getBooleanValue()) {
						RubixDiskStoreFacade.serialize(cache);
					}
					for (Object key : cache.segmentData.getAllKeys()) {
						// isCacheable does not depend on the key, so when it is false nothing from
						// this cache is written. checkInStore is asked with the cache's current
						// segments.
						if (cache.isCacheable() && !cache.rubixStoreFacade.checkInStore(key, cache.getSegments())) {
							cache.rubixStoreFacade.write(key, cache.segmentData.get(key), false);
						}
					}
				} finally {
					cache.getCacheDataReadWriteLock().writeLock().unlock();
					cache.getCacheMutexLock().unlock();
				}
			}
		} catch (Throwable thrown) {
			// A throwable from any cache stops the loop, so caches after it are not flushed. The
			// inner finally has already released that cache's locks.
			throw rethrow(thrown);
		} finally {
			RubixCacheFactory.getCacheAndFlushLock().readLock().unlock();
		}
	}

	/**
	 * Signatures list parameter types and names separated by colons. Their order must match the
	 * args arrays that the public methods and Body methods build. Public methods get
	 * method-execution parts, and the getInstance lookups get method-call parts.
	 */
	private static void initJoinPoints() {
		Factory factory = new Factory("RubixCacheMonitor.java", RubixCacheMonitor.class);
		getStatsJp = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getStats", "com.welmerix.rubix.cache.RubixCacheMonitor", "", "", "",
						"java.util.Map"), 23);
		getAllKeysJp = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getAllKeys", "com.welmerix.rubix.cache.RubixCacheMonitor", "", "", "",
						"java.util.Map"), 37);
		dumpRubixCacheJp = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "dumpRubixCache", "com.welmerix.rubix.cache.RubixCacheMonitor",
						"java.lang.String:java.lang.String:java.lang.String:long:long:java.lang.String:int",
						"cacheName:granularity:cacheType:startTime:endTime:dimensionName:dimensionValue", "",
						"java.lang.String"), 95);
		// Both getInstance static parts share one signature, and the field that holds each one
		// decides which lookup it is.
		getInstanceClearJp = factory.makeSJP("method-call",
				factory.makeMethodSig("9", "getInstance", "com.welmerix.rubix.cache.RubixCacheFactory",
						"com.welmerix.rubix.core.CacheIdentifier:com.welmerix.rubix.cache.TimeGranularity:com.welmerix.rubix.cache.CacheType:java.lang.String:java.util.Collection:java.util.Collection:boolean:boolean:com.welmerix.rubix.core.ICube",
						"cacheIdentifier:timeGranularity:type:binSource:dimensionNames:measureNames:isNonMemoryCache:isCacheable:cube",
						"", "com.welmerix.rubix.cache.RubixCache"), 108);
		clearCacheJp = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "clearCache", "com.welmerix.rubix.cache.RubixCacheMonitor",
						"java.lang.String:java.lang.String:java.lang.String:java.lang.String",
						"name:granularity:cacheType:binSource", "", "void"), 107);
		flushAllCacheToDiskJp = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "flushAllCacheToDisk", "com.welmerix.rubix.cache.RubixCacheMonitor", "", "",
						"", "void"), 116);
		getRubixLocksJp = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getRubixLocks", "com.welmerix.rubix.cache.RubixCacheMonitor", "", "", "",
						"java.util.ArrayList"), 50);
		getCacheSegmentsSizeJp = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getCacheSegmentsSize", "com.welmerix.rubix.cache.RubixCacheMonitor", "", "",
						"", "java.util.Map"), 61);
		getTimestampStatsJp = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getTimestampStats", "com.welmerix.rubix.cache.RubixCacheMonitor", "", "", "",
						"java.util.Map"), 66);
		getTreeCacheStatsJp = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getTreeCacheStats", "com.welmerix.rubix.cache.RubixCacheMonitor", "", "", "",
						"java.util.Map"), 71);
		getNameIdMapSizeJp = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getNameIdMapSize", "com.welmerix.rubix.cache.RubixCacheMonitor", "", "", "",
						"java.lang.String"), 76);
		getRubixPropertiesJp = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getRubixProperties", "com.welmerix.rubix.cache.RubixCacheMonitor", "", "", "",
						"java.util.Map"), 81);
		setRubixPropertiesJp = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "setRubixProperties", "com.welmerix.rubix.cache.RubixCacheMonitor",
						"java.lang.String:java.lang.String", "name:value", "", "void"), 90);
		getInstanceDumpJp = factory.makeSJP("method-call",
				factory.makeMethodSig("9", "getInstance", "com.welmerix.rubix.cache.RubixCacheFactory",
						"com.welmerix.rubix.core.CacheIdentifier:com.welmerix.rubix.cache.TimeGranularity:com.welmerix.rubix.cache.CacheType:java.lang.String:java.util.Collection:java.util.Collection:boolean:boolean:com.welmerix.rubix.core.ICube",
						"cacheIdentifier:timeGranularity:type:binSource:dimensionNames:measureNames:isNonMemoryCache:isCacheable:cube",
						"", "com.welmerix.rubix.cache.RubixCache"), 98);
	}

	// Rethrows any throwable from the advice without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased, so the original throwable is thrown as it is, checked or not,
		// and no RuntimeException is ever returned.
		throw (T) thrown;
	}
}
