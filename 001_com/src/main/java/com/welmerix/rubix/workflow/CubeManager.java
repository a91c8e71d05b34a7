/*
 * Picks which stored cubes can answer a query and ranks the possible combinations of them. The
 * constructor fills an ordered set from a cube generator, and that set's comparator also decides
 * which cubes count as duplicates. getCubes(IRequest, boolean) screens each cube on cache type,
 * time alignment, distribution keys and dimension coverage, and records how each requested measure
 * is produced. It then joins the surviving selections into collections that together cover every
 * requested measure and sorts them best first. The other overloads build a Request, call that
 * path, and strip the result down to plain cubes.
 */
package com.welmerix.rubix.workflow;

import com.google.common.collect.Lists;
import com.welmerix.rubix.cache.CacheType;
import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.configuration.RubixProperties;
import com.welmerix.rubix.core.BasicCube;
import com.welmerix.rubix.core.IBloomFilter;
import com.welmerix.rubix.core.ICube;
import com.welmerix.rubix.core.ICubeProperty;
import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.exceptions.RubixExceptionConstants;
import com.welmerix.rubix.parameters.FilterRequest;
import com.welmerix.rubix.processor.ProcessorUtils;
import com.welmerix.rubix.util.Utility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import rubix.exception.RubixException;

public class CubeManager implements ICubeManager {

	/**
	 * Ranks candidate collections so that Collections.sort puts the best first. Tie-breaks run in
	 * this order: non-memory last, single-cube before multi-cube, AVS last, a tree-cache
	 * preference, coverage of distribution keys by filters and then by dimensions, and finally
	 * sizes and cache identifiers.
	 */
	private static final class CubeCollectionSelector implements Comparator<Collection<CubeSelection>> {
		
		Collection<IDimension> dimensions;
		Collection<IDimension> filterDimensions;
		Collection<IMeasure> measures;
		RequestDataType type;
		
		public CubeCollectionSelector(Collection<IDimension> dimensions, Collection<IDimension> filterDimensions, Collection<IMeasure> measures, RequestDataType type) {
			this.dimensions = dimensions;
			this.filterDimensions = filterDimensions;
			this.measures = measures;
			this.type = type;
		}
		
