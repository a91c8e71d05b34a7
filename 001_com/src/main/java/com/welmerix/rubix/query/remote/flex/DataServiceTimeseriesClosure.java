/*
 * Wraps DataService.servTimeseries as an AspectJ around-closure; servTimeseriesRaw builds it and
 * hands it to tracecall, which runs it by proceeding.
 */
package com.welmerix.rubix.query.remote.flex;

import com.welmerix.rubix.query.DataService;
import com.welmerix.rubix.query.IQueryRequest;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DataServiceTimeseriesClosure extends AroundClosure {

    public DataServiceTimeseriesClosure(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        // Slot order must match the array in servTimeseriesRaw; any reordering breaks these casts.
        Object[] state = (Object[]) this.state;
        RubixService rubixService = (RubixService) state[0];
        DataService dataService = (DataService) state[1];
        IQueryRequest queryRequest = (IQueryRequest) state[2];
        JoinPoint thisJoinPoint = (JoinPoint) state[3];
        // Runs the core time-series query on the converted request and returns its raw core
        // response.
        return RubixService.dataServiceTimeseriesBody(rubixService, dataService, queryRequest, thisJoinPoint);
    }
}
