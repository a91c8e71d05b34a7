/*
 * Runs TimeBasedRuleServiceUtility against the started program, with RegionRule mapped into a
 * Hibernate configuration built from the distributed context's resource. mapTestRule builds that
 * factory and swaps it into the program's distributed SessionFactory through its private
 * sessionFactory field. unmapTestRule puts the program's own factory back. The tests create rules
 * by name, search them by region, read their outputs by id, invalidate them and check which
 * creations are refused. Every name ends in RUN, so rules left by earlier runs at the same START
 * never match this run's regions.
 */
package com.welmerix.rubix.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welmerix.rubix.ProgramUnderTest;
import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.configuration.RubixProperties;
import com.welmerix.rubix.core.IRelationalDimension;
import com.welmerix.rubix.hibernate.SessionContext;
import com.welmerix.rubix.hibernate.SessionFactory;
import com.welmerix.rubix.rules.RegionRule.Dimension;
import com.welmerix.rubix.search.RulesSearchRequest;
import com.welmerix.rubix.search.SearchCriteria;
import com.welmerix.rubix.search.SearchCriterion;
import com.welmerix.rubix.util.Utility;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.cfg.Configuration;
import org.hibernate.tool.hbm2ddl.SchemaUpdate;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules of the running program, kept in its distributed database. The application has no rule of
 * its own, so the tests map theirs (RegionRule) in a Hibernate configuration of their own: the
 * program's distributed one plus that entity, serving the program's SessionFactory while they run.
 */
public class TimeBasedRuleServiceUtilityTest {

	/** An hour boundary long past; rules of earlier runs have other regions, so they never overlap. */
	private static final int START = 1699999200;

	/**
	 * Current milliseconds in base 36, unique per run; it is appended to each region and pop name.
	 */
	private static final String RUN = Long.toString(System.currentTimeMillis(), 36);

	/**
	 * The private field of the program's SessionFactory wrapper, opened once here and used again
	 * to restore the program's factory.
	 */
	private static Field factoryField;
	/**
	 * The program's own factory, kept for unmapTestRule; it stays null until the swap succeeds.
	 */
	private static org.hibernate.SessionFactory programFactory;
	private static org.hibernate.SessionFactory testFactory;

	@BeforeClass
	public static void mapTestRule() throws Exception {
		// The program must be running before its distributed SessionFactory instance is fetched
		// below.
		ProgramUnderTest.start();
		Configuration configuration = new Configuration().configure(SessionContext.DISTRIBUTED.getConfigResource());
		// Builds the mappings from the config resource so that getClassMapping can tell whether
		// IdNameMap is already mapped; otherwise it would be added a second time.
		configuration.buildMappings();
		if (configuration.getClassMapping(IdNameMap.class.getName()) == null) {
			configuration.addAnnotatedClass(IdNameMap.class);
		}
		configuration.addAnnotatedClass(RegionRule.class);
		// A separate configuration with the same connection properties but only RegionRule, so
		// SchemaUpdate creates or alters only the rule table. With execute(false, true) the script
		// is not printed but is run against the database, and haltOnError turns a failed statement
		// into an exception rather than a log line.
		SchemaUpdate ruleTable = new SchemaUpdate(new Configuration().addProperties(configuration.getProperties()).addAnnotatedClass(RegionRule.class));
		ruleTable.setHaltOnError(true);
		ruleTable.execute(false, true);
		testFactory = configuration.buildSessionFactory();
		factoryField = SessionFactory.class.getDeclaredField("sessionFactory");
		factoryField.setAccessible(true);
		SessionFactory distributed = SessionFactory.getInstance(SessionContext.DISTRIBUTED);
		programFactory = (org.hibernate.SessionFactory) factoryField.get(distributed);
		// From here on, the program's distributed sessions come from testFactory, which knows
		// RegionRule.
		factoryField.set(distributed, testFactory);
	}

	@AfterClass
	public static void unmapTestRule() throws Exception {
		// When setup failed before the swap, programFactory is null and nothing is restored or
		// closed.
		if (programFactory != null) {
			factoryField.set(SessionFactory.getInstance(SessionContext.DISTRIBUTED), programFactory);
			// Closed only after the program's factory is back in place, so the program never holds
			// a closed factory.
			testFactory.close();
		}
	}

