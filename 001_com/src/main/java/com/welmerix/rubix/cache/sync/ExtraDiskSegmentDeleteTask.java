/*
 * Deletes directories under the local cache disk store that no longer belong to any segment this
 * node holds. run stops early when the SAN is not mounted or a distribution operation is in
 * progress. It then collects the subdirectory names of the cluster's base folder and drops the
 * three reserved names and those of local segments. Next it asks every node through
 * submitEverywhere whether a cluster view change is under way. Only when every node answers false
 * does it delete the leftovers, re-checking for a local operation before each deletion.
 */
package com.welmerix.rubix.cache.sync;

import com.welmerix.rubix.configuration.RubixProperties;
import com.welmerix.rubix.core.distribution.RubixDistribution;
import com.welmerix.rubix.disk.RubixDiskStoreFacade;
import com.welmerix.rubix.util.DistributedTaskType;
import com.welmerix.rubix.util.GenericExecutorTask;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtraDiskSegmentDeleteTask implements Runnable {

	private static Logger logger = LoggerFactory.getLogger(ExtraDiskSegmentDeleteTask.class);
	
	/**
	 * These three names are always added to the keep set, so folders with these names are never
	 * deleted.
	 */
	private static final String nonSegmentFolders[] = new String[]{"2147483646",
		"2147483647", "temp"};
	
	/**
	 * Built once at class load as "<cache disk store>/<cluster name>/", so each candidate path is
	 * this prefix plus a folder name.
	 */
	private static final String baseLocation = new StringBuilder(String.valueOf(RubixProperties.CacheDiskStore.getValue()))
			.append("/")
			.append(RubixProperties.ClusterName.getValue())
			.append("/")
			.toString();
	
	@Override
	public void run() {

		if (!RubixDiskStoreFacade.isSANMounted()) {
			logger.info("SAN is not mounted. Hence not invoking ExtraDiskSegmentDeleteTask");
			return;
		}
		
		logger.info("Invoking ExtraDiskSegmentDeleteTask to delete redundant segment folders");
		
		if (RubixDistribution.getInstance().isSomeRubixOperationInProgress()) {
			logger.info("Some Rubix Operation is inProgress. Hence not invoking ExtraDiskSegmetDelete task");
			return;
		}
		
		Set<String> foldersToBePersisted = new HashSet<String>();

		for (String curFolder: nonSegmentFolders) {
			foldersToBePersisted.add(curFolder);
		}
		
		// Segment ids become their decimal strings so they compare directly with folder names. A
		// folder named "07" would not match segment 7 and would be removed.
		for (Integer segment: RubixDistribution.getInstance().getLocalAllSegments()) {
			foldersToBePersisted.add(new StringBuilder().append(segment).toString());
		}
		
		Set<String> toBeRemovedSegments = new HashSet<String>();
		
		File baseDirectory = new File(baseLocation);
		
		if (baseDirectory.exists()) {
			
			File[] allFiles = baseDirectory.listFiles();
			
			for (File file: allFiles) {
				
				// Only directories are candidates, so plain files in the base folder are never
				// deleted.
				if (file.isDirectory()) {
					toBeRemovedSegments.add(file.getName());
				}
			}
		}
		toBeRemovedSegments.removeAll(foldersToBePersisted);
		
		if (toBeRemovedSegments.isEmpty()) {
			logger.info("No unused directory");
			return;
		}
		
		// The cluster-wide check runs only when there is something to delete, which skips the
		// remote round trip otherwise.
		boolean clusterStatus = getClusterViewChangeStatus();
		
		if (clusterStatus) {
			logger.info("Some Cluster View operation is inProgress. Hence not invoking ExtraDiskSegmetDelete task");
			return;
		}
		
		for (String curDir: toBeRemovedSegments) {
			
			File directoryToBeDeleted = new File(baseLocation + curDir);
			
			try {
				
				// Checked again for each directory because an operation may start during the loop.
				// On a hit, the remaining directories are left for a later run.
				if(!RubixDistribution.getInstance().isSomeRubixOperationInProgress()) {
					
					RubixDiskStoreFacade.deleteDirectory(directoryToBeDeleted);
					logger.info(new StringBuilder("Deleted unused directory ").append(directoryToBeDeleted.getAbsolutePath()).toString());
				}
				else {
					logger.info("Some Rubix Operation is inProgress. Hence not invoking ExtraDiskSegmetDelete task");
					return;
				}
			}
			catch (Exception e) {
				logger.error(new StringBuilder("Exception recieved while deleting directory ").append(directoryToBeDeleted.getAbsolutePath()).toString(), e);
			}
		}
	}
	
	/**
	 * Returns true if a local operation is in progress or any node reports true. A null answer
	 * counts as true. A node whose result throws is logged and counts as true.
	 */
	private Boolean getClusterViewChangeStatus () {

		if (RubixDistribution.getInstance().isSomeRubixOperationInProgress()) {
			
			return true;
		}
		
		GenericExecutorTask task = new GenericExecutorTask(DistributedTaskType.GET_CLUSTER_VIEW_CHANGE_STATUS);
		
		List<Future<Object>> results = RubixDistribution.getInstance()
				.submitEverywhere(task);

		Boolean finalResult = false;
		
		for (Future<Object> result : results) {
			
			Boolean saveResult = false;
			
			try {
				saveResult = (Boolean) result.get();
				if (saveResult == null) {
					saveResult = true;
				}
			} catch (Exception e) {
				logger.warn("Exception recieved while getting Cluster view change status with exception",e);
				saveResult = true;
			}
			
			// One true answer decides the outcome, but the loop still waits on every remaining
			// future before returning.
			if (saveResult) {
				finalResult = true;
			}
			
		}
		logger.info("Cluster Wide View Change status completed with status {}",finalResult);

		return finalResult;
	}
}
