/*
 * Reduces the compressed timeseries buffers stored under the dependent measure into min, max, mean
 * and px values. init works on a fresh instance: for each table row it decodes the buffer with the
 * dependent measure's binary function, then writes each requested value into the table and into
 * that instance's per-row maps. Aggregate requests hold one buffer per row and give one Double per
 * row; any other request type holds one buffer per sample time and gives a Double array. convertTo
 * only looks up the value precomputed for a row, choosing the map by the target measure, so it
 * must be called on the instance init returns, because the configured instance's maps stay empty.
 */
package com.welmerix.rubix.transformer;

import com.welmerix.concurrentflows.IResult;
import com.welmerix.rubix.cds.ByteBuffer;
import com.welmerix.rubix.core.ICubeProperty;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.query.AbstractConvertor;
import com.welmerix.rubix.query.DataService;
import com.welmerix.rubix.query.IDimensionValueTransformer;
import com.welmerix.rubix.query.IQueryRequest;
import com.welmerix.rubix.query.data.AbstractTableData;
import com.welmerix.rubix.query.data.Table;
import com.welmerix.rubix.query.data.TimeseriesTableData;
import com.welmerix.rubix.workflow.RequestDataType;

import java.util.HashMap;
import java.util.Map;

/**
 * This class contains the mapping of the dimension values and the corresponding measures on which this convertor would be applied.
 * The conversion done by this class reduces the compressed timeseries buffers into min, max, mean and px values.
 * Multiple measures are derived from the timeseries buffers stored in the cube, so this is not a straight
 * translation from {@link ICubeProperty} to {@link Double}.
 */
public class CompressedTSBufferToDoubleTransformer extends AbstractConvertor<Double, byte[]> {

	
	/**
	 * Column that holds the compressed buffers; every derived value is decoded from it.
	 */
	private IMeasure dependentMeasure;
	/**
	 * Chooses which of the four derived maps convertTo reads; it must equal one of the four
	 * derived measures or convertTo throws.
	 */
	private IMeasure targetMeasure;
	private IMeasure maxMeasure;
	private IMeasure minMeasure;
	private IMeasure meanMeasure;
	private IMeasure pxMeasure;
	/**
	 * Single values keyed by row, filled only for Aggregate requests and only for measures the
	 * query asked for.
	 */
	private Map<Integer, Double> minMap = new HashMap<Integer, Double>();
	private Map<Integer, Double> maxMap = new HashMap<Integer, Double>();
	private Map<Integer, Double> meanMap = new HashMap<Integer, Double>();
	private Map<Integer, Double> pxMap = new HashMap<Integer, Double>();
	/**
	 * Per-sample arrays keyed by row, filled only for non-aggregate requests; element i belongs to
	 * sample time i.
	 */
	private Map<Integer, Double[]> minValsMap = new HashMap<Integer, Double[]>();
	private Map<Integer, Double[]> maxValsMap = new HashMap<Integer, Double[]>();
	private Map<Integer, Double[]> meanValsMap = new HashMap<Integer, Double[]>();
	private Map<Integer, Double[]> pxValsMap = new HashMap<Integer, Double[]>();

	/**
	 * The maxMeasure, minMeasure, meanMeasure, pxMeasure are measures which derive from the dependentMeasure.
	 */
	public CompressedTSBufferToDoubleTransformer(IMeasure dependentMeasure, IMeasure targetMeasure, IMeasure maxMeasure, IMeasure minMeasure, 
			IMeasure meanMeasure, IMeasure pxMeasure) {
		super();
		this.dependentMeasure = dependentMeasure;
		this.targetMeasure = targetMeasure;
		this.maxMeasure = maxMeasure;
		this.minMeasure = minMeasure;
		this.meanMeasure = meanMeasure;
		this.pxMeasure = pxMeasure;
	}

