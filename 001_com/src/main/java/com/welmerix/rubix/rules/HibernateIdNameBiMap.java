/*
 * Maps names to integer ids and back for each NameIdType by delegating to the shared
 * GenericIdNameBiMap. This class is the cache key, and the enum constant's name is the type key.
 * One instance registers the Hibernate-backed loader when the class loads, so lookups can fill the
 * cache on demand. clearCache drops this class's entries, so the next lookup loads them again. A
 * failed single lookup comes back as null rather than as an exception.
 */
package com.welmerix.rubix.rules;

import com.welmerix.rubix.configuration.GenericIdNameBiMap;
import com.welmerix.rubix.configuration.IIdNameMapDataLoader;
import com.welmerix.rubix.nameid.IChangeListener;
import com.welmerix.rubix.nameid.IReloadPolicy;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.cache.DataNotFoundException;

/**
 * Provides the utility functions for type namecode<->id mapping.
 */
public class HibernateIdNameBiMap {
	
	private static Logger logger = LoggerFactory.getLogger(GenericIdNameBiMap.class);

    /**
     * Created eagerly so the loader registration in the constructor runs once, before any caller
     * can reach getInstance.
     */
    private static HibernateIdNameBiMap instance = new HibernateIdNameBiMap();
    
    private HibernateIdNameBiMap() {
    	GenericIdNameBiMap.getInstance().registerDataLoader(getClass(), new HibernateIdNameMapDataLoader());
    }
    
    public void clearCache() {
    	GenericIdNameBiMap.getInstance().clearCache(getClass());
    }
    
    public static HibernateIdNameBiMap getInstance() {
        return instance;
    }
    
    /**
     * Synchronized on this instance, so concurrent putData calls run one at a time. A null type is
     * passed on as a null type key.
     */
    public synchronized void putData(NameIdType type, String name, Integer id) {
    	GenericIdNameBiMap.getInstance().putData(getClass(), type == null ? null : type.name(), name, id);
    }

    public Integer getId(NameIdType type, String name) {
    	return getId(type, name, GenericIdNameBiMap.NO_RELOAD_POLICY);
	}
    
    public Integer getId(NameIdType type, String name, IReloadPolicy reloadPolicy) {
    	try {
			return GenericIdNameBiMap.getInstance().getIDNoLock(getClass(), type == null ? null : type.name(), name, reloadPolicy);
		} catch (DataNotFoundException e) {
			logger.warn(e.getMessage());
			return null;
		}
	}
    
    public String getName(NameIdType type, Integer id) {
    	return this.getName(type, id, GenericIdNameBiMap.NO_RELOAD_POLICY);
	}
    
    public String getName(NameIdType type, Integer id, IReloadPolicy reloadPolicy) {
    	try {
			return GenericIdNameBiMap.getInstance().getNameNoLock(getClass(), type == null ? null : type.name(), id, reloadPolicy);
		} catch (DataNotFoundException e) {
			return null;
		}
	}
    
    public List<IdNameVO> getAll(NameIdType type) {
    	return getAll(type, GenericIdNameBiMap.NO_RELOAD_POLICY);
    }

    public List<IdNameVO> getAll(NameIdType type, IReloadPolicy reloadPolicy) {
    	Integer[] allIDs = GenericIdNameBiMap.getInstance().getAllIDs(getClass(), type == null ? null : type.name(), reloadPolicy);
    	// No list is built when the type has no ids.
    	if (allIDs.length == 0) {
    		return new ArrayList<IdNameVO>(0);
    	}
    	
    	List<IdNameVO> idNameList = new ArrayList<IdNameVO>();
    	for (Integer id : allIDs) {
    		try {
				// Names here are looked up with DEFAULT_POLICY rather than the caller's
				// reloadPolicy. An id whose name is missing is logged and left out, so the result
				// can be shorter than allIDs.
				idNameList.add(new IdNameVO(id.intValue(), GenericIdNameBiMap.getInstance().getNameNoLock(getClass(), type == null ? null : type.name(), id.intValue(), GenericIdNameBiMap.DEFAULT_POLICY)));
			} catch (DataNotFoundException e) {
				logger.warn(e.toString());
			}
    	}
    	
    	return idNameList;
    }
    
    public void registerDataLoader(IIdNameMapDataLoader dataLoader) {
    	GenericIdNameBiMap.getInstance().registerDataLoader(getClass(), dataLoader);
    }
    
    /**
     * The type is passed through as given, not turned into its enum name as the other methods do.
     */
    public void registerChangeListeners(Object type, List<IChangeListener> newChangeListeners) {
    	GenericIdNameBiMap.getInstance().registerChangeListeners(getClass(), type, newChangeListeners);
    }
    
}
