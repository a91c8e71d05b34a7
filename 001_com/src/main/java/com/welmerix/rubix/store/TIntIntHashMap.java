/*
 * Maps int keys to int values in three parallel ByteBuffers. These are TPrimitiveHash's one-byte
 * slot states plus this class's keys and values, with slot i's key and value at byte offset i*4.
 * Lookups and inserts walk the same probe chain: start at hash % capacity, then step back by 1 +
 * hash % (capacity - 2) with wrap-around until a FREE slot or a full cycle. put goes through
 * insertKey and then the base class's postInsertHook. rehash rebuilds all three buffers from the
 * FULL slots. The iterators walk slots from the top down and fail on a size change they did not
 * make.
 */
package com.welmerix.rubix.store;

import com.welmerix.rubix.cache.DataStore;
import com.welmerix.rubix.util.Utility;

import gnu.trove.impl.HashFunctions;
import gnu.trove.iterator.TIntIntIterator;
import gnu.trove.iterator.TIntIterator;

import java.nio.ByteBuffer;
import java.util.ConcurrentModificationException;
import java.util.NoSuchElementException;

import sun.nio.ch.DirectBuffer;

/**
 * Open-addressing int to int map (double hashing, as Trove's) whose keys and values, like the
 * slot states of TPrimitiveHash, live in ByteBuffers obtained from the DataStore.
 */
public class TIntIntHashMap extends TPrimitiveHash {
	static final long serialVersionUID = 1L;

	/** the keys, 4 bytes a slot */
	protected transient ByteBuffer _set;
	/** the values, 4 bytes a slot */
	protected transient ByteBuffer _values;

	/**
	 * Written into a removed slot's key; lookups compare keys only in FULL slots, so this key can
	 * still be stored like any other.
	 */
	protected int no_entry_key;
	/**
	 * Returned by get for an absent key, so get cannot tell an absent key from one stored with
	 * this value; containsKey can.
	 */
	protected int no_entry_value;

	/** set by insertKey when the key takes a FREE (never used) slot */
	private transient boolean consumeFreeSlot;

	public TIntIntHashMap(DataStore store, int initialCapacity, float loadFactor, int noEntryKey, int noEntryValue) {
		super(store, initialCapacity, loadFactor);
		this.no_entry_key = noEntryKey;
		this.no_entry_value = noEntryValue;
	}

	@Override
	protected int setUp(DataStore store, int initialCapacity) {
		int capacity = super.setUp(store, initialCapacity);
		// Four bytes per slot for each int.
		_set = Utility.getByteBuffer(capacity * 4, store).getJavaByteBuffer();
		_values = Utility.getByteBuffer(capacity * 4, store).getJavaByteBuffer();
		return capacity;
	}

	@Override
	protected void rehash(int newCapacity) {
		int oldCapacity = capacity();
		ByteBuffer oldStates = _states;
		ByteBuffer oldKeys = _set;
		ByteBuffer oldValues = _values;

		_states = Utility.getByteBuffer(newCapacity, store).getJavaByteBuffer();
		_set = Utility.getByteBuffer(newCapacity * 4, store).getJavaByteBuffer();
		_values = Utility.getByteBuffer(newCapacity * 4, store).getJavaByteBuffer();

		// Only FULL slots move, so REMOVED slots are dropped. The keys are distinct, so insertKey
		// never reports a duplicate here, and each value is copied to the slot that insertKey
		// returns.
		for (int i = oldCapacity; i-- > 0;) {
			if (oldStates.get(i) == FULL) {
				int index = insertKey(oldKeys.getInt(i * 4));
				_values.putInt(index * 4, oldValues.getInt(i * 4));
			}
		}
		// The old buffers are freed only after every entry has been copied out.
		free(oldStates);
		free(oldKeys);
		free(oldValues);
	}

	private static void free(ByteBuffer buffer) {
		// Only direct buffers are freed explicitly; heap buffers are left to the garbage
		// collector.
		if (buffer.isDirect()) {
			Utility.freeDirectBuffer((DirectBuffer) buffer);
		}
	}

	/**
	 * Slot of key, or -1 when absent.
	 */
	protected int index(int key) {
		int length = capacity();
		// The mask makes the hash non-negative, so the remainder is a valid slot 0..length-1.
		int hash = HashFunctions.hash(key) & 0x7fffffff;
		int index = hash % length;
		byte state = _states.get(index);
		if (state == FREE)
			return -1;
		if (state == FULL && _set.getInt(index * 4) == key)
			return index;
		// The step is 1..length-2 and never zero. For example, length 11 and hash 25 start at 3
		// with step 8, visiting 6, 9, 1 and so on; if the capacity is prime, the steps reach every
		// slot before returning to loopIndex.
		int probe = 1 + (hash % (length - 2));
		int loopIndex = index;
		do {
			index -= probe;
			if (index < 0)
				index += length;
			state = _states.get(index);
			// A FREE slot ends the search because insertKey never places a key past a FREE slot in
			// its chain, while REMOVED slots are stepped over.
			if (state == FREE)
				return -1;
			if (state == FULL && _set.getInt(index * 4) == key)
				return index;
		} while (index != loopIndex);
		return -1;
	}

