/*
 * AspectJ around closure for the response load: run reads cube, response, boxed start and end, and
 * the join point from fixed state slots. It then calls loadDataToTableFromResponseAdvice and
 * returns null because the method is void.
 */
package com.welmerix.rubix.search;

import com.welmerix.rubix.query.remote.flex.AggregateResponse;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class SearchCube$AjcClosure5 extends AroundClosure {
  public SearchCube$AjcClosure5(Object[] args) {
    super(args);
  }

  public Object run(Object[] args) {
    Object[] state = super.state;
    SearchCube.loadDataToTableFromResponseAdvice((SearchCube) state[0], (AggregateResponse) state[1],
        Conversions.intValue(state[2]), Conversions.intValue(state[3]), (JoinPoint) state[4]);
    return null;
  }
}
