/*
 * Keeps the six arguments of a transform call. run casts them back in order and returns the result
 * of Controller.transform_aroundBody54.
 */
package com.welmerix.rubix.core;

import com.welmerix.rubix.cds.Table;
import com.welmerix.rubix.transform.TransformationEngine;

import java.util.Collection;
import java.util.LinkedHashMap;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Controller$AjcClosure55 extends AroundClosure
{

	public Controller$AjcClosure55(Object args[])
	{
		super(args);
	}

	public Object run(Object args[])
	{
		// Slot 1 holds the TransformationEngine and slot 2 the Table. No slot needs unboxing, so
		// each one is a plain cast.
		Object state[] = ((Object [] ) (this.state));
		return Controller.transform_aroundBody54((Controller)state[0], (TransformationEngine)state[1], (Table)state[2], (Collection)state[3], (LinkedHashMap)state[4], (JoinPoint)state[5]);
	}
}
