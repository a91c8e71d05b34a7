package com.welmerix.rubix.adaptive;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welmerix.rubix.ProgramUnderTest;
import com.welmerix.rubix.adaptive.impl.AdaptiveEvictionOptimization;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.RuntimeMBeanException;

import org.junit.Test;

/**
 * The adaptive eviction service as the program's start sets it up: its MBean, with the
 * optimizations of rubixOptimizations.properties registered and scheduled on it.
 */
public class AdaptivePolicyTest {

	@Test(timeout = 120000)
	public void optimizationsOfThePropertiesFileAreRegisteredAndScheduled() throws Exception {
		ProgramUnderTest.start();
		ObjectName name = new ObjectName("com.welmerix.rubix.adaptive:type=AdaptivePolicyServiceImpl");
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		String registered = (String) mbs.getAttribute(name, "RegisteredOptimizations");
		assertTrue(registered, registered.contains(AdaptiveEvictionOptimization.class.getName()));

		// a second registration under the same name is refused
		try {
			mbs.invoke(name, "registerOptimization", new Object[] { AdaptiveEvictionOptimization.class.getName() },
					new String[] { String.class.getName() });
			fail("registered twice");
		} catch (RuntimeMBeanException expected) {
			assertTrue(expected.getCause().getMessage(), expected.getCause().getMessage().contains("already exists"));
		}

		// scheduled once more, at once
		mbs.invoke(name, "scheduleOptimizationForRunOnce", new Object[] { AdaptiveEvictionOptimization.class.getName(), 0L },
				new String[] { String.class.getName(), long.class.getName() });
	}
}
