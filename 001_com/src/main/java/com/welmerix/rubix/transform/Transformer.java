/*
 * Callable task that drains one record iterator into a shared AggregatedData. It first sets the
 * thread's logging transaction id from the call id. Then it either passes each record straight to
 * add, or expands it through the cube's transform with the shared context and adds every resulting
 * record. It returns true when the iterator is exhausted, and an exception from any step fails the
 * task's future.
 */
package com.welmerix.rubix.transform;

import com.welmerix.rubix.core.ICube;
import com.welmerix.rubix.core.IRecord;
import com.welmerix.rubix.core.ITransformationContext;
import com.welmerix.rubix.core.Record;
import com.welmerix.rubix.logging.util.LoggingInfoWrapper;
import com.welmerix.rubix.logging.util.RubixThreadLocal;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.Callable;

public class Transformer implements Callable<Boolean> {

	private Iterator<IRecord> iterator_;
	private ICube entity_;
	private AggregatedData aggregatedDataTable_;
	private ITransformationContext tcontext_;
	private String callId;
	
	Transformer(Iterator<IRecord> iterator, ICube entity, AggregatedData aggregatedDataTable,
			ITransformationContext tcontext) {
		this.iterator_ = iterator;
		this.entity_ = entity;
		this.aggregatedDataTable_ = aggregatedDataTable;
		this.tcontext_ = tcontext;
	}
	
	
	@Override
	public Boolean call() throws Exception {
		// The transaction id is the call id plus "-". If setCallId was never given a non-null
		// value, it becomes "null-".
		LoggingInfoWrapper LoggingInfoWrapper = new LoggingInfoWrapper();
		LoggingInfoWrapper.setTransactionId(callId + "-");
		RubixThreadLocal.set(LoggingInfoWrapper);
		// Read once per task, so every record in this chunk takes the same path.
		boolean requiresTransform = entity_.requiresTransform();
		while(iterator_.hasNext()) {
			IRecord tableRecord = iterator_.next();
			if(requiresTransform) {
				transform(tableRecord);
			}else {
				aggregatedDataTable_.add(tableRecord);
			}
		}
		return true;
	}


	/**
	 * Wraps the table record in a new Record before the cube transform sees it. A transform that
	 * returns an empty collection adds nothing.
	 */
	private void transform(IRecord tableRecord) {
		Record rec = new Record(tableRecord);
		Collection<Record> transformedRecords = entity_.transform(rec, tcontext_);
		for(Record record : transformedRecords) {
			aggregatedDataTable_.add(record);
		}
	}
	
	public String getCallId() {
		return callId;
	}

	
	/**
	 * A null argument leaves the current call id unchanged.
	 */
	public void setCallId(String callId) {
		if(callId != null)
			this.callId = callId;
	}

}
