/*
 * Publishes a fixed set of singleton statistics objects on the platform MBean server. Each goes
 * under an ObjectName built from the shared domain prefix plus type, optional layer and name keys.
 * initializeBeans registers them in a set order through initializeAndReplaceMBean, which drops any
 * bean already bound to the same name before registering. Calling it a second time therefore
 * rebinds instead of failing. deinitializeMBean is the removal counterpart and does nothing when
 * the name is absent.
 */
package com.welmerix.rubix.stats;

import com.welmerix.rubix.stats.cache.PointRubixCacheStats;
import com.welmerix.rubix.stats.cache.RangeRubixCacheStats;
import com.welmerix.rubix.stats.cache.SingleEntityRubixCacheStats;
import com.welmerix.rubix.stats.cache.TreeRubixCacheStats;
import com.welmerix.rubix.stats.insta.AggregateStats;
import com.welmerix.rubix.stats.insta.DimensionSetApiStats;
import com.welmerix.rubix.stats.insta.FirstBinLastBinStats;
import com.welmerix.rubix.stats.insta.TimeSeriesStats;

import java.lang.management.ManagementFactory;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

public class RubixStatsMBeansInitializer {

	/**
	 * Ends in a colon, so appending a key list such as "type=insta,name=AggregateStats" yields a
	 * complete domain:key=value ObjectName string.
	 */
	public static final String JMX_FOLDER_IDENTIFIER = "com.welmerix.rubix.stats:";

	/**
	 * The first registration that throws stops the rest, so every bean listed after it stays
	 * unregistered.
	 */
	public static void initializeBeans() throws MalformedObjectNameException, NullPointerException, InstanceAlreadyExistsException, MBeanRegistrationException, NotCompliantMBeanException, InstanceNotFoundException {

		// insta
		initializeAndReplaceMBean(JMX_FOLDER_IDENTIFIER + "type=insta,name=AggregateStats", AggregateStats.getInstance());
		initializeAndReplaceMBean(JMX_FOLDER_IDENTIFIER + "type=insta,name=TimeSeriesStats", TimeSeriesStats.getInstance());
		initializeAndReplaceMBean(JMX_FOLDER_IDENTIFIER + "type=insta,name=DimensionSetApiStats", DimensionSetApiStats.getInstance());
		initializeAndReplaceMBean(JMX_FOLDER_IDENTIFIER + "type=insta,name=FirstBinLastBinStats", FirstBinLastBinStats.getInstance());
		
		// cache
		initializeAndReplaceMBean(JMX_FOLDER_IDENTIFIER + "type=cache,name=PointRubixCacheStats", PointRubixCacheStats.getInstance());
		initializeAndReplaceMBean(JMX_FOLDER_IDENTIFIER + "type=cache,name=TreeRubixCacheStats", TreeRubixCacheStats.getInstance());
		initializeAndReplaceMBean(JMX_FOLDER_IDENTIFIER + "type=cache,name=RangeRubixCacheStats", RangeRubixCacheStats.getInstance());
		initializeAndReplaceMBean(JMX_FOLDER_IDENTIFIER + "type=cache,name=SingleEntityRubixCacheStats", SingleEntityRubixCacheStats.getInstance());
		
		// general
		initializeAndReplaceMBean(JMX_FOLDER_IDENTIFIER + "type=general,layer=RRCache,name=AggregateStats", com.welmerix.rubix.stats.general.rrcache.AggregateStats.getInstance());
		initializeAndReplaceMBean(JMX_FOLDER_IDENTIFIER + "type=general,layer=RRCache,name=TimeSeriesStats", com.welmerix.rubix.stats.general.rrcache.TimeSeriesStats.getInstance());
	}

	public static void initializeAndReplaceMBean(String objectName, Object object)
	throws MalformedObjectNameException, NullPointerException,
	MBeanRegistrationException, InstanceNotFoundException, InstanceAlreadyExistsException, NotCompliantMBeanException{
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		// Throws MalformedObjectNameException when the string breaks ObjectName syntax, for
		// instance an unquoted '=' inside a value.
		ObjectName name = new ObjectName(objectName);
		// Unregistering first avoids the InstanceAlreadyExistsException that registerMBean throws
		// when the name is taken.
		if (mbs.isRegistered(name)){
			mbs.unregisterMBean(name);
		}
		mbs.registerMBean(object, name);
	}

	public static void deinitializeMBean(String objectName) throws MalformedObjectNameException, InstanceNotFoundException, MBeanRegistrationException  {
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		ObjectName name = new ObjectName(objectName);
		if (mbs.isRegistered(name)){
			mbs.unregisterMBean(name);
		}
	}
}
