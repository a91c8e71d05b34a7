/*
 * Read-only Map from int keys to measure values, stored compactly as one byte buffer plus an
 * int-to-int index map of each key's position in it. The constructor packs either double arrays or
 * ByteBuffer arrays into the buffer, and get and CacheObjectEntry decode them through
 * ByteBufferWrapper. writeExternal and readExternal move the index and the raw bytes through one
 * length-prefixed block. Mutating Map methods throw UnsupportedOperationException; the only
 * removal path is the iterators of keySet and entrySet.
 */
package com.welmerix.rubix.disk;

import com.welmerix.jnitest.NativeBufferUtil;
import com.welmerix.rubix.cache.DataStore;
import com.welmerix.rubix.cds.ByteBuffer;
import com.welmerix.rubix.cds.ByteBufferWrapper;
import com.welmerix.rubix.configuration.RubixProperties;
import com.welmerix.rubix.store.TIntIntHashMap;

import gnu.trove.iterator.TIntIntIterator;
import gnu.trove.iterator.TIntIterator;

import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <code>MemoryCompactCacheObject</code> class is internal class which holds actual data 
 * of the form {@code Map<Integer, N>}. Basically it implements {@code Map<Integer, N>} 
 * functionality in a compact form, backed by a single buffer and an index map.
 */

public class MemoryCompactCacheObject<N, M> extends AbstractMap<Integer, N> implements Externalizable {

	/**
	 * Load factor for the index maps built here; the empty deserialized map uses 1.0 instead.
	 */
	private static final float LOAD_FACTOR = 0.7f;
	private static Logger logger = LoggerFactory.getLogger(MemoryCompactCacheObject.class);
	private static final long serialVersionUID = -7693605738544486498L;
	
	/**
	 * Package-visible so CacheObjectEntry can decode values with the same isDouble and
	 * measureCount.
	 */
	ByteBufferWrapper<N> data;
	/**
	 * Number of doubles per key when isDouble; it is also passed to the wrapper for decoding.
	 */
	int measureCount;
	boolean isDouble;
	/**
	 * Estimated footprint: buffer bytes plus the index map estimate; after a move to flash, only
	 * the index part remains.
	 */
	private long sizeInBytes;
	/**
	 * Capacity of the value buffer in bytes, as last computed by getMemoryFootPrint.
	 */
	private long dataSize;
	
	public ByteBuffer getValues() {
		return data.getMemoryByteBuffer();
	}
	
	public long getMemoryCompactCacheObjectSize() {
		return sizeInBytes;
	}
	
	public long getDataSize() {
		return dataSize;
	}
	
	/**
	 * Gives the total buffer limit of the underlying data.
	 * 
	 * @return Size of the buffer
	 */
	public int getBufferLimit() {
		return data.getTotalBufferLimit();
	}
	
	/**
	 * Default constructor *should* not be used directly by user code.
	 */
	public MemoryCompactCacheObject() {
	}
	
