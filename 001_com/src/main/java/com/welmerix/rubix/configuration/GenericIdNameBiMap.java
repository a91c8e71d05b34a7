/*
 * Keeps two-way id-to-name mappings, grouped first by an owner class and then by a type key,
 * inside a map held in a replicated cache, with a parallel map of estimated byte sizes. Lookups
 * read the map from the cache and, on a miss, call loadData. loadData asks the reload policy, runs
 * the loader registered for the owner class while holding that Class object's monitor, and writes
 * both maps back to the cache. putData and loads diff old against new mappings into ADD, UPDATE
 * and REMOVE events, which ListenerInvoker hands to the listeners registered for that class and
 * type on a new thread. A loader must be registered for a class before any lookup that needs a
 * load, since loadData and getIDNoLock fetch it from typeToDataLoader and call it directly.
 */
package com.welmerix.rubix.configuration;

import com.welmerix.rubix.cache.MemoryComputer;
import com.welmerix.rubix.core.distribution.RubixDistribution;
import com.welmerix.rubix.nameid.ChangeEvent;
import com.welmerix.rubix.nameid.ChangeInfo;
import com.welmerix.rubix.nameid.EventType;
import com.welmerix.rubix.nameid.IChangeEvent;
import com.welmerix.rubix.nameid.IChangeInfo;
import com.welmerix.rubix.nameid.IChangeListener;
import com.welmerix.rubix.nameid.IReloadPolicy;
import com.welmerix.rubix.nameid.ImmediateReloadPolicy;
import com.welmerix.rubix.nameid.NoReloadPolicy;
import com.welmerix.rubix.rules.HibernateIdNameBiMap;
import com.welmerix.rubix.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.BidiMap;
import org.apache.commons.collections.bidimap.DualHashBidiMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.cache.DataNotFoundException;

public class GenericIdNameBiMap {

	private static Logger logger = LoggerFactory.getLogger(GenericIdNameBiMap.class);
	/**
	 * Built eagerly when the class loads, so the constructor's reads and writes of the replicated
	 * cache happen at that point.
	 */
	private static GenericIdNameBiMap instance = new GenericIdNameBiMap();

	public static final IReloadPolicy DEFAULT_POLICY = new ImmediateReloadPolicy();
	public static final IReloadPolicy NO_RELOAD_POLICY = new NoReloadPolicy();
	// map for listeners
	private Map<Class<?>, Map<Object, List<IChangeListener>>> typeToStringListeners;

	/**
	 * One loader per owner class; registerDataLoader replaces any earlier loader for the same
	 * class.
	 */
	private Map<Class<?>, IIdNameMapDataLoader> typeToDataLoader;

	private GenericIdNameBiMap() {
		// The cache may already hold maps set up elsewhere; only when the id-name map is absent
		// are fresh maps built, seeded with empty concurrent maps for the two supported owner
		// classes, and offered with put-if-absent so an existing copy is kept.
		Map<Class<?>, Map<Object, BidiMap>> nameIdMap = (Map<Class<?>, Map<Object, BidiMap>>)RubixDistribution.getInstance().getIdNameMapFromReplicatedCache();
		Map<Class<?>, Map<Object, Long>> nameIdSizeMap = (Map<Class<?>, Map<Object, Long>>)RubixDistribution.getInstance().getIdNameSizeMapFromReplicatedCache();
		if(nameIdMap == null){
			nameIdMap = new HashMap<Class<?>, Map<Object,BidiMap>>();
			nameIdMap.put(HibernateIdNameBiMap.class, new ConcurrentHashMap<Object,BidiMap> ());
			nameIdMap.put(IDNameBiMap.class, new ConcurrentHashMap<Object,BidiMap> ());
			nameIdSizeMap = new HashMap<Class<?>, Map<Object,Long>>();
			nameIdSizeMap.put(HibernateIdNameBiMap.class, new ConcurrentHashMap<Object,Long> ());
			nameIdSizeMap.put(IDNameBiMap.class, new ConcurrentHashMap<Object,Long> ());
			RubixDistribution.getInstance().putIdNameMapInReplicatedCacheIfAbsent(nameIdMap);
			RubixDistribution.getInstance().putIdNameSizeMapInReplicatedCacheIfAbsent(nameIdSizeMap);
		}
		// Listener maps exist only for these two classes, so registerChangeListeners and
		// generateEvents with any other class get null from get(clazz).
		typeToStringListeners = new HashMap<Class<?>, Map<Object, List<IChangeListener>>>();
		typeToStringListeners.put(HibernateIdNameBiMap.class, new  HashMap<Object, List<IChangeListener>>());
		typeToStringListeners.put(IDNameBiMap.class, new  HashMap<Object, List<IChangeListener>>());

		typeToDataLoader = new HashMap<Class<?>, IIdNameMapDataLoader>();
	}

