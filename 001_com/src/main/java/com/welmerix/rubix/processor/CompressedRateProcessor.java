/*
 * Turns a time-series measure into a rate, changing the table in place. Every sample of the source
 * measure is multiplied by a value factor, divided by a divisor, and stored in the output measure
 * at the same record and time position. The public entry points differ only in the factor and
 * divisor they pass; compress skips aggregate requests and writes the resulting table back into
 * the response. For divisors above hourly granularity that match a known TimeGranularity, each
 * sample is divided by the calendar length of its own period instead.
 */
package com.welmerix.rubix.processor;

import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.core.IRecord;
import com.welmerix.rubix.util.Utility;
import com.welmerix.rubix.workflow.IAggregationPolicy;
import com.welmerix.rubix.workflow.IRequest;
import com.welmerix.rubix.workflow.IndexedTable;
import com.welmerix.rubix.workflow.RequestDataType;
import com.welmerix.rubix.workflow.Response;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class CompressedRateProcessor {
  
  private boolean aggregate = false;
  
  public void compress(IRequest request, Response response, IAggregationPolicy policy,IMeasure dependentMeasure, IMeasure outputMeasure, Integer valueFactor, long rateDivisor) {
    // Aggregate requests are not processed, so the response is left untouched for them.
    if(!request.getRequestDataType().equals(RequestDataType.Aggregate))
      compressTimeSeries(request, response, policy, dependentMeasure, outputMeasure, valueFactor, rateDivisor);
  }
  
  public IndexedTable getCompressedRateTimeSeries(IndexedTable indexedTable,IAggregationPolicy policy, IMeasure dependentMeasure, IMeasure outputMeasure, Integer valueFactor, long rateDivisor) {
    return compressTimeSeries(indexedTable,policy, dependentMeasure, outputMeasure, valueFactor, rateDivisor);
  }
  
  public IndexedTable getCompressedAverageTimeSeries(IndexedTable indexedTable,IAggregationPolicy policy, IMeasure dependentMeasure, IMeasure outputMeasure) {
    // Passes factor 1 and divisor 1, so the output is the source value divided by whatever
    // getRateDivisor returns for a divisor of 1.
    return compressTimeSeries(indexedTable,policy, dependentMeasure, outputMeasure, 1, 1L);
  }
  
  public IndexedTable getCompressedAggregatedTimeSeries(IndexedTable indexedTable,IAggregationPolicy policy, IMeasure dependentMeasure, IMeasure outputMeasure, boolean aggregate) {
    this.aggregate = aggregate;
    return compressTimeSeries(indexedTable,policy, dependentMeasure, outputMeasure, 1, 1L);
  }
  
  private IndexedTable compressTimeSeries(IndexedTable indexedTable, IAggregationPolicy policy,IMeasure dependentMeasure, IMeasure outputMeasure, Integer valueFactor, long rateDivisor) {
    IRecord iter = indexedTable.iterator(0, indexedTable.getNumberOfRecords());
    Integer srcIndex = indexedTable.getIndexForMeasure(dependentMeasure);
    Integer dstIndex = indexedTable.getIndexForMeasure(outputMeasure);
    // A missing source measure stops the whole computation with a RuntimeException before any
    // record is changed.
    if(srcIndex == null)
        throw new RuntimeException(" could not find " + dependentMeasure + " for computing " + outputMeasure);
    
    while(iter.hasNext()) {
      IRecord record = iter.next();
      // Position of each sample time in the record's arrays, rebuilt per record since records can
      // hold different times.
      Map<Long, Integer> sampleTimeToIndex = new HashMap<Long, Integer>();
      int timeIndex = 0;
      long[] sampleTimes = record.getSampleTimes();
      for(long sampleTime : sampleTimes) {
        sampleTimeToIndex.put(sampleTime, timeIndex++);
      }
      
      for(long sampleTime : sampleTimes) {
        timeIndex = sampleTimeToIndex.get(sampleTime);
        double measure = record.getMeasureValue(srcIndex, timeIndex);
        // Arithmetic is done in double: for a source value 120, factor 8 and a divisor returned
        // unchanged as 60, the output is 120 * 8 / 60 = 16.0.
        record.setMeasureValue(dstIndex, timeIndex, measure * valueFactor  / getRateDivisor(rateDivisor, sampleTime));
      }
      
    }

    return indexedTable;
  }
  

  private long getRateDivisor(long rateDivisor, long sampleTime) {

    if(rateDivisor > TimeGranularity.HOUR.getGranularity() && TimeGranularity.getTimeGranularity(rateDivisor) != null) {

      long floorTime = Utility.floorFromGranularity(sampleTime, rateDivisor);
      Calendar instance = Utility.newCalendar();
      long nextTime = Utility.getNextTimeFromGranularity(floorTime, rateDivisor, instance);

      // This is the distance from the floor of sampleTime to the next boundary after it. A sample
      // therefore divides by the calendar length of its period rather than
      // by rateDivisor.
      return (nextTime - floorTime);
    }
    // Divisors at or below hourly granularity, or not matching a known granularity, are used as
    // given.
    return rateDivisor;
  }

  private void compressTimeSeries(IRequest request,
      Response response, IAggregationPolicy policy,IMeasure dependentMeasure, IMeasure outputMeasure, Integer valueFactor, long rateDivisor) {
    IndexedTable outputTable = getCompressedRateTimeSeries(response.getTable(), policy, dependentMeasure, outputMeasure, valueFactor, rateDivisor);
    response.setTable(outputTable);
  }
  
}
