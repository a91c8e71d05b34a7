/*
 * Manages a mapped flash region as a pool of free chunks, handing out page-rounded pieces and
 * merging them back on release. afterPropertiesSet maps the region through the native helper and
 * seeds the free lists. getFlashMemory and getSingleFlashMemory round a request up to whole pages,
 * getOffsetLength carves chunks out of the free lists, and free returns ranges and merges
 * neighbours. All allocator state is static, so every instance shares one pool, and
 * afterPropertiesSet must succeed before any allocation.
 */
package com.welmerix.rubix.cache.flash;

import com.welmerix.rubix.cache.RubixCacheFactory;
import com.welmerix.rubix.cds.ByteBuffer;
import com.welmerix.rubix.cds.FlashByteBuffer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.SortedMap;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

public class FlashAllocationManager implements InitializingBean {

	private static Logger logger = LoggerFactory.getLogger(FlashAllocationManager.class);
	private static long size;
	private static int pageSize;
	/**
	 * Upper bound on any free chunk: seeding splits the region into chunks of this size, and free
	 * never merges neighbours past it.
	 */
	private static int MAX_BLOCK_SIZE = 64 * 1024 * 1024;
	/**
	 * Free chunks grouped by length, longest first; each list holds the start offsets of chunks of
	 * that length.
	 */
	private static SortedMap<Integer, List<Long>> freeMap;
	/**
	 * Start offset of each free chunk mapped to its length, so free can find a free neighbour that
	 * begins right after a released range.
	 */
	private static Map<Long, Integer> startOffsetMap;
	/**
	 * Last byte offset of each free chunk mapped to its length, so free can find a free neighbour
	 * that ends just before a released range.
	 */
	private static Map<Long, Integer> endOffsetMap;
	/**
	 * Shared result for zero-length requests; its offset is set to -1, which free returns early
	 * on.
	 */
	private static List<FlashByteBuffer> zeroBuffer;
	/**
	 * Static but set by the constructor, so the helper of the last constructed instance serves all
	 * allocations.
	 */
	static INativeHelper nativeHelper;
	private String instanceId;
	
	public FlashAllocationManager(INativeHelper helper, String instanceId) {
		nativeHelper = helper;
		this.instanceId = instanceId;
	}

	public void afterPropertiesSet() throws Exception {

		try {

			nativeHelper.init();
			// When mapping fails the cache is told not to use flash and the free maps stay unset.
			boolean useFlash = nativeHelper.mmapFlash(instanceId);
			if (!useFlash) {
				RubixCacheFactory.setUseFlash(false);
				return;
			}
			// Get the flash size using native helper
			size = nativeHelper.getFlashSize();
			// Get the page size using the native helper
			// Flash memory is available in page size blocks
			pageSize = nativeHelper.getPageSize();

			// Initialize global free map, largest chunk size first.
			freeMap = new TreeMap<Integer, List<Long>>(
					Collections.reverseOrder());
			startOffsetMap = new HashMap<Long, Integer>();
			endOffsetMap = new HashMap<Long, Integer>();

			// Default initialization. Max block size is 64 mb, so create as many
			// chunks as possible.
			long tempSize = size;
			List<Long> initList = new LinkedList<Long>();
			// Chunks are carved from the top of the region downwards: a 150 MB region gives 64 MB
			// chunks at 86 MB and 22 MB, leaving 22 MB for offset 0.
			while (tempSize - MAX_BLOCK_SIZE >= 0) {
				initList.add(tempSize - MAX_BLOCK_SIZE);
				startOffsetMap.put(tempSize - MAX_BLOCK_SIZE, MAX_BLOCK_SIZE);
				endOffsetMap.put(tempSize - 1, MAX_BLOCK_SIZE);
				tempSize -= MAX_BLOCK_SIZE;
			}
			if (initList.size() > 0) {
				freeMap.put(MAX_BLOCK_SIZE, initList);
			}
			// The leftover chunk whose size is less than 64 mb.
			if (tempSize > 0) {
				initList = new LinkedList<Long>();
				initList.add(0l);
				freeMap.put((int) tempSize, initList);
				startOffsetMap.put(0l, (int) tempSize);
				endOffsetMap.put(tempSize - 1, (int) tempSize);
			}
			
			/*
			 * Offset -1 denotes null value in flash
			 */
			zeroBuffer = getFlashMemory(pageSize);
			zeroBuffer.get(0).setOffset(-1);
			RubixCacheFactory.setUseFlash(true);
		} catch (Throwable e) {
			logger.error("Error in mapping the flash : ", e);
			RubixCacheFactory.setUseFlash(false);
		}
	}

