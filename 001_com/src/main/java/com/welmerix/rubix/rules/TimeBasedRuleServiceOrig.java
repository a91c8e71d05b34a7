/*
 * Stores and looks up time-bounded rules of one Hibernate-mapped rule class; each rule maps input
 * dimension values to output values over a range from startTime to endTime. A rule whose endTime
 * is Integer.MAX_VALUE counts as current: createRule saves new rules that way, starting at the
 * next day, and the invalidate methods close current rules by moving endTime to the start of the
 * next day. Each database method opens a session from the DISTRIBUTED factory, begins a
 * transaction, and passes the session to DatabaseUtil.rollbackIfStillOpen in a finally block.
 * getChangeTimestamp gives the times at which a request range can be split so that getRule finds
 * at most one rule per piece.
 */
package com.welmerix.rubix.rules;

import com.google.inject.internal.Lists;
import com.welmerix.rubix.core.IRelationalDimension;
import com.welmerix.rubix.hibernate.SessionContext;
import com.welmerix.rubix.hibernate.SessionFactory;
import com.welmerix.rubix.query.IDimensionValueTransformer;
import com.welmerix.rubix.search.DatabaseUtil;
import com.welmerix.rubix.search.Operator;
import com.welmerix.rubix.search.RulesSearchRequest;
import com.welmerix.rubix.search.SearchCriteria;
import com.welmerix.rubix.search.SearchCriterion;
import com.welmerix.rubix.search.SortOrder;
import com.welmerix.rubix.util.Utility;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

public class TimeBasedRuleServiceOrig<R extends IRule> {
	
    public Class<R> getRuleClass_() {
		return ruleClass_;
	}

	/**
	 * Entity class used both as the criteria root for every query and, through reflection, to
	 * build instances, so the reflective paths need a public no-argument constructor on it.
	 */
	private Class<R> ruleClass_;
    
    public TimeBasedRuleServiceOrig(Class<R> ruleClass) {
    	ruleClass_ = ruleClass;
    }
	 
	/**
	 * Builds one Criteria on the rule class; every restriction added to it is ANDed with the
	 * current-rule filter.
	 */
	public List<IRule> search(RulesSearchRequest searchRequest, int startTime, int endTime) {
		SearchCriteria searchCriteria = searchRequest.getSearchCriteria();
		Session session = SessionFactory.getInstance(SessionContext.DISTRIBUTED).getSession();
        session.beginTransaction();
        try {
	        Criteria criteria = session.createCriteria(this.ruleClass_);
	        criteria.add(Restrictions.eq("endTime", Integer.MAX_VALUE));//getting only current rules by default
	        if (searchCriteria != null) {
	            // Copies the criteria into a new list before iterating over them.
	            List<SearchCriterion> searchCriterions = (List<SearchCriterion>) Lists.newArrayList(searchCriteria.getCriteria());
	            for (SearchCriterion searchCriterion : searchCriterions) {
	                // The criterion's operator name picks an Operator whose converter turns the
	                // criterion into a Hibernate Criterion.
	                criteria.add((Criterion) Operator.valueOf(searchCriterion.getOperator()).getCriteriaConverter().apply(searchCriterion));
	            }
	            SortOrder sortOrder = searchCriteria.getSortOrder();
	            if (sortOrder != null) {
	                // At most one sort order is applied, converted by that order's own Hibernate
	                // converter.
	                criteria.addOrder((Order) sortOrder.getSortOrder().hibernateOrderConverter.apply(sortOrder));
	            }
	        }
	        // Nothing is committed here; the finally block hands the session to
	        // rollbackIfStillOpen whether the list returned or threw.
	        return criteria.list();
        }
        finally {
        	DatabaseUtil.<R>rollbackIfStillOpen(session);
        }
	}

	//returns a list of timestamps within start and end time at which some rule was added or removed. this list can be used to break the request in many sub requests
    public Collection<Integer> getChangeTimestamp(int startTime, int endTime, Map<IRelationalDimension, Object> outputFilters) {
    	
    	List<Integer> startTimes = getDistinctTimestampsForField(startTime, endTime, outputFilters, "startTime");
    	List<Integer> endTimes = getDistinctTimestampsForField(startTime, endTime, outputFilters, "endTime");
    	// allTimes is the same list object as startTimes, so the returned startTimes holds both
    	// fields' timestamps, sorted together; a time that is both a start and an end appears
    	// twice.
    	List<Integer> allTimes = startTimes;
    	allTimes.addAll(endTimes);
    	Collections.sort(allTimes);
    	
    	return startTimes;
    }
    
