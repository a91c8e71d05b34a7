/*
 * Deletes data files of the given segments on a remote node by running rm -rf over SSH with a
 * ControlPath socket option. call returns "" without running anything in three cases: the two
 * addresses are equal, IsRemoteSANMountedTask reports the SAN not mounted at the remote base
 * directory, or there are no segments or no file names. Otherwise it joins getSSHCommand with the
 * quoted output of generateDeleteTaskCommand, runs the result through bash and returns the
 * command's output.
 */
package com.welmerix.rubix.cache.sync;

import com.welmerix.rubix.configuration.RubixProperties;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileDeleteTask implements Callable<String> {

	private static Logger logger = LoggerFactory.getLogger(FileDeleteTask.class);
	
	private final Set<Integer> segmentsIds;
	
	private final InetAddress ipAddRemote;
	private final InetAddress ipAddLocal;
	private final String baseDirectory;
	private final String parentCacheIdentifier;
	private final String cacheIdentifier;
	private final Set<String> dataFileNames;

	public FileDeleteTask(InetAddress localIpAddress, InetAddress destAddress,
			Set<Integer> backupSegments, String baseDirectory,
			String parentCacheidentifier, String cacheIdentifier,
			Set<String> dataFileNames) {
		
		this.ipAddRemote = destAddress;
		this.ipAddLocal = localIpAddress;
		this.segmentsIds = backupSegments;
		this.baseDirectory = baseDirectory;
		this.parentCacheIdentifier = parentCacheidentifier;
		this.cacheIdentifier = cacheIdentifier;
		this.dataFileNames = dataFileNames;
	}

	@Override
	public String call() throws Exception {

		// InetAddress.equals compares the addresses themselves, so two separately built objects
		// for the same IP count as the same host.
		if (ipAddRemote.equals(ipAddLocal)) {
			logger.info("dest {} and source {} are same. So, no need to sync", ipAddRemote, ipAddLocal);
			return "";
		}
		
		if (!new IsRemoteSANMountedTask(ipAddRemote, baseDirectory).call()) {
			logger.warn(new StringBuilder("FileDeleteTask has failed because SAN is not mounted at ")
								.append(ipAddRemote)
								.toString());
			return "";
		}
		
		// These emptiness checks come after the SAN check, so the remote probe runs even when
		// there is nothing to delete.
		if (segmentsIds.isEmpty() || dataFileNames.isEmpty()) {
			return "";
		}
		long startTime = System.currentTimeMillis();
		try {
			// The double quotes keep the local bash from expanding the braces and the trailing *.
			// The whole rm command reaches the remote shell as one argument and is expanded there.
			String command = getSSHCommand() + " ";
			command += "\"" + generateDeleteTaskCommand() + "\"";
			
			String[] cmdArray = { "bash", "-c", command };
			String output = ShellCommandExecutor.execute(cmdArray);
			return output;
		} catch (Exception e) {
			// Exceptions are rethrown unchanged, and the finally block logs the elapsed
			// milliseconds whether the command succeeded or failed.
			throw e;
		} finally {
			Long timeTaken = System.currentTimeMillis() - startTime;
			logger.info("time taken {} to exectue FileDelete command",
					timeTaken);
		}
	}

	/**
	 * Yields ssh -o "ControlPath=...cm-<cluster>-rubix@%h:%p" <sync user>@<remote IP>. ssh itself
	 * replaces %h and %p with the target host and port when it resolves the socket path.
	 */
	private String getSSHCommand() {
		
		StringBuilder builder = new StringBuilder();
		builder.append(new StringBuilder(
				"ssh -o \"ControlPath=/var/home/root/.ssh/cm-")
				.append(RubixProperties.ClusterName.getValue())
				.append("-rubix@%h:%p\" ").toString());
		builder.append(RubixProperties.SYNC_USER.getValue());
		builder.append("@");
		builder.append(ipAddRemote.getHostAddress());

		return builder.toString();
	}

	/**
	 * Builds one rm -rf pattern: the base directory, the segment ids, the optional parent and
	 * cache identifiers, then the file names, with a trailing * so any file starting with one of
	 * the names matches. For example, base "/data/x/", segments 11 and 13, cache identifier "C"
	 * and file "t.txt" give "rm -rf /data/x/{11,13}/C/t.txt*". Nothing is inserted between base
	 * and id, so baseDirectory must end with "/".
	 */
	private String generateDeleteTaskCommand() {

	    StringBuilder commandBuilder = new StringBuilder();
	    commandBuilder.append("rm -rf ");
	    commandBuilder.append(baseDirectory);

	    // Braces are used only for two or more ids, because the shell leaves a single "{11}"
	    // unexpanded and would look for a literal folder of that name.
	    if (segmentsIds.size() > 1) {
	      commandBuilder.append("{");
	    }

	    boolean isFirst = true;
	    for (Integer segment: segmentsIds) {

	      if (isFirst) {
	        commandBuilder.append(segment);
	        isFirst = false;
	      }
	      else {
	        commandBuilder.append(",");
	        commandBuilder.append(segment);
	      }
	    }

	    if (segmentsIds.size() > 1) {
	      commandBuilder.append("}");
	    }
	    commandBuilder.append("/");

	    // An empty identifier is skipped, so the path never contains an empty "//" level.
	    if (!parentCacheIdentifier.equals("")) {
	      commandBuilder.append(parentCacheIdentifier);
	      commandBuilder.append("/");
	    }

	    if (!cacheIdentifier.equals("")) {
	      commandBuilder.append(cacheIdentifier);
	      commandBuilder.append("/");
	    }

	    isFirst = true;
	    // The same brace rule applies to file names. Their order inside the braces follows the
	    // set's iteration order.
	    if (dataFileNames.size() > 1) {
	      commandBuilder.append("{");
	    }
	    for (String fileName: dataFileNames) {
	      if (isFirst) {
	        commandBuilder.append(fileName);
	        isFirst = false;
	      }
	      else {
	        commandBuilder.append(",");
	        commandBuilder.append(fileName);
	      }
	    }
	    if (dataFileNames.size() > 1) {
	      commandBuilder.append("}");
	    }
	    commandBuilder.append("*");

	    return commandBuilder.toString();
	}
	
	/**
	 * The first run deletes for segment 11 alone. The second adds segment 13, so its command uses
	 * the brace form. Adding "tuple_info.txt" again leaves the name set unchanged.
	 */
	public static void main(String[] args) throws Exception {
		Set<Integer> backupSegments = new HashSet<Integer>();
		backupSegments.add(11);
		Set<String> dataFileNames= new HashSet<String>();
		dataFileNames.add("tuple_info.txt");
		InetAddress addr = InetAddress.getByName("127.0.0.1");
		InetAddress remote = InetAddress.getByName("192.168.156.52");
		FileDeleteTask task = new FileDeleteTask(addr, remote, backupSegments, "/data/segment/aut_sample/", "",
				"DC_DEVICE_SEGMENT_ALL_SUBSC=1_=1_TYPE=1_TIME_GRANULARITY=3600", dataFileNames);
		task.call();
		backupSegments.add(13);
		dataFileNames.add("tuple_info.txt");
		task = new FileDeleteTask(addr, remote, backupSegments, "/data/segment/aut_sample/", "",
				"DC_DEVICE_SEGMENT_ALL_SUBSC=1_=1_TYPE=1_TIME_GRANULARITY=3600", dataFileNames);
		task.call();
	}
}
