/*
 * Carries state for a transformation: setContext supplies a batch table and an ordered
 * dimension-to-int key map, and callers read the key map and configuration parameters back.
 */
package com.welmerix.rubix.core;

import com.welmerix.rubix.cds.Table;
import com.welmerix.rubix.transform.ConfigParams;

import java.util.LinkedHashMap;

public interface ITransformationContext {
	
	public void setContext(Table batchEntryTable, LinkedHashMap<IDimension, Integer> keyMap );
	
	public ConfigParams getConfigParams();
	
	public LinkedHashMap<IDimension, Integer> getKeyMap();

}