		@Override
		public int compare(Collection<CubeSelection> s1, Collection<CubeSelection> s2) {
			
			int size1 = s1.size();
			int size2 = s2.size();
			// getCubes never sorts an empty collection, because findCubeCollection adds the chosen
			// selection to every set it returns.
			if(size1 == 0 || size2 == 0) {
				throw new IllegalArgumentException("Cant compare cube collections " + s1 + " with " + s2 + " due to size mismatch");
			}
			
			boolean isFirstNonMemory  = hasNonMemoryCube(s1);
			boolean isSecondNonMemory = hasNonMemoryCube(s2);
			if(isFirstNonMemory != isSecondNonMemory) {
				if(isFirstNonMemory)
					return 1;
				else
					return -1;			
			}
			
			// Exactly one side being a singleton decides the order on its own; for sizes 1 and 3
			// the result is -1, so the single cube wins.
			boolean isSingleCubeCollection = size1 == 1 && size2 == 1;
			boolean isMultiCubeCollection = (size1 != 1) && (size2 != 1);
			if(isSingleCubeCollection == false && isMultiCubeCollection == false) {
				if(size1 == 1)
					return -1;
				else
					return 1;
			}

			boolean isFirstAVS = hasAVSCube(s1);
			boolean isSecondAVS = hasAVSCube(s2);
			if(isFirstAVS != isSecondAVS) {
				if(isFirstAVS)
					return 1;
				else
					return -1;
			}
			
			// Distribution keys are read only from each collection's first cube;
			// findCubeCollection only joins cubes whose distribution keys are equal, so any member
			// gives the same keys.
			ICube c1 = s1.iterator().next().getCube();
			ICube c2 = s2.iterator().next().getCube();
			
			LinkedHashSet<IDimension> dk1 = c1.getDistributionKeys();
			LinkedHashSet<IDimension> dk2 = c2.getDistributionKeys();
			
			// For single-cube aggregate requests, a tree cache is preferred when no measures are
			// asked for, and avoided when the first measure is subtractible.
			if(isSingleCubeCollection) {
				if(measures.isEmpty() && type.isAggregate()) {
					if(!Utility.isTreeCache(c1) && Utility.isTreeCache(c2))
						return 1;
					if(Utility.isTreeCache(c1) && !Utility.isTreeCache(c2))
						return -1;
				}
				
				if(!measures.isEmpty() && measures.iterator().next().isSubtractible() && type.isAggregate()) {
					if(!Utility.isTreeCache(c1) && Utility.isTreeCache(c2))
						return -1;
					if(Utility.isTreeCache(c1) && !Utility.isTreeCache(c2))
						return 1;
				}
			}

			// A collection ranks earlier when its distribution keys all lie among the filter
			// dimensions. Keys that are empty or null count as covered, because of how containsAll
			// treats them.
			if(!Utility.isNullOrEmpty(filterDimensions)) {
				if(containsAll(filterDimensions, dk1)) {
					if(!containsAll(filterDimensions, dk2)) {
						return -1;
					}
				} else if(containsAll(filterDimensions, dk2)) {
					return 1;
				}
			}
			
			if(!Utility.isNullOrEmpty(dimensions)) {
				if(containsAll(dimensions, dk1)) {
					if(!containsAll(dimensions, dk2)) {
						return -1;
					} else {
						// When both key sets are covered by the request dimensions, the key sets
						// themselves break the tie.
						int retVal = new Utility.CollectionCompartor(dk1, dk2, null).compare();
						if(retVal != 0)
							return retVal;
					}
				} else if(containsAll(dimensions, dk2)) {
					return 1;
				}
			}

			if(isSingleCubeCollection)
				return cubeComparator.compare(c1, c2);
			
			int retVal = 0;

			// Output-dimension counts are sorted descending and compared pair by pair, so the
			// collection whose largest cube is smaller wins. For [5,3] against [4,4], 5-4 gives 1
			// and the second collection sorts first.
			Iterator<Integer> dimCount1 = getSortedDimCount(s1).iterator();
			Iterator<Integer> dimCount2 = getSortedDimCount(s2).iterator();
			while(dimCount1.hasNext() && dimCount2.hasNext()) {
				retVal = dimCount1.next() - dimCount2.next();
				if(retVal != 0) {
					return retVal;
				}
			}
			// With equal counts, fewer cubes sort first; cache identifiers, sorted and compared in
			// order, are the last tie-break.
			retVal = size1 - size2;
			
			if(retVal != 0) {
				return retVal;
			}
			
			Iterator<String> cacheId1 = getSortedCacheId(s1).iterator();
			Iterator<String> cacheId2 = getSortedCacheId(s2).iterator();
			while(cacheId1.hasNext() && cacheId2.hasNext()) {
				retVal = cacheId1.next().compareTo(cacheId2.next());
				if(retVal != 0) {
					return retVal;
				}
			}
			
			return 0;			
			
		}
		
		private boolean hasNonMemoryCube(Collection<CubeSelection> cubeSelections) {
			for(CubeSelection cubeSelection : cubeSelections) {
				if(cubeSelection.getCube().isNonMemoryCache())
					return true;
			}
			return false;
		}
		
		private boolean hasAVSCube(Collection<CubeSelection> cubeSelections) {
			for(CubeSelection cubeSelection : cubeSelections) {
				if(Utility.isAVSMeasure(cubeSelection.getCube().getOutputMeasures())) {
					return true;
				}
			}
			return false;
		}
		
		/**
		 * Unlike Collection.containsAll, this returns true as soon as the second collection is
		 * null or empty.
		 */
		private boolean containsAll(Collection<?> first, Collection<?> second) {
			if(Utility.isNullOrEmpty(second) || first.containsAll(second))
				return true;
			return false;
		}
		
		private List<Integer> getSortedDimCount(Collection<CubeSelection> cubeSelections) {
			List<Integer> dimCount = new ArrayList<Integer>(cubeSelections.size());
			for(CubeSelection cubeSelection : cubeSelections) {
				dimCount.add(cubeSelection.getCube().getOutputDimensions().size());
			}
			Collections.sort(dimCount, Collections.reverseOrder());
			return dimCount;
		}
		
		private List<String> getSortedCacheId(Collection<CubeSelection> cubeSelections) {
			List<String> cacheId = new ArrayList<String>(cubeSelections.size());
			for(CubeSelection cubeSelection : cubeSelections) {
				String id = cubeSelection.getCube().getCacheIdentifier().toString();
				if(id == null) id = ""; 
				cacheId.add(id);
			}
			Collections.sort(cacheId);
			return cacheId;
		}
	};

