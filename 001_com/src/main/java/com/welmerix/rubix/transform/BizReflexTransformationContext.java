/*
 * Carries per-transformation settings for the cube transforms. setContext builds a new
 * ConfigParams from the table's start and end times and keeps a reference to the caller's
 * dimension key map. Both getters return null until setContext has run.
 */
package com.welmerix.rubix.transform;

import com.welmerix.rubix.cds.Table;
import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.core.ITransformationContext;

import java.util.LinkedHashMap;

public class BizReflexTransformationContext implements ITransformationContext {
	
	
	private ConfigParams configParams;
	LinkedHashMap<IDimension, Integer> keyMap;
	
	public BizReflexTransformationContext() {
		
	}
	
	@Override
	public void setContext(Table table, LinkedHashMap<IDimension, Integer> keyMap) {
		 configParams = new ConfigParams(table.getStartTime(), 
				 table.getEndTime());
		 this.keyMap = keyMap;
	}
	
	@Override
	public ConfigParams getConfigParams() {
		return configParams;
	}
	
	@Override
	public LinkedHashMap<IDimension, Integer> getKeyMap() {
		return keyMap;
	}
}
