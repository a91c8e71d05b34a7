/*
 * Serializable task that, when called, empties the time-based rule cache and then the id/name
 * cache, and returns 0.
 */
package com.welmerix.rubix.rules;

import java.io.Serializable;
import java.util.concurrent.Callable;

public class RulesInvalidatorTask implements Callable<Integer>, Serializable {

    @Override
    public Integer call () {
        TimeBasedRuleServiceUtility.clearCache();
        HibernateIdNameBiMap.getInstance().clearCache();
        
        return 0;
    }

}
