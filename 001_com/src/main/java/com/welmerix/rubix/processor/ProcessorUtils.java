/*
 * Offers static helpers that filter measure lists by type, sketch flag or compressibility, and
 * that resolve which measures and processors a request depends on. The static initializer reads
 * the `Flow` bean from `ConfigFactory` when the class is loaded, so configuration must be
 * available before first use. `getDerivedCubeProperties` uses the two maps captured from that
 * bean. `deriveDependentMeasures` uses whichever map is passed to it.
 */
package com.welmerix.rubix.processor;

import com.google.common.collect.Lists;
import com.welmerix.rubix.configuration.ConfigFactory;
import com.welmerix.rubix.core.ICubeProperty;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.core.MeasureType;
import com.welmerix.rubix.util.Utility;
import com.welmerix.rubix.workflow.Flow;
import com.welmerix.rubix.workflow.ICubePropertyToMultiProcessorMap;
import com.welmerix.rubix.workflow.IMeasureProcessor;
import com.welmerix.rubix.workflow.IMeasureProcessorMap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProcessorUtils {

	private static IMeasureProcessorMap measureProcessorMap;
	private static ICubePropertyToMultiProcessorMap cubePropertyProcessorMap;

	static {
		Flow flow = ConfigFactory.getInstance().getBean(Flow.class);
		measureProcessorMap = flow.getMeasureProcessorMap();
		cubePropertyProcessorMap = flow.getCubePropertyProcessorMap();
	}
	
	/**
	 * Matching uses `equals` on the type, so each list keeps the input order.
	 */
	private static List<IMeasure> selectMeasure(List<IMeasure> measures, MeasureType measureType) {
		List<IMeasure> ret = new ArrayList<IMeasure>();
		for(IMeasure measure : measures) {
			if(measure.getType().equals(measureType)) {
				ret.add(measure);
			}
		}
		return ret;
	}
	
	public static List<IMeasure> selectBasicMeasures(List<IMeasure> measures) {
		return selectMeasure(measures, MeasureType.BASIC);
	}
	
	public static List<IMeasure> selectDerivedMeasures(List<IMeasure> measures) {
		List<IMeasure> derivedMeasures = new ArrayList<IMeasure>();
		// `DERIVED` measures come first, followed by `DERIVED_DYNAMIC` ones.
		derivedMeasures = selectMeasure(measures, MeasureType.DERIVED);
		derivedMeasures.addAll(selectMeasure(measures, MeasureType.DERIVED_DYNAMIC));
		return derivedMeasures;
	}

	public static List<IMeasure> selectNonAVSMeasures(List<IMeasure> measures) {
		List<IMeasure> ret = new ArrayList<IMeasure>();
		for(IMeasure measure : measures) {
			if(!measure.isAttributeValueSketch())
				ret.add(measure);
		}
		return ret;
	}

	/**
	 * With `compressed` true only compressable measures are kept; with false only the rest.
	 */
	private static List<IMeasure> selectMeasureByCompression(List<IMeasure> measures, boolean compressed) {
		List<IMeasure> ret = new ArrayList<IMeasure>();
		for(IMeasure measure : measures) {
			if(compressed && measure.isCompressable())
				ret.add(measure);
			else if(!compressed && !measure.isCompressable())
				ret.add(measure);
		}
		return ret;
	}
	
	public static List<IMeasure> selectCompressableMeasures(List<IMeasure> measures) {
		return selectMeasureByCompression(measures, true);
	}
	
	public static List<IMeasure> selectNonCompressableMeasures(List<IMeasure> measures) {
		return selectMeasureByCompression(measures, false);
	}

	public static List<IMeasure> selectedDerivedAnnotatedMeasures(
			List<IMeasure> measures) {
		return selectMeasure(measures, MeasureType.DERIVED_ANNOTATED);
	}

	/**
	 * Expands each measure into its transitive dependencies, placing dependencies before the
	 * measures that need them. For example, if A depends on B and C, and B depends on C, the
	 * result for [A] is [C, B, A]. The recursion assumes the dependency graph has no cycles.
	 */
	public static List<IMeasure> deriveDependentMeasures(
			List<IMeasure> measures,
			IMeasureProcessorMap measureProcessorMap) {
		
		return Lists.newArrayList(
				recurseForDeriveDependentMeasures(measures, measureProcessorMap));
	}

	private static LinkedHashSet<IMeasure> recurseForDeriveDependentMeasures(
			List<IMeasure> measures,
			IMeasureProcessorMap measureProcessorMap) {
		
		LinkedHashSet<IMeasure> retMeasures = new LinkedHashSet<IMeasure>();
		// A null list yields an empty set, which also ends recursion for processors that return
		// null dependencies.
		if(measures == null) {
			return retMeasures;
		}
		for(IMeasure measure : measures) {
			retMeasures.addAll(recurseForDeriveDependentMeasures(
					measure, measureProcessorMap));
		}
		return retMeasures;
	}

	private static LinkedHashSet<IMeasure> recurseForDeriveDependentMeasures(
			IMeasure measure,
			IMeasureProcessorMap measureProcessorMap) {
		
		// A `LinkedHashSet` drops repeats while keeping the first position a measure reached.
		LinkedHashSet<IMeasure> measures = new LinkedHashSet<IMeasure>();
		IMeasureProcessor processor = measureProcessorMap.getProcessor(measure);

		if(processor != null) {
			measures.addAll(recurseForDeriveDependentMeasures(
					processor.getDependentMeasures(), measureProcessorMap));
		}
		// The measure is added after its dependencies, which fixes the dependencies-first order.
		measures.add(measure);
		return measures;
	}
	
	/*
	 * Maps each cube property, together with everything it depends on, to the
	 * processor that derives it (null for available basic measures). Returns
	 * null if some property cannot be derived from the given measures.
	 */
	public static LinkedHashMap<ICubeProperty, IMeasureProcessor> getDerivedCubeProperties(List<? extends ICubeProperty> derivedCubeProperties, Set<IMeasure> measures) {
		
		LinkedHashMap<ICubeProperty, IMeasureProcessor> retMeasures = new LinkedHashMap<ICubeProperty, IMeasureProcessor>();
		if(derivedCubeProperties == null) {
			return retMeasures;
		}
		
		for(ICubeProperty measure : derivedCubeProperties) {
			// Properties already resolved, possibly as another property's dependency, are not
			// resolved again.
			if(retMeasures.containsKey(measure)) {
				continue;
			}
			IMeasureProcessor processor = null;
			// A measure not derived at runtime cannot be computed here, so it must already be
			// available. Otherwise the whole resolution fails with null.
			if(measure instanceof IMeasure && !((IMeasure)measure).getType().isDerivedRuntime()) {
				if(measures.contains(measure)) {
					retMeasures.put(measure, processor);
					continue;
				} else {
					return null;
				}
			}
				
			/*
			 * Processors registered in cubePropertyProcessorMap take precedence
			 * over the measureProcessorMap lookup.
			 */
			if(cubePropertyProcessorMap != null && !Utility.isNullOrEmpty(cubePropertyProcessorMap.getProcessor(measure))) {
				// Candidates are tried in order; the first one whose dependencies all resolve is
				// used. A failed candidate adds nothing, because its recursive call builds a
				// separate map.
				List<IMeasureProcessor> processors = cubePropertyProcessorMap.getProcessor(measure);
				boolean flag = false;
				for(IMeasureProcessor proc:processors) {
					Map<ICubeProperty, IMeasureProcessor> derivedCubePropertyList = getDerivedCubeProperties(proc.getDependentMeasures(), measures);
					if(derivedCubePropertyList != null) {
						retMeasures.putAll(derivedCubePropertyList);
						retMeasures.put(measure, proc);
						flag = true;
						break;
					}
				}
				if(flag)
					continue;
				else 
					return null;
			}
			/*
			 * We need processors only for measures, so continue with the measure
			 */
			if(measure instanceof IMeasure) {
				// A property that is not a measure and has no cube-property processor cannot be
				// resolved.
				processor = measureProcessorMap.getProcessor((IMeasure) measure); 
			} else {
				return null;
			}
			
			if(processor == null) {
				return null;
			} else {
				Map<ICubeProperty, IMeasureProcessor> derivedCubePropertyList = getDerivedCubeProperties(processor.getDependentMeasures(), measures);
				if(derivedCubePropertyList == null) {
					return null;
				}
				// Dependencies are inserted before the property, so the map's iteration order
				// lists them first.
				retMeasures.putAll(derivedCubePropertyList);
				retMeasures.put(measure, processor);
			}
		}
		return retMeasures;
		
	}
}
