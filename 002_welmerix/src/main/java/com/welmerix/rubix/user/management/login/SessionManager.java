/*
 * Keeps a process-wide registry of login sessions, held as the map view of a Guava cache keyed by
 * session id. There is one shared instance. Entries are added by createSession, read by getSession
 * and dropped by removeSession, and adding a second session with the same id replaces the first. A
 * separate static helper rolls back a Hibernate transaction that is still open.
 */
package com.welmerix.rubix.user.management.login;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.hibernate.Session;

public class SessionManager {
	
	private static SessionManager instance = new SessionManager();
	
	private static final int DEFAULT_CUNCURRENCY_LEVEL = 16;
	/**
	 * The largest int value, in minutes, so in practice entries never expire by age and leave only
	 * through removeSession.
	 */
	private static final int SESSION_EXPIRE_PERIOD = 2147483647;
	
	private ConcurrentMap<String, SessionInfo> sessionMap;
	
	private SessionManager() {
		Cache<String, SessionInfo> cache = CacheBuilder.newBuilder().concurrencyLevel(DEFAULT_CUNCURRENCY_LEVEL).expireAfterWrite(SESSION_EXPIRE_PERIOD, TimeUnit.MINUTES).build();
		sessionMap = cache.asMap();
	}
	
	public static SessionManager getInstance() {
		return instance;
	}
	
	public SessionInfo createSession( String userName, String password, String sessionId) {
		
		SessionInfo sessionInfo = new SessionInfo(userName, password, sessionId);
		sessionMap.put(sessionInfo.getSessionId(), sessionInfo);
		return sessionInfo;
	}
	
	public SessionInfo getSession(String sessionId) {
		
		return sessionMap.get(sessionId);
	}
	
	public void removeSession(String sessionId) {
		
		sessionMap.remove(sessionId);
	}
	
	/**
	 * A rollback happens only when the session is open and its transaction was not committed.
	 */
	public static void rollbackIfStillOpen(Session session) {
		 
		if (session.isOpen() && !session.getTransaction().wasCommitted()) {
			session.getTransaction().rollback();
		}
	}
}
