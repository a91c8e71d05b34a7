/*
 * AspectJ around closure used when the logging aspect proceeds: run reads the saved state in the
 * order cube, data service, request, join point, and returns servAggregateAdvice's response.
 */
package com.welmerix.rubix.search;

import com.welmerix.rubix.query.DataService;
import com.welmerix.rubix.query.IQueryRequest;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SearchCube$AjcClosure1 extends AroundClosure {
  public SearchCube$AjcClosure1(Object[] args) {
    super(args);
  }

  public Object run(Object[] args) {
    Object[] state = super.state;
    return SearchCube.servAggregateAdvice((SearchCube) state[0], (DataService) state[1],
        (IQueryRequest) state[2], (JoinPoint) state[3]);
  }
}
