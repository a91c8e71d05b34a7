/*
 * Syncs whole segment directories, named by integer id under the cluster's cache directory,
 * between this node and one remote node with rsync over ssh. It pushes when isRemoteSyncMode is
 * true and fetches otherwise. RsyncMode picks the rsync flags, and the four-argument constructor
 * uses DELETE. call returns "" without running rsync when the addresses are equal, the local SAN
 * is unmounted, the remote check fails, or a push finds no local segment directory. Otherwise it
 * returns rsync's processed stdout. runnableOf wraps a task for executors that take a Runnable.
 */
package com.welmerix.rubix.cache.sync;

import com.welmerix.rubix.configuration.RubixProperties;
import com.welmerix.rubix.disk.RubixDiskStoreFacade;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *         Sync the segments between the local node and a remote node
 * 
 */
public class SyncTask implements Callable<String> {
	/**
	 * DELETE and CHECKSUM_MODE remove destination files missing from the source. CHECKSUM_MODE
	 * adds -c, which compares files by checksum instead of size and time. IGNORE_EXISTING skips
	 * files already present at the destination.
	 */
	enum RsyncMode {
		DELETE("rsync -rt --delete"), NO_DELETE("rsync -rt"), IGNORE_EXISTING(
				"rsync -rt --ignore-existing"), CHECKSUM_MODE(
				"rsync -rct --delete");

		final String command;

		RsyncMode(String command) {
			this.command = command;
		}

		public final String getCommand() {
			return command;
		}
	}

	private static Logger logger = LoggerFactory.getLogger(SyncTask.class);
	private Set<Integer> segmentsIds;
	private InetAddress ipAddRemote;
	private InetAddress ipAddLocal;
	private boolean isRemoteSyncMode;
	private final RsyncMode syncMode;

	public SyncTask(InetAddress localIpAddress, InetAddress destAddress,
			Set<Integer> backupSegments, boolean isRemoteSyncMode) {
		this(localIpAddress, destAddress, backupSegments, isRemoteSyncMode,
				RsyncMode.DELETE);
	}

	public SyncTask(InetAddress localIpAddress, InetAddress destAddress,
			Set<Integer> backupSegments, boolean isRemoteSyncMode,
			RsyncMode syncMode) {
		this.ipAddRemote = destAddress;
		this.ipAddLocal = localIpAddress;
		this.segmentsIds = backupSegments;
		this.isRemoteSyncMode = isRemoteSyncMode;
		this.syncMode = syncMode;
	}

	/**
	 * Adapts a Callable for APIs that take a Runnable. Any exception from call is logged and not
	 * rethrown.
	 */
	public static Runnable runnableOf(final Callable<String> callable) {
		return new Runnable() {

			@Override
			public void run() {
				try {
					callable.call();
				} catch (Exception e) {
					logger.error("task " + callable + " failed", e);
				}

			}

		};
	}

