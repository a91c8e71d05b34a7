/*
 * Supplies IRule's value and key methods by reflection: each dimension is read through the
 * subclass's public getter named "get" plus the dimension name. A subclass therefore needs such a
 * getter for every dimension it declares.
 */
package com.welmerix.rubix.rules;

import com.welmerix.rubix.core.IRelationalDimension;

import java.util.List;
import java.util.Map;

public abstract class AbstractRule implements IRule {

	@Override
	public Map<IRelationalDimension, Object> inputValues() {
		return RulesUtility.computeValues(getClass(), this, inputDimensions());
	}

	@Override
	public Map<IRelationalDimension, Object> outputValues() {
		return RulesUtility.computeValues(getClass(), this, outputDimensions());
	}

	@Override
	public List<Object> key() {
        return RulesUtility.getKey(getClass(), this, inputDimensions());
    }

	@Override
	public List<Object> key(Map<IRelationalDimension, Object> relationalDimensions) {
		// This key comes from the given map rather than from this rule's getters; a dimension
		// missing from the map gets RulesUtility's unknown placeholder.
		return RulesUtility.getKey(getClass(), this, inputDimensions(), relationalDimensions);
	}

}
