/*
 * Keeps time-versioned rules stored through Hibernate, along with a per-class in-memory lookup
 * cache for them and the id/name table used by relational dimensions. A rule row is current while
 * its endTime is Integer.MAX_VALUE. The write methods (createRule, invalidateRule,
 * invalidateAllRules) save through a session on the distributed context and then submit an
 * invalidation task to every node. Reads go through getRule: it converts the input values, builds
 * the cache for the rule class on first use, finds the time interval that covers the requested
 * range, and returns the rule stored under the input key. Every database method begins a
 * transaction and calls DatabaseUtil.rollbackIfStillOpen in a finally block.
 */
package com.welmerix.rubix.rules;

import com.google.inject.internal.Lists;
import com.google.inject.internal.Maps;
import com.welmerix.rubix.cache.Interval;
import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.configuration.RubixProperties;
import com.welmerix.rubix.core.IRelationalDimension;
import com.welmerix.rubix.core.IUnknownEntity;
import com.welmerix.rubix.core.distribution.RubixDistribution;
import com.welmerix.rubix.hibernate.SessionContext;
import com.welmerix.rubix.hibernate.SessionFactory;
import com.welmerix.rubix.query.IDimensionValueTransformer;
import com.welmerix.rubix.query.ITableBasedTransformer;
import com.welmerix.rubix.search.DatabaseUtil;
import com.welmerix.rubix.search.Operator;
import com.welmerix.rubix.search.RulesSearchRequest;
import com.welmerix.rubix.search.SearchCriteria;
import com.welmerix.rubix.search.SearchCriterion;
import com.welmerix.rubix.search.SortOrder;
import com.welmerix.rubix.util.Utility;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeBasedRuleServiceUtility {

	/**
	 * generateId uses this as the floor when IdNameMap is empty, so the first id handed out is 1.
	 */
	private static final int ID_START_VALUE = 0;
	/**
	 * Sentinel meaning "no id chosen yet". It is used both for the id argument of
	 * addRelationalDimension and for the lazy state of currentId.
	 */
	private static final int INVALID_ID = -1;
	/**
	 * createRuleObject treats any start time at or below this value as unset and uses the start of
	 * the next day instead.
	 */
	public static final int INVALID_START_TIME = -1;
	/**
	 * Any end time at or below this value means "open-ended": createRuleObject stores
	 * Integer.MAX_VALUE instead. The invalidateRule methods read it as "end at the start of the
	 * next day".
	 */
	public static final int INVALID_END_TIME = -1;

	/**
	 * Last id handed out in this JVM. It stays INVALID_ID until the first generateId call loads
	 * the table maximum. After that, ids are counted in memory only.
	 */
	private static int currentId = INVALID_ID;
	/**
	 * Maps rule class to time interval to rule key to rule. clearCache replaces this whole map
	 * instead of emptying it, and the field is volatile. A reader that has already taken a
	 * reference therefore keeps a consistent snapshot, and new readers see the empty map.
	 */
	private static volatile Map<Class, Map<Interval, Map<List<Object>, IRule>>> cache = new ConcurrentHashMap<Class, Map<Interval, Map<List<Object>, IRule>>>();

	private static Logger logger = LoggerFactory.getLogger(TimeBasedRuleServiceUtility.class);

	/**
	 * Returns the id stored for name. The duplicate (name, type) check and id generation happen
	 * only when id is INVALID_ID; a caller-supplied id skips both and is saved as given.
	 */
	public static int addRelationalDimension(IRelationalDimension relationalDimension, String name, int id) {

		// The type is the converter's name/id type. The cast assumes that every dimension passed
		// here has an ITableBasedTransformer converter; any other converter fails with
		// ClassCastException.
		if (id == INVALID_ID && !validate(relationalDimension, name)) {
			throw new IllegalStateException(String.format("The name %s already exists for the type %s", name,
					((ITableBasedTransformer) relationalDimension.getConverter()).getNameIdType()));
		}

		if (id == INVALID_ID) {
			id = generateId();
		}

		Session session = SessionFactory.getInstance(SessionContext.DISTRIBUTED).getSession();
		session.beginTransaction();

		try {
			IdNameMap entry = new IdNameMap();
			entry.setId(id);
			entry.setName(name);
			entry.setType(((ITableBasedTransformer) relationalDimension.getConverter()).getNameIdType());
			session.save(entry);
			session.getTransaction().commit();
			// The shared HibernateIdNameBiMap is updated only after the commit returns. If the
			// save or commit throws, the in-memory map never sees the entry.
			HibernateIdNameBiMap.getInstance().putData(
					((ITableBasedTransformer) relationalDimension.getConverter()).getNameIdType(), name, id);
		} catch (Exception e) {
			// Hibernate and other checked failures are wrapped so that callers need no throws
			// clause; the finally block still runs.
			throw new RuntimeException(e);
		} finally {
			DatabaseUtil.rollbackIfStillOpen(session);
		}

		return id;
	}

	/**
	 * Synchronized so that two threads in this JVM cannot read the same currentId. For example, if
	 * the largest stored id is 41, the first call loads 41 and returns 42, and the next call
	 * returns 43 without touching the database.
	 */
	private static synchronized int generateId() {

		if (currentId == INVALID_ID) {
			Session session = SessionFactory.getInstance(SessionContext.DISTRIBUTED).getSession();
			session.beginTransaction();

			try {
				// Projections.max returns null when the table has no rows, which the next branch
				// maps to ID_START_VALUE.
				Criteria criteria = session.createCriteria(IdNameMap.class).setProjection(Projections.max("id"));
				Integer maxId = (Integer) criteria.uniqueResult();
				if (maxId == null) {
					currentId = ID_START_VALUE;
				} else {
					currentId = maxId;
				}
				session.getTransaction().commit();
			} finally {
				DatabaseUtil.rollbackIfStillOpen(session);
			}
		}
		return ++currentId;
	}

	/**
	 * Returns false if a (name, type) pair already exists in IdNameMap
	 * 
	 * @param relationalDimension
	 * @param name
	 * @return
	 */
	private static boolean validate(IRelationalDimension relationalDimension, String name) {
		// Runs a separate read-only transaction. Any matching row, counted via
		// Utility.isNullOrEmpty, makes the pair invalid.
		Session session = SessionFactory.getInstance(SessionContext.DISTRIBUTED).getSession();
		session.beginTransaction();

		try {
			Criteria criteria = session.createCriteria(IdNameMap.class);
			criteria.add(Restrictions.eq("name", name));
			criteria.add(Restrictions.eq("type",
					((ITableBasedTransformer) relationalDimension.getConverter()).getNameIdType()));
			List list = criteria.list();
			session.getTransaction().commit();

			if (!Utility.isNullOrEmpty(list)) {
				return false;
			}
		} finally {
			DatabaseUtil.rollbackIfStillOpen(session);
		}

		return true;
	}

	/**
	 * searches the DB for the latest rules (those whose endTime is
	 * <code>Integer.MAX_VALUE</code>) matching the search request
	 * 
	 * @param ruleClass_
	 * @param searchRequest
	 * @return
	 */
	public static <R extends IRule> List<IRule> search(Class<? extends IRule> ruleClass_,
			RulesSearchRequest searchRequest, int startTime, int endTime) {
		return search(ruleClass_, searchRequest, startTime, endTime, null);
	}

	/**
	 * Builds one Criteria from three sources: the fixed current-rule restriction, the request's
	 * search criteria and sort order, and an optional extra Hibernate criterion. All of them are
	 * combined with AND.
	 */
	public static <R extends IRule> List<IRule> search(Class<? extends IRule> ruleClass_,
			RulesSearchRequest searchRequest, int startTime, int endTime, Criterion hbCriterion) {

		// A request whose search criteria are null still returns every current rule of the class.
		SearchCriteria searchCriteria = searchRequest.getSearchCriteria();
		Session session = SessionFactory.getInstance(SessionContext.DISTRIBUTED).getSession();
		session.beginTransaction();

		try {
			Criteria criteria = session.createCriteria(ruleClass_);

			// apply only the latest rules
			criteria.add(Restrictions.eq("endTime", Integer.MAX_VALUE));

			// apply search criteria
			if (searchCriteria != null) {
				@SuppressWarnings("unchecked")
				List<SearchCriterion> searchCriterions = Lists.newArrayList(searchCriteria.getCriteria());
				for (SearchCriterion searchCriterion : searchCriterions) {
					// Each criterion's operator string selects an Operator constant. That
					// constant's converter turns the criterion into a Hibernate restriction.
					criteria.add(Operator.valueOf(searchCriterion.getOperator()).getCriteriaConverter()
							.apply(searchCriterion));
				}

				// apply sort order
				SortOrder sortOrder = searchCriteria.getSortOrder();
				if (sortOrder != null) {
					// Sorting is only possible when search criteria are present, because the sort
					// order is read from them.
					criteria.addOrder(sortOrder.getSortOrder().hibernateOrderConverter.apply(sortOrder));
				}
			}

			if (hbCriterion != null) {
				criteria.add(hbCriterion);
			}

			// TODO: do pagination here

			return criteria.list();
		} finally {
			DatabaseUtil.rollbackIfStillOpen(session);
		}
	}

	/**
	 * 
	 * @param ruleClass
	 * @param startTime
	 *            rule change timestamps > startTime
	 * @param endTime
	 *            rule change timestamps < endTime
	 * @param outputFilters
	 * @return sorted list of rule change timestamps in asc order
	 */
	public static <R extends IRule> Collection<Integer> getChangeTimestamp(Class<R> ruleClass, int startTime,
			int endTime, Map<IRelationalDimension, Object> outputFilters) {

		// Both queries use strict bounds, so a call with startTime 0 and endTime Integer.MAX_VALUE
		// leaves out the open end marker Integer.MAX_VALUE and any timestamp of 0.
		List<Integer> startTimes = getDistinctTimestampsForField(ruleClass, startTime, endTime, outputFilters,
				"startTime");
		List<Integer> endTimes = getDistinctTimestampsForField(ruleClass, startTime, endTime, outputFilters, "endTime");
		// The granularity comes from the RuleTimeGranularity property. The same setting is used
		// when buildCache places rules, so interval bounds and rule bounds are rounded the same
		// way.
		TimeGranularity timeGranularity = TimeGranularity.getTimeGranularity(RubixProperties.RuleTimeGranularity
				.getLongValue());

		// The set merges start and end times that round to the same value. For example, an end at
		// 95 and a start at 100 can both round to 100 and produce a single change point.
		Set<Integer> allTimesSet = new HashSet<Integer>();
		for (Integer sTime : startTimes) {
			allTimesSet.add(Utility.ceiling(sTime, timeGranularity));
		}

		for (Integer eTime : endTimes) {
			allTimesSet.add(Utility.ceiling(eTime, timeGranularity));
		}

		List<Integer> allTimesList = new ArrayList<Integer>(allTimesSet);
		Collections.sort(allTimesList);

		return allTimesList;
	}

	/**
	 * Returns the distinct values of fieldName strictly between startTime and endTime, in
	 * ascending order. Rows are first narrowed to those whose dimension properties equal the given
	 * filter values.
	 */
	private static <R extends IRule> List<Integer> getDistinctTimestampsForField(Class<R> ruleClass_, int startTime,
			int endTime, Map<IRelationalDimension, Object> outputFilters, String fieldName) {
		Session session = SessionFactory.getInstance(SessionContext.DISTRIBUTED).getSession();
		session.beginTransaction();

		try {

			Criteria criteria = session.createCriteria(ruleClass_);

			if (outputFilters != null) {
				for (Entry<IRelationalDimension, Object> entry : outputFilters.entrySet()) {
					// The dimension's name is used directly as the Hibernate property name.
					criteria.add(Restrictions.eq(entry.getKey().getName(), entry.getValue()));
				}
			}

			criteria.add(Restrictions.and(Restrictions.lt(fieldName, endTime), Restrictions.gt(fieldName, startTime)))
					.setProjection((Projections.distinct(Projections.property(fieldName))))
					.addOrder(Order.asc(fieldName));

			List<Integer> endTimes = criteria.list();
			session.getTransaction().commit();
			return endTimes;
		} finally {
			DatabaseUtil.rollbackIfStillOpen(session);
		}
	}

	/**
	 * When no rule matches, each output dimension gets its unknown entity's name, so callers
	 * always receive a value for every output dimension. In both cases the values then pass
	 * through applyConverter.
	 */
	public static <R extends IRule> Map<IRelationalDimension, Object> getOutputValues(Class<R> ruleClass_,
			Map<IRelationalDimension, Object> inputValues, int startTime, int endTime) {
		R rule = getRule(ruleClass_, inputValues, startTime, endTime);

		Map<IRelationalDimension, Object> dimensionValues;

		if (rule == null) {
			dimensionValues = new HashMap<IRelationalDimension, Object>();
			for (IRelationalDimension rDim : getOutputDimensions(ruleClass_)) {
				// getOutputDimensions creates a fresh instance of the rule class to obtain this
				// list.
				dimensionValues.put(rDim, rDim.getUnknownEntity().getName());
			}
		} else {
			dimensionValues = rule.outputValues();
		}

		applyConverter(dimensionValues);
		return dimensionValues;
	}

	/**
	 * Replaces each value with its converter's convertTo result, in place in the given map. Only
	 * values of existing keys are overwritten, and dimensions without a converter keep their
	 * value.
	 */
	public static void applyConverter(Map<IRelationalDimension, Object> dimensionValues) {
		for (Entry<IRelationalDimension, Object> entry : dimensionValues.entrySet()) {
			IDimensionValueTransformer converter = entry.getKey().getConverter();
			if (converter != null) {
				dimensionValues.put(entry.getKey(), converter.convertTo(entry.getValue()));
			}
		}
	}

	/**
	 * Reads the volatile field once into currentCache, so the emptiness check is made against a
	 * single snapshot.
	 */
	private static <R extends IRule> R getRuleFromCache(Class<R> ruleClass_,
			Map<IRelationalDimension, Object> inputValues, int startTime, int endTime) {

		Map<Class, Map<Interval, Map<List<Object>, IRule>>> localCache;
		Map<Class, Map<Interval, Map<List<Object>, IRule>>> currentCache = cache;
		if (Utility.isNullOrEmpty(currentCache.get(ruleClass_))) {
			// buildCache returns the cache field as it stands after building. That map can be
			// newer than currentCache if clearCache ran in between.
			localCache = buildCache(ruleClass_);
		} else {
			localCache = currentCache;
		}
		// Needs an interval that contains the whole requested range. A range that crosses a rule
		// change point matches no interval and throws below.
		Entry<Interval, Map<List<Object>, IRule>> entry = findEntry(localCache, ruleClass_, startTime, endTime);
		if (entry == null) {
			throw new IllegalStateException(
					String.format(
							"Could not find a Rule Interval for starttime: %s and endtime: %s. This can happen if the request has not been split appropriately across Rules Intervals",
							startTime, endTime));
		}
		Map<List<Object>, IRule> ruleMap = entry.getValue();
		// RulesUtility.getKey builds the key from the converted input values. A missing rule gives
		// null, which getOutputValues turns into unknown-entity values.
		List<Object> key = RulesUtility.getKey(ruleClass_, inputValues);
		Object rule = ruleMap.get(key);

		logger.debug("Got rule {} for input values {} with startTime {} and endTime {}", rule, inputValues, startTime,
				endTime);
		return (R) rule;
	}

	/**
	 * Synchronized, with a re-check inside, so that concurrent first lookups for the same class
	 * run the database queries only once.
	 */
	private static synchronized <R extends IRule> Map<Class, Map<Interval, Map<List<Object>, IRule>>> buildCache(
			Class<R> ruleClass_) {

		// doublecheck
		if (!Utility.isNullOrEmpty(cache.get(ruleClass_))) {
			return cache;
		}

		Map<Interval, Map<List<Object>, IRule>> intervalRuleMap = Maps.newHashMap();

		// Passing null filters makes the change points cover every rule of the class.
		Collection<Integer> changeTimestamps = getChangeTimestamp(ruleClass_, 0, Integer.MAX_VALUE, null);
		// The intervals tile the timeline without gaps. For change points 100 and 250 they are
		// (0,100), (100,250) and (250,MAX_VALUE), and neighbouring intervals share their boundary
		// value.
		int startTime = 0;
		for (Integer timestamp : changeTimestamps) {
			int endTime = timestamp;
			Interval interval = new Interval(startTime, endTime);
			intervalRuleMap.put(interval, new HashMap<List<Object>, IRule>());
			startTime = endTime;
		}
		// Add this last interval because after the last change timestamp there will be one more interval from last
		// change timestamp to Integer.MAX_VALUE
		int endTime = Integer.MAX_VALUE;
		Interval interval = new Interval(startTime, endTime);
		intervalRuleMap.put(interval, new HashMap<List<Object>, IRule>());

		// create the cache
		Session session = SessionFactory.getInstance(SessionContext.DISTRIBUTED).getSession();
		session.beginTransaction();

		try {
			Criteria criteria = session.createCriteria(ruleClass_);
			// Loads every row of the class, including rows that have already ended, so that
			// historical time ranges can be looked up too.
			List<R> rules = criteria.list();
			TimeGranularity timeGranularity = TimeGranularity.getTimeGranularity(RubixProperties.RuleTimeGranularity
					.getLongValue());

			for (R rule : rules) {
				List<Object> ruleKey = rule.key();
				// Rule times are rounded the same way as the change points, so the rounded bounds
				// line up with interval edges. For example, a rule from 100 to MAX_VALUE lands in
				// (100,250) and (250,MAX_VALUE).
				List<Entry<Interval, Map<List<Object>, IRule>>> ruleMapEntries = findRuleMapEntries(intervalRuleMap,
						Utility.ceiling(rule.getStartTime(), timeGranularity),
						Utility.ceiling(rule.getEndTime(), timeGranularity));
				for (Entry<Interval, Map<List<Object>, IRule>> entry : ruleMapEntries) {
					// A later rule with the same key in the same interval replaces the earlier
					// one. getOverlappingRules is what prevents such overlaps from being stored.
					entry.getValue().put(ruleKey, rule);
				}
			}

			session.getTransaction().commit();
		} finally {
			DatabaseUtil.rollbackIfStillOpen(session);
		}
		// The class entry is published only after all intervals are filled, so readers never see a
		// half-built map for the class.
		cache.put(ruleClass_, intervalRuleMap);
		return cache;
	}

	public synchronized static void clearCache() {
		// Assigns a new map instead of clearing the old one, so a lookup already holding the
		// previous map can finish against it.
		cache = new ConcurrentHashMap<Class, Map<Interval, Map<List<Object>, IRule>>>();
	}

	/**
	 * clear cache on all rubix nodes
	 */
	private static void clearCacheOnAllNodes() {
		// Submits a RulesInvalidatorTask to every node through RubixDistribution. Every write
		// method calls this after its transaction.
		RubixDistribution.getInstance().submitEverywhere(new RulesInvalidatorTask());
	}

	/**
	 * returns the intervals lying within [startTime, endTime]; none if both
	 * times are equal
	 */
	private static <R extends IRule> List<Entry<Interval, Map<List<Object>, IRule>>> findRuleMapEntries(
			Map<Interval, Map<List<Object>, IRule>> intervalRuleMap, int startTime, int endTime) {
		// An interval is selected when it lies entirely inside [startTime, endTime]. This works
		// because the bounds are themselves change points.
		List<Entry<Interval, Map<List<Object>, IRule>>> entries = new ArrayList<Entry<Interval, Map<List<Object>, IRule>>>();

		// A rule whose rounded start equals its rounded end covers no interval and is simply left
		// out of the cache.
		if (startTime == endTime) {
			return entries;
		}

		for (Entry<Interval, Map<List<Object>, IRule>> currentEntry : intervalRuleMap.entrySet()) {
			// this is of the form [startTime, endTime]
			Interval currentInterval = currentEntry.getKey();

			if (currentInterval.getStartTime() >= startTime && currentInterval.getEndTime() <= endTime) {
				entries.add(currentEntry);
			}
		}

		if (Utility.isNullOrEmpty(entries)) {
			// A rule with differing bounds should always cover at least one interval. Reaching
			// this throw aborts the whole cache build for the class.
			throw new IllegalStateException(String.format(
					"Could not find a Interval for rule with starttime: %s and endtime: %s.", startTime, endTime));
		}

		return entries;
	}

	private static <R extends IRule> Entry<Interval, Map<List<Object>, IRule>> findEntry(
			Map<Class, Map<Interval, Map<List<Object>, IRule>>> cache, Class<R> ruleClass_, int startTime, int endTime) {
		// Takes the first interval, in HashMap iteration order, whose bounds enclose the requested
		// range.
		for (Entry<Interval, Map<List<Object>, IRule>> currentEntry : cache.get(ruleClass_).entrySet()) {
			// this is of the form [startTime, endTime]
			Interval currentInterval = currentEntry.getKey();
			if (currentInterval.getStartTime() <= startTime && currentInterval.getEndTime() >= endTime) {
				return currentEntry;
			}
		}
		return null;
	}

	public static <R extends IRule> R getRule(Class<R> ruleClass_, Map<IRelationalDimension, Object> inputValues,
			int startTime, int endTime) {
		// Input values go through convertFrom before the key is built, because the cached rules
		// hold the stored values.
		return getRuleFromCache(ruleClass_, applyInputConverter(inputValues), startTime, endTime);
	}

	private static Map<IRelationalDimension, Object> applyInputConverter(
			Map<IRelationalDimension, Object> inputValues) {
		// Converted values go into a new map, so the caller's map is left unchanged.
		Map<IRelationalDimension, Object> convertedValues = Maps.newHashMap();
		for (Map.Entry<IRelationalDimension, Object> entry : inputValues.entrySet()) {
			IRelationalDimension rDimension = entry.getKey();
			IDimensionValueTransformer converter = rDimension.getConverter();
			Object relationalValue = entry.getValue();
			if (converter != null) {
				relationalValue = converter.convertFrom(relationalValue);
			}

			convertedValues.put(rDimension, relationalValue);
		}
		return convertedValues;
	}

	/**
	 * validates that there are no overlapping rules in in the DB and also that
	 * the input and output dimension values are present in IdNameMap
	 * 
	 * @param r
	 * @throws RulesException
	 */
	private static <R extends IRule> void validateRule(Class<R> ruleClass_, R r) {

		// The name/id check runs first. A rule that uses an unknown value is rejected without
		// querying for overlaps.
		if (!validateNameIdMapping(ruleClass_, r)) {
			throw new RulesException(RulesExceptionConstants.DIMENSION_VALUE_NOT_FOUND.toString(), null);
		}

		List<R> overlappingRules = getOverlappingRules(ruleClass_, r);
		if (overlappingRules.size() != 0) {
			// The overlapping rows are attached to the exception so that callers can report which
			// rules clash.
			throw new RulesException(RulesExceptionConstants.OVERLAPPING_RULES_EXIST.toString(), overlappingRules);
		}
	}

	/**
	 * constructs a rule object and then delegates to the other method
	 * 
	 * @param ruleClass
	 * @param ruleValues
	 * @param startTime
	 * @param endTime
	 */
	public static <R extends IRule> void validateRule(Class<R> ruleClass, Map<IRelationalDimension, Object> ruleValues,
			int startTime, int endTime) {
		// Missing start or end times get the same defaults that createRule would apply, so the
		// validation result matches what createRule would check.
		R ruleObject = createRuleObject(ruleClass, ruleValues, startTime, endTime);
		validateRule(ruleClass, ruleObject);
	}

	/**
	 * check for those rules's startTime is < argurments endTime and those
	 * rules's endTime is > arguments startTime
	 * 
	 * @param ruleClass_
	 * @param r
	 * @return
	 */
	protected static <R extends IRule> List<R> getOverlappingRules(Class<R> ruleClass_, R r) {
		Session session = SessionFactory.getInstance(SessionContext.DISTRIBUTED).getSession();
		session.beginTransaction();

		try {
			Criteria criteria = session.createCriteria(ruleClass_);
			// Only input dimensions take part in the match. Output values play no role in whether
			// two rules clash.
			for (IRelationalDimension rDim : r.inputDimensions()) {
				criteria.add(Restrictions.eq(rDim.getName(), r.inputValues().get(rDim)));
			}

			criteria.add(Restrictions.and(Restrictions.lt("startTime", r.getEndTime()),
					Restrictions.gt("endTime", r.getStartTime())));

			List<R> results = criteria.list();
			session.getTransaction().commit();
			return results;
		} finally {
			DatabaseUtil.rollbackIfStillOpen(session);
		}
	}

	/**
	 * Returns false as soon as any input or output value converts (convertTo) to the dimension's
	 * unknown entity id. Dimensions without a converter are skipped.
	 */
	private static <R extends IRule> boolean validateNameIdMapping(Class<R> ruleClass_, R r) {
		for (IRelationalDimension rDim : r.inputDimensions()) {

			IUnknownEntity unknownEntity = null;
			try {
				// If getUnknownEntity throws, the exception is swallowed and unknownEntity stays
				// null, so that dimension is not checked.
				unknownEntity = rDim.getUnknownEntity();
			} catch (Exception e) {

			}
			if (rDim.getConverter() != null && unknownEntity != null) {
				if (rDim.getConverter().convertTo(r.inputValues().get(rDim)).equals(unknownEntity.getId())) {
					return false;
				}
			}
		}

		for (IRelationalDimension rDim : r.outputDimensions()) {
			IUnknownEntity unknownEntity = null;
			try {
				unknownEntity = rDim.getUnknownEntity();
			} catch (Exception e) {
			}
			if (rDim.getConverter() != null && unknownEntity != null) {
				if (rDim.getConverter().convertTo(r.outputValues().get(rDim)).equals(unknownEntity.getId())) {
					return false;
				}
			}
		}
		return true;
	}

	public static <R extends IRule> void invalidateRule(Class<R> ruleClass_, int ruleId) {
		// Passing INVALID_END_TIME makes the overload end the rule at the start of the next day.
		invalidateRule(ruleClass_, ruleId, INVALID_END_TIME);
	}

	/*
	 * TODO: add this method to IRulesService
	 */
	public static <R extends IRule> void invalidateRule(Class<R> ruleClass_, int ruleId, int endTime) {
		// if endTime is not set, default it to getStartTimeOfNextDay
		if (endTime == INVALID_END_TIME) {
			// The long timestamp is cast to int, matching the int time columns.
			endTime = (int) Utility.getStartTimeOfNextDay();
		}

		Session session = SessionFactory.getInstance(SessionContext.DISTRIBUTED).getSession();
		session.beginTransaction();

		try {
			Criteria criteria = session.createCriteria(ruleClass_);
			criteria.add(Restrictions.eq("id", ruleId));
			// Only the current version of the rule is ended. If the rule has already ended,
			// nothing changes, but the commit and the cache invalidation still run.
			criteria.add(Restrictions.eq("endTime", Integer.MAX_VALUE));

			List ruleList = criteria.list();
			if (!Utility.isNullOrEmpty(ruleList)) {
				R rule = (R) ruleList.get(0);
				rule.setEndTime(endTime);
				session.saveOrUpdate(rule);
			}
			session.getTransaction().commit();
		} finally {
			DatabaseUtil.rollbackIfStillOpen(session);
		}

		// clear cache
		clearCacheOnAllNodes();
	}

	/**
	 * 
	 * @param valuesMap
	 *            dimension Vs dimension value
	 */
	public static <R extends IRule> void invalidateRule(Class<R> ruleClass_, Map<IRelationalDimension, Object> valuesMap) {
		// Passing INVALID_END_TIME makes the overload end the rule at the start of the next day.
		invalidateRule(ruleClass_, valuesMap, INVALID_END_TIME);
	}

	/**
	 * invalidate a rule by modifying the end_time to provided value
	 */
	/*
	 * TODO: add this method to IRulesService
	 */
	public static <R extends IRule> void invalidateRule(Class<R> ruleClass_,
			Map<IRelationalDimension, Object> valuesMap, int endTime) {
		// if endTime is not set, default it to getStartTimeOfNextDay
		if (endTime == INVALID_END_TIME) {
			endTime = (int) Utility.getStartTimeOfNextDay();
		}

		Session session = SessionFactory.getInstance(SessionContext.DISTRIBUTED).getSession();
		session.beginTransaction();

		try {
			// valuesMap keys are used as property names, so the match can be partial. It must
			// identify exactly one current rule.
			Criteria criteria = session.createCriteria(ruleClass_);
			for (Entry<IRelationalDimension, Object> entry : valuesMap.entrySet()) {
				criteria.add(Restrictions.eq(entry.getKey().getName(), entry.getValue()));
			}

			criteria.add(Restrictions.eq("endTime", Integer.MAX_VALUE));
			List ruleList = criteria.list();
			if (!Utility.isNullOrEmpty(ruleList)) {
				if (ruleList.size() > 1) {
					// Thrown before the commit, so nothing is ended, and the cache invalidation
					// below is skipped.
					throw new IllegalStateException(String.format(
							"Got more than 1 row while invalidating using valuesMap: %s", valuesMap));
				}
				R rule = (R) ruleList.get(0);
				rule.setEndTime(endTime);
				session.saveOrUpdate(rule);
			}
			session.getTransaction().commit();
		} finally {
			DatabaseUtil.rollbackIfStillOpen(session);
		}

		// clear cache
		clearCacheOnAllNodes();
	}

	/**
	 * this method sets the endTime of the rule to utility.getStartTimeOfNextDay
	 * 
	 * @param ruleClass_
	 * @param relationalDimension
	 * @param dimensionValue
	 */
	public static <R extends IRule> void invalidateAllRules(Class<R> ruleClass_, String relationalDimension,
			Object dimensionValue) {

		// relationalDimension is a Hibernate property name, not a dimension object. Every current
		// rule with that value is ended.
		Session session = SessionFactory.getInstance(SessionContext.DISTRIBUTED).getSession();
		session.beginTransaction();

		try {
			Criteria criteria = session.createCriteria(ruleClass_);
			criteria.add(Restrictions.eq("endTime", Integer.MAX_VALUE));
			criteria.add(Restrictions.eq(relationalDimension, dimensionValue));

			List<R> rules = criteria.list();
			if (!Utility.isNullOrEmpty(rules)) {
				for (R rule : rules) {
					// Utility.getStartTimeOfNextDay is called once for each rule.
					rule.setEndTime((int) Utility.getStartTimeOfNextDay());
					session.saveOrUpdate(rule);
				}
			}

			session.getTransaction().commit();
		} finally {
			DatabaseUtil.rollbackIfStillOpen(session);
		}

		// clear cache
		clearCacheOnAllNodes();
	}

	/**
	 * constructs a rule object using reflection and then persists it in the
	 * DB. sets the startTime to utility.getStartTimeOfNextDay and endTime to
	 * Integer.MAX_VALUE if not specified in the arguments
	 * 
	 * @param ruleClass
	 * @param ruleValues
	 */
	public static <R extends IRule> void createRule(Class<R> ruleClass, Map<IRelationalDimension, Object> ruleValues,
			int startTime, int endTime) {
		// The object is validated before the save transaction opens. A RulesException from
		// validation means nothing is written and no invalidation is sent.
		R ruleObject = createRuleObject(ruleClass, ruleValues, startTime, endTime);
		validateRule(ruleClass, ruleObject);

		Session session = SessionFactory.getInstance(SessionContext.DISTRIBUTED).getSession();
		session.beginTransaction();

		try {
			session.save(ruleObject);
			session.getTransaction().commit();
		} finally {
			DatabaseUtil.rollbackIfStillOpen(session);
		}

		// clear cache
		clearCacheOnAllNodes();
	}

	public static <R extends IRule> List<IRelationalDimension> getInputDimensions(Class<R> ruleClass) {
		return invokeMethodOnRuleClass(ruleClass, "inputDimensions");
	}

	public static <R extends IRule> List<IRelationalDimension> getOutputDimensions(Class<R> ruleClass) {
		return invokeMethodOnRuleClass(ruleClass, "outputDimensions");
	}

	/**
	 * The rule class needs a public no-argument constructor. The method is called on a new
	 * instance, and any reflection failure is rethrown as RuntimeException.
	 */
	private static <R extends IRule> List<IRelationalDimension> invokeMethodOnRuleClass(Class<R> ruleClass_,
			String methodName) {
		try {
			Method method = ruleClass_.getMethod(methodName);
			R instance = ruleClass_.newInstance();
			return (List<IRelationalDimension>) method.invoke(instance);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * constructs a rule object from the provided map using reflection and
	 * returns it
	 * 
	 * @param ruleClass_
	 * @param ruleValues
	 * @param startTime
	 * @param endTime
	 * @return
	 */
	private static <R extends IRule> R createRuleObject(Class<R> ruleClass_,
			Map<IRelationalDimension, Object> ruleValues, int startTime, int endTime) {
		R ruleObject = null;
		try {
			ruleObject = ruleClass_.newInstance();
			// TODO: add check on whether output value are provided too or not. Since we do not allow
			// caller to set output, we should ignore it
			for (Entry<IRelationalDimension, Object> ruleValue : ruleValues.entrySet()) {
				IRelationalDimension rDimension = ruleValue.getKey();
				// Each dimension needs a public setter named "set" plus the dimension name, taking
				// exactly the dimension's getType class.
				Method method = ruleClass_.getMethod("set" + rDimension.getName(), rDimension.getType());
				method.invoke(ruleObject, ruleValue.getValue());
			}

			// set startTime
			int sTime = startTime;
			// A start of -1 or lower becomes the start of the next day. A start of 0 is kept as
			// given.
			if (sTime <= INVALID_START_TIME) {
				sTime = (int) Utility.getStartTimeOfNextDay();
			}

			// set endTime
			int eTime = endTime;
			if (eTime <= INVALID_END_TIME) {
				// An end of -1 or lower makes the rule open-ended, which is the current-rule
				// marker used by search and the invalidateRule methods.
				eTime = Integer.MAX_VALUE;
			}

			ruleObject.setStartTime(sTime);
			ruleObject.setEndTime(eTime);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return ruleObject;
	}
}
