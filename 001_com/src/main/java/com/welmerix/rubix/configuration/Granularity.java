/*
 * Describes a named, ordered set of dimensions, each with a position index, and keeps a static
 * registry of such sets by name and by dimension map. add(Granularity) registers an instance,
 * replacing any earlier one with the same name, and getMatchingGranularity returns every
 * registered instance whose dimensions include all the requested ones. Instances are equal and
 * hash only by name.
 */
package com.welmerix.rubix.configuration;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.core.IDimension;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Granularity { 

	private static Logger logger = LoggerFactory.getLogger(Granularity.class); 
	/**
	 * Keyed by each granularity's dimension map; granularities with equal dimension maps share a
	 * key.
	 */
	private static Multimap<LinkedHashMap<Integer,IDimension>,Granularity> granularities = HashMultimap.create(); 
	private static Map<String, Granularity> name2granularity = new HashMap<String, Granularity>(); 
	
	private String						name;
	private LinkedHashMap<Integer,IDimension>			dimensions; //TODO : what should be datastructure incluencing the caching 
	private Map<IDimension, Integer>	dimensionIndices;
	private TimeGranularity 			timeGranularity; 
	
	/**
	 * Builds the instance without registering it; add(Granularity) must be called for getInstance
	 * and getMatchingGranularity to find it.
	 */
	public Granularity(String name, Collection<IDimension> dimensions) {
		this.name = name;
		this.dimensions = new LinkedHashMap<Integer,IDimension>();
		dimensionIndices = new HashMap<IDimension, Integer>(); 
		for (IDimension dim : dimensions) {
			add(dim);
		}
	}
	
	/**
	 * Returns null for a name never registered.
	 */
	public static Granularity getInstance(String name) { 
		return name2granularity.get(name); 
	} 
	
	/**
	 * An empty request matches every registered granularity, since containsAll of nothing is true.
	 * Example: with A over {src, dst} and B over {src}, {src} returns both and {dst} returns only
	 * A. Order follows the HashMultimap and is not fixed.
	 */
	public static Collection<Granularity> getMatchingGranularity(Set<IDimension> dimensions) {
		List<Granularity> grans = new ArrayList<Granularity>(); 
		Collection<Entry<LinkedHashMap<Integer,IDimension>, Granularity>> entrySet = granularities.entries(); 
		for (Entry<LinkedHashMap<Integer,IDimension>, Granularity> entry : entrySet) {
			Collection<IDimension> values = entry.getKey().values(); 
			if (values.containsAll(dimensions)) { 
				grans.add(entry.getValue()); 
			} 
			//else, it means the set of dimensions being requested isnt a subset of the list of dimensions present in this granularity.
		}
		return grans; 
	} 
	
	/**
	 * The earlier instance is removed under its own dimension map, then the new one is stored in
	 * both registries.
	 */
	public static void add(Granularity granularity) { 
		Granularity old = name2granularity.get(granularity.getName()); 
		if (old != null) { 
			granularities.remove(old.dimensions, old); 
		} 
		granularities.put(granularity.dimensions, granularity); 
		name2granularity.put(granularity.getName(), granularity); 
	} 
	
	public Granularity(String name) {
		this(name, Collections.<IDimension> emptyList());
	}
	
	public String getName() {
		return name;
	}
	
	public Collection<IDimension> getDimensions() {
		return dimensions.values();
	}
	
	/**
	 * Returns null when the dimension was never added.
	 */
	public Integer getIndexForDimensions(IDimension dimension) {
		return dimensionIndices.get(dimension);
	}
	
	@Deprecated
	public TimeGranularity getTimeGranularity() { 
		return timeGranularity; 
	} 
	
	@Deprecated
	public void setTimeGranularity(TimeGranularity timeGranularity) { 
		this.timeGranularity = timeGranularity; 
	} 
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Granularity [name=");
		builder.append(name);
		builder.append(", dimensions=");
		builder.append(dimensions);
		builder.append(", timeGranularity=");
		builder.append(timeGranularity);
		builder.append("]");
		return builder.toString();
	}
	
	/**
	 * Position and index both come from the current size, so the first dimension gets 0. Adding X,
	 * Y, X gives positions {0=X, 1=Y, 2=X} and indices X=2, Y=1, since the second put overwrites
	 * X's index.
	 */
	public void add(IDimension dimension) {
		dimensions.put(dimensions.size(), dimension);
		dimensionIndices.put(dimension, dimensionIndices.size());
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	/**
	 * Equality uses only the name, matching hashCode, so two granularities with the same name and
	 * different dimensions are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof Granularity))
			return false;
		Granularity other = (Granularity) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}
	
}
