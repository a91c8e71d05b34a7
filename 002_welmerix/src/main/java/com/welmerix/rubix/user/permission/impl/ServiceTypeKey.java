/*
 * Identifies one ServiceOperation row by the pair of role id and service type id, with value
 * equality so that two keys built from the same pair compare equal and match as map keys.
 */
package com.welmerix.rubix.user.permission.impl;

import java.io.Serializable;

/**
 * Composite key of ServiceOperation: the role id and the service type id.
 */
public class ServiceTypeKey implements Serializable {

	private static final long serialVersionUID = -8514335683046530361L;

	private int roleIdp;
	private String serviceTypeId;

	public ServiceTypeKey() {
	}

	public ServiceTypeKey(int roleIdp, String serviceTypeId) {
		this.roleIdp = roleIdp;
		this.serviceTypeId = serviceTypeId;
	}

	public int getRoleIdp() {
		return roleIdp;
	}

	public void setRoleIdp(int roleIdp) {
		this.roleIdp = roleIdp;
	}

	public String getServiceTypeId() {
		return serviceTypeId;
	}

	public void setServiceTypeId(String serviceTypeId) {
		this.serviceTypeId = serviceTypeId;
	}

	@Override
	public int hashCode() {
		// Mixes the role id into the string's hash, with a null type id adding 0, so role 2 with
		// no type hashes to 62, in step with equals.
		return 31 * roleIdp + (serviceTypeId == null ? 0 : serviceTypeId.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ServiceTypeKey)) {
			return false;
		}
		ServiceTypeKey other = (ServiceTypeKey) obj;
		return roleIdp == other.roleIdp
				&& (serviceTypeId == null ? other.serviceTypeId == null : serviceTypeId.equals(other.serviceTypeId));
	}
}
