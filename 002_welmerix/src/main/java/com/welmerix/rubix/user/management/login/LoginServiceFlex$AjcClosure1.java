/*
 * Around closure through which the Logger aspect proceeds into the body of LoginServiceFlex.login.
 */
package com.welmerix.rubix.user.management.login;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class LoginServiceFlex$AjcClosure1 extends AroundClosure
{
    public Object run(Object[] _ajc_args)
    {
        Object[] state = super.state;
        // Slot order matches LoginServiceFlex.login's array: service, request, join point. The
        // result goes back to the aspect.
        return LoginServiceFlex.login_aroundBody0((LoginServiceFlex) state[0], (LoginRequestVO) state[1], (JoinPoint) state[2]);
    }

    public LoginServiceFlex$AjcClosure1(Object[] args)
    {
        super(args);
    }
}
