/*
 * AspectJ around closure for the cube load: run unboxes start and end and passes cube, filters and
 * join point to loadDataToTableFromCubeAdvice in the state array's order. It returns null.
 */
package com.welmerix.rubix.search;

import com.welmerix.rubix.core.ICube;

import java.util.Collection;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class SearchCube$AjcClosure9 extends AroundClosure {
  public SearchCube$AjcClosure9(Object[] args) {
    super(args);
  }

  public Object run(Object[] args) {
    Object[] state = super.state;
    SearchCube.loadDataToTableFromCubeAdvice((SearchCube) state[0], (ICube) state[1], Conversions.intValue(state[2]),
        Conversions.intValue(state[3]), (Collection) state[4], (JoinPoint) state[5]);
    return null;
  }
}
