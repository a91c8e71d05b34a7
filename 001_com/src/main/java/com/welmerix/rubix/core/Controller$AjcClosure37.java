/*
 * Holds a Controller, a BaseAdapter and a JoinPoint for a returnConnection call. run forwards them
 * to Controller.returnConnection_aroundBody36 and, since that body yields nothing, returns null.
 */
package com.welmerix.rubix.core;

import com.welmerix.rubix.dao.BaseAdapter;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Controller$AjcClosure37 extends AroundClosure
{

	public Controller$AjcClosure37(Object args[])
	{
		super(args);
	}

	public Object run(Object args[])
	{
		Object state[] = ((Object [] ) (this.state));
		Controller.returnConnection_aroundBody36((Controller)state[0], (BaseAdapter)state[1], (JoinPoint)state[2]);
		return null;
	}
}
