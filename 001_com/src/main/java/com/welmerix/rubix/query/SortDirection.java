/*
 * Sort order for query results, with a method that flips it.
 */
package com.welmerix.rubix.query;

public enum SortDirection {
    ASC,
    DSC;
    
    public SortDirection reverse() {
        // Any value other than ASC, that is DSC, maps back to ASC.
        if(this == ASC)
            return SortDirection.DSC;
        return SortDirection.ASC;
    }
}
