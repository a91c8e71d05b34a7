/*
 * Contract for managing named optimizations: register, deregister, run now, or schedule once or
 * repeatedly after a delay. Each call returns an IResult describing the outcome.
 */
package com.welmerix.rubix.adaptive;

import java.util.concurrent.TimeUnit;

public interface IAdaptivePolicyService {

	IResult registerOptimization(IOptimization optimization);
	
	IResult deRegisterOptimization(String name);
	
	IResult runOptimization(String name);
	
	IResult scheduleOptimizationWithFixedDelay(String optimizationId, long delay, long timeInterval, TimeUnit timeUnit);

	IResult scheduleOptimizationForRunOnce(String optimizationId, long delay, TimeUnit timeUnit);
}
