package com.welmerix.rubix.configuration;

import static org.junit.Assert.assertEquals;

import insta.server.InstaServer;
import insta.server.TestInsta;

import netreflex.messages.StringNameType;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Ids and names of a mapping type through Insta's mapping calls, as the converters ask for them.
 */
public class IDNameBiMapInstaTest {

	private static InstaServer server;

	@BeforeClass
	public static void startInsta() throws Exception {
		server = TestInsta.start(TestInsta.DATA_FILE);
	}

	@AfterClass
	public static void stopInsta() {
		server.stop();
	}

	@Test
	public void idsAndNamesRoundTripThroughInsta() throws Exception {
		IDNameBiMap map = IDNameBiMap.getInstance();
		assertEquals(2, map.getID(StringNameType.SNT_SERVICE_ACCOUNT, "globex"));
		assertEquals("initech", map.getName(StringNameType.SNT_SERVICE_ACCOUNT, 3));
		// a name Insta does not know yet gets the next id, and that id gives the name back
		int id = map.getID(StringNameType.SNT_SERVICE_ACCOUNT, "hooli");
		assertEquals(4, id);
		assertEquals("hooli", map.getName(StringNameType.SNT_SERVICE_ACCOUNT, id));
	}
}
