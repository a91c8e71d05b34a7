/*
 * JMX management interface to list, register, remove and schedule optimizations by class name or
 * by name, with delays given in seconds.
 */
package com.welmerix.rubix.adaptive;

public interface AdaptivePolicyServiceMXBean {

	public String getRegisteredOptimizations();
	
	public void registerOptimization(String optimizationClassName);
	
	public void removeOptimization(String optimizationName);
	
	public void scheduleOptimizationWithFixedDelay(String optimizationName, long delayInSeconds);

	public void scheduleOptimizationForRunOnce(String optimizationName, long delayInSeconds);
}
