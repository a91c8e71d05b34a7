package com.welmerix.rubix.user.permission.service;

import java.io.Serializable;

/**
 * Holds a permission's data in the VO form its convertor uses (DimensionPermmissionVO,
 * ModulePermissionVO, ServicePermissionVO, ...).
 */
public class FieldValueVO implements Serializable {

	private static final long serialVersionUID = 4325178036915021340L;

	private Object fieldValue;

	public Object getFieldValue() {
		return fieldValue;
	}

	public void setFieldValue(Object fieldValue) {
		this.fieldValue = fieldValue;
	}

	@Override
	public String toString() {
		return new StringBuilder("FieldValueVO [fieldValue=").append(fieldValue).append("]").toString();
	}
}
