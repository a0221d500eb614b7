package com.pridaria.interact.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A map whose every operation holds this map's monitor, so callers may also synchronize on the
 * map itself to group calls. keySet and values return copies, and performOperation visits all
 * entries under the lock, so nothing handed out can fail on a concurrent change. Entries keep
 * their insertion order.
 */
public class SynchronizedMap<K, V> implements Serializable {

	private static final long serialVersionUID = 2914203611573322108L;

	/**
	 * Work done on each entry by performOperation; the data argument collects the results.
	 */
	public interface MapEntryOperation<K, V, R> {
		void perform(K key, V value, R data);
	}

	/**
	 * A LinkedHashMap keeps insertion order, and putting a value for an existing key keeps that
	 * key's position.
	 */
	private final Map<K, V> map = new LinkedHashMap<K, V>();

	public synchronized V get(K key) {
		return map.get(key);
	}

	public synchronized V put(K key, V value) {
		return map.put(key, value);
	}

	public synchronized V remove(K key) {
		return map.remove(key);
	}

	public synchronized Set<K> keySet() {
		// The copy is taken under the lock, so later puts and removes do not show in it.
		return new LinkedHashSet<K>(map.keySet());
	}

	public synchronized Collection<V> values() {
		return new ArrayList<V>(map.values());
	}

	/**
	 * Runs the operation on every entry while the lock is held, so it sees one consistent state.
	 */
	public synchronized <R> void performOperation(MapEntryOperation<K, V, R> operation, R data) {
		// Other callers block until every entry has been visited. The operation must not add or
		// remove entries, or the iteration fails with ConcurrentModificationException.
		for (Map.Entry<K, V> e : map.entrySet()) {
			operation.perform(e.getKey(), e.getValue(), data);
		}
	}
}