	/**
	 * Returns possibly several buffers that together cover the request, one per chunk taken from
	 * the pool.
	 */
	public static List<FlashByteBuffer> getFlashMemory(int size) {

		if(size == 0) {
			return zeroBuffer;
		}
		
		List<FlashByteBuffer> buffer = new ArrayList<FlashByteBuffer>();
		// Size should be a multiple of page size.
		if (size % pageSize != 0) {
			// Rounds up to whole pages: 5000 bytes with 4096-byte pages becomes 8192.
			size = size + (pageSize - size % pageSize);
		}
		List<Tuple> flashTuples = getOffsetLength(size);
		for (Tuple tup : flashTuples) {
			buffer.add(new FlashByteBuffer(tup.getOffset(), new ByteBuffer(nativeHelper
					.allocateByteBuffer(tup.getOffset(), tup.getLength()))));
		}
		return buffer;
	}

	/**
	 * Like getFlashMemory but needs one contiguous chunk; if the pool can only serve the request
	 * in pieces, they are returned and FlashInternalFragmentationError is thrown.
	 */
	public static FlashByteBuffer getSingleFlashMemory(int size) {

		if(size == 0) {
			return zeroBuffer.get(0);
		}
		
		if (size % pageSize != 0) {
			size = size + (pageSize - size % pageSize);
		}
		List<Tuple> flashTuples = getOffsetLength(size);
		if (flashTuples.size() > 1) {
			for (Tuple tup : flashTuples) {
				free(tup.getLength(), tup.getOffset());
			}
			throw new FlashInternalFragmentationError("flash internally fragmented");
		}
		Tuple tup = flashTuples.get(0);
		return new FlashByteBuffer(tup.getOffset(), new ByteBuffer(nativeHelper.allocateByteBuffer(
				tup.getOffset(), tup.getLength())));
	}

