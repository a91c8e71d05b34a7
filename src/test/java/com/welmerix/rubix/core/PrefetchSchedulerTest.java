package com.welmerix.rubix.core;

import static insta.server.TestInsta.T0;
import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.welmerix.rubix.ProgramUnderTest;
import com.welmerix.rubix.cache.RubixCacheFactory;
import com.welmerix.rubix.configuration.Bin;
import com.welmerix.rubix.configuration.RubixProperties;
import com.welmerix.rubix.scheduler.QueryRequestPrefetchTaskManager;
import com.welmerix.rubix.sql.SqlInterfaceTest;

import insta.server.InstaServer;
import insta.server.TestInsta;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.ResultSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The prefetch scheduler of the started program with data.prefetch.scheduler on: it loads into
 * the cache what the Insta replacement holds and reports it (rubixbintimes, rubixPSavailability,
 * the SQL interface's rubix_data_availability); once Insta holds an hour more, it loads that hour.
 */
public class PrefetchSchedulerTest {

	private static final long HOUR = 3600L;
	private static final String USER = "prefetch" + Long.toString(System.currentTimeMillis(), 36);

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String base;

	private JsonNode get(String path) throws Exception {
		return new ObjectMapper().readTree(new URL(base + path + "?binClass=60min&user=" + USER + "&password=Secret-1"));
	}

	/** Waits for the scheduler to report [T0, end) of the service-edge bins, then reads every report of it. */
	private void assertLoaded(long end) throws Exception {
		String expected = "[" + T0 + "," + end + "]";
		while (!get("rubixbintimes").toString().equals(expected)) {
			Thread.sleep(200);
		}
		JsonNode availability = get("rubixPSavailability");
		assertEquals(end, availability.get("RubixDataAvailability").get("endTime").asLong());
		assertEquals(end, availability.get("SchedulerAvailability").get("SERVICE_SE_BIN").get("3600").get("endTime").asLong());
		ResultSet rows = (ResultSet) SqlInterfaceTest.sql(USER + ":Secret-1", "select * from rubix_data_availability where binSource = 'SERVICE_SE_BIN'");
		rows.next();
		assertEquals("60min:3600:" + T0 + ":" + end, rows.getString("binClass") + ":" + rows.getString("granularity") + ":"
				+ rows.getString("startTime") + ":" + rows.getString("endTime"));
	}

	@Test(timeout = 120000)
	public void schedulerLoadsAndReportsWhatInstaHolds() throws Exception {
		base = ProgramUnderTest.start() + "/queryresponse/";
		ProgramUnderTest.createUser(USER, "Secret-1");
		QueryRequestPrefetchTaskManager scheduler = QueryRequestPrefetchTaskManager.getInstance();
		String interval = RubixProperties.BinClassToBinSourceUpdaterCheckInterval.getValue();
		RubixProperties.DataPrefetchScheduler.setValue("true");
		RubixProperties.BinClassToBinSourceUpdaterCheckInterval.setValue("1");
		InstaServer longer = null;
		try {
			// the caches as at the start (other tests may have cached hours before Insta had them)
			RubixCacheFactory.clearAll();
			// as the start and a view change start it when the setting is on
			scheduler.restartPrefetchScheduler();
			assertLoaded(T0 + 6 * HOUR);

			// Insta restarted with an hour more (account 2 on node 1 at T0 + 6h), its availability read
			File data = folder.newFile();
			Files.write(data.toPath(), new String(Files.readAllBytes(TestInsta.DATA_FILE.toPath()), StandardCharsets.UTF_8)
					.replace("1357016400   2  2   110   11\n", "1357016400   2  2   110   11\n1357020000   2  1   500   50\n")
					.getBytes(StandardCharsets.UTF_8));
			longer = TestInsta.start(data);
			new Controller.BinSourceToIntervalExecutor(Bin.getAllBinClass()).run();
			assertLoaded(T0 + 7 * HOUR);

			// the new hour comes from the cache: the Insta of the start has no such hour
			TestInsta.pointAt(ProgramUnderTest.insta());
			ResultSet hour = (ResultSet) SqlInterfaceTest.sql(USER + ":Secret-1", "select SERVICE_ACCOUNT_NAME, sum(DownloadVolume) from global where startTime=" + (T0 + 6 * HOUR)
					+ " and endTime=" + (T0 + 7 * HOUR) + " group by SERVICE_ACCOUNT_NAME");
			hour.next();
			assertEquals("2:500.0", hour.getString("SERVICE_ACCOUNT_NAME") + ":" + hour.getString("DownloadVolume"));
		} finally {
			scheduler.shutdownPrefetchScheduler();
			// no other test sees the hour only this test's Insta held
			RubixCacheFactory.clearAll();
			RubixProperties.DataPrefetchScheduler.setValue("false");
			RubixProperties.BinClassToBinSourceUpdaterCheckInterval.setValue(interval);
			TestInsta.pointAt(ProgramUnderTest.insta());
			new Controller.BinSourceToIntervalExecutor(Bin.getAllBinClass()).run();
			// as the program was: nothing reported loaded
			scheduler.getBinclassToBinSourceToRubixAvailability().clear();
			if (longer != null) {
				longer.stop();
			}
		}
	}
}
