/*
 * Copies cache data files for a set of segments to the same path on a remote node with rsync over
 * SSH. call returns "" without running anything when the two addresses are equal or the remote SAN
 * is not mounted. Otherwise getSyncMode picks a mode from the given file names, and the mode
 * decides one or more file lists. Each list becomes its own rsync command of include and exclude
 * filters, run in order through bash. The outputs are concatenated and returned, and the first
 * command that throws stops the rest.
 */
package com.welmerix.rubix.cache.sync;

import com.welmerix.rubix.configuration.RubixProperties;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileSyncTask implements Callable<String> {

	/**
	 * Chosen by getSyncMode from the first name in the data file set; it decides which batches of
	 * files call sends.
	 */
	enum SyncMode {
		SYNC_ONLY_TUPLE_INFO,
		SYNC_ONLY_META,
		SYNC_ONLY_PERSIST_BIN_TIMESTAMP,
		SYNC_ALL
	}
	
	private static Logger logger = LoggerFactory.getLogger(FileSyncTask.class);
	
	private final Set<Integer> segmentsIds;
	
	private final InetAddress ipAddRemote;
	private final InetAddress ipAddLocal;
	private final String baseDirectory;
	private final String parentCacheIdentifier;
	private final String cacheIdentifier;
	private final Set<String> dataFileNames;
	
	public FileSyncTask(InetAddress localIpAddress, InetAddress destAddress, Set<Integer> backupSegments,
			String baseDirectory, String parentCacheidentifier, String cacheIdentifier, 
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
			
			String result = "";
			
			if (ipAddRemote.equals(ipAddLocal)) {
				logger.info("dest {} and source {} are same. So, no need to sync", ipAddRemote, ipAddLocal);
				return result;
			}
			
			if (!new IsRemoteSANMountedTask(ipAddRemote, baseDirectory).call()) {
				logger.warn(new StringBuilder("FileSyncTask has failed because SAN is not mounted at ")
									.append(ipAddRemote)
									.toString());
				return "";
			}
			
			SyncMode syncMode = getSyncMode(dataFileNames);
			
			List<List<String>> fileListToSync = new ArrayList<List<String>>();
			
			// Chosen when the name set is null or empty, so only tuple_info.txt is sent.
			if (syncMode == SyncMode.SYNC_ONLY_TUPLE_INFO) {
				
				fileListToSync.add(makeList("tuple_info.txt"));
				
			}
			else if (syncMode == SyncMode.SYNC_ONLY_PERSIST_BIN_TIMESTAMP) {
				// This mode sends only persist_bin_timestamp.txt, whatever else the set holds.
				fileListToSync.add(makeList("persist_bin_timestamp.txt"));
			}
			else if (syncMode == SyncMode.SYNC_ONLY_META) {
				if (dataFileNames != null && !dataFileNames.isEmpty()) {
					fileListToSync.add(makeList(dataFileNames, ""));
				}
			}
			else {
				// SYNC_ALL is only chosen for a non-empty set. It sends three batches in order:
				// tuple_info.txt, the data files, then the same names with "_Meta" appended.
				fileListToSync.add(makeList("tuple_info.txt"));
				if (dataFileNames != null && !dataFileNames.isEmpty()) {
					fileListToSync.add(makeList(dataFileNames, ""));
					fileListToSync.add(makeList(dataFileNames, "_Meta"));
				}
			}
			
			for (List<String> curFiles : fileListToSync) {
				
				String command = null;
				
				StringBuilder builder = new StringBuilder();
				builder.append(
						  new StringBuilder("rsync -rt -e \"ssh -o ControlPath=/var/home/root/.ssh/cm-")
										.append(RubixProperties.ClusterName.getValue())
										.append("-rubix@%h:%p\"").toString());

				StringBuilder includeStringbuilder = new StringBuilder();

				// rsync applies the first filter that matches. The order is one include per
				// segment folder, then the identifier folders one level under any directory, then
				// one include per file name, and a final --exclude=* that drops everything not
				// matched earlier.
				for (Integer segmentId : segmentsIds) {
					includeStringbuilder.append(" --include=");
					includeStringbuilder.append(segmentId);
					includeStringbuilder.append("/");
				}

				includeStringbuilder.append(" --include=*/");

				if (parentCacheIdentifier.equals("")) {
					includeStringbuilder.append(cacheIdentifier);
					includeStringbuilder.append("/ ");
				} 
				else {
					includeStringbuilder.append(parentCacheIdentifier);
					includeStringbuilder.append("/ --include=*/");
					includeStringbuilder.append(cacheIdentifier);
					includeStringbuilder.append("/ ");
				}

				for (String curFile : curFiles) {
					includeStringbuilder.append("--include=");
					includeStringbuilder.append(curFile + " ");
				}

				StringBuilder excludeStringbuilder = new StringBuilder(
						"--exclude=*");
				
				builder.append(includeStringbuilder.toString());
				builder.append(excludeStringbuilder.toString());
				builder.append(" ");
				// baseDirectory serves as both source and destination, so the remote tree mirrors
				// the local paths. With a trailing "/", rsync copies the folder's contents rather
				// than the folder itself.
				builder.append(baseDirectory);
				builder.append(" ");
				builder.append(RubixProperties.SYNC_USER.getValue());
				builder.append("@");
				builder.append(ipAddRemote.getHostAddress());
				builder.append(":");
				builder.append(baseDirectory);
				command = builder.toString();
				
				long startTime = System.currentTimeMillis();
				try {
					String[] cmdArray = {"bash", "-c",command};
					result += ShellCommandExecutor.execute(cmdArray);
				} catch (IOException e) {
					throw new IOException(new StringBuilder("exception while executing command ").append(command).toString(), e);
				} catch (InterruptedException e) {
					throw new InterruptedException(new StringBuilder("Interrupt exception while waiting for completion of command").append(command).toString());
				} finally {
					// The elapsed time and command are logged for each batch, including one that
					// failed.
					Long timeTaken = System.currentTimeMillis() - startTime;
					logger.info("time taken {} to exectue FileSyncTask command {}",
							timeTaken, command);
				}
			}
			return result;
	}
	
	/**
	 * Only the first name the iterator returns is examined, so for a mixed set the mode depends on
	 * iteration order. The persist_bin_timestamp.txt test runs first and wins over "_Meta". A
	 * substring match means {"a_Meta"} gives SYNC_ONLY_META.
	 */
	private SyncMode getSyncMode(Set<String> fileNames) {
		
		if (fileNames != null && !fileNames.isEmpty()) {
			String fileName = fileNames.iterator().next();
			
			if (fileName.contains("persist_bin_timestamp.txt")) {
				return SyncMode.SYNC_ONLY_PERSIST_BIN_TIMESTAMP;
			}
			else if (fileName.contains("_Meta")) {
				return SyncMode.SYNC_ONLY_META;
			}
			else {
				return SyncMode.SYNC_ALL;
			}
		}
		else {
			return SyncMode.SYNC_ONLY_TUPLE_INFO;
		}
	}
	
	/**
	 * Null or empty names are skipped, so a batch can come out empty. Its rsync command then has
	 * no per-file include.
	 */
	private List<String> makeList(Set<String> fileNames, String suffix) {
		List<String> list = new ArrayList<String>();
		
		for (String fileName: fileNames) {
			if (fileName != null && !fileName.isEmpty()) {
				list.add(fileName + suffix);
			}
		}
		
		return list;
	}
	
	private List<String> makeList(String dataFileName) {
		List<String> list = new ArrayList<String>();
		list.add(dataFileName);
		return list;
	}
	
	/**
	 * Addresses are hashed and compared by their toString form, host name plus IP. A task built
	 * from "localhost" therefore differs from one built from the same bare IP. The sets are
	 * compared by content.
	 */
	@Override
	public int hashCode() {
		return new HashCodeBuilder(17, 37)
				.append(this.segmentsIds)
				.append(this.ipAddRemote.toString())
				.append(this.ipAddLocal.toString())
				.append(this.baseDirectory)
				.append(this.parentCacheIdentifier)
				.append(this.cacheIdentifier)
				.append(this.dataFileNames)
				.toHashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if(obj == null) {
			return false;
		}
		if (obj == this){
			return true;
		}
		if (obj.getClass() != getClass()){
			return false;
		}
		
		FileSyncTask rhs = (FileSyncTask) obj;
		return new EqualsBuilder().
			append(this.segmentsIds, rhs.segmentsIds)
			.append(this.ipAddRemote.toString(), rhs.ipAddRemote.toString())
			.append(this.ipAddLocal.toString(), rhs.ipAddLocal.toString())
			.append(this.baseDirectory, rhs.baseDirectory)
			.append(this.parentCacheIdentifier, rhs.parentCacheIdentifier)
			.append(this.cacheIdentifier, rhs.cacheIdentifier)
			.append(this.dataFileNames, rhs.dataFileNames)
			.isEquals();
	}
	
	@Override
	public String toString() {
		return new ToStringBuilder(this)
			.append("segmentIds", this.segmentsIds)
			.append("ipAddRemote",this.ipAddRemote)
			.append("ipAddLocal",this.ipAddLocal)
			.append("baseDirectory",this.baseDirectory)
			.append("parentCacheIdentifier",this.parentCacheIdentifier)
			.append("cacheIdendifier",this.cacheIdentifier)
			.append("dataFileNames",this.dataFileNames)
			.toString();
	}
	
	/**
	 * The local and remote addresses differ and the name set is empty. After the SAN check, this
	 * yields SYNC_ONLY_TUPLE_INFO and a single rsync command for tuple_info.txt across segments
	 * 11, 12 and 13.
	 */
	public static void main(String[] args) throws Exception {
		InetAddress local = InetAddress.getByName("127.0.0.1");
		InetAddress remote = InetAddress.getByName("192.168.156.52");
		Set<Integer> backupSegments = new HashSet<Integer>();
		backupSegments.add(13);
		backupSegments.add(12);
		backupSegments.add(11);
		Set<String> listString = new HashSet<String>();
		FileSyncTask task = new FileSyncTask(local, remote, backupSegments, "/data/segment/aut_sample/", "",
				"DC_DEVICE_SEGMENT_ALL_SUBSC=1_=1_TYPE=1_TIME_GRANULARITY=3600", listString);
		task.call();
		System.out.println(listString);
	}
}
