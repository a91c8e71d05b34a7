/*
 * Splits each cube from a wrapped generator into up to four copies, one per DataTypeAndSubtrProp
 * category. getCube delegates to the wrapped generator, and getExpandedCubes then groups each
 * cube's primitive output measures and annotators by category. It skips categories with nothing to
 * compute and copies the cube for each remaining one. Each copy keeps only that category's
 * measures and annotators and gets a cache identifier suffixed with the joiner and the category's
 * short id.
 */
package com.welmerix.rubix.workflow;

import com.welmerix.rubix.core.BasicCube;
import com.welmerix.rubix.core.CacheIdentifier;
import com.welmerix.rubix.core.IAnnotator;
import com.welmerix.rubix.core.ICube;
import com.welmerix.rubix.core.IMeasure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExpandedCubeGenerator implements ICubeGenerator {

	private static String CACHEIDENTIFIER_JOINER = "@";
	ICubeGenerator cubeGenerator;

	public ExpandedCubeGenerator(ICubeGenerator cubeGenerator) {
		this.cubeGenerator = cubeGenerator;
	}

	@Override
	public Collection<ICube> getCube() {
		Collection<ICube> originalCubes = cubeGenerator.getCube();
		return getExpandedCubes(originalCubes);
	}

	public static Collection<ICube> getExpandedCubes(
			Collection<ICube> originalCubes) {

		List<ICube> expandedCubes = new ArrayList<ICube>();
		Map<DataTypeAndSubtrProp, LinkedHashSet<IMeasure>> seggrMeasuresMap = null;
		Map<DataTypeAndSubtrProp, LinkedHashSet<IAnnotator>> seggrAnnotatorsMap = null;
		ICube newCube = null;
		DataTypeAndSubtrProp[] allTypes = null;
		// Each original cube is cast to BasicCube, so any other ICube implementation causes a
		// ClassCastException here.
		for (ICube originalCube : originalCubes) {

			seggrMeasuresMap = getSeggregatedMeasures(((BasicCube) originalCube)
					.getPrimitiveOutputMeasures());
			seggrAnnotatorsMap = getSeggregatedAnnotators(((BasicCube) originalCube)
					.getAnnotators());
			allTypes = DataTypeAndSubtrProp.values();
			for (DataTypeAndSubtrProp dataTypeAndSubtrProp : allTypes) {

				// Both helper maps hold an entry for every category, so get never returns null
				// here. A category with neither measures nor annotators is skipped.
				if (seggrMeasuresMap.get(dataTypeAndSubtrProp).size() <= 0 && seggrAnnotatorsMap.get(dataTypeAndSubtrProp).size() <=0)
					continue;
				
				// Annotators without output measures are filed under all four categories. Without
				// this check, such annotators alone would make every category produce a cube.
				if (!isCubeExpandableForDataType(seggrMeasuresMap.get(dataTypeAndSubtrProp), seggrAnnotatorsMap.get(dataTypeAndSubtrProp)))
					continue;
				
				// The copy constructor clones the original, and the three calls below then
				// override the identifier, output measures and annotators for this category.
				newCube = new BasicCube((BasicCube) originalCube);
				CacheIdentifier newCacheIdentifier = new CacheIdentifier(newCube.getCacheIdentifier() , (new StringBuilder()).append(CACHEIDENTIFIER_JOINER).append(dataTypeAndSubtrProp.getIdrStr()).toString());
				((BasicCube) newCube).cacheIdentifier(newCacheIdentifier);
				((BasicCube) newCube).outPutMeasures(seggrMeasuresMap
						.get(dataTypeAndSubtrProp));
				((BasicCube) newCube).annotators(seggrAnnotatorsMap
						.get(dataTypeAndSubtrProp));
				expandedCubes.add(newCube);
			}

		}
		return expandedCubes;
	}

	/**
	 * Returns true when the category has output measures. Otherwise it returns true only if some
	 * annotator in the set declares at least one output measure, so a set holding only annotators
	 * with null or empty outputs gives false.
	 */
	private static boolean isCubeExpandableForDataType(Set<IMeasure> measureSet, Set<IAnnotator> annotatorSet) {
		
		if (measureSet.isEmpty()) {
			for (IAnnotator eachAnnotator : annotatorSet) {
				if (eachAnnotator.getOutputMeasures() == null || eachAnnotator.getOutputMeasures().isEmpty())
					continue;
				else 
					return true;
			}
			return false;
		} else 
			return true;
	}

	private static Map<DataTypeAndSubtrProp, LinkedHashSet<IMeasure>> getSeggregatedMeasures(
			Set<IMeasure> outputMeasures) {
		Map<DataTypeAndSubtrProp, LinkedHashSet<IMeasure>> seggrMeasuresMap = new HashMap<DataTypeAndSubtrProp, LinkedHashSet<IMeasure>>();
		for (DataTypeAndSubtrProp type : DataTypeAndSubtrProp.values()) {
			// Every category is pre-filled with an empty set so callers can look up any category
			// without null checks. The LinkedHashSet keeps the input order.
			seggrMeasuresMap.put(type, new LinkedHashSet<IMeasure>());
		}

		DataTypeAndSubtrProp measureType = null;
		for (IMeasure eachMeasure : outputMeasures) {

			measureType = DataTypeAndSubtrProp
					.getMeasureProperty(eachMeasure);

			seggrMeasuresMap.get(measureType).add(eachMeasure);
		}

		return seggrMeasuresMap;
	}

	private static Map<DataTypeAndSubtrProp, LinkedHashSet<IAnnotator>> getSeggregatedAnnotators(
			Set<IAnnotator> annotators) {
		Map<DataTypeAndSubtrProp, LinkedHashSet<IAnnotator>> seggrAnnotatorsMap = new HashMap<DataTypeAndSubtrProp, LinkedHashSet<IAnnotator>>();
		for (DataTypeAndSubtrProp type : DataTypeAndSubtrProp.values()) {
			seggrAnnotatorsMap.put(type, new LinkedHashSet<IAnnotator>());
		}

		DataTypeAndSubtrProp measureType = null;

		// An annotator with output measures goes into exactly one category. One without outputs is
		// added to all four.
		for (IAnnotator eachAnnotator : annotators) {
			if (eachAnnotator.getOutputMeasures() != null && eachAnnotator.getOutputMeasures().size() > 0) {
				// the annotator is classified by its first output measure
				for (IMeasure measure : eachAnnotator.getOutputMeasures()) {
					measureType = DataTypeAndSubtrProp.getMeasureProperty(measure);
					seggrAnnotatorsMap.get(measureType).add(eachAnnotator);
					// Breaking after the first element means an annotator whose outputs span
					// several categories is filed only under the category of its first output
					// measure in iteration order.
					break;
				}

			} else {
				for (DataTypeAndSubtrProp type : DataTypeAndSubtrProp.values()) {
					seggrAnnotatorsMap.get(type).add(eachAnnotator);
				}
			}
		}

		return seggrAnnotatorsMap;
	}
}
