/*
 * Copies a chosen set of files under the cluster's cache directory between this node and one
 * remote node with rsync over ssh, in the direction given by fetch. call first checks three things
 * in order: the two addresses differ, the local SAN is mounted, and the remote SAN is mounted
 * according to IsRemoteSANMountedTask. If any check fails it returns "" without running anything.
 * Otherwise it builds one command line, runs it through bash with ShellCommandExecutor.execute,
 * and wraps failures with the command text.
 */
package com.welmerix.rubix.cache.sync;

import com.welmerix.rubix.configuration.RubixProperties;
import com.welmerix.rubix.disk.RubixDiskStoreFacade;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SingleFileSyncTask<V> implements Callable<String> {
	private static Logger logger = LoggerFactory
			.getLogger(SingleFileSyncTask.class);

	private final InetAddress localIpAddress;
	private final InetAddress remoteAddress;
	private final Boolean fetch;
	private final List<String> fileList;

	public SingleFileSyncTask(InetAddress localIpAddress,
			InetAddress remoteMember, boolean fetch, List<String> fileList) {
		this.localIpAddress = localIpAddress;
		this.remoteAddress = remoteMember;
		this.fetch = fetch;
		this.fileList = fileList;
	}

	@Override
	public String call() throws Exception {
		// baseLoc ends in "/", so rsync copies the directory's contents into the same path on the
		// other node.
		String baseLoc = RubixProperties.CacheDiskStore.getValue() + "/"
				+ RubixProperties.ClusterName.getValue() + "/";
		if (remoteAddress.equals(localIpAddress)) {
			logger.info("dest {} and source {} are same no need to sync",
					remoteAddress, localIpAddress);
			return "";
		}
		if (!RubixDiskStoreFacade.isSANMounted()) {
			logger.warn("SingleFileSyncTask has failed because SAN is not mounted at local node "
					+ this.localIpAddress);
			return "";
		}

		if (!new IsRemoteSANMountedTask(remoteAddress, baseLoc).call()) {
			logger.warn("SingleFileSyncTask has failed because SAN is not mounted at "
					+ remoteAddress);
			return "";
		}
		String command = null;
		StringBuilder builder = new StringBuilder();
		builder.append("rsync -rct --delete ");
		// %h and %p are ssh's host and port tokens, giving one control socket path per cluster
		// name, host and port.
		builder.append("-e \"ssh -o ControlPath=/var/home/root/.ssh/cm-"
				+ RubixProperties.ClusterName.getValue() + "-rubix@%h:%p\" ");
		StringBuilder includeStringbuilder = new StringBuilder();
		// rsync applies the first rule that matches a name, so the includes must come before
		// --exclude=*. For example, ["a.dat"] yields "--include='a.dat' --exclude=* ", so only
		// a.dat is copied or deleted.
		for (String curFile : fileList) {
			includeStringbuilder.append("--include=");
			includeStringbuilder.append(shellQuote(curFile) + " ");
		}
		StringBuilder excludeStringbuilder = new StringBuilder("--exclude=*");
		builder.append(includeStringbuilder.toString());
		builder.append(excludeStringbuilder.toString());
		builder.append(" ");
		// With fetch true the remote baseLoc is the source and the local one the destination; with
		// false the roles swap.
		if (fetch) {
			// fetch from
			builder.append(RubixProperties.SYNC_USER.getValue());
			builder.append("@");
			builder.append(remoteAddress.getHostAddress());
			builder.append(":");
			builder.append(baseLoc);
			builder.append(" ");
			builder.append(baseLoc);
		} else {
			builder.append(baseLoc);
			builder.append(" ");
			// push to
			builder.append(RubixProperties.SYNC_USER.getValue());
			builder.append("@");
			builder.append(remoteAddress.getHostAddress());
			builder.append(":");
			builder.append(baseLoc);
		}
		command = builder.toString();
		long startTime = System.currentTimeMillis();
		String result = "";
		try {
			// The line goes through bash -c so the double-quoted -e value and the single-quoted
			// patterns are parsed as shell words.
			String[] cmdArray = { "bash", "-c", command };
			result += ShellCommandExecutor.execute(cmdArray);
		} catch (IOException e) {
			throw new IOException("exception while executing command " + command, e);
		} catch (InterruptedException e) {
			throw new InterruptedException(
					"Interrupt exception while waiting for completion of command" + command);
		} finally {
			// Logged in finally, so the time is also recorded when the command fails.
			Long timeTaken = System.currentTimeMillis() - startTime;
			logger.info("time taken {} to exectue SingleFileSyncTask command {}", timeTaken, command);
		}

		return "";

	}

	// Wraps a value in single quotes so that bash passes it on as one literal word
	private static String shellQuote(String value) {
		// Each embedded quote ends the quoted run, adds an escaped quote, and reopens: a'b becomes
		// 'a'\''b'.
		return "'" + value.replace("'", "'\\''") + "'";
	}
}
