package com.welmerix.rubix.configuration;

import com.welmerix.rubix.authorize.AuthorisationService;
import com.welmerix.rubix.authorize.AuthoriseConfig;
import com.welmerix.rubix.authorize.IAuthoriseConfig;
import com.welmerix.rubix.cache.CacheTimeSeriesLevelPolicy;
import com.welmerix.rubix.cache.ICacheTimeSeriesPolicy;
import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.cache.flash.FlashAllocationManager;
import com.welmerix.rubix.cache.flash.NativeAllocatorHelper;
import com.welmerix.rubix.cache.sync.SegmentSyncManager;
import com.welmerix.rubix.core.Controller;
import com.welmerix.rubix.core.distribution.RubixDistribution;
import com.welmerix.rubix.query.DataService;
import com.welmerix.rubix.query.DummyRequestValidator;
import com.welmerix.rubix.query.FlexDimensionCovertorMap;
import com.welmerix.rubix.query.IRequestValidator;
import com.welmerix.rubix.query.ISubQueryCachePolicy;
import com.welmerix.rubix.query.QueryOptimizer;
import com.welmerix.rubix.query.data.ExcludedDimensionValuesLoader;
import com.welmerix.rubix.query.data.IExcludedDimensionValuesLoader;
import com.welmerix.rubix.query.remote.flex.IDimensionConvertorMap;
import com.welmerix.rubix.query.remote.flex.RubixService;
import com.welmerix.rubix.scheduler.QueryRequestPrefetchTaskManager;
import com.welmerix.rubix.search.GenericSearchService;
import com.welmerix.rubix.search.ISearchService;
import com.welmerix.rubix.search.SearchConfiguration;
import com.welmerix.rubix.user.permission.IPermissionTemplate;
import com.welmerix.rubix.util.ConverterService;
import com.welmerix.rubix.util.Utility;
import com.welmerix.rubix.workflow.CubeManager;
import com.welmerix.rubix.workflow.ExpandedCubeGenerator;
import com.welmerix.rubix.workflow.Flow;
import com.welmerix.rubix.workflow.ICubeGenerator;
import com.welmerix.rubix.workflow.ICubePropertyToMultiProcessorMap;
import com.welmerix.rubix.workflow.IMeasureProcessorMap;
import com.welmerix.rubix.workflow.SingleNodeConfigurableCubeGenerator;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

/**
 * The application's Spring configuration: the beans the Resolver serves through
 * ConfigFactory.getInstance().getBean(X.class). Beans are made when first asked for, so a bean
 * may itself ask ConfigFactory for another while it is made.
 */
@Configuration
@Lazy
public class RubixAppConfig {

	/**
	 * The class loader that loaded the application; threads the program starts take it as their
	 * context class loader, and the application's resources are read through it.
	 */
	public static final ClassLoader DEFAULT_CLASS_LOADER = RubixAppConfig.class.getClassLoader();

	/** The granularity of the bins the cubes are cached at. */
	@Bean
	public TimeGranularity timeGranularity() {
		return TimeGranularity.HOUR;
	}

	/** The cube "global", expanded per measure type, without distribution keys on a single node. */
	@Bean
	public ICubeGenerator cubeGenerator() {
		return new SingleNodeConfigurableCubeGenerator(new ExpandedCubeGenerator(new RubixCubeGenerator(timeGranularity())));
	}

	@Bean
	public CubeManager cubeManager() {
		return new CubeManager(cubeGenerator());
	}

	@Bean
	public IMeasureProcessorMap measureProcessorMap() {
		return new RubixMeasureProcessorMap(cubeManager());
	}

	@Bean
	public ICubePropertyToMultiProcessorMap cubePropertyToMultiProcessorMap() {
		return new RubixCubePropertyToMultiProcessorMap();
	}

	/**
	 * Made after the measure processor map, whose derived measures afterPropertiesSet (called by
	 * Spring) adds to the measures.
	 */
	@Bean
	public IGenericConfig genericConfig() {
		measureProcessorMap();
		return new RubixGenericConfig();
	}

	@Bean
	public Flow flow() {
		return new Flow(cubeManager(), measureProcessorMap(), cubePropertyToMultiProcessorMap(), RubixAggregationPolicy.class);
	}

	/** The rule services: the application has none. */
	@Bean
	public List<Class<?>> ruleServices() {
		return new ArrayList<Class<?>>();
	}

