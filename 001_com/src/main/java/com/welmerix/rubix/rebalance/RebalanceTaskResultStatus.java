/*
 * Outcomes a rebalance request can report, from not started to success or failure.
 */
package com.welmerix.rubix.rebalance;

public enum RebalanceTaskResultStatus {

  REBALANCING_NOT_TRIGGERED,
  REBALANCING_TERMINATED_BEFORE_COMPLETION,
  REBALANCING_NEEDED, 
  CLUSTER_IS_ALREADY_BALANCED,
  REBALANCING_SUCCESS, 
  REBALANCING_FAILED;
}
