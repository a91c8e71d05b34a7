/*
 * Four measure kinds. DERIVED_ANNOTATED counts as derived but not as derived at runtime, and BASIC
 * counts as neither.
 */
package com.welmerix.rubix.core;

public enum MeasureType {

	BASIC, DERIVED, DERIVED_ANNOTATED, DERIVED_DYNAMIC;

	public boolean isDerivedRuntime() {
		if (this == DERIVED || this == DERIVED_DYNAMIC)
			return true;
		return false;
	}

	public boolean isDerived() {
		if (this == DERIVED || this == DERIVED_ANNOTATED
				|| this == DERIVED_DYNAMIC)
			return true;
		return false;
	}
}