	public static GenericIdNameBiMap getInstance() {
		return instance;
	}

	/**
	 * Replaces the whole per-type map for clazz with an empty one and writes the top-level map
	 * back, so the next lookup for any type of that class goes through loadData. Locking on the
	 * Class object serializes this with putData and loadData for the same class.
	 */
	public void clearCache(Class<?> clazz) {
		// TODO: Add check for type
		synchronized (clazz) {
		Map<Class<?>, Map<Object, BidiMap>> classToTypeNameIdMap = (Map<Class<?>, Map<Object, BidiMap>>)RubixDistribution.getInstance().getIdNameMapFromReplicatedCache();
		classToTypeNameIdMap.put(clazz, new ConcurrentHashMap<Object,BidiMap> ());
		RubixDistribution.getInstance().putIdNameMapInReplicatedCache(classToTypeNameIdMap);
		}
	}

	public void putData(Class<?> clazz, Object typeObj, String name, Integer id) {
		String type = getStringKey(typeObj);
		synchronized (clazz) {
			Map<Class<?>, Map<Object, BidiMap>> classToTypeNameIdMap = (Map<Class<?>, Map<Object, BidiMap>>)RubixDistribution.getInstance().getIdNameMapFromReplicatedCache();
			BidiMap map = classToTypeNameIdMap.get(clazz).get(type);
			if (map == null) {
				map = new DualHashBidiMap();
				classToTypeNameIdMap.get(clazz).put(type, map);
			}
			// Copy taken before the put so generateEvents can diff old against new. A BidiMap
			// keeps names unique: with {1=a}, put(2, a) drops key 1, giving {2=a}, and the diff
			// reports REMOVE for 1 and ADD for 2.
			Map<Integer, String> oldMap = new HashMap<Integer, String>(map);
			map.put(id, name);
			// The whole top-level map is written back so the change reaches the replicated cache.
			RubixDistribution.getInstance().putIdNameMapInReplicatedCache(classToTypeNameIdMap);
			generateEvents(clazz, type, oldMap, map);
		}
	}

	/**
	 * Locks on this, the same monitor generateEvents uses to copy listener lists. Listeners are
	 * appended, so a listener registered twice is called twice per change.
	 */
	public synchronized void registerChangeListeners(Class<?> clazz, Object typeObj,
			List<IChangeListener> newChangeListeners) {
		// TODO: Needs to check and extension of exsting list
		String type = getStringKey(typeObj);
		List<IChangeListener> changeListeners = typeToStringListeners.get(clazz).get(type);
		if (changeListeners == null) {
			changeListeners = new ArrayList<IChangeListener>();
			typeToStringListeners.get(clazz).put(type, changeListeners);
		}
		changeListeners.addAll(newChangeListeners);
	}

	public synchronized void registerDataLoader(Class<?> clazz, IIdNameMapDataLoader dataLoader) {
		typeToDataLoader.put(clazz, dataLoader);
	}
	
