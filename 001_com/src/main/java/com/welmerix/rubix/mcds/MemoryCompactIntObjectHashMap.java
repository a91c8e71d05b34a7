/*
 * Adapts a Trove hash map keyed by primitive int to the java.util.Map interface, so keys are
 * stored as int while callers see Integer. Each Map method hands off to the backing tIntObjectMap.
 * The keySet and entrySet views are built once, on first use, and iterate the backing map
 * directly, so removals through their iterators change the map. Entries from entrySet are
 * IntObjectEntry objects that look up their value in this map on each access.
 */
package com.welmerix.rubix.mcds;

import gnu.trove.iterator.TIntObjectIterator;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MemoryCompactIntObjectHashMap<N> extends AbstractMap<Integer, N> implements Serializable, Cloneable {

	private static final long serialVersionUID = -2526940571259609306L;
	/**
	 * Sole storage for the map. It is package-private so that IntObjectEntry can read and write
	 * values through it.
	 */
	TIntObjectMap<N> tIntObjectMap;
	
	/**
	 * The views are transient and created lazily; after deserialization they are null again and
	 * are rebuilt on first use.
	 */
	private transient Set<Entry<Integer, N>> entrySet;
	private transient Set<Integer>            keySet;

	public MemoryCompactIntObjectHashMap() {
		super();
		tIntObjectMap = new TIntObjectHashMap<N>();
	}
	
	public MemoryCompactIntObjectHashMap(int initialCapacity) {
		super();
		tIntObjectMap = new TIntObjectHashMap<N>(initialCapacity);
	}
	@Override
	public N get(Object key) {
		// Keys must be non-null Integers: any other type fails the cast, and null fails when
		// unboxed to the Trove int key.
		return (N) tIntObjectMap.get((Integer)key);
	}
	@Override
	public N put(Integer key, N value) {
		return (N) tIntObjectMap.put((int)key, value);
	}
	@Override
	public N remove(Object key) {
		return (N) tIntObjectMap.remove(((Integer)key).intValue());
	}
	@Override
	public void clear() {
		tIntObjectMap.clear();
	}
	@Override
	public boolean containsKey(Object key) {
		return (boolean) tIntObjectMap.containsKey(((Integer)key).intValue());
	}
	@Override
	public boolean isEmpty() {
		return tIntObjectMap.isEmpty();
	}
	@Override
	public boolean containsValue(Object value) {
		return tIntObjectMap.containsValue(value);
	}
	@Override
	public Set<Integer> keySet() {
		if (null == keySet) {
			keySet = new AbstractSet<Integer>() {
				@Override
                public Iterator<Integer> iterator() {
					// A Trove iterator needs advance() before key(), so next() advances first and
					// then reads. Each call to iterator() takes a fresh Trove iterator.
					final TIntObjectIterator<N> i = tIntObjectMap.iterator();
					return new Iterator<Integer>() {

						public boolean hasNext() {
							return i.hasNext();
						}

						public Integer next() {
							i.advance();
							return i.key();
						}

						public void remove() {
							i.remove();
						}
					};
				}
				@Override
                public int size() {
					return tIntObjectMap.size();
				}
				@Override
                public boolean contains(Object k) {
					return tIntObjectMap.containsKey((Integer)k);
				}
			};
		}
		return keySet;
	}
	@Override
	public Collection<N> values() {
		return tIntObjectMap.valueCollection();
	}
	@Override
	public void putAll(Map<? extends Integer, ? extends N> m) {
		tIntObjectMap.putAll(m);
	}
	
	@Override
	public Set<Entry<Integer, N>> entrySet() {
        
        if(null == entrySet){
            entrySet = new AbstractSet<Entry<Integer, N>>() {

            	@Override
                    public Iterator<Entry<Integer, N>> iterator() {
            		final TIntObjectIterator<N> itr = tIntObjectMap.iterator();
                    return new Iterator<Entry<Integer, N>>() {

						public boolean hasNext() {
							return itr.hasNext();
						}

						public Entry<Integer, N> next() {
							itr.advance();
		                    int key = itr.key();
		                    // The entry holds only the key; its value is fetched from this map
		                    // each time it is read.
		                    return new IntObjectEntry(MemoryCompactIntObjectHashMap.this, key);
						}

						public void remove() {
							itr.remove();
						}
                        
                    };
                }

            	@Override
                    public int size() {
                        return tIntObjectMap.size();
                    }

            	@Override
                public boolean contains(Object k) {
					if (!(k instanceof Entry)) {
						return false;
					}
					Entry<?, ?> entry = (Entry<?, ?>) k;
					Object entryKey = entry.getKey();
					// Keys that are not Integers or are not present are rejected before get, so a
					// null value compared below always belongs to an existing mapping.
					if (!(entryKey instanceof Integer) || !tIntObjectMap.containsKey((Integer)entryKey)) {
						return false;
					}
					N value = tIntObjectMap.get((Integer)entryKey);
					return value == null ? entry.getValue() == null : value.equals(entry.getValue());
				}
            };
        }
        return entrySet;
    }

}
