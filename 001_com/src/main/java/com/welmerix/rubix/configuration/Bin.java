/*
 * Keeps a static registry of bins and, for each bin, the aggregates stored per granularity and
 * filter. It answers which stored aggregate can serve a query. addBin must register a bin before
 * add attaches measures to it by name. getNearestGMF then searches the registered bins, from the
 * coarsest time granularity that evenly divides the requested one down to finer ones, for an
 * aggregate that covers the requested measures and filter dimensions. clean empties both
 * registries.
 */
package com.welmerix.rubix.configuration;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.inject.internal.Maps;
import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.util.Utility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rubix cube operates on a set of predefined bins. A bin is the entity which primarily
 * determines the aggregated data which has been stored in cache 
 *  
 * Each bin is identified uniquely by {@link TimeGranularity} and binClass name.Binname is just a way to 
 * refer to a bin externally. 
 *
 */
public class Bin {
	
	private static Logger logger = LoggerFactory.getLogger(Bin.class);
	
	/**
	 * Insertion-ordered, so bins sharing a time granularity are searched in the order they were
	 * added.
	 */
	private static Multimap<TimeGranularity, Bin> bins = LinkedHashMultimap.create();
	private static Map<String, Bin> binNameMap = Maps.newHashMap();
	/**
	 * Per bin: granularity, then filter, then the aggregate holding the measures stored for that
	 * pair.
	 */
	private Map<Granularity, Map<Filter,GMsFBs>> gmfs = new HashMap<Granularity, Map<Filter,GMsFBs>>();
	private String binName;
	private TimeGranularity timeGranularity;

	public Bin(String binName, TimeGranularity timeGranularity) {
		super();
		this.binName = binName;
		this.timeGranularity = timeGranularity;
	}
	
	
	public static Set<String> getAllBinClass(){
		return binNameMap.keySet();
	}
	
	/**
	 * @return the binName
	 */
	public String getBinName() {
		return binName;
	}


	/**
	 * @return the timeGranularity
	 */
	public TimeGranularity getTimeGranularity() {
		return timeGranularity;
	}


	public static void add(String matrixName, Granularity granularity, IMeasure measure, Filter filter, String binName) {
		// The bin must already be registered by addBin under binName; otherwise bin is null and
		// the next line throws.
		Bin bin = binNameMap.get(binName);
		Map<Filter, GMsFBs> filterGmfs = bin.gmfs.get(granularity);
		if(filterGmfs == null) {
			filterGmfs = new HashMap<Filter, GMsFBs>();
			bin.gmfs.put(granularity, filterGmfs);
		}
		GMsFBs gmf = filterGmfs.get(filter);
		if(gmf == null) {
			gmf = new GMsFBs(matrixName, granularity, Lists.newArrayList(measure), filter);
			filterGmfs.put(filter, gmf);
		} else {
			// A measure added again for the same granularity and filter goes into the existing
			// aggregate instead of creating a new one.
			gmf.addMeasure(measure);
		}
	}

