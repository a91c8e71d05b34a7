package com.welmerix.rubix.configuration;

import com.welmerix.rubix.core.distribution.RubixDistribution;
import com.welmerix.rubix.hibernate.SessionContext;
import com.welmerix.rubix.query.FlexService;
import com.welmerix.rubix.query.remote.flex.RubixService;
import com.welmerix.rubix.scheduler.QueryRequestPrefetchTaskManager;
import com.welmerix.rubix.search.SearchConfiguration;
import com.welmerix.rubix.search.SearchDataScheduler;
import com.welmerix.rubix.stats.RubixStatsMBeansInitializer;
import com.welmerix.rubix.user.management.IDML;
import com.welmerix.rubix.user.management.InitDatabase;

import java.util.Collections;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The start of the program (web.xml): when the web application starts, builds the configuration
 * of the run mode (RubixProperties.Runmode), joins this node to its cluster, registers the stats
 * and QueryMonitor MBeans, schedules the search data, when CachePreloadEnabled, loads the
 * caches back from disk and, when DataPrefetchScheduler, starts the prefetch scheduler.
 */
public class RubixContextListener implements ServletContextListener {

	private static Logger logger = LoggerFactory.getLogger(RubixContextListener.class);

	@Override
	public void contextInitialized(ServletContextEvent event) {
		logger.info("Starting in run mode {}", RubixProperties.Runmode.getValue());
		Config config = ConfigFactory.getInstance();
		if (config == null) {
			throw new IllegalStateException("Unknown run mode " + RubixProperties.Runmode.getValue());
		}
		// the server's own in-memory store (search, availability and report tables)
		InitDatabase.initializeDatabaseTables(Collections.<IDML> emptyList(), SessionContext.DEFAULT);
		// the database the servers of a cluster share (users, permissions, saved filters)
		InitDatabase.initializeDatabaseTables(Collections.<IDML> emptyList(), SessionContext.DISTRIBUTED);
		RubixDistribution distribution = config.getBean(RubixDistribution.class);
		config.getBean(RubixService.class);
		try {
			RubixStatsMBeansInitializer.initializeBeans();
			// the adaptive eviction service's MBean, with the optimizations of rubixOptimizations.properties
			config.getBean(com.welmerix.rubix.adaptive.RubixAdaptivePolicyRegister.class);
			// FlexService registers the QueryMonitor MBean when its class is initialised.
			Class.forName(FlexService.class.getName(), true, RubixAppConfig.DEFAULT_CLASS_LOADER);
		} catch (Exception e) {
			throw new IllegalStateException("MBean registration failed", e);
		}
		SearchDataScheduler.populateSearchData(config.getBean(SearchConfiguration.class).getSearchCubes());
		// with the disk store on, this node's segments come from the other members before queries are served
		distribution.fetchCacheData();
		if (RubixProperties.CachePreloadEnabled.getBooleanValue()) {
			distribution.cachePreload();
		}
		if (RubixProperties.DataPrefetchScheduler.getBooleanValue()) {
			config.getBean(QueryRequestPrefetchTaskManager.class).restartPrefetchScheduler();
		}
		logger.info("Started");
	}

	/**
	 * The shutdown hooks of the cluster and the cache manager stop them when the JVM exits.
	 */
	@Override
	public void contextDestroyed(ServletContextEvent event) {
		logger.info("Stopping");
	}
}
