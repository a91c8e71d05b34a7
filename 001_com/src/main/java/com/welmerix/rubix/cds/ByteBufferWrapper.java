/*
 * Keeps measure tuples either in one memory buffer or spread over up to 16 flash buffers, with an
 * index map from each key to where its tuple starts. getFlashByteBufferWrapper copies the memory
 * buffer into flash buffers cut on tuple boundaries. getByteBufferWrapper then rebuilds the index
 * map so that each entry packs its position together with the buffer number in the low 4 bits. get
 * reads a tuple back as one ByteBuffer of doubles or as an array of length-prefixed ByteBuffers,
 * and free releases flash space and direct memory.
 */
package com.welmerix.rubix.cds;

import com.welmerix.rubix.cache.DataStore;
import com.welmerix.rubix.cache.RubixCacheFactory;
import com.welmerix.rubix.cache.flash.FlashAllocationManager;
import com.welmerix.rubix.cache.flash.FlashInternalFragmentationError;
import com.welmerix.rubix.cache.flash.FlashReadError;
import com.welmerix.rubix.cache.flash.FlashWriteError;
import com.welmerix.rubix.configuration.RubixProperties;
import com.welmerix.rubix.store.TIntIntHashMap;
import com.welmerix.rubix.util.Utility;

import gnu.trove.iterator.TIntIntIterator;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import jdk.internal.ref.Cleaner;
import sun.nio.ch.DirectBuffer;

public class ByteBufferWrapper<N> {
	
  private static Logger logger = LoggerFactory
                                  .getLogger(ByteBufferWrapper.class);
  private static final double SIZE_MULTIPLIER = 1.45;
  private static final float LOAD_FACTOR = 0.7f;
  
  /**
   * buffer, bufferLimit and offset are parallel arrays with one slot per buffer: the buffer
   * itself, its limit at wrap time, and its flash offset, where -1 marks a buffer that is not in
   * flash.
   */
  private ByteBuffer[] buffer;
  private int[] bufferLimit;
  private long[] offset;
  
  /**
   * Maps a key to its tuple start: in 8-byte units for double measures, otherwise a byte offset.
   * Once in flash, the value is (position << 4) | buffer number.
   */
  private TIntIntHashMap indexMap;
  private boolean isInFlash;
  
  public ByteBufferWrapper() {
  }
  
  public ByteBufferWrapper( ByteBuffer buffer, TIntIntHashMap indexMap){
	
	this.buffer = new ByteBuffer[1];
	this.bufferLimit = new int[1];
	this.offset = new long[1];
	this.buffer[0] = buffer;
	bufferLimit[0] = buffer.limit();
	this.offset[0] = -1;
    this.indexMap = indexMap;
    this.isInFlash = false;
  }

  public ByteBuffer getMemoryByteBuffer() {
    return buffer[0];
  }
  public TIntIntHashMap getIndexMap() {
    return this.indexMap;
  }
  
  public int getTotalBufferLimit() {
	  int limit = 0;
	  for(int i = 0;i < bufferLimit.length; i++) {
		  limit += bufferLimit[i];
	  }
	  return limit;
  }

  public static ByteBufferWrapper getByteBufferWrapper(List<FlashByteBuffer> buffer, TIntIntHashMap indexMap, int measureCount, boolean isDouble) {
	  // Buffer numbers must fit in 4 bits, so more than 16 buffers are refused.
	  if(buffer.size() > 16) {
		  throw new FlashInternalFragmentationError("flash internally fragmented. buffer size is " + buffer.size());
	  }
	@SuppressWarnings("rawtypes")
	ByteBufferWrapper wrapper = new ByteBufferWrapper();
	ByteBuffer[] newBuffer = new ByteBuffer[buffer.size()];
	int[] newBufferCapacity = new int[buffer.size()];
	long[] offset = new long[buffer.size()];
	for(int i = 0; i < buffer.size(); i++) {
		newBuffer[i] = buffer.get(i).getBuffer();
		newBufferCapacity[i] = buffer.get(i).getBuffer().limit();
		offset[i] = buffer.get(i).getOffset();
	}
    wrapper.buffer = newBuffer;
    wrapper.bufferLimit = newBufferCapacity;
    if(measureCount != 0) {
    	DataStore store = null;
	    if(RubixProperties.CacheDataTobeSaved.getValue().equals("os")) {
	    	store = DataStore.OS;
	    } else {
	    	store = DataStore.HEAP;
	    }
    	// The new map is sized at 1.45 times the entry count with load factor 0.7, and the
    	// CacheDataTobeSaved property chooses its store.
    	wrapper.indexMap = new TIntIntHashMap(store , (int)(indexMap.size() * SIZE_MULTIPLIER), LOAD_FACTOR, -1, -1);
    	TIntIntIterator itr = indexMap.iterator();
    	while(itr.hasNext()) {
    		itr.advance();
    		int key = itr.key();
       		int value = itr.value();
    		if(isDouble) {
        		value = value * 8;
        	}
    		int i;
    		// locate the buffer holding this entry; the buffer number goes into the low 4 bits
    		for(i = 0;;i++) {
    			// Subtracts each buffer's limit until the offset falls inside a buffer. Example
    			// with doubles: stored value 100 is byte 800; limits 512 and 1024 leave 288 in
    			// buffer 1, which is stored as 288/8 = 36 and packed as (36 << 4) | 1 = 577.
    			if(value - newBufferCapacity[i] >= 0 ) {
    				value -= newBufferCapacity[i];
    			} else {
    				if(isDouble) {
           			 value = value / 8;
           		    }
    				value = (value << 4) | (i);
    				wrapper.indexMap.put(key, value);
    				break;
    			}
    		}
    	}
    	 
    } else {
    	// With no measures, the map is kept unchanged.
    	wrapper.indexMap = indexMap;
    }

    wrapper.offset = offset;
    wrapper.isInFlash = true;
    logger.info("ByteBufferWrapper of size " + buffer.size() + " formed successfully!");
    return wrapper;
  }
  