	/**
	 * This comparator orders the cube TreeSet and also defines its uniqueness. Non-AVS cubes come
	 * first, then cubes are compared on keys, distribution keys, output dimensions, measures,
	 * granularity, cache identifier and cache type name.
	 */
	private static Comparator<ICube> cubeComparator = new Comparator<ICube>() {
		
		@Override
		public int compare(ICube first, ICube second) {
			
			int retVal = 0;
			
			boolean isFirstAVS = Utility.isAVSMeasure(first.getOutputMeasures());
			boolean isSecondAVS = Utility.isAVSMeasure(second.getOutputMeasures());
			if(isFirstAVS != isSecondAVS) {
				if(isFirstAVS) {
					retVal = 1;
				} else {
					retVal = -1;
				}
			}

			if(retVal == 0) {
				retVal = new Utility.CollectionCompartor(first.getKeys(), second.getKeys(), 
						new Utility.CollectionCompartor(first.getDistributionKeys(), second.getDistributionKeys(), 
								new Utility.CollectionCompartor(first.getOutputDimensions(), second.getOutputDimensions(), null))).compare();
			}
			
			if(retVal == 0) {
				retVal = new Utility.MeasureComparator(first.getOutputMeasures(), second.getOutputMeasures()).compare();
			}
			
			if(retVal == 0) {
				// The second cube's granularity is passed first, which reverses this field's
				// direction compared with the fields that follow it.
				retVal = new Utility.Comparator<Integer>(second.getTimeGranularity().getGranularity(), first.getTimeGranularity().getGranularity(), 
						new Utility.Comparator<String>(first.getCacheIdentifier().toString(), second.getCacheIdentifier().toString(), 
								new Utility.Comparator<String>(first.getCacheType().getName(), second.getCacheType().getName(), null))).compare();
			}
			
			// If two distinct cubes tie on every field, this throws, so adding such a pair to the
			// set in the constructor fails instead of silently dropping one.
			if(retVal == 0) { // only the same instance may compare as equal
				
				if(first != second) {
					throw new IllegalArgumentException("Cant compare cube " + first + " with " + second);
				}
			}
			
			return retVal;
		}
	};

	/**
	 * Shared by every lookup; the constructor fills it and nothing in this class removes from it.
	 */
	private TreeSet<ICube> cubes = null; 
	
	public CubeManager(ICubeGenerator cubeGenerator) {
		cubes = new TreeSet<ICube>(cubeComparator);
		// Under BinReplay, each cube's cache type is swapped for its timeseries counterpart. The
		// value returned by setCacheType is what gets stored.
		if (RubixProperties.BinReplay.getBooleanValue()) {
			Collection<ICube> tempCubes = cubeGenerator.getCube();
			for (ICube cube : tempCubes) {
				CacheType cacheType = (CacheType) cube.getCacheType();
				cubes.add(((BasicCube) cube).setCacheType(cacheType.getTimeseriesCounterPart()));
			}
		} else {
			cubes.addAll(cubeGenerator.getCube());
		}
	}
	
	/**
	 * A cube passes when all three checks hold. A timeseries request needs a timeseries cache, and
	 * an aggregate request takes an aggregate or tree cache. Any request also accepts a cube whose
	 * first output measure is not subtractible.
	 */
	private boolean isValidCube(ICube cube, RequestDataType requestDataType, TimeGranularity timeGranularity, LinkedHashSet<IDimension> requestDistributionKeys, long startTime, long endTime) {
		
		LinkedHashSet<IDimension> cubeDistributionKeys =  cube.getDistributionKeys();

		boolean isSameCacheType = (cube.getCacheType().isTimeseries() && requestDataType.equals(RequestDataType.TimeSeries)) || 
				(requestDataType.equals(RequestDataType.Aggregate) && cube.getCacheType().isAggregate()) || 
				(requestDataType.equals(RequestDataType.Aggregate) && Utility.isTreeCache(cube)) || 
				(!Utility.isNullOrEmpty(cube.getOutputMeasures()) && !cube.getOutputMeasures().iterator().next().isSubtractible());
				 
		// A null request granularity accepts any cube granularity, but the time-alignment check
		// below still applies.
		boolean isValidTimeGranularity = timeGranularity == null || 
				timeGranularity.getGranularity() == cube.getTimeGranularity().getGranularity();
		
		isValidTimeGranularity = (isValidTimeGranularity && isValidCubeGran(startTime, endTime, (cube.getTimeGranularity())));
		
		// When the request names distribution keys, the cube's keys must equal them in the same
		// order, since LinkedHashSet equality is set equality.
		boolean isValidDistributionKey = requestDistributionKeys == null || (cubeDistributionKeys != null && requestDistributionKeys.equals(cubeDistributionKeys));
		
		if(!isValidTimeGranularity || !isSameCacheType || !isValidDistributionKey) {
			return false;
		}
		return true;
	}
	
