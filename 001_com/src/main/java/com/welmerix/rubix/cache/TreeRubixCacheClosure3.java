/*
 * An AspectJ around closure that calls mergePathValues on the cache held in its state array,
 * unpacking the eight arguments.
 */
package com.welmerix.rubix.cache;

import com.welmerix.rubix.util.QueryOptionalParam;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.aspectj.runtime.internal.AroundClosure;

// Runs the intercepted mergePathValues call on the cache held in the closure state.
public class TreeRubixCacheClosure3 extends AroundClosure {

  public TreeRubixCacheClosure3(Object[] args) {
    super(args);
  }

  public Object run(Object[] args) {
    Object[] state = super.state;
    // state[1] is the target cache and state[2] to state[9] are the arguments in declaration
    // order; run's own args are not read.
    return ((TreeRubixCache) state[1]).mergePathValues((Map) state[2], (LinkedHashMap) state[3],
        (Collection) state[4], (Collection) state[5], (Map) state[6], (Long) state[7], (Long[]) state[8],
        (QueryOptionalParam) state[9]);
  }
}