	/**
	 * @param clazz
	 * @param typeObj
	 * @param id
	 * @param reloadPolicy
	 * @return Name
	 * @throws DataNotFoundException when  no element is present with given name and all possible reloads are performed.
	 */
	public String getNameNoLock(Class<?> clazz, Object typeObj, int id,
			IReloadPolicy reloadPolicy) throws DataNotFoundException {
		// typeNameIdMap is the same object loadData hands to the loader and puts back, so
		// re-reading it after a load sees the loaded entries.
		String typeId = getStringKey(typeObj);
		Map<Class<?>, Map<Object, BidiMap>> classToTypeNameIdMap = (Map<Class<?>, Map<Object, BidiMap>>)RubixDistribution.getInstance().getIdNameMapFromReplicatedCache();
		Map<Class<?>, Map<Object, Long>> classToTypeNameIdSizeMap = (Map<Class<?>, Map<Object, Long>>)RubixDistribution.getInstance().getIdNameSizeMapFromReplicatedCache();
		Map<Object, BidiMap> typeNameIdMap = classToTypeNameIdMap.get(clazz);
		BidiMap map = typeNameIdMap.get(typeId);
		boolean loaded = false;
		// Reload data only if it wasn't already being reloaded just now
		// In that case data be available or not, but is the best possible choice.
		if (map == null) {
			// Marks that a full load was already tried, so a missing id after it fails at once
			// instead of loading a second time.
			loaded = true;
			loadData(clazz, typeId, reloadPolicy, null, classToTypeNameIdMap, classToTypeNameIdSizeMap);
			map = typeNameIdMap.get(typeId);
			if (map == null)
				throw new DataNotFoundException("Data not found for id : " + id
						+ " typeId " + typeId);
		}

		String name = (String) map.get(id);
		if (name == null) {
			if (!loaded) {
				// Passing the id makes loadData run the loader only if the id is still missing
				// once it holds the class lock; if another thread loaded it meanwhile, no second
				// load happens.
				loadData(clazz, typeId, reloadPolicy, id, classToTypeNameIdMap, classToTypeNameIdSizeMap);
				map = typeNameIdMap.get(typeId);
				name = (String) map.get(id);
			}
			if (name == null)
				throw new DataNotFoundException("Data not found for id : " + id
						+ " typeId " + typeId);
		}
		return name;
	}
	
	/**
	 * @param clazz
	 * @param typeObj
	 * @param name
	 * @param reloadPolicy
	 * @return ID
	 * @throws DataNotFoundException when  no element is present with given name and all possible reloads are performed.
	 */
	public int getIDNoLock(Class<?> clazz, Object typeObj, String name,
			IReloadPolicy reloadPolicy) throws DataNotFoundException {
		String typeId = getStringKey(typeObj);
		Map<Class<?>, Map<Object, BidiMap>> classToTypeNameIdMap = (Map<Class<?>, Map<Object, BidiMap>>)RubixDistribution.getInstance().getIdNameMapFromReplicatedCache();
		Map<Class<?>, Map<Object, Long>> classToTypeNameIdSizeMap = (Map<Class<?>, Map<Object, Long>>)RubixDistribution.getInstance().getIdNameSizeMapFromReplicatedCache();
		Map<Object, BidiMap> typeNameIdMap = classToTypeNameIdMap.get(clazz);
		BidiMap map = typeNameIdMap.get(typeId);
		boolean loaded = false;
		// Reload data only if it wasn't already being reloaded just now
		// In that case data be available or not, but is the best possible choice.
		if (map == null) {
			// With no map for the type yet, the loader is first asked to generate and persist an
			// id for the name, and only then is the type loaded.
			typeToDataLoader.get(clazz).generateAndPersistString2IdMapping(typeId, name);
			loaded = true;
			loadData(clazz, typeId, reloadPolicy, null, classToTypeNameIdMap, classToTypeNameIdSizeMap);
			map = typeNameIdMap.get(typeId);
			if (map == null)
				throw new DataNotFoundException("Data not found for anme : "
						+ name + " typeId " + typeId);
		}

		Integer i = (Integer) map.getKey(name);
		if (i == null) {
			// The name was absent even right after a full load, so generation is not retried.
			if(loaded){
				throw new DataNotFoundException("Data not found for anme : " + name
							+ " typeId " + typeId);
			}
			// The generated id becomes loadId, which makes loadData reload when that id is not yet
			// in the map; if generation returns null, loadId is null and, since the map exists,
			// loadData does not call the loader.
			Map<String, Integer> generated = typeToDataLoader.get(clazz).generateAndPersistString2IdMapping(typeId, name);
			loadData(clazz, typeId, reloadPolicy, generated == null ? null : generated.get(name), classToTypeNameIdMap, classToTypeNameIdSizeMap);
			map = typeNameIdMap.get(typeId);
			i = (Integer) map.getKey(name);
			if (i == null)
				throw new DataNotFoundException("Data not found for anme : "
						+ name + " typeId " + typeId);
		}
		return i.intValue();
	}