	/**
	 * Constructs <code>MemoryCompactCacheObject</code> from the <code>Map</code> and 
	 * some information about the structure of the underlying data object.
	 * 
	 * @param map 			underlying map
	 * @param measureCount	no of measures in the object
	 * @param isDouble		whether the underlying object is {@code double[]} or {@code ByteBuffer[]}
	 * @param store			the data store for backing this object
	 */
	public MemoryCompactCacheObject(Map<Integer, M> map, int measureCount, boolean isDouble, DataStore store) {
		this.measureCount = measureCount;
		this.isDouble = isDouble;
		
		ByteBuffer values = null;
		TIntIntHashMap indexMap = new TIntIntHashMap(store, map.size(), LOAD_FACTOR, -1, -1);
		int i = 0;
		
		if(isDouble) {
			// All doubles fit in a fixed-size buffer, e.g. 3 keys with 2 measures need 3*2*8 = 48
			// bytes.
			values = getByteBuffer(map.size() * measureCount * 8, store);
		}
		
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		for(Map.Entry<Integer, M> entry : map.entrySet()) {
			// For doubles, the stored index counts doubles, not bytes: with 2 measures, keys get
			// 0, 2, 4 in iteration order. For buffers, it is the byte offset of the key's first
			// length prefix.
			indexMap.put(entry.getKey(), i);
			if(isDouble) {
				for(int j = 0; j < measureCount; j++) {
					// Byte offset 8*(i+j) places measure j of this key right after the previous
					// key's measures.
					values.putDouble(8*(i + j), ((double[])entry.getValue())[j]);
				}
				i += measureCount;
			} else {
				ByteBuffer[] value = (ByteBuffer[]) entry.getValue();
				for(int j = 0; j < value.length; j++) {
					// Copies capacity bytes, starting at each buffer's current position, which
					// moves that position forward.
					byte[] bytes = new byte[value[j].capacity()]; 
					value[j].get(bytes, 0, bytes.length);
					try {
						// Each buffer is framed as a 4-byte big-endian length followed by its
						// bytes, so buffers of 3 and 5 bytes take 7 + 9 = 16 bytes and the next
						// key's offset grows by 16.
						stream.write(intToByteArray(bytes.length));
						stream.write(bytes);
						i += bytes.length + 4;
					} catch (IOException e) {
						//should never happen
						throw new IllegalStateException();
					}
				}
			}
		}
		
		// Buffer entries vary in size, so the store buffer is sized only after all bytes are
		// collected.
		if(!isDouble) {
			byte[] byteArray = stream.toByteArray();
			values = getByteBuffer(byteArray.length, store);
			values.put(byteArray);
		}
		data = new ByteBufferWrapper<N>(values, indexMap);
		// Must run after data is set, because the footprint reads its buffer and index capacities.
		getMemoryFootPrint();
	}
	
	/**
	 * Counts the buffer capacity, 8 bytes per index slot for key and value, and one more byte per
	 * slot plus one; e.g. 100 buffer bytes and 10 slots give 100 + 80 + 11 = 191.
	 */
	private void getMemoryFootPrint() {
		dataSize = data.getMemoryByteBuffer().capacity();
		sizeInBytes = dataSize;
		sizeInBytes += (long) (data.getIndexMap().capacity() * 4*2);
		sizeInBytes += (long) (data.getIndexMap().capacity() + 1);
	}

	/**
	 * Big-endian encoding, e.g. 258 gives {0, 0, 1, 2}; this is the format of the length prefixes
	 * in the buffer.
	 */
	public static final byte[] intToByteArray(int value) {
	        return new byte[] {
	                (byte)(value >>> 24),
	                (byte)(value >>> 16),
	                (byte)(value >>> 8),
	                (byte)value};
	}
	
