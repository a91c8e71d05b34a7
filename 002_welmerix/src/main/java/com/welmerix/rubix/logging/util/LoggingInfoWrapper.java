package com.welmerix.rubix.logging.util;

import java.io.Serializable;

/**
 * What RubixThreadLocal keeps for the thread serving a call: the call's transaction id, which the
 * logs and the distributed tasks carry.
 */
public class LoggingInfoWrapper implements Serializable {

	private static final long serialVersionUID = 1L;

	private String transactionId;

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}
}
