package com.welmerix.rubix.configuration;

import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.workflow.AbstractMeasureProcessorMap;
import com.welmerix.rubix.workflow.ICubeManager;
import com.welmerix.rubix.workflow.IMeasureProcessor;

/**
 * The processors of the measures derived from the cubes' measures (MAX(..), PERCENT(..), ...).
 * Building it registers those measures for RubixGenericConfig.afterPropertiesSet.
 */
public class RubixMeasureProcessorMap extends AbstractMeasureProcessorMap {

	public RubixMeasureProcessorMap(ICubeManager cubeManager) {
		super(cubeManager);
	}

	@Override
	public IMeasureProcessor getProcessor(IMeasure measure) {
		return measureProcessorMap_.get(measure);
	}
}
