/*
 * Pairs a rebalance status with a free-form message, for example the text of a dry run. It is
 * Serializable, so it can be written to an object stream along with its status and text.
 */
package com.welmerix.rubix.rebalance;

import java.io.Serializable;

public class RebalanceTaskResult implements Serializable {

  private static final long serialVersionUID = -2555989343112099172L;

  private RebalanceTaskResultStatus status;

  private String resultString;

  /**
   * Either argument may be null here; toString prints a null field as the text null.
   */
  public RebalanceTaskResult(RebalanceTaskResultStatus status, String resultString) {
    this.status = status;
    this.resultString = resultString;
  }

  /**
   * @return the status
   */
  public RebalanceTaskResultStatus getStatus() {
    return status;
  }

  /**
   * @param status
   *          the status to set
   */
  public void setStatus(RebalanceTaskResultStatus status) {
    this.status = status;
  }

  /**
   * @return the resultString
   */
  public String getResultString() {
    return resultString;
  }

  /**
   * @param resultString
   *          the resultString to set
   */
  public void setResultString(String resultString) {
    this.resultString = resultString;
  }

  @Override
  public String toString() {
    return "RebalanceTaskResult [status=" + status + ", resultString=" + resultString + "]";
  }

}
