/*
 * Checks InitDatabase against the distributed store that UmTestSupport prepares. After the first
 * run, the revision history records the last "#VER" version of each of the two scripts. A second
 * run leaves the history's row count unchanged. isValidToApply orders dotted versions by their
 * numeric parts.
 */
package com.welmerix.rubix.user.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welmerix.rubix.hibernate.SessionContext;
import com.welmerix.rubix.hibernate.SessionFactory;

import configuration.JavaCommonProperties;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;

import org.hibernate.Session;
import org.junit.BeforeClass;
import org.junit.Test;

public class InitDatabaseTest {

	@BeforeClass
	public static void setUp() {
		UmTestSupport.setUp();
	}

	@Test
	public void schemaIsCreatedOnceAndASecondRunFindsItUpToDate() throws IOException {
		// setUp already ran InitDatabase once: the history holds the scripts' last versions.
		IUMService um = UMServiceFactory.getInstance();
		String solution = JavaCommonProperties.SOLUTION_NAME.getValue();
		String cluster = JavaCommonProperties.RUBIX_CLUSTER_ID.getValue();
		assertEquals(lastVersion("hbm2ddl.rubix_files"), um.getUmPreviousRevisionVersion(SessionContext.DISTRIBUTED, solution, cluster));
		assertEquals(lastVersion("hbm2ddl.solution_files"), um.getSolutionPreviousRevisionVersion(SessionContext.DISTRIBUTED, solution, cluster));
		// Counted before the second run; an equal count afterwards shows that no script section
		// was applied again.
		long rows = historyRows();

		InitDatabase.initializeDatabaseTables(Collections.<IDML>emptyList(), SessionContext.DISTRIBUTED);

		assertEquals(rows, historyRows());
	}

	@Test
	public void versionsCompareByNumericParts() {
		// Compared as strings, "1.9" would sort after "1.10"; by number 9 < 10, so 1.10 is newer.
		// Equal versions are not applied, while 1.2.0 counts as newer than 1.2.
		assertTrue(InitDatabase.isValidToApply("1.9", "1.10"));
		assertFalse(InitDatabase.isValidToApply("1.10", "1.9"));
		assertFalse(InitDatabase.isValidToApply("1.0", "1.0"));
		assertTrue(InitDatabase.isValidToApply("1.2", "1.2.0"));
	}

	/**
	 * The version of the last "#VER" section of the script the setting names.
	 */
	private static String lastVersion(String setting) throws IOException {
		// The setting's value is a resource name, opened from the class path root.
		String script = SessionFactory.getInstance(SessionContext.DISTRIBUTED).getProperty(setting);
		BufferedReader reader = new BufferedReader(new InputStreamReader(InitDatabaseTest.class.getResourceAsStream("/" + script)));
		try {
			String version = null;
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				// Each "#VER" line overwrites the earlier match, so the last one wins: "#VER 1.3"
				// yields "1.3". With no such line the result is null.
				if (line.trim().startsWith("#VER")) {
					version = line.trim().substring(4).trim();
				}
			}
			return version;
		} finally {
			reader.close();
		}
	}

	private static long historyRows() {
		Session session = SessionFactory.getInstance(SessionContext.DISTRIBUTED).getSession();
		// The count runs in its own transaction. The finally block rolls back only when the commit
		// was not reached.
		session.beginTransaction();
		try {
			Number count = (Number) session.createQuery("select count(*) from UserManagementRevisionHistory").uniqueResult();
			session.getTransaction().commit();
			return count.longValue();
		} finally {
			if (session.isOpen() && !session.getTransaction().wasCommitted()) {
				session.getTransaction().rollback();
			}
		}
	}
}
