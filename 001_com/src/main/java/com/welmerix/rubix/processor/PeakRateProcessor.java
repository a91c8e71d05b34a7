/*
 * Supplies `Math.max` as the extreme used by `MinMaxProcessor`, so this processor keeps the
 * largest value of its dependent measure. It also chooses which kind of dependent data to request:
 * single-entity caches are asked for `Peak` data and all other caches for `TimeSeries` data.
 */
package com.welmerix.rubix.processor;

import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.core.ICube;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.workflow.IRequest;
import com.welmerix.rubix.workflow.RequestDataType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PeakRateProcessor extends MinMaxProcessor {

    private static Logger logger = LoggerFactory.getLogger(PeakRateProcessor.class);
    public PeakRateProcessor(IMeasure dependentMeasure,
            IMeasure outputMeasure) {
        // The related and related-dependent measures are passed as null.
        super(dependentMeasure, outputMeasure, null, null);
    }

    public PeakRateProcessor(IMeasure dependentMeasure, IMeasure outputMeasure,
            TimeGranularity currentTimeGranularity) {
        super(dependentMeasure, outputMeasure, null, null, currentTimeGranularity);
    }

    public PeakRateProcessor(IMeasure dependentMeasure, IMeasure outputMeasure, IMeasure relatedMeasure, IMeasure relatedDependentMeasure) {
        super(dependentMeasure, outputMeasure, relatedMeasure, relatedDependentMeasure);
    }

    @Override
    public double getExtreme(double v1, double v2) {
        return Math.max(v1, v2);
    }

    /**
     * The array must be non-empty, or reading `srcMeasure[0]` throws. For {3, 7, 5} the result
     * starts at 3 and ends at 7.
     */
    public double getExtreme(double[] srcMeasure) {
        double res = srcMeasure[0];
        for (double i : srcMeasure) {
            res = Math.max(res, i);
        }
        return res;
    }

    @Override
    public RequestDataType getDependentDataRequestType(IRequest request, ICube cube) {
        // The choice depends only on the cube's cache type; the request argument is not consulted.
        if(cube.getCacheType().isSingleEntity())
            return RequestDataType.Peak;
        else return RequestDataType.TimeSeries;
    }

}