	public Integer[] getAllIDs(Class<?> clazz, Object typeObj, IReloadPolicy reloadPolicy) {
		String typeId = getStringKey(typeObj);
		Map<Class<?>, Map<Object, BidiMap>> classToTypeNameIdMap = (Map<Class<?>, Map<Object, BidiMap>>)RubixDistribution.getInstance().getIdNameMapFromReplicatedCache();
		Map<Class<?>, Map<Object, Long>> classToTypeNameIdSizeMap = (Map<Class<?>, Map<Object, Long>>)RubixDistribution.getInstance().getIdNameSizeMapFromReplicatedCache();

		Map<Object, BidiMap> typeNameIdMap = classToTypeNameIdMap.get(clazz);
		BidiMap map = typeNameIdMap.get(typeId);
		// A missing or an empty map both trigger a load; when nothing is found the result is an
		// empty array rather than null.
		if (map == null || map.size() == 0) {
			loadData(clazz, typeId, reloadPolicy, null, classToTypeNameIdMap, classToTypeNameIdSizeMap);
		}
		Integer[] ids = new Integer[0];
		map = typeNameIdMap.get(typeId);
		if (map == null || map.keySet() == null
				|| map.keySet().size() == 0) {
			return ids;
		}
		// toArray with the zero-length array allocates a new Integer array sized to the key set.
		ids = (Integer[]) map.keySet().toArray(ids);
		return ids;
	}

	public String[] getAllNames(Class<?> clazz, Object typeObj, IReloadPolicy reloadPolicy) {
		String typeId = getStringKey(typeObj);
	
		Map<Class<?>, Map<Object, BidiMap>> classToTypeNameIdMap = (Map<Class<?>, Map<Object, BidiMap>>)RubixDistribution.getInstance().getIdNameMapFromReplicatedCache();
		Map<Class<?>, Map<Object, Long>> classToTypeNameIdSizeMap = (Map<Class<?>, Map<Object, Long>>)RubixDistribution.getInstance().getIdNameSizeMapFromReplicatedCache();

		Map<Object, BidiMap> typeNameIdMap = classToTypeNameIdMap.get(clazz);
		BidiMap map = typeNameIdMap.get(typeId);
		if (map == null || map.size() == 0) {
			logger.info("data is null in cache: Calling load data with typeID {}", typeId);
			loadData(clazz, typeId, reloadPolicy, null, classToTypeNameIdMap, classToTypeNameIdSizeMap);
		}
		logger.info("data is not null in cache: returning {}", typeId);
		map = typeNameIdMap.get(typeId);
		String[] names = new String[0];
		if (map == null || map.values() == null	|| map.values().size() == 0)
			return names;
		names = (String[]) map.values().toArray(names);
		logger.info("Names: {}", names.toString());
		return names;
	}

