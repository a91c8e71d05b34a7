/*
 * Parameter key enum whose getName returns each constant's declared name.
 */
package com.welmerix.rubix.workflow;

public enum ParamKey implements IKey {

	FILTER_POST_PROCESSOR;

	@Override
	public String getName() {
		return name();
	}
}
