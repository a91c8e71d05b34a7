/*
 * AspectJ around closure that, when run, ignores its arguments, passes its three captured state
 * values to RubixDiskStoreFacade's eviction body, and returns null.
 */
package com.welmerix.rubix.disk;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class TriggerEvictionFromDiskClosure extends AroundClosure {

	public TriggerEvictionFromDiskClosure(Object[] state) {
		super(state);
	}
	
	public Object run(Object[] args) {
		Object[] state = super.state;
		RubixDiskStoreFacade.triggerEvictionFromDisk_aroundBody0((RubixDiskStoreFacade) state[0], (RubixDiskStoreFacade) state[1], (JoinPoint) state[2]);
		return null;
	}

}