	/**
	 * The start and end times are floored with the cube's own granularity, so one request can suit
	 * some cubes and fail others. If start and end floor to the same bin, the cube is rejected.
	 */
	private boolean isValidCubeGran(long startTime, long endTime, TimeGranularity gran) {
		
		// both ends must be aligned to the granularity and span at least one bin
		if(startTime == Utility.floorFromGranularity(startTime, gran.getGranularity()) &&
				endTime == Utility.floorFromGranularity(endTime, gran.getGranularity()) &&
				Utility.floorFromGranularity(startTime, gran.getGranularity()) < Utility.floorFromGranularity(endTime, gran.getGranularity())) {
			return true;
		}
		return false;
	}
	
	@Override
	public Collection<ICube> getCubes() {
		// Returns the live set rather than a copy, so any change a caller makes alters every later
		// lookup.
		return this.cubes;
	}
	
	/**
	 * A computed dimension is allowed only when exactly one dimension is missing and the cube's
	 * measures are AVS. A null return means the cube cannot supply that dimension.
	 */
	private LinkedHashMap<ICubeProperty, IMeasureProcessor> getCompDimProcessorMap(LinkedHashSet<IDimension> missingDims, LinkedHashSet<IMeasure> cubeMeasures) {
		
		if(missingDims.size() == 1 && Utility.isAVSMeasure(cubeMeasures)) {
			LinkedHashMap<ICubeProperty, IMeasureProcessor> compDimProcessorMap = ProcessorUtils.getDerivedCubeProperties(Lists.newArrayList(missingDims), cubeMeasures);
			if(compDimProcessorMap != null) {
				return compDimProcessorMap;
			}
		}
		return null;
	}
	
	@Override
	public Collection<Collection<CubeSelection>> getCubes(IRequest request) {
		return getCubes(request, false);
	}
	
