/*
 * Answers search requests by picking a matching search cube, making sure its table holds data for
 * the requested time range, and querying that table through Hibernate for distinct values of the
 * requested response dimensions. search wraps the work in a join point handed to the logging
 * aspect, which calls back into searchBody through SearchDataProvider$AjcClosure1. searchBody
 * normalizes the request, drops criteria the cube already applies, turns the remaining criteria
 * lists into one Hibernate criterion and converts the rows into a SearchResponse. A read-write
 * lock lets many searches run at once while update, which changes cube tables, runs alone.
 */
package com.welmerix.rubix.search;

import com.google.inject.internal.Lists;
import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.configuration.ConfigFactory;
import com.welmerix.rubix.configuration.IGenericConfig;
import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.hibernate.SessionContext;
import com.welmerix.rubix.hibernate.SessionFactory;
import com.welmerix.rubix.nameid.UpdateRequest;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.collections.CollectionUtils;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.transform.Transformers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchDataProvider implements ISearchService {

	private SearchConfiguration searchConfiguration;
	
	/**
	 * Searches hold the read lock and update holds the write lock, so a table is not updated while
	 * a query runs against it.
	 */
	private ReadWriteLock lock = new ReentrantReadWriteLock(); 

	private static Logger LOGGER = LoggerFactory.getLogger(SearchDataProvider.class);

	/**
	 * Static description of the search method execution, built once in initJoinPoints and reused
	 * by every join point made in search.
	 */
	private static JoinPoint.StaticPart searchStaticPart;

	static {
		initJoinPoints();
	}

	public SearchDataProvider(SearchConfiguration searchConfiguration) {
		this.searchConfiguration = searchConfiguration;
	}

	private void validateAndInitialize(SearchRequest searchRequest) {
		// Zero means unset; the configured cache granularity is filled in so later steps see a
		// real value.
		if (searchRequest.getTimeGranularity() == 0L) {
			TimeGranularity cacheTimeGranularity = ConfigFactory.getInstance().getBean(TimeGranularity.class);
			searchRequest.setTimeGranularity(cacheTimeGranularity.getGranularity());
		}
		
		// Use legacy criteria if no criteria are provided
		SearchCriteria sc = searchRequest.getSearchCriteria();
		// Legacy criteria are used only when no current criteria exist, so a request carrying both
		// keeps just the current ones.
		if (sc.isEmpty() && CollectionUtils.isNotEmpty(sc.getLegacyCriteria())) {
			sc.addCriterions(sc.getLegacyCriteria());
		}
	}

	@Override
	public SearchResponse search(SearchRequest searchRequest) {
		// Runs the search body through the counters-only logging aspect
		try {
			JoinPoint joinPoint = Factory.makeJP(searchStaticPart, this, this, searchRequest);
			com.welmerix.rubix.aspectj.Logger aspect = com.welmerix.rubix.aspectj.Logger.aspectOf();
			// The order here must match the indexes SearchDataProvider$AjcClosure1.run reads:
			// provider, then request, then join point.
			Object[] state = new Object[] { this, searchRequest, joinPoint };
			return (SearchResponse) aspect.countersOnly(new SearchDataProvider$AjcClosure1(state)
					.linkClosureAndJoinPoint(69648));
		} catch (Throwable t) {
			// The aspect may throw any Throwable; rethrow passes it on unchanged, checked or not.
			throw rethrow(t);
		}
	}

	/**
	 * Holds the actual search logic, reached when the aspect proceeds through
	 * SearchDataProvider$AjcClosure1.run.
	 */
	static final SearchResponse searchBody(SearchDataProvider provider, SearchRequest searchRequest,
			JoinPoint joinPoint) {
		// Validate Search request
		provider.validateAndInitialize(searchRequest);
		// Taken after validation and held until the response is built and filtered, so update
		// cannot change the cube's table mid-search.
		provider.lock.readLock().lock();
		try {
			ISearchCube searchCube = provider.searchConfiguration.getMatchingSearchCube(searchRequest);

			if (LOGGER.isInfoEnabled()) {
				LOGGER.info("Search cube: " + searchCube.toString()
						+ " found for searchRequest: "
						+ searchRequest);
			}

			Class<? extends ISearchTable> resultType = (Class<? extends ISearchTable>) searchCube.getSearchTableConfiguration().getSearchTable().getClass();
			
			// Force load the data into the cube if not present
			ISearchDataForcedLoader searchDataForcedLoader = searchCube.getDataLoader();
			// Loading comes before the query so the table covers the request's time range; the
			// loader skips it when that range is already recorded.
			searchDataForcedLoader.load(searchCube, searchRequest);
			
			SearchCriteria searchCriteria = searchRequest.getSearchCriteria();
			List<List<SearchCriterion>> searchCriterionsList = Lists.newArrayList();
			if (searchCriteria.getCriterionsList() != null) {
				searchCriterionsList = Lists.newArrayList(searchCriteria.getCriterionsList());
			}
			
			// Ignore additional filter used for cube selection
			Collection<Map<IDimension, Integer>> filtersInCube = searchCube.getReqFilters();
			Map<IDimension, Integer> filtersInCubeMap = null;
			// Only the first filter map of the cube is consulted; any further maps are ignored
			// here.
			if(filtersInCube != null && filtersInCube.size() > 0 ) {
				filtersInCubeMap = filtersInCube.iterator().next();
			}
			IGenericConfig conf = ConfigFactory.getInstance().getBean(IGenericConfig.class);
			Map<String, Integer> filtersInCubeStringMap = new HashMap<String, Integer>();
			if(filtersInCubeMap != null) {
				// Keys are turned into generic dimension names because criteria identify
				// dimensions by name rather than by IDimension.
				for(IDimension dim : filtersInCubeMap.keySet()) {
					filtersInCubeStringMap.put(conf.getGenericDimension(dim).getName(), filtersInCubeMap.get(dim));
				}
			}
			for (List<SearchCriterion> searchCriterionList : searchCriterionsList) {
				for (Iterator<SearchCriterion> iter = searchCriterionList.iterator(); iter.hasNext();) {
					SearchCriterion searchCriterion = iter.next();
					// Example: with cube filter {region: 3}, a criterion region EQUAL 3 is
					// dropped, while region EQUAL 4 or region with another operator stays. If
					// removal empties an inner list, buildSearchCriteria returns null and no
					// request criterion restricts the query.
					if ((searchCriterion.getValue().equals(filtersInCubeStringMap.get(searchCriterion.getDimensionName())) && Operator.valueOf(searchCriterion.getOperator()) == Operator.EQUAL) || searchCriterion.isIgnorableForSearchCubeSelection()) {
						iter.remove();
					}
				}
			}
			
			// Add additional criteria from the cube's criteria provider
			Criterion hbSubqueryCriteria = null;
			// Provider criteria are built into a separate criterion and ANDed onto the query, not
			// merged into the request's lists.
			if (searchCube.getCriteriaProvider() != null) {
				List<List<SearchCriterion>> additionalCriteria = searchCube.getCriteriaProvider().getAdditionalCriteria(
						searchRequest);
				hbSubqueryCriteria = provider.buildSearchCriteria(additionalCriteria);
			}

			SearchResponse searchResponse = null;
			Session session = SessionFactory.getInstance(SessionContext.DEFAULT).getSession();
			session.beginTransaction();
			try {
				Criteria criteria = session
						.createCriteria(resultType);
				Criterion criterion = provider.buildSearchCriteria(searchCriterionsList);
				if (criterion != null) {
					criteria.add(criterion);
				}

				if (hbSubqueryCriteria != null) {
					criteria.add(hbSubqueryCriteria);
				}

				SortOrder sortOrder = searchCriteria.getSortOrder();

				ProjectionList projectionList = Projections.projectionList();
				for (String dimension : searchRequest.getResponseDimensions()) {
					// Each alias equals the property name so aliasToBean can set the same-named
					// property on new result objects; distinct drops repeated value combinations.
					projectionList.add(Projections.property(dimension), dimension);
				}
				criteria.setProjection(Projections.distinct(projectionList))
						.setResultTransformer(Transformers.aliasToBean(resultType));
				
				if (sortOrder != null) {
					criteria.addOrder((org.hibernate.criterion.Order) sortOrder.getSortOrder()
							.hibernateOrderConverter.apply(sortOrder));
				}

				// A negative limit leaves the number of rows unbounded.
				if (searchRequest.getLimit() >= 0) {
					criteria.setMaxResults(searchRequest.getLimit());
				}

				List<?> results = criteria.list();
				
				searchResponse = provider.buildResponse((List<? extends ISearchTable>) results, searchRequest);
			} finally {
				// Committing in finally closes the transaction even when the query or response
				// building throws.
				session.getTransaction().commit();
			}
			ISearchResponseFilter filter = searchCube.getFilter();
			// The filter runs after commit and can receive null, which buildResponse returns for
			// an empty result.
			if (filter != null) {
				searchResponse = filter.filter(searchRequest, searchResponse);
			}
			
			return searchResponse;
		} finally {
			provider.lock.readLock().unlock();
		}
	}

	/**
	 * Each inner list is ANDed and the results are ORed, e.g. [[a, b], [c]] gives or(c, and(a,
	 * b)). An empty outer list, or an empty inner list (which matches every row), gives null,
	 * which callers skip.
	 */
	private Criterion buildSearchCriteria(List<List<SearchCriterion>> additionalCriteria) {
		Criterion criterion = null;
		for (List<SearchCriterion> criteria : additionalCriteria) {
			Criterion subQueryCriterion = null;
			for (SearchCriterion additionalCriterion : criteria) {
				Criterion tempCriterion = Operator.valueOf(additionalCriterion.getOperator())
						.getCriteriaConverter().apply(additionalCriterion);
				if (subQueryCriterion == null) {
					subQueryCriterion = tempCriterion;
				} else {
					subQueryCriterion = Restrictions.and(subQueryCriterion, tempCriterion);
				}
			}
			if (subQueryCriterion == null) {
				return null;
			}

			if (criterion == null) {
				criterion = subQueryCriterion;
			} else {
				// Newer lists go first, so [[a], [b], [c]] gives or(c, or(b, a)).
				criterion = Restrictions.or(subQueryCriterion, criterion);
			}
		}
		return criterion;
	}

	@SuppressWarnings("unchecked")
	private SearchResponse buildResponse(
			List<? extends ISearchTable> results, SearchRequest searchRequest) {
		// No rows gives null rather than an empty response, so callers and filters must handle
		// null.
		if (results == null
				|| (results != null && results.size() == 0)) {
			return null;
		}
		SearchResponse searchResponse = new SearchResponse();
		List<String> dimensionValues = new LinkedList<String>();
		
		// The field list comes from the first row and is reused for every row, since all rows are
		// built as the same result class.
		Field[] fields = results.get(0).getFieldNames();
		ArrayList<Map<String, Object>> output = new ArrayList<Map<String, Object>>();
		for (ISearchTable entry : results) {
		    Map <String, Object> outFields = new HashMap<String, Object>();
		    for (Field field : fields) {
		        Object value = null;
				try {
					value = field.get(entry);
				} catch (IllegalAccessException e) {
					// Inaccessible fields surface as an unchecked IllegalArgumentException
					// wrapping the cause.
					throw new IllegalArgumentException(e);
				}
		        if (searchRequest.getResponseDimensions().contains(field.getName()))
		            outFields.put(field.getName(), value);
		    }
		    output.add(outFields);
		}
		
		List allProcessedResponses = new LinkedList();

		for (Map<String, Object> map : output) {
			List<Object> processedResponses = new LinkedList<Object>();
			// Values are reordered to follow getResponseDimensions; dimensions [city, zip] give
			// [cityValue, zipValue] per row, with null for a name that matched no field.
			for (String reqDim : searchRequest.getResponseDimensions()) {
				processedResponses.add(map.get(reqDim));
			}
			allProcessedResponses.add(processedResponses);

		}

		// Names are listed in the same order as each row's values, so position i in a row belongs
		// to name i.
		dimensionValues.addAll(searchRequest.getResponseDimensions());
		searchResponse.setResponses(allProcessedResponses);
		searchResponse.setDimensionNames(dimensionValues);
		return searchResponse;
	}

	@Override
	public void update(UpdateRequest updateRequest) {
		LOGGER.info("Updating search table for update request: {}", updateRequest);
		try{
			// Waits until all running searches release the read lock, then updates only cubes
			// whose generic dimensions include the request's dimension.
			lock.writeLock().lock();
			for (ISearchCube searchCube : searchConfiguration.getSearchCubes()) {
				if (searchCube.getGenericDimensions().contains(updateRequest.getGenericDimension())) {
					searchCube.updateTable(updateRequest);
				}
			}
		} finally {
			lock.writeLock().unlock();
		}
	}

	private static void initJoinPoints() {
		Factory factory = new Factory("SearchDataProvider.java", SearchDataProvider.class);
		// Describes the public search(SearchRequest) method returning SearchResponse; the aspect
		// sees this signature on each join point.
		searchStaticPart = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "search", "com.welmerix.rubix.search.SearchDataProvider",
						"com.welmerix.rubix.search.SearchRequest", "searchRequest", "",
						"com.welmerix.rubix.search.SearchResponse"),
				60);
	}

	// Rethrows any throwable without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so checked throwables escape without a throws
		// clause; the RuntimeException return type lets callers write throw rethrow(t).
		throw (T) thrown;
	}

}
