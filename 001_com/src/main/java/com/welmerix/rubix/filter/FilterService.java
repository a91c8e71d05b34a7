/*
 * Stores, updates, deletes and queries saved filters through Hibernate sessions, and enriches each
 * returned filter's name-value tuples with values for cached dimensions. Every public method packs
 * its arguments and a join point into a state array, wraps them in a matching closure and hands
 * that to the API-request logging aspect; the closure calls the static body method, which checks
 * authentication first and then does the work. Bodies open a transaction on the distributed
 * session context, commit on success and call rollbackIfStillOpen in a finally block. The two
 * dimension maps, built once in the constructor from configuration, are shared by all enrichment
 * calls.
 */
package com.welmerix.rubix.filter;

import com.welmerix.rubix.authentication.AuthenticationUtil;
import com.welmerix.rubix.configuration.ConfigFactory;
import com.welmerix.rubix.configuration.IGenericConfig;
import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.exceptions.RubixExceptionConstants;
import com.welmerix.rubix.hibernate.SessionContext;
import com.welmerix.rubix.hibernate.SessionFactory;
import com.welmerix.rubix.query.IGenericDimension;
import com.welmerix.rubix.query.remote.flex.NameValue;
import com.welmerix.rubix.search.GenericTableSearchService;
import com.welmerix.rubix.search.IGenericSearchService;
import com.welmerix.rubix.search.SearchCriteria;
import com.welmerix.rubix.user.management.pojo.UserInfo;
import com.welmerix.rubix.user.management.ui.UserInfoVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.shiro.authz.UnauthenticatedException;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;
import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.hibernate.exception.ConstraintViolationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rubix.exception.RubixException;

public class FilterService implements IFilterService {


	public final static Logger logger = LoggerFactory.getLogger(FilterService.class);

	/**
	 * Static join point descriptions, one per public method, filled by initJoinPoints from the
	 * static initializer and reused on each call to build a per-call join point.
	 */
	private static JoinPoint.StaticPart saveFilterJoinPoint;
	private static JoinPoint.StaticPart updateFilterJoinPoint;
	private static JoinPoint.StaticPart getFilterJoinPoint;
	private static JoinPoint.StaticPart getFilterByUserJoinPoint;
	private static JoinPoint.StaticPart deleteFilterJoinPoint;
	private static JoinPoint.StaticPart getFilterByUserAndModuleJoinPoint;
	private static JoinPoint.StaticPart getFiltersJoinPoint;

	static {
		// Must run before any public method, because each passes its static part to
		// Factory.makeJP.
		initJoinPoints();
	}

	/**
	 * Cached dimensions keyed by their IDimension; addCachedDimensions looks up the cached target
	 * of a non-cached dimension here.
	 */
	private Map<IDimension, IGenericDimension> cachedDimsMap;

	/**
	 * Every configured dimension keyed by name, cached ones included; a later dimension with the
	 * same name replaces an earlier one.
	 */
	private Map<String, IGenericDimension> allDimsMap;

	/**
	 * Used only by getFiltersBody for criteria-based searches.
	 */
	IGenericSearchService searchService = new GenericTableSearchService();

	/**
	 * Builds both dimension maps eagerly from the configured generic dimensions, so enrichment
	 * needs no further configuration lookups.
	 */
	public FilterService(){
		IGenericConfig config = ConfigFactory.getInstance().getBean(IGenericConfig.class);
		Set<IGenericDimension> dims = config.getGenericDimensions();
		createDimensionsMap(dims);
	}

	private void createDimensionsMap(Set<IGenericDimension> dims) {
		cachedDimsMap = new HashMap<IDimension, IGenericDimension>();
		allDimsMap = new HashMap<String, IGenericDimension>();
		for(IGenericDimension dim : dims) {
			if(dim.isCachedDimension()) {
				cachedDimsMap.put(dim.getIDimension(), dim);
			}
			allDimsMap.put(dim.getName(), dim);
		}
	}

	/**
	 * Treats any stored filter with the same name, user and module as a duplicate, so a save fails
	 * as soon as one match exists.
	 */
	private boolean checkForDuplicate(Filter filter) {
		List l = getFilters(filter.getName(), filter.getUser(), filter.getModuleId());
		if(l == null || l.isEmpty()) {
			return false;
		}
		return true;
	}

