/*
 * Brings the user-management and solution schemas up to date by running versioned SQL scripts
 * while holding a database-wide row lock. initializeDatabaseTables first ensures the dblock table
 * and its row 0 exist. It then runs an InitDatabase through Session.doWork, so execute receives
 * that session's JDBC connection. execute reads the last recorded versions at three scopes,
 * applies each script's newer blocks, runs the IDML hooks and records the new versions, committing
 * or rolling back all of it as one unit.
 */
package com.welmerix.rubix.user.management;

import com.welmerix.rubix.hibernate.SessionContext;
import com.welmerix.rubix.hibernate.SessionFactory;
import com.welmerix.rubix.user.management.pojo.DbLock;
import com.welmerix.rubix.user.management.pojo.UserManagementRevisionHistory;

import configuration.JavaCommonProperties;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.regex.Pattern;

import javax.persistence.Table;

import org.hibernate.LockOptions;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.jdbc.Work;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.log.LoggerUtils;

public class InitDatabase implements Work {

	private static Logger logger = LoggerFactory.getLogger(InitDatabase.class);

	/**
	 * These are property names looked up in the SessionFactory configuration, and each holds the
	 * classpath path of a versioned SQL script.
	 */
	private static final String HBM2DDL_RUBIX_FILES = "hbm2ddl.rubix_files";
	private static final String HBM2DDL_SOLUTION_FILES = "hbm2ddl.solution_files";

	/**
	 * Previous versions are kept at three scopes: the plain fields for this solution and cluster,
	 * Sol for the solution alone, and Overall for neither. execute fills them and applySqlFIle
	 * reads them.
	 */
	private String umPreviousVersion;
	private String umPreviousVersionSol;
	private String umPreviousVersionOverall;
	private String solutionPreviousVersion;
	private String solutionPreviousVersionSol;
	private String solutionPreviousVersionOverall;
	private Session session;
	private List<IDML> dmlList;
	private SessionContext context;
	/**
	 * Created once when the class loads; UMServiceFactory returns a new service on each call.
	 */
	private static IUMService umService = UMServiceFactory.getInstance();

	public InitDatabase(Session session, List<IDML> dmlList) {
		this(session, dmlList, SessionContext.DISTRIBUTED);
	}

	public InitDatabase(Session session, List<IDML> dmlList, SessionContext context) {
		this.session = session;
		this.dmlList = dmlList;
		this.context = context;
	}

