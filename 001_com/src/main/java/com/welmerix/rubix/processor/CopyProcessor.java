/*
 * Copies one measure into another for every record of the response table, in place. execute reads
 * the source column of each record and writes a same-length copy into the destination column,
 * choosing the double or ByteBuffer accessors from the source measure's data type.
 */
package com.welmerix.rubix.processor;

import com.google.inject.internal.Lists;
import com.welmerix.rubix.cds.ByteBuffer;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.core.IRecord;
import com.welmerix.rubix.util.Utility;
import com.welmerix.rubix.workflow.IRequest;
import com.welmerix.rubix.workflow.IndexedTable;
import com.welmerix.rubix.workflow.Response;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CopyProcessor extends AbstractMeasureProcessor {

	private static Logger logger = LoggerFactory
	.getLogger(CopyProcessor.class);
	
	/**
	 * Both measures must already have columns in the response table, since execute looks up their
	 * indexes there and adds none.
	 */
	private IMeasure srcMeasure, destMeasure;
	
	public CopyProcessor(IMeasure inputMeasure, IMeasure outputMeasure) {
		this.srcMeasure = inputMeasure;
		this.destMeasure = outputMeasure;
	}
	/* (non-Javadoc)
	 * @see com.welmerix.rubix.processor.IMeasureProcessor#execute()
	 */
	@Override
	public void execute(IRequest request,Response response) {
		IndexedTable table = response.getTable();
		// Iterates the whole table, from record 0 to getNumberOfRecords().
		IRecord iter = table.iterator(0, table.getNumberOfRecords());
		Integer srcMeasureIndex = table.getIndexForMeasure(srcMeasure);
		Integer destMeasureIndex = table.getIndexForMeasure(destMeasure);
		// The source measure's type picks the branch; the destination is assumed to take the same
		// array type.
		if(Utility.isDoubleDataType(srcMeasure)) {
			while(iter.hasNext()){
				IRecord record = iter.next();
				double[] srcMeasures = record.getMeasureValues(srcMeasureIndex);
				// A fresh array per record, so the destination never holds the same array object
				// as the source.
				double[] destMeasures = new double[srcMeasures.length];
				System.arraycopy(srcMeasures, 0, destMeasures, 0, srcMeasures.length);
				record.setMeasureValue(destMeasureIndex, destMeasures);
			}
		} else {
			while(iter.hasNext()){
				IRecord record = iter.next();
				ByteBuffer[] srcMeasures = record.getBitArrayMeasureValues(srcMeasureIndex);
				ByteBuffer[] destMeasures = new ByteBuffer[srcMeasures.length];
				// System.arraycopy copies references, so source and destination arrays point to
				// the same ByteBuffer objects.
				System.arraycopy(srcMeasures, 0, destMeasures, 0, srcMeasures.length);
				record.setMeasureValue(destMeasureIndex, destMeasures);
			}
		}
		
	}

	/* (non-Javadoc)
	 * @see com.welmerix.rubix.processor.IMeasureProcessor#getDependentMeasures()
	 */
	@Override
	public List<IMeasure> getDependentMeasures() {
		// Reports the source as the only measure this processor reads.
		return Lists.newArrayList(srcMeasure);
	}
}
