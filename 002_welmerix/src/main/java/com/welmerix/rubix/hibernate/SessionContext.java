package com.welmerix.rubix.hibernate;

/**
 * The databases a server talks to through Hibernate. Each context is configured by its own
 * Hibernate configuration resource; the system property "rubix.hibernate.<context>.cfg" (context
 * name in lower case) names another resource, so a run can point a context at another database.
 */
public enum SessionContext {

	/**
	 * The server's own embedded HSQLDB (availability maps, search tables, SQL interface).
	 */
	DEFAULT("hibernate-default.cfg.xml"),

	/**
	 * The PostgreSQL database shared by the servers of a cluster (user management, permissions,
	 * launch boards, rules).
	 */
	DISTRIBUTED("hibernate-distributed.cfg.xml");

	private final String configResource;

	SessionContext(String configResource) {
		this.configResource = configResource;
	}

	public String getConfigResource() {
		return System.getProperty("rubix.hibernate." + name().toLowerCase() + ".cfg", configResource);
	}
}
