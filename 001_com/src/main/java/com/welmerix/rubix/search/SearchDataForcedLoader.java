package com.welmerix.rubix.search;

import com.welmerix.rubix.core.ICube;
import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.hibernate.SessionContext;
import com.welmerix.rubix.hibernate.SessionFactory;
import com.welmerix.rubix.workflow.ICubeManager;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.mail.MethodNotSupportedException;

import org.hibernate.Session;

@SuppressWarnings({"rawtypes","unchecked"})
public class SearchDataForcedLoader implements ISearchDataForcedLoader {

	public SearchDataForcedLoader() {
	}

	// Loads only the part of the request's time range not already recorded for this search table,
	// then lets the cube load it. Request times are narrowed to int.
	@Override
	public void load(ISearchCube searchCube, SearchRequest searchRequest) {
		
		// Load data to the 'searchCube'
		// Check if load is required for 'searchCube', 'startTime' and 'endTime'
		Class<? extends ISearchTable> resultType = (Class<? extends ISearchTable>) searchCube.getSearchTableConfiguration().getSearchTable().getClass();
		
		int startTimeToLoadData = 0;
		int endTimeToLoadData = 0;
		
		//Check if load is required for 'searchCube', 'startTime' and 'endTime'
		SearchDataTime searchDataTime;
		// The stored range is read in its own transaction, which is committed even if the lookup
		// throws.
		Session session = SessionFactory.getInstance(SessionContext.DEFAULT).getSession();
		session.beginTransaction();
		try {
			// Rows are keyed by the simple class name of the cube's search table.
			searchDataTime = (SearchDataTime) session.get(SearchDataTime.class, resultType.getSimpleName());
		} finally {
			session.getTransaction().commit();
		}
		
		if(searchDataTime == null) { // If there is no entry for 'resultType' then we need to load the data from searchRequest.starttime to searchRequest.endTime
			startTimeToLoadData = (int) searchRequest.getStartTime();
			endTimeToLoadData = (int) searchRequest.getEndTime();
		} else {
			if((searchDataTime.getEND_TIME() < searchRequest.getEndTime()) && (searchDataTime.getSTART_TIME() > searchRequest.getStartTime())) { // If there exists a searchDataTime in DB for 'resultType' then we need to load more data than the time range for which data is already present in DB. Example present in DB - 5:00 pm to 6:00 pm, Request - 4:00pm to 7:00 pm
				startTimeToLoadData = (int) searchRequest.getStartTime();
				endTimeToLoadData = (int) searchRequest.getEndTime();
			} else if(searchDataTime.getEND_TIME() < searchRequest.getEndTime()) { // Example present in DB - 5:00 pm to 6:00 pm, Request - 5:00pm to 7:00 pm. Hence, we need to load time period 6:00pm to 7:00pm
				startTimeToLoadData = searchDataTime.getEND_TIME();
				endTimeToLoadData = (int) searchRequest.getEndTime();
			} else if(searchDataTime.getSTART_TIME() > searchRequest.getStartTime()) { // Example present in DB - 5:00 pm to 6:00 pm, Request - 4:00pm to 6:00 pm. Hence, we load time period 4:00pm to 6:00pm
				startTimeToLoadData = (int) searchRequest.getStartTime();
				endTimeToLoadData = searchDataTime.getEND_TIME();
			} else { // Example present in DB - 5:00 pm to 6:00 pm, Request - 5:00pm to 6:00 pm. Hence, we should not load data again
				// Also reached when the request lies inside the stored range, e.g. stored 5:00 pm
				// to 6:00 pm, request 5:15 pm to 5:45 pm.
				return;
			}
		}
		
		searchCube.loadDataToTable(startTimeToLoadData, endTimeToLoadData);
	}

	@Override
	public Collection<Collection<ICube>> findCubes(SearchRequest searchRequest,
			ICubeManager cubeManager, Set<IDimension> argDimensions,
			Set<IDimension> allDimensions, LinkedList<IMeasure> hMeasure,
			Set<IDimension> filters, ISearchCube searchCube,
			Collection<Map<IDimension, Integer>> requestFilters) {
	    // Forced loaders do not select cubes; any call fails with an unchecked exception.
	    throw new IllegalStateException(new MethodNotSupportedException(
	    		"This method is not supported for adapter " + getClass().getSimpleName())); 
	}
	
}
