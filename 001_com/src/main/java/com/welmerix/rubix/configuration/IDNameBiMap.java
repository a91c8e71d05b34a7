package com.welmerix.rubix.configuration;

import com.welmerix.rubix.nameid.IChangeListener;
import com.welmerix.rubix.nameid.IReloadPolicy;

import java.util.List;

import netreflex.messages.StringNameType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.cache.DataNotFoundException;

/**
 * Thin front for GenericIdNameBiMap, keyed by the runtime class. StringNameType overloads pass
 * name(), so they hit the same entries as the String overloads.
 */
public class IDNameBiMap {
	private static Logger logger = LoggerFactory.getLogger(IDNameBiMap.class);

	public static final String NAME_FOR_ALL = "*";
	public static final int ID_FOR_ALL = -1;
	public static final String DUMMY_ROUTER = "DummyRTR";
	private static final IDNameBiMap instance = new IDNameBiMap();

	/**
	 * Keys use getClass(), so a subclass instance registers and looks up under its own class, not
	 * this one.
	 */
	protected IDNameBiMap() {
		GenericIdNameBiMap.getInstance().registerDataLoader(getClass(), new IdNameMapDataLoader());
	}

	public Integer[] getAllIDs(StringNameType typeId) {
		return getAllIDs(typeId, GenericIdNameBiMap.DEFAULT_POLICY);
	}

	public Integer[] getAllIDs(StringNameType typeId, IReloadPolicy reloadPolicy) {
		return GenericIdNameBiMap.getInstance().getAllIDs(getClass(), typeId.name(), reloadPolicy);
	}

	public String[] getAllNames(StringNameType typeId) {
		return getAllNames(typeId, GenericIdNameBiMap.DEFAULT_POLICY);
	}

	public String[] getAllNames(StringNameType typeId, IReloadPolicy reloadPolicy) {
		return GenericIdNameBiMap.getInstance().getAllNames(getClass(), typeId.name(), reloadPolicy);
	}

	public String getName(StringNameType typeId, int id) throws DataNotFoundException {
		return getName(typeId, id, GenericIdNameBiMap.DEFAULT_POLICY);
	}
	
	/**
	 * @param typeId
	 * @param id
	 * @return
	 * @throws DataNotFoundException if id is not configured in system yet and even reload doesn't find it yet.
	 */
	public String getName(String typeId, int id) throws DataNotFoundException {
		return getName(typeId, id, GenericIdNameBiMap.DEFAULT_POLICY);
	}

	public String getName(StringNameType typeId, int id, IReloadPolicy reloadPolicy) throws DataNotFoundException {
		return getName(typeId.name(), id, reloadPolicy);
	}

	/**
	 * @param typeId
	 * @param id
	 * @return
	 * @throws DataNotFoundException if id is not configured in system yet and even reload doesn't find it yet.
	 */
	public String getName(String typeId, int id, IReloadPolicy reloadPolicy) throws DataNotFoundException {
		// -1 and "*" translate to each other directly and never reach the store.
		if (id == ID_FOR_ALL)
			return IDNameBiMap.NAME_FOR_ALL;

		// Special handling for virtual type name.
		if (typeId.equals(StringNameType.SNT_NONE.name())) {
			try {
				return String.valueOf(id);
			} catch (NumberFormatException nfe) {
				throw new DataNotFoundException("Data not found for id : " + id + " typeId " + typeId);
			}
		}

		return GenericIdNameBiMap.getInstance().getNameNoLock(getClass(), typeId, id, reloadPolicy);
	}

	public int getID(StringNameType typeId, String name) throws DataNotFoundException {
		return getID(typeId, name, GenericIdNameBiMap.DEFAULT_POLICY);
	}

	/**
	 * @param typeId
	 * @param name
	 * @return
	 * @throws DataNotFoundException when requested name is not configured and system can't generate and big data fails to load again.
	 */
	public int getID(String typeId, String name) throws DataNotFoundException {
		return getID(typeId, name, GenericIdNameBiMap.DEFAULT_POLICY);
	}

	public int getID(StringNameType typeId, String name, IReloadPolicy reloadPolicy) throws DataNotFoundException {
		return getID(typeId.name(), name, reloadPolicy);
	}

	/**
	 * @param typeId
	 * @param name
	 * @return
	 * @throws DataNotFoundException when requested name is not configured and system can't generate and big data fails to load again.
	 */
	public int getID(String typeId, String name, IReloadPolicy reloadPolicy) throws DataNotFoundException {
		if (NAME_FOR_ALL.equals(name))
			return IDNameBiMap.ID_FOR_ALL;

		// Special handling for virtual type name.
		if (typeId.equals(StringNameType.SNT_NONE.name())) {
			try {
				return Integer.parseInt(name);
			} catch (NumberFormatException nfe) {
				throw new DataNotFoundException("Data not found for anme : " + name + " typeId " + typeId);
			}
		}

		// For other types an unknown name may get a new id generated and persisted.
		return GenericIdNameBiMap.getInstance().getIDNoLock(getClass(), typeId, name, reloadPolicy);
	}	

	public static IDNameBiMap getInstance() {
		return instance;
	}

	/**
	 * Replaces the loader the constructor registered for this class.
	 */
	public void registerDataLoader(IIdNameMapDataLoader dataLoader) {
		GenericIdNameBiMap.getInstance().registerDataLoader(getClass(), dataLoader);
	}

	/**
	 * Listeners are appended per type and called asynchronously with the changes from putData, or
	 * from loads whose policy asks for events.
	 */
	public void registerChangeListeners(Object type, List<IChangeListener> newChangeListeners) {
		GenericIdNameBiMap.getInstance().registerChangeListeners(getClass(), type, newChangeListeners);
	}
}
