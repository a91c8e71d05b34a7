/*
 * Empties search tables with HQL bulk deletes on the default Hibernate session and also removes
 * each table's SearchDataTime record, which is keyed by the same table name. Both public overloads
 * open a transaction, run the private per-table helper, then commit, and rollbackIfStillOpen
 * undoes a transaction that never reached commit.
 */
package com.welmerix.rubix.search;

import com.welmerix.rubix.hibernate.SessionContext;
import com.welmerix.rubix.hibernate.SessionFactory;

import java.util.Collection;

import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseUtil {

	private static Logger logger = LoggerFactory.getLogger(DatabaseUtil.class);
	/**
	 * Clears every named table in one transaction. If a delete throws, the transaction is
	 * rolled back.
	 */
	public static void truncateTable(Collection<String> tableNames) {
		Session session = SessionFactory.getInstance(SessionContext.DEFAULT).getSession();
		session.beginTransaction();
		try {
			for(String tableName: tableNames) {
				logger.debug("truncateTable: " + tableName);
				truncateTable(session, tableName);
			}
			session.getTransaction().commit();
		} finally {
			rollbackIfStillOpen(session);
		}
	}
	
	/**
	 * Single-table variant that clears one table and its time record in their own transaction.
	 */
	public static void truncateTable(String tableName) {
		Session session = SessionFactory.getInstance(SessionContext.DEFAULT).getSession();
		session.beginTransaction();
		try {
			truncateTable(session, tableName);
		} finally {
			session.getTransaction().commit();
		}
	}
	
	private static void truncateTable(Session session, String tableName) {
		// The name is used as the HQL entity name in the bulk delete.
		String hql = String.format("delete from " + tableName);
		session.createQuery(hql).executeUpdate();
		SearchDataTime searchDataTime = (SearchDataTime) session.get(SearchDataTime.class, tableName);
		// A table that has no time record yet only has its rows deleted.
		if(searchDataTime == null) {
			return;
		}
		session.delete(searchDataTime);
	}
	
	public static void rollbackIfStillOpen(Session session) {
		// Checking wasCommitted stops a rollback after a successful commit, and a closed session
		// is left alone.
		if( session.isOpen() && !session.getTransaction().wasCommitted()) {
			session.getTransaction().rollback();
		}
	}
}
