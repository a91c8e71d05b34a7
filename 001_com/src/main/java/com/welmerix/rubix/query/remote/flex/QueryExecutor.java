package com.welmerix.rubix.query.remote.flex;

import com.welmerix.rubix.logging.util.LoggingInfoWrapper;
import com.welmerix.rubix.logging.util.RubixThreadLocal;
import com.welmerix.rubix.user.management.utils.HttpUtils;
import com.welmerix.rubix.workflow.RequestDataType;

import java.util.concurrent.Callable;

/**
 * Serves one request of a batch on a pool thread: it takes over the login and the call id of the
 * submitting call, then asks the service for the aggregate or time series the key names.
 */
public class QueryExecutor<T> implements Callable<T> {

	private final RubixService rubixService;
	private final String loginInfo;
	private final CachedQueryRequestKey key;
	private String callId;

	public QueryExecutor(RubixService rubixService, String loginInfo, CachedQueryRequestKey key) {
		this.rubixService = rubixService;
		this.loginInfo = loginInfo;
		this.key = key;
	}

	public void setCallId(String callId) {
		this.callId = callId;
	}

	@SuppressWarnings("unchecked")
	@Override
	public T call() {
		HttpUtils.setLoginInfo(loginInfo);
		LoggingInfoWrapper loggingInfoWrapper = new LoggingInfoWrapper();
		loggingInfoWrapper.setTransactionId(callId);
		RubixThreadLocal.set(loggingInfoWrapper);
		if (key.getRequestDataType() == RequestDataType.Aggregate) {
			return (T) rubixService.servAggregateInternal(key.getQueryRequest());
		}
		return (T) rubixService.servTimeseriesInternal(key.getQueryRequest());
	}
}
