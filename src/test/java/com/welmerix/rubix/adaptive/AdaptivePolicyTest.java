package com.welmerix.rubix.adaptive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welmerix.rubix.adaptive.impl.AdaptiveEvictionOptimization;
import com.welmerix.rubix.adaptive.impl.AdaptivePolicyServiceImpl;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;

/**
 * The adaptive eviction service as the start sets it up: the service's MBean, then the
 * optimizations of rubixOptimizations.properties registered and scheduled on it.
 */
public class AdaptivePolicyTest {

	@Test(timeout = 30000)
	public void optimizationsOfThePropertiesFileAreRegisteredAndScheduled() throws Exception {
		AdaptivePolicyServiceImpl service = new AdaptivePolicyServiceImpl();
		service.afterPropertiesSet();
		ObjectName name = new ObjectName("com.welmerix.rubix.adaptive:type=AdaptivePolicyServiceImpl");
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		try {
			new RubixAdaptivePolicyRegister(service);
			String registered = (String) mbs.getAttribute(name, "RegisteredOptimizations");
			assertTrue(registered, registered.contains(AdaptiveEvictionOptimization.class.getName()));

			// a second registration under the same name is refused
			IResult again = service.registerOptimization(new AdaptiveEvictionOptimization());
			assertEquals(false, again.getStatus());

			// a run below the thresholds evicts nothing and reports true
			IResult run = service.runOptimization(AdaptiveEvictionOptimization.class.getName());
			assertTrue(run.getResponseMessage(), run.getStatus());
		} finally {
			service.deRegisterOptimization(AdaptiveEvictionOptimization.class.getName());
			mbs.unregisterMBean(name);
		}
	}
}
