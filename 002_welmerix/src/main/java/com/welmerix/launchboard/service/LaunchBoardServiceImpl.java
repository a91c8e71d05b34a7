/*
 * Persists launch boards and user flows through Hibernate and returns them as id/value pairs.
 * Every public method opens a session from the distributed SessionFactory, begins a transaction,
 * runs a criteria query or HQL statement, and hands the session to rollbackIfStillOpen in a
 * finally block. Only the save and delete methods commit; the read methods never do. Any Throwable
 * is logged and rethrown as a UserManagementException coded GENERAL_ERROR_IN_LB_MODULE. String ids
 * from callers are parsed into Long keys by convertToLong and convertToLongList.
 */
package com.welmerix.launchboard.service;

import com.welmerix.launchboard.pojo.LaunchBoard;
import com.welmerix.launchboard.pojo.UserFlow;
import com.welmerix.launchboard.vo.StringByteArrayVO;
import com.welmerix.launchboard.vo.StringStringVO;
import com.welmerix.rubix.hibernate.SessionContext;
import com.welmerix.rubix.hibernate.SessionFactory;
import com.welmerix.rubix.user.management.exceptions.UserManagementException;
import com.welmerix.rubix.user.management.exceptions.UserManagementExceptionConstants;
import com.welmerix.rubix.user.management.login.SessionManager;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.log.LoggerUtils;

/*
 * One stop place for launch board persistence.
 * 
 */
public class LaunchBoardServiceImpl implements ILaunchBoardService {

	private static Logger LOGGER = LoggerFactory.getLogger(LaunchBoardServiceImpl.class);

