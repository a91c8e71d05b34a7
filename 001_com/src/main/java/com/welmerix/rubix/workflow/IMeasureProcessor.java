/*
 * Contract for computing measures: a processor reports the measures it needs and the ones it
 * produces, lists the extra data requests it depends on, resolved through an IMeasureProcessorMap,
 * and executes against one table or one table per request.
 */
package com.welmerix.rubix.workflow;

import com.welmerix.rubix.core.IMeasure;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public interface IMeasureProcessor {

	List<IMeasure> getDependentMeasures();

	void execute(IRequest _request, Response response, IndexedTable table);

	void execute(IRequest _request, Response response, Map<IRequest, IndexedTable> table);

	Collection<IRequest> getDependentDataRequest(IRequest rubixRequest, IMeasureProcessorMap processorMap);
	
	List<IMeasure> getOutputMeasures();

	ITSCompletionStrategy getTSCompletionStrategy(IndexedTable table);	

	ITSCompletionStrategy getTSCompletionStrategy(IndexedTable table, TimeZone timeZone);

}