	/**
	 * Unlike checkForDuplicate, ignores matches carrying the filter's own id: for a filter with id
	 * 7, matches [7] give false, while [7, 9] skip 7 and return true on 9.
	 */
	private boolean checkDuplicateForUpdate(Filter filter) {
		List<Filter> l = getFilters(filter.getName(), filter.getUser(), filter.getModuleId());
		if(l == null || l.isEmpty()) {
			return false;
		}

		for(Filter existing : l) {
			if(filter.getId() == existing.getId()) {
				continue;
			} else {
				return true;
			}
		}
		return false;
	}

	// The public API methods run their bodies through the API-request logging aspect.
	@Override
	public void saveFilter(FilterVO filterVO) {
		// The try covers the whole dispatch so any Throwable from the aspect or the body reaches
		// rethrow unwrapped.
		try {
			JoinPoint point = Factory.makeJP(saveFilterJoinPoint, this, this, filterVO);
			com.welmerix.rubix.aspectj.Logger apiLogger = com.welmerix.rubix.aspectj.Logger.aspectOf();
			Object[] state = new Object[] { this, filterVO, point };
			// The state order (service, value object, join point) must match the casts in
			// FilterService$AjcClosure1.run.
			apiLogger.logApiRequests(new FilterService$AjcClosure1(state).linkClosureAndJoinPoint(69648));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	static final void saveFilterBody(FilterService service, FilterVO filterVO, JoinPoint point) {
		// Authentication is checked before the duplicate query, so an expired session fails with
		// SESSION_EXPIRED without touching the database.
		service.validateSession();
		// The duplicate check commits its own transaction before this method begins a new one.
		if(service.checkForDuplicate(filterVO.getFilter())) {
			throw new RubixException(FilterExceptions.FILTER_ALREADY_EXISTS.name());
		}
		Session session = SessionFactory.getInstance(SessionContext.DISTRIBUTED).getSession();
		session.beginTransaction();
		try {

			session.save(filterVO.getFilter());
			// Flushing before commit surfaces constraint violations inside this try so the catch
			// below can translate them.
			session.flush();
			session.getTransaction().commit();
		}
		catch(ConstraintViolationException c){
			logger.error("Exception found in saveFilter() for filterVO=" + filterVO + " ", c);
			throw new RubixException(FilterExceptions.FILTER_NOT_SAVED.name());
		}
		finally {
			// After a successful commit this does nothing; after any failure it rolls back the
			// still-open transaction.
			service.rollbackIfStillOpen(session);
		}
	}

	@Override
	public void updateFilter(FilterVO filterVO) {
		try {
			JoinPoint point = Factory.makeJP(updateFilterJoinPoint, this, this, filterVO);
			com.welmerix.rubix.aspectj.Logger apiLogger = com.welmerix.rubix.aspectj.Logger.aspectOf();
			Object[] state = new Object[] { this, filterVO, point };
			apiLogger.logApiRequests(new FilterService$AjcClosure3(state).linkClosureAndJoinPoint(69648));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	static final void updateFilterBody(FilterService service, FilterVO filterVO, JoinPoint point) {
		service.validateSession();
		// The id-aware check lets a filter be updated under its own name without reporting itself
		// as a duplicate.
		if(service.checkDuplicateForUpdate(filterVO.getFilter())) {
			throw new RubixException(FilterExceptions.FILTER_ALREADY_EXISTS.name());
		}
		Session session = SessionFactory.getInstance(SessionContext.DISTRIBUTED).getSession();
		session.beginTransaction();
		try {
			session.update(filterVO.getFilter());
			session.flush();

			session.getTransaction().commit();
		}
		catch(ConstraintViolationException c){
			logger.error("Exception found in updateFilter() for filterVO=" + filterVO + " ", c);
			throw new RubixException(FilterExceptions.FILTER_NOT_UPDATED.name());
		}
		finally {
			service.rollbackIfStillOpen(session);
		}
	}

	/**
	 * For each tuple, prepends one entry per non-cached dimension holding its value converted into
	 * the mapped cached dimension, then appends the original entries. Example: tuple [A=5], where
	 * A is not cached and maps to cached dimension B, gives [B=converted 5, A=5]. Unknown names
	 * and cached dimensions add nothing extra but are still kept by addAll.
	 */
	private List<List<NameValue>> addCachedDimensions(List<List<NameValue>> filterMap) {
		// The outer list keeps the input's tuple order and size.
		List<List<NameValue>> nameValPairs = new ArrayList<List<NameValue>>(filterMap.size());
		for(List<NameValue> currTuple : filterMap) {
			List<NameValue> cachedDims = new ArrayList<NameValue>();
			for(NameValue nameValue : currTuple) {

				IGenericDimension currDim = allDimsMap.get(nameValue.getName());
				if(currDim == null) {
					continue;
				}
				if(!currDim.isCachedDimension()) {
					IGenericDimension cachedDim = cachedDimsMap.get(currDim.getMappingDimension());
					NameValue cachedNameVal = new NameValue();
					cachedNameVal.setName(cachedDim.getName());
					// The source dimension's converter turns the stored value into the cached
					// form, which is kept as its string.
					cachedNameVal.setValue(currDim.getConverter().convertFrom(nameValue.getValue()).toString());
					cachedDims.add(cachedNameVal);
				}
			}
			cachedDims.addAll(currTuple);
			nameValPairs.add(cachedDims);
		}
		return nameValPairs;
	}


	/**
	 * Runs its own transaction to find filters matching user, name and module exactly and returns
	 * the raw list, possibly empty; shared by both duplicate checks and getFilterBody.
	 */
	private List getFilters(String name, UserInfo user, String moduleId) {
		Session session = SessionFactory.getInstance(SessionContext.DISTRIBUTED).getSession();
		session.beginTransaction();
		List results = null;
		try {
			Criteria cri = session.createCriteria(Filter.class);
			cri.add(Restrictions.eq("user", user));
			cri.add(Restrictions.eq("name", name));
			cri.add(Restrictions.eq("moduleId", moduleId));
			setLazyMode(cri);
			results = cri.list();

			session.getTransaction().commit();
		}
		finally {
			rollbackIfStillOpen(session);
		}
		// Returned after the finally block, so a query failure propagates instead of yielding
		// null.
		return results;
	}

	@Override
	public FilterVO getFilter(String name, UserInfoVO userVO, String moduleId) {
		try {
			Object[] args = new Object[] { name, userVO, moduleId };
			JoinPoint point = Factory.makeJP(getFilterJoinPoint, this, this, args);
			com.welmerix.rubix.aspectj.Logger apiLogger = com.welmerix.rubix.aspectj.Logger.aspectOf();
			Object[] state = new Object[] { this, name, userVO, moduleId, point };
			// The aspect's return value is cast back to FilterVO; the closure supplies
			// getFilterBody's result.
			return (FilterVO) apiLogger.logApiRequests(new FilterService$AjcClosure5(state).linkClosureAndJoinPoint(69648));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	static final FilterVO getFilterBody(FilterService service, String name, UserInfoVO userVO, String moduleId,
			JoinPoint point) {
		service.validateSession();
		Filter filter = null;
		// userVO.user() supplies the UserInfo entity compared by the user restriction.
		List filters = service.getFilters(name, userVO.user(), moduleId);
		// Zero matches raise NO_FILTER and more than one raise MULTIPLE_FILTERS, so only a single
		// stored filter is returned.
		if(filters  == null || filters.size() == 0) {
			throw new RubixException(FilterExceptions.NO_FILTER.name());
		}
		if(filters.size() > 1) {
			throw new RubixException(FilterExceptions.MULTIPLE_FILTERS.name());
		}
		filter = (Filter) filters.get(0);
		FilterVO filterVO = new FilterVO(filter);
		List<List<NameValue>> filterMap = filterVO.getFilterMap();
		// The filter map is replaced by its enriched copy before returning.
		filterVO.setFilterMap(service.addCachedDimensions(filterMap));
		return filterVO;
	}

	private void setLazyMode(Criteria cri) {
		// Applied to each Criteria built in this class, setting the user association to lazy
		// fetching.
		cri.setFetchMode("user", FetchMode.LAZY);
	}

	@Override
	public List<FilterVO> getFilterByUser(UserInfoVO userVO) {
		try {
			JoinPoint point = Factory.makeJP(getFilterByUserJoinPoint, this, this, userVO);
			com.welmerix.rubix.aspectj.Logger apiLogger = com.welmerix.rubix.aspectj.Logger.aspectOf();
			Object[] state = new Object[] { this, userVO, point };
			return (List) apiLogger.logApiRequests(new FilterService$AjcClosure7(state).linkClosureAndJoinPoint(69648));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	static final List<FilterVO> getFilterByUserBody(FilterService service, UserInfoVO userVO, JoinPoint point) {
		service.validateSession();
		Criteria cri;
		List results = null;
		Session session = SessionFactory.getInstance(SessionContext.DISTRIBUTED).getSession();
		session.beginTransaction();
		try {
			cri = session.createCriteria(Filter.class);
			cri.add(Restrictions.eq("user", userVO.user()));
			service.setLazyMode(cri);
			results = cri.list();
			session.getTransaction().commit();
		}
		catch(Exception e) {
			logger.error("Exception found in getFilterByUser() for userVO=" + userVO + " ", e);
			throw new RubixException(e.getMessage());
		}
		finally {
			service.rollbackIfStillOpen(session);
		}
		// Enrichment runs after the transaction has been committed and the finally block has run.
		return service.addCachedDimensionsToList(results);
	}

	/**
	 * Rolls back only when the session is open and its transaction was not committed; successful
	 * paths commit first, so for them this is a no-op.
	 */
	private void rollbackIfStillOpen(Session session) {
		if(session.isOpen() && !session.getTransaction().wasCommitted()) {
			session.getTransaction().rollback();
		}
	}

	@Override
	public void deleteFilter(int filterId) {
		try {
			// The int id is boxed with Conversions.intObject for both the join point and the state
			// array; FilterService$AjcClosure9 unboxes it.
			JoinPoint point = Factory.makeJP(deleteFilterJoinPoint, this, this, Conversions.intObject(filterId));
			com.welmerix.rubix.aspectj.Logger apiLogger = com.welmerix.rubix.aspectj.Logger.aspectOf();
			Object[] state = new Object[] { this, Conversions.intObject(filterId), point };
			apiLogger.logApiRequests(new FilterService$AjcClosure9(state).linkClosureAndJoinPoint(69648));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	static final void deleteFilterBody(FilterService service, int filterId, JoinPoint point) {
		service.validateSession();
		Session session = SessionFactory.getInstance(SessionContext.DISTRIBUTED).getSession();
		session.beginTransaction();
		try {
			// The entity is loaded first because session.delete is given the instance, under the
			// entity name Filter.
			Filter f =  (Filter)session.get(Filter.class, filterId);
			session.delete("Filter", f);
			session.getTransaction().commit();
		}
		catch(Exception e) {
			logger.error("Exception found in deleteFilter for filterId=" + filterId + " ", e);
			throw new RubixException(FilterExceptions.FILTER_NOT_DELETED.getName());
		}
		finally {
			service.rollbackIfStillOpen(session);
		}
	}


	/**
	 * Wraps each Filter from the raw list in a FilterVO and enriches its map; the output keeps the
	 * input order, and an empty input gives an empty list.
	 */
	private List<FilterVO> addCachedDimensionsToList(List results) {

		List<FilterVO> filterVOs = new ArrayList<FilterVO>();
        for(Object o: results){
        	FilterVO filterVO = new FilterVO((Filter)o);
    		List<List<NameValue>> filterMap = filterVO.getFilterMap();
    		filterVO.setFilterMap(addCachedDimensions(filterMap));
        	filterVOs.add(filterVO);
        }
		return filterVOs;
	}

	@Override
	public List<FilterVO> getFilterByUserAndModule(UserInfoVO userVO, String moduleId) {
		try {
			// Both arguments go to makeJP separately, matching the two-parameter signature built
			// in initJoinPoints.
			JoinPoint point = Factory.makeJP(getFilterByUserAndModuleJoinPoint, this, this, userVO, moduleId);
			com.welmerix.rubix.aspectj.Logger apiLogger = com.welmerix.rubix.aspectj.Logger.aspectOf();
			Object[] state = new Object[] { this, userVO, moduleId, point };
			return (List) apiLogger.logApiRequests(new FilterService$AjcClosure11(state).linkClosureAndJoinPoint(69648));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	static final List<FilterVO> getFilterByUserAndModuleBody(FilterService service, UserInfoVO userVO, String moduleId,
			JoinPoint point) {
		service.validateSession();
		Criteria cri;
		List results = null;
		Session session = SessionFactory.getInstance(SessionContext.DISTRIBUTED).getSession();
		session.beginTransaction();
		// Unlike getFilterByUserBody there is no catch here, so query failures propagate unwrapped
		// after the rollback.
		try {
			cri = session.createCriteria(Filter.class);
			cri.add(Restrictions.eq("user", userVO.user()));
			cri.add(Restrictions.eq("moduleId", moduleId));
			service.setLazyMode(cri);
			results = cri.list();
			session.getTransaction().commit();
		}
		finally {
			service.rollbackIfStillOpen(session);
		}
		return service.addCachedDimensionsToList(results);
	}

	@Override
	public List<FilterVO> getFilters(SearchCriteria searchCriteria) {
		try {
			JoinPoint point = Factory.makeJP(getFiltersJoinPoint, this, this, searchCriteria);
			com.welmerix.rubix.aspectj.Logger apiLogger = com.welmerix.rubix.aspectj.Logger.aspectOf();
			Object[] state = new Object[] { this, searchCriteria, point };
			return (List) apiLogger.logApiRequests(new FilterService$AjcClosure13(state).linkClosureAndJoinPoint(69648));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	static final List<FilterVO> getFiltersBody(FilterService service, SearchCriteria searchCriteria, JoinPoint point) {
		service.validateSession();
		// Search is delegated to the generic table search, with no session opened here; results
		// are enriched the same way as the user queries.
		List results = service.searchService.getResults(Filter.class, searchCriteria);
        List<FilterVO> filterVOs = service.addCachedDimensionsToList(results);
        return filterVOs;
	}

	/**
	 * Called first by every body; a Shiro UnauthenticatedException from authenticate becomes a
	 * RubixException named SESSION_EXPIRED, while other exceptions pass through.
	 */
	private void validateSession() {
        try {
			AuthenticationUtil.getInstance().authenticate();
		} catch (UnauthenticatedException e) {
			logger.error("User session expired exception from Shiro",e);
            throw new RubixException(RubixExceptionConstants.SESSION_EXPIRED.name());
		}
	}

	/**
	 * Builds one static join point per public method from its name, declaring type, parameter
	 * types, parameter names and return type; colon-separated strings list several parameters in
	 * order.
	 */
	private static void initJoinPoints() {
		Factory factory = new Factory("FilterService.java", FilterService.class);
		saveFilterJoinPoint = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "saveFilter", "com.welmerix.rubix.filter.FilterService",
				"com.welmerix.rubix.filter.FilterVO", "filterVO", "", "void"), 77);
		updateFilterJoinPoint = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "updateFilter", "com.welmerix.rubix.filter.FilterService",
				"com.welmerix.rubix.filter.FilterVO", "filterVO", "", "void"), 99);
		getFilterJoinPoint = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getFilter", "com.welmerix.rubix.filter.FilterService",
				"java.lang.String:com.welmerix.rubix.user.management.ui.UserInfoVO:java.lang.String",
				"name:userVO:moduleId", "", "com.welmerix.rubix.filter.FilterVO"), 162);
		getFilterByUserJoinPoint = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getFilterByUser", "com.welmerix.rubix.filter.FilterService",
				"com.welmerix.rubix.user.management.ui.UserInfoVO", "userVO", "", "java.util.List"), 188);
		deleteFilterJoinPoint = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "deleteFilter", "com.welmerix.rubix.filter.FilterService", "int", "filterId",
				"", "void"), 217);
		getFilterByUserAndModuleJoinPoint = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getFilterByUserAndModule", "com.welmerix.rubix.filter.FilterService",
				"com.welmerix.rubix.user.management.ui.UserInfoVO:java.lang.String", "userVO:moduleId", "",
				"java.util.List"), 249);
		getFiltersJoinPoint = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getFilters", "com.welmerix.rubix.filter.FilterService",
				"com.welmerix.rubix.search.SearchCriteria", "searchCriteria", "", "java.util.List"), 270);
	}

	// Rethrows any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// Because T is inferred at the call site, the compiler treats a checked throwable as
		// unchecked; the declared RuntimeException is never returned and only lets callers write
		// throw rethrow(t).
		throw (T) thrown;
	}
}
