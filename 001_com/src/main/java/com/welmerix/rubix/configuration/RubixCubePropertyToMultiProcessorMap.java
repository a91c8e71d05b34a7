package com.welmerix.rubix.configuration;

import com.welmerix.rubix.core.ICubeProperty;
import com.welmerix.rubix.workflow.ICubePropertyToMultiProcessorMap;
import com.welmerix.rubix.workflow.IMeasureProcessor;

import java.util.Collections;
import java.util.List;

/**
 * The application derives no cube property through several processors: every property has none.
 */
public class RubixCubePropertyToMultiProcessorMap implements ICubePropertyToMultiProcessorMap {

	@Override
	public List<IMeasureProcessor> getProcessor(ICubeProperty cubeProperty) {
		return Collections.emptyList();
	}
}
