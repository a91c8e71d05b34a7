/*
 * Reports whether a remote node has the shared store mounted by listing a marker file over SSH.
 * call runs CreateSharedSSHConnectionTask for the remote address, then runs ssh with the shared
 * ControlPath and the remote command "ls <baseDirectory>disk_mounted". It returns true only when
 * the output equals that path plus a newline. Any exception, including one from connection setup,
 * is logged and yields false.
 */
package com.welmerix.rubix.cache.sync;

import com.welmerix.rubix.configuration.RubixProperties;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IsRemoteSANMountedTask implements Callable<Boolean> {

	private static Logger logger = LoggerFactory.getLogger(IsRemoteSANMountedTask.class);

	private final InetAddress ipAddRemote;
	private final String baseDirectory;

	public IsRemoteSANMountedTask(InetAddress ipAddRemote, String baseDirectory) {
		this.ipAddRemote = ipAddRemote;
		this.baseDirectory = baseDirectory;
	}

	@Override
	public Boolean call() {
		boolean result = false;
		try {
			new CreateSharedSSHConnectionTask(ipAddRemote).call();

			// build command to be executed
			String command = getSSHCommand() + " \"" + getFileListCommand() + "\"";
			String[] cmdArray = {"bash","-c", command};
			String outputMessage = ShellCommandExecutor.execute(cmdArray);
			// baseDirectory is concatenated directly, so it must end with a slash: "/d/c/" expects
			// exactly "/d/c/disk_mounted\n", and any other output leaves result false.
			String expectedOutputMessage = baseDirectory + "disk_mounted" + "\n";
			if (outputMessage.equals(expectedOutputMessage)) {
				result = true;
			}
		} catch (Exception e) {
			logger.error("Recieved exception while checking remote SAN Mount",e);
		}
		return result;
	}

	private String getSSHCommand() {
		StringBuilder builder = new StringBuilder();

		builder.append("ssh -o \"ControlPath=/var/home/root/.ssh/cm-"+ RubixProperties.ClusterName.getValue() + "-rubix@%h:%p\" ");

		builder.append(RubixProperties.SYNC_USER.getValue());
		builder.append("@");
		builder.append(ipAddRemote.getHostAddress());

		return builder.toString();
	}

	private String getFileListCommand() {
		StringBuilder builder = new StringBuilder();
		builder.append("ls");
		builder.append(" ");
		builder.append(baseDirectory);
		builder.append("disk_mounted");
		return builder.toString();
	}
	
	/**
	 * Checks a fixed remote address against a fixed base directory and prints the boolean result.
	 */
	public static void main(String[] args) throws UnknownHostException {
		InetAddress ipAddRemote = InetAddress.getByName("192.168.156.52");
		IsRemoteSANMountedTask task = new IsRemoteSANMountedTask(ipAddRemote, "/data/segment/aut_testuser/");
		boolean output = task.call();
		System.out.println("Recieved output " + output);
	}

}
