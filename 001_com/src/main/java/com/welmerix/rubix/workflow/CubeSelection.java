package com.welmerix.rubix.workflow;

import com.welmerix.rubix.core.IBloomFilter;
import com.welmerix.rubix.core.ICube;
import com.welmerix.rubix.core.ICubeProperty;
import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.util.Utility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * A cube plus, for each requested property, an ordered map of the properties and processors needed
 * to compute it. The derived views below are built on first use and must be reset after any change
 * to the maps.
 */
public class CubeSelection {

	private ICube cube;
	private Map<ICubeProperty, LinkedHashMap<ICubeProperty, IMeasureProcessor>> measureProcessorMap;
	private IDimension compressedDimension;

	private IBloomFilter bloomFilter;
	private IRequest bloomRequest;

	// lazily computed caches, reset by invalidateCachedMembers()
	private Set<IMeasure> measures;
	private Set<IMeasure> allMeasures;
	private LinkedHashMap<ICubeProperty, IMeasureProcessor> processorMap;
	private LinkedHashMap<IMeasure, IMeasureProcessor> derivedProcessorMap;

	public CubeSelection(ICube cube, Map<ICubeProperty, LinkedHashMap<ICubeProperty, IMeasureProcessor>> measureProcessorMap, IDimension compressedDimension, IBloomFilter bloomFilter, IRequest bloomRequest) {
		this.cube = cube;
		this.measureProcessorMap = measureProcessorMap;
		this.compressedDimension = compressedDimension;
		this.bloomFilter = bloomFilter;
		this.bloomRequest = bloomRequest;
		invalidateCachedMembers();
	}

	public CubeSelection(CubeSelection cubeSelection) {
		// Copies both map levels, so pruning or removing measures on this copy leaves the source's
		// maps untouched. Keys and processors are still shared.
		this(cubeSelection.cube, null, cubeSelection.compressedDimension, cubeSelection.bloomFilter, cubeSelection.bloomRequest);
		this.measureProcessorMap = new HashMap<ICubeProperty, LinkedHashMap<ICubeProperty, IMeasureProcessor>>();
		for(Entry<ICubeProperty, LinkedHashMap<ICubeProperty, IMeasureProcessor>> entry : cubeSelection.measureProcessorMap.entrySet()) {
			LinkedHashMap<ICubeProperty, IMeasureProcessor> innerMap = new LinkedHashMap<ICubeProperty, IMeasureProcessor>(entry.getValue());
			this.measureProcessorMap.put(entry.getKey(), innerMap);
		}
	}

	private void invalidateCachedMembers() {
		measures = null;
		allMeasures = null;
		processorMap = null;
		derivedProcessorMap = null;
	}
	
	public ICube getCube() {
		return cube;
	}

	public Set<IMeasure> getMeasures() {
		if(measures == null) {
			measures = new HashSet<IMeasure>();
			for(ICubeProperty cubeProperty : measureProcessorMap.keySet())
				if(cubeProperty instanceof IMeasure)
					measures.add((IMeasure)cubeProperty);
		}
		// Returns the cached set itself, not a copy. It holds only outer keys that are measures,
		// so dimension keys are left out.
		return measures;
	}
	
	/**
	 * list of both input and output measures and all intermediate measures
	 */
	public List<IMeasure> getAllMeasures() {
		if(allMeasures == null) {
			allMeasures = new HashSet<IMeasure>();
			for(LinkedHashMap<ICubeProperty, IMeasureProcessor> processorMap : measureProcessorMap.values()) {
				for(ICubeProperty cubeProperty : processorMap.keySet())
					if(cubeProperty instanceof IMeasure)
						allMeasures.add((IMeasure)cubeProperty);
			}
		}
		// A fresh list on each call, in hash order rather than processor order.
		return new ArrayList<IMeasure>(allMeasures);
	}

	/**
	 * removes the measures passed from the cubeSelection
	 */
	public void removeMeasures(Set<IMeasure> measures) {
		// Drops whole outer entries, including their processor maps. Measures that are not outer
		// keys are ignored.
		measureProcessorMap.keySet().removeAll(measures);
		invalidateCachedMembers();
	}

	/**
	 * returns the combined processorMap of all measures in this cubeSlice
	 */
	public LinkedHashMap<ICubeProperty, IMeasureProcessor> getProcessorMap() {
		if(this.processorMap == null) {
			this.processorMap = new LinkedHashMap<ICubeProperty, IMeasureProcessor>();
			for(LinkedHashMap<ICubeProperty, IMeasureProcessor> processorMap : measureProcessorMap.values()) {
				for(Entry<ICubeProperty, IMeasureProcessor> entry : processorMap.entrySet())
					if(!this.processorMap.containsKey(entry.getKey()))
						this.processorMap.put(entry.getKey(), entry.getValue());
			}
		}
		return processorMap;
	}

	/**
	 * combined processorMap of all the measures in this cubeSlice that have a processor
	 */
	public LinkedHashMap<IMeasure, IMeasureProcessor> getDerivedProcessorMap() {
		if(derivedProcessorMap == null) {
			derivedProcessorMap = new LinkedHashMap<IMeasure, IMeasureProcessor>();
			for(LinkedHashMap<ICubeProperty, IMeasureProcessor> processorMap : measureProcessorMap.values()) {
				for(Entry<ICubeProperty, IMeasureProcessor> entry : processorMap.entrySet()) {
					ICubeProperty cubeProperty = entry.getKey();
					IMeasureProcessor measureProcessor = entry.getValue();
					// Entries with a null processor are left out, so this map holds only measures
					// that have something to compute.
					if(cubeProperty instanceof IMeasure && !derivedProcessorMap.containsKey(cubeProperty) && measureProcessor != null)
						derivedProcessorMap.put((IMeasure)cubeProperty, measureProcessor);
				}
			}
		}
		return derivedProcessorMap;
	}

