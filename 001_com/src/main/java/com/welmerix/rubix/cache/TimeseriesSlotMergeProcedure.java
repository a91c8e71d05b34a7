/*
 * Trove per-entry callback that merges the values gathered for one slot into a single measure and
 * stores it under that slot's timestamp in sample2MeasureMap. The owning
 * TimeseriesKeyMergeProcedure supplies the task's measure names and indices, and
 * compDimFilterValues passes through to Utility.computeAll.
 */
package com.welmerix.rubix.cache;

import com.welmerix.rubix.cds.ByteBuffer;
import com.welmerix.rubix.core.DataMergeType;
import com.welmerix.rubix.util.Utility;

import gnu.trove.procedure.TLongObjectProcedure;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class TimeseriesSlotMergeProcedure
    implements TLongObjectProcedure<List>
{

    final TimeseriesKeyMergeProcedure procedure;
    private final ArrayList compDimFilterValues;
    private final Map sample2MeasureMap;

    TimeseriesSlotMergeProcedure(TimeseriesKeyMergeProcedure procedure, ArrayList compDimFilterValues, Map sample2MeasureMap)
    {
        this.procedure = procedure;
        this.compDimFilterValues = compDimFilterValues;
        this.sample2MeasureMap = sample2MeasureMap;
    }

    @Override
    public boolean execute(long ts, List measures)
    {
        List<ByteBuffer[]> castedMeasures = measures;
        Object m = Utility.computeAll(procedure.task.measuresName, castedMeasures, procedure.task.measureIndices, DataMergeType.VERTICAL, null, null, compDimFilterValues);
        sample2MeasureMap.put(ts, m);
        // Returning true keeps the Trove iteration going over every slot.
        return true;
    }
}
