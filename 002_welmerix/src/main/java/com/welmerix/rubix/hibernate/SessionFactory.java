package com.welmerix.rubix.hibernate;

import java.util.EnumMap;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.cfg.Configuration;
import org.hibernate.service.ServiceRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One Hibernate session factory per {@link SessionContext}, built on first use from the context's
 * configuration resource (its mapping list names the annotated entities).
 */
public class SessionFactory {

	private static Logger logger = LoggerFactory.getLogger(SessionFactory.class);

	private static final Map<SessionContext, SessionFactory> instances = new EnumMap<SessionContext, SessionFactory>(SessionContext.class);

	private final Configuration configuration;

	private final org.hibernate.SessionFactory sessionFactory;

	public static synchronized SessionFactory getInstance(SessionContext context) {
		SessionFactory instance = instances.get(context);
		if (instance == null) {
			instance = new SessionFactory(context);
			instances.put(context, instance);
		}
		return instance;
	}

	private SessionFactory(SessionContext context) {
		String resource = context.getConfigResource();
		logger.info("Building Hibernate session factory for {} from {}", context, resource);
		configuration = new Configuration().configure(resource);
		ServiceRegistry registry = new StandardServiceRegistryBuilder().applySettings(configuration.getProperties()).build();
		sessionFactory = configuration.buildSessionFactory(registry);
	}

	/**
	 * The session bound to the current thread (current_session_context_class thread): callers
	 * begin its transaction, and commit or rollback ends and closes it.
	 */
	public Session getSession() {
		return sessionFactory.getCurrentSession();
	}

	/**
	 * A property of the configuration, such as hbm2ddl.rubix_files; null when it is not set.
	 */
	public String getProperty(String key) {
		return configuration.getProperty(key);
	}
}