	@Override
	public void execute(Connection connection) throws SQLException {
		logger.info("Waiting to acquire database lock...");
		// Loads row 0 of dblock with an upgrade lock, so concurrent runs block here until this
		// transaction ends. The row must exist, which initializeDatabaseTables ensures.
		session.get(DbLock.class, 0, LockOptions.UPGRADE);
		logger.info("Acquired database lock, running database init/update procedure...");
		// Auto-commit is off so the scripts, hooks and history row are committed or rolled back
		// together below.
		connection.setAutoCommit(false);
		boolean umPropVersion = false;
		try {

			// The table name comes from the entity's @Table annotation, so the existence check and
			// createTable follow the mapping.
			String tableName = UserManagementRevisionHistory.class.getAnnotation(Table.class).name();
			boolean checkIfTableExists = checkIfTableExists(connection, tableName);
			if (checkIfTableExists) {
				// Each narrower lookup runs only when the broader one found a version. For
				// example, a cluster with no history of its own under a solution that has history
				// gets Sol and Overall set but the plain fields left null.
				umPreviousVersionOverall = umService.getUmPreviousRevisionVersion(context, null, null);

				if (umPreviousVersionOverall != null) {
					solutionPreviousVersionOverall = umService.getSolutionPreviousRevisionVersion(context, null, null);
					umPreviousVersionSol = umService.getUmPreviousRevisionVersion(context,
							JavaCommonProperties.SOLUTION_NAME.getValue(), null);

					if (umPreviousVersionSol != null) {
						solutionPreviousVersionSol = umService.getSolutionPreviousRevisionVersion(context,
								JavaCommonProperties.SOLUTION_NAME.getValue(), null);
						umPreviousVersion = umService.getUmPreviousRevisionVersion(context,
								JavaCommonProperties.SOLUTION_NAME.getValue(),
								JavaCommonProperties.RUBIX_CLUSTER_ID.getValue());

						if (umPreviousVersion != null) {
							solutionPreviousVersion = umService.getSolutionPreviousRevisionVersion(context,
									JavaCommonProperties.SOLUTION_NAME.getValue(),
									JavaCommonProperties.RUBIX_CLUSTER_ID.getValue());
						}
					}
				}
			} else {
				// When the table is new, every version stays null, so the properties fallback
				// below is taken.
				createTable(connection, tableName);
			}

			// Missing cluster-level versions come from UMProperties. Both values are replaced even
			// if one was found, and umPropVersion forces a history row later.
			if(umPreviousVersion == null || solutionPreviousVersion == null) {
				umPropVersion = true;
				umPreviousVersion = UMProperties.UM_DATABASE_VERSION.getValue();
				solutionPreviousVersion = UMProperties.SOLUTION_DATABASE_VERSION.getValue();
				
				if(umPreviousVersion == null || solutionPreviousVersion == null) {
					logger.error("UserManagement database PreviousVersion can not be null. Either provide in UMProperties or update revision_history table");
					throw new IllegalArgumentException("UserManagement database PreviousVersion can not be null.");
				}
			}
			
			// if null then assign  
			umPreviousVersionSol = umPreviousVersionSol != null ? umPreviousVersionSol : umPreviousVersion;
			// Broader scopes that are still null take the cluster-level values, so applySqlFIle's
			// scope filters then treat all scopes as being at the same version.
			umPreviousVersionOverall = umPreviousVersionOverall != null ? umPreviousVersionOverall : umPreviousVersion;
			solutionPreviousVersionSol = solutionPreviousVersionSol != null ? solutionPreviousVersionSol : solutionPreviousVersion;
			solutionPreviousVersionOverall = solutionPreviousVersionOverall != null ? solutionPreviousVersionOverall : solutionPreviousVersion;
			
			// The UM script runs before the solution script, and each returns the newest block
			// version it passed, or the previous version if nothing was newer.
			String umlatestVersion = applyUmSql(connection);
			String solutionLatestVersion = applySolutionSql(connection);
			// The hooks receive the solution version read before this run, not the one just
			// applied.
			for(IDML idml : dmlList) {
				idml.execute(session, solutionPreviousVersion);
			}
			UserManagementRevisionHistory history = null;
			// A row is saved only when a version changed or came from properties, so repeated
			// starts with nothing new add no rows.
			if ( umPropVersion || !umlatestVersion.equals(umPreviousVersion)
					|| !solutionLatestVersion.equals(solutionPreviousVersion)
					) {
				history = new UserManagementRevisionHistory(
						JavaCommonProperties.SOLUTION_NAME.getValue(),
						JavaCommonProperties.RUBIX_CLUSTER_ID.getValue(),
						umlatestVersion, solutionLatestVersion);
				session.save(history);
			}
			// The flush sends the pending history insert through the session before the connection
			// commits.
			session.flush();
			connection.commit();
			
			String upgradeMsg = "with um version: " + umlatestVersion + 
					" and solution version: " + solutionLatestVersion + 
					" for rubix cluster: " + JavaCommonProperties.RUBIX_CLUSTER_ID.getValue() + 
					" of solution: " + JavaCommonProperties.SOLUTION_NAME.getValue();
			
			if (history != null) {
				logger.info("Upgraded database " + upgradeMsg);
			} else {
				logger.info("Database is already up-to-date " + upgradeMsg);
			}
		} catch (Exception e) {
			// Any failure rolls back everything done on this connection since the lock was taken,
			// then surfaces as an SQLException to doWork's caller.
			LoggerUtils.printStackTraceInError(logger, e);
			connection.rollback();
			throw new SQLException(e);
		} finally {
			logger.info("Released database lock");
		}
	}

	/**
	 * Matches the upper-cased name against information_schema.tables, returning true when at least
	 * one row exists in any schema visible to the connection.
	 */
	private boolean checkIfTableExists(Connection conn, String tableName) throws SQLException {
		PreparedStatement statement = conn.prepareStatement("select * from information_schema.tables where upper(table_name) = ?");
		try {
			statement.setString(1, tableName.toUpperCase());
			ResultSet resultSet = statement.executeQuery();
			return resultSet.next();
		} finally {
			statement.close();
		}
	}

