package com.welmerix.rubix.cache;

import com.welmerix.rubix.parameters.FilterRequest;

import org.aspectj.runtime.internal.AroundClosure;

// Runs the intercepted getTupleIDsFor call on the cache held in the closure state.
public class TreeRubixCacheClosure1 extends AroundClosure {

  public TreeRubixCacheClosure1(Object[] args) {
    super(args);
  }

  /**
   * The args parameter is ignored. state[1] is the cache and state[2] the filter.
   */
  public Object run(Object[] args) {
    Object[] state = super.state;
    return ((TreeRubixCache) state[1]).getTupleIDsFor((FilterRequest) state[2]);
  }
}
