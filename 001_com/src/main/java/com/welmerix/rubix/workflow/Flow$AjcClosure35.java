/*
 * Around-advice closure that restores a processor, a request, a response and an IndexedTable from
 * state and invokes Flow.execute_aroundBody34.
 */
package com.welmerix.rubix.workflow;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Flow$AjcClosure35 extends AroundClosure {

	public Flow$AjcClosure35(Object args[]) {
		super(args);
	}

	public Object run(Object args[]) {
		Object flow = this.state[0];
		// Slot 1 holds an IMeasureProcessor, not a Flow, so the cast order differs from most
		// sibling closures.
		Object processor = this.state[1];
		Object request = this.state[2];
		Object response = this.state[3];
		Object table = this.state[4];
		Object joinPoint = this.state[5];
		Flow.execute_aroundBody34((Flow) flow, (IMeasureProcessor) processor,
				(IRequest) request, (Response) response, (IndexedTable) table,
				(JoinPoint) joinPoint);
		return null;
	}
}
