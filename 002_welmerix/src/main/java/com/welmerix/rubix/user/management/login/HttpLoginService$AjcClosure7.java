/*
 * Around closure through which the Logger aspect proceeds into the body of
 * HttpLoginService.resetPassword.
 */
package com.welmerix.rubix.user.management.login;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class HttpLoginService$AjcClosure7 extends AroundClosure
{
    public Object run(Object[] _ajc_args)
    {
        Object[] state = super.state;
        // Slot order matches resetPassword's array: service, request, join point. A void body
        // means run returns null.
        HttpLoginService.resetPassword_aroundBody6((HttpLoginService) state[0], (LoginRequestVO) state[1], (JoinPoint) state[2]);
        return null;
    }

    public HttpLoginService$AjcClosure7(Object[] args)
    {
        super(args);
    }
}
