/*
 * Around-advice closure for validateBinSource: run calls validateBinSource_aroundBody124 with two
 * services, a Request, an ICube and the join point, and returns the boolean result.
 */
package com.welmerix.rubix.query;

import com.welmerix.rubix.core.ICube;
import com.welmerix.rubix.workflow.Request;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class DataService$AjcClosure125 extends AroundClosure {

    public DataService$AjcClosure125(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = (Object[])this.state;
        // The primitive boolean from the body is boxed by Conversions.booleanObject so it can
        // leave run as an Object.
        return Conversions.booleanObject(DataService.validateBinSource_aroundBody124((DataService) state[0], (DataService) state[1], (Request) state[2], (ICube) state[3], (JoinPoint) state[4]));
    }
}