	private boolean legacyCheckIfTableExists(Connection conn, String tableName) throws SQLException {
		DatabaseMetaData md = conn.getMetaData();
		ResultSet rs = md.getTables(null, null, tableName.toUpperCase(), new String[] { "TABLE" });
		if (rs.next()) {
			return true;
		}
		return false;
	}

	/**
	 * Chooses the id column type from the JDBC driver name: bigserial on PostgreSQL and an
	 * identity integer on HSQL. Any other driver throws IllegalStateException before anything is
	 * created. The method returns true whenever it doesn't throw.
	 */
	private boolean createTable(Connection conn, String tableName) throws SQLException {
		Statement statement = conn.createStatement();
		String autoIncrementColumn = null;
		String driverName = conn.getMetaData().getDriverName();
		try {
			if (driverName.equals("PostgreSQL Native Driver") || driverName.equals("PostgreSQL JDBC Driver")) {
				autoIncrementColumn = "bigserial";
			} else if (driverName.equals("HSQL Database Engine Driver")) {
				autoIncrementColumn = "integer generated by default as identity (start with 1)";
			} else {
				throw new IllegalStateException("Unknown Database Driver: \"" + driverName + "\", only POSTGRESQL & HSQL are supported.");
			}
			statement.executeUpdate("create table " + tableName + " (id " + autoIncrementColumn
					+ ", solutionName varchar(255) not null, rubixClusterId varchar(255) not null, solutionPreviousVersion varchar(255), umVersionPreviousVersion varchar(255), version integer not null, primary key (id))");
		} finally {
			statement.close();
		}
		return true;
	}

	/**
	 * Reads the script path from hbm2ddl.rubix_files and throws IOException if it is unset, then
	 * applies the script with the UM versions.
	 */
	private String applyUmSql(Connection connection) throws FileNotFoundException, IOException, SQLException {
		String sqlFile = SessionFactory.getInstance(context).getProperty(HBM2DDL_RUBIX_FILES);
		if (sqlFile == null) {
			throw new IOException(HBM2DDL_RUBIX_FILES + " parameter not set in hbm file");
		}
		return applySqlFIle(connection, sqlFile, umPreviousVersion, umPreviousVersionOverall, umPreviousVersionSol);
	}

	/**
	 * Works like applyUmSql, but for the solution script and the solution versions.
	 */
	private String applySolutionSql(Connection connection) throws FileNotFoundException, IOException, SQLException {
		String solutionSqlFile = SessionFactory.getInstance(context).getProperty(HBM2DDL_SOLUTION_FILES);
		if (solutionSqlFile == null) {
			throw new IOException(HBM2DDL_SOLUTION_FILES + " parameter not set in hbm file");
		}
		return applySqlFIle(connection, solutionSqlFile, solutionPreviousVersion, solutionPreviousVersionOverall, solutionPreviousVersionSol);
	}

