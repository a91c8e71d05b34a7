/*
 * Around closure through which the Logger aspect proceeds into the body of
 * HttpLoginService.validateSession.
 */
package com.welmerix.rubix.user.management.login;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class HttpLoginService$AjcClosure5 extends AroundClosure
{
    public Object run(Object[] _ajc_args)
    {
        Object[] state = super.state;
        // Slot order matches validateSession's array: service, request, join point. The built
        // response goes back to the aspect.
        return HttpLoginService.validateSession_aroundBody4((HttpLoginService) state[0], (LoginRequestVO) state[1], (JoinPoint) state[2]);
    }

    public HttpLoginService$AjcClosure5(Object[] args)
    {
        super(args);
    }
}
