/*
 * Builds a consistent hash over three members, removes the third member, then adds it back, and
 * checks how primary ownership of the segments is spread at each stage. setUp saves the five
 * cluster settings before overriding them, and tearDown restores the saved values so that other
 * tests see the settings as they were.
 */
package com.welmerix.rubix.core.distribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welmerix.rubix.configuration.RubixProperties;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.infinispan.commons.hash.MurmurHash3;
import org.infinispan.distribution.ch.ConsistentHash;
import org.infinispan.distribution.ch.DefaultConsistentHash;
import org.infinispan.remoting.transport.Address;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The cluster's segment layout as RubixDistribution's cache asks it of RubixConsistentHashFactory:
 * three configured members, two owners, twelve segments.
 */
public class ClusterTest {

	/**
	 * These are exactly the settings setUp overrides, so tearDown restores all of them and nothing
	 * else.
	 */
	private static final RubixProperties[] SETTINGS = { RubixProperties.MAX_CLUSTER_MEMBERS,
			RubixProperties.MaxClusterSize, RubixProperties.MinClusterSize, RubixProperties.NumOwners,
			RubixProperties.NumSegments };

	private final Map<RubixProperties, String> saved = new HashMap<RubixProperties, String>();

	@Before
	public void setUp() {
		for (RubixProperties setting : SETTINGS) {
			saved.put(setting, setting.getValue());
		}
		RubixProperties.MAX_CLUSTER_MEMBERS.setValue("node1;node2;node3");
		RubixProperties.MaxClusterSize.setValue("3");
		RubixProperties.MinClusterSize.setValue("2");
		RubixProperties.NumOwners.setValue("2");
		RubixProperties.NumSegments.setValue("12");
		RubixDistribution.setUseRebalancedAffinity(false);
	}

	@After
	public void tearDown() {
		for (RubixProperties setting : SETTINGS) {
			setting.setValue(saved.get(setting));
		}
	}

	@Test
	public void segmentsMoveWhenANodeLeavesAndComeBackWhenItJoins() {
		RubixConsistentHashFactory factory = new RubixConsistentHashFactory();
		List<Address> all = RubixConsistentHashFactory.createAddresses();
		Address node3 = all.get(2);

		// With 12 segments and 3 members, each member is primary for 12 / 3 = 4 segments, and the
		// two owners of every segment must be different members.
		DefaultConsistentHash full = factory.create(new MurmurHash3(), 2, 12, all);
		for (Address node : all) {
			assertEquals(4, primaryCount(full, node));
		}
		for (int segment = 0; segment < 12; segment++) {
			List<Address> owners = full.locateOwnersForSegment(segment);
			assertEquals(2, owners.size());
			assertFalse(owners.get(0).equals(owners.get(1)));
		}

		// The 4 segments whose primary was node3 are shared between the two members that remain: 4
		// + 2 = 6 each, which accounts for all 12.
		DefaultConsistentHash afterLeave = factory.updateMembers(full, all.subList(0, 2));
		assertEquals(6, primaryCount(afterLeave, all.get(0)));
		assertEquals(6, primaryCount(afterLeave, all.get(1)));
		assertFalse(afterLeave.getMembers().contains(node3));

		DefaultConsistentHash afterJoin = factory.updateMembers(afterLeave, all);
		assertEquals(4, primaryCount(afterJoin, node3));
		// getSegmentsForOwner covers both primary and backup ownership, so the rejoined node3 must
		// own at least every segment it owned before it left.
		assertTrue(afterJoin.getSegmentsForOwner(node3).containsAll(full.getSegmentsForOwner(node3)));
	}

	/**
	 * Scans every segment from 0 to getNumSegments() - 1 and counts those whose primary owner is
	 * the given node; a node that is not a member counts 0.
	 */
	private static int primaryCount(ConsistentHash ch, Address node) {
		int count = 0;
		for (int segment = 0; segment < ch.getNumSegments(); segment++) {
			if (node.equals(ch.locatePrimaryOwnerForSegment(segment))) {
				count++;
			}
		}
		return count;
	}
}
