/*
 * Names a permission type and carries its value in a FieldValueVO. PermissionService uses the name
 * to choose the permission class and converter, and the field value holds that converter's remote
 * object.
 */
package com.welmerix.rubix.user.permission.service;

public class PermissionVO {
	
	private String permissionName;
	private FieldValueVO fieldValues;
	
	public String getPermissionName() {
		return permissionName;
	}
	
	public void setPermissionName(String permissionName) {
		this.permissionName = permissionName;
	}
	
	public FieldValueVO getFieldValues() {
		return fieldValues;
	}
	
	public void setFieldValues(FieldValueVO fieldValues) {
		this.fieldValues = fieldValues;
	}
	
	@Override
	public String toString() {
		return new StringBuilder("PermissionVO [fieldValues=").append(fieldValues)
				   .append(", permissionName=").append(permissionName)
				   .append("]").toString();
	}
}