	public synchronized static void free(int length, long offset) {

		if(offset == -1) {
			return;
		}
		
		// A range starting where a free chunk already starts is treated as a double free and
		// ignored.
		if (startOffsetMap.containsKey(offset)) {
			logger.error("Trying to free offset {} from flash, but it is already free", offset);
			return;
		}

		if (length <= 0) {
			return;
		}

		Integer endLength = endOffsetMap.get(offset - 1);
		// A neighbour is dropped when merging would exceed MAX_BLOCK_SIZE; the subtraction form
		// keeps the comparison within int.
		if (endLength != null && (MAX_BLOCK_SIZE - length < endLength)) {
			endLength = null;
		}

		Integer startLength = startOffsetMap.get(offset + length);
		if (startLength != null && (MAX_BLOCK_SIZE - length < startLength)) {
			startLength = null;
		}

		// When both neighbours fit alone but not together, only the preceding one is merged.
		if (startLength != null && endLength != null) {
			Long sum = (long) startLength + (long) endLength + length;
			if (sum > MAX_BLOCK_SIZE) {
				startLength = null;
			}
		}

		if (endLength == null && startLength == null) {
			// Add in freemap and start end addr
			List<Long> newList = freeMap.get(length);
			if (newList == null) {
				newList = new ArrayList<Long>();
				freeMap.put(length, newList);
			}
			newList.add(offset);
			startOffsetMap.put(offset, length);
			endOffsetMap.put(offset + length - 1, length);
			return;
		}

		// Merge with the preceding chunk: for a free chunk [0, 8192) and 4096 bytes released at
		// 8192, key 8191 in endOffsetMap yields 8192, giving one 12288-byte chunk at 0.
		if (startLength == null) {

			Long endLengthOffset = offset - endLength;
			List<Long> offsetList = freeMap.get(endLength);
			// The argument is a Long, so remove(Object) drops the offset value rather than an
			// index.
			offsetList.remove(endLengthOffset);
			if (offsetList.size() == 0) {
				freeMap.remove(endLength);
			}
			startOffsetMap.remove(endLengthOffset);
			endOffsetMap.remove(endLengthOffset + endLength - 1);

			Integer combinedLength = length + endLength;
			List<Long> newList = freeMap.get(combinedLength);
			if (newList == null) {
				newList = new ArrayList<Long>();
				freeMap.put(combinedLength, newList);
			}
			newList.add(endLengthOffset);
			startOffsetMap.put(endLengthOffset, combinedLength);
			endOffsetMap.put(endLengthOffset + combinedLength - 1, combinedLength);
			return;
		}

		// Merge with the following chunk; the released offset stays the start.
		if (endLength == null) {

			Long startLengthOffset = offset + length;
			List<Long> offsetList = freeMap.get(startLength);
			offsetList.remove(startLengthOffset);
			if (offsetList.size() == 0) {
				freeMap.remove(startLength);
			}
			startOffsetMap.remove(startLengthOffset);
			endOffsetMap.remove(startLengthOffset + startLength - 1);

			Integer combinedLength = length + startLength;
			List<Long> newList = freeMap.get(combinedLength);
			if (newList == null) {
				newList = new ArrayList<Long>();
				freeMap.put(combinedLength, newList);
			}
			newList.add(offset);
			startOffsetMap.put(offset, combinedLength);
			endOffsetMap.put(offset + combinedLength - 1, combinedLength);
			return;
		}

		// Merge startblock, endblock and inbetween
		Long endLengthOffset = offset - endLength;
		List<Long> offsetList = freeMap.get(endLength);
		offsetList.remove(endLengthOffset);
		if (offsetList.size() == 0) {
			freeMap.remove(endLength);
		}
		startOffsetMap.remove(endLengthOffset);
		endOffsetMap.remove(endLengthOffset + endLength - 1);

		Long startLengthOffset = offset + length;
		offsetList = freeMap.get(startLength);
		offsetList.remove(startLengthOffset);
		if (offsetList.size() == 0) {
			freeMap.remove(startLength);
		}
		startOffsetMap.remove(startLengthOffset);
		endOffsetMap.remove(startLengthOffset + startLength - 1);

		Integer combinedLength = length + endLength + startLength;
		List<Long> newList = freeMap.get(combinedLength);
		if (newList == null) {
			newList = new ArrayList<Long>();
			freeMap.put(combinedLength, newList);
		}
		newList.add(endLengthOffset);
		startOffsetMap.put(endLengthOffset, combinedLength);
		endOffsetMap.put(endLengthOffset + combinedLength - 1, combinedLength);
		return;
	}

	// We need to allocate flash in pagesize blocks.

