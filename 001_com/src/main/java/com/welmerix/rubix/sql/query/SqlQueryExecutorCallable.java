/*
 * Opens a connection from the data source and runs the request's query, returning the live
 * ResultSet, and retries once after a failure. The last connection stays in a field so that the
 * caller can close it once it has read the results.
 */
package com.welmerix.rubix.sql.query;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.Callable;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlQueryExecutorCallable implements Callable<ResultSet> {

	private static Logger logger = LoggerFactory.getLogger(SqlQueryExecutorCallable.class);
	
	private ISqlTypeQueryRequest queryRequest;
	private DataSource dataSource;
	private Connection connection;
	/**
	 * Counts the retries left after the first attempt, so a value of 1 allows at most two
	 * attempts.
	 */
	private int retryCount = 1;
	
	public SqlQueryExecutorCallable(ISqlTypeQueryRequest queryRequest, DataSource dataSource) {
		this.queryRequest = queryRequest;
		this.dataSource = dataSource;
	}
	
	@Override
	public ResultSet call() throws Exception {
		while(true) { //retrying
			try {
				logger.info("Creating sql data source connection ");
				connection = dataSource.getConnection();
				logger.info("Created sql data source connection successfully");

		        Statement statement = connection.createStatement();

		        logger.info("Sending query to execute on sql server : " + queryRequest.getQuery() );
		        ResultSet resultSet = statement.executeQuery(queryRequest.getQuery());

		        logger.info("Query execution completed");
		        return resultSet;
			}
			catch(Exception ex) {
				// On the second failure retryCount is already 0, so the error is rethrown and
				// reaches the caller wrapped in an ExecutionException.
				if(retryCount == 0) {
					logger.error("Exception occured running hive query.", ex);
					throw new RuntimeException("Exception occured running hive query.", ex);
				}
				retryCount--;
				logger.warn("Following exception occured running hive query. Retrying......\n", ex);
				// close the failed connection before retrying; the pool stays open for later queries
				if (connection != null) {
					try {
						connection.close();
					} catch (Exception closeEx) {
						logger.warn("Could not close the failed connection", closeEx);
					}
					// Cleared so the caller does not close this failed connection a second time.
					connection = null;
				}
			}
		}
	}
	
    public Connection getConnection() {
        return connection;
    }

}