	@SuppressWarnings("unchecked")
	@Override
	public List<StringStringVO> getUniversalBoardKeys() {
		Session session = SessionFactory.getInstance(SessionContext.DISTRIBUTED).getSession();
		try {
			session.beginTransaction();
			// Each projected row comes back as an Object[] holding the id and the display name, in
			// that order. The lookup is restricted to universal boards, with no filter on user.
			Criteria criteria = session.createCriteria(LaunchBoard.class)
					.setProjection(Projections.projectionList()
							.add(Projections.property("id"), "id")
							.add(Projections.property("displayName"),
									"displayName")).add(Restrictions.eq("universal", true));
			List<StringStringVO> retList = new ArrayList<StringStringVO>();
			// The id column is read as a Long and sent back as text, so a board with key 42 is
			// returned as "42".
			for (Object obj : criteria.list()) {
				Object[] objArr = (Object[]) obj;
				retList.add(new StringStringVO(((Long) objArr[0]).toString(),
						(String) objArr[1]));
			}
			return retList;
		} catch (Throwable t) {
			// Catching Throwable also wraps errors and runtime exceptions, so callers only ever
			// see UserManagementException from this method.
			LoggerUtils.printStackTraceInError(LOGGER, t);
			throw new UserManagementException(
					UserManagementExceptionConstants.GENERAL_ERROR_IN_LB_MODULE
							.name(),
					"Exception while getting universal launch board ids!", t);
		} finally {
			rollbackIfStillOpen(session);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<StringStringVO> getUserSpecificBoardKeys(String userName) {
		Session session = SessionFactory.getInstance(SessionContext.DISTRIBUTED).getSession();
		try {
			session.beginTransaction();

			// Both restrictions apply, so a universal board owned by this user is not returned
			// here. It appears only in getUniversalBoardKeys.
			Criteria criteria = session
					.createCriteria(LaunchBoard.class)
					.setProjection(
							Projections.projectionList()
									.add(Projections.property("id"), "id")
									.add(Projections.property("displayName"),
											"displayName"))
					.add(Restrictions.eq("userName", userName))
					.add(Restrictions.eq("universal", false));

			List<StringStringVO> retList = new ArrayList<StringStringVO>();
			for (Object obj : criteria.list()) {
				Object[] objArr = (Object[]) obj;
				retList.add(new StringStringVO(((Long) objArr[0]).toString(),
						(String) objArr[1]));
			}
			return retList;
		} catch (Throwable t) {
			LoggerUtils.printStackTraceInError(LOGGER, t);
			throw new UserManagementException(
					UserManagementExceptionConstants.GENERAL_ERROR_IN_LB_MODULE
							.name(),
					"Exception while getting user specific launch board ids for username "
							+ userName + "!", t);
		} finally {
			rollbackIfStillOpen(session);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<StringStringVO> getUserSpecificFlowKeys(String userName) {
		Session session = SessionFactory.getInstance(SessionContext.DISTRIBUTED).getSession();
		try {
			session.beginTransaction();
			// User flows have no universal flag, so the user name is the only filter.
			Criteria criteria = session
					.createCriteria(UserFlow.class)
					.setProjection(
							Projections.projectionList()
									.add(Projections.property("id"), "id")
									.add(Projections.property("displayName"),
											"displayName"))
					.add(Restrictions.eq("userName", userName));

			List<StringStringVO> retList = new ArrayList<StringStringVO>();
			for (Object obj : criteria.list()) {
				Object[] objArr = (Object[]) obj;
				retList.add(new StringStringVO(((Long) objArr[0]).toString(),
						(String) objArr[1]));
			}
			return retList;
		} catch (Throwable t) {
			LoggerUtils.printStackTraceInError(LOGGER, t);
			throw new UserManagementException(
					UserManagementExceptionConstants.GENERAL_ERROR_IN_LB_MODULE
							.name(),
					"Exception while getting user specific flow ids for username "
							+ userName + "!", t);
		} finally {
			rollbackIfStillOpen(session);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<StringByteArrayVO> getDetailOfBoards(List<String> boardIds) {
		Session session = SessionFactory.getInstance(SessionContext.DISTRIBUTED).getSession();
		try {
			session.beginTransaction();
			// convertToLongList runs while the criteria is being built. A non-numeric id therefore
			// fails before any query runs, and it is rewrapped by the catch below.
			Criteria criteria = session
					.createCriteria(LaunchBoard.class)
					.setProjection(
							Projections.projectionList()
									.add(Projections.property("id"), "id")

									.add(Projections.property("data"), "data"))
					.add(Restrictions.in("id", convertToLongList(boardIds)));
			// Counts the rows actually found so the list can be padded to one slot per requested
			// id.
			int noOfBoardsReturned = 0;
			List<StringByteArrayVO> retList = new ArrayList<StringByteArrayVO>(
					boardIds.size());
			for (Object obj : criteria.list()) {
				Object[] objArr = (Object[]) obj;
				retList.add(new StringByteArrayVO(((Long) objArr[0]).toString(),
						(byte[]) objArr[1]));
				noOfBoardsReturned++;
			}
			// Pads with nulls after the found rows, not at the positions of the missing ids. For
			// example, ids ["5","9","12"] where only 5 and 12 exist give two entries and then one
			// null. Duplicate ids in the input also produce extra nulls, because the IN query
			// returns each row once.
			for (; noOfBoardsReturned < boardIds.size(); noOfBoardsReturned++) {
				retList.add(null);
			}
			return retList;
		} catch (Throwable t) {
			LoggerUtils.printStackTraceInError(LOGGER, t);
			throw new UserManagementException(
					UserManagementExceptionConstants.GENERAL_ERROR_IN_LB_MODULE
							.name(),
					"Exception while getting detail of launch board ids "
							+ boardIds + "!", t);
		} finally {
			rollbackIfStillOpen(session);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<StringByteArrayVO> getDetailOfFlows(List<String> flowIds) {
		Session session = SessionFactory.getInstance(SessionContext.DISTRIBUTED).getSession();
		try {
			session.beginTransaction();
			Criteria criteria = session
					.createCriteria(UserFlow.class)
					.setProjection(
							Projections.projectionList()
									.add(Projections.property("id"), "id")

									.add(Projections.property("data"), "data"))
					.add(Restrictions.in("id", convertToLongList(flowIds)));
			int noOfFlowsReturned = 0;
			List<StringByteArrayVO> retList = new ArrayList<StringByteArrayVO>(
					flowIds.size());
			for (Object obj : criteria.list()) {
				Object[] objArr = (Object[]) obj;
				retList.add(new StringByteArrayVO(((Long) objArr[0]).toString(),
						(byte[]) objArr[1]));
				noOfFlowsReturned++;
			}
			// Pads the same way as getDetailOfBoards. Callers must match entries by the id inside
			// each element, not by list position.
			for (; noOfFlowsReturned < flowIds.size(); noOfFlowsReturned++) {
				retList.add(null);
			}
			return retList;
		} catch (Throwable t) {
			LoggerUtils.printStackTraceInError(LOGGER, t);
			throw new UserManagementException(
					UserManagementExceptionConstants.GENERAL_ERROR_IN_LB_MODULE
							.name(),
					"Exception while getting detail of flow ids " + flowIds
							+ "!", t);
		} finally {
			rollbackIfStillOpen(session);
		}
	}

	@Override
	public Long saveOrUpdateFlow(String id, String displayName,
			String userName, byte[] flowData) {

		Session session = SessionFactory.getInstance(SessionContext.DISTRIBUTED).getSession();
		try {
			// The id is parsed before the transaction begins, so a null or non-numeric id throws
			// from Long.parseLong without opening a transaction. That exception is then wrapped by
			// the catch below.
			Long idLong = convertToLong(id);
			session.beginTransaction();
			Long primaryKey;
			// A positive id means update and zero or a negative id means insert. For example, "0"
			// creates a new flow, while "17" loads flow 17.
			if (idLong != null && idLong > 0) {
				// load returns a proxy without querying. If no row has this id, Hibernate throws
				// ObjectNotFoundException once the first setter touches the proxy, and the catch
				// below wraps it.
				UserFlow flow = (UserFlow) session.load(UserFlow.class, idLong);
				flow.setDisplayName(displayName);
				// The owner is overwritten along with the name and data, so an update can move a
				// flow to another user name.
				flow.setUserName(userName);
				flow.setData(flowData);
				session.update(flow);
				primaryKey = flow.getId();
			} else {
				UserFlow flow = new UserFlow(userName, displayName, flowData);
				// save returns the generated identifier, which is cast to Long on the assumption
				// that the mapping uses a Long key.
				primaryKey = (Long) session.save(flow);
			}
			// The commit must happen before returning. Otherwise the finally call would find the
			// transaction still open and the change would not be kept.
			session.getTransaction().commit();
			return primaryKey;
		} catch (Throwable t) {
			LoggerUtils.printStackTraceInError(LOGGER, t);
			throw new UserManagementException(
					UserManagementExceptionConstants.GENERAL_ERROR_IN_LB_MODULE
							.name(),
					"Exception while saving/updating flow with id " + id
							+ " and name " + displayName + "!", t);
		} finally {
			rollbackIfStillOpen(session);
		}
	}

	@Override
	public Long saveOrUpdateBoard(String id, String displayName,
			String userName, boolean isUniversal, byte[] boardData) {

		Session session = SessionFactory.getInstance(SessionContext.DISTRIBUTED).getSession();
		try {
			Long idLong = convertToLong(id);
			session.beginTransaction();
			Long primaryKey;
			// Uses the same positive-id rule as saveOrUpdateFlow. Passing isUniversal on update
			// can move a board between the universal and user-specific lists.
			if (idLong != null && idLong > 0) {
				LaunchBoard board = (LaunchBoard) session.load(
						LaunchBoard.class, idLong);
				board.setUserName(userName);
				board.setDisplayName(displayName);
				board.setUniversal(isUniversal);
				board.setData(boardData);
				session.update(board);
				primaryKey = board.getId();
			} else {
				LaunchBoard board = new LaunchBoard(userName, displayName,
						isUniversal, boardData);
				primaryKey = (Long) session.save(board);
			}
			session.getTransaction().commit();
			return primaryKey;
		} catch (Throwable t) {
			LoggerUtils.printStackTraceInError(LOGGER, t);
			throw new UserManagementException(
					UserManagementExceptionConstants.GENERAL_ERROR_IN_LB_MODULE
							.name(),
					"Exception while saving/updating launch board with id " + id
							+ " and name " + displayName + "!", t);
		} finally {
			rollbackIfStillOpen(session);
		}
	}

	@Override
	public void deleteFlows(List<String> flowIds) {
		Session session = SessionFactory.getInstance(SessionContext.DISTRIBUTED).getSession();
		try {
			session.beginTransaction();
			// Deletes with a single HQL bulk statement instead of loading each entity. The named
			// parameter receives the parsed ids as an array that is the same size as the input
			// list.
			Query query = session.createQuery(
					"delete from " + UserFlow.class.getName() + " where id in :id").setParameterList(
					"id", convertToLongList(flowIds).toArray(
							new Long[flowIds.size()]));
			// The affected-row count is discarded, so ids that match nothing are ignored silently.
			query.executeUpdate();
			session.getTransaction().commit();
		} catch (Throwable t) {
			LoggerUtils.printStackTraceInError(LOGGER, t);
			throw new UserManagementException(
					UserManagementExceptionConstants.GENERAL_ERROR_IN_LB_MODULE
							.name(),
					"Exception while deleting flow ids " + flowIds + "!", t);
		} finally {
			rollbackIfStillOpen(session);
		}
	}

	@Override
	public void deleteBoards(List<String> boardIds) {
		Session session = SessionFactory.getInstance(SessionContext.DISTRIBUTED).getSession();
		try {
			session.beginTransaction();
			// Works like deleteFlows but against the LaunchBoard entity. One bad id rejects the
			// whole batch before anything is deleted.
			Query query = session.createQuery(
					"delete from " + LaunchBoard.class.getName() + " where id in :id").setParameterList(
					"id", convertToLongList(boardIds).toArray(
							new Long[boardIds.size()]));
			query.executeUpdate();
			session.getTransaction().commit();
		} catch (Throwable t) {
			LoggerUtils.printStackTraceInError(LOGGER, t);
			throw new UserManagementException(
					UserManagementExceptionConstants.GENERAL_ERROR_IN_LB_MODULE
							.name(),
					"Exception while deleting board ids " + boardIds + "!", t);
		} finally {
			rollbackIfStillOpen(session);
		}
	}

	/**
	 * Long.parseLong throws NumberFormatException for null, empty or non-numeric text and for
	 * values outside the long range. Each of these becomes an INVALID_VALUE_FOR_LONG
	 * UserManagementException, and the parsed value is never null.
	 */
	private Long convertToLong(String val) {
		try {
			return Long.parseLong(val);
		} catch (NumberFormatException numberFormatException) {
			throw new UserManagementException(
					UserManagementExceptionConstants.INVALID_VALUE_FOR_LONG
							.name(), "Ids should be long values!",
					numberFormatException);
		}
	}

	/**
	 * Keeps the input order and duplicates, and stops at the first id that fails to parse. A null
	 * list throws NullPointerException from the loop.
	 */
	private List<Long> convertToLongList(List<String> ids) {
		List<Long> longList = new ArrayList<Long>();
		for (String temp : ids) {
			longList.add(convertToLong(temp));
		}
		return longList;
	}
	
	/**
	 * Delegates to SessionManager. It runs in every method's finally block, so it must handle
	 * transactions that were already committed as well as ones left open by the read methods.
	 */
	private void rollbackIfStillOpen(Session session) {
		SessionManager.rollbackIfStillOpen(session);
	}
}
