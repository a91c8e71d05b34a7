/*
 * Around closure through which the Logger aspect proceeds into the body of
 * HttpLoginService.setTimeZone.
 */
package com.welmerix.rubix.user.management.login;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class HttpLoginService$AjcClosure11 extends AroundClosure
{
    public Object run(Object[] _ajc_args)
    {
        Object[] state = super.state;
        // Slot order must match setTimeZone's array: service, request, join point. The body is
        // void, so run yields null.
        HttpLoginService.setTimeZone_aroundBody10((HttpLoginService) state[0], (LoginRequestVO) state[1], (JoinPoint) state[2]);
        return null;
    }

    public HttpLoginService$AjcClosure11(Object[] args)
    {
        super(args);
    }
}
