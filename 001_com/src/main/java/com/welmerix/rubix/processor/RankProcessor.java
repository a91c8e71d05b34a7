/*
 * Ranks each response record's aggregate value against all values of the same measure in a
 * separate table. That table holds the result of the extra request built by
 * `getDependentDataRequest`, which asks only for the dependent measure. The extra request is how
 * the dependency is supplied, so `getDependentMeasures` reports none. The rank written is the
 * number of table values strictly greater than the record's value, so the largest value gets 0.
 */
package com.welmerix.rubix.processor;

import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.core.IRecord;
import com.welmerix.rubix.workflow.IMeasureProcessorMap;
import com.welmerix.rubix.workflow.IRequest;
import com.welmerix.rubix.workflow.IndexedTable;
import com.welmerix.rubix.workflow.Request;
import com.welmerix.rubix.workflow.RequestDataType;
import com.welmerix.rubix.workflow.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RankProcessor extends AbstractMeasureProcessor {

    protected IMeasure outputMeasure;
    protected IMeasure dependentMeasure;

    public RankProcessor(IMeasure dependentMeasure,
            IMeasure outputMeasure) {
        this.dependentMeasure = dependentMeasure;
        this.outputMeasure = outputMeasure;
    }

    @Override
    public void execute(IRequest request, Response response, IndexedTable table) {
        if(request.getRequestDataType() != RequestDataType.Aggregate) 
            throw new IllegalArgumentException("RankProcessor only supports Aggregate processing");
        IndexedTable responseTable = response.getTable();
        Integer sourceMeasureIndex = responseTable.getIndexForMeasure(dependentMeasure);
        Integer destMeasureIndex = responseTable.getIndexForMeasure(outputMeasure);

        if (sourceMeasureIndex == null || destMeasureIndex == null)
            throw new IllegalStateException(" could not find measure index "
                    + dependentMeasure + " for computing "
                    + outputMeasure);

        // The index is looked up in the dependent table separately, because its measure layout can
        // differ from the response table.
        Integer dependentMesaureIndex = table.getIndexForMeasure(dependentMeasure);
        // The array length is the record count, so the iterator must yield exactly that many
        // records.
        double[] values = new double[table.getNumberOfRecords()];
        int i = 0;
        IRecord dependentTableItr = table.iterator(0, table.getNumberOfRecords());
        while(dependentTableItr.hasNext()) {
            values[i++] = dependentTableItr.next().getAggrMeasureValue(dependentMesaureIndex);
        }

        // Sorting ascending lets `rank` stop at the first larger value.
        Arrays.sort(values);
        IRecord responseTableIter = responseTable.iterator(0, responseTable.getNumberOfRecords());
        while(responseTableIter.hasNext()) {
            IRecord record = responseTableIter.next();
            double value = record.getAggrMeasureValue(sourceMeasureIndex);
            record.setMeasureValue(destMeasureIndex, rank(value,values));
        }
    }

    /**
     * Starts at the count and subtracts one per value not greater than the target. For sorted
     * values [2, 5, 5, 9] and target 5, three decrements give 4 - 3 = 1; target 9 gives 0 and
     * target 2 gives 3.
     */
    private int rank(double attributeMeasure, double[] values) {
        int rank = values.length;
        for(double value : values) 
            if(value > attributeMeasure) 
                break;
            else
                rank--;
        return rank;
    }

    @Override
    public List<IMeasure> getDependentMeasures() {
        return Collections.emptyList();
    }

    @Override
    public List<IRequest> getDependentDataRequest(IRequest request,
            IMeasureProcessorMap measureProcessorMap) {
        // The copy keeps the original request's settings but asks only for the dependent measure
        // and has its table cleared.
        Request req = new Request(request);
        req.setMeasures(Collections.singletonList(dependentMeasure));
        req.setTable(null);
        List<IRequest> reqList = new ArrayList<IRequest>();
        reqList.add(req);
        return reqList;
    }

}
