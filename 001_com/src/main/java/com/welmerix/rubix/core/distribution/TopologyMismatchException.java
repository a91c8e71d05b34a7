/*
 * A RubixException that also carries an int topology id, set at construction and returned by
 * getTopologyId.
 */
package com.welmerix.rubix.core.distribution;

import rubix.exception.RubixException;

public class TopologyMismatchException extends RubixException {
	private static final long serialVersionUID = 9033883403429738422L;
	private int topologyId;
	
	public TopologyMismatchException(String code, String message, int topologyId) {
		super(code, message);
		this.topologyId = topologyId;
	}

	public int getTopologyId() {
		return topologyId;
	}
}
