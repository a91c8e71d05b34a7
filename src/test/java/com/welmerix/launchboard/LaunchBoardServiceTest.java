/*
 * Drives the launch board service after UmTestSupport.setUp, checking the save, list, fetch,
 * update and delete cycle of boards and flows, and that an id that is not a number is refused with
 * a wrapped error code.
 */
package com.welmerix.launchboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welmerix.launchboard.service.ILaunchBoardService;
import com.welmerix.launchboard.service.LaunchBoardServiceImpl;
import com.welmerix.launchboard.vo.StringByteArrayVO;
import com.welmerix.launchboard.vo.StringStringVO;
import com.welmerix.rubix.user.management.UmTestSupport;
import com.welmerix.rubix.user.management.exceptions.UserManagementException;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class LaunchBoardServiceTest {

	/**
	 * RUN makes the user new to this run, which the exact-list assertions on its boards and flows
	 * rely on.
	 */
	private static final String USER = "ivy" + UmTestSupport.RUN;

	private static ILaunchBoardService service;

	@BeforeClass
	public static void setUp() {
		UmTestSupport.setUp();
		service = new LaunchBoardServiceImpl();
	}

	@Test
	public void boardsAndFlowsAreSavedListedFetchedAndDeleted() {
		// Both "0" and "-1" lead to new rows here; each returned id is kept as a string, the form
		// that lookups and deletes take.
		String universal = service.saveOrUpdateBoard("0", "Overview", USER, true, new byte[] { 1 }).toString();
		String own = service.saveOrUpdateBoard("-1", "Mine", USER, false, new byte[] { 2 }).toString();
		String flow = service.saveOrUpdateFlow("0", "Daily", USER, new byte[] { 3 }).toString();

		// Only contains for universal boards, since that list is not limited to this user; the
		// user-specific lists must match exactly.
		assertTrue(keys(service.getUniversalBoardKeys()).contains(universal));
		assertEquals(Arrays.asList(own), keys(service.getUserSpecificBoardKeys(USER)));
		assertEquals("Mine", service.getUserSpecificBoardKeys(USER).get(0).getValue());
		assertEquals(Arrays.asList(flow), keys(service.getUserSpecificFlowKeys(USER)));

		// Saving under an existing id updates that row and returns the same id.
		assertEquals(Long.valueOf(own), service.saveOrUpdateBoard(own, "Mine v2", USER, false, new byte[] { 4 }));
		assertEquals("Mine v2", service.getUserSpecificBoardKeys(USER).get(0).getValue());
		StringByteArrayVO board = service.getDetailOfBoards(Collections.singletonList(own)).get(0);
		assertArrayEquals(new byte[] { 4 }, board.getValue());
		assertArrayEquals(new byte[] { 3 }, service.getDetailOfFlows(Collections.singletonList(flow)).get(0).getValue());

		service.deleteBoards(Arrays.asList(universal, own));
		service.deleteFlows(Arrays.asList(flow));
		assertTrue(service.getUserSpecificBoardKeys(USER).isEmpty());
		assertTrue(service.getUserSpecificFlowKeys(USER).isEmpty());
		// A deleted id still yields one entry, null, instead of a shorter list.
		assertNull(service.getDetailOfBoards(Collections.singletonList(own)).get(0));
	}

	@Test
	public void idsThatAreNotNumbersAreRefused() {
		try {
			// "twelve" cannot be parsed, so the service fails with GENERAL_ERROR_IN_LB_MODULE,
			// whose cause carries INVALID_VALUE_FOR_LONG.
			service.getDetailOfFlows(Arrays.asList("12", "twelve"));
			fail();
		} catch (UserManagementException e) {
			assertEquals("GENERAL_ERROR_IN_LB_MODULE", e.getCode());
			assertEquals("INVALID_VALUE_FOR_LONG", ((UserManagementException) e.getCause()).getCode());
		}
	}

	private static List<String> keys(List<StringStringVO> entries) {
		String[] keys = new String[entries.size()];
		for (int i = 0; i < keys.length; i++) {
			keys[i] = entries.get(i).getKey();
		}
		return Arrays.asList(keys);
	}
}