	/**
	 * Nothing is reported when Utility.isNullOrEmpty holds for oldMap. Otherwise two passes run:
	 * keys missing from newMap become REMOVE and changed values UPDATE, then keys of newMap absent
	 * from oldMap become ADD.
	 */
	private void generateEvents(Class<?> clazz, Object typeObj,
			Map<Integer, String> oldMap, Map<Integer, String> newMap) {
		String type = getStringKey(typeObj);
		if (Utility.isNullOrEmpty(oldMap)) {
			return;
		}

		List<IChangeEvent> changeEvents = new ArrayList<IChangeEvent>();

		for (Entry<Integer, String> entry : oldMap.entrySet()) {
			String newVal = newMap.get(entry.getKey());
			if (newVal == null) {
				changeEvents.add(new ChangeEvent(EventType.REMOVE, entry
						.getKey(), entry.getValue(), newVal));
			} else if (!newVal.equals(entry.getValue())) {
				changeEvents.add(new ChangeEvent(EventType.UPDATE, entry
						.getKey(), entry.getValue(), newVal));
			}
		}

		for (Entry<Integer, String> entry : newMap.entrySet()) {
			String oldVal = oldMap.get(entry.getKey());
			if (oldVal == null) {
				changeEvents.add(new ChangeEvent(EventType.ADD, entry.getKey(),
						oldVal, entry.getValue()));
			}
		}

		IChangeInfo changeInfo = new ChangeInfo(changeEvents);
		List<IChangeListener> listeners;
		// The list is copied under the lock so the listener thread iterates a snapshot that later
		// registrations can't change.
		synchronized (this) {
			listeners = typeToStringListeners.get(clazz).get(type);
			if (listeners != null)
				listeners = new ArrayList<IChangeListener>(listeners);
		}
		if (!Utility.isNullOrEmpty(listeners)
				&& changeInfo.getChangeEvents().size() != 0) {
			// Listeners run on a separate thread per batch, so they never run under the Class lock
			// held by putData and loadData, and the caller does not wait for them.
			Runnable runnable = new ListenerInvoker(listeners, changeInfo);
			new Thread(runnable).start();
		}
	}

	/**
	 * typeObj arrives here already as a key string, so getStringKey returns it unchanged.
	 */
	private void loadData(Class<?> clazz, Object typeObj, IReloadPolicy reloadPolicy,
			Integer loadId, Map<Class<?>, Map<Object, BidiMap>> classToTypeNameIdMap, Map<Class<?>, Map<Object, Long>> classToTypeNameIdSizeMap) {
			String typeId = getStringKey(typeObj);
			// Same monitor as putData and clearCache, so for one class only one of them runs at a
			// time.
			synchronized (clazz) {

			Map<Object, BidiMap> typeNameIdMap = classToTypeNameIdMap.get(clazz);
			BidiMap map = typeNameIdMap.get(typeId);
			// The policy is told whether a map already exists and can veto the load entirely.
			if (!reloadPolicy.shouldReload(typeId, map != null))
				return;

			// The loader runs only when the type has no map, or when a requested id is still
			// missing once the lock is held; otherwise the method returns without loading.
			if (map == null || (loadId != null && map.get(loadId) == null)) {
				// The loader receives typeNameIdMap and the class's size map; its result maps type
				// keys to mappings used as the old side of the change events below.
				Map<Object, BidiMap> oldMap = typeToDataLoader.get(clazz)
						.loadData(typeId, typeNameIdMap, classToTypeNameIdSizeMap.get(clazz));
				classToTypeNameIdMap.put(clazz, typeNameIdMap);
				// Both top-level maps are pushed back to the replicated cache after the load.
				RubixDistribution.getInstance().putIdNameMapInReplicatedCache(classToTypeNameIdMap);
				RubixDistribution.getInstance().putIdNameSizeMapInReplicatedCache(classToTypeNameIdSizeMap);
				reloadPolicy.handleDataLoadComplete();
				if (reloadPolicy.shouldGenerateChangeEvents()) {
					for (Entry<Object, BidiMap> entry : oldMap.entrySet()) {
						generateEvents(clazz, typeId, (Map<Integer, String>)entry
								.getValue(), typeNameIdMap.get(entry.getKey()));
					}
				}
				return;
			}
			}
	}

