/*
 * Around closure through which the Logger aspect proceeds into the body of HttpLoginService.login.
 */
package com.welmerix.rubix.user.management.login;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class HttpLoginService$AjcClosure3 extends AroundClosure
{
    public Object run(Object[] _ajc_args)
    {
        Object[] state = super.state;
        // Slots are unpacked in the order login fills them: service, request, join point. The
        // response is returned to the aspect.
        return HttpLoginService.login_aroundBody2((HttpLoginService) state[0], (LoginRequestVO) state[1], (JoinPoint) state[2]);
    }

    public HttpLoginService$AjcClosure3(Object[] args)
    {
        super(args);
    }
}
