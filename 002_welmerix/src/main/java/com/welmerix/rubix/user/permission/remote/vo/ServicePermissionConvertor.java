/*
 * Converts between service operation entities, whose permissions are packed into one int of flag
 * bits, and value objects with separate read and write booleans. convertFrom ORs the WRITE and
 * READ constant values into the int, and convertTo tests each one with a bitwise AND. Neither
 * direction sets the role id; PermissionService supplies it afterwards through setRoleId.
 */
package com.welmerix.rubix.user.permission.remote.vo;

import com.welmerix.rubix.user.permission.IConverter;
import com.welmerix.rubix.user.permission.impl.ServiceOperation;
import com.welmerix.rubix.user.permission.impl.ServiceOperationConstants;
import com.welmerix.rubix.user.permission.pojo.ServicePermissionData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ServicePermissionConvertor implements IConverter<ServicePermissionData, ServicePermissionVO> {

	@Override
	public ServicePermissionData convertFrom(ServicePermissionVO from) {
		ServicePermissionData data = new ServicePermissionData();
		Set<ServiceOperation> set = new HashSet<ServiceOperation>();
		for(ServiceOperationVO serviceOperation : from.getOperations()) {
			ServiceOperation t = new ServiceOperation();
			t.setServiceTypeId(serviceOperation.getServiceTypeId());
			// Starts with no bits, so an operation with neither flag is stored as 0, and one with
			// both flags is stored as WRITE | READ.
			int permission = 0;
			if(serviceOperation.isCanWrite()) {
				permission	 |= ServiceOperationConstants.WRITE.getValue();
			}
			if(serviceOperation.isCanRead()) {
				permission	 |= ServiceOperationConstants.READ.getValue();
			}
			t.setPermissionValue(permission);
			set.add(t);
		}
		data.setServiceOperations(set);
		return data;
		
	}

	@Override
	public ServicePermissionVO convertTo(ServicePermissionData to) {
		ServicePermissionVO resultVo = new ServicePermissionVO();
		List<ServiceOperationVO> result = new ArrayList<ServiceOperationVO>();
		Set<ServiceOperation> set = to.getServiceOperations();
		for(ServiceOperation serviceTypeOperation : set) {
			ServiceOperationVO vo = new ServiceOperationVO();
			vo.setServiceTypeId(serviceTypeOperation.getServiceTypeId());
			int permissionValue = serviceTypeOperation.getPermissionValue();
			// Each flag is tested on its own, so a value holding both bits sets canWrite and
			// canRead together. Any other bits in the value are ignored.
			if( (permissionValue & ServiceOperationConstants.WRITE.getValue()) != 0) {
				vo.setCanWrite(true);
			}
			if( (permissionValue & ServiceOperationConstants.READ.getValue()) != 0) {
				vo.setCanRead(true);
			}
			result.add(vo);
		}
		resultVo.setOperations(result);
		return resultVo;
	}

}
