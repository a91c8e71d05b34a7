/*
 * Copies the per-time values of one measure into another measure on every response record. Double
 * measures are copied value by value; buffer measures get a new array holding references to the
 * same buffers. Its completion strategies cover the full range of Utility.calendarField, from the
 * calendar's minimum to one past its maximum in steps of 1. One variant uses the default calendar
 * and the other a calendar in a given time zone.
 */
package com.welmerix.rubix.processor;

import com.google.inject.internal.Lists;
import com.welmerix.rubix.cds.ByteBuffer;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.core.IRecord;
import com.welmerix.rubix.util.Utility;
import com.welmerix.rubix.workflow.IRequest;
import com.welmerix.rubix.workflow.ITSCompletionStrategy;
import com.welmerix.rubix.workflow.IndexedTable;
import com.welmerix.rubix.workflow.Response;
import com.welmerix.rubix.workflow.TSCompletionStrategy;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CopyHourByDayProcessor extends AbstractMeasureProcessor {

  private static Logger logger = LoggerFactory.getLogger(CopyHourByDayProcessor.class);
  
  private IMeasure srcMeasure;
  
  private IMeasure destMeasure;

  public CopyHourByDayProcessor(IMeasure srcMeasure, IMeasure destMeasure) {

    this.srcMeasure = srcMeasure;
    this.destMeasure = destMeasure;
  }
  
  @Override
  public ITSCompletionStrategy getTSCompletionStrategy(IndexedTable indexedTable) {

    Calendar cal = Utility.newCalendar();
    // The upper bound is the maximum plus 1, so the maximum value itself falls inside the range.
    return new TSCompletionStrategy (cal.getMinimum(Utility.calendarField), cal.getMaximum(Utility.calendarField) + 1, 1L);
  }
  
  @Override
  public ITSCompletionStrategy getTSCompletionStrategy(IndexedTable indexedTable, TimeZone timezone) {

    Calendar cal = Utility.newCalendar(timezone);
    // Same range as above, but the minimum and maximum come from a calendar in the requested time
    // zone.
    return new TSCompletionStrategy (cal.getMinimum(Utility.calendarField), cal.getMaximum(Utility.calendarField) + 1, 1L);
  }
  
  @Override
  public void execute(IRequest request, Response response) {

    IndexedTable table = response.getTable();

    //Copy the source measure values of every record into the destination measure
    IRecord iter = table.iterator(0, table.getNumberOfRecords());
    Integer srcMeasureIndex = table.getIndexForMeasure(srcMeasure);
    Integer destMeasureIndex = table.getIndexForMeasure(destMeasure);
    // The source measure's data type picks the branch once for all records, and the destination
    // receives an array of that same type.
    if(Utility.isDoubleDataType(srcMeasure)) {
      while(iter.hasNext()) {
        IRecord record = iter.next();

        double[] srcMeasures = (double[]) record.getMeasureValues(srcMeasureIndex);
        double[] destMeasures = new double[srcMeasures.length];
        // The destination gets its own array, so later writes to it do not change the source
        // values.
        System.arraycopy(srcMeasures, 0, destMeasures, 0, srcMeasures.length);
        record.setMeasureValue(destMeasureIndex, destMeasures);
      }
    } else{
      
      while(iter.hasNext()) {
        IRecord record = iter.next();
        
        ByteBuffer[] srcMeasures = (ByteBuffer[]) record.getBitArrayMeasureValues(srcMeasureIndex);
        ByteBuffer[] destMeasures = new ByteBuffer[srcMeasures.length];
        // Only the array is new; each element still refers to the same ByteBuffer object as the
        // source.
        System.arraycopy(srcMeasures, 0, destMeasures, 0, srcMeasures.length);
        record.setMeasureValue(destMeasureIndex, destMeasures);
      }
    }
  }
  

  @Override
  public List<IMeasure> getDependentMeasures() {

    // Only the source measure must be computed before this runs.
    return Lists.newArrayList(srcMeasure);
  }
}
