/*
 * Carries the executor, the adapter and the join point into the aspect's around advice; when the
 * advice proceeds, run unpacks them in that order and closes the adapter.
 */
package com.welmerix.rubix.insta;

import com.welmerix.rubix.dao.BaseAdapter;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class InstaTaskExecutor$AjcClosure1 extends AroundClosure {
  public InstaTaskExecutor$AjcClosure1(Object[] state) {
    super(state);
  }
  public Object run(Object[] args) {
    Object[] state = (Object[])this.state;
    InstaTaskExecutor.close_aroundBody0((InstaTaskExecutor) state[0], (BaseAdapter) state[1], (JoinPoint) state[2]);
    return null;
  }
}
