package com.welmerix.rubix.configuration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welmerix.rubix.ProgramUnderTest;
import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.core.ICube;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.query.remote.flex.AggregateResponse;

import flex.messaging.io.amf.client.AMFConnection;

import java.io.File;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Each run mode loads the application's stored matrices from its own source (the shipped
 * fileconfig.xml, the cube definition, the TM bindings) so that the aggregate cube "global" finds
 * the matrix it is read from; and the program started in the modes insta and tm (file is
 * ApplicationTest's), each in a JVM of its own whose working directory holds rubix.properties with
 * that runmode (the settings are read there before the class path), answers the aggregate query.
 */
public class RunModesTest {

	private static final ICube AGGREGATE = new RubixCubeGenerator(TimeGranularity.HOUR).getCube().iterator().next();

	private static void assertServesGlobal(AbstractConfiguration config) {
		Bin.clean();
		config.loadConfig();
		GMsFBs gmf = config.getGMFContaining(AGGREGATE, null, "SERVICE_SE_BIN", "60min");
		assertEquals("SA_NODE", gmf.getGranularity().getName());
		assertEquals(new HashSet<IMeasure>(Arrays.<IMeasure>asList(RubixMeasure.values())), new HashSet<IMeasure>(gmf.getMeasures()));
		assertEquals(3600L, config.getBinInterval("60min"));
	}

	@Test
	public void fileModeLoadsTheShippedConfiguration() {
		assertServesGlobal(FileConfiguration.getInstance());
	}

	@Test
	public void instaModeLoadsTheCubeDefinition() {
		assertServesGlobal(InstaConfiguration.getInstance());
		assertArrayEquals(new String[] { "60min" }, InstaConfiguration.getInstance().getSEClasses());
	}

	@Test
	public void tmModeLoadsTheBindings() {
		assertServesGlobal(TMConfiguration.getInstance());
		assertArrayEquals(new String[] { "60min" }, TMConfiguration.getInstance().getSEClasses());
		assertEquals("UTC", TMConfiguration.getInstance().getTimeZone());
	}

	private static final String ROWS = "{1=[390.0, 39.0], 2=[450.0, 45.0], 3=[110.0, 11.0]}";

	/** The child JVM of instaAndTmModesStartAndAnswerTheAggregateQuery: starts the program, signs in a user of its own and prints the rows of the aggregate query. */
	public static void main(String[] args) throws Exception {
		try {
			String user = "mode" + Long.toString(System.currentTimeMillis(), 36);
			ProgramUnderTest.createUser(user, "Secret-1");
			AMFConnection amf = ProgramUnderTest.amf(user, "Secret-1");
			AggregateResponse all = (AggregateResponse) amf.call("FlexService.servAggregate", ApplicationTest.request(6,
					"SERVICE_ACCOUNT_NAME", null, ",\"sortProperty\":\"SERVICE_ACCOUNT_NAME\",\"sortDirection\":\"ASC\""));
			System.out.println("ROWS " + ApplicationTest.rows(all));
		} finally {
			System.exit(0);
		}
	}

	@Test
	public void instaAndTmModesStartAndAnswerTheAggregateQuery() throws Exception {
		for (String mode : new String[] { "insta", "tm" }) {
			String output = run(mode);
			assertTrue(mode + ": " + output, output.contains("ROWS " + ROWS));
		}
	}

	private static String run(String mode) throws Exception {
		File dir = Files.createTempDirectory("runmode-" + mode).toFile();
		String properties;
		try (InputStream in = RunModesTest.class.getClassLoader().getResourceAsStream("rubix.properties")) {
			properties = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		}
		Files.write(new File(dir, "rubix.properties").toPath(),
				properties.replaceFirst("(?m)^runmode=.*$", "runmode=" + mode).getBytes(StandardCharsets.ISO_8859_1));
		String home = System.getProperty("rubix.test.home", ".");
		List<String> command = new ArrayList<String>();
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		for (String argument : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
			if (argument.startsWith("--add-")) {
				command.add(argument);
			}
		}
		command.add("-Drubix.test.home=" + home);
		command.add("-Dtm.bindings.file=" + new File(home, util.tm.GclTest.DEFAULT_BINDINGS_FILE));
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add(RunModesTest.class.getName());
		File log = new File(dir, "program.log");
		Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).redirectOutput(log).start();
		if (!process.waitFor(120, TimeUnit.SECONDS)) {
			process.destroyForcibly();
		}
		String output = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(dir.toPath())) {
			files.sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
		}
		return output;
	}
}
