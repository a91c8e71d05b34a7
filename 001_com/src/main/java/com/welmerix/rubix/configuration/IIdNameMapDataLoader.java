/*
 * Declares loading per-type id-to-name bidirectional maps into a store supplied by the caller, and
 * generating new string-to-id mappings for a name.
 */
package com.welmerix.rubix.configuration;

import java.util.Map;

import org.apache.commons.collections.BidiMap;

public interface IIdNameMapDataLoader {

	public Map<Object, BidiMap> loadData(Object typeId,
			Map<Object, BidiMap> idNameMap, Map<Object, Long> idNameSizeMap);
	
	Map<String, Integer> generateAndPersistString2IdMapping(Object typeId,
			String name);

}
