/*
 * Remote value object that lists a role's service operations as read/write flag pairs.
 * ServicePermissionConvertor produces and consumes it as the remote form of ServicePermissionData.
 */
package com.welmerix.rubix.user.permission.remote.vo;

import java.util.List;

public class ServicePermissionVO {
	
	private List<ServiceOperationVO> operations;

	public List<ServiceOperationVO> getOperations() {
		return operations;
	}

	public void setOperations(List<ServiceOperationVO> operations) {
		this.operations = operations;
	}

	@Override
	public String toString() {
		return new StringBuilder("ServiceOperationPermissionVO [operations=").append(operations)
				   .append("]").toString();
	}

}
