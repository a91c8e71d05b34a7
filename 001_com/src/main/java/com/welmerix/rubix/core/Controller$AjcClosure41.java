/*
 * Holds a Controller and a JoinPoint for a getInstance call. run passes both to
 * Controller.getInstance_aroundBody40 and returns its result.
 */
package com.welmerix.rubix.core;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Controller$AjcClosure41 extends AroundClosure
{

	public Controller$AjcClosure41(Object args[])
	{
		super(args);
	}

	public Object run(Object args[])
	{
		Object state[] = ((Object [] ) (this.state));
		return Controller.getInstance_aroundBody40((Controller)state[0], (JoinPoint)state[1]);
	}
}
