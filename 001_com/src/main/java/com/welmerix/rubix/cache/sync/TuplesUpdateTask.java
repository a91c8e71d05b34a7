/*
 * Refreshes the cache tuples map through RubixCacheFactory.updateCacheTuples. It skips the run
 * while RubixDistribution reports an operation in progress. Exceptions from the update are logged
 * and do not escape run.
 */
package com.welmerix.rubix.cache.sync;

import com.welmerix.rubix.cache.RubixCacheFactory;
import com.welmerix.rubix.core.distribution.RubixDistribution;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TuplesUpdateTask implements Runnable{
	
	private static Logger logger = LoggerFactory
			.getLogger(TuplesUpdateTask.class);
	
	@Override
	public void run() {
		logger.info("Invoking TuplesUpdateTask to update tuples map");
		// Checked once before updating; an operation starting after this check does not stop the
		// update.
		if (RubixDistribution.getInstance().isSomeRubixOperationInProgress()) {
			logger.info("Some Rubix Operation is inProgress. Hence not invoking TuplesUpdateTask task");
			return;
		}
		try{
		RubixCacheFactory.updateCacheTuples();
		}catch(Exception ex){
			logger.error("Exception recieved while updating tuples map ", ex);
		}
	}

}
