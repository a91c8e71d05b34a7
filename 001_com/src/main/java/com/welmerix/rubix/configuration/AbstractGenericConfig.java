/*
 * Builds lookup maps over the configured dimensions, measures, generic measures and keys. It also
 * registers derived dynamic measures against their base measures. Each map getter builds its map
 * from the abstract getters on first call and then returns that same cached map, so later changes
 * to the source sets are not seen. afterPropertiesSet adds every DynamicMeasure to getMeasures()
 * and then writes into the cached measure-to-generic-measure map. It can also write into the
 * cached name-to-measure map, so it is meant to run after the measure sets are populated.
 */
package com.welmerix.rubix.configuration;

import com.welmerix.rubix.core.DynamicMeasure;
import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.core.MeasureType;
import com.welmerix.rubix.core.PCSAFunction;
import com.welmerix.rubix.query.ByteBufferToCountConvertor;
import com.welmerix.rubix.query.DynamicGenericMeasure;
import com.welmerix.rubix.query.GrowthTransformer;
import com.welmerix.rubix.query.HourByDayTransformer;
import com.welmerix.rubix.query.IGenericDimension;
import com.welmerix.rubix.query.IGenericMeasure;
import com.welmerix.rubix.query.IGenericMeasureConvertor;
import com.welmerix.rubix.query.MaxTransformer;
import com.welmerix.rubix.query.MinTransformer;
import com.welmerix.rubix.query.PercentageTransformer;
import com.welmerix.rubix.workflow.IKey;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public abstract class AbstractGenericConfig implements IGenericConfig {

	

	/**
	 * Lazily built caches: each stays null until its getter first runs and is never rebuilt
	 * afterwards.
	 */
	private Map<String,IGenericDimension> nameToGenericDimensionMap ;
	private Map<IMeasure, IGenericMeasure> measureToGenericMeasureMap;
	private Map<IMeasure, IGenericMeasureConvertor> measureToGenericMeasureConvertorMap;
	private Map<IDimension,IGenericDimension> dimensionToGenericMeasureMap ;
	private Map<String, IMeasure> nameToMeasureMap ;
	private Map<String, IKey> nameToKeyMap;
	

	@Override
	public Map<IDimension, IGenericDimension> getDimensionToGenericDimensionMap() {
		// Only dimensions whose isCachedDimension() is true are indexed, so a non-cached dimension
		// has no entry here.
		if (dimensionToGenericMeasureMap == null) {
			dimensionToGenericMeasureMap = new HashMap<IDimension, IGenericDimension>();
			for(IGenericDimension iGenericDimension : getGenericDimensions()) {
				if (iGenericDimension.isCachedDimension())
					dimensionToGenericMeasureMap.put(iGenericDimension.getIDimension(), iGenericDimension);
			}
		}

		return dimensionToGenericMeasureMap;
	}


	public void afterPropertiesSet() throws Exception {

		// Dynamic measures are appended to getMeasures() before the loop, so they are iterated
		// too, but only BASIC ones get derived entries.
		Map<String,IMeasure> measureMap = DynamicMeasure.getNameToMeasureMap();
		getMeasures().addAll(measureMap.values());
		// Fetching the cached map here means the puts below are visible to every later
		// getMeasureToGenericMeasureMap() caller.
		Map<IMeasure, IGenericMeasure> genericMeasureMap = getMeasureToGenericMeasureMap();

		for(IMeasure measure : getMeasures()) {
			if (measure.getType() == MeasureType.BASIC) {

				// For a Double measure named x, each derived form is looked up by wrapping the
				// external name, e.g. "MAX(x)". A wrapper is registered only when such a dynamic
				// measure exists.
				if ( measure.getDataType() == Double.class ) {
					IMeasure growthMeasure = measureMap.get("GROWTH("+measure.getExternalName()+")");
					if ( growthMeasure != null)
						genericMeasureMap.put(growthMeasure, new DynamicGenericMeasure<Double, Double>(measure, new GrowthTransformer(measure),growthMeasure, true));

					IMeasure maxMeasure = measureMap.get("MAX("+measure.getExternalName()+")");
					if ( maxMeasure != null) 
						genericMeasureMap.put(maxMeasure, new DynamicGenericMeasure<Double, Double>(measure, new MaxTransformer(measure),maxMeasure, true));

					IMeasure minMeasure = measureMap.get("MIN("+measure.getExternalName()+")");
					if ( minMeasure != null) 
						genericMeasureMap.put(minMeasure, new DynamicGenericMeasure<Double, Double>(measure, new MinTransformer(measure),minMeasure, true));

					IMeasure hbdMeasure = measureMap.get("HBD("+measure.getExternalName()+")");
					if ( hbdMeasure != null)
						genericMeasureMap.put(hbdMeasure, new DynamicGenericMeasure<Double, Double>(measure, new HourByDayTransformer(measure,measure),hbdMeasure, true));

					IMeasure percentMeasure = measureMap.get("PERCENT("+measure.getExternalName()+")");
					if ( percentMeasure != null)
						genericMeasureMap.put(percentMeasure, new DynamicGenericMeasure<Double, Double>(measure, new PercentageTransformer(measure),percentMeasure, true));
					
				} else {
					// Non-Double measures get only the AGG form, and only when their binary
					// function is a PCSAFunction; the count comes back as a Double. A query
					// naming the measure itself is answered that count.
					IMeasure pcsaMeasure = measureMap.get("AGG("+measure.getExternalName()+")");
					if ( pcsaMeasure != null && measure.getBinaryFunction() instanceof PCSAFunction)
					{
						genericMeasureMap.put(pcsaMeasure, new DynamicGenericMeasure<Double, byte[]>(measure, new ByteBufferToCountConvertor(measure.getBinaryFunction()),pcsaMeasure, true));
						// The base name is remapped to the AGG measure. This builds the name map
						// now if it was not yet built, and then overwrites the entry that
						// getMeasures() produced for it.
						getNameToMeasureMap().put(measure.getExternalName(), pcsaMeasure);
					}
				}
			
			}

		}

	}

	@Override
	public Set<IGenericDimension> getGenericDimensionSet(Set<String> names) {
		// Duplicate names, or names resolving to the same dimension, collapse into one set entry.
		Set<IGenericDimension> dimensionSet = new HashSet<>();
		Iterator<String> iterator = names.iterator();
		while (iterator.hasNext())
		{
			String name =iterator.next();
			dimensionSet.add(getGenericDimension(name));
		}

		return dimensionSet;

	}

	@Override
	public Map<String, IGenericDimension> getNameToGenericDimensionMap() {
		if (nameToGenericDimensionMap == null) {
			nameToGenericDimensionMap = new HashMap<String, IGenericDimension>();
			for(IGenericDimension iGenericDimension : getGenericDimensions()) {
				nameToGenericDimensionMap.put(iGenericDimension.getName(), iGenericDimension);
			}
		}

		return nameToGenericDimensionMap;
	}


	@Override
	public Map<IMeasure, IGenericMeasure> getMeasureToGenericMeasureMap() {
		if (measureToGenericMeasureMap == null) {
			measureToGenericMeasureMap = new HashMap<IMeasure, IGenericMeasure>();
			Set<IGenericMeasure> genericMeasures;
			// A null generic-measure set leaves the cached map empty rather than failing.
			if ((genericMeasures = getGenericMeasures()) != null)
				for(IGenericMeasure iGenericMeasure : genericMeasures) {
					// Entries are keyed by flow measure, so two generic measures with the same
					// flow measure keep only the later one.
					measureToGenericMeasureMap.put(iGenericMeasure.getFlowMeasure(), iGenericMeasure);
				}
		}
		return measureToGenericMeasureMap;
	}

	@Override
	public Map<String, IMeasure> getNameToMeasureMap() {
		if (nameToMeasureMap == null) {
			nameToMeasureMap = new HashMap<String, IMeasure>();
			for(IMeasure iMeasure : getMeasures()) {
				nameToMeasureMap.put(iMeasure.getExternalName(), iMeasure);
			}
		}

		return nameToMeasureMap;
	}

	@Override
	public Set<IGenericMeasureConvertor> getGenericMeasureConvertor() {
		// Returning null here leaves the convertor map empty unless a subclass overrides this
		// getter.
		return null;
	}
	
	@Override
	public Map<IMeasure, IGenericMeasureConvertor> getMeasureToGenericMeasureConvertorMap() {
		if (measureToGenericMeasureConvertorMap == null) {
			measureToGenericMeasureConvertorMap = new HashMap<IMeasure, IGenericMeasureConvertor>();
			Set<IGenericMeasureConvertor> genericMeasures;
			if ((genericMeasures = getGenericMeasureConvertor()) != null)
				for(IGenericMeasureConvertor iGenericMeasureConvertor: genericMeasures) {
					measureToGenericMeasureConvertorMap.put(iGenericMeasureConvertor.getFlowMeasure(), iGenericMeasureConvertor);
				}
		}
		return measureToGenericMeasureConvertorMap;
	}
	
	@Override
	public Map<String, IKey> getNameToKeyMap() {
		if (nameToKeyMap == null) {
			// Keys sharing a name overwrite each other, and the last one iterated wins.
			nameToKeyMap = new HashMap<String, IKey>();
			for(IKey iKey : getKeys()) {
				nameToKeyMap.put(iKey.getName(), iKey);
			}
		}

		return nameToKeyMap;
	}
}
