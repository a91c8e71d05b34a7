/*
 * Runs a SQL SELECT over a JDBC connection borrowed from a Hibernate session and returns its rows
 * as a GenericResultSet. executeQuery parses the text with JSqlParser and visits the resulting
 * PlainSelect, and visit chooses a path by the FROM name. rubix_data_availability is queried as
 * is, and insta_data_availability is first passed with the distribution's bin map to HSqlUtility.
 * Any other name is treated as a cube: when no table of that name exists, a throwaway table with
 * two placeholder rows is created, queried, then dropped. The query text and the result pass
 * between executeQuery and visit through the instance fields query and set, and each query method
 * copies every row into a map before its statement closes.
 */
package com.welmerix.rubix.sql;

import com.welmerix.rubix.cache.Interval;
import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.configuration.ConfigFactory;
import com.welmerix.rubix.configuration.RubixProperties;
import com.welmerix.rubix.core.distribution.RubixDistribution;
import com.welmerix.rubix.hibernate.SessionContext;
import com.welmerix.rubix.hibernate.SessionFactory;
import com.welmerix.rubix.report.Cube;
import com.welmerix.rubix.report.servlet.AggregateRG;
import com.welmerix.rubix.usermanagement.PSUserService;
import com.rubix.jdbc.driver.GenericResultSet;

import java.io.Serializable;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserManager;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectVisitor;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.select.SubSelect;
import net.sf.jsqlparser.statement.select.WithItem;

