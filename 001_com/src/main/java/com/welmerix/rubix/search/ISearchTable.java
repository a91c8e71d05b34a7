/*
 * Exposes a search table's reflected fields, whose names decide which search cube fits a request,
 * plus a locality flag.
 */
package com.welmerix.rubix.search;

import java.lang.reflect.Field;

public interface ISearchTable {

    Field[] getFieldNames();

    boolean isLocal();

}
