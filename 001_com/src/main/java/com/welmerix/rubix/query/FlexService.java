package com.welmerix.rubix.query;

import com.welmerix.rubix.configuration.ConfigFactory;
import com.welmerix.rubix.configuration.IGenericConfig;
import com.welmerix.rubix.query.remote.flex.AggregateResponse;
import com.welmerix.rubix.query.remote.flex.IDimensionConvertorMap;
import com.welmerix.rubix.query.remote.flex.QueryRequest;
import com.welmerix.rubix.query.remote.flex.RubixService;
import com.welmerix.rubix.query.remote.flex.TimeseriesResponse;
import com.welmerix.rubix.query.remote.flex.mbean.QueryMonitor;
import com.welmerix.rubix.search.ISearchService;
import com.welmerix.rubix.workflow.Flow;

import java.lang.management.ManagementFactory;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rubix.exception.RubixException;

public class FlexService {

	public static final Logger logger = LoggerFactory
			.getLogger(FlexService.class);

	/**
	 * Taken from the configuration once when the class loads and shared by every FlexService
	 * instance.
	 */
	private static RubixService rubixService;

	/**
	 * static block to register mbean
	 */
	static {
		// The RubixService bean, the one the cluster tasks use, so the caches that serve Flex
		// see their puts and clears.
		rubixService = ConfigFactory.getInstance().getBean(RubixService.class);
		
		// A JMX thread has no signed-in user: the mbean's RubixService is built with no
		// IAuthoriseConfig, so its AuthorisationService adds no per-user filters.
		QueryMonitor mbean = new QueryMonitor(new RubixService(ConfigFactory.getInstance()
				.getBean(Flow.class), ConfigFactory.getInstance().getBean(
				IGenericConfig.class), ConfigFactory.getInstance().getBean(
				IDimensionConvertorMap.class), ConfigFactory.getInstance().getBean(
				ISearchService.class), null, ConfigFactory.getInstance().getBean(IRequestValidator.class)));
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

		// A registration failure, such as the name already being registered, is only logged, so
		// class loading still succeeds.
		try {
			ObjectName name = new ObjectName(
					"com.welmerix.rubix.query.remote.flex.mbean:type=QueryMonitorMBean");
			mbs.registerMBean(mbean, name);
		} catch (Throwable t) {
			logger.error(t.getMessage(), t);
		}
	}

	/**
	 * Each serv method only delegates and routes any Throwable through logAndThrowException, so
	 * callers see unchecked exceptions only.
	 */
	public AggregateResponse servAggregate(QueryRequest request) {
		try {
			return rubixService.servAggregate(request);
		} catch (Throwable t) {
			throw logAndThrowException(t);
		}
	}

	public List<AggregateResponse> servAggregateMultiple(
			List<QueryRequest> requestList) {
		try {
			return rubixService.servAggregateMultiple(requestList);
		} catch (Throwable t) {
			throw logAndThrowException(t);
		}
	}

	public TimeseriesResponse servTimeseries(QueryRequest request) {
		try {
			return rubixService.servTimeseries(request);
		} catch (Throwable t) {
			throw logAndThrowException(t);
		}
	}

	public List<TimeseriesResponse> servTimeseriesMultiple(
			List<QueryRequest> requestList) {
		try {
			return rubixService.servTimeseriesMultiple(requestList);
		} catch (Throwable t) {
			throw logAndThrowException(t);
		}
	}

	/**
	 * Logs, then returns an exception for the caller to throw. A RubixException passes through
	 * unchanged; anything else, including checked exceptions and Errors, is wrapped in a
	 * RuntimeException.
	 */
	private RuntimeException logAndThrowException(Throwable ex) {
		logger.error("", ex);
		if (ex instanceof RubixException) {
			return (RubixException) ex;
		}
		return new RuntimeException(ex);
	}
}
