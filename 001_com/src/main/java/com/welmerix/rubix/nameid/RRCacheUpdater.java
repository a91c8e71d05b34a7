/*
 * Change listener that calls clearCaches on the RubixService bean from ConfigFactory for any
 * change, ignoring what the batch contains.
 */
package com.welmerix.rubix.nameid;

import com.welmerix.rubix.configuration.ConfigFactory;
import com.welmerix.rubix.query.remote.flex.RubixService;

public class RRCacheUpdater implements IChangeListener {

    @Override
    public void handleChange(IChangeInfo changeInfo) {
      RubixService rubixService = ConfigFactory.getInstance().getBean(RubixService.class);
      rubixService.clearCaches();
    }

}
