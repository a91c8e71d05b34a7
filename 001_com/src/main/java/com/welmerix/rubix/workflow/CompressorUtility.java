/*
 * Re-buckets a response table's time series to a coarser granularity and replaces the response
 * table with a copy built from the result. Double measures are folded per bucket with each
 * measure's aggregation function and then scaled. Other measures collect per-interval ByteBuffers,
 * together with a slot map of intervals that have no sample, and merge them through the binary
 * function's computeAllHorizontal. Both paths write into a flat destination array indexed by
 * record and measure, through the fillMeasures overloads.
 */
package com.welmerix.rubix.workflow;

import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.cds.ByteBuffer;
import com.welmerix.rubix.configuration.RubixProperties;
import com.welmerix.rubix.core.AggregationContext;
import com.welmerix.rubix.core.DataMergeType;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.core.IRecord;
import com.welmerix.rubix.util.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TimeZone;

public class CompressorUtility {

	private static CompressorUtility utility = null;
	public static CompressorUtility getInstance() {
		if(utility == null)
			utility = new CompressorUtility();
		return utility;
	}
	
	public void compressAverageTimeSeries(IRequest request, Response response, TimeGranularity gran, int valueFactor, int rateFactor, int samplePoints) {
		
		
	}
	
	public void compress(IRequest request, Response response, TimeGranularity gran, int valueFactor, int rateDivisor, int samplePoints) {

        IndexedTable table = response.getTable();
        
        if(table.getMeasures().isEmpty())
        	return;
        
        // The time zone stays null unless request-time-zone aggregation is enabled and the request
        // carries a TIME_ZONE parameter. In that case null is passed on to the flooring and
        // interval helpers.
        TimeZone timezone = null;
        if(RubixProperties.UseRequestTZAggregation.getBooleanValue()) {
        	Object requestTZ = (Object) request.getParameter(ReqParamKey.TIME_ZONE);
        	
            if(requestTZ != null) {
            	
            	timezone = Utility.getTimeZone(requestTZ.toString());
            }
        }

        // The path is chosen once for the whole table, so every measure goes through either the
        // Double branch or the binary branch.
        if(Utility.isDoubleDataType(table.getMeasures())) {
        	
	        // Slot recordIndex * measureCount + measureIndex holds one record's series for one
	        // measure; with 3 measures, record 2 and measure 1 land at slot 7.
	        double[][] dstMeasures = new double[table.getNumberOfRecords() * table.getNumberOfMeasures()][];
	        long[][] dstSampleTimes = new long[table.getNumberOfRecords()][];
	        ArrayList<IMeasure> dstMeasureNames = new ArrayList<IMeasure>();
	        
	        for(IMeasure measure : table.getMeasures()) {
	             
	             // A fresh iterator per measure walks all records again, so recordIndex restarts
	             // at 0 for each measure.
	             IRecord iter =  table.iterator(0, table.getNumberOfRecords());
	            
		            Long baseTS = table.getStartTime();
		            
		            Integer srcIndex = table.getIndexForMeasure(measure);
	                int recordIndex =0;
	                while(iter.hasNext()) {
	                         IRecord record = iter.next();
	                         long []sampleTimes = record.getSampleTimes();
		                 LinkedHashMap<Long, Double> newSampleTimeToTotalVolume = new LinkedHashMap<Long, Double>();
		                 int index = 0;
		                 int timeIndex = 0;
	                         Map<Long,Integer> sampleTimeToIndex = new HashMap<Long, Integer>();
	                      for(long sampleTime : sampleTimes) {
		                  // Samples are floored to the target granularity, and buckets before the
		                  // table start are clamped to it. With hourly buckets, samples at 10:05
		                  // and 10:40 both fold into 10:00, kept in first-seen order.
		                  Long newSampleTime = Utility.floorFromGranularityAndTimeZone(sampleTime, gran.getGranularity(), timezone);
		                  if(newSampleTime < baseTS) {
		                	  newSampleTime = baseTS;
		                  }
		                  Double volume = newSampleTimeToTotalVolume.get(newSampleTime);
		                  if(volume == null) {
		                	  // A new bucket starts from the function's init value; compute then
		                	  // folds in the value at this sample's position in the record.
		                	  volume = measure.getAggregationFunction().init();
		                  }
		                  volume = measure.getAggregationFunction().compute(volume, record.getMeasureValue(srcIndex,index), new AggregationContext(record.getDimensionValues(), record.getDimensions(), DataMergeType.HORIZONTAL));
		                  newSampleTimeToTotalVolume.put(newSampleTime, volume);
		                  index++;
		              }
	                      
		              int i=0;
	                      // The map is built from the same keys that are looked up later, so
	                      // fillMeasures never receives a null index on this path.
	                      for(Entry<Long, Double> entry : newSampleTimeToTotalVolume.entrySet()) {
		                  Long sampleTime = entry.getKey();
		                  sampleTimeToIndex.put(sampleTime, timeIndex++);
	                      }
	                 
	                long[] sampleTimeByRec = new long[newSampleTimeToTotalVolume.size()];
		            int measureIndex = table.getIndexForMeasure(measure);
		            dstMeasures[recordIndex * table.getMeasures().size() + measureIndex] = new double[newSampleTimeToTotalVolume.size()];
	             for(Entry<Long, Double> entry : newSampleTimeToTotalVolume.entrySet()) {
	            	 
	            	Long sampleTime = entry.getKey();
	            	// The scaling runs left to right in double arithmetic: 120 * 8 / 60 * 1 = 16.
	            	// A rateDivisor of 0 gives Infinity or NaN instead of throwing.
	            	Double dstMeasure = (entry.getValue() * valueFactor) / rateDivisor * samplePoints;
	                sampleTimeByRec[i] = sampleTime;
		            Integer tIndex = sampleTimeToIndex.get(sampleTime);
		            fillMeasures(table, dstMeasures, recordIndex, dstMeasure, i, tIndex, measure);
		            i++;
	             }
	             // This is assigned once per measure, but the buckets depend only on the record's
	             // sample times, so each pass writes the same axis.
	             dstSampleTimes[recordIndex] = sampleTimeByRec;
		             recordIndex++;
	           }
	           dstMeasureNames.add(measure);
	        }
	        response.setTable(table.createCopyTable(dstSampleTimes, dstMeasures, dstMeasureNames, gran));
        }
        else {
        	ByteBuffer[][] dstMeasures = new ByteBuffer[table.getNumberOfRecords() * table.getNumberOfMeasures()][];
	        long[][] dstSampleTimes = new long[table.getNumberOfRecords()][];
	        ArrayList<IMeasure> dstMeasureNames = new ArrayList<IMeasure>();
	        
	        for(IMeasure measure : table.getMeasures()) {
	             
	             IRecord iter =  table.iterator(0, table.getNumberOfRecords());
	            
		            Long baseTS = table.getStartTime();
		            
		            Integer srcIndex = table.getIndexForMeasure(measure);
	                int recordIndex =0;
	                // Buckets here span every data-granularity interval from table start to end,
	                // not only the record's samples, so intervals without a sample can be
	                // recorded.
	                List<Long> allTimeStamps = Utility.getAllIntervalsAtTZ(table.getStartTime(), table.getEndTime(), table.getDataTimeGranularity().getGranularity(), timezone);
	                while(iter.hasNext()) {
	                         IRecord record = iter.next();
	                         long[] sampleTimes = record.getSampleTimes();
		                 LinkedHashMap<Long, List<ByteBuffer>> newSampleTimeToTotalVolumeArr = new LinkedHashMap<Long, List<ByteBuffer>>();
		                 // per bucket, marks which data intervals have no sample (1) or have one (0)
		                 LinkedHashMap<Long, byte[]> emptyBuffersPosition = new LinkedHashMap<Long, byte[]>();
		                 int timeIndex = 0;
	                         Map<Long,Integer> sampleTimeToIndex = new HashMap<Long, Integer>();
	                         int totalCounter = 0;
	                      for(long sampleTime : allTimeStamps) {
		                  Long newSampleTime = Utility.floorFromGranularityAndTimeZone(sampleTime, gran.getGranularity(), timezone);
		                  if(newSampleTime < baseTS) {
		                	  newSampleTime = baseTS;
		                  }
		                  List<ByteBuffer> volume = newSampleTimeToTotalVolumeArr.get(newSampleTime);
		                  if(volume == null) {
		                	  volume = new ArrayList<ByteBuffer>();
		                	  // The slot count is the number of data intervals per bucket, so an
		                	  // hourly bucket over 5-minute data gets 12 slots. totalCounter
		                	  // restarts so that positions count from the bucket's first interval.
		                	  emptyBuffersPosition.put(newSampleTime, new byte[(int)(gran.getGranularity()/table.getDataTimeGranularity().getGranularity())]);
		                	  totalCounter = 0;
		                  }
		                  int newIndex;
		                  byte[] slots = emptyBuffersPosition.get(newSampleTime);
		                  // A bucket holding more intervals than expected, for example one clamped
		                  // to the start, grows its slot array by one and stores the new array
		                  // back.
		                  if(totalCounter >= slots.length) {
		                	  slots = Arrays.copyOf(slots, totalCounter + 1);
		                	  emptyBuffersPosition.put(newSampleTime, slots);
		                  }
		                  // binarySearch requires sampleTimes sorted ascending; the hit index also
		                  // locates the record's buffer for that interval.
		                  if((newIndex = Arrays.binarySearch(sampleTimes, sampleTime)) >= 0) {
		                   volume.add(record.getBitArrayMeasureValue(srcIndex, newIndex));
		                   slots[totalCounter] = 0;
		                  }
		                  else {
		                	  slots[totalCounter] = 1;
		                  }
		                  newSampleTimeToTotalVolumeArr.put(newSampleTime, volume);
		                  totalCounter++;
		              }
	                      LinkedHashMap<Long, ByteBuffer> newSampleTimeToTotalVolume = new LinkedHashMap<Long, ByteBuffer>();
	                      for(Entry<Long, List<ByteBuffer>> entry : newSampleTimeToTotalVolumeArr.entrySet()) {
	                   	   // Each bucket's buffers and its slot map are merged in a single
	                   	   // computeAllHorizontal call at the target granularity.
	                   	   newSampleTimeToTotalVolume.put(entry.getKey(), measure.getBinaryFunction().computeAllHorizontal(Utility.getIterable(entry.getValue()), emptyBuffersPosition.get(entry.getKey()), gran.getGranularity(), null));
	                      }
		              int i=0;
	                      for(Entry<Long, ByteBuffer> entry : newSampleTimeToTotalVolume.entrySet()) {
		                  Long sampleTime = entry.getKey();
		                  sampleTimeToIndex.put(sampleTime, timeIndex++);
	                      }
	                 
	                long[] sampleTimeByRec = new long[newSampleTimeToTotalVolume.size()];
		            int measureIndex = table.getIndexForMeasure(measure);
		            dstMeasures[recordIndex * table.getMeasures().size() + measureIndex] = new ByteBuffer[newSampleTimeToTotalVolume.size()];
	             for(Entry<Long, ByteBuffer> entry : newSampleTimeToTotalVolume.entrySet()) {
	            	 
	            	Long sampleTime = entry.getKey();
	            	ByteBuffer dstMeasure = entry.getValue();
	                sampleTimeByRec[i] = sampleTime;
		            Integer tIndex = sampleTimeToIndex.get(sampleTime);
		            fillMeasures(table, dstMeasures, recordIndex, dstMeasure, i, tIndex, measure);
		            i++;
	             }
	             dstSampleTimes[recordIndex] = sampleTimeByRec;
		             recordIndex++;
	           }
	           dstMeasureNames.add(measure);
	        }
	        response.setTable(table.createCopyTable(dstSampleTimes, dstMeasures, dstMeasureNames, gran));
        }
   }
   
   /**
    * Writes one value at position index of the record's series for this measure. A null timeIndex
    * skips the write, which leaves 0.0 in a double series and null in a ByteBuffer series.
    */
   private void fillMeasures(IndexedTable table, double[][] dstMeasures, int recordIndex,
                  Double measureValue, int index, Integer timeIndex, IMeasure measure) {
	    if(timeIndex != null) {
	           int measureIndex = table.getIndexForMeasure(measure);
	           dstMeasures[recordIndex * table.getMeasures().size() + measureIndex][index] = measureValue;
	    }
   }
   
   private void fillMeasures(IndexedTable table, ByteBuffer[][] dstMeasures, int recordIndex,
           ByteBuffer measureValue, int index, Integer timeIndex, IMeasure measure) {
	    if(timeIndex != null) {
	           int measureIndex = table.getIndexForMeasure(measure);
	           dstMeasures[recordIndex * table.getMeasures().size() + measureIndex][index] = measureValue;
	    }
}
	
}
