package com.welmerix.rubix.cache;

import gnu.trove.map.hash.TLongObjectHashMap;
import gnu.trove.procedure.TObjectObjectProcedure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Per-dimension-key step of TimeseriesTask for non-double measures: intersects the key's filter
 * value lists and merges its collected measures slot by slot into the key's result map.
 */
final class TimeseriesKeyMergeProcedure
    implements TObjectObjectProcedure
{

    final PointRubixCache.TimeseriesTask task;
    private final Map<Collection<Integer>, List<ArrayList<Integer>>> dimValuesToCompDimFilterValues;

    TimeseriesKeyMergeProcedure(PointRubixCache.TimeseriesTask task, Map dimValuesToCompDimFilterValues)
    {
        this.task = task;
        this.dimValuesToCompDimFilterValues = dimValuesToCompDimFilterValues;
    }

    @Override
    public boolean execute(Object iDs, Object tsToMeasures)
    {
        TLongObjectHashMap<List> tsToMeasureMap = (TLongObjectHashMap<List>) tsToMeasures;
        ArrayList<Integer> compDimFilterValues = task.merge(dimValuesToCompDimFilterValues.get(iDs));
        Map sample2MeasureMap = (Map) task.measuresValues.get(iDs);
        tsToMeasureMap.forEachEntry(new TimeseriesSlotMergeProcedure(this, compDimFilterValues, sample2MeasureMap));
        return true;
    }
}
