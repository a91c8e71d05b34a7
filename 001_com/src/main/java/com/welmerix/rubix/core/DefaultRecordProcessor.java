/*
 * Post-processor that passes a record through: process wraps the given record, unchanged, in an
 * immutable one-element list.
 */
package com.welmerix.rubix.core;

import java.util.Collection;
import java.util.Collections;

public class DefaultRecordProcessor implements IRecordPostProcessor {

	@Override
	public Collection<Record> process(Record annotatedRecord) {
		return Collections.singletonList(annotatedRecord);
	}
}
