/*
 * Base for permissions built from two operand permissions, kept in first and second for subclasses
 * to combine. A node of this kind has no data of its own: getPermissionData returns null and
 * delete does nothing.
 */
package com.welmerix.rubix.user.permission.impl;

import com.welmerix.rubix.user.permission.IPermission;
import com.welmerix.rubix.user.permission.IPermissionData;

public abstract class BooleanOperatorPermission extends AbstractPermission {

	protected IPermission first;

	protected IPermission second;

	public BooleanOperatorPermission(IPermission first, IPermission second) {
		super();
		this.first = first;
		this.second = second;
	}

	@Override
	public void deletePermission(IPermissionData data) {

	}

	@Override
	public IPermissionData getPermissionData() {
		return null;
	}

	@Override
	public String toString() {
		return "AndCombinedPermission [first=" + first + ", second=" + second + "]";
	}

}
