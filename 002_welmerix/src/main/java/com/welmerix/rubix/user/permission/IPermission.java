/*
 * Contract for a system-specific Shiro permission that can save and delete its data, fetch it for
 * a user or a role, merge with another permission of its kind, and report its name and actor type.
 * isSame lets combined permissions match up operands by kind.
 */
package com.welmerix.rubix.user.permission;

import java.util.Map;

import org.apache.shiro.authz.Permission;

/**
 * IPermission interface. Extends Shiro Permission . Should be implemented by
 * system specific implementations of permission
 * 
 * 
 */
public interface IPermission extends Permission {

	public String getName();

	public void save(IPermissionData data);

	public void deletePermission(IPermissionData data);

	public void setPermissionData(IPermissionData data);

	public IPermissionData getPermissionData();

	public IPermissionData getPermissionForUser(String userId);

	public IPermissionData getPermissionForRole(int roleId);

	public boolean isSame(Permission p);

	public void doInit(String user, int roleId, boolean isForValidation);

	public void combinePermission(IPermission p);

	public void setConfigurationMap(Map map);

	public ActorType getActorType();
}
