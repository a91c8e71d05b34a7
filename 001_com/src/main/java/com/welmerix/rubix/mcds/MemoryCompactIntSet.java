/*
 * Presents a Trove primitive int hash set as a java.util.Set of Integer, so members are stored
 * unboxed. Every override hands off to the backing tIntSet, boxing values on the way out and
 * unboxing them on the way in. Methods that are not overridden, such as retainAll, come from
 * AbstractCollection and run through iterator().
 */
package com.welmerix.rubix.mcds;

import gnu.trove.iterator.TIntIterator;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;

public class MemoryCompactIntSet extends AbstractSet<Integer> implements Serializable, Cloneable {

	private static final long serialVersionUID = 4962600342186931791L;
	private TIntSet tIntSet = new TIntHashSet();

	@Override
	public boolean add(Integer entry) {
		return tIntSet.add(entry);
	}

	@Override
	public boolean addAll(Collection<? extends Integer> c) {
		return tIntSet.addAll(c);
	}

	@Override
	public void clear() {
		tIntSet.clear();
	}

	@Override
	public boolean contains(Object o) {
		// The argument must be an Integer: other types throw ClassCastException, and null fails on
		// unboxing.
		return tIntSet.contains((Integer)o);
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		return tIntSet.containsAll(c);
	}

	@Override
	public boolean isEmpty() {
		return tIntSet.isEmpty();
	}

	@Override
	public Iterator<Integer> iterator() {
			
			return new Iterator<Integer>() {

				// Each call to iterator() wraps a new Trove iterator, whose remove deletes from
				// the backing set.
				TIntIterator i = tIntSet.iterator();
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

	@Override
	public boolean remove(Object entry) {
		return tIntSet.remove((Integer)entry);
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		return tIntSet.removeAll(c);
	}

	@Override
	public int size() {
		return tIntSet.size();
	}

}
