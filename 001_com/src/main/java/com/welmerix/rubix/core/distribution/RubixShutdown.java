/*
 * Exposes node and cluster shutdown through an MBean. Node shutdown calls RubixDistribution
 * directly and answers false on any exception. Cluster shutdown sends an HTTP request to the local
 * JConsoleServlet on each redirect port in turn.
 */
package com.welmerix.rubix.core.distribution;

import com.welmerix.rubix.util.RubixJConsoleUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RubixShutdown implements RubixShutdownMBean {

	private static Logger logger = LoggerFactory.getLogger(RubixShutdown.class);

	public Boolean clusterShutdown(boolean graceFull) {
		// Stops at the first port that answers without an exception and returns true; a failing
		// port is logged and the next one is tried.
		for(Integer redirectPort : RubixJConsoleUtil.getRedirectPorts()) {
			String urlString = "http://localhost:" + redirectPort +"/JConsoleServlet";
			// The graceful flag travels as the query parameter graceful=true or graceful=false.
			if(graceFull) {
				urlString += "?graceful=true";
			} else {
				urlString += "?graceful=false";
			}
			logger.info("Sending Rubix Shutdown Request on URL " + urlString);
			try {
				String response = RubixJConsoleUtil.invokeURL(urlString);
				logger.info("RubixGracefulShutdown recieved response for URL = " + urlString + " " + response);
				return true;
			} catch (Exception e) {
				logger.warn("Exception recieved while Shutting Down Rubix Gracefully on port " +redirectPort+ " with error message " +e.getMessage());
			} 
		}
		//No redirect port accepted the shutdown request.
		return false;
	}
	
	@Override
	public Boolean graceFullNodeShutdown() {
		try {
			// Returns whatever the distribution's shutdown reports; if it throws, only a message
			// is logged, not the exception itself.
			return RubixDistribution.getInstance().shutdown(true);			
		} catch (Exception e) {
			logger.error("Received exception while shutting down local node gracefully");
		}
		return false;
	}

	@Override
	public Boolean forceFullNodeShutdown() {
		try {
			return RubixDistribution.getInstance().shutdown(false);
		} catch (Exception e) {
			logger.error("Received exception while shutting down local node forcefully");
		}
		return false;
	}
	
	@Override
	public Boolean forceFullClusterShutdown() {	
		return clusterShutdown(false);
	}

	@Override
	public Boolean graceFullClusterShutdown() {
		return clusterShutdown(true);
	}

}
