/*
 * Asks a shell script to open a shared SSH connection to a remote host, packaged as a Callable
 * that reports the outcome as a boolean. call skips the work when the local address equals the
 * remote one. Otherwise it builds the script's command line in getSSHCommand and runs it through
 * bash via ShellCommandExecutor.createSharedConnection. Any exception is logged and turned into
 * false, so true means only that the command ran without throwing.
 */
package com.welmerix.rubix.cache.sync;

import com.welmerix.rubix.configuration.RubixProperties;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateSharedSSHConnectionTask implements Callable<Boolean>{

	private static Logger logger = LoggerFactory.getLogger(CreateSharedSSHConnectionTask.class);
	
	private final InetAddress ipAddRemote;
	private final InetAddress ipAddLocal;
	
	/**
	 * Read once when the class loads and passed as the script's last argument.
	 */
	private static final String CLUSTER_NAME = RubixProperties.ClusterName.getValue();
	
	private static final String FILE_PATH =  "/opt/tps/process/rubix_ssh_shared_connection.sh";
	
	public CreateSharedSSHConnectionTask(InetAddress ipAddRemote, InetAddress ipAddLocal) {
		
		this.ipAddRemote = ipAddRemote;
		this.ipAddLocal = ipAddLocal;
	}
	
	/**
	 * Leaves the local address null, so call never takes the same-host shortcut and always runs
	 * the script.
	 */
	public CreateSharedSSHConnectionTask(InetAddress ipAddRemote) {
		
		this.ipAddRemote = ipAddRemote;
		this.ipAddLocal = null;
	}
	
	@Override
	public Boolean call() {
		
		boolean result = false;
		
		try {
			// The same-host skip returns false, so from the result alone a caller cannot tell this
			// skip from a failure.
			if (ipAddLocal != null && ipAddLocal.equals(ipAddRemote)) {
				logger.info("No need to create ssh connection as remoteIP and local IP are same");
				return result;
			}
			
			// Passing the whole string to bash -c lets the shell split it into the script path and
			// its arguments.
			String[] cmdArray = { "bash", "-c", getSSHCommand()};
			ShellCommandExecutor.createSharedConnection(cmdArray);
			result = true;
		}
		catch (Exception e) {
			logger.error("Recieved exception while CreateSharedSSHConnectionTask", e);
		}
		
		return result;

	}
	
	/**
	 * Produces "<script> create_shared_ssh_connection <remote IP> <cluster name>", using the
	 * textual IP rather than a host name.
	 */
	private String getSSHCommand() {
		
		StringBuilder builder = new StringBuilder();
		builder.append(FILE_PATH);
		builder.append(" ");
		builder.append("create_shared_ssh_connection");
		builder.append(" ");
		builder.append(ipAddRemote.getHostAddress());
		builder.append(" ");
		builder.append(CLUSTER_NAME);
	
		
		return builder.toString();
	}
	
	/**
	 * Runs the task once without a local address and prints the boolean it returns.
	 */
	public static void main(String args[]) throws UnknownHostException {
		
		InetAddress ipAddRemote = InetAddress.getByName("192.168.156.52");
		CreateSharedSSHConnectionTask task = new CreateSharedSSHConnectionTask(ipAddRemote);
		boolean output = task.call();
		System.out.println(new StringBuilder("Recieved output ").append(output).toString());
	}
}