	@Override
	public String call() throws IOException, InterruptedException {
		// The trailing "/" lets segment paths be appended directly, as in baseLoc + "3".
		String baseLoc = RubixProperties.CacheDiskStore.getValue() + "/"
				+ RubixProperties.ClusterName.getValue() + "/";

		if (ipAddRemote.equals(ipAddLocal)) {
			logger.info("dest {} and source {} are same no need to sync",
					ipAddRemote, ipAddLocal);
			return "";
		}

		if (!RubixDiskStoreFacade.isSANMounted()) {
			logger.warn("SyncTask has failed because SAN is not mounted at local node "
					+ this.ipAddLocal);
			return "";
		}

		if (!new IsRemoteSANMountedTask(ipAddRemote, baseLoc).call()) {
			logger.warn("SyncTask has failed because SAN is not mounted at "
					+ ipAddRemote);
			return "";
		}

		String command = null;
		StringBuilder builder = new StringBuilder();
		builder.append(syncMode.getCommand() + " ");
		builder.append("-e \"ssh -o ControlPath=/var/home/root/.ssh/cm-"
				+ RubixProperties.ClusterName.getValue() + "-rubix@%h:%p\" ");

		StringBuilder segmentStringbuilder = new StringBuilder();
		// Push lists only segments whose directory exists locally. These sources have no trailing
		// slash, so rsync recreates each segment directory under the remote baseLoc. For example,
		// ids {1, 3} with only 3 present gives "<baseLoc>3 ".
		if (isRemoteSyncMode) {
			// push to remote
			for (Integer segmentId : segmentsIds) {
				String segmentPath = baseLoc + segmentId + "/";
				File segmentDirectory = new File(segmentPath);
				if (segmentDirectory.exists()) {
					segmentStringbuilder.append(baseLoc);
					segmentStringbuilder.append(segmentId);
					segmentStringbuilder.append(" ");
				}
			}
			String segmentString = segmentStringbuilder.toString();
			if (segmentString.isEmpty()) {
				logger.debug("fresh boot up segment directory structure is not intiliazed");
				return "";
			}
			builder.append(segmentStringbuilder.toString());
			// Together these form --exclude=*_lastUpdateTimestamp, so files ending in that name
			// are neither copied nor, under --delete, removed at the destination.
			builder.append("--exclude=*");
			builder.append("_lastUpdateTimestamp");
			builder.append(" ");
			builder.append(RubixProperties.SYNC_USER.getValue());
			builder.append("@");
			builder.append(ipAddRemote.getHostAddress());
			builder.append(":");
			builder.append(baseLoc);
		} else {
			// fetch from remote
			builder.append("--exclude=*");
			builder.append("_lastUpdateTimestamp");
			builder.append(" ");
			// Fetch adds one remote source per id without checking that it exists. A missing
			// remote segment fails the whole run only if rsync exits non-zero and writes to
			// stderr.
			for (Integer segmentId : segmentsIds) {
				segmentStringbuilder.append(RubixProperties.SYNC_USER
						.getValue());
				segmentStringbuilder.append("@");
				segmentStringbuilder.append(ipAddRemote.getHostAddress());
				segmentStringbuilder.append(":");
				segmentStringbuilder.append(baseLoc);
				segmentStringbuilder.append(segmentId);
				segmentStringbuilder.append(" ");
			}
			builder.append(segmentStringbuilder.toString());
			builder.append(baseLoc);
		}
		command = builder.toString();
		// bash -c is needed so the double-quoted ssh option stays one argument.
		String[] cmdArray = { "bash", "-c", command };

		long startTime = System.currentTimeMillis();
		try {
			return ShellCommandExecutor.execute(cmdArray);
		} catch (IOException e) {
			throw new IOException("exception while executing command " + command, e);
		} catch (InterruptedException e) {
			throw new InterruptedException(
					"Interrupt exception while waiting for completion of command" + command);
		} finally {
			// The elapsed time is measured only when debug logging is on.
			if (logger.isDebugEnabled()) {
				Long timeTaken = System.currentTimeMillis() - startTime;
				logger.debug("time taken {} to exectue command {}", timeTaken, command);
			}
		}
	}

	@Override
	public String toString() {
		return "segmentsIds = " + segmentsIds + " ipAddRemote = " + ipAddRemote + " ipAddLocal = " + ipAddLocal + " isRemote = " + isRemoteSyncMode; 
	}
	
	/**
	 * Pushes segments 1 to 3 from loopback to one fixed remote address in DELETE mode.
	 */
	public static void main(String[] args) throws Exception {
		InetAddress local = InetAddress.getByName("127.0.0.1");
		InetAddress remote = InetAddress.getByName("192.168.156.52");

		Set<Integer> backupSegments = new HashSet<Integer>();
		backupSegments.add(3);
		backupSegments.add(2);
		backupSegments.add(1);

		Set<String> listString = new HashSet<String>();

		new SyncTask(local, remote, backupSegments, true).call();

		System.out.println(listString);
	}
}
