package com.welmerix.rubix.store;

import com.welmerix.rubix.cache.DataStore;
import com.welmerix.rubix.util.Utility;

import gnu.trove.impl.HashFunctions;
import gnu.trove.impl.hash.THash;

import java.nio.ByteBuffer;

import sun.nio.ch.DirectBuffer;

/**
 * Open-addressing hash base whose per-slot state bytes live in a ByteBuffer obtained from the
 * DataStore instead of a heap array.
 */
public abstract class TPrimitiveHash extends THash implements Cleaner{
	static final long serialVersionUID = 1L;
	
	protected transient DataStore store;
	
	/** the set of states */
	public transient ByteBuffer _states;
	
    // KEY STATES
    /** flag indicating whether the slot at offset N is free */
    public static final byte FREE = 0;
    /** flag indicating whether the slot at offset N is occupied */
    public static final byte FULL = 1;
    /** flag indicating whether the slot at offset N had been removed */
    public static final byte REMOVED = 2;
    
	/**
     * Creates a new <code>TPrimitiveHash</code> instance with the
     * default capacity and load factor.
     */
    public TPrimitiveHash(DataStore store) {
        super();
        this.store = store;
        setUp(store, HashFunctions.fastCeil(DEFAULT_CAPACITY / DEFAULT_LOAD_FACTOR));
    }
    
	/**
     * Creates a new <code>TPrimitiveHash</code> instance with a prime
     * capacity at or near the specified capacity and with the default
     * load factor.
     *
     * @param store 
     * @param initialCapacity an <code>int</code> value
     */
    public TPrimitiveHash(DataStore store, int initialCapacity) {
        this(store, initialCapacity, DEFAULT_LOAD_FACTOR);
    }
    
	/**
     * Creates a new <code>TPrimitiveHash</code> instance with a prime
     * capacity at or near the minimum needed to hold
     * <tt>initialCapacity<tt> elements with load factor
     * <tt>loadFactor</tt> without triggering a rehash.
     *
     * @param store 
     * @param initialCapacity an <code>int</code> value
     * @param loadFactor a <code>float</code> value
     */

    public TPrimitiveHash(DataStore store, int initialCapacity, float loadFactor) {
        super();
        this.store = store;
        // Need at least one slot
        initialCapacity = Math.max(1, initialCapacity);
        _loadFactor = loadFactor;
        // Slots requested are elements divided by load factor, rounded up; for example, 10
        // elements at 0.5 asks for 20 slots before setUp adjusts it.
        setUp(store, HashFunctions.fastCeil(initialCapacity / loadFactor));
    }
    
	/**
     * @return the capacity to which this map's buffers set is initialized
     *
     */
    public int capacity() {
        // Valid only after setUp has allocated _states.
        return _states.capacity();
    }
    
	/**
     * Delete the record at <tt>index</tt>.
     * Marks the states array at index <tt>index</tt> as <tt>REMOVED</tt>
     *
     * @param index an <code>int</code> value
     */

    @Override
    protected void removeAt(int index) {
        // REMOVED rather than FREE keeps probe chains passing through this slot intact, so keys
        // placed after it can still be found.
        _states.put(index,REMOVED);
        super.removeAt( index );
    }
    
	/**
     *
     * @param store, initialCapacity an <code>int</code> value
     * @return an <code>int</code> value
     */

    protected int setUp( DataStore store, int initialCapacity ) {
        int capacity;

        // The states buffer must be sized from the capacity the base class picks here, not from
        // the requested value.
        capacity = super.setUp( initialCapacity );
         
        //Adding the states to the address bit array memory segment in the datastore 
        _states = Utility.getByteBuffer(capacity, store).getJavaByteBuffer();
        return capacity;
    }

	@Override
	public void clean() {
		// Only direct buffers are freed explicitly; heap buffers are left to the garbage
		// collector. _states must not be used after this.
		if(_states.isDirect()) {
			Utility.freeDirectBuffer((DirectBuffer)_states);
		}
	}

}