  @SuppressWarnings("unchecked")
  public ByteBufferWrapper getFlashByteBufferWrapper(int measureCount, boolean isDouble) {
	  // Only the first memory buffer is copied; the flash allocator may hand back several buffers
	  // for that size.
	  int size = bufferLimit[0];
	  List<FlashByteBuffer> tempBuffer = FlashAllocationManager.getFlashMemory(size);
	  if(size == 0) {
		  return getByteBufferWrapper(tempBuffer, indexMap, measureCount, isDouble);
	  }
	  int buffStartIndex = 0, buffEndIndex = 0, tempCapacity, currentTupleSize = 0, currentLocation;
	  for(FlashByteBuffer flashBuff : tempBuffer) {
		ByteBuffer buff = flashBuff.getBuffer();
		tempCapacity = buff.capacity();
		currentTupleSize = 0;
		// Grows the region by whole tuples while it fits both this buffer's capacity and the data;
		// the first pass adds 0 and then measures the next tuple. A double tuple is measureCount*8
		// bytes; other tuples are read as a 4-byte length plus that many bytes per measure.
		// Example: with 2 double measures and capacity 40, two tuples (32 bytes) fit, and the
		// third would reach 48, so it moves to the next buffer.
		while(buffEndIndex - buffStartIndex + currentTupleSize <= tempCapacity && buffEndIndex + currentTupleSize <= size){
			buffEndIndex = buffEndIndex + currentTupleSize;
			if(buffEndIndex == size) {
				break;
			}
			if(isDouble) {
				currentTupleSize = measureCount * 8;
 			} else {
 				currentTupleSize = 0;
 				currentLocation = buffEndIndex;
 				for(int i =0;i < measureCount; i++) {
 					int tupleSize = buffer[0].getInt(currentLocation);
 					currentLocation += 4 + tupleSize;
 					currentTupleSize += 4 + tupleSize;
 				}
 			}
		}
		
		// size of this buffer is the difference between start and end index.
		try {
			buff.clear();
			ByteBuffer slicedBuffer = buffer[0].slice(false, buffStartIndex, buffEndIndex);
			buff.put(slicedBuffer);
		} catch (Throwable e) {
			freeFlashBuffers(tempBuffer);
			throw new FlashWriteError("Error while writing to the flash");
		}
		buff.clear();
		// The limit marks how much of this flash buffer holds data, and getByteBufferWrapper
		// records it as that buffer's length.
		buff.limit(buffEndIndex - buffStartIndex);
		buffStartIndex = buffEndIndex;
	  }
	  
	  // copy whatever did not fit into an extra flash buffer
	  if(size - buffEndIndex > 0) {
		try {
			// Cutting at tuple boundaries can leave bytes over, and they go into one extra buffer.
			// An OutOfMemoryError from this allocation frees every flash buffer taken so far and
			// is then rethrown.
			FlashByteBuffer spill = FlashAllocationManager.getSingleFlashMemory(size-buffEndIndex);
			ByteBuffer spillBuff = spill.getBuffer();
			try {
				spillBuff.clear();
				ByteBuffer slicedBuffer = buffer[0].slice(false, buffEndIndex, size);
				spillBuff.put(slicedBuffer);
			} catch (Throwable e) {
				FlashAllocationManager.free(spillBuff.capacity(), spill.getOffset());
				freeFlashBuffers(tempBuffer);
				throw new FlashWriteError("Error while writing to the flash");
			}
		  	spillBuff.clear();
		  	spillBuff.limit(size - buffEndIndex);
		  	tempBuffer.add(spill);
		} catch(OutOfMemoryError error) {
			for(FlashByteBuffer buff : tempBuffer) {
				FlashAllocationManager.free(buff.getBuffer().capacity(), buff.getOffset());
			}
			throw error;
		}
	  }

	  // With too many buffers the positions cannot be packed, so the flash space is given back
	  // before the error propagates.
	  try {
		  return getByteBufferWrapper(tempBuffer, indexMap, measureCount, isDouble);
	  } catch(FlashInternalFragmentationError error) {
		  freeFlashBuffers(tempBuffer);
		  throw error;
	  }
  }

