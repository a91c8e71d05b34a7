/*
 * Runs a Hive query on a worker thread with an optional time limit and turns the result set into a
 * dense table keyed by row number and column name. executeQuery hands the request and the
 * hiveDataSource to a SqlQueryExecutorCallable and waits for its ResultSet. It builds the table
 * while the connection is still open, then closes the connection the callable opened. Timeouts,
 * SQL errors and worker failures surface as unchecked exceptions.
 */
package com.welmerix.rubix.sql.query;

import com.google.common.base.Function;
import com.google.inject.internal.Maps;
import com.welmerix.rubix.query.data.DenseTable;
import com.welmerix.rubix.query.data.Table;
import com.welmerix.rubix.sql.exceptions.SqlException;
import com.welmerix.rubix.sql.exceptions.SqlExceptionConstants;
import com.welmerix.rubix.util.Utility;
import com.welmerix.rubix.workflow.RequestDataType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class HiveQueryExecutor implements ISqlQueryExecutor {

	private static Logger logger = LoggerFactory.getLogger(HiveQueryExecutor.class);

	@Autowired
	@Qualifier("hiveDataSource")
	private DataSource dataSource;

	@Override
	public Table<Integer, String, Object> executeQuery(ISqlTypeQueryRequest queryRequest) {
		SqlQueryExecutorCallable callable = new SqlQueryExecutorCallable(queryRequest, dataSource);
		try {
			// Each call gets a fresh single-thread executor; shutting it down right after submit
			// still lets the submitted query finish, and the thread ends afterwards.
			ExecutorService executor = Executors.newSingleThreadExecutor();
			Future<ResultSet> future = executor.submit(callable);
			executor.shutdown();
			ResultSet resultSet = null;
			try {
				// A timeout of 0 means waiting with no limit; any other value is in seconds.
				if(queryRequest.getTimeout() == 0) {
					resultSet = future.get(); //block, possibly forever
				}
				else {
					resultSet = future.get(queryRequest.getTimeout(), TimeUnit.SECONDS); //block
				}
			} catch (TimeoutException ex) {
				logger.error("Query timed out");
				// Cancelling with true interrupts the worker thread before the timeout is reported
				// as SQL_TIMEOUT.
				future.cancel(true);
				throw new SqlException(SqlExceptionConstants.SQL_TIMEOUT, " Timeout set for this query(in seconds) " + queryRequest.getTimeout(), ex);
			} catch (ExecutionException ex) {
				throw new IllegalStateException(ex);
			} catch (InterruptedException ex) {
				throw new IllegalStateException(ex);
			}
			return createTableFromResultSet(resultSet, queryRequest.getRequestDataType(), queryRequest.getOrigialColumnNamesWithCase());
		} catch (SQLException ex) {
			logger.error(ex.getMessage());
			throw new SqlException(SqlExceptionConstants.SQL_ERROR, ex);
		}
		finally {
            // The table is already built at this point, so closing the connection now cannot cut
            // off the result set while it is being read.
            if (callable.getConnection() != null) {
                try {
                    callable.getConnection().close();
                }
                catch (SQLException e) {
                	throw new SqlException(SqlExceptionConstants.SQL_ERROR, e);
                }
            }
        }
	}

	/**
	 * Only Aggregate requests are handled; any other data type throws IllegalArgumentException.
	 */
	private Table<Integer, String, Object> createTableFromResultSet(
			ResultSet resultSet, RequestDataType requestType, List<String> origialColumnNamesWithCase) throws SQLException {
		int rowIndex = 1;
		if (requestType == RequestDataType.Aggregate) {
			DenseTable<Integer, String, Object> table = DenseTable.create();
			int columnCount = resultSet.getMetaData().getColumnCount();
			Map<String, String> cubePropertyMap= Utility.asMap(origialColumnNamesWithCase, new Function<String, Map.Entry<String, String>>() {

				@Override
				public Map.Entry<String, String> apply(String dimension) {
					return Maps.immutableEntry(dimension.toLowerCase(), dimension);
				}
			});
			// Maps each output name to the result column it reads. A column whose lower-cased name
			// matches a requested name takes that name's original casing, and every other column
			// keeps its own name. Example: requested Country with result columns country and extra
			// gives Country read from country and extra read from extra.
			Map<String, String> cubeProperty= new HashMap<String, String>();
			for(int i=1;i<=columnCount; i++) {
				String column = resultSet.getMetaData().getColumnName(i);
				if(cubePropertyMap.get(column.toLowerCase()) != null) {
					cubeProperty.put(cubePropertyMap.get(column.toLowerCase()), column);
				}
				else {
					cubeProperty.put(column, column);
				}
			}
			// Row keys start at 1 and grow by one per result row.
			while (resultSet
					.next()) {
				for (Map.Entry<String, String> entry : cubeProperty.entrySet()) {
					table.put(rowIndex, entry.getKey(), resultSet.getObject(entry.getValue()));
				}
				rowIndex++;
			}
			return table;
		} else {
			throw new IllegalArgumentException(
					"Timeseries request data type not supported as of now");
		}
	}
}
