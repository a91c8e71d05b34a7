/*
 * Exposes the minor rebalance dry run and execute as JMX operations by forwarding each one as a
 * query string to a local servlet on the redirect ports. Each port is tried in turn, and the first
 * response is returned.
 */
package com.welmerix.rubix.rebalance;

import com.welmerix.rubix.util.RubixJConsoleUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RubixRebalance implements RubixRebalanceMBean {

  private static Logger logger = LoggerFactory.getLogger(RubixRebalance.class);
  
  /**
   * Returns the first response that arrives without an exception; a port that fails is logged and
   * the next is tried, and an empty string comes back if every port fails or there are none.
   */
  private String callRebalance(String parameterString) {

    for(Integer redirectPort: RubixJConsoleUtil.getRedirectPorts()) {
      StringBuilder urlString = new StringBuilder();
      urlString.append("http://localhost:");
      urlString.append(redirectPort);
      urlString.append("/JConsoleServlet?");
      urlString.append(parameterString);
    logger.info("Sending Rubix Rebalance Request on URL " + urlString);
    try {
      String response = RubixJConsoleUtil.invokeURL(urlString.toString());
      logger.info("Rubix Rebalance recieved response for URL = " + urlString + " "
          + response);
      return response;
    } catch (Exception e) {
      logger.warn("Exception recieved while Rebalancing Rubix on port " + redirectPort
          + " with error message " + e.getMessage());
    }
    }
    return "";
  }
  
  @Override
  public String minorRebalanceDryRun() {
    // The query parameter selects a dry run, which the servlet handles.
    return callRebalance("minorRebalanceDryRun=true");
  }

  @Override
  public String minorRebalanceExecute() {
    return callRebalance("minorRebalance=true");
  }

}