  private static void freeFlashBuffers(List<FlashByteBuffer> buffers) {
	  for(FlashByteBuffer buff : buffers) {
		  FlashAllocationManager.free(buff.getBuffer().capacity(), buff.getOffset());
	  }
  }
  
	@SuppressWarnings("unchecked")
	public N get(Object key, boolean isDouble, int measureCount) {
		// A negative value from the map is treated as an absent key.
		int index = indexMap.get((Integer) key);
		if (index < 0)
			return null;
		N values = null;
		int i = 0;
		// Flash entries are unpacked: the low 4 bits pick the buffer and the rest is the position,
		// so 577 gives buffer 1, position 36.
		if (isInFlash) {
			i = index & (15);
			index = index >> 4;
		}

		if (!isDouble) {
			int size;

			// A non-double tuple comes back as an array with one slice per measure, each taken
			// just after its 4-byte length.
			ByteBuffer[] tempValue = new ByteBuffer[measureCount];

			int currentLocation = index;
			for (int j = 0; j < measureCount; j++) {
				size = buffer[i].getInt(currentLocation);
				currentLocation += 4;
				tempValue[j] = buffer[i].slice(true, currentLocation, currentLocation + size);
				if(offset[i] != -1) {
					// read the value from the flash so that read errors surface here
					try {
						byte[] temp = new byte[size];
						tempValue[j].get(temp, 0, size);
					} catch (Throwable t) {
						logger.error("Error while reading from the flash " + t);
						// Flash is disabled on a separate thread, and the caller gets a
						// FlashReadError at once.
						Thread flashRemovalThread = new Thread() {
									public void run() {
										RubixCacheFactory.disableFlash();
									}
								};
						flashRemovalThread.start();
						throw new FlashReadError("Error while reading from the flash");
				   }
				}
				currentLocation += size;
			}
			values = (N) tempValue;
			return values;
		}
		// A double tuple comes back as one slice of measureCount*8 bytes starting at position*8.
		index = index * 8;
		ByteBuffer buf = buffer[i].slice(true, index, index + measureCount* 8);
		if (offset[i] != -1) {
			// read the values from the flash so that read errors surface here
			try {
				for (int j = 0; j < measureCount; j++) {
					buf.getDouble(j * 8);
				}
			} catch (Throwable t) {
				logger.error("Error while reading from the flash " + t);
				Thread flashRemovalThread = new Thread() {
							public void run() {
								RubixCacheFactory.disableFlash();
							}
						};
				flashRemovalThread.start();
				throw new FlashReadError("Error while reading from the flash");
			}
		}

		values = (N) buf;
		return values;
	}
  
  public boolean isInFlash() {
	  return isInFlash;
  }
  
  /**
   * Gives back each flash region by its capacity and offset, then, if the first buffer is direct,
   * releases direct memory for every buffer. Fields are cleared only when some buffer was in
   * flash, so a memory-only wrapper keeps its references.
   */
  public void free() {
	boolean isFlash = false;
	for(int i = 0;i<offset.length;i++) {
		if(offset[i] != -1) {
			FlashAllocationManager.free(buffer[i].capacity(), offset[i]);
			isFlash = true;
		}
	}
    if(buffer[0].getJavaByteBuffer().isDirect()) {
    	for(int i = 0;i<buffer.length;i++){
    		Utility.freeDirectBuffer((DirectBuffer)buffer[i].getJavaByteBuffer());
    		Cleaner cleaner = ((DirectBuffer)buffer[i].getJavaByteBuffer()).cleaner();
    		if(cleaner != null)
    			cleaner.clean();
    	
    	}
    }
    if(isFlash) {

	    buffer = null;
	    bufferLimit = null;
	    offset = null;
	    indexMap = null;
    }
  }
}
