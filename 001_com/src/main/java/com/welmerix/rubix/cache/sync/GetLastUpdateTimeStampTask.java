/*
 * Copies the per-segment last-update timestamp files from a remote node's shared store into a
 * local temp directory, using rsync over a shared SSH control connection. call first checks that
 * the local SAN is mounted, then runs IsRemoteSANMountedTask for the remote node, and returns an
 * empty string if either check fails. Only then does it build the rsync command line and return
 * the output of ShellCommandExecutor. The remote check must come first because it runs
 * CreateSharedSSHConnectionTask, and rsync reuses the same ssh ControlPath pattern.
 */
package com.welmerix.rubix.cache.sync;

import com.welmerix.rubix.configuration.RubixProperties;
import com.welmerix.rubix.disk.RubixDiskStoreFacade;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetLastUpdateTimeStampTask implements Callable<String> {

	private static Logger logger = LoggerFactory.getLogger(GetLastUpdateTimeStampTask.class);
	private InetAddress ipAddRemote;
	private InetAddress ipAddLocal;
	private Set<Integer> segmentIds;
	/**
	 * Computed once at class load from the two properties and always ends with a slash: for
	 * example, store "/d" and cluster "c" give "/d/c/". It is the remote rsync source, and it is
	 * the local prefix of the destination "/d/c/temp".
	 */
	private static final String baseDirectory = RubixProperties.CacheDiskStore.getValue() + "/" + RubixProperties.ClusterName.getValue() + "/";

	public GetLastUpdateTimeStampTask(InetAddress localIpAddress, InetAddress destAddress, Set<Integer> segmentIds) {
		this.ipAddRemote = destAddress;
		this.ipAddLocal = localIpAddress;
		this.segmentIds = segmentIds;
	}

	@Override
	public String call() throws Exception {
		
		if (!RubixDiskStoreFacade.isSANMounted()) {
			logger.warn("GetLastUpdateTimeStampTask has failed because SAN is not mounted at local node");
			return "";
		}

		if (!new IsRemoteSANMountedTask(ipAddRemote, baseDirectory).call()) {
			logger.warn("GetLastUpdateTimeStampTask has failed because SAN is not mounted at " + ipAddRemote);
			return "";
		}
		long startTime = System.currentTimeMillis();
		try {
			StringBuilder builder = new StringBuilder();
			// -r recurses and -t keeps modification times; %h and %p are left for ssh to expand
			// into the remote host and port.
			builder.append("rsync -rt -e \"ssh -o ControlPath=/var/home/root/.ssh/cm-"+ RubixProperties.ClusterName.getValue() + "-rubix@%h:%p\"");

			StringBuilder includeStringbuilder = new StringBuilder();
			// For segments {1,2} the filters become " --include=1/ --include=2/
			// --include=*_lastUpdateTimestamp --exclude=*". The includes must precede the final
			// exclude so that listed segment directories are entered and only timestamp files are
			// copied. With an empty set, only top-level timestamp files match.
			for (Integer segmentId : segmentIds) {
				includeStringbuilder.append(" --include=");
				includeStringbuilder.append(segmentId);
				includeStringbuilder.append("/");
			}
			
			includeStringbuilder.append(" --include=*");
			includeStringbuilder.append("_lastUpdateTimestamp");
			includeStringbuilder.append(" --exclude=*");

			includeStringbuilder.append(" ");
			includeStringbuilder.append(RubixProperties.SYNC_USER.getValue());
			includeStringbuilder.append("@");
			includeStringbuilder.append(ipAddRemote.getHostAddress());
			includeStringbuilder.append(":");
			includeStringbuilder.append(baseDirectory);

			includeStringbuilder.append(" ");
			includeStringbuilder.append(baseDirectory);
			includeStringbuilder.append("temp");

			String command = builder.toString() + includeStringbuilder.toString();
			// Running through bash -c lets the embedded double quotes keep the ssh option as one
			// argument.
			String[] cmdArray = {"bash","-c", command};
			return ShellCommandExecutor.execute(cmdArray);
		} catch (Exception e) {
			throw e;
		}
		finally {
			// Runs whether execute returns or throws, but not for the early empty returns, which
			// happen before startTime is set.
			Long timeTaken = System.currentTimeMillis() - startTime;
			logger.info("time taken {} to exectue GetLastUpdateTimeStampTask command", timeTaken);
		}
	}
	
	/**
	 * Runs the task for segments 1 and 2 against fixed addresses, prints the remote address, then
	 * queries the segment-to-remote-node mapping.
	 */
	public static void main(String args[]) throws Exception {
		Set<Integer> s = new HashSet<Integer>();
		s.add(1);
		s.add(2);
		InetAddress ipAdd = InetAddress.getByName("127.0.0.1");
		InetAddress ipAdd_remote = InetAddress.getByName("192.168.156.52");
		String removeIpAdd = ipAdd_remote.getHostAddress();
		GetLastUpdateTimeStampTask task = new GetLastUpdateTimeStampTask(ipAdd, ipAdd_remote, s);
		task.call();
		System.out.println(removeIpAdd);
		RubixDiskStoreFacade.getSegmentToRemoteNodeMapping(s);
	}
}
