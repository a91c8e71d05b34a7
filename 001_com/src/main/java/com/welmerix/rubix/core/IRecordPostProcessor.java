/*
 * Turns one Record into a collection of Records, which callers then use instead.
 */
package com.welmerix.rubix.core;

import java.util.Collection;

public interface IRecordPostProcessor {
	public Collection<Record> process(Record row);
}
