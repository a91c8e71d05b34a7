/*
 * Runs external processes and returns their standard output as trimmed, non-blank lines joined
 * with "\n". The output-collecting methods share one pattern: start the process, read stderr on a
 * daemon thread through drain, read stdout on the caller's thread, then waitFor. Only a non-zero
 * exit with non-blank stderr turns into an IOException carrying that text. getMessageFromStream
 * reads lines and processMessage joins them. createSharedConnection only waits for its process,
 * and executeCommand writes a task line and "exit" to the process's stdin before reading.
 */
package com.welmerix.rubix.cache.sync;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShellCommandExecutor {
	private static Logger logger = LoggerFactory
			.getLogger(ShellCommandExecutor.class);

	/**
	 * Runtime.exec(String) splits command on whitespace with no shell quoting. Stdout is returned
	 * whatever the exit code, unless the exit is non-zero and stderr holds text; for example, exit
	 * 1 with stdout "x" and empty stderr returns "x\n".
	 */
	public static String exectueCommand(String command)
			throws InterruptedException, IOException {

		try {
			logger.info("excuting command {}", command);
			Process p = Runtime.getRuntime().exec(command);
			try {
				// Both pipes are read to their end before waitFor, stderr on its own thread, so a
				// command writing more than a pipe holds is not left blocked.
				Future<List<String>> errorMessages = drain(p.getErrorStream());
				List<String> commandOutputMessageList = getMessageFromStream(p
						.getInputStream());
				// waitFor is reached only after stdout reaches end of stream, so the exit code is
				// read once the process has closed its output.
				int exitCode = p.waitFor();
				if (exitCode != 0) {
					// Stderr is collected only on a non-zero exit; on exit 0 the reader thread's
					// result is never read.
					List<String> errorMessageList = messages(errorMessages);
					String errorMessage = processMessage(errorMessageList);
					if (!StringUtils.isEmpty(errorMessage)) {
						throw new IOException(
								"Error message recieved while executing command = \n"
										+ command
										+ " with error message = \n"
										+ errorMessage);
					}
				}
				return processMessage(commandOutputMessageList);
			} catch (InterruptedException e) {
				logger.error(
						"exception while waiting for completion of command "
								+ command, e);
				throw e;
			} finally {
				// Runs on both the return and the throw paths, closing all three process streams.
				p.getInputStream().close();
				p.getOutputStream().close();
				p.getErrorStream().close();
			}

		} catch (IOException e) {
			throw e;
		}
	}

	/**
	 * The array goes to the process as separate arguments with no shell splitting. The joined
	 * string, with its trailing space, is only for logs and error text. Stdout is returned only on
	 * exit code 0, so a non-zero exit with blank stderr returns "".
	 */
	public static String execute(String[] cmdArray)
			throws InterruptedException, IOException {

		try {
			String command = "";
			for (int i = 0; i < cmdArray.length; i++) {
				command += cmdArray[i] + " ";
			}
			logger.info("excuting command {}", command);
			Process p = Runtime.getRuntime().exec(cmdArray);
			try {
				Future<List<String>> errorMessages = drain(p.getErrorStream());
				List<String> outputMessageList = getMessageFromStream(p
						.getInputStream());
				int exitCode = p.waitFor();
				List<String> commandOutputMessageList = new ArrayList<String>();
				if (exitCode != 0) {
					List<String> errorMessageList = messages(errorMessages);
					String errorMessage = processMessage(errorMessageList);
					if (!StringUtils.isEmpty(errorMessage)) {
						throw new IOException(
								"Error message recieved while executing command = \n"
										+ command
										+ " with error message = \n"
										+ errorMessage);
					}
				} else {
					commandOutputMessageList = outputMessageList;
				}
				return processMessage(commandOutputMessageList);
			} catch (InterruptedException e) {
				logger.error(
						"exception while waiting for completion of command "
								+ command, e);
				throw e;
			} finally {
				p.getInputStream().close();
				p.getOutputStream().close();
				p.getErrorStream().close();
			}

		} catch (IOException e) {
			throw e;
		}
	}
	
	/**
	 * Waits for the process to end, but the exit code and all output are ignored. Only an
	 * IOException from starting the process or closing its streams, or an interrupt, reaches the
	 * caller.
	 */
	public static void createSharedConnection(String[] cmdArray)
			throws InterruptedException, IOException {

		try {
			String command = "";
			for (int i = 0; i < cmdArray.length; i++) {
				command += cmdArray[i] + " ";
			}
			logger.info("excuting command {}", command);
			Process p = Runtime.getRuntime().exec(cmdArray);
			try {
				p.waitFor();
			} catch (InterruptedException e) {
				logger.error(
						"exception while waiting for completion of command "
								+ command, e);
				throw e;
			} finally {
				p.getInputStream().close();
				p.getOutputStream().close();
				p.getErrorStream().close();
			}

		} catch (IOException e) {
			throw e;
		}
	}

	public static String executeCommand(String command, String commandTask)
			throws IOException, InterruptedException {
		// Same as the three-argument form with ignoreWarnings false, so a non-zero exit with
		// stderr text throws.
		return executeCommand(command, commandTask, false);
	}

	/**
	 * Starts command, feeds commandTask and then "exit" to its stdin as two lines, and returns its
	 * processed stdout. With ignoreWarnings true the exit code is not checked and stderr is never
	 * read.
	 */
	public static String executeCommand(String command, String commandTask,
			boolean ignoreWarnings) throws IOException, InterruptedException {
		try {
			Process p = Runtime.getRuntime().exec(command);
			// Autoflush is true, so each println is flushed and both lines reach the process
			// before stdout is read.
			PrintWriter out = new PrintWriter(new OutputStreamWriter(
					new BufferedOutputStream(p.getOutputStream())), true);
			try {
				out.println(commandTask);
				out.println("exit");
				Future<List<String>> errorMessages = drain(p.getErrorStream());
				String commandOutputMessage = processMessage(getMessageFromStream(p
						.getInputStream()));
				int exitCode = p.waitFor();
				if (exitCode != 0 && !ignoreWarnings) {
					String errorMessage = processMessage(messages(errorMessages));
					// processMessage never returns null, so this is the same blank test the other
					// methods make with StringUtils.isEmpty.
					if (errorMessage != null && !errorMessage.equals("")) {
						throw new IOException(
								"Error message recieved while executing command = "
										+ command + " " + commandTask
										+ " with error message = "
										+ errorMessage);
					}
				}
				logger.info("Successfully executed command " + command + " "
						+ commandTask);
				return commandOutputMessage;
			} catch (InterruptedException e) {
				logger.error(
						"exception while waiting for completion of command "
								+ command + " " + commandTask, e);
				throw e;
			} finally {
				p.getInputStream().close();
				p.getOutputStream().close();
				p.getErrorStream().close();
			}

		} catch (IOException e) {
			throw e;
		}
	}

	/**
	 * Reads the stream to its end on a thread of its own.
	 */
	private static Future<List<String>> drain(final InputStream inputStream) {
		// A reading failure is stored in the FutureTask instead of being lost on the thread, and
		// messages later rethrows it.
		FutureTask<List<String>> reading = new FutureTask<List<String>>(new Callable<List<String>>() {
			@Override
			public List<String> call() throws IOException {
				return getMessageFromStream(inputStream);
			}
		});
		Thread thread = new Thread(reading, "command-stderr");
		// Daemon, so a reader still blocked on an open pipe does not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
		return reading;
	}

	private static List<String> messages(Future<List<String>> reading) throws IOException, InterruptedException {
		try {
			// Blocks until the reader thread reaches the end of stderr.
			return reading.get();
		} catch (ExecutionException e) {
			// The reader's own failure, such as an IOException from readLine, becomes the cause of
			// the IOException.
			throw new IOException(e.getCause());
		}
	}

	/**
	 * Drops null and blank lines and ends each kept line with "\n": ["a", "", " b "] gives
	 * "a\nb\n", and an empty list gives "".
	 */
	private static String processMessage(List<String> messages) {
		StringBuilder sb = new StringBuilder();
		for (String message : messages) {
			if (message != null) {
				message = message.trim();
			}
			if (StringUtils.isEmpty(message))
				continue;
			sb.append(message + "\n");
		}
		return sb.toString();
	}

	private static List<String> getMessageFromStream(InputStream inputStream)
			throws IOException {
		List<String> messageList = new LinkedList<String>();
		// InputStreamReader without a charset decodes with the platform default.
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				inputStream));
		String line;
		while ((line = reader.readLine()) != null) {
			// Lines are trimmed here already, so the trim in processMessage changes nothing for
			// lists built by this method.
			messageList.add(line.trim());
		}
		return messageList;
	}

	/**
	 * Runs one fixed rsync command through exectueCommand and prints any exception's stack trace.
	 */
	public static void main(String[] args) {
		String command = "rsync -r --delete root@192.168.156.52:/data/tmp /data ";
		try {
			ShellCommandExecutor.exectueCommand(command);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