	/**
	 * Slot where key goes (its key is written and the slot marked FULL), or -index-1 when key is
	 * already at index.
	 */
	protected int insertKey(int key) {
		// Reset on each call so that put reads this insert's outcome.
		consumeFreeSlot = false;
		int length = capacity();
		int hash = HashFunctions.hash(key) & 0x7fffffff;
		int index = hash % length;
		byte state = _states.get(index);
		if (state == FREE) {
			consumeFreeSlot = true;
			return insertAt(index, key);
		}
		if (state == FULL && _set.getInt(index * 4) == key)
			return -index - 1;
		// A REMOVED slot is remembered rather than reused at once, since the key may still sit
		// further along the chain.
		int firstRemoved = state == REMOVED ? index : -1;
		int probe = 1 + (hash % (length - 2));
		int loopIndex = index;
		do {
			index -= probe;
			if (index < 0)
				index += length;
			state = _states.get(index);
			if (state == FREE) {
				// The earlier REMOVED slot is reused, leaving consumeFreeSlot false because no
				// FREE slot is taken.
				if (firstRemoved != -1)
					return insertAt(firstRemoved, key);
				consumeFreeSlot = true;
				return insertAt(index, key);
			}
			if (state == FULL && _set.getInt(index * 4) == key)
				return -index - 1;
			if (state == REMOVED && firstRemoved == -1)
				firstRemoved = index;
		} while (index != loopIndex);
		if (firstRemoved != -1)
			return insertAt(firstRemoved, key);
		throw new IllegalStateException("No free or removed slots available. Key set full?!!");
	}

	private int insertAt(int index, int key) {
		_set.putInt(index * 4, key);
		_states.put(index, FULL);
		return index;
	}

	/**
	 * @return the previous value of key, or the no-entry value when it had none
	 */
	public int put(int key, int value) {
		// insertKey has already written the key and marked the slot FULL; only the value is left
		// to write.
		int index = insertKey(key);
		int previous = no_entry_value;
		boolean isNewMapping = true;
		if (index < 0) {
			index = -index - 1;
			previous = _values.getInt(index * 4);
			isNewMapping = false;
		}
		_values.putInt(index * 4, value);
		if (isNewMapping) {
			// Only a new key notifies the base class, which is told whether a FREE slot was used;
			// overwriting a value leaves the size unchanged.
			postInsertHook(consumeFreeSlot);
		}
		return previous;
	}

	/**
	 * @return the value of key, or the no-entry value when it has none
	 */
	public int get(int key) {
		int index = index(key);
		return index < 0 ? no_entry_value : _values.getInt(index * 4);
	}

	public boolean containsKey(int key) {
		return index(key) >= 0;
	}

	public int getNoEntryKey() {
		return no_entry_key;
	}

	public int getNoEntryValue() {
		return no_entry_value;
	}

	@Override
	protected void removeAt(int index) {
		_set.putInt(index * 4, no_entry_key);
		_values.putInt(index * 4, no_entry_value);
		super.removeAt(index);
	}

	@Override
	public void clean() {
		super.clean();
		free(_set);
		free(_values);
	}

	public TIntIntIterator iterator() {
		return new TIntIntHashIterator();
	}

	public KeySet keySet() {
		return new KeySet();
	}

	/**
	 * Walks the FULL slots from the top down; remove drops the current entry from the map.
	 */
	private abstract class SlotIterator {
		/**
		 * The size is captured when the iterator is made, and the index starts just past the last
		 * slot.
		 */
		protected int _expectedSize = size();
		protected int _index = capacity();

		/**
		 * Does not move _index, so hasNext can be called any number of times without skipping
		 * entries.
		 */
		protected final int nextIndex() {
			if (_expectedSize != size())
				throw new ConcurrentModificationException();
			int i = _index;
			while (i-- > 0 && _states.get(i) != FULL) {
			}
			return i;
		}

		public boolean hasNext() {
			return nextIndex() >= 0;
		}

		protected final void moveToNextIndex() {
			if ((_index = nextIndex()) < 0)
				throw new NoSuchElementException();
		}

		public void remove() {
			if (_expectedSize != size())
				throw new ConcurrentModificationException();
			try {
				tempDisableAutoCompaction();
				removeAt(_index);
			} finally {
				reenableAutoCompaction(false);
			}
			// Matches the size after this iterator's own removal, so the next step does not report
			// a concurrent modification.
			_expectedSize--;
		}
	}

	private class TIntIntHashIterator extends SlotIterator implements TIntIntIterator {
		public void advance() {
			moveToNextIndex();
		}

		public int key() {
			return _set.getInt(_index * 4);
		}

		public int value() {
			return _values.getInt(_index * 4);
		}

		/**
		 * Overwrites in place without changing the size, so the iterator stays valid.
		 */
		public int setValue(int val) {
			int old = value();
			_values.putInt(_index * 4, val);
			return old;
		}
	}

	/**
	 * The keys of the map, backed by it.
	 */
	public class KeySet {
		public TIntIterator iterator() {
			return new KeyIterator();
		}

		public int size() {
			return TIntIntHashMap.this.size();
		}

		public boolean contains(int key) {
			return containsKey(key);
		}
	}

	private class KeyIterator extends SlotIterator implements TIntIterator {
		public int next() {
			moveToNextIndex();
			return _set.getInt(_index * 4);
		}
	}
}