	/**
	 * Writes isDouble, then the block size (0 and nothing more for an empty map), then
	 * measureCount and one block holding the entry count, each key and index pair, and the raw
	 * buffer bytes. readExternal reads the same fields in the same order.
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeBoolean(isDouble);
		
		int size = data.getIndexMap().size();
		
		if(size == 0) {
			out.writeInt(0);
			return;
		}
		
		// Two ints per entry: size*2 << 2 is size*8 bytes, so 3 entries with a 48-byte buffer give
		// 8 + 24 + 48 plus the array offset.
		int bufferSize = 8 + (size*2 << 2) + data.getMemoryByteBuffer().capacity() + (int) UnsafeMemory.byteArrayOffset;
		UnsafeMemory buffer = new UnsafeMemory(new byte[bufferSize]);
		out.writeInt(bufferSize);
		out.writeInt(measureCount);
		
		buffer.putInt(data.getIndexMap().size());
		
		TIntIntIterator iterator = data.getIndexMap().iterator();
		while(iterator.hasNext()) {
			iterator.advance();
			buffer.putInt(iterator.key());
			buffer.putInt(iterator.value());
		}
		
		byte[] bytes = new byte[data.getMemoryByteBuffer().capacity()];
		data.getMemoryByteBuffer().asReadOnlyBuffer().clear().get(bytes, 0, bytes.length);
		buffer.putByteArray(bytes);
		out.write(buffer.getBuffer());
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		
		//TODO - Hack. Need to fix this
		DataStore store = null;
		
		// The target store comes from the CacheDataTobeSaved property: "os" selects OS, and any
		// other value selects HEAP.
		if(RubixProperties.CacheDataTobeSaved.getValue().equals("os")) 
			store = DataStore.OS;
		else 
			store = DataStore.HEAP;
		
		isDouble = in.readBoolean();
		int sizeBuffer = in.readInt();
		
		// An empty stream builds an empty heap-wrapped buffer whatever store was chosen;
		// measureCount is not read and keeps its current value.
		if(sizeBuffer == 0) {
			TIntIntHashMap indexMap = new TIntIntHashMap(store, 0, 1.0f, -1, -1);
			
			ByteBuffer value = ByteBuffer.wrap(new byte[0]);
			
			data = new ByteBufferWrapper<N>(value, indexMap);
			getMemoryFootPrint();
			return;
		}
		measureCount = in.readInt();
				
		Map<Integer, M> map = new HashMap<Integer, M>();
		UnsafeMemory buffer = new UnsafeMemory(new byte[sizeBuffer]);
		// sizeBuffer is the value writeExternal wrote, so the whole block is read with one
		// readFully.
		in.readFully(buffer.getBuffer());
		
		int mapSize = buffer.getInt();
		TIntIntHashMap indexMap = new TIntIntHashMap(store, mapSize, LOAD_FACTOR, -1, -1);
		for(int i = 0; i < mapSize; i++) {
			// The first int becomes the key and the second the index, matching the order in which
			// the pairs were written.
			indexMap.put(buffer.getInt(), buffer.getInt());
		}
		
		byte[] byteArray = buffer.getByteArray();
		ByteBuffer value = getByteBuffer(byteArray.length, store);
		value.put(byteArray);
		data = new ByteBufferWrapper<N>(value, indexMap);
		getMemoryFootPrint();
	}

	/**
	 * Allocates size bytes on the Java heap, in direct memory, or through the native flash
	 * allocator; any other store throws.
	 */
	public ByteBuffer getByteBuffer(int size, DataStore store) {
		if (store == DataStore.HEAP) {
			return new ByteBuffer(java.nio.ByteBuffer.allocate(size));
		} else if (store == DataStore.OS) {
			return new ByteBuffer(java.nio.ByteBuffer.allocateDirect(size));
		} else if (store == DataStore.FLASH) {
			return new ByteBuffer(NativeBufferUtil.getNativeByteBuffer(size));
		} else {
			throw new IllegalArgumentException("Writing to store : " + store + " is not supported");
		}
	}
	
	public void free() {
		data.free();
	}

	/**
	 * Only FLASH is accepted: the wrapper is replaced by its flash copy and the buffer size is
	 * taken out of the footprint, while dataSize keeps the old value.
	 */
	public boolean moveDataStore(DataStore store) {
		if(store == DataStore.FLASH) {
			data = data.getFlashByteBufferWrapper(measureCount, isDouble);
			sizeInBytes -= dataSize;
			return true;
		}
		throw new IllegalArgumentException("Moving to store : " + store + " is not supported");
		
	}	
	
	@Override
	public int size() {
		return data.getIndexMap().size();
	}

	@Override
	public boolean isEmpty() {
		return data.getIndexMap().isEmpty();
	}

	@Override
	public boolean containsKey(Object key) {
		// A non-Integer key throws ClassCastException instead of returning false.
		return data.getIndexMap().containsKey((Integer) key);
	}

	@Override
	public boolean containsValue(Object value) {
		throw new UnsupportedOperationException("Method not supported");
	}

	@Override
	public void clear() {
		throw new UnsupportedOperationException("Method not supported");
	}

	@SuppressWarnings("unchecked")
	@Override
	public N get(Object key) {
		return (N) data.get(key, isDouble, measureCount);		
	}

	@Override
	public N put(Integer key, N value) {
		throw new UnsupportedOperationException("Method not supported");
	}
	
	/**
	 * Lazily created view of the keys, see {@link #keySet()}.
	 */
	transient volatile Set<Integer> keySet = null;