import org.hibernate.Session;
import org.hibernate.jdbc.Work;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenericSqlQueryParser implements ISqlParser, SelectVisitor {

	/**
	 * One parser manager is shared by all instances.
	 */
	static CCJSqlParserManager pm = new CCJSqlParserManager();
	
	private static Logger logger = LoggerFactory.getLogger(GenericSqlQueryParser.class);
	
	/**
	 * Filled by visit(PlainSelect) and returned by executeQuery.
	 */
	private ResultSet set;
	
	private String query;
	
	/**
	 * Loaded from AggregateRG on the first visit and reused by later queries on the same instance.
	 */
	private List<Cube> cubes;
	
	@Override
	public Object getQuery(String query) {
		return null;
	}

	@Override
	public Object getQuery(SubSelect select) {
		return null;
	}

	@Override
	public Serializable executeQuery(String query) {
		// TimeZone.getTimeZone falls back to GMT for an unrecognised ID, so the configured value
		// always yields some zone.
		TimeZone tz = TimeZone.getTimeZone(RubixProperties.TimeZone.getValue());
		return executeQuery(query, tz.getID());
	}

	@Override
	public Serializable executeQuery(String query, String timeZone) {
		this.query = query;
		try {
			// Only a plain SELECT reaches the visitor; another statement type or a set operation
			// fails these casts with ClassCastException rather than the IllegalArgumentException
			// below.
			Select select = (Select) pm.parse(new StringReader(query));
			((PlainSelect) select.getSelectBody()).accept(this);
		} catch (JSQLParserException e) {
			logger.error("Invalid sql query :{}", query);
			throw new IllegalArgumentException("Invalid sql query "  + query);
		}
		return (Serializable) set;
	}
	public void visit(PlainSelect plainSelect) {
        FromItem fromItem = plainSelect.getFromItem();
        if(cubes==null){
            cubes = new AggregateRG().getCubeList();
        }
        // FROM is matched on its full text, ignoring case, so "RUBIX_DATA_AVAILABILITY" also
        // selects this branch.
        if(fromItem.toString().equalsIgnoreCase("rubix_data_availability")){
            set = queryRubixAvailability(query);
        } else if(fromItem.toString().equalsIgnoreCase("insta_data_availability")){
                    set = queryInstaAvailability(query);
        } else{
            set = queryCubes(query, fromItem.toString());
        }
    }
    public void visit(SetOperationList setOpList) {}
    public void visit(WithItem withItem) {}
    
    /**
     * The work runs inside a Hibernate transaction through doWork. The anonymous Work cannot
     * assign a local variable, so it hands back its single result through the final list, which is
     * read as list.get(0) after the commit. If the work throws, the exception leaves before get(0)
     * is reached and the finally rolls the transaction back.
     */
    private ResultSet queryCubes(final String query, final String fromItem) {

            final List<ResultSet> list = new ArrayList<ResultSet>();

            Session session = SessionFactory.getInstance(SessionContext.DEFAULT).getSession();
            session.beginTransaction();
            try {
                session.doWork(new Work() {

                    @Override
                    public void execute(Connection connection) throws SQLException {

                    	// With autocommit off, the create, inserts, query and drop all belong to
                    	// the surrounding transaction.
                    	connection.setAutoCommit(false);
                    	Statement statement = connection.createStatement();
                    	boolean created = false;
                        try {
                            DatabaseMetaData md = connection.getMetaData();
                            ResultSet rs = md.getTables(null, null, fromItem, null);
                            boolean exists;
                            try {
                                // exists is true when the metadata lists at least one table with
                                // this exact name; how the name's case is matched depends on the
                                // database.
                                exists = rs.first();
                            } finally {
                                rs.close();
                            }
                            if(!exists){
                                Cube cube = null;
                                // Cube names are compared ignoring case. An unknown name throws
                                // IllegalArgumentException, which is not a SQLException, so it
                                // bypasses the catch but still runs the finally with created
                                // false.
                                for(Cube c : cubes){
                                    if(c.getName().equalsIgnoreCase(fromItem)){
                                        cube = c;
                                        break;
                                    }
                                }
                                if(cube == null){
                                    throw new IllegalArgumentException("Invalid cube/table in From");
                                }
                                // Worked example: a cube with dimension d1, measure m1 and no
                                // derived measures gives " ( d1 varchar(50),m1 double,timestamp
                                // timestamp);" and " values('a','1','" followed by the start
                                // timestamp and "');", one quoted value per column.
                                StringBuilder columnDefs = new StringBuilder(" ( ");
                                StringBuilder valueRow = new StringBuilder(" values('");
                                for(String dim : cube.getDimensions()){
                                    columnDefs.append(dim).append(" varchar(50),");
                                    valueRow.append("a','");
                                }
                                for(String dim : cube.getMeasures()){
                                    columnDefs.append(dim).append(" double,");
                                    valueRow.append("1','");
                                }
                                for(String dim : cube.getDerivedMeasures()){
                                    columnDefs.append(dim).append(" double,");
                                    valueRow.append("1','");
                                }
                                columnDefs.append("timestamp timestamp");
                                
                                TimeGranularity timeGranularity = ConfigFactory.getInstance().getBean(TimeGranularity.class);
                                // The two values are treated as seconds and scaled by 1000 to
                                // milliseconds; index 0 is the start of the range and index 1 its
                                // end.
                                long[] timestamps = new PSUserService().getTimeRangeBinClass(timeGranularity.getName());
                                Timestamp startTimestamp = new Timestamp(timestamps[0] * 1000);
                                Timestamp endTimestamp = new Timestamp(timestamps[1] * 1000);
                                
                                
                                // Copied before either timestamp is appended, so both rows carry
                                // the same placeholder values and differ only in their timestamp.
                                StringBuilder valueRow2 = new StringBuilder(valueRow);
                                valueRow.append(startTimestamp + "');");
                                valueRow2.append(endTimestamp + "');");
                                columnDefs.append(");");
                               
                                    statement.executeUpdate("create table " + fromItem + columnDefs);
                                    // Set right after the create so the finally drops the table
                                    // even when an insert or the query fails.
                                    created = true;
                                    String sql = "insert into " + fromItem + valueRow;
                                    statement.executeUpdate(sql);
                                    
                                    final String sql2 = "insert into " + fromItem + valueRow2;
                                    statement.executeUpdate(sql2);
                            }
                            ResultSet set = statement.executeQuery(query);
                            List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
                            LinkedHashMap<String, Integer> columns = new LinkedHashMap<String, Integer>();
                                    
                        ResultSetMetaData metaData = set.getMetaData();
                        int columnCount = metaData.getColumnCount();
                        // JDBC columns are 1-based. The LinkedHashMap keeps column order, and a
                        // repeated column name keeps one entry, holding the last column's type
                        // and, in each row, its last value.
                        for (int i = 1; i <= columnCount; i++) {
                            columns.put(metaData.getColumnName(i), metaData.getColumnType(i));
                        }
                        while (set.next()) {
                            Map<String, Object> map = new HashMap<String, Object>();
                            for (int i = 1; i <= columnCount; i++) {
                                map.put(metaData.getColumnName(i), set.getObject(i));
                            }
                            results.add(map);
                        }
                    list.add(new GenericResultSet(results, columns));
                    } catch (SQLException e) {
                        // The SQLException is wrapped as an unchecked exception, which ends the
                        // work; the finally still drops any created table and closes the
                        // statement.
                        e.printStackTrace();
                        throw new IllegalStateException(e);
                    } finally {
                        if(created){
                            statement.executeUpdate("drop table " + fromItem);
                        }
                        statement.close();
                    }
                    connection.setAutoCommit(true);
                }
            });
            // If doWork or the commit throws, the transaction is left uncommitted and the finally
            // rolls it back while the session is open.
            session.getTransaction().commit();
        } finally {
            if (session.isOpen() && !session.getTransaction().wasCommitted()) {
                session.getTransaction().rollback();
            }
            
        }
        return list.get(0);
    }
    /**
     * Follows the same flow as queryCubes, except that HSqlUtility.updateAvailabilityMap receives
     * the distribution's bin class map and the connection before the query runs, inside the same
     * transaction.
     */
    private ResultSet queryInstaAvailability(final String query) {
          final List<ResultSet> list = new ArrayList<ResultSet>();

            Session session = SessionFactory.getInstance(SessionContext.DEFAULT).getSession();
            session.beginTransaction();
            try {
                session.doWork(new Work() {

                    @Override
                    public void execute(Connection connection) throws SQLException {
                            connection.setAutoCommit(false);
                            Map<String, Map<String, Map<Long, Interval>>> binClassToBinSourceMap = RubixDistribution.getInstance().getBinClassToBinSourceMap();
                            HSqlUtility.updateAvailabilityMap("insta_data_availability", binClassToBinSourceMap, connection);
                            Statement statement = connection.createStatement();
                            try{
                            ResultSet set = statement.executeQuery(query);
                                List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
                                LinkedHashMap<String, Integer> columns = new LinkedHashMap<String, Integer>();
                                ResultSetMetaData metaData = set.getMetaData();
                                int columnCount = metaData.getColumnCount();
                                for (int i = 1; i <= columnCount; i++) {
                                    columns.put(metaData.getColumnName(i), metaData.getColumnType(i));
                                }
                                while (set.next()) {
                                    Map<String, Object> map = new HashMap<String, Object>();
                                    for (int i = 1; i <= columnCount; i++) {
                                        map.put(metaData.getColumnName(i), set.getObject(i));
                                    }
                                    results.add(map);
                                }
                                list.add(new GenericResultSet(results, columns));
                            } catch(SQLException e){
                                e.printStackTrace();
                                throw new IllegalStateException(e);
                            } finally {
                                statement.close();
                            }
                            connection.setAutoCommit(true);
                    }
                });
                session.getTransaction().commit();
            } finally {
                if (session.isOpen() && !session.getTransaction().wasCommitted()) {
                    session.getTransaction().rollback();
                }

            }
          return list.get(0);
    }
    /**
     * Runs the query directly with no setup, and unlike the other two methods leaves the
     * connection's autocommit setting as it is.
     */
    private ResultSet queryRubixAvailability(final String query) {
          final List<ResultSet> list = new ArrayList<ResultSet>();

            Session session = SessionFactory.getInstance(SessionContext.DEFAULT).getSession();
            session.beginTransaction();
            try {
                session.doWork(new Work() {

                    @Override
                    public void execute(Connection connection) throws SQLException {
                            Statement statement = connection.createStatement();
                            try{
                            final ResultSet set = statement.executeQuery(query);
                                List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
                                LinkedHashMap<String, Integer> columns = new LinkedHashMap<String, Integer>();
                                ResultSetMetaData metaData = set.getMetaData();
                                int columnCount = metaData.getColumnCount();
                                for (int i = 1; i <= columnCount; i++) {
                                    columns.put(metaData.getColumnName(i), metaData.getColumnType(i));
                                }
                                while (set.next()) {
                                    Map<String, Object> map = new HashMap<String, Object>();
                                    for (int i = 1; i <= columnCount; i++) {
                                        map.put(metaData.getColumnName(i), set.getObject(i));
                                    }
                                    results.add(map);
                                }
                                list.add(new GenericResultSet(results, columns));
                            } catch(SQLException e){
                                e.printStackTrace();
                                throw new IllegalStateException(e);
                            } finally {
                                statement.close();
                            }
                    }
                });
                session.getTransaction().commit();
            } finally {
                if (session.isOpen() && !session.getTransaction().wasCommitted()) {
                    session.getTransaction().rollback();
                }

            }
          return list.get(0);
    }
}
