/*
 * Wraps a graceful-or-forced flag in a serializable Callable; when called, it passes that flag to
 * RubixDistribution.getInstance().shutdown in whichever JVM runs it and returns the result.
 */
package com.welmerix.rubix.core.distribution;

import java.io.Serializable;
import java.util.concurrent.Callable;

public class ShutdownInvoker implements Callable<Boolean>, Serializable {

	final boolean gracefullShutdown;

	private static final long serialVersionUID = -8024161170180678755L;

	ShutdownInvoker(boolean gracefullShutdown) {
		this.gracefullShutdown = gracefullShutdown;
	}

	@Override
	public Boolean call() {
		return RubixDistribution.getInstance().shutdown(gracefullShutdown);
	}
}
