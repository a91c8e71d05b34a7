/*
 * Contract for a time-bounded rule: an integer id and start and end times, plus ordered input and
 * output dimensions with their values. It also defines a key list built from input-dimension
 * values, taken either from the rule itself or from a supplied map.
 */
package com.welmerix.rubix.rules;

import com.welmerix.rubix.core.IRelationalDimension;

import java.util.List;
import java.util.Map;

public interface IRule {
	
	public int getId();
	public void setId(int id);

	public int getStartTime();
	public void setStartTime(int startTime);

	public int getEndTime();
	public void setEndTime(int endTime);
	
	public List<IRelationalDimension> inputDimensions();

	public List<IRelationalDimension> outputDimensions();

	public Map<IRelationalDimension, Object> inputValues();

	public Map<IRelationalDimension, Object> outputValues();

	public abstract List<Object> key();

	public abstract List<Object> key(Map<IRelationalDimension, Object> relationalDimensions);
	
}
