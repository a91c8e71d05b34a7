/*
 * JPA entity storing one role's permission bits for one service type, cached in Hibernate's
 * second-level cache with transactional concurrency. ServicePermission reads these objects through
 * its data object, merges values with bitwise OR and tests them with bitwise AND.
 */
package com.welmerix.rubix.user.permission.impl;

import javax.persistence.Cacheable;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@IdClass(ServiceTypeKey.class)
@Cacheable
@Cache(usage = CacheConcurrencyStrategy.TRANSACTIONAL)
public class ServiceOperation {

	/**
	 * Together with serviceTypeId, forms the composite key that ServiceTypeKey describes.
	 */
	private int roleIdp;
	private String serviceTypeId;
	/**
	 * Bit mask tested against the READ and WRITE values of ServiceOperationConstants.
	 */
	private int permissionValue;
	
	/**
	 * No-argument constructor, which JPA needs in order to create entities while loading them.
	 */
	public ServiceOperation() {
		super();
	}

	public ServiceOperation(int roleId,String serviceTypeId, int permissionValue) {
		this.roleIdp = roleId;
		this.serviceTypeId = serviceTypeId;
		this.permissionValue = permissionValue;
	}

	@Id
	public int getRoleIdp() {
		return roleIdp;
	}

	public void setRoleIdp(int roleId) {
		this.roleIdp = roleId;
	}

	@Id
	public String getServiceTypeId() {
		return serviceTypeId;
	}

	public void setServiceTypeId(String serviceTypeId) {
		this.serviceTypeId = serviceTypeId;
	}

	public int getPermissionValue() {
		return permissionValue;
	}

	public void setPermissionValue(int permissionValue) {
		this.permissionValue = permissionValue;
	}

	@Override
	public String toString() {
		return "ServiceOperation [permissionValue=" + permissionValue
				+ ", serviceTypeId=" + serviceTypeId + ", roleIdp=" + roleIdp
				+ "]";
	}
	
}
