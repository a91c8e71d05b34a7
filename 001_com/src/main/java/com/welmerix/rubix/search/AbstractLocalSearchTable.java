/*
 * Marks a search table as local by reporting true from isLocal.
 */
package com.welmerix.rubix.search;

public abstract class AbstractLocalSearchTable extends AbstractSearchTable {

	public static int TOTAL_RECORD = 0;
	
	@Override
	public boolean isLocal() {
		return true;
	}
}