	@Bean
	public IPermissionTemplate permissionTemplate() {
		return new RubixPermissionTemplate();
	}

	@Bean
	public IAuthoriseConfig authoriseConfig() {
		return new AuthoriseConfig(permissionTemplate());
	}

	@Bean
	public IDimensionConvertorMap dimensionConvertorMap() {
		return new FlexDimensionCovertorMap();
	}

	@Bean
	public ConverterService converterService() {
		return new ConverterService(genericConfig(), dimensionConvertorMap());
	}

	@Bean
	public AuthorisationService authorisationService() {
		return new AuthorisationService(authoriseConfig(), converterService());
	}

	@Bean
	public SearchConfiguration searchConfiguration() {
		return new com.welmerix.rubix.search.RubixSearchConfiguration();
	}

	@Bean
	public ISearchService searchService() {
		return new GenericSearchService(searchConfiguration());
	}

	@Bean
	public Controller controller() {
		return new Controller(genericConfig(), searchService());
	}

	@Bean
	public QueryOptimizer queryOptimizer() {
		return new QueryOptimizer(flow(), genericConfig(), searchService(), authorisationService());
	}

	@Bean
	public IRequestValidator requestValidator() {
		return new DummyRequestValidator();
	}

	@Bean
	public ISubQueryCachePolicy subQueryCachePolicy() {
		return new RubixSubQueryCachePolicy();
	}

	@Bean
	public ICacheTimeSeriesPolicy cacheTimeSeriesPolicy() {
		return new CacheTimeSeriesLevelPolicy(Utility.getLevelPointMap(RubixProperties.TimeseriesLevelMap.getValue()));
	}

	@Bean
	public DataService dataService() {
		return new DataService(flow(), searchService(), authorisationService(), genericConfig(), queryOptimizer(),
				requestValidator(), subQueryCachePolicy());
	}

	/** The one RubixService: Flex, the cluster tasks and the QueryMonitor MBean share its caches. */
	@Bean
	public RubixService rubixService() {
		return new RubixService(genericConfig(), dimensionConvertorMap(), searchService(), authorisationService(),
				dataService(), converterService());
	}

	@Bean
	public IExcludedDimensionValuesLoader excludedDimensionValuesLoader() {
		return new ExcludedDimensionValuesLoader(genericConfig());
	}

	/** No flash device here: the stand-in helper turns flash off in afterPropertiesSet. */
	@Bean
	public FlashAllocationManager flashAllocationManager() {
		return new FlashAllocationManager(new NativeAllocatorHelper(), RubixProperties.NODE_UNIQUE_IDENTIFIER.getValue());
	}

	@Bean
	public SegmentSyncManager segmentSyncManager() {
		return new SegmentSyncManager();
	}

	@Bean
	public RubixDistribution rubixDistribution() {
		return new RubixDistribution(searchService(), segmentSyncManager());
	}

	/** The adaptive eviction service (its MBean) and the optimizations of rubixOptimizations.properties on it. */
	@Bean
	public com.welmerix.rubix.adaptive.impl.AdaptivePolicyServiceImpl adaptivePolicyService() {
		return new com.welmerix.rubix.adaptive.impl.AdaptivePolicyServiceImpl();
	}

	@Bean
	public com.welmerix.rubix.adaptive.RubixAdaptivePolicyRegister rubixAdaptivePolicyRegister() throws Exception {
		return new com.welmerix.rubix.adaptive.RubixAdaptivePolicyRegister(adaptivePolicyService());
	}

	@Bean
	public QueryRequestPrefetchTaskManager queryRequestPrefetchTaskManager() {
		return QueryRequestPrefetchTaskManager.getInstance();
	}

	/** Queued reports (Flex destination AsynchRubixService): aggregate CSV files under report.folder, entries in the shared database. */
	@Bean
	public com.welmerix.rubix.query.remote.flex.AsynchRubixService asynchRubixService() {
		return new com.welmerix.rubix.query.remote.flex.AsynchRubixService(rubixService(), genericConfig().getMeasures(),
				new com.welmerix.rubix.report.ReportGeneratorFactory(new java.io.File(RubixProperties.ReportFolder.getValue()),
						java.util.Collections.<com.welmerix.rubix.core.IMeasure> emptySet()),
				dimensionConvertorMap(), new com.welmerix.rubix.report.WandlDBUtilService(com.welmerix.rubix.hibernate.SessionContext.DISTRIBUTED));
	}
}
