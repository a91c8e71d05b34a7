/*
 * Builds, during construction, a map from derived measures to the processors that compute them,
 * starting from the output measures of every cube the cube manager returns. The output measures go
 * into a set first. getCorrespondingProcessors then names new measures after each source measure's
 * external name and pairs each one with a processor that also receives the source measure.
 * Subclasses read the result through the protected map. The deprecated no-argument constructor
 * leaves that map null.
 */
package com.welmerix.rubix.workflow;

import com.welmerix.rubix.core.AVSFunction;
import com.welmerix.rubix.core.DynamicMeasure;
import com.welmerix.rubix.core.Function;
import com.welmerix.rubix.core.ICube;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.core.PCSAFunction;
import com.welmerix.rubix.processor.ByteBufferToDoubleProcessor;
import com.welmerix.rubix.processor.CompressedMeasureProcessor;
import com.welmerix.rubix.processor.GrowthProcessor;
import com.welmerix.rubix.processor.HourByDayProcessor;
import com.welmerix.rubix.processor.MinimumProcessor;
import com.welmerix.rubix.processor.PeakRateProcessor;
import com.welmerix.rubix.processor.PercentProcessor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class AbstractMeasureProcessorMap implements IMeasureProcessorMap {

	protected Map<IMeasure, IMeasureProcessor> measureProcessorMap_;
	/**
	 * Because this is a set, a measure that several cubes expose and that compares equal yields
	 * only one group of derived processors.
	 */
	Set<IMeasure> basicMeasures = new HashSet<IMeasure>();

	public AbstractMeasureProcessorMap(ICubeManager cubeManager) {
		measureProcessorMap_ = new HashMap<IMeasure, IMeasureProcessor>();

		for (ICube cube : cubeManager.getCubes())
			basicMeasures.addAll(cube.getOutputMeasures());

		measureProcessorMap_.putAll(getCorrespondingProcessors(basicMeasures));
	}
	
	@Deprecated
	public AbstractMeasureProcessorMap() {
		
	}

	private Map<IMeasure, IMeasureProcessor> getCorrespondingProcessors(Set<IMeasure> basicMeasures) {
		Map<IMeasure, IMeasureProcessor> processorMap = new HashMap<IMeasure, IMeasureProcessor>();
		for (IMeasure measure : basicMeasures) {
			// A non-Double measure gets only an AGG measure, chosen by its binary function type: a
			// measure x with a PCSA function yields AGG(x). A function that is neither PCSA nor
			// AVS adds nothing.
			if (measure.getDataType() != Double.class) {
				if (measure.getBinaryFunction() instanceof PCSAFunction) {
					// the count answers under the bitmap measure's own name
					IMeasure aggMeasure = new DynamicMeasure(new StringBuilder("AGG(").append(
							measure.getExternalName()).append(")").toString(), measure.getExternalName(), Function.ADD, true);
					processorMap.put(aggMeasure, new ByteBufferToDoubleProcessor(aggMeasure, measure));
				}
				if (measure.getBinaryFunction() instanceof AVSFunction) {
					IMeasure aggMeasure = new DynamicMeasure(new StringBuilder("AGG(").append(
							measure.getExternalName()).append(")").toString(), Function.ADD, true);
					processorMap.put(aggMeasure, new CompressedMeasureProcessor(measure, aggMeasure));
				}
				continue;
			}
			// Each Double measure x yields five derived measures: MAX(x) with Function.MAX, MIN(x)
			// with Function.MIN, and HBD(x), GROWTH(x) and PERCENT(x) with Function.ADD.
			IMeasure maxMeasure, hbdMeasure, minMeasure, growthMeasure, percentMeasure;
			maxMeasure = new DynamicMeasure(new StringBuilder("MAX(").append(measure.getExternalName()).append(")")
					.toString(), Function.MAX, true);
			processorMap.put(maxMeasure, new PeakRateProcessor(measure, maxMeasure));

			hbdMeasure = new DynamicMeasure(new StringBuilder("HBD(").append(measure.getExternalName()).append(")")
					.toString(), Function.ADD, true);
			processorMap.put(hbdMeasure, new HourByDayProcessor(null, measure, hbdMeasure));

			minMeasure = new DynamicMeasure(new StringBuilder("MIN(").append(measure.getExternalName()).append(")")
					.toString(), Function.MIN, true);
			processorMap.put(minMeasure, new MinimumProcessor(measure, minMeasure));
			
			growthMeasure = new DynamicMeasure(new StringBuilder("GROWTH(").append(measure.getExternalName()).append(")")
					.toString(), Function.ADD, true);
			// GrowthProcessor and ByteBufferToDoubleProcessor take the derived measure first and
			// the source second, while the other processors take the source first.
			processorMap.put(growthMeasure, new GrowthProcessor(growthMeasure, measure));
			
			percentMeasure = new DynamicMeasure(new StringBuilder("PERCENT(").append(measure.getExternalName()).append(")")
					.toString(), Function.ADD, true);
			processorMap.put(percentMeasure, new PercentProcessor(measure, percentMeasure));
		}
		return processorMap;
	}

}
