/*
 * Base class that gives subclasses a configuration map and neutral defaults, so a concrete
 * permission overrides only what it needs. By default a permission implies nothing, saves nothing,
 * loads no data and reports no actor type. isSame treats two permissions as the same kind when
 * their names are equal.
 */
package com.welmerix.rubix.user.permission.impl;

import com.welmerix.rubix.user.permission.ActorType;
import com.welmerix.rubix.user.permission.IPermission;
import com.welmerix.rubix.user.permission.IPermissionData;

import java.util.Map;

import org.apache.shiro.authz.Permission;

/**
 * Abstract implementation of the IPermission
 */
abstract public class AbstractPermission implements IPermission {

	/**
	 * configuration of the Permission
	 */
	protected Map configurationMap;

	@Override
	public boolean isSame(Permission p) {
		if (p instanceof IPermission) {
			IPermission per = (IPermission) p;
			return this.getName().equals(per.getName());
		}
		return false;
	}

	@Override
	public boolean implies(Permission p) {
		// Denies by default; a concrete kind has to override this before it can grant anything.
		return false;
	}

	@Override
	public void save(IPermissionData data) {
	}

	@Override
	public void setPermissionData(IPermissionData data) {
	}

	@Override
	public IPermissionData getPermissionForRole(int roleId) {
		return null;
	}

	@Override
	public IPermissionData getPermissionForUser(String userId) {
		return null;
	}

	@Override
	public void doInit(String user, int roleId, boolean isForValidation) {
	}

	@Override
	public void combinePermission(IPermission p) {
	}

	@Override
	public void setConfigurationMap(Map map) {
		this.configurationMap = map;
	}

	@Override
	public ActorType getActorType() {
		return null;
	}
}
