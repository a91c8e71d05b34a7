/*
 * Holds only a Controller and a JoinPoint for a borrowConnection call. run forwards both to
 * Controller.borrowConnection_aroundBody18 and returns what it yields.
 */
package com.welmerix.rubix.core;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Controller$AjcClosure19 extends AroundClosure
{

	public Controller$AjcClosure19(Object args[])
	{
		super(args);
	}

	public Object run(Object args[])
	{
		Object state[] = ((Object [] ) (this.state));
		return Controller.borrowConnection_aroundBody18((Controller)state[0], (JoinPoint)state[1]);
	}
}
