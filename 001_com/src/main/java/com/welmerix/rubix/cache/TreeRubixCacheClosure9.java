package com.welmerix.rubix.cache;

import com.welmerix.rubix.core.Controller;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

// Runs the intercepted getAllBinSources call on the controller held in the closure state.
public class TreeRubixCacheClosure9 extends AroundClosure {

  public TreeRubixCacheClosure9(Object[] args) {
    super(args);
  }

  /**
   * The args parameter is ignored. state[2] is the bin class, and state[3] is a boxed int that
   * Conversions unboxes.
   */
  public Object run(Object[] args) {
    Object[] state = super.state;
    return ((Controller) state[1]).getAllBinSources((String) state[2], Conversions.intValue(state[3]));
  }
}
