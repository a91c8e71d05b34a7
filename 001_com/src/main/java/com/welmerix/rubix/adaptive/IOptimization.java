/*
 * A named Callable optimization with init and shutdown hooks, created from its class name.
 */
package com.welmerix.rubix.adaptive;

import java.util.concurrent.Callable;

public interface IOptimization extends Callable<Object>{
	
	public String getName();
	public void init();
	public void shutdown();
}