	public synchronized static List<Tuple> getOffsetLength(int size) {

		// Returns the (length, offset) pieces taken to cover size bytes; fails with
		// FlashOutOfSpaceError when total free space is too small.
		if (size > getFreeSpace()) {
			throw new FlashOutOfSpaceError("Flash out of space");
		}
		List<Tuple> result = new ArrayList<Tuple>();

		// Request is larger than the biggest free chunk, so gather several chunks.
		if (size > freeMap.firstKey()) {

			// Emptied lengths are removed after the loop, since removing from freeMap while
			// iterating its entry set would break the iteration.
			List<Integer> removedKey = new ArrayList<Integer>();
			int addedKey = -1;
			Long addedOffset = -1L;

			for (Entry<Integer, List<Long>> entry : freeMap.entrySet()) {

				int currentSize = entry.getKey();
				List<Long> tempOffsetList = entry.getValue();
				// Whole group fits, so every chunk of this length is taken; the long product
				// avoids int overflow, as forty 64 MB chunks exceed the int range.
				if (size - (long) currentSize * (long) tempOffsetList.size() >= 0) {
					for (Long tempOffset : tempOffsetList) {
						Tuple tempTup = new Tuple(currentSize, tempOffset);
						result.add(tempTup);
						startOffsetMap.remove(tempOffset);
						endOffsetMap.remove(tempOffset + currentSize - 1);
					}
					size = size - currentSize * tempOffsetList.size();
					removedKey.add(currentSize);
					if (size == 0) {
						break;
					}
				} else {
					// Group exceeds what remains: whole chunks come from its head, then one more
					// is split. For 150 MB against three 64 MB chunks, two go whole and the third
					// gives 22 MB, its other 42 MB returned through free.
					int numPage = size / currentSize;
					size = size - numPage * currentSize;

					while (numPage > 0) {
						result.add(new Tuple(currentSize, tempOffsetList.get(0)));
						startOffsetMap.remove(tempOffsetList.get(0));
						endOffsetMap.remove(tempOffsetList.get(0) + currentSize - 1);
						tempOffsetList.remove(0);
						numPage--;
					}
					if (size > 0) {
						Long offset = tempOffsetList.get(0);
						tempOffsetList.remove(0);
						startOffsetMap.remove(offset);
						endOffsetMap.remove(offset + currentSize - 1);
						if (tempOffsetList.size() == 0) {
							removedKey.add(currentSize);
						}
						result.add(new Tuple(size, offset));
						addedKey = currentSize - size;
						addedOffset = offset + size;
						size = 0;
					}
					break;
				}
			}
			for (Integer removedLength : removedKey) {
				freeMap.remove(removedLength);
			}
			// The unused tail goes back only after emptied keys are removed, so free sees
			// consistent maps.
			if (addedKey > 0) {
				free(addedKey, addedOffset);
			}
		} else {
			// Take the smallest free chunk that fits and give back the remainder.
			SortedMap<Integer, List<Long>> candidates = freeMap.headMap(size - 1);
			Integer length = candidates.lastKey();
			List<Long> list = freeMap.get(length);
			long offset = list.get(0);
			Tuple tup = new Tuple(size, offset);
			list.remove(0);
			startOffsetMap.remove(offset);
			endOffsetMap.remove(offset + length - 1);
			if (list.size() == 0) {
				freeMap.remove(length);
			}
			length = length - size;
			offset = offset + size;
			size = 0;
			if (length > 0) {
				free(length, offset);
			}
			result.add(tup);

		}
		// Rollback: pieces already taken are returned before the error.
		if (size > 0) {
			for (Tuple tup : result) {
				free(tup.getLength(), tup.getOffset());
			}
			throw new FlashOutOfSpaceError("Flash out of space");
		}

		return result;
	}

	/**
	 * Pairs a piece's length with its start offset in flash.
	 */
	private static class Tuple {

		int length;
		long offset;

		public Tuple(int length, long offset) {
			this.length = length;
			this.offset = offset;
		}

		public int getLength() {
			return length;
		}

		public long getOffset() {
			return offset;
		}

		@Override
		public String toString() {
			return offset + "    " + length;
		}
	}
	
	/**
	 * Sums length times count over all free lists; the long cast keeps the product from
	 * overflowing.
	 */
	public final static synchronized long getFreeSpace() {
		long freeSize = 0L;
		Iterator<Entry<Integer, List<Long>>> freeSpacesItr = freeMap.entrySet().iterator();
		while(freeSpacesItr.hasNext()) {
			Entry<Integer, List<Long>> entry = freeSpacesItr.next();
			freeSize+=(long)entry.getKey()*entry.getValue().size();
		}
		return freeSize;
	}
	
	/**
	 * Total mapped flash size read at startup, not the free amount.
	 */
	public final static synchronized long getMaxSpace() {
		return size;
	}
}
