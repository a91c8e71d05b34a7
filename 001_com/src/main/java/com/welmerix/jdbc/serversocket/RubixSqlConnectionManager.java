package com.welmerix.jdbc.serversocket;

import com.welmerix.rubix.configuration.RubixProperties;
import com.welmerix.rubix.exceptions.RubixExceptionConstants;
import com.welmerix.rubix.sql.SqlParserFactory;
import com.welmerix.rubix.user.management.UserManagementServiceF;
import com.welmerix.rubix.user.management.utils.HttpUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rubix.exception.RubixException;

/**
 * The SQL interface's server socket, on the loopback port sql.server.port. A client sends its
 * credentials as one line "user:password" and then one line of SQL text per connection, and reads
 * back one serialized object: what the parser of that SQL answers as that user, or the exception
 * it threw.
 */
public class RubixSqlConnectionManager {

	private static Logger logger = LoggerFactory.getLogger(RubixSqlConnectionManager.class);

	private static final AtomicBoolean started = new AtomicBoolean(false);

	private static ServerSocket serverSocket;

	/**
	 * Opens the server socket and accepts connections on a daemon thread. Later calls do nothing.
	 */
	public static void startSqlConnectionManager() {
		if (!started.compareAndSet(false, true)) {
			return;
		}
		int port = RubixProperties.SqlServerPort.getIntValue();
		try {
			serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		} catch (IOException e) {
			started.set(false);
			throw new IllegalStateException("Could not open the sql server socket on port " + port, e);
		}
		final ExecutorService executor = Executors.newCachedThreadPool();
		Thread acceptor = new Thread("RubixSqlConnectionManager-" + port) {
			@Override
			public void run() {
				while (!serverSocket.isClosed()) {
					try {
						final Socket socket = serverSocket.accept();
						executor.submit(new Runnable() {
							@Override
							public void run() {
								answer(socket);
							}
						});
					} catch (IOException e) {
						if (!serverSocket.isClosed()) {
							logger.warn("Error accepting a sql connection", e);
						}
					}
				}
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
		logger.info("Sql server listening on {}:{}", serverSocket.getInetAddress(), port);
	}

	/**
	 * Checks the credentials against the user management; the query is then served as that
	 * user's, as a REST request is.
	 */
	private static void login(String userInfo) {
		int separator = userInfo == null ? -1 : userInfo.indexOf(':');
		String user = separator < 0 ? userInfo : userInfo.substring(0, separator);
		try {
			UserManagementServiceF.getInstance().authenticate(user, separator < 0 ? null : userInfo.substring(separator + 1));
		} catch (RuntimeException e) {
			throw new RubixException(RubixExceptionConstants.INVALID_CREDENTIALS.name(), "authentication failed for user " + user);
		}
		HttpUtils.setLoginInfo(user);
	}

	private static void answer(Socket socket) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			String userInfo = reader.readLine();
			String sql = reader.readLine();
			Serializable result;
			try {
				login(userInfo);
				result = SqlParserFactory.getParser(sql).executeQuery(sql);
			} catch (Exception e) {
				logger.warn("Sql query {} failed", sql, e);
				result = e;
			} finally {
				HttpUtils.recycle();
			}
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			out.writeObject(result);
			out.flush();
		} catch (IOException e) {
			logger.warn("Error answering a sql connection", e);
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				logger.debug("Error closing a sql connection", e);
			}
		}
	}
}
