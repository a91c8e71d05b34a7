/*
 * Stored permission data tied to a user id and a role id.
 */
package com.welmerix.rubix.user.permission;

public interface IPermissionData {

	public String getUserId();

	public void setUserId(String userId);

	public int getRoleId();

	public void setRoleId(int role);
}
