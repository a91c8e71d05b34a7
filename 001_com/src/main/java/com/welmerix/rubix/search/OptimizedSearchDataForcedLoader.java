/*
 * Brings a search cube's table up to date before a search. While holding a lock on the table
 * class, load reads the stored end time of the last load and picks a source cube through
 * findCubes, or builds one from the search cube's own settings. It then loads each modified
 * interval between that stored time and the last bin job time into the table. The method returns
 * early when the stored end time already reaches the request's end time.
 */
package com.welmerix.rubix.search;

import com.welmerix.rubix.cache.CacheType;
import com.welmerix.rubix.cache.Interval;
import com.welmerix.rubix.cache.Intervals;
import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.configuration.BinSource;
import com.welmerix.rubix.configuration.ConfigFactory;
import com.welmerix.rubix.configuration.IGenericConfig;
import com.welmerix.rubix.core.BasicCube;
import com.welmerix.rubix.core.Controller;
import com.welmerix.rubix.core.IAnnotator;
import com.welmerix.rubix.core.ICube;
import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.core.IRecordPostProcessor;
import com.welmerix.rubix.hibernate.SessionContext;
import com.welmerix.rubix.hibernate.SessionFactory;
import com.welmerix.rubix.util.Utility;
import com.welmerix.rubix.workflow.ICubeManager;
import com.welmerix.rubix.workflow.RequestDataType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.hibernate.Session;

public class OptimizedSearchDataForcedLoader implements ISearchDataForcedLoader {

