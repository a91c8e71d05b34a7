/*
 * Stores one user's dimension permission as a JPA entity keyed by user id and held in Hibernate's
 * second-level cache with transactional concurrency. The two-dimensional int array is the whole
 * payload and is not interpreted here. Role ids do not apply: reading one throws and setting one
 * is ignored, so only setUserId gives this entity its identity, as PermissionService's user paths
 * do.
 */
package com.welmerix.rubix.user.permission.pojo;

import com.welmerix.rubix.user.permission.IPermissionData;

import java.util.Arrays;

import javax.persistence.Cacheable;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Cacheable
@Cache(usage=CacheConcurrencyStrategy.TRANSACTIONAL)
public class DimensionPermissionData implements IPermissionData{
	
	private int[][] dimensionValue;
	private String userId;
	
	public DimensionPermissionData() {}
	
	public DimensionPermissionData(int[][] dimensionValue) {
		this.dimensionValue = dimensionValue;
	}
	
	public int[][] getDimensionValue() {
		return dimensionValue;
	}

	public void setDimensionValue(int[][] dimensionValue) {
		this.dimensionValue = dimensionValue;
	}

	/**
	 * Marked transient so the persistence layer does not map this throwing getter as a column.
	 */
	@Override
	@Transient
	public int getRoleId() {
		throw new UnsupportedOperationException("DimensionPermission is not applicable to Roles");
	}

	@Override
	@Id
	public String getUserId() {
		return userId;
	}

	@Override
	public void setUserId(String userId) {
		this.userId = userId;
	}

	@Override
	public void setRoleId(int roleId) {
		// NOOP
	}

	@Override
	public String toString() {
		return new StringBuilder("DimensionPermissionData [dimensionValue=").append(Arrays.deepToString(dimensionValue))
				   .append(", userId=").append(userId).append("]").toString();
	}
}