	/**
	 * isBloomRequest is true only for the nested lookup below. It rejects cubes that would need a
	 * computed dimension to satisfy a filter, which stops the recursion from spreading.
	 */
	public Collection<Collection<CubeSelection>> getCubes(IRequest request, boolean isBloomRequest) {
	
		List<IDimension> requestDimensions = request.getDimensions();
		List<IMeasure> requestMeasures = request.getMeasures();
		Set<IDimension> requestFiltersDimensions = request.getFilterRequest().getDimensions();
		Set<IDimension> requestCubeContextDimensions = request.getCubeContextDimensions();
		RequestDataType requestDataType = request.getRequestDataType();
		TimeGranularity timeGranularity = request.getTimeGranularity();
		LinkedHashSet<IDimension> requestDistributionKeys = request.getDistributionKeys();
		int startTime = request.getStartTime();
		int endTime= request.getEndTime();
		
		List<CubeSelection> validCubes = new ArrayList<CubeSelection>();
		for (ICube cube : getCubes()) {
			
			LinkedHashSet<IDimension> cubeDimensions = cube.getOutputDimensions();
			LinkedHashSet<IMeasure> cubeMeasures = cube.getOutputMeasures();
			LinkedHashSet<IDimension> cubeKeys = cube.getKeys();
			
			if(!isValidCube(cube, requestDataType, timeGranularity, requestDistributionKeys, startTime, endTime))
				continue;

			// Requested dimensions the cube does not output; at most one of them may be derived.
			LinkedHashSet<IDimension> missingDims = new LinkedHashSet<IDimension>(requestDimensions);
			missingDims.removeAll(cubeDimensions);
			IDimension compDim = null;
			LinkedHashMap<ICubeProperty, IMeasureProcessor> compDimProcessorMap = null;
			if(!missingDims.isEmpty()) {
				compDimProcessorMap = getCompDimProcessorMap(missingDims, cubeMeasures);
				if(compDimProcessorMap == null) {
					continue;
				}
				compDim = missingDims.iterator().next();
			}
			
			// Filter dimensions served neither by cube keys nor by output dimensions.
			LinkedHashSet<IDimension> filtersExceptKeys = new LinkedHashSet<IDimension>(requestFiltersDimensions);
			if(cubeKeys != null) {
				filtersExceptKeys.removeAll(cubeKeys);
			}
			filtersExceptKeys.removeAll(cubeDimensions);
			if(filtersExceptKeys.isEmpty() == false) {
				if(isBloomRequest)
					continue;
				
				if(compDim == null) {
					LinkedHashMap<ICubeProperty, IMeasureProcessor> aCompDimProcessorMap = getCompDimProcessorMap(filtersExceptKeys, cubeMeasures);
					if(aCompDimProcessorMap == null) {
						continue;
					}
					compDim = filtersExceptKeys.iterator().next();
				} else {
					// Once a computed dimension is chosen, the only filter allowed to stay
					// uncovered is that same dimension.
					if(filtersExceptKeys.size() > 1 || filtersExceptKeys.contains(compDim) == false) {
						continue;
					}
				}
			}

			IBloomFilter bloomFilter = null;
			ICube bloomFilterCube = null;
			IRequest bloomRequest = null;
			
			// remove returns true only when the computed dimension is also an uncovered filter.
			// That case needs a bloom filter on another dimension the cube outputs as a non-key.
			if(compDim != null && filtersExceptKeys.remove(compDim)) {

				List<IBloomFilter> bloomFilters = compDim.getBloomFilters();
				if(!Utility.isNullOrEmpty(bloomFilters)) {

					for(IBloomFilter tempBloomFilter : bloomFilters) {
						IDimension filterDim = tempBloomFilter.getFilterDimension();
						if(filterDim != null && cubeDimensions.contains(filterDim) && (cubeKeys == null || cubeKeys.contains(filterDim) == false)) {
							try {
								// The computed dimension's own filter is dropped from the nested
								// request, since that request is what resolves it.
								Set<IDimension> skipFilterDimensions = new HashSet<IDimension>(requestFiltersDimensions); // Contains compdim
								
								skipFilterDimensions.remove(compDim);
								final FilterRequest bloomFilterRequest = (FilterRequest) request.getFilterRequest().copy(skipFilterDimensions);
								bloomRequest = new Request(Collections.singletonList(compDim), null,
										Collections.singletonList(tempBloomFilter.getFilterMeasure()), bloomFilterRequest, 
										startTime, endTime, null, null, RequestDataType.Aggregate, 
										null, request.getTimeGranularity(), null, Utility.asLinkedHashSet(), request.getBinSource() , false);
								
								// Takes the first cube of the best-ranked collection. A
								// RubixException, including cube-not-found, moves on to the next
								// bloom filter.
								bloomFilterCube = getCubes(bloomRequest, true).iterator().next().iterator().next().getCube();
								
							} catch(RubixException e) {
								bloomFilterCube = null;
							}

							if(bloomFilterCube != null) {
								bloomFilter = tempBloomFilter;
								break;
							}
						}
					}
						
				}
			}
						
			// Every cube key must be filtered on by the request, otherwise the cube cannot be
			// addressed.
			if(cubeKeys != null && (requestFiltersDimensions.containsAll(cubeKeys) == false)) {
				continue;
			}

			// Cube context dimensions follow the same rule as filters: uncovered ones must be
			// derivable as the single computed dimension.
			LinkedHashSet<IDimension> cubeContextExceptKeys = new LinkedHashSet<IDimension>(requestCubeContextDimensions);
			if(cubeKeys != null) {
				cubeContextExceptKeys.removeAll(cubeKeys);
			}
			cubeContextExceptKeys.removeAll(cubeDimensions);
			if(cubeContextExceptKeys.isEmpty() == false) {
				if(compDim == null) {
					LinkedHashMap<ICubeProperty, IMeasureProcessor> aCompDimProcessorMap = getCompDimProcessorMap(cubeContextExceptKeys, cubeMeasures);
					if(aCompDimProcessorMap == null) {
						continue;
					}
				} else {
					if(cubeContextExceptKeys.size() > 1 || cubeContextExceptKeys.contains(compDim) == false) {
						continue;
					}
				}
			}
			
			// Derived runtime measures get a processor map from ProcessorUtils, and stored
			// measures map to themselves with a null processor. Measures the cube cannot give are
			// left out, so a cube covering only part of the request is still kept.
			Map<ICubeProperty, LinkedHashMap<ICubeProperty, IMeasureProcessor>> measureProcesorMap = new HashMap<ICubeProperty, LinkedHashMap<ICubeProperty,IMeasureProcessor>>();
			for(IMeasure measure : requestMeasures) {
				if(measure.getType().isDerivedRuntime()) {
					LinkedHashMap<ICubeProperty, IMeasureProcessor> processorMap = ProcessorUtils.getDerivedCubeProperties(Lists.newArrayList(measure), cubeMeasures);
					if(processorMap != null) {
						measureProcesorMap.put(measure, processorMap);
					}
				} else {
					if(cubeMeasures.contains(measure)) {
						LinkedHashMap<ICubeProperty, IMeasureProcessor> processorMap = new LinkedHashMap<ICubeProperty, IMeasureProcessor>();
						processorMap.put(measure, null);
						measureProcesorMap.put(measure, processorMap);
					}
				}
			}
			if(requestMeasures.isEmpty() || (!measureProcesorMap.isEmpty())) {
				// Only a computed dimension found among missing request dimensions has a processor
				// map stored. One found through filters or context is recorded in the
				// CubeSelection only.
				if(compDim != null && (compDimProcessorMap != null)) {
					measureProcesorMap.put(compDim, compDimProcessorMap);
				}
				validCubes.add(new CubeSelection(cube, measureProcesorMap, compDim, bloomFilter, bloomRequest));
			}			
		}
		
		List<Collection<CubeSelection>> cubesCollection = null;
		// With measures, selections are joined to cover them all; without measures, each valid
		// cube becomes a one-element collection.
		if(!requestMeasures.isEmpty()) {
			cubesCollection = findCubeCollection(requestMeasures, validCubes);
		} else {
			if(!Utility.isNullOrEmpty(validCubes)) {
				cubesCollection = new ArrayList<Collection<CubeSelection>>();
				for(CubeSelection cubeSelection : validCubes) {
					Set<CubeSelection> temp = new HashSet<CubeSelection>();
					temp.add(cubeSelection);
					cubesCollection.add(temp);
				}
			} 
		}
		
		if(Utility.isNullOrEmpty(cubesCollection)) {
			throw new RubixException(RubixExceptionConstants.CUBE_NOT_FOUND_EXCEPTION.name(), "No Cube Found for request " + request);
		}
		
		for(Collection<CubeSelection> cubeSelections : cubesCollection) {
			// Each collection's processor maps are tidied here, before ranking.
			CubeSelection.optimizeMeasureProcesorMap(cubeSelections);
		}
        
		// Callers take iterator().next() of the sorted list as the best answer.
		Collections.sort(cubesCollection, new CubeCollectionSelector(requestDimensions, requestFiltersDimensions, requestMeasures, requestDataType));
		return cubesCollection;
	}
	
