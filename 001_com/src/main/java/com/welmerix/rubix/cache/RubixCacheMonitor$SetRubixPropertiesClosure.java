/*
 * Lets the Logger aspect run setRubixPropertiesBody through run, and state holds the monitor, the
 * property name, the value and the join point. run returns null.
 */
package com.welmerix.rubix.cache;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class RubixCacheMonitor$SetRubixPropertiesClosure extends AroundClosure {

	public RubixCacheMonitor$SetRubixPropertiesClosure(Object args[]) {
		super(args);
	}

	public Object run(Object args[]) {
		Object state[] = (Object[]) super.state;
		RubixCacheMonitor.setRubixPropertiesBody((RubixCacheMonitor) state[0],
				(String) state[1], (String) state[2], (JoinPoint) state[3]);
		return null;
	}
}