	/**
	 * null stays null, a String is its own key, an enum uses name() and anything else toString();
	 * so enum constant X and the string "X" address the same entry.
	 */
	private String getStringKey(Object type) {
		String typeId = (type == null ? null
				: ((type instanceof String) ? (String) type
						: ((type instanceof Enum<?>) ? ((Enum<?>) type).name()
								: type.toString())));
		return typeId;
	}
	
	/**
	 * For each name, adds getNameIdMapEntryCost of its length to the running total for its type,
	 * on top of any total already in idNameSizeMap, so it accumulates rather than replaces.
	 * Example: a type with names of length 3 and 4 gains cost(3) + cost(4).
	 */
	public static void adjustForSize(Map<Object, BidiMap> idNameMap, Map<Object, Long> idNameSizeMap) {
		 for(Entry<Object, BidiMap> entry : idNameMap.entrySet()) {
			Object typeId  = entry.getKey();
			BidiMap value = entry.getValue();
			for(Object obj : value.values()) {
				String innerEntryObj = (String)obj;
				long size = getNameIdMapEntryCost(innerEntryObj.length());
				if(idNameSizeMap.get(typeId) != null)
					size += idNameSizeMap.get(typeId);
				idNameSizeMap.put(typeId,size);
			}
			
		}
	}
	
	/**
	 * Estimates the footprint in MiB, driven by the size map: per class twice the rehash cost of
	 * its type map, and per type 112 bytes, twice the rehash cost of its BidiMap when present, and
	 * its recorded name cost. A total of 2,097,152 bytes returns 2.0; types present only in the
	 * name map are not counted.
	 */
	public double getNameIdMapSize() {
		double size = 0;
		Map<Class<?>, Map<Object, Long>> classToTypeNameIdSizeMap = (Map<Class<?>, Map<Object, Long>>)RubixDistribution.getInstance().getIdNameSizeMapFromReplicatedCache();
		for(Entry<Class<?>, Map<Object, Long>> classEntry : classToTypeNameIdSizeMap.entrySet()) {
			size += 2L * MemoryComputer.getMapRehashCost(classEntry.getValue().size(), 0L); 
			Map<Object, BidiMap> nameIdMapValue = (Map<Object, BidiMap> ) ((Map<Class<?>, Map<Object, BidiMap>>)RubixDistribution.getInstance().getIdNameMapFromReplicatedCache()).get(classEntry.getKey());
			for(Entry<Object, Long> entry : classEntry.getValue().entrySet()) {
				size += 112;
				BidiMap bidiMap = nameIdMapValue.get(entry.getKey());
				if (bidiMap != null)
					size += 2L * MemoryComputer.getMapRehashCost(bidiMap.size(), 0L);
				size += entry.getValue();
			}
		}
		return size/(1024.0 * 1024.0);
	}
	
	/**
	 * A fixed 120 bytes (24 + 96) plus Utility.getStringSizeInBytes of the name length.
	 */
	public static long getNameIdMapEntryCost(int valueLength) {
		long size = 0;
		size += 24;
		size += Utility.getStringSizeInBytes(valueLength);
		size += 96;
		return size;
		
	}

	/**
	 * Calls each listener in list order on the thread started by generateEvents; an exception from
	 * one listener ends the run, so later listeners in that batch are not called.
	 */
	static class ListenerInvoker implements Runnable {
		private List<IChangeListener> listeners;
		private IChangeInfo changeInfo;

		public ListenerInvoker(List<IChangeListener> listeners,
				IChangeInfo changeInfo) {
			this.listeners = listeners;
			this.changeInfo = changeInfo;
		}

		@Override
		public void run() {
			for (IChangeListener listener : listeners) {
				logger.info("Invoking listener {} with change info {}",
						listener, changeInfo);
				listener.handleChange(changeInfo);
			}
		}
	}
}
