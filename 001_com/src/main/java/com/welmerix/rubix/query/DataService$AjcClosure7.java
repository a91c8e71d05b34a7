/*
 * Lets around advice resume a getRootFilter call by restoring the captured list and boolean flag.
 */
package com.welmerix.rubix.query;

import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

/**
 * Closure class for around-advice on the getRootFilter
 * method in {@link DataService}.
 */
public class DataService$AjcClosure7 extends AroundClosure {
	public DataService$AjcClosure7 (Object[] args) { super(args); }

	public Object run(Object[] args) {
		Object[] state = super.state;
		// Slot 3 is a boxed Boolean, which Conversions.booleanValue unboxes. The List cast is raw,
		// so its element type is only checked when the body uses it.
		return DataService.getRootFilter_aroundBody6((DataService)state[0],(DataService)state[1],(List) state[2],Conversions.booleanValue(state[3]),(JoinPoint) state[4]);
	}
}