	/**
	 * Build the maps with the keys in the row set and available measures.
	 */
	@Override
	public IDimensionValueTransformer<Double, byte[]> init(
			DataService dataService, IQueryRequest queryRequest, AbstractTableData abstractTableData) {
		
		//Compute only the measures which have been asked for
		boolean containsMin = queryRequest.getResponseMeasures().contains(minMeasure);
		boolean containsMax = queryRequest.getResponseMeasures().contains(maxMeasure);
		boolean containsMean = queryRequest.getResponseMeasures().contains(meanMeasure);
		boolean containsPx = queryRequest.getResponseMeasures().contains(pxMeasure);
		
		// The request's measures are read before this check, so a null query request fails first
		// with its own exception.
		if(abstractTableData == null){
			throw new IllegalStateException("abstractTableData is null!");
		}
		
		// The results go into a new instance, so each init call gets its own maps and this
		// instance is left unchanged.
		CompressedTSBufferToDoubleTransformer transformer = new CompressedTSBufferToDoubleTransformer(dependentMeasure, targetMeasure, maxMeasure, minMeasure, meanMeasure, pxMeasure);
		Table<Integer, ICubeProperty, Object> table = abstractTableData.getInternalTable();
		
		//Set them as populated in the table
		if(containsMax)
			abstractTableData.setMeasurePopulated(maxMeasure);
		if(containsMin)
			abstractTableData.setMeasurePopulated(minMeasure);
		if(containsMean)
			abstractTableData.setMeasurePopulated(meanMeasure);
		if(containsPx)
			abstractTableData.setMeasurePopulated(pxMeasure);
		
		// The request type decides the cell layout: Aggregate cells hold one byte[], others hold a
		// byte[][] with one buffer per sample time.
		if(queryRequest.getRequestDataType().equals(RequestDataType.Aggregate))
		{
			for(Integer row : table.rowKeySet())
			{
				// The cell must hold a byte[], otherwise the cast throws ClassCastException.
				byte[] bytesArr = (byte[]) table.get(row, dependentMeasure);
				ByteBuffer buffer = ByteBuffer.wrap(bytesArr);
				// The buffer is decoded once and all requested statistics are read from the same
				// result.
				IResult result = dependentMeasure.getBinaryFunction().processBuffer(buffer);
				
				if(containsMax)
				{
					double maxValue = result.getMaxValue();
					transformer.maxMap.put(row, maxValue);
					// The value goes both into the table cell of the derived measure and into the
					// map that convertTo reads.
					abstractTableData.getInternalTable().put(row, maxMeasure, maxValue);
				}
				if(containsMin)
				{
					double minValue = result.getMinValue();
					transformer.minMap.put(row, minValue);
					abstractTableData.getInternalTable().put(row, minMeasure, minValue);
				}
				if(containsMean)
				{
					double meanValue = result.getMeanValue();
					transformer.meanMap.put(row, meanValue);
					abstractTableData.getInternalTable().put(row, meanMeasure, meanValue);
				}
				if(containsPx)
				{
					double pxValue = result.getPxValue();
					transformer.pxMap.put(row, pxValue);
					abstractTableData.getInternalTable().put(row, pxMeasure, pxValue);
				}
			}
		}
		else
		{
			for(Integer row : table.rowKeySet())
			{
				
				// One compressed buffer per sample time; the array needs at least
				// sampleTimes.length entries or indexing throws ArrayIndexOutOfBoundsException.
				byte[][] bytesArr = (byte[][]) table.get(row, dependentMeasure);
				
				// Non-aggregate requests require the table data to be a TimeseriesTableData, or
				// this cast throws.
				long [] sampleTimes = ((TimeseriesTableData) abstractTableData).getSampleTimes();
				Double [] minValues = new Double[sampleTimes.length];
				Double [] maxValues = new Double[sampleTimes.length];
				Double [] meanValues = new Double[sampleTimes.length];
				Double [] pxValues = new Double[sampleTimes.length];
				
				// All four statistics are decoded for every sample whatever was requested; only
				// the storage below is filtered. With 3 sample times, each requested measure gets
				// a 3-element array for this row.
				for(int i=0; i<sampleTimes.length; i++)
				{
					ByteBuffer buffer = ByteBuffer.wrap(bytesArr[i]);
					IResult result = dependentMeasure.getBinaryFunction().processBuffer(buffer);
					minValues[i] = (double) result.getMinValue();
					maxValues[i] = (double) result.getMaxValue();
					meanValues[i] = (double) result.getMeanValue();
					pxValues[i] = (double) result.getPxValue();
				}
				if(containsMax)
				{
					// The same array object is stored in the map and in the table, so changing one
					// changes the other.
					transformer.maxValsMap.put(row, maxValues);
					abstractTableData.getInternalTable().put(row, maxMeasure, maxValues);
				}
				if(containsMin)
				{
					transformer.minValsMap.put(row, minValues);
					abstractTableData.getInternalTable().put(row, minMeasure, minValues);
				}
				if(containsMean)
				{
					transformer.meanValsMap.put(row, meanValues);
					abstractTableData.getInternalTable().put(row, meanMeasure, meanValues);
				}
				if(containsPx)
				{
					transformer.pxValsMap.put(row, pxValues);
					abstractTableData.getInternalTable().put(row, pxMeasure, pxValues);
				}
			}
		}
		return transformer;
	}

	/**
	 * Fetch data from the corresponding map based on the target measure.
	 */
	@Override
	public Double convertTo(Integer rowKey, byte[] val) {
		// val is ignored and the result comes only from the map filled by init. The result is null
		// when the row was not in the table or the target measure was not requested. Checks run in
		// order, so if measures compare equal the first match wins.
		if(targetMeasure.equals(minMeasure))
		{
			return minMap.get(rowKey);
		}
		else if(targetMeasure.equals(maxMeasure))
		{
			return maxMap.get(rowKey);
		}
		else if(targetMeasure.equals(meanMeasure))
		{
			return meanMap.get(rowKey);
		}
		else if(targetMeasure.equals(pxMeasure))
		{
			return pxMap.get(rowKey);
		}
		else
			throw new IllegalStateException(String.format("%s is not configured to compute the target measure %s", this.getClass(), targetMeasure));
	}
	
	/**
	 * Array version of the lookup above; it reads the per-sample maps, which only non-aggregate
	 * requests fill, so after an Aggregate init it returns null.
	 */
	@Override
	public Double[] convertTo(Integer rowKey, byte[][] val) {
		
		//Fetch data from the corresponding map based on the target measure
		if(targetMeasure.equals(minMeasure))
		{
			return minValsMap.get(rowKey);
		}
		else  if(targetMeasure.equals(maxMeasure))
		{
			return maxValsMap.get(rowKey);
		}
		else if(targetMeasure.equals(meanMeasure))
		{
			return meanValsMap.get(rowKey);
		}
		else if(targetMeasure.equals(pxMeasure))
		{
			return pxValsMap.get(rowKey);
		}
		else
			throw new IllegalStateException(String.format("%s is not configured to compute the target measure %s", this.getClass(), targetMeasure));
	}

}