	@Test
	public void createSearchReadAndInvalidateARule() throws Exception {
		String region = "north-" + RUN;
		// The returned ids are what outputs gives and takes, since clients work in ids while the
		// rule stores names.
		int regionId = TimeBasedRuleServiceUtility.addRelationalDimension(Dimension.Region, region, -1);
		int popId = TimeBasedRuleServiceUtility.addRelationalDimension(Dimension.Pop, "pop-" + RUN, -1);

		// An INVALID_END_TIME end is read back below as Integer.MAX_VALUE, an open-ended rule.
		TimeBasedRuleServiceUtility.createRule(RegionRule.class, values(region, "pop-" + RUN), START, TimeBasedRuleServiceUtility.INVALID_END_TIME);

		List<IRule> found = searchRegion(region);
		assertEquals(1, found.size());
		IRule rule = found.get(0);
		assertEquals(START, rule.getStartTime());
		assertEquals(Integer.MAX_VALUE, rule.getEndTime());
		// clients give and get ids
		assertEquals(Collections.singletonMap(Dimension.Pop, popId), outputs(regionId, START));

		// After invalidation the search over START..MAX_VALUE finds nothing, yet the region still
		// resolves to popId at START.
		TimeBasedRuleServiceUtility.invalidateRule(RegionRule.class, rule.getId());

		assertTrue(searchRegion(region).isEmpty());
		// from its end (the next day) on, the region has no pop once the cluster-wide invalidation
		// has cleared this node's rule cache
		int afterEnd = Utility.ceiling((int) Utility.getStartTimeOfNextDay(),
				TimeGranularity.getTimeGranularity(RubixProperties.RuleTimeGranularity.getLongValue()));
		// Polls every 100 ms for up to 10 s, because this node's rule cache is cleared
		// asynchronously; the assert after the loop reports the last answer.
		long deadline = System.currentTimeMillis() + 10000;
		while (!Collections.singletonMap(Dimension.Pop, RegionRule.UNKNOWN.getId()).equals(outputs(regionId, afterEnd))
				&& System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
		}
		assertEquals(Collections.singletonMap(Dimension.Pop, RegionRule.UNKNOWN.getId()), outputs(regionId, afterEnd));
		// Time before the rule's end still resolves to the original pop.
		assertEquals(Collections.singletonMap(Dimension.Pop, popId), outputs(regionId, START));
	}

	@Test
	public void createRuleRefusesOverlapsAndValuesMissingFromIdNameMap() {
		String region = "south-" + RUN;
		TimeBasedRuleServiceUtility.addRelationalDimension(Dimension.Region, region, -1);
		TimeBasedRuleServiceUtility.addRelationalDimension(Dimension.Pop, "edge-" + RUN, -1);
		TimeBasedRuleServiceUtility.createRule(RegionRule.class, values(region, "edge-" + RUN), START, TimeBasedRuleServiceUtility.INVALID_END_TIME);

		try {
			// Starts one hour after the first rule, which is open-ended, so the two overlap; the
			// exception names that single rule.
			TimeBasedRuleServiceUtility.createRule(RegionRule.class, values(region, "edge-" + RUN), START + 3600, TimeBasedRuleServiceUtility.INVALID_END_TIME);
			fail("overlapping rule created");
		} catch (RulesException e) {
			assertEquals(RulesExceptionConstants.OVERLAPPING_RULES_EXIST.toString(), e.getCode());
			assertEquals(1, e.getRules().size());
		}
		try {
			// This region was never added through addRelationalDimension, so its name has no id.
			TimeBasedRuleServiceUtility.createRule(RegionRule.class, values("west-" + RUN, "edge-" + RUN), START, TimeBasedRuleServiceUtility.INVALID_END_TIME);
			fail("rule with a region missing from IdNameMap created");
		} catch (RulesException e) {
			assertEquals(RulesExceptionConstants.DIMENSION_VALUE_NOT_FOUND.toString(), e.getCode());
		}
		// Neither refused creation stored a rule.
		assertEquals(1, searchRegion(region).size());
		assertTrue(searchRegion("west-" + RUN).isEmpty());
	}

	/**
	 * Values are given by name; createRule turns them into the stored names.
	 */
	private static Map<IRelationalDimension, Object> values(String region, String pop) {
		Map<IRelationalDimension, Object> values = new HashMap<IRelationalDimension, Object>();
		values.put(Dimension.Region, region);
		values.put(Dimension.Pop, pop);
		return values;
	}

	private static List<IRule> searchRegion(String region) {
		SearchCriteria criteria = new SearchCriteria();
		criteria.addCriteria(new SearchCriterion(Dimension.Region.getName(), "EQUAL", region));
		// Window from START to Integer.MAX_VALUE, which covers every rule of this run.
		return TimeBasedRuleServiceUtility.search(RegionRule.class, new RulesSearchRequest(criteria, null, null), START, Integer.MAX_VALUE);
	}

	/**
	 * Resolves the region id over the hour starting at from; the result maps Pop to its id, or to
	 * UNKNOWN's -1 when no rule applies.
	 */
	private static Map<IRelationalDimension, Object> outputs(int regionId, int from) {
		return TimeBasedRuleServiceUtility.getOutputValues(RegionRule.class,
				Collections.<IRelationalDimension, Object> singletonMap(Dimension.Region, regionId), from, from + 3600);
	}
}
