/*
 * Looks up the IMeasureProcessor that computes a given measure.
 */
package com.welmerix.rubix.workflow;

import com.welmerix.rubix.core.IMeasure;

public interface IMeasureProcessorMap {

	IMeasureProcessor getProcessor(IMeasure measure);
}
