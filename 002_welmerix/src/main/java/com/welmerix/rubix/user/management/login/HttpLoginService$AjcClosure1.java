/*
 * Around closure through which the Logger aspect proceeds into the body of
 * HttpLoginService.getInstance.
 */
package com.welmerix.rubix.user.management.login;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class HttpLoginService$AjcClosure1 extends AroundClosure
{
    public Object run(Object[] _ajc_args)
    {
        // The join point is the only captured value, at slot 0.
        return HttpLoginService.getInstance_aroundBody0((JoinPoint) super.state[0]);
    }

    public HttpLoginService$AjcClosure1(Object[] args)
    {
        super(args);
    }
}
