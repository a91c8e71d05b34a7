/*
 * Serves aggregate query requests through SQL. Each request is turned into SQL, rewritten by the
 * configured ISqlProcessor and run through the ISqlQueryExecutor from the Spring data source
 * context. Its table is then post-processed into an AggregateResponse. Requests run one after
 * another in list order, and an exception for any of them ends the whole batch; the timeseries
 * calls throw.
 */
package com.welmerix.rubix.sql.query;

import com.welmerix.rubix.configuration.RubixProperties;
import com.welmerix.rubix.query.data.Table;
import com.welmerix.rubix.query.remote.flex.AggregateResponse;
import com.welmerix.rubix.query.remote.flex.IRubixService;
import com.welmerix.rubix.query.remote.flex.NameValue;
import com.welmerix.rubix.query.remote.flex.QueryRequest;
import com.welmerix.rubix.query.remote.flex.TimeseriesResponse;
import com.welmerix.rubix.sql.configuration.SqlConfig;
import com.welmerix.rubix.sql.configuration.SqlDataSourceApplicationContext;
import com.welmerix.rubix.sql.configuration.SqlQueryEngineType;
import com.welmerix.rubix.sql.core.ISqlGenericConfig;
import com.welmerix.rubix.sql.core.ISqlInputConfig;
import com.welmerix.rubix.sql.core.ISqlProcessor;
import com.welmerix.rubix.workflow.ReqParamKey;
import com.welmerix.rubix.workflow.RequestDataType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlService implements IRubixService{
	
	Logger logger = LoggerFactory.getLogger(SqlService.class);

	/**
	 * Looks up the executor bean on each call; the context behind it is built on first use.
	 */
	public Table servRequest(ISqlTypeQueryRequest request)
	{
		ISqlQueryExecutor sqlQueryExecutor = SqlDataSourceApplicationContext.getInstance().<ISqlQueryExecutor>getBean(ISqlQueryExecutor.class);
		return sqlQueryExecutor.executeQuery(request);
	}

	@Override
	public AggregateResponse servAggregate(QueryRequest request) {
		// Wraps the single request in a one-element list and returns its only response.
		List<AggregateResponse> responses = servAggregateMultiple(Arrays.asList(request));
		return responses.get(0);
	}

	@Override
	public List<AggregateResponse> servAggregateMultiple(
			List<QueryRequest> requestList) {
		
		// fromString throws IllegalArgumentException for an engine name that has no enum constant.
		SqlQueryEngineType sqlQueryEngineType = SqlQueryEngineType.fromString(RubixProperties.SqlQueryEngine.getValue());
		List<AggregateResponse> responses = new ArrayList<AggregateResponse>();
		ISqlProcessor sqlProcessor = SqlConfig.getInstance().<ISqlGenericConfig> getBean(ISqlGenericConfig.class).getSqlProcessor();
		for (QueryRequest request : requestList) {
			String query =  request.toSql(RequestDataType.Aggregate, sqlQueryEngineType);
			ISqlInputConfig inputConfig = sqlProcessor.processInputSqlQuery(query);
			query = inputConfig.getModifiedQuery();
			// The factory returns a HiveSqlQueryRequest only when the engine property is exactly
			// hive.
			ISqlTypeQueryRequest queryRequest = SqlTypeQueryRequestFactory.getSqlTypeQueryRequest();
			queryRequest.setQuery(query);
			queryRequest.setRequestDataType(RequestDataType.Aggregate);
			List<NameValue> optionalParams = request.getParamMap();
			Integer timeout = null;
			if (optionalParams != null) {
				// The first parameter whose name equals the SQL_QUERY_TIMEOUT key wins. Its value
				// must parse as an integer, so 30 gives a 30-second limit and text such as abc
				// throws NumberFormatException.
				for (NameValue param : optionalParams) {
					if (param.getName().equals(ReqParamKey.SQL_QUERY_TIMEOUT.getName())) {
						timeout = Integer.valueOf(param.getValue());
						break;
					}
				}
			}
			// Without that parameter the configured default applies; a value of 0 lets the query
			// wait without limit.
			if(timeout == null) {
				timeout = RubixProperties.SqlQueryDefaultTimeout.getIntValue();
			}
			queryRequest.setTimeout(timeout);
			// Dimensions come before measures; these original-case names restore the casing of the
			// result columns.
			List<String> origialColumnNamesWithCase = new ArrayList<String>();
			if(request.getResponseDimensions() != null) { 
				origialColumnNamesWithCase.addAll(request.getResponseDimensions());
			} 
			if(request.getResponseMeasures() != null) { 
				origialColumnNamesWithCase.addAll(request.getResponseMeasures());
			} 
			queryRequest.setOrigialColumnNamesWithCase(origialColumnNamesWithCase);

			Table results = servRequest(queryRequest);
			logger.debug("Response returned for query - " + query + " Response - " + results);
			// The input config from the rewrite step goes back with the table for post-processing.
			Table modifiedResults = sqlProcessor.processOutputResult(results, inputConfig);
			AggregateResponse response = AggregateResponse.fromRequestAndTable(request, modifiedResults);
			responses.add(response);
			
		}
		return responses;
	}

	@Override
	public List<TimeseriesResponse> servTimeseriesMultiple(
			List<QueryRequest> requestList) {
		throw new IllegalArgumentException("Method not supported");
	}

	@Override
	public TimeseriesResponse servTimeseries(QueryRequest request) {
		throw new IllegalArgumentException("Method not supported");
	}
}
