/*
 * A serializable holder for a role's module entries that keeps the list it is given and prints it
 * in toString, or null before one is set.
 */
package com.welmerix.rubix.user.permission.remote.vo;

import java.io.Serializable;
import java.util.List;

/**
 * Transport form of a role's module permissions: the module entries ("name;resource").
 */
public class ModulePermissionVO implements Serializable {

	private static final long serialVersionUID = -1287563530716294880L;

	private List<String> modules;

	public List<String> getModules() {
		return modules;
	}

	public void setModules(List<String> modules) {
		this.modules = modules;
	}

	@Override
	public String toString() {
		return new StringBuilder("ModulePermissionVO [modules=").append(modules).append("]").toString();
	}
}
