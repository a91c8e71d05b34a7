/*
 * Guava CacheLoader that builds an AggregateTableData for each cache key by calling
 * DataService.computeAggregate with the key's query request and sub-query filter. The call goes
 * through the Logger aspect: load makes a join point for the call and packs the call's values into
 * a DataService$AjcClosure1-style closure. It then passes that closure to Logger.tracecall, whose
 * closure runs computeAggregate_aroundBody0. The static join point part is built once, when the
 * class loads, and every load shares it.
 */
package com.welmerix.rubix.query;

import com.google.common.cache.CacheLoader;
import com.welmerix.rubix.aspectj.Logger;
import com.welmerix.rubix.query.data.AggregateTableData;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

final class DataService$1 extends CacheLoader<CachedQueryRequestKey, AggregateTableData> {

    /**
     * The service whose computeAggregate produces each loaded value; it is also passed as the join
     * point's target and stored in the closure state.
     */
    final DataService dataService;

    /**
     * Describes the computeAggregate call site. The static block sets it before any load can run,
     * and every load call shares it.
     */
    private static JoinPoint.StaticPart computeAggregateJoinPoint;

    static {
        DataService$1.initJoinPoints();
    }

    DataService$1(final DataService dataService) {
        super();
        this.dataService = dataService;
    }

    public AggregateTableData load(final CachedQueryRequestKey key) {
        try {
            JoinPoint joinPoint;
            AggregateTableData aggregateTableDataLoad;
            final IQueryRequest queryRequest = key.getQueryRequest();
            final SubQueryFilter subQueryFilter = key.getSubQueryFilter();
            final Logger instance = Logger.aspectOf();
            joinPoint = Factory.makeJP(DataService$1.computeAggregateJoinPoint, (Object) this, dataService, queryRequest, subQueryFilter);
            // The array order must match the parameters of computeAggregate_aroundBody0, because
            // the closure's run casts each slot by position.
            aggregateTableDataLoad = (AggregateTableData) instance.tracecall(new DataService$1$AjcClosure1(new Object[] { this, dataService, queryRequest, subQueryFilter, joinPoint }).linkClosureAndJoinPoint(4112));
            return aggregateTableDataLoad;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * The body the closure runs: it only delegates to the service, and the loader and join point
     * arguments are not used here.
     */
    static final AggregateTableData computeAggregate_aroundBody0(final DataService$1 anonym, final DataService dataService, final IQueryRequest queryRequest, final SubQueryFilter subQueryFilter, final JoinPoint joinPoint) {
        return dataService.computeAggregate(queryRequest, subQueryFilter);
    }

    private static void initJoinPoints() {
        // The factory is tied to DataService.java and this class. The signature strings give the
        // declaring type, the colon-separated parameter types and names, and the return type of
        // computeAggregate.
        final Factory factory = new Factory("DataService.java", DataService$1.class);
        DataService$1.computeAggregateJoinPoint = factory.makeSJP("method-call", factory.makeMethodSig("1", "computeAggregate", "com.welmerix.rubix.query.DataService", "com.welmerix.rubix.query.IQueryRequest:com.welmerix.rubix.query.SubQueryFilter", "request:subQueryFilter", "", "com.welmerix.rubix.query.data.AggregateTableData"), 113);
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