	/**
	 * Reads the classpath script line by line, skipping blank lines and lines starting with //. A
	 * #VER line opens a block. If its version is newer than lastVersion, the lines that follow are
	 * applied and lastVersion advances; otherwise the block is skipped. A header that is not
	 * newer, once applying has begun, throws.
	 */
	private String applySqlFIle(Connection connection, String sqlFile, String previousVersion,
			String previousVersionOverall, String previousVersionSol) throws IOException, SQLException {
		Statement statement = connection.createStatement();
		BufferedReader reader = null;
		String lastVersion = previousVersion;
		try {
			reader = new BufferedReader(new InputStreamReader(getClass()
					.getResourceAsStream("/" + sqlFile)));
			String query = null;
			boolean shouldApply = false;
			while ((query = reader.readLine()) != null) {
				query = query.trim();
				if (query.equals("") || query.startsWith("//")) {
					continue;
				}
				if (query.startsWith("#VER")) {
					query = query.substring(4).trim();
					// Example with previousVersion 1.0 and headers 0.9, 1.0, 1.1 and 1.2: blocks
					// 0.9 and 1.0 are skipped along with their lines, 1.1 starts applying, 1.2
					// also passes, and 1.2 is returned. A 1.1 header after 1.2 would throw.
					if (isValidToApply(lastVersion, query)) {
						shouldApply = true;
						lastVersion = query;
						continue;
					} else if (shouldApply) {
						throw new IllegalStateException(
								"Illegal sql file format, detected incorrect version order");
					} else {
						continue;
					}
				}

				if (shouldApply) {
					// Inside an applied block, #SOL lines run only if the solution scope is older
					// than the block, and plain lines only if the overall scope is older. #RCID
					// lines always run with the marker replaced, and a line with both markers is
					// rejected.
					if (query.startsWith("#SOL") && query.contains("#RCID")) {
						throw new IllegalStateException("Illegal query \""
								+ query
								+ "\" starting with \"#SOL\" & also containing \"#RCID\"");
					} else if (query.startsWith("#SOL")) {
						query = query.substring(4).trim();
						if (!isValidToApply(previousVersionSol, lastVersion)) {
							continue;
						}
					} else if (query.contains("#RCID")) {
						// For example, with solution name A and cluster id 7, table#RCID becomes
						// table_A_7.
						query = query.replace(
								"#RCID",
								"_"
										+ JavaCommonProperties.SOLUTION_NAME
												.getValue()
										+ "_"
										+ JavaCommonProperties.RUBIX_CLUSTER_ID
												.getValue());
					} else {
						if (!isValidToApply(previousVersionOverall, lastVersion)) {
							continue;
						}
					}
					// Each remaining line is run as a single statement, because lines are never
					// joined.
					statement.executeUpdate(query);
				}
			}
		} finally {
			if (reader != null) {
				reader.close();
			}
			statement.close();
		}
		return lastVersion;
	}

	/**
	 * Compares dot-separated numeric versions segment by segment, returning the first difference,
	 * or the difference in segment count when one is a prefix of the other. For example, 1.2.10
	 * against 1.2.9 gives 1, and 1.2 against 1.2.0 gives -1. A non-numeric segment throws
	 * NumberFormatException.
	 */
	public static int verCompareTo(String s1, String s2) {
		String[] split1 = Pattern.compile(".", Pattern.LITERAL).split(s1);
		String[] split2 = Pattern.compile(".", Pattern.LITERAL).split(s2);
		for (int i = 0; i < split1.length && i < split2.length; i++) {
			int a = Integer.parseInt(split1[i]);
			int b = Integer.parseInt(split2[i]);
			if (a != b) {
				return a - b;
			}
		}

		return split1.length - split2.length;
	}

	/**
	 * True only when applicableVersion is strictly newer, so a block at the recorded version is
	 * not run again.
	 */
	public static boolean isValidToApply(String previousVersion, String applicableVersion) {
		if (verCompareTo(previousVersion, applicableVersion) < 0) {
			return true;
		}
		return false;
	}

	public static void initializeDatabaseTables(List<IDML> dmlList) {
		initializeDatabaseTables(dmlList, SessionContext.DISTRIBUTED);
	}

	/**
	 * Uses two separate sessions. The first creates dblock with row 0 and commits, ignoring any
	 * failure, such as the table already existing. The second runs execute inside its own
	 * transaction, and an exception there propagates after rollback.
	 */
	public static void initializeDatabaseTables(List<IDML> dmlList, SessionContext context) {
		Session session = SessionFactory.getInstance(context).getSession();
		try {
			Transaction transaction = session.beginTransaction();
			SQLQuery query = session
					.createSQLQuery("create table dblock (id integer not null primary key)");
			query.executeUpdate();
			DbLock dblock = new DbLock();
			dblock.setId(0);
			session.save(dblock);
			transaction.commit();
		} catch (Exception e) {
		} finally {
			rollbackIfStillOpen(session);
		}
		
		session = SessionFactory.getInstance(context).getSession();
		try {
			Transaction transaction = session.beginTransaction();
			session.doWork(new InitDatabase(session, dmlList, context));
			transaction.commit();
		} finally {
			rollbackIfStillOpen(session);
		}
	}

	/**
	 * Rolls back only when the session is open and its transaction was not committed, so a
	 * committed transaction is left untouched.
	 */
	private static void rollbackIfStillOpen(Session session) {
		if (session.isOpen() && !session.getTransaction().wasCommitted()) {
			session.getTransaction().rollback();
		}
	}
}
