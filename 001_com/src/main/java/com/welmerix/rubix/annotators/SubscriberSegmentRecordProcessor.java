/*
 * Fans one record out into several by splitting each buffer of its bit-array measure into fixed
 * 4104-byte chunks. Chunks at the same position across all buffers are grouped under that
 * position. For each position, a Record built from the input gets the dimension set to the
 * position index and the measure replaced by that group's chunks. If the buffers differ in length,
 * later positions hold fewer chunks.
 */
package com.welmerix.rubix.annotators;

import com.welmerix.rubix.cds.ByteBuffer;
import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.core.IRecordPostProcessor;
import com.welmerix.rubix.core.Record;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SubscriberSegmentRecordProcessor implements IRecordPostProcessor {

    // input dimension & measure info
    private IDimension inputDimension;
    private IMeasure inputMeasure;

    // Subscriber and segment info size
    private static int BUFFER_SIZE = 4104;

    public SubscriberSegmentRecordProcessor(IDimension inputDimension,
            IMeasure inputMeasure) {
        this.inputDimension = inputDimension;
        this.inputMeasure = inputMeasure;
    }

    @Override
    public Collection<Record> process(Record record) {

        // extract the buffers with subscriber and segment value
        ByteBuffer[] measureBuffers = record.getBitArrayMeasureValue(inputMeasure);
        // The key is the chunk position. The value lists the chunks at that position in buffer
        // order. For example, buffers of 8208 and 4104 bytes give key 0 with two chunks and key 1
        // with one chunk.
        Map<Integer, List<ByteBuffer>> segmentCountMap = new HashMap<Integer, List<ByteBuffer>>();

        // iterate over buffers and group the segments by their position within each buffer
        for (ByteBuffer buffer : measureBuffers) {
            List<ByteBuffer> segments = splitIntoSegments(buffer);
            int segmentIndex = 0;
            for (ByteBuffer buf : segments) {
                List<ByteBuffer> bufferList = segmentCountMap.get(segmentIndex);
                if (bufferList == null) {
                    bufferList = new ArrayList<ByteBuffer>();
                    segmentCountMap.put(segmentIndex, bufferList);
                }
                bufferList.add(buf);
                segmentIndex++;
            }
        }

        // create records
        List<Record> annotatedRecords = new ArrayList<Record>();
        for (Map.Entry<Integer, List<ByteBuffer>> entry : segmentCountMap.entrySet()) {
            // Each output starts from a Record built from the input, then has its dimension and
            // measure overridden.
            Record annotatedRecord = new Record(record);

            // create new measure buffers
            ByteBuffer[] annotatedRecordValues = new ByteBuffer[entry.getValue().size()];
            // The dimension value is the chunk position itself: 0 for the first chunk of each
            // buffer, 1 for the second, and so on.
            annotatedRecord.putDimension(inputDimension, entry.getKey());
            annotatedRecord.putMeasure(inputMeasure, entry.getValue().toArray(
                    annotatedRecordValues));
            annotatedRecords.add(annotatedRecord);
        }
        // An empty measure array leaves the map empty, so the input yields no records at all.
        return annotatedRecords;
    }

    // This method splits the buffer into different subscriber and segment buffer value pair, with each object having length 4104 bytes
    private List<ByteBuffer> splitIntoSegments(ByteBuffer buffer) {
        List<ByteBuffer> bufferList = new ArrayList<ByteBuffer>();
        byte[] srcArray = buffer.array();
        // The length check applies to the whole array returned by array(). For example, 8208 bytes
        // gives two chunks, 8200 throws, and an empty array gives none.
        if (srcArray.length % BUFFER_SIZE != 0)
            throw new IllegalArgumentException("source byte buffer is not of appropriate length");
        int numberOfSegments = srcArray.length / BUFFER_SIZE;
        for (int i = 0; i < numberOfSegments; i++) {
            // Each chunk gets its own copy of the bytes in destArray, so it does not keep
            // referring to the source array.
            byte[] destArray = new byte[BUFFER_SIZE];
            System.arraycopy(srcArray, i * BUFFER_SIZE, destArray, 0, BUFFER_SIZE);
            ByteBuffer destBuffer = ByteBuffer.allocate(BUFFER_SIZE);
            destBuffer.put(destArray);
            destBuffer.rewind();
            bufferList.add(destBuffer);
        }
        return bufferList;
    }

}
