/*
 * Carries the state array that UniqueCountProcessor.execute builds and, when the tracing aspect
 * runs it, replays executeBody with those values.
 */
package com.welmerix.rubix.processor;

import com.welmerix.rubix.workflow.IRequest;
import com.welmerix.rubix.workflow.IndexedTable;
import com.welmerix.rubix.workflow.Response;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class UniqueCountProcessorClosure extends AroundClosure {
    public UniqueCountProcessorClosure(Object[] args) {
        super(args);
    }

    /**
     * The argument is ignored; everything comes from state, in the order set by execute.
     */
    public Object run(Object[] _AJP_args) {
        UniqueCountProcessor.executeBody((UniqueCountProcessor) this.state[0], (IRequest) this.state[1], (Response) this.state[2], (IndexedTable) this.state[3], (JoinPoint) this.state[4]);
        return null;
    }
}
