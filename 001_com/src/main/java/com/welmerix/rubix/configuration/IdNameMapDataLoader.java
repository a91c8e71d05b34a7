/*
 * Reloads the id-to-name mapping for one type id over a pooled BaseAdapter connection, puts it
 * into the caller's shared store as a new bidirectional map, and returns the mapping that was
 * there before. Each database call borrows a connection and gives it back in a finally block.
 */
package com.welmerix.rubix.configuration;

import com.welmerix.rubix.dao.BaseAdapter;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.BidiMap;
import org.apache.commons.collections.bidimap.DualHashBidiMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IdNameMapDataLoader implements IIdNameMapDataLoader {

	private static Logger logger = LoggerFactory
			.getLogger(IdNameMapDataLoader.class);
	
	@Override
	public Map<Object,BidiMap> loadData(Object typeId, Map<Object, BidiMap> idNameMap,
			Map<Object, Long> idNameSizeMap) {
		logger.info("Inside load data");
		// The list is still empty when it is passed to the retrieval.
		List<Integer> ids = new LinkedList<Integer>();
		logger.info("Inside load data before calling retrieveId2StringMapping typeId: {} idNameMap size {}", typeId, idNameMap.size());
		Map<Integer, String> id2StringMap = retrieveId2StringMapping(typeId, ids);
		logger.info("Got Map size: {}", id2StringMap.size());
		// Read before populateMap overwrites the entry, so this is the old map; it is null if the
		// type id was not cached yet.
		BidiMap cachedBiMap = idNameMap.get(typeId);
		populateMap(typeId, id2StringMap, idNameMap);
		// Runs after the new entry is in place, so size adjustment sees the reloaded map.
		GenericIdNameBiMap.adjustForSize(idNameMap, idNameSizeMap);
		// the returned map holds the mapping that was cached before this load
		Map<Object,BidiMap> returnMap= new HashMap<Object,BidiMap>(); 
		returnMap.put(typeId, cachedBiMap);
		return returnMap;
	}
	
	private void populateMap(Object typeId, Map<Integer, String> id2StringMap,
			Map<Object, BidiMap> id2StringDimensionMappingStore) {
		// DualHashBidiMap keeps values unique: if ids 1 and 2 both map to "a", the later put drops
		// the earlier key, leaving one entry.
		BidiMap bmap = new DualHashBidiMap(id2StringMap);
		id2StringDimensionMappingStore.put(typeId, bmap);
	}
	
	private Map<Integer, String> retrieveId2StringMapping(Object typeId, List<Integer> ids) {
		BaseAdapter communicationAdapter = BaseAdapter.borrowConnection();
		try {
			return communicationAdapter
					.retrieveId2StringMapping(typeId, ids);
		}
		finally {
			// Returned in finally so a failed retrieval does not keep the connection out of the
			// pool.
			communicationAdapter.returnConnection();
		}

	}
	
	@Override
	public Map<String, Integer> generateAndPersistString2IdMapping(
			Object typeId, String name) {
		BaseAdapter communicationAdapter = BaseAdapter.borrowConnection();
		try {
			return communicationAdapter
					.generateAndPersistString2IdMapping(typeId, name);
		}
		finally {
			// Same as above: the connection goes back even if generation or persisting throws.
			communicationAdapter.returnConnection();
		}

	
	}

}
