/*
 * Groups a granularity, an ordered set of measures, a filter and, optionally, a bin and a bin
 * source name into one unit. Measures get positions 0, 1, 2 and so on in the order given, held in
 * two maps so a measure can be turned into its index and an index back into its measure. Dimension
 * lookups are passed to the granularity, the filter map comes from the filter and the time
 * granularity from the bin.
 */
package com.welmerix.rubix.configuration;

import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.core.IMeasure;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GMsFBs {

	private static Logger logger = LoggerFactory.getLogger(GMsFBs.class);
	private String name;
	private Granularity granularity;
	private LinkedHashMap<IMeasure, Integer> measures;
	private LinkedHashMap<Integer, IMeasure> measureIndexToMeasures;
	private Filter filter;
	private transient String binSource;
	private transient Bin bin;
	
	public GMsFBs(String name, Granularity granularity,
			Collection<IMeasure> measures, Filter filter) {
			// Leaves bin and binSource null; a bin must be set before getTimeGranularity is
			// called.
			this(name,granularity,measures,filter,null,null);
	}

	public GMsFBs(String name, Granularity granularity,
			Collection<IMeasure> measures, Filter filter, Bin bin,String binSource) {
		this.name = name;
		this.granularity = granularity;
		this.measures = new LinkedHashMap<IMeasure, Integer>(measures.size());
		this.measureIndexToMeasures = new LinkedHashMap<Integer, IMeasure>();
		int i = 0;
	    // Example: measures [a, b, c] give a→0, b→1, c→2 and the reverse entries 0→a, 1→b, 2→c.
	    for(IMeasure m: measures) {
	      this.measures.put(m, i);
	      this.measureIndexToMeasures.put(i,m);
	      i++;
	    }
	    this.filter = filter;
		setBin(bin);
		this.binSource=binSource;

	}
	
	public String getName() {
		return name;
	}

	public Granularity getGranularity() {
		return granularity;
	}

	public Collection<IDimension> getDimensions(){
		return granularity.getDimensions();
	}
	
	public Integer getIndexForDimensions(IDimension dimension){
		return granularity.getIndexForDimensions(dimension);
	}
	
	/**
	 * The key set follows index order because the map keeps insertion order.
	 */
	public Collection<IMeasure> getMeasures(){
		return measures.keySet();
	}
	
	/**
	 * Returns null for a measure that was never added.
	 */
	public Integer getIndexForMeasure(IMeasure measure){
		return measures.get(measure);
	}
	
	public IMeasure getMeasureForIndex(int index) {
	  return measureIndexToMeasures.get(index);
	}
	
	public Filter getFilter() {
		return filter;
	}
	public Map<IDimension, Integer> getFilterMap() {
      return filter.getFilterMap();
    }

    public String getBinSource() {
		return binSource;
	}
	
	public void setBinSource(String binSource) {
		this.binSource = binSource;
	}
	
	public Bin getBin() {
		return bin;
	}
	
	public void setBin(Bin bin) {
		this.bin = bin;
	}
	
	/**
	 * A new measure takes the next index, equal to the current count, so adding d after a, b and c
	 * gives index 3; a measure that is already present keeps its index and only a warning is
	 * logged.
	 */
	public void addMeasure(IMeasure measure) {
	  if(!measures.containsKey(measure)) {
	    int index = measures.size();
	    measures.put(measure, index);
	    measureIndexToMeasures.put(index,measure);
	  }
	  else {
	    logger.warn("Measure {} already present for the {}", measure, this);
	  }
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("GMsFBs [name=");
		builder.append(name);
		builder.append(", granularity=");
		builder.append(granularity);
		builder.append(", measures=");
		// At most the first 10 measure-to-index entries are printed.
		builder.append(measures != null ? toString(measures.entrySet(), 10)
				: null);
		builder.append(", filter=");
		builder.append(filter);
		builder.append(", binSource=");
		builder.append(binSource);
		builder.append(", bin=");
		builder.append(bin);
		builder.append("]");
		return builder.toString();
	}

	private String toString(Collection<?> collection, int maxLen) {
		StringBuilder builder = new StringBuilder();
		builder.append("[");
		int i = 0;
		for (Iterator<?> iterator = collection.iterator(); iterator.hasNext()
				&& i < maxLen; i++) {
			if (i > 0)
				builder.append(", ");
			builder.append(iterator.next());
		}
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Throws NullPointerException when no bin has been set.
	 */
	public TimeGranularity getTimeGranularity() {
		return this.bin.getTimeGranularity();
	}

}
