/*
 * Base class for measure processors, giving defaults that subclasses override. The map form of
 * execute hands each dependent table, or a single null table, to the Logger aspect's countersOnly
 * advice. It wraps the call in an AjcClosure object whose run invokes the three-argument execute.
 * By default that form drops the table and calls the protected two-argument execute, which does
 * nothing, so subclasses override either form.
 */
package com.welmerix.rubix.processor;

import com.google.common.collect.Lists;
import com.welmerix.rubix.aspectj.Logger;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.util.Utility;
import com.welmerix.rubix.workflow.IMeasureProcessor;
import com.welmerix.rubix.workflow.IMeasureProcessorMap;
import com.welmerix.rubix.workflow.IRequest;
import com.welmerix.rubix.workflow.ITSCompletionStrategy;
import com.welmerix.rubix.workflow.IndexedTable;
import com.welmerix.rubix.workflow.Response;
import com.welmerix.rubix.workflow.TSCompletionStrategy;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public abstract class AbstractMeasureProcessor implements IMeasureProcessor {

	// join point descriptors for the two execute calls wrapped by the Logger aspect
	private static JoinPoint.StaticPart executeDependentCall;
	private static JoinPoint.StaticPart executeNullCall;

	static {
		initJoinPoints();
	}
	
	/**
	 * Ignores dependentData and forwards to the two-argument execute; processors that need the
	 * dependent table override this form.
	 */
	@Override
	public void execute(IRequest request, Response response, IndexedTable dependentData) {
		
		execute(request, response);
		
	}

	@Override
	public void execute(IRequest request,Response response, Map<IRequest, IndexedTable> dependentData) {
		
		try {
			// Each map entry gives one wrapped call, so a map with three entries runs the
			// three-argument execute three times; request keys are not passed on.
			if(!Utility.isNullOrEmpty(dependentData)) {
				for(Map.Entry<IRequest,IndexedTable> entry : dependentData.entrySet()) {
					IndexedTable table = entry.getValue();
					JoinPoint point = Factory.makeJP(executeDependentCall, this, this, new Object[] {request, response, table});
					Logger.aspectOf().countersOnly(new AbstractMeasureProcessor$AjcClosure1(
							new Object[] {this, this, request, response, table, point}).linkClosureAndJoinPoint(4112));
				}
			}
			else {
				// With no dependent data, one wrapped call is still made, passing a null table so
				// processors that ignore dependent data still run.
				IndexedTable table = null;
				JoinPoint point = Factory.makeJP(executeNullCall, this, this, new Object[] {request, response, table});
				Logger.aspectOf().countersOnly(new AbstractMeasureProcessor$AjcClosure3(
						new Object[] {this, this, request, response, table, point}).linkClosureAndJoinPoint(4112));
			}
		} catch (Throwable thrown) {
			// countersOnly is declared to throw Throwable; rethrow passes checked and unchecked
			// throwables on unwrapped, and the throw keyword only satisfies the compiler since
			// rethrow never returns.
			throw rethrow(thrown);
		}
		
	}
	
	/**
	 * Builds the completion strategy from the table's own start time, end time and granularity;
	 * the overload below does the same with an explicit time zone.
	 */
	@Override
	public ITSCompletionStrategy getTSCompletionStrategy(IndexedTable data) {
		
		return new TSCompletionStrategy(data.getStartTime(),data.getEndTime(),data.getDataTimeGranularity());
	}

	@Override
	public ITSCompletionStrategy getTSCompletionStrategy(IndexedTable data, TimeZone tz) {
		
		return new TSCompletionStrategy(data.getStartTime(),data.getEndTime(),data.getDataTimeGranularity(),tz);
	}

	/**
	 * Returns a fresh empty mutable list on every call.
	 */
	@Override
	public List<IMeasure> getOutputMeasures() {
		
		return Lists.newArrayList();
	}

	/**
	 * Callers must handle null here; processors that need extra data override this.
	 */
	@Override
	public Collection<IRequest> getDependentDataRequest(IRequest request, IMeasureProcessorMap processorMap) {
		return null;
	}

	/**
	 * Empty by default; most subclasses put their per-record computation here.
	 */
	protected void execute(IRequest request, Response response) {
		
	}

	// bodies run by the AjcClosure classes when the advice proceeds
	static final void executeDependentBody(AbstractMeasureProcessor processor, AbstractMeasureProcessor target,
			IRequest request, Response response, IndexedTable table, JoinPoint point) {
		target.execute(request, response, table);
	}

	static final void executeNullBody(AbstractMeasureProcessor processor, AbstractMeasureProcessor target,
			IRequest request, Response response, IndexedTable table, JoinPoint point) {
		target.execute(request, response, table);
	}

	/**
	 * Builds the two static descriptors that execute passes to Factory.makeJP; both describe the
	 * same three-argument execute signature.
	 */
	private static void initJoinPoints() {
		Factory factory = new Factory("AbstractMeasureProcessor.java", AbstractMeasureProcessor.class);
		executeDependentCall = factory.makeSJP("method-call",
				factory.makeMethodSig("1", "execute", "com.welmerix.rubix.processor.AbstractMeasureProcessor",
				"com.welmerix.rubix.workflow.IRequest:com.welmerix.rubix.workflow.Response:com.welmerix.rubix.workflow.IndexedTable",
				"request:response:dependentData", "", "void"), 42);
		executeNullCall = factory.makeSJP("method-call",
				factory.makeMethodSig("1", "execute", "com.welmerix.rubix.processor.AbstractMeasureProcessor",
				"com.welmerix.rubix.workflow.IRequest:com.welmerix.rubix.workflow.Response:com.welmerix.rubix.workflow.IndexedTable",
				"request:response:dependentData", "", "void"), 46);
	}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}