	/**
	 * Works recursively. Each selection is tried as the first pick, and the remaining measures are
	 * covered from copies of the others that share its distribution keys. An empty measure list
	 * returns one empty set to build on; no candidates returns null. For measures m1,m2 with cubes
	 * A(m1), B(m2) and C(m1,m2), picking A yields {B,A} and {C,A}, and picking C yields {C}.
	 */
	private List<Collection<CubeSelection>> findCubeCollection(List<IMeasure> measures, List<CubeSelection> validCubes) {
		
		List<Collection<CubeSelection>> cubes = new ArrayList<Collection<CubeSelection>>();
		if(measures.isEmpty()) {
			cubes.add(new HashSet<CubeSelection>());
			return cubes;
		}
		
		if(validCubes.isEmpty()) {
			return null;
		}
		
		for(CubeSelection cubeSelection : validCubes) {
			
			// copies of all selections except cubeSelection
			List<CubeSelection> validCubesCopy = new ArrayList<CubeSelection>();
			for(CubeSelection copyCubeSelection : validCubes) {
				if(copyCubeSelection.equals(cubeSelection) == false) {
					// Copies are made so that removeMeasures below does not alter the selections
					// of the calling level.
					validCubesCopy.add(new CubeSelection(copyCubeSelection));
				}
			}
			
			LinkedHashSet<IDimension> cubeDistributionKeys = cubeSelection.getCube().getDistributionKeys();
			Set<IMeasure> cubeMeasures = cubeSelection.getMeasures();
			
			// drop cubes that don't share the same distribution keys,
			// and those left without measures once cubeSelection's measures are removed
			
			Iterator<CubeSelection> cubeSelectionItr = validCubesCopy.iterator();
			while(cubeSelectionItr.hasNext()) {
				CubeSelection tempCube = cubeSelectionItr.next();
				if(cubeDistributionKeys.equals(tempCube.getCube().getDistributionKeys()) == false) {
					cubeSelectionItr.remove();
				} else {
					// Measures the pick already covers are taken off the other candidates, and
					// candidates left with no measures drop out.
					tempCube.removeMeasures(cubeMeasures);
					if(tempCube.getMeasures().size() == 0) {
						cubeSelectionItr.remove();
					}
				}
			}
			
			List<IMeasure> measuresCopy = new ArrayList<IMeasure>(measures);
			measuresCopy.removeAll(cubeMeasures);
			Collection<Collection<CubeSelection>> tempCubes = findCubeCollection(measuresCopy, validCubesCopy);
			if(tempCubes == null) {
				continue;
			}
			
			for(Collection<CubeSelection> temp : tempCubes) {
				temp.add(new CubeSelection(cubeSelection));
				// Skipping duplicates depends on CubeSelection equality, since the same set can be
				// reached through different first picks.
				if(cubes.contains(temp) == false) {
					cubes.add(temp);
				}
			}
		}
		return cubes;
	}
	