    private List<Integer> getDistinctTimestampsForField(int startTime, int endTime, Map<IRelationalDimension, Object> outputFilters, String fieldName) {
		Session session = SessionFactory.getInstance(SessionContext.DISTRIBUTED).getSession();
        session.beginTransaction();
        try {
        	Criteria criteria = session.createCriteria(this.ruleClass_);
        	if (outputFilters != null) {
        		for (Entry<IRelationalDimension, Object> entry : outputFilters.entrySet())
        			criteria.add(Restrictions.eq(entry.getKey().getName(), entry.getValue()));
        	}
        	// Both bounds are strict and the values are distinct and ascending; with startTime 100
        	// and endTime 200, rules starting or ending exactly at 100 or 200 are not reported.
        	criteria.add(Restrictions.and(Restrictions.lt(fieldName, endTime), Restrictions.gt(fieldName, startTime))).setProjection( Projections.distinct( Projections.property(fieldName) ) ).addOrder(Order.asc(fieldName));     	
            List<Integer> endTimes =  criteria.list();
            session.getTransaction().commit();
            
        	return endTimes;
        }
        finally {
        	DatabaseUtil.<R>rollbackIfStillOpen(session);
        }
    }

	//returns the dimensionValues for given input dimensionValues. if no rule exists, then every output dimension gets its unknown entity name
	public Map<IRelationalDimension, Object> getOutputValues(Map<IRelationalDimension, Object> inputValues, int startTime, int endTime) {
		// getRule throws IllegalStateException when more than one rule matches, and that
		// propagates from here.
		R rule = getRule(inputValues, startTime, endTime);
		Map<IRelationalDimension, Object> dimensionValues;
		if (rule == null) {
			dimensionValues = new HashMap<IRelationalDimension, Object>();
			for (IRelationalDimension rDim : getOutputDimensions()) {
				// Without a rule, each output dimension of the rule class gets the name of its
				// unknown entity, so the map always has an entry for every output dimension.
				dimensionValues.put(rDim, rDim.getUnknownEntity().getName());
			}
		}
		else {
			dimensionValues = rule.outputValues();
		}
		// Converters run on both branches, so unknown-entity names also pass through each
		// dimension's convertTo.
		applyConverter(dimensionValues);

		return dimensionValues;
	}
	
	private void applyConverter(Map<IRelationalDimension, Object> dimensionValues) {
		for (Entry<IRelationalDimension, Object> entry : dimensionValues.entrySet()) {
			IDimensionValueTransformer converter = entry.getKey().getConverter();
			if (converter != null) {
				// Replaces the value of a key already in the map while iterating over its entries.
				dimensionValues.put(entry.getKey(), converter.convertTo(entry.getValue()));
			}
		}
	}

	//returns the rule which is applicable for given inputValues set and startTime and endTime. returns null if no rule exists for the given set.
	public R getRule(Map<IRelationalDimension, Object> inputValues, int startTime, int endTime)
	{
		DetachedCriteria detachedCriteria= DetachedCriteria.forClass(this.ruleClass_);
        for (Entry<IRelationalDimension, Object> entry : inputValues.entrySet()) {
        	IRelationalDimension rDimension = entry.getKey();
        	IDimensionValueTransformer converter = rDimension.getConverter();
        	Object relationalValue = entry.getValue();
        	if (converter != null) {
        		// Incoming values are turned back into their stored form with convertFrom, the
        		// reverse of convertTo in applyConverter.
        		relationalValue  = converter.convertFrom(relationalValue);
        	}

        	detachedCriteria.add(Restrictions.eq(rDimension.getName(), relationalValue));
        }
        // Picks rules whose range overlaps the request with ends excluded; for a request from 100
        // to 200, a rule from 50 to 150 matches but one from 200 to 300 does not.
        detachedCriteria.add(Restrictions.and(Restrictions.lt("startTime", endTime), Restrictions.gt("endTime", startTime)));
		
        List rules;
		Session session = SessionFactory.getInstance(SessionContext.DISTRIBUTED).getSession();
        session.beginTransaction();
        try {
			Criteria criteria = detachedCriteria.getExecutableCriteria(session);
			rules = criteria.list();
			
	        // An empty or null result means no rule applies, and the transaction is left for the
	        // finally block.
	        if (Utility.isNullOrEmpty(rules)) {
	        	return null;
	        }
	        else if (rules.size() > 1) {
	        	// Several matches mean the inputs did not pin down one rule or the range spanned a
	        	// change; getChangeTimestamp gives the points at which to split it.
	        	throw new IllegalStateException(String.format("Expected 1 rule, got %d rules. This can happen if not all input dimension values have been specified while searching for the rule or request time ranges have not been split appropriately to force only one rule per request", rules.size()));
	        }
	        R rule = (R) rules.get(0);
	        session.getTransaction().commit();
			
			return rule;
        }
        finally {
        	DatabaseUtil.<R>rollbackIfStillOpen(session);
        }
	}
	
	//returns true if the rule is valid i.e. it does not overlap with any other existing rule
	public boolean validateRule(R r){
		List results;
		Session session = SessionFactory.getInstance(SessionContext.DISTRIBUTED).getSession();
        session.beginTransaction();
        try {
			Criteria criteria = session.createCriteria(this.ruleClass_);
			// Only the rule's own input dimensions are matched, so overlap is checked only against
			// rules with the same input values.
			for (IRelationalDimension rDim : r.inputDimensions()) {
	        	criteria.add(Restrictions.eq(rDim.getName(), r.inputValues().get(rDim)));
	        }
			// This rejects r when its start or its end falls inside an existing rule's range, with
			// each range's end excluded. For example, an existing rule from 100 to 200 does not
			// block a new rule from 200 to 300.
			criteria.add(Restrictions.or(Restrictions.and(Restrictions.le("startTime", r.getStartTime()), Restrictions.gt("endTime", r.getStartTime())),
					Restrictions.and(Restrictions.lt("startTime", r.getEndTime()), Restrictions.ge("endTime", r.getEndTime()))));
			results = criteria.list();
	        session.getTransaction().commit();
	        if (results.size() != 0) {
	        	return false; //cannot create overlapping rules.
	        }
	        return true;
        }
        finally {
        	DatabaseUtil.<R>rollbackIfStillOpen(session);
        }
	}

