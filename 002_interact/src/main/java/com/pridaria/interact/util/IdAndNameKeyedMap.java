/*
 * Specialises the two-key map to a Long id and a String name, with names matched regardless of
 * case in lookups, in the pair set and in the pairing rule.
 */
package com.pridaria.interact.util;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class IdAndNameKeyedMap<V> extends DoubleKeyMap<Long, String, V> {

	private static final long serialVersionUID = -2627347826154204092L;
	
	public IdAndNameKeyedMap() {
		// A case-insensitive TreeMap makes "Offer" and "OFFER" the same name key.
		super(new HashMap<Long, V>(), new TreeMap<String, V>(String.CASE_INSENSITIVE_ORDER));
	}
	
	@Override
	protected Comparator<Pair<Long, String>> getComparator() {
		return new IdAndNameComparator();
	}

	private static class IdAndNameComparator implements Comparator<Pair<Long, String>>, Serializable {
		private static final long serialVersionUID = 1L;

		@Override
		public int compare(Pair<Long, String> o1, Pair<Long, String> o2) {
			int res = o1.compareTo(o2);
			// Pairs with the same id and names equal ignoring case count as one pair even when
			// compareTo differs, so remove(5,"foo") finds a stored (5,"Foo").
			if (res != 0 &&
					o1.getLeft().longValue() == o2.getLeft().longValue() &&
					o1.getRight().equalsIgnoreCase(o2.getRight())) {
				res = 0;
			}
			return res;
		}
	}
	
	@Override
	protected boolean isValidKey(Long id, String name, Pair<Long, String> key) {
		Long existingKey1 = key.getLeft();
		String existingKey2 = key.getRight();
		if (existingKey1.equals(id)) {
			return existingKey2.equalsIgnoreCase(name);
		} else {
			return !existingKey2.equalsIgnoreCase(name);
		}
	}
	
	public Map<Long, V> getMapById() {
		return Collections.unmodifiableMap(this.getMapByKey1());
	}
	
	public Map<String, V> getMapByName() {
		return Collections.unmodifiableMap(this.getMapByKey2());
	}

	public V getValueById(Long id) {
		if (id == null) {
			return null;
		}
		return this.getValueByKey1(id);
	}
	
	public V getValueByName(String name) {
		// A null name returns null before the case-insensitive lookup is reached.
		if (name == null) {
			return null;
		}
		return this.getValueByKey2(name);
	}
}
