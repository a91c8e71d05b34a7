package com.welmerix.jdbc.serversocket;

import com.welmerix.rubix.configuration.RubixProperties;
import com.welmerix.rubix.sql.SqlParserFactory;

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

/**
 * The SQL interface's server socket, on the loopback port sql.server.port. A client sends one
 * line of SQL text per connection and reads back one serialized object: what the parser of that
 * SQL answers, or the exception it threw.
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

	private static void answer(Socket socket) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			String sql = reader.readLine();
			Serializable result;
			try {
				result = SqlParserFactory.getParser(sql).executeQuery(sql);
			} catch (Exception e) {
				logger.warn("Sql query {} failed", sql, e);
				result = e;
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