	//mark the current rules as end so that the rule becomes invalid from next day
	public void invalidateRule(int ruleId)
	{
		List<R> rules;
		Session session = SessionFactory.getInstance(SessionContext.DISTRIBUTED).getSession();
        session.beginTransaction();
        try {
			Criteria criteria = session.createCriteria(this.ruleClass_);
			criteria.add(Restrictions.eq("id", ruleId));
			// Only a current rule with this id is closed; an already ended or unknown id leaves
			// the data unchanged but still commits.
			criteria.add(Restrictions.eq("endTime", Integer.MAX_VALUE));
			rules = criteria.list();
			if (!Utility.isNullOrEmpty(rules)) {
				R rule = rules.get(0);
				// The rule stays valid through today and stops applying at the start of the next
				// day.
				rule.setEndTime((int)Utility.getStartTimeOfNextDay());
				session.saveOrUpdate(rule);
			}
			session.getTransaction().commit();
        }
        finally {
        	DatabaseUtil.<R>rollbackIfStillOpen(session);
        }
	}
	
	/**
	 * relationalDimension is used directly as a property name of the rule class, and every current
	 * rule with that value is ended at the start of the next day.
	 */
	public void invalidateAllRules(String relationalDimension, Object dimensionValue) 
	{
		List<R> rules;
		Session session = SessionFactory.getInstance(SessionContext.DISTRIBUTED).getSession();
        session.beginTransaction();
        try {
			Criteria criteria = session.createCriteria(this.ruleClass_);
			criteria.add(Restrictions.eq("endTime", Integer.MAX_VALUE));
			criteria.add(Restrictions.eq(relationalDimension, dimensionValue));
			rules = criteria.list();
			if (!Utility.isNullOrEmpty(rules)) {
				for (R rule : rules) {
					rule.setEndTime((int)Utility.getStartTimeOfNextDay());
					session.saveOrUpdate(rule);
				}
			}
			session.getTransaction().commit();
        }
        finally {
        	DatabaseUtil.<R>rollbackIfStillOpen(session);
        }
	}

	//Creates a rule if the rule is valid else throws an IllegalStateException().
	public void createRule(Map<IRelationalDimension, Object> ruleValues)
	{
		// Validation runs in its own session and transaction, and the save then uses a separate
		// one.
		R ruleObject = createRuleObject(ruleValues);
		if (!validateRule(ruleObject)) {
			throw new IllegalStateException("The rule can not be created as it overlaps with some existing rule");
		}
		Session session = SessionFactory.getInstance(SessionContext.DISTRIBUTED).getSession();
		session.beginTransaction();
        try {
			// A rule that passed validation is always saved as current, from the next day onward.
			session.save(ruleObject);
			session.getTransaction().commit();
        }
        finally {
        	DatabaseUtil.<R>rollbackIfStillOpen(session);
        }
	}
	
	public List<IRelationalDimension> getInputDimensions() {
		return invokeMethodOnRuleClass("inputDimensions");
	}

	public List<IRelationalDimension> getOutputDimensions() {
		return invokeMethodOnRuleClass("outputDimensions");
	}

	/**
	 * Calls the named no-argument method on a fresh instance of the rule class; any reflection
	 * failure, including a missing method or constructor, is rethrown wrapped in a
	 * RuntimeException.
	 */
	private List<IRelationalDimension> invokeMethodOnRuleClass(String methodName) {
		try {
			Method method = ruleClass_.getMethod(methodName);
	        R instance = ruleClass_.newInstance();
	        return (List<IRelationalDimension>) method.invoke(instance);
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	//creates rule object using reflection by calling the setter methods
	private R createRuleObject(Map<IRelationalDimension, Object> ruleValues) {
		R ruleObject = null;
		try {
			ruleObject = ruleClass_.newInstance();
			for (Entry<IRelationalDimension, Object> ruleValue : ruleValues.entrySet()) {
				IRelationalDimension rDimension = ruleValue.getKey();
				// The setter is found as "set" plus the dimension name with the dimension's type
				// as parameter; a dimension named Region of type String needs setRegion(String).
				Method method =  ruleClass_.getMethod("set" + rDimension.getName(), rDimension.getType());
				method.invoke(ruleObject, ruleValue.getValue());
			}

			// Any start or end time present in ruleValues is overwritten here, so a new rule
			// always runs from the start of the next day with no end.
			ruleObject.setStartTime((int)Utility.getStartTimeOfNextDay());
			ruleObject.setEndTime(Integer.MAX_VALUE);
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
		return ruleObject;
	}
}
