/*
 * Fills GenericIdNameBiMap's id/name cache from the IdNameMap table through a Hibernate session.
 * When the requested type is absent, it reads every row once and groups the rows into one
 * bidirectional map per type name. It then lets GenericIdNameBiMap.adjustForSize record sizes into
 * idNameSizeMap and swaps the new maps into idNameMap in place.
 */
package com.welmerix.rubix.rules;

import com.welmerix.rubix.configuration.GenericIdNameBiMap;
import com.welmerix.rubix.configuration.IIdNameMapDataLoader;
import com.welmerix.rubix.hibernate.SessionContext;
import com.welmerix.rubix.hibernate.SessionFactory;
import com.welmerix.rubix.search.DatabaseUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.BidiMap;
import org.apache.commons.collections.bidimap.DualHashBidiMap;
import org.hibernate.Criteria;
import org.hibernate.Session;

public class HibernateIdNameMapDataLoader implements IIdNameMapDataLoader {

	@Override
	public Map<String, Integer> generateAndPersistString2IdMapping(Object typeId, String name) {
		return null;
	}

	@Override
	public Map<Object, BidiMap> loadData(Object typeId, Map<Object, BidiMap> idNameMap, Map<Object, Long> idNameSizeMap) {
		BidiMap bidiMap = idNameMap.get(typeId);
    	// A type already present needs no query: both maps are left untouched and null is
    	// returned.
    	if (bidiMap == null) {
    		Session session = SessionFactory.getInstance(SessionContext.DISTRIBUTED).getSession();
    		// The query runs in a transaction that the finally block hands to rollbackIfStillOpen,
    		// even when the query throws.
    		session.beginTransaction();
    		Criteria criteria = session.createCriteria(IdNameMap.class);

    		try {
    			@SuppressWarnings("unchecked")
    			List<IdNameMap> idNameList = criteria.list();
    			Map<Object, BidiMap> newNameIdMap = new HashMap<Object, BidiMap>();
    			
    			// This will be repopulated, hence cleanup
    			idNameSizeMap.clear();
    			// Every row of every type is loaded, not only typeId, so one call refreshes all
    			// types at once.
    			for (IdNameMap entry : idNameList) {
    				// Keys are the enum constant names, the same strings HibernateIdNameBiMap
    				// passes as type keys.
    				BidiMap typeMap = newNameIdMap.get(entry.getType().name());
    				if (typeMap == null) {
    					typeMap = new DualHashBidiMap();
    					newNameIdMap.put(entry.getType().name(), typeMap);
    				}
    				// A bidirectional map keeps ids and names one-to-one, so a later row with the
    				// same id or the same name replaces the earlier pair.
    				typeMap.put(entry.getId(), entry.getName());
    			}
    			
    			GenericIdNameBiMap.adjustForSize(newNameIdMap, idNameSizeMap);
    			
    			// The previous contents are copied before idNameMap is cleared and refilled. The
    			// caller gets the old maps back while keeping its own map object.
    			Map<Object, BidiMap> oldMap = new HashMap<Object, BidiMap>(idNameMap);
    			idNameMap.clear();
    			idNameMap.putAll(newNameIdMap);
    			return oldMap;
    		} finally {
    			DatabaseUtil.rollbackIfStillOpen(session);
    		}
    	} else {
    		return null;
    	}
	}

}
