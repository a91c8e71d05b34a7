package com.welmerix.rubix.sql.configuration;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The application's SQL resolver, named by RubixProperties.SQLRESOLVER: serves the beans of
 * RubixSqlAppConfig from its Spring context, built on the first request.
 */
public class RubixSqlResolver implements ISqlResolver {

	private ApplicationContext ctx;

	public RubixSqlResolver() {
	}

	@Override
	public synchronized <T> T getBean(Class<T> clazz) {
		if (ctx == null) {
			ctx = new AnnotationConfigApplicationContext(RubixSqlAppConfig.class);
		}
		return ctx.getBean(clazz);
	}

}
