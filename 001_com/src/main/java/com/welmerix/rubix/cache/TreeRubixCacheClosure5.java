package com.welmerix.rubix.cache;

import com.welmerix.rubix.core.DataMergeType;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.aspectj.runtime.internal.AroundClosure;

// Runs the intercepted mergePathValuesHelper call on the cache held in the closure state.
public class TreeRubixCacheClosure5 extends AroundClosure {

  public TreeRubixCacheClosure5(Object[] args) {
    super(args);
  }

  /**
   * The args parameter is ignored. state[2] to state[6] are passed on as mergePathValuesHelper's
   * five arguments, in order.
   */
  public Object run(Object[] args) {
    Object[] state = super.state;
    return ((TreeRubixCache) state[1]).mergePathValuesHelper((List) state[2], (Map) state[3],
        (Collection) state[4], (Long) state[5], (DataMergeType) state[6]);
  }
}
