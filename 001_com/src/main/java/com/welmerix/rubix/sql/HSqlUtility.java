/*
 * Replaces every row of a table with rows flattened from a three-level availability map, inside
 * one Hibernate transaction. updateBinClassToBinSourceMap opens a session from the default
 * context, runs updateAvailabilityMap on that session's JDBC connection through doWork, and then
 * commits. updateAvailabilityMap can also be called directly with any connection; it then neither
 * commits nor rolls back, leaving that to the caller. Each innermost map entry becomes one
 * five-column row.
 */
package com.welmerix.rubix.sql;

import com.welmerix.rubix.cache.Interval;
import com.welmerix.rubix.hibernate.SessionContext;
import com.welmerix.rubix.hibernate.SessionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Map.Entry;

import org.hibernate.Session;
import org.hibernate.jdbc.Work;

public class HSqlUtility {

	/**
	 * The delete and all inserts run as one unit: if any SQL step throws, the commit below is
	 * skipped and the finally block rolls back, so the table keeps its former rows.
	 */
	public static void updateBinClassToBinSourceMap(final String tableName, final Map<String, Map<String, Map<Long, Interval>>> availabilityMap) {
        Session session = SessionFactory.getInstance(SessionContext.DEFAULT).getSession();
        session.beginTransaction();
        try {
        	session.doWork(new Work() {
        		public void execute(Connection connection) throws SQLException {
                    updateAvailabilityMap(tableName, availabilityMap,connection);
                }
            });
        	session.getTransaction().commit();
        } finally {
            // The wasCommitted check stops a rollback after a successful commit, and the isOpen
            // check skips it once the session is closed.
            if(session.isOpen() && !session.getTransaction().wasCommitted()) {
            	session.getTransaction().rollback();
            }
        }
    }

	/**
	 * Each key and the interval's start and end are bound as strings via String.valueOf. For
	 * example, class "a", source "b", granularity 3600 and an interval from 100 to 200 write
	 * ("a","b","3600","100","200"). An empty map leaves the table empty.
	 */
	public static void updateAvailabilityMap(String tableName,
			Map<String, Map<String, Map<Long, Interval>>> availabilityMap,Connection connection) {
		try {
			Statement stmt = connection.createStatement();
			try {
				// The delete runs before any insert, so afterwards the table holds only rows from
				// this map.
				stmt.executeUpdate("delete from " + tableName);
			} finally {
				stmt.close();
			}

			for (Entry<String, Map<String, Map<Long, Interval>>> binClassTobinSourceToAvailabilityMap : availabilityMap
					.entrySet()) {
				for (Entry<String, Map<Long, Interval>> binSourceToAvailabilityMap : binClassTobinSourceToAvailabilityMap
						.getValue().entrySet()) {
					for (Entry<Long, Interval> granularitytoIntervalMap : binSourceToAvailabilityMap
							.getValue().entrySet()) {

						// The insert names no columns, so the table must have exactly five columns
						// in the order class, source, granularity, start, end.
						String sql = "insert into " + tableName + " values(?,?,?,?,?)";

						PreparedStatement statement = connection
								.prepareStatement(sql);
						try {
							statement.setString(1, binClassTobinSourceToAvailabilityMap.getKey());
							statement.setString(2, binSourceToAvailabilityMap.getKey());
							statement.setString(3, String.valueOf(granularitytoIntervalMap.getKey()));
							statement.setString(4, String.valueOf(granularitytoIntervalMap.getValue().getStartTime()));
							statement.setString(5, String.valueOf(granularitytoIntervalMap.getValue().getEndTime()));
							statement.execute();
						} finally {
							statement.close();
						}
					}
				}
			}

		} catch (SQLException e) {
			// The SQLException is wrapped, so doWork's caller sees a RuntimeException.
			throw new RuntimeException(e);
		}

	}
}