	/**
	 * combined derivedProcessorMap of all cubeSelections passed
	 */
	public static LinkedHashMap<IMeasure, IMeasureProcessor> getDerivedProcessorMap(Collection<CubeSelection> cubeSelections) {

		// Null gives null. An empty collection gives an empty map.
		if(cubeSelections == null)
			return null;

		LinkedHashMap<IMeasure, IMeasureProcessor> derivedMeasureProcessorMap = new LinkedHashMap<IMeasure, IMeasureProcessor>();

		// As in the instance method, an earlier selection's processor wins for a measure.
		for(CubeSelection cubeSelection : cubeSelections)
			for(Entry<IMeasure, IMeasureProcessor> entry : cubeSelection.getDerivedProcessorMap().entrySet())
				if(!derivedMeasureProcessorMap.containsKey(entry.getKey()))
					derivedMeasureProcessorMap.put(entry.getKey(), entry.getValue());

		return derivedMeasureProcessorMap;
	}

	public static void optimizeMeasureProcesorMap(Collection<CubeSelection> cubeSelections) {
		/*
		 * A measure only needs to be calculated once. The globalList is shared across all
		 * cubeSelections in iteration order: measures kept by an earlier selection are
		 * pruned, together with their dependencies, from the processor maps of later ones.
		 */

		Set<IMeasure> globalList = new HashSet<IMeasure>();
		for(CubeSelection cubeSelection : cubeSelections) {
			// Order matters: the first selection that needs a measure keeps it, and later ones
			// prune it.
			cubeSelection.optimizeMeasureProcesorMap(globalList);
		}
	}

	/**
	 * the primary measure processor set is cleaned based on globalList of measures which are already calculated
	 */
	private void optimizeMeasureProcesorMap(Set<IMeasure> globalList) {
		// Only inner maps are changed while iterating, so the outer key set stays stable during
		// the loop.
		for(ICubeProperty measure : measureProcessorMap.keySet()) {
			if(measure instanceof IDimension)
				continue;
			Set<IMeasure> keepList = new HashSet<IMeasure>();
			Set<IMeasure> pruneList = new HashSet<IMeasure>();
			LinkedHashMap<ICubeProperty, IMeasureProcessor> processorMap = measureProcessorMap.get(measure);
			optimizeMeasure((IMeasure)measure, globalList, processorMap, keepList, pruneList, false);
			// keepList takes precedence. If measure A is reached first through X and then through
			// Y, its second visit finds it in globalList and adds it to pruneList, but it stays
			// because keepList already holds it.
			pruneList.removeAll(keepList);
			// Only the inner map shrinks. The outer key stays even when its own measure was
			// pruned.
			processorMap.keySet().removeAll(pruneList);
		}
		invalidateCachedMembers();
	}

	/*
	 * Post-order walk over the measure and its dependencies.
	 * A measure found in globalList, or reached from such a measure, is added to pruneList;
	 * any other measure is added to keepList and to globalList.
	 */

	private void optimizeMeasure(IMeasure measure, Set<IMeasure> globalList, LinkedHashMap<ICubeProperty, IMeasureProcessor> processorMap, Set<IMeasure> keepList, Set<IMeasure> pruneList, boolean removeMeasure) {
		
		//checking if the measure is maintained in the global list or not
		if(globalList.contains(measure))
			removeMeasure = true;
		
		//visit the dependencies first
		
		IMeasureProcessor processor = processorMap.get(measure);
		
		// A measure with no processor in this map is a leaf of the walk.
		if(processor != null) {
			List<IMeasure> dependentMeasures = processor.getDependentMeasures();
			if(!Utility.isNullOrEmpty(dependentMeasures))
				for(IMeasure tempMeasure : dependentMeasures)
					optimizeMeasure(tempMeasure, globalList, processorMap, keepList, pruneList, removeMeasure);
		}
		
		//prune the measure, or keep it and mark it as calculated
		if(removeMeasure)
			pruneList.add(measure);
		else{
			keepList.add(measure);
			// Any later visit in this selection or in a later selection then treats the measure as
			// already calculated, and prunes it together with everything beneath it.
			globalList.add(measure);
		}

	}

	public IDimension getCompressedDimension() {
		return compressedDimension;
	}

	public IBloomFilter getBloomFilter() {
		return bloomFilter;
	}

	public IRequest getBloomRequest() {
		return bloomRequest;
	}

	@Override
	public String toString() {
		return String.format("CubeSelection [cube=%s, measures=%s]",
				cube.getCacheIdentifier(), getMeasures());
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((cube == null) ? 0 : cube.getCacheIdentifier()
						.hashCode());
		Set<IMeasure> measures = getMeasures();
		result = prime * result
				+ ((measures == null) ? 0 : measures.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CubeSelection other = (CubeSelection) obj;
		if (cube == null) {
			if (other.cube != null)
				return false;
		} else if (other.cube == null || !cube.getCacheIdentifier().equals(
				other.cube.getCacheIdentifier()))
			return false;
		Set<IMeasure> measures = getMeasures();
		Set<IMeasure> otherMeasures = other.getMeasures();
		if (measures == null) {
			if (otherMeasures != null)
				return false;
		} else if (!measures.equals(otherMeasures))
			return false;
		return true;
	}
}
