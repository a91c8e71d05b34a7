package com.welmerix.rubix.user.shiro;

import java.util.Collection;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.pam.FirstSuccessfulStrategy;
import org.apache.shiro.realm.Realm;

/**
 * The first realm that signs the token in ends the attempt, so no later realm overwrites the
 * session's "loginType". When no realm signs it in and the last realm that tried refused it with a
 * {@link LoginAuthenticationException}, that refusal and its error code are thrown, as a single
 * realm would throw it.
 */
public class LoginAuthenticationStrategy extends FirstSuccessfulStrategy {

	private static final ThreadLocal<Throwable> lastFailure = new ThreadLocal<Throwable>();

	public LoginAuthenticationStrategy() {
		setStopAfterFirstSuccess(true);
	}

	@Override
	public AuthenticationInfo beforeAllAttempts(Collection<? extends Realm> realms, AuthenticationToken token)
			throws AuthenticationException {
		lastFailure.remove();
		return super.beforeAllAttempts(realms, token);
	}

	@Override
	public AuthenticationInfo afterAttempt(Realm realm, AuthenticationToken token, AuthenticationInfo singleRealmInfo,
			AuthenticationInfo aggregateInfo, Throwable t) throws AuthenticationException {
		if (t != null) {
			lastFailure.set(t);
		}
		return super.afterAttempt(realm, token, singleRealmInfo, aggregateInfo, t);
	}

	@Override
	public AuthenticationInfo afterAllAttempts(AuthenticationToken token, AuthenticationInfo aggregate)
			throws AuthenticationException {
		Throwable failure = lastFailure.get();
		lastFailure.remove();
		if ((aggregate == null || aggregate.getPrincipals() == null || aggregate.getPrincipals().isEmpty())
				&& failure instanceof LoginAuthenticationException) {
			throw (LoginAuthenticationException) failure;
		}
		return super.afterAllAttempts(token, aggregate);
	}
}
