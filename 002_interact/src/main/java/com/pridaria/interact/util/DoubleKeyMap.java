/*
 * Stores values reachable by either of two keys, with each first key tied to exactly one second
 * key. Three structures change together: map1 and map2 index the same value by each key, and keys
 * holds the pairs in a set ordered by getComparator. put, remove, clear and the iterator's remove
 * update all three, which is why size can read map1 alone.
 */
package com.pridaria.interact.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class DoubleKeyMap<K1, K2, V> implements Serializable, Iterable<Map.Entry<Pair<K1, K2>, V>> {

	private static final long serialVersionUID = -5657823457538216749L;

	private Map<K1, V> map1;
	private Map<K2, V> map2;
	private Set<Pair<K1, K2>> keys;

	public DoubleKeyMap() {
		this(new HashMap<K1, V>(), new HashMap<K2, V>());
	}

	protected DoubleKeyMap(Map<K1, V> map1, Map<K2, V> map2) {
		this.map1 = map1;
		this.map2 = map2;
		// getComparator is called during construction, so a subclass override takes effect here,
		// before the subclass constructor body runs.
		this.keys = new TreeSet<Pair<K1,K2>>(this.getComparator());
	}
	
	protected Comparator<Pair<K1, K2>> getComparator() {
		return new PairComparator<K1, K2>();
	}

	private static class PairComparator<A, B> implements Comparator<Pair<A, B>>, Serializable {
		private static final long serialVersionUID = 1L;

		@Override
		public int compare(Pair<A, B> o1, Pair<A, B> o2) {
			return o1.compareTo(o2);
		}
	}

	/**
	 * Checks a new pair against one stored pair: a matching first key must come with the same
	 * second key, and a different first key must come with a different second key. With (1,"a")
	 * and (2,"b") stored, put(1,"b") fails against (1,"a"), while put(1,"a") passes and only
	 * replaces the value.
	 */
	protected boolean isValidKey(K1 key1, K2 key2, Pair<K1, K2> key) {
		K1 existingKey1 = key.getLeft();
		K2 existingKey2 = key.getRight();
		if (existingKey1.equals(key1)) {
			return existingKey2.equals(key2);
		} else {
			return !existingKey2.equals(key2);
		}
	}
	
	public V put(K1 key1, K2 key2, V value) {
		V oldValue = null;
		if (key1 == null || key2 == null) {
			throw new IllegalArgumentException( "Either, or both, of the keys <" + key1 + "> and <" + key2 + "> are null.");
		}
		
		boolean containsKey1 = this.map1.containsKey(key1);
		boolean containsKey2 = this.map2.containsKey(key2);
		// If exactly one of the keys is already present, the pair would rebind it, so it is
		// rejected. Neither present means a new pair, and both present needs the scan below.
		if (containsKey1 ^ containsKey2) { //exclusive or
			throw new IllegalArgumentException("Either, but not both, of the keys <" + key1 + "> and <" + key2 + "> already exists.");
		}
		
		boolean validKey = true;
		if (containsKey1 && containsKey2) {
			// Both keys exist but may belong to different pairs, so every stored pair is checked
			// and the first conflict ends the scan.
			for (Pair<K1, K2> key : this.keys) {
				validKey = isValidKey(key1, key2, key);
				if (!validKey) {
					break;
				}
			}
		}

		if (!validKey) {
			throw new IllegalArgumentException("Invalid key pair <" + key1 + "> and <" + key2 + ">.");
		}
		
		// Returns the value held under key1 before this call, or null for a new pair.
		oldValue = this.map1.put(key1, value);
		this.map2.put(key2, value);
		this.keys.add(new Pair<K1,K2>(key1, key2));
		return oldValue;
	}
	
	public V remove(K1 key1, K2 key2) {
		if (key1 == null || key2 == null) {
			return null;
		}
		
		V value = null;
		// Values are removed only when this exact pair is stored. Keys taken from two different
		// pairs remove nothing and return null.
		if (this.keys.remove(new Pair<K1,K2>(key1, key2))) {
			value = this.map1.remove(key1);
			this.map2.remove(key2);
		}
		return value;
	}
	
	public V getValueByKey1(K1 key1) {
		return this.map1.get(key1);
	}
	
	public V getValueByKey2(K2 key2) {
		return this.map2.get(key2);
	}
	
	public Collection<Pair<K1,K2>> getAllKeys() {
		return Collections.unmodifiableCollection(this.keys);
	}
	
	public Map<K1, V> getMapByKey1() {
		return Collections.unmodifiableMap(this.map1);
	}
	
	public Map<K2, V> getMapByKey2() {
		return Collections.unmodifiableMap(this.map2);
	}
	
	public Collection<V> getValues() {
		return Collections.unmodifiableCollection(this.map1.values());
	}	

	public int size() {
		return this.map1.size();
	}
	
	public void clear() {
		this.map1.clear();
		this.map2.clear();
		this.keys.clear();
	}
	
	@Override
	public Iterator<Map.Entry<Pair<K1, K2>, V>> iterator() {
		return new DoubleKeyMapIterator();
	}
	
	public class DoubleKeyMapIterator implements Iterator<Map.Entry<Pair<K1, K2>, V>> {
		private final Iterator<Pair<K1, K2>> valueIter;
		private Pair<K1, K2> currentKey;
		
		private DoubleKeyMapIterator() {
			// Iterates in the order of the keys set's comparator. Each entry's value is read from
			// map1 when next is called.
			this.valueIter = DoubleKeyMap.this.keys.iterator();
		}
		
		public boolean hasNext() {
			return this.valueIter.hasNext();
		}
		
		public DoubleKeyMapEntry next() {
			this.currentKey = this.valueIter.next();
			return new DoubleKeyMapEntry(this.currentKey.getLeft(), this.currentKey.getRight(), DoubleKeyMap.this.map1.get(this.currentKey.getLeft()));
		}

		/**
		 * Uses the key returned by the last next, so next must be called first. The pair and both
		 * map entries are removed together.
		 */
		public void remove() {
			this.valueIter.remove();
			DoubleKeyMap.this.map1.remove(this.currentKey.getLeft());
			DoubleKeyMap.this.map2.remove(this.currentKey.getRight());
		}
	}
	
	public class DoubleKeyMapEntry implements Map.Entry<Pair<K1, K2>, V> {
		private final K1 key1;
		private final K2 key2;
		private final V value;
		
		private DoubleKeyMapEntry(K1 key1, K2 key2, V value) {
			this.key1 = key1;
			this.key2 = key2;
			this.value = value;
		}
		
		public Pair<K1, K2> getKey() {
			return new Pair<K1, K2>(key1, key2);
		}
		
		public V getValue() {
			return value;
		}
		
		/**
		 * Entries cannot be changed; changing a value needs put with both keys.
		 */
		public V setValue(V value) {
			throw new UnsupportedOperationException();
		}
		
		@Override
		public String toString() {
			return "[key1=" + this.key1 + ", key2=" + this.key2 + ", value=" + this.value + "]";
		}
	}
}
