/*
 * AspectJ around closure for the controller call: run unpacks cube, controller, target cube, long
 * range bounds, filters and join point. It returns populateDimensionSetFromDaoAdvice's table. The
 * slot order must match the array built in loadDataToTableFromCubeAdvice.
 */
package com.welmerix.rubix.search;

import com.welmerix.rubix.core.Controller;
import com.welmerix.rubix.core.ICube;

import java.util.Collection;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class SearchCube$AjcClosure7 extends AroundClosure {
  public SearchCube$AjcClosure7(Object[] args) {
    super(args);
  }

  public Object run(Object[] args) {
    Object[] state = super.state;
    return SearchCube.populateDimensionSetFromDaoAdvice((SearchCube) state[0], (Controller) state[1],
        (ICube) state[2], Conversions.longValue(state[3]), Conversions.longValue(state[4]),
        (Collection) state[5], (JoinPoint) state[6]);
  }
}
