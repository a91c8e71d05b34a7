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
final class PointRubixCache$TimeseriesTask$1
    implements TObjectObjectProcedure
{

    final PointRubixCache.TimeseriesTask this$1;
    private final Map<Collection<Integer>, List<ArrayList<Integer>>> dimValuesToCompDimFilterValues;

    PointRubixCache$TimeseriesTask$1(PointRubixCache.TimeseriesTask this$1, Map dimValuesToCompDimFilterValues)
    {
        this.this$1 = this$1;
        this.dimValuesToCompDimFilterValues = dimValuesToCompDimFilterValues;
    }

    @Override
    public boolean execute(Object iDs, Object tsToMeasures)
    {
        TLongObjectHashMap<List> tsToMeasureMap = (TLongObjectHashMap<List>) tsToMeasures;
        ArrayList<Integer> compDimFilterValues = this$1.merge(dimValuesToCompDimFilterValues.get(iDs));
        Map sample2MeasureMap = (Map) this$1.measuresValues.get(iDs);
        tsToMeasureMap.forEachEntry(new PointRubixCache$TimeseriesTask$1$1(this, compDimFilterValues, sample2MeasureMap));
        return true;
    }
}
