/*
 * Holds the argument array captured in AbstractMeasureProcessor.execute for the no-dependent-data
 * case and, when run, replays it as a call to executeNullBody, which invokes the three-argument
 * execute with a null table.
 */
package com.welmerix.rubix.processor;

import com.welmerix.rubix.workflow.IRequest;
import com.welmerix.rubix.workflow.IndexedTable;
import com.welmerix.rubix.workflow.Response;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class AbstractMeasureProcessor$AjcClosure3 extends AroundClosure
{

	public AbstractMeasureProcessor$AjcClosure3(Object[] state)
	{
		super(state);
	}

	/**
	 * The state order (two processors, request, response, table, join point) must match the array
	 * built in execute; args is ignored and null is returned.
	 */
	public Object run(Object[] args)
	{
		Object[] closureState = state;
		AbstractMeasureProcessor.executeNullBody((AbstractMeasureProcessor)closureState[0], (AbstractMeasureProcessor)closureState[1], (IRequest)closureState[2], (Response)closureState[3], (IndexedTable)closureState[4], (JoinPoint)closureState[5]);
		return null;
	}
}