	/**
	 * Keeps the ranked order of collections but discards the per-cube processor details.
	 */
	private Collection<Collection<ICube>> convertResultSet(Collection<Collection<CubeSelection>> cubeSelectionsCollection) {
		
		Collection<Collection<ICube>> finalCubes = new ArrayList<Collection<ICube>>();
		for (Collection<CubeSelection> cubeSelections : cubeSelectionsCollection) {
			Collection<ICube> cubes = new HashSet<ICube>();
			for(CubeSelection cubeSelection : cubeSelections) {
				cubes.add(cubeSelection.getCube());
			}
			finalCubes.add(cubes);
		}
		return finalCubes;
	}

	/**
	 * Throws RubixException when no cube fits, because the inner getCubes does.
	 */
	@Override
	@Deprecated
	public ICube getCube(IRequest request, Collection<IMeasure> measures) {
		Request newRequest = new Request(request);
		newRequest.setMeasures(new ArrayList<IMeasure>(measures));
		return getCubes(newRequest).iterator().next().iterator().next().getCube();
	}

	@Override 	
	public Collection<Collection<ICube>> getCubes(IRequest request,
			Collection<IMeasure> measures) {
		Request newRequest = new Request(request);
		newRequest.setMeasures(new ArrayList<IMeasure>(measures));
		return convertResultSet(getCubes(newRequest));
	}

	/**
	 * Cube context dimensions are allDims minus the request dimensions. The filters argument is
	 * not read, and start and end are cast to int, so values outside int range wrap.
	 */
	@Override
	public Collection<Collection<ICube>> getCubes(
			Collection<IDimension> requestDimensions,
			Collection<IMeasure> measures, Set<IDimension> filters,
			Set<IDimension> allDims, RequestDataType requestDataType,
			TimeGranularity timeGranularity,
			LinkedHashSet<IDimension> requestDistributionKeys,
			Collection<Map<IDimension, Integer>> requestFilters,
			long startTime, long endTime) {
		
		Request newRequest = new Request();
		newRequest.setDimensions(new ArrayList<IDimension>(requestDimensions));
		newRequest.setMeasures(new ArrayList<IMeasure>(measures));
		
		Set<IDimension> cubeContextDimensions = new HashSet<IDimension>(allDims);
		cubeContextDimensions.removeAll(requestDimensions);
		newRequest.setCubeContextDimensions(cubeContextDimensions);
		newRequest.setFilters(requestFilters);
		newRequest.setRequestDataType(requestDataType);
		newRequest.setTimeGranularity(timeGranularity);
		newRequest.setDistributionKeys(requestDistributionKeys);
		newRequest.setStartTime((int)startTime);
		newRequest.setEndTime((int)endTime);
		
		try {
			return convertResultSet(getCubes(newRequest));
		} catch(RubixException e) {
			return Collections.emptyList();
		}
	}
}
