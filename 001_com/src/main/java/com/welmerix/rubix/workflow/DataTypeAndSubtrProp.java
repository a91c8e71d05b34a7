/*
 * Sorts a measure into one of four categories by two checks: whether it is subtractible and
 * whether Utility reports it as a double data type. Each category carries a short identifier
 * string and an integer code.
 */
package com.welmerix.rubix.workflow;

import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.util.Utility;

enum DataTypeAndSubtrProp {
	DoubleSubtr("DS", 0), DoubleNonSubtr("DNS", 1), ByteSubtr("BS", 2), ByteNonSubtr("BNS", 3);
	private String idrStr;
	private Integer typeInt;

	Integer getTypeInt() {
		return typeInt;
	}

	private DataTypeAndSubtrProp(String idrStr, Integer typeInt) {
		this.idrStr = idrStr;
		this.typeInt = typeInt;
	}

	String getIdrStr() {
		return idrStr;
	}

	/**
	 * The four branches cover every combination of the two checks, so each measure maps to exactly
	 * one constant.
	 */
	static DataTypeAndSubtrProp getMeasureProperty(IMeasure measure) {
		DataTypeAndSubtrProp measureProperty = null;
		if (measure.isSubtractible() && Utility.isDoubleDataType(measure)) {
			measureProperty = DoubleSubtr;
		} else if (!measure.isSubtractible() && Utility.isDoubleDataType(measure)) {
			measureProperty = DoubleNonSubtr;
		} else if (measure.isSubtractible() && !Utility.isDoubleDataType(measure)) {
			measureProperty = ByteSubtr;
		} else if (!measure.isSubtractible() && !Utility.isDoubleDataType(measure)) {
			measureProperty = ByteNonSubtr;
		}
		return measureProperty;
	};

	@Override
	public String toString() {
		// For example, ByteSubtr renders as "idStr = BS , idInt = 2".
		StringBuffer sb = new StringBuffer();
		sb.append("idStr = ");
		sb.append(getIdrStr());
		sb.append(" , idInt = ");
		sb.append(getTypeInt());
		return sb.toString();
	};
}
