/*
 * Derives plain numeric statistics from a compressed buffer measure. Each dependent record's
 * buffer is handed to the measure's binary function, whose result supplies max, min, mean and px
 * values for those output measures present in the response table. getDependentDataRequest asks for
 * a copy of the request limited to the dependent measure, and execute then reads that data.
 * Aggregate requests write one float per output into the row matching each source record.
 * Time-series requests first re-lay the target row's other measures onto the union of both rows'
 * sample times, then fill the outputs per time from the source buffers.
 */
package com.welmerix.rubix.processor;

import com.google.common.collect.Lists;
import com.welmerix.concurrentflows.IResult;
import com.welmerix.rubix.cds.ByteBuffer;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.core.IRecord;
import com.welmerix.rubix.util.Utility;
import com.welmerix.rubix.workflow.IMeasureProcessorMap;
import com.welmerix.rubix.workflow.IRequest;
import com.welmerix.rubix.workflow.IndexedTable;
import com.welmerix.rubix.workflow.Request;
import com.welmerix.rubix.workflow.RequestDataType;
import com.welmerix.rubix.workflow.Response;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class CompressedTSBufferToDoubleProcessor extends AbstractMeasureProcessor {

  /**
   * Buffer measure read from the dependent data; the four measures after it are outputs, any of
   * which may be absent from the response table.
   */
  private IMeasure dependentMeasure;
  private IMeasure maxMeasure;
  private IMeasure minMeasure;
  private IMeasure meanMeasure;
  private IMeasure pxMeasure;

  public CompressedTSBufferToDoubleProcessor(IMeasure dependentMeasure, IMeasure maxMeasure,
      IMeasure minMeasure, IMeasure meanMeasure, IMeasure pxMeasure) {
    this.dependentMeasure = dependentMeasure;
    this.maxMeasure = maxMeasure;
    this.minMeasure = minMeasure;
    this.meanMeasure = meanMeasure;
    this.pxMeasure = pxMeasure;
  }

  @Override
  public void execute(IRequest request, Response response, IndexedTable dependentData) {
    
    IndexedTable table = response.getTable();
    if (dependentData == null)
      throw new IllegalStateException("dependentData is null");
    
    // The dependent measure is looked up in the dependent data, not the response table, since
    // buffers are read from source records.
    Integer dependentIndex = dependentData.getIndexForMeasure(dependentMeasure);
    if(dependentIndex == null)
      throw new IllegalStateException("Dependent measure " + dependentMeasure + " should have been present in the table!");
    
    Integer maxMeasureIndex = table.getIndexForMeasure(maxMeasure);
    Integer minMeasureIndex = table.getIndexForMeasure(minMeasure);
    Integer meanMeasureIndex = table.getIndexForMeasure(meanMeasure);
    Integer pxMeasureIndex = table.getIndexForMeasure(pxMeasure);
    
    // Only outputs that exist in the response table are marked populated and later written; null
    // indexes are skipped throughout.
    if (maxMeasureIndex != null)
      table.setMeasurePopulated(maxMeasure);
    
    if (minMeasureIndex != null)
      table.setMeasurePopulated(minMeasure);
    
    if (meanMeasureIndex != null)
      table.setMeasurePopulated(meanMeasure);
    
    if (pxMeasureIndex != null)
      table.setMeasurePopulated(pxMeasure);
    
    IRecord iterRecord = dependentData.iterator(0, dependentData.getNumberOfRecords());
    
    if (request.getRequestDataType() == RequestDataType.Aggregate) {
      
      iterRecord = dependentData.iterator(0, dependentData.getNumberOfRecords());
      while (iterRecord.hasNext()) {
        IRecord record = iterRecord.next();
        // Looks up or creates the response row matching the source record, so the statistics land
        // on the row with the same dimensions.
        IRecord destRecord = table.getOrCreateRecord(record);
        ByteBuffer buffer = record.getBitArrayAggrMeasureValue(dependentIndex);
        // One processBuffer call yields all four statistics, so each buffer is decoded once.
        IResult result = dependentMeasure.getBinaryFunction().processBuffer(buffer);
        
        if(maxMeasureIndex != null) {
          float maxValue = result.getMaxValue();
          destRecord.setMeasureValue(maxMeasureIndex, maxValue);
        }
        if (minMeasureIndex != null) {
          float minValue = result.getMinValue();
          destRecord.setMeasureValue(minMeasureIndex, minValue);
        }
        if (meanMeasureIndex != null) {
          float meanValue = result.getMeanValue();
          destRecord.setMeasureValue(meanMeasureIndex, meanValue);
        }
        if (pxMeasureIndex != null) {
          float pxValue = result.getPxValue();
          destRecord.setMeasureValue(pxMeasureIndex, pxValue);
        }
      }
    }
      
    else {
      
      //Transform record from dependent measure to new record having maxMeasure, 
      //minMeasure as doubles 
      iterRecord = dependentData.iterator(0, dependentData.getNumberOfRecords());
      while (iterRecord.hasNext()) {
        IRecord srcRecord = iterRecord.next();
        
        //getting destination record containing max, min and other measures
        IRecord destRecord = table.getOrCreateRecord(srcRecord);
        
        // Sample times the target row held before the merge; the old measure arrays are indexed by
        // these, so they are read before setSampleTimes replaces them.
        long[] destSampleTimes = destRecord.getSampleTimes();
        // Merged timeline; later lookups run binarySearch on it and on the old times, which
        // requires both to be sorted.
        long[] finalSampleTimes = Utility.mergeSampleTimes(srcRecord.getSampleTimes(),
            destSampleTimes);

        destRecord.setSampleTimes(finalSampleTimes);
        int measureIndex = 0;
        // Per-row flag so the outputs are filled once, on the first output index met, rather than
        // once per output measure.
        boolean alreadyPopulated = false;
        for (IMeasure measure : table.getMeasures()) {
          // Every measure that is not one of the outputs is re-laid onto the merged times, keeping
          // its old value at each time it already had.
          if((maxMeasureIndex == null || maxMeasureIndex != measureIndex) &&
              (minMeasureIndex == null || minMeasureIndex != measureIndex) && 
              (meanMeasureIndex == null || meanMeasureIndex != measureIndex) &&
              (pxMeasureIndex == null || pxMeasureIndex != measureIndex)) {
            if (Utility.isDoubleDataType(measure)) {
              double[] destMeasureValues = (double[]) destRecord.getMeasureValues(measureIndex);
              // A new double array starts at 0.0, so new times read 0.0; with old times [20, 30]
              // and merged [10, 20, 30], the old values move to positions 1 and 2 and position 0
              // stays 0.0.
              destRecord.setMeasureValue(measureIndex, new double[finalSampleTimes.length]);

              int timeIndex = 0;
              for (long time : finalSampleTimes) {
                int destSampleTimeIndex = Arrays.binarySearch(destSampleTimes, time);
                if (destSampleTimeIndex >= 0) {
                  destRecord.setMeasureValue(measureIndex, timeIndex, destMeasureValues[destSampleTimeIndex]);
                }
                ++timeIndex;
              }
            } else {
              ByteBuffer[] destMeasureValues = destRecord
            .getBitArrayMeasureValues(measureIndex);
              // Buffer measures get the binary function's init() value at new times instead of
              // being left null.
              destRecord.setMeasureValue(measureIndex, new ByteBuffer[finalSampleTimes.length]);

              int timeIndex = 0;
              for (long time : finalSampleTimes) {
                int destSampleTimeIndex = Arrays.binarySearch(destSampleTimes, time);
                if (destSampleTimeIndex >= 0) {
                  destRecord.setMeasureValue(measureIndex, timeIndex, destMeasureValues[destSampleTimeIndex]);
                } else
                  destRecord.setMeasureValue(measureIndex, timeIndex, measure.getBinaryFunction()
                      .init());
                ++timeIndex;
              }
            }
          }
          else if (!alreadyPopulated) {
            alreadyPopulated = true;
            /*
             * Need to fill this first time now.
             */
            
            if (maxMeasureIndex != null)
              destRecord.setMeasureValue(maxMeasureIndex, new double[finalSampleTimes.length]);
            if (minMeasureIndex != null)
              destRecord.setMeasureValue(minMeasureIndex, new double[finalSampleTimes.length]);
            if (meanMeasureIndex != null)
              destRecord.setMeasureValue(meanMeasureIndex, new double[finalSampleTimes.length]);
            if (pxMeasureIndex != null)
              destRecord.setMeasureValue(pxMeasureIndex, new double[finalSampleTimes.length]);
            
            int timeIndex = 0;
            for (long time : finalSampleTimes) {
              // Times missing from the source leave the outputs at 0.0; timeIndex advances
              // regardless, so it stays aligned with finalSampleTimes.
              int srcSampleTimeIndex = Arrays.binarySearch(srcRecord.getSampleTimes(), time);
              if (srcSampleTimeIndex >= 0) {
                ByteBuffer buffer = srcRecord.getBitArrayMeasureValue(
                    dependentIndex, srcSampleTimeIndex);
                IResult result = dependentMeasure.getBinaryFunction().processBuffer(buffer);
                
                if(maxMeasureIndex != null) {
                float maxValue = result.getMaxValue();
                destRecord.setMeasureValue(maxMeasureIndex, timeIndex, maxValue);
                }
                
                if(minMeasureIndex != null) {
                  float minValue = result.getMinValue();
                  destRecord.setMeasureValue(minMeasureIndex, timeIndex, minValue);
                  }
                if(meanMeasureIndex != null) {
                  float meanValue = result.getMeanValue();
                  destRecord.setMeasureValue(meanMeasureIndex, timeIndex, meanValue);
                  }
                if(pxMeasureIndex != null) {
                  float pxValue = result.getPxValue();
                  destRecord.setMeasureValue(pxMeasureIndex, timeIndex, pxValue);
                  }
              }
               ++timeIndex;
            }
          }
          ++measureIndex;
        }
      }
    }
  }

  @Override
  public List<IMeasure> getDependentMeasures() {
    // Returns no dependent measures; the dependency is declared through getDependentDataRequest
    // instead.
    return Collections.emptyList();
  }
  
  @Override
  public Collection<IRequest> getDependentDataRequest(IRequest request, IMeasureProcessorMap measureProcessorMap) {
    // copy of the request restricted to the dependent measure
    com.welmerix.rubix.workflow.Request depRequest = new Request(request);
    // Restricting the copied request to the dependent measure means the dependent data carries
    // only the buffers this processor reads.
    depRequest.setMeasures(Lists.newArrayList(dependentMeasure));
    return Lists.<IRequest>newArrayList(depRequest);
  }
  
}
