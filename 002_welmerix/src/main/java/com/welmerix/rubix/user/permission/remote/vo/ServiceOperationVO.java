/*
 * Carries one service type's rights as two separate flags rather than a bit mask; both flags are
 * false until set, and the bean serializes as a unit.
 */
package com.welmerix.rubix.user.permission.remote.vo;

import java.io.Serializable;

/**
 * Transport form of one service operation: the service type and whether it may be read and
 * written.
 */
public class ServiceOperationVO implements Serializable {

	private static final long serialVersionUID = 6104773826722436613L;

	private String serviceTypeId;
	private boolean canRead;
	private boolean canWrite;

	public String getServiceTypeId() {
		return serviceTypeId;
	}

	public void setServiceTypeId(String serviceTypeId) {
		this.serviceTypeId = serviceTypeId;
	}

	public boolean isCanRead() {
		return canRead;
	}

	public void setCanRead(boolean canRead) {
		this.canRead = canRead;
	}

	public boolean isCanWrite() {
		return canWrite;
	}

	public void setCanWrite(boolean canWrite) {
		this.canWrite = canWrite;
	}

	@Override
	public String toString() {
		// Prints the fields in declaration order, for example ServiceOperationVO [serviceTypeId=X,
		// canRead=true, canWrite=false].
		return new StringBuilder("ServiceOperationVO [serviceTypeId=").append(serviceTypeId).append(", canRead=")
				.append(canRead).append(", canWrite=").append(canWrite).append("]").toString();
	}
}
