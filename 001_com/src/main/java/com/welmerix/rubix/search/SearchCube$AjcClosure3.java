/*
 * AspectJ around closure for the time-range load: run unboxes start and end from the saved state,
 * calls loadDataToTableFromRequestAdvice, and returns null because the wrapped method is void.
 */
package com.welmerix.rubix.search;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class SearchCube$AjcClosure3 extends AroundClosure {
  public SearchCube$AjcClosure3(Object[] args) {
    super(args);
  }

  public Object run(Object[] args) {
    Object[] state = super.state;
    SearchCube.loadDataToTableFromRequestAdvice((SearchCube) state[0], Conversions.intValue(state[1]),
        Conversions.intValue(state[2]), (JoinPoint) state[3]);
    return null;
  }
}
