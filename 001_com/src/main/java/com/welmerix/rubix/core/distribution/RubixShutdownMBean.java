/*
 * Declares graceful and forced shutdown operations for one node or the whole cluster.
 */
package com.welmerix.rubix.core.distribution;

public interface RubixShutdownMBean {

	public Boolean graceFullClusterShutdown();
	public Boolean graceFullNodeShutdown();
	public Boolean forceFullNodeShutdown();
	public Boolean forceFullClusterShutdown();
	
}