	@Override
	public void load(ISearchCube searchCube, SearchRequest searchRequest) {

		Class<? extends ISearchTable> resultType = searchCube
				.getSearchTableConfiguration().getSearchTable().getClass();
		Session session = SessionFactory.getInstance(SessionContext.DEFAULT)
				.getSession();
		
		// Locking on the table's Class object makes concurrent load calls for the same table type
		// run one at a time.
		synchronized (resultType) {
			
			SearchDataTime searchDataTime = null;
			session.beginTransaction();
			try {
				// The SearchDataTime row is keyed by the table class's simple name; a null result
				// starts the load at time 0 below.
				searchDataTime = (SearchDataTime) session.get(
						SearchDataTime.class, resultType.getSimpleName());
			} finally {
				session.getTransaction().commit();
			}

			IGenericConfig genericConfig = ConfigFactory.getInstance().getBean(IGenericConfig.class);  
			ICubeManager cubeManager = ConfigFactory.getInstance().getBean(ICubeManager.class);
			
			Set<IDimension> argDimensions = new HashSet <IDimension> ();
			LinkedList <IMeasure> hMeasure = new LinkedList <IMeasure> ();
			// The search cube's dimensions, mapped through the generic config and reduced to
			// cached ones, are both the lookup arguments and the set that a found cube's outputs
			// are trimmed to.
			Set <IDimension> cachedDimensions = Utility.getCachedDimensions(genericConfig.getGenericDimensionSet(searchCube.getGenericDimensions()));
			argDimensions.addAll(cachedDimensions);
			Set<IDimension> cubeContextDimensions = Collections.emptySet();
			if(searchRequest.getCubeContextDimensions() != null){
				cubeContextDimensions = Utility.getCachedDimensions(genericConfig.getGenericDimensionSet(Utility.asLinkedHashSet(searchRequest.getCubeContextDimensions())));
			}
			Set <IDimension> filters = new HashSet <IDimension> ();
			if(searchCube.getReqFilters() != null) {
				for(Map <IDimension, Integer> filterEntry : searchCube.getReqFilters()){
					filters.addAll(filterEntry.keySet());
				}
			}
			// Context dimensions join the lookup's full dimension set but not its argument list,
			// and the measure list passed is empty.
			Collection<Collection<ICube>> cubes = findCubes(searchRequest, cubeManager, argDimensions, Utility.asLinkedHashSet(argDimensions, cubeContextDimensions), hMeasure, filters, searchCube, searchCube.getReqFilters());
			Set <IAnnotator> searchAnnotators = searchCube.getAnnotators();
			Set <IDimension> annotatedDims = new HashSet<IDimension>();
			if(searchAnnotators != null){
				for(IAnnotator currAnnotator :searchAnnotators){
					annotatedDims.addAll(currAnnotator.getOutputDimensions());
				}
			}
			// Annotator outputs are removed so that a built cube holds them as annotated
			// dimensions, not as basic ones.
			Set <IDimension> basicDimensions = new HashSet<IDimension>(cachedDimensions);
			basicDimensions.removeAll(annotatedDims);
			
			BasicCube cube = null;
			// When no cube matches, a BasicCube is assembled from the search cube's keys,
			// granularity, annotators and bin class with ALL_AGGREGATE caching, and only the first
			// record processor is attached.
			if(cubes.size() == 0) {
				cube = new BasicCube(Utility.asLinkedHashSet(basicDimensions), 
						Utility.asLinkedHashSet(annotatedDims), 
						Utility.asLinkedHashSet(searchCube.getKeys()),
						TimeGranularity.getTimeGranularity(searchCube.getTimeGranularity()),
						CacheType.ALL_AGGREGATE, 
						null,
						Utility.asLinkedHashSet(searchCube.getAnnotators()),
						Utility.asLinkedHashSet()).binClass(searchCube.getBinClass());
				if(searchCube.getRecordProcessor() != null && searchCube.getRecordProcessor().size() != 0) {
					cube.recordProcessor((IRecordPostProcessor) searchCube.getRecordProcessor().iterator().next());
				}
			} else {
				// Otherwise the first cube of the first group is wrapped in a new BasicCube, its
				// outputs are cut to the cached dimensions, and its measures are cleared.
				cube = new BasicCube((BasicCube) cubes.iterator().next().iterator().next());
				cube.getOutputDimensions().retainAll(cachedDimensions);
				cube.outPutMeasures(Utility.asLinkedHashSet());
			}

			int startTime = 0, endTime = 0;

			// A non-empty bin class on the cube overrides the granularity name when asking for the
			// last bin job time.
			String binClass = cube.getTimeGranularity().getName();
			if (Utility.validString(cube.getBinClass())) {
				binClass = cube.getBinClass();
			}

			endTime = (int) Controller.getInstance().getLastBinJobTime(binClass,
					BinSource.getDefault().name(), 4);

			// This gives an incremental window. For example, with a stored end of 1000, a request
			// end of 1200 and a last bin time of 1500, loading covers 1000 to 1500. A stored end
			// of 1200 or more returns without loading.
			if (searchDataTime == null)
				startTime = 0;
			else {
				if (searchDataTime.getEND_TIME() >= searchRequest.getEndTime())
					return;
				else
					startTime = searchDataTime.getEND_TIME();
			}

			// The window goes to the config together with the cube's rule services, and each
			// interval it returns is loaded separately with the search cube's request filters.
			Intervals modifiedRanges = ConfigFactory
					.getInstance()
					.getModifiedRanges(
							new Intervals(new Interval(startTime, endTime)),
							cube.getRuleServices());

			for (Interval interval : (Iterable<Interval>) modifiedRanges) {
				searchCube.loadDataToTable(cube,
						(int) interval.getStartTime(),
						(int) interval.getEndTime(),
						searchCube.getReqFilters());
			}
		}
	}

	/**
	 * Asks the cube manager for aggregate cubes over the request's time range; load treats an
	 * empty outer collection as no match and otherwise uses only the first cube of the first
	 * group.
	 */
	@Override
	public Collection<Collection<ICube>> findCubes(SearchRequest searchRequest,
			ICubeManager cubeManager, Set<IDimension> argDimensions,
			Set<IDimension> allDims, LinkedList<IMeasure> hMeasure,
			Set<IDimension> filters, ISearchCube searchCube, Collection<Map<IDimension, Integer>> requestFilters) {
		Collection<Collection<ICube>> cubes = cubeManager.getCubes(new ArrayList<IDimension>(argDimensions),
				hMeasure, filters, allDims, RequestDataType.Aggregate, null,
				null, requestFilters, searchRequest.getStartTime(),
				searchRequest.getEndTime());
		return cubes;
	}
}
