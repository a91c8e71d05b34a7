package com.welmerix.rubix.configuration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.core.ICube;
import com.welmerix.rubix.core.IMeasure;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

/**
 * Each run mode loads the application's stored matrices from its own source (the shipped
 * fileconfig.xml, the cube definition, the TM bindings) so that the aggregate cube "global" finds
 * the matrix it is read from.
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
}
