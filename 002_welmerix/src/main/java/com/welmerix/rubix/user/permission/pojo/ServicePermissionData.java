/*
 * Stores a role's service operations as a JPA entity keyed by role id. Each operation pairs a
 * service type id with an int of permission bits. The operations are separate entities reached
 * through the service_operation_permission join table, with saves and deletes cascading to them
 * and eager loading. Each operation keeps its own copy of the role id in roleIdp, and setRoleId
 * keeps that copy in step with the entity's roleId. User ids do not apply: the getter returns null
 * and the setter ignores its argument.
 */
package com.welmerix.rubix.user.permission.pojo;

import com.google.common.collect.Sets;
import com.welmerix.rubix.user.permission.IPermissionData;
import com.welmerix.rubix.user.permission.impl.ServiceOperation;

import java.util.Set;

import javax.persistence.Cacheable;
import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.OneToMany;
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Cacheable
@Cache(usage=CacheConcurrencyStrategy.TRANSACTIONAL)
public class ServicePermissionData implements IPermissionData {
	
	private int roleId;
	private Set<ServiceOperation> serviceOperations;
	
	public ServicePermissionData() {}
	
	/**
	 * Builds a permission holding one operation, writing the role id both to the entity and to the
	 * operation so the two match from the start.
	 */
	public ServicePermissionData(int roleId, String serviceTypeId, int permissionValue) {
		ServiceOperation serviceOperation = new ServiceOperation();
		serviceOperation.setPermissionValue(permissionValue);
		serviceOperation.setServiceTypeId(serviceTypeId);
		serviceOperation.setRoleIdp(roleId);
		this.serviceOperations = Sets.newHashSet(serviceOperation);
		this.roleId = roleId;
	}
	
	/**
	 * The join table refers to each operation through two columns, roleIdp and serviceTypeId,
	 * alongside the owning roleId.
	 */
	@OneToMany(cascade=CascadeType.ALL, fetch = FetchType.EAGER)
	@JoinTable(name="service_operation_permission",joinColumns = @JoinColumn(name = "roleId"),
	inverseJoinColumns = {@JoinColumn(name = "roleIdp"), @JoinColumn(name = "serviceTypeId")})
	public Set<ServiceOperation> getServiceOperations() {
		return serviceOperations;
	}

	public void setServiceOperations(Set<ServiceOperation> serviceOperations) {
		this.serviceOperations = serviceOperations;
	}

	@Override
	@Id
	public int getRoleId() {
		return roleId;
	}

	@Override
	@Transient
	public String getUserId() {
		return null;
	}

	/**
	 * Copies the new role id into every held operation so their roleIdp matches.
	 * ServicePermissionConvertor.convertFrom builds operations without roleIdp, and
	 * PermissionService calls this method before save or delete, which fills it in. A null set is
	 * skipped, and operations added after this call are not updated.
	 */
	@Override
	public void setRoleId(int roleId) {
		this.roleId = roleId;
		if(serviceOperations != null) {
			for(ServiceOperation o : serviceOperations) {
				o.setRoleIdp(roleId);
			}
		}
	}

	@Override
	public void setUserId(String userId) {
		// NOOP
	}

	@Override
	public String toString() {
		return new StringBuilder("ServicePermissionData [roleId=").append(roleId)
				   .append(", serviceOperations=").append(serviceOperations)
				   .append("]").toString();
	}
}
