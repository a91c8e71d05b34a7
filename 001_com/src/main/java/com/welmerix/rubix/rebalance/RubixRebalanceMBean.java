/*
 * JMX management interface whose two operations each return the response text of a minor rebalance
 * request.
 */
package com.welmerix.rubix.rebalance;

public interface RubixRebalanceMBean {
  
  public String minorRebalanceDryRun();
  
  public String minorRebalanceExecute();
  
}