	public static GMsFBs getNearestGMF(Set<IMeasure> measures, Collection<Granularity> granularites, Collection<Filter> filters, Collection<Map<IDimension, Integer>> requestFilters,
			TimeGranularity timeGranularity, String binSource,  String binClass) {
		Map<Filter, Set<IDimension>> missingDimensions = new LinkedHashMap<Filter, Set<IDimension>>();
		
		if(requestFilters == null){
			requestFilters = new ArrayList<Map<IDimension,Integer>>();
		}
		
		// For each filter, records the dimensions used by any request filter that the filter
		// itself does not fix. A chosen granularity must still contain them.
		for(Filter filter : filters) {
			Set<IDimension> filterDimensions = filter.getFilterMap().keySet();
			Set<IDimension> reqFilterKeySet = new LinkedHashSet<IDimension>();
			for(Map<IDimension, Integer> requestFilter : requestFilters){
				reqFilterKeySet.addAll(requestFilter.keySet());
			}
			reqFilterKeySet.removeAll(filterDimensions);
			missingDimensions.put(filter, reqFilterKeySet);
		}
		Set<TimeGranularity> timeGrans = bins.keySet();
		Set<TimeGranularity> candidateTimeGrans = new HashSet<TimeGranularity>();
		// The requested granularity is always a candidate, even with no bin registered under it,
		// and then contributes nothing.
		candidateTimeGrans.add(timeGranularity);
		for(TimeGranularity iTimeGran : timeGrans) {
			// Finer granularities qualify only if they divide the request evenly. For a request of
			// 3600 and registered 300, 900 and 7200, the candidates are 3600, 900 and 300.
			if(iTimeGran.getGranularity() < timeGranularity.getGranularity() && timeGranularity.getGranularity() % iTimeGran.getGranularity() == 0) {
				candidateTimeGrans.add(iTimeGran);
			}
		}
		
		ArrayList<TimeGranularity> sortedCandidateTimeGrans = new ArrayList<TimeGranularity>(candidateTimeGrans);
		// Sorts descending, so the example searches 3600 first, then 900, then 300, and the
		// coarsest usable data wins.
		Collections.sort(sortedCandidateTimeGrans, new Comparator<TimeGranularity>() {

			@Override
			public int compare(TimeGranularity o1, TimeGranularity o2) {
				return (int)(o2.getGranularity() - o1.getGranularity());
			}
		});
		
		for(TimeGranularity iTimeGran : sortedCandidateTimeGrans) {
			 Collection<Bin> binCollection = bins.get(iTimeGran);
			 for(Bin bin : binCollection) {
				 // When binClass passes Utility.validString, only the bin with that exact name is
				 // considered.
				 if(Utility.validString(binClass) && !(binClass.equals(bin.getBinName()))){
					 continue;
				 }
				 TreeMap<Granularity, Map<Filter, GMsFBs>> gmfsMap = new TreeMap<Granularity, Map<Filter,GMsFBs>>(new GMFComparator(bin.gmfs, filters));
				 // Works on a copy so that retainAll drops disallowed granularities without
				 // altering the bin's own map.
				 Map<Granularity, Map<Filter, GMsFBs>> reducedMap = new HashMap<Granularity, Map<Filter,GMsFBs>>(bin.gmfs);
				 reducedMap.keySet().retainAll(granularites);
				 gmfsMap.putAll(reducedMap);
				 for(Map.Entry<Granularity, Map<Filter, GMsFBs>> gmfsEntry : gmfsMap.entrySet()){
					 Granularity g = gmfsEntry.getKey();
					 Map<Filter, GMsFBs> filterGmfs = gmfsEntry.getValue();
					 if(filterGmfs != null) {
						 for(Filter filter : filters) {
							Set<IDimension> missedDims = missingDimensions.get(filter);
							if(g.getDimensions().containsAll(missedDims))
							{
								GMsFBs gmf = filterGmfs.get(filter);
								if(gmf != null && gmf.getMeasures().containsAll(measures)) {
									// With no measures requested, containsAll is trivially true
									// and the result carries the aggregate's first stored measure.
									if(measures.isEmpty())	return new GMsFBs(gmf.getName(), gmf.getGranularity(),Lists.newArrayList(gmf.getMeasures().iterator().next()), gmf.getFilter(),bin, binSource);
									return new GMsFBs(gmf.getName(), gmf.getGranularity(),Lists.newArrayList(measures), gmf.getFilter(),bin, binSource);
								}
							}
						}
					}
				 }
			 }
		}
		
		// No bin, granularity and filter combination covered the request.
		return null;
	}


	public static void clean() {
		// Only the static registries are cleared; Bin objects still referenced elsewhere keep
		// their aggregates.
		bins.clear();
		binNameMap.clear();
	}


	public static void addBin(Bin bin) {
		bins.put(bin.getTimeGranularity(), bin);
		// Re-adding a name replaces the bin in the name map, but the earlier bin stays in the
		// time-granularity multimap.
		binNameMap.put(bin.getBinName(), bin);
	}


	public static Bin getBin(String binName) {
		return binNameMap.get(binName);
	}


	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Bin [binName=");
		builder.append(binName);
		builder.append(", timeGranularity=");
		builder.append(timeGranularity);
		builder.append("]");
		return builder.toString();
	}
}
