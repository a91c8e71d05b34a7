/*
 * Holds one client, created when the class loads, whose wrapper is shared through a static field,
 * and passes listener registration on to that client.
 */
package com.welmerix.rubix.util;

import com.tallmaple.gcl.GclErrorException;
import com.tallmaple.gcl.GclWrapper;

import java.util.concurrent.TimeoutException;

import util.tm.BindingListener;
import util.tm.GclTest;

public class TMUtil {
	
	private static GclWrapper wrapper = null;

	private static GclTest gclClient = null;

	private static TMUtil instance = new TMUtil();

	/**
	 * Starts the client, keeps its wrapper and registers a hook that cleans up at shutdown; if one
	 * of the caught errors occurs, the trace is printed, the wrapper stays null and no hook is
	 * registered.
	 */
	private TMUtil() {
		try {
			gclClient = new GclTest();
			gclClient.Run(false);
			wrapper = gclClient.getGCLWrapper();
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					gclClient.Cleanup();
				}
			});
		} catch (GclErrorException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
			e.printStackTrace();
		}
	}

	public static TMUtil getInstance() {
		return instance;
	}
	
	public void addListener(BindingListener listener) {
		gclClient.addListener(listener);
	}

	public GclWrapper getGCLClient() {
		return wrapper;
	}
	
}
