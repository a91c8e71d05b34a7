/*
 * Packages one child put for the logging advice. Its run method unpacks nine state slots and calls
 * putToCache, which forwards the key map, the two times, the data, the params and the lowest bin
 * timestamp to the child RubixCache held in slot 1.
 */
package com.welmerix.rubix.cache;

import com.welmerix.rubix.transform.AggregatedData;
import com.welmerix.rubix.util.QueryOptionalParam;

import java.util.LinkedHashMap;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class SingleEntityRubixCache$PutClosure extends AroundClosure {

    public SingleEntityRubixCache$PutClosure(Object[] args) {
        super(args);
    }

    public Object run(Object[] _AJ_args) {
        Object[] state = this.state;
        // The three long values arrive boxed and are unboxed here. The boolean result is boxed
        // again because run must return an Object, and the caller in put unboxes it.
        return Conversions.booleanObject(SingleEntityRubixCache.putToCache((SingleEntityRubixCache)state[0], (RubixCache)state[1], (LinkedHashMap)state[2], Conversions.longValue(state[3]), Conversions.longValue(state[4]), (AggregatedData)state[5], (QueryOptionalParam)state[6], Conversions.longValue(state[7]), (JoinPoint)state[8]));
    }
}