	/**
	 * Returns a view of the keys contained in this map. The set is backed by the
	 * map, so changes to the map are reflected in the set. Removal through
	 * <code>Iterator.remove</code> removes the corresponding mapping from the map.
	 * It does not support the <code>add</code> or <code>addAll</code> operations.
	 */
	@Override
	public Set<Integer> keySet() {
		// Built once and reused; each call on it reads the index map as it is at that moment.
		if (keySet == null) {
			keySet = new AbstractSet<Integer>() {
				public Iterator<Integer> iterator() {
					return new Iterator<Integer>() {
						private TIntIterator i = data.getIndexMap().keySet().iterator();

						public boolean hasNext() {
							return i.hasNext();
						}

						public Integer next() {
							return i.next();
						}

						public void remove() {
							i.remove();
						}
					};
				}

				public int size() {
					return data.getIndexMap().size();
				}

				public boolean contains(Object k) {
					return data.getIndexMap().containsKey((Integer)k);
				}
			};
		}
		return keySet;
	}

	@Override
	public Collection<N> values() {
		throw new UnsupportedOperationException("Method not supported");
	}

	transient private Set<java.util.Map.Entry<Integer, N>> entrySet = null;
	
	@Override
	public Set<java.util.Map.Entry<Integer, N>> entrySet() {
		if (entrySet == null) {
			entrySet = new AbstractSet<java.util.Map.Entry<Integer, N>>() {
				public Iterator<java.util.Map.Entry<Integer, N>> iterator() {
					return new Iterator<java.util.Map.Entry<Integer, N>>() {
						private TIntIntIterator i = data.getIndexMap().iterator();

						public boolean hasNext() {
							return i.hasNext();
						}

						// Each call advances the index iterator and returns a new entry; the value
						// is decoded later, on getValue.
						public java.util.Map.Entry<Integer, N> next() {
							i.advance();
							int key = i.key();
							return new CacheObjectEntry<N, M>(MemoryCompactCacheObject.this, key);
						}

						public void remove() {
							i.remove();
						}
					};
				}

				public int size() {
					return data.getIndexMap().size();
				}

				// Checks keys only, so passing a Map.Entry makes the Integer cast throw
				// ClassCastException.
				public boolean contains(Object k) {
					return data.getIndexMap().containsKey((Integer)k);
				}
			};
		}
		return entrySet;
	}

	@Override
	public N remove(Object key) {
		throw new UnsupportedOperationException("Method not supported");	
	}
	
	@Override
	public void putAll(java.util.Map<? extends Integer, ? extends N> m) {
		throw new UnsupportedOperationException("Method not supported");	
	}
	
	public boolean isInFlash() {
		return data.isInFlash();
	}

	/**
	 * Builds a new object holding only those tuple ids that exist in this one; the lists in the
	 * map are ignored. In double mode, each stored value is read as measureCount doubles at byte
	 * offsets 0, 8, 16 and so on, and turned back into a double array for the constructor; other
	 * values are passed through. The copy is allocated in the store chosen from
	 * CacheDataTobeSaved.
	 */
	public MemoryCompactCacheObject<N, M> getFilteredObject(Map<Integer, ArrayList<Integer>> tuples) {
		Map<Integer, M> map = new HashMap<Integer, M>();
		for(Integer tupleId : tuples.keySet())
		{
			M value = (M) get(tupleId);
			if (value == null)
				continue;
			if(isDouble) {
				double[] arr = new double[measureCount];
				ByteBuffer buf = (ByteBuffer) value;
				for (int i = 0; i < measureCount; i++) {
					arr[i] = buf.getDouble(i * 8);
				}
				map.put(tupleId, (M) arr);
			} else {
				map.put(tupleId, value);
			}
		}
		
		//TODO - Hack. Need to fix this
		DataStore store = null;
		
		if(RubixProperties.CacheDataTobeSaved.getValue().equals("os")) 
			store = DataStore.OS;
		else 
			store = DataStore.HEAP;
		
		return new MemoryCompactCacheObject<N, M>(map, measureCount, isDouble, store);
	}
}
